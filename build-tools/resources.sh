#!/usr/bin/env bash
# Makes what the Android Gradle plugin would: each AAR's classes on the class path (unpacked into
# target/classes), the R classes of the app and of every library that reads its R (Debian's aapt), the
# resource apk and the test config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-config/com/android/tools $T/lstar/res/values
res_args=() pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' >/dev/null 2>&1 || true
    done
    # aapt v1 does not know the <id name="x"/> short form.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
  fi
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# API 29's framework-res lacks android:lStar, which newer androidx.core uses: a tiny package declares it.
cat > $T/lstar/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
X
cat > $T/lstar/res/values/attrs.xml <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FW -F $T/lstar.apk
rm -f $T/resources.ap_
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I $FW -I $T/lstar.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${assets[@]}" -F $T/resources.ap_ 2>&1 | grep -v 'ResourceType' || true
[ -f $T/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }
cat > $T/test-config/com/android/tools/test_config.properties <<X
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ic.kgptf181
X
# The stand-in back end's certificate (stubs/backend): its key store, and a trust store holding its
# certificate that the tests' JVM trusts as a device trusts an installed CA (pom.xml, surefire argLine).
# It also names api.localhost, which the tests' hosts file (src/test/resources/hosts) points at this machine.
B=$T/backend
if [ ! -f $B/truststore.p12 ]; then
  mkdir -p $B
  keytool -genkeypair -keystore $B/server.p12 -storetype PKCS12 -storepass changeit -alias backend -keyalg RSA \
    -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,dns:api.localhost,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -keystore $B/server.p12 -storepass changeit -alias backend -file $B/backend.cer 2>/dev/null
  keytool -importcert -noprompt -keystore $B/truststore.p12 -storetype PKCS12 -storepass changeit -alias backend \
    -file $B/backend.cer 2>/dev/null
fi
