#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes on the class path, links all
# resources with aapt into one apk, and writes the R classes and Robolectric's test config.
# $1: Capacitor's Android module (src/main) in node_modules.
set -euo pipefail
cap=$1 t=$PWD/target
res=(-S src/main/res -S "$cap/res") pkgs=com.getcapacitor.android
rm -rf "$t/assets" "$t/r" && mkdir -p "$t/classes" "$t/r" "$t/test-classes/com/android/tools"
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar} && rm -rf "$d" && unzip -q "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res")
  fi
done
mkdir -p "$t/assets" && cp -r "$cap/assets/." src/main/assets/. "$t/assets"
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" -F "$t/app.apk" \
  -m -J "$t/r" --custom-package com.getcapacitor.android --extra-packages "$pkgs"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_custom_package=site.outlay.app
END
