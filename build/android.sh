#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies left in
# target/aar, packages the resources with aapt into target/resources.ap_, compiles the libraries'
# R classes, and writes what Robolectric and the Rennevel stand-in need under target/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
rm -rf "$T/aar/x" "$T/generated-r" && mkdir -p "$T/aar/x" "$T/generated-r" "$T/classes" "$T/test-classes"
resources=() packages=()
for scope in main test; do
  classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    x=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi; done
    if [ $scope = main ] && [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
      # aapt 1 rejects <id name=…/> in values files.
      find "$x/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      resources+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
# aapt's framework (API 29) does not know android:dataExtractionRules (API 31) or
# android:enableOnBackInvokedCallback (API 33; the host applies that one, see Host.startProcess).
sed -E 's/ *android:(dataExtractionRules|enableOnBackInvokedCallback)="[^"]*"//' src/main/AndroidManifest.xml > "$T/aar/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M "$T/aar/AndroidManifest.xml" \
  -S src/main/res "${resources[@]}" -A src/main/assets -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-r" -F "$T/resources.ap_"
# The app's own R.java is committed (src/main/java); only the libraries' R classes are compiled here.
rm -rf "$T/generated-r/com/rennevel"
javac -nowarn -d "$T/classes" $(find "$T/generated-r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.rennevel.canvassinggo
PROPS
# The Rennevel stand-in's self-signed certificate for sync.example and updates.example, and the
# trust store that the JVM is pointed at (javax.net.ssl.trustStore).
R=$T/rennevel
if [ ! -f "$R/trust.p12" ]; then
  mkdir -p "$R" && rm -f "$R"/*.p12
  keytool -genkeypair -keystore "$R/server.p12" -storetype PKCS12 -storepass rennevel -alias rennevel -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=sync.example -ext SAN=dns:sync.example,dns:updates.example 2>/dev/null
  keytool -exportcert -keystore "$R/server.p12" -storepass rennevel -alias rennevel -file "$R/rennevel.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$R/trust.p12" -storetype PKCS12 -storepass rennevel -alias rennevel -file "$R/rennevel.cer" >/dev/null 2>&1
fi
