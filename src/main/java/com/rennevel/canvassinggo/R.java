package com.rennevel.canvassinggo;

public final class R {

    private R() {}

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class style {

        private style() {}

        public static int AppBase = 2131427328;
        public static int AppTheme = 2131427329;
    }

    public static final class xml {

        private xml() {}

        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
    }
}
