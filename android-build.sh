#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes onto the class
# paths), has Debian's aapt build the resources with the R classes, and points Robolectric at them.
# Called by Maven in generate-sources with Capacitor's src/main folder as $1.
set -euo pipefail
cap=$1 t=$PWD/target fw=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res -S "$cap/res") pkgs=()
rm -rf "$t/aar-x"
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  mkdir -p "$out"
  for a in "$t"/aar/$kind/*/*.aar; do
    d=$t/aar-x/$kind/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ $kind = main ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # aapt v1 knows neither <id name=".."/> nor the platform attr android:lStar of newer AARs.
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#' \
      -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' {} +
    res+=(-S "$d/res")
  done
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $fw \
  "${res[@]}" -A src/main/assets -A "$cap/assets" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
