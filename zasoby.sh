#!/usr/bin/env bash
# Run by Maven before compiling, in place of Android's Gradle plugin: unpacks the AARs that Maven
# copied to target/aar (classes onto target/classes, resources for aapt), links the app's,
# Capacitor's and the AARs' resources and assets into target/app.ap_, generates R for Capacitor
# and the libraries (the app's own R.java is committed), and tells Robolectric where all this is.
set -eu
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf "$t/aar-x" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
zasoby=(); pakiety=()
for aar in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt 1 rejects <id name="x"/> in values files
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        zasoby+=(-S "$d/res")
        pakiety+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
extra=$(IFS=:; echo "${pakiety[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${zasoby[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$t/assets" -F "$t/app.ap_" -m \
    -J "$t/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.welrirex.podrecznik
EOF
