#!/bin/bash
# Android packaging step of the Maven build (initialize): unpacks each aar, puts its classes
# on the classpath, makes every R class and the packaged resources with Debian's aapt, and writes
# the test_config.properties through which Robolectric reads them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
classes=$target/classes
gen=$target/generated-sources/r
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"

res=(-S "$base/src/main/res")
# BottomNavigationBar reads com.solrafen.snappii.R, SCodeInputView com.google.zxing.client.android.R.
packages=com.solrafen.snappii:com.google.zxing.client.android
for file in "$aars"/*.aar; do
    aar=${file%.aar}/
    if [ ! -f "${aar}.extracted" ]; then
        mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar" && rm -rf META-INF); fi
        done
        touch "${aar}.extracted"
    fi
    if [ -d "${aar}res" ]; then res+=(-S "${aar}res"); fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)
    # androidx.cardview's R is a checked-in source file (src/main/java/androidx/cardview/R.java).
    if [ -n "$package" ] && [ "$package" != androidx.cardview ]; then packages+=":$package"; fi
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
    --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.snappii.construction_photos_app
EOF
