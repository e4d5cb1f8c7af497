package com.rennevel.canvassinggo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rennevel.canvassinggo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "2.8.11";
  public static final String RENNEVEL_ORIGIN = "https://updates.example";
}
