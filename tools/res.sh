#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes go to target/classes, test-only ones to
# target/test-classes) and links every resource with Debian's aapt into the R classes and
# the resource apk that Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/assets $T/generated-test-resources/robolectric/com/android/tools
res=() pkgs=com.getcapacitor.android
for aar in $T/aar/test/*.aar; do   # test scope holds every AAR
  name=$(basename "$aar" .aar)
  out=$T/test-classes
  [ -e "$T/aar/main/$name.aar" ] && out=$T/classes
  d=$T/aar/x/$name
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ "$out" = $T/classes ]; then
    # aapt v1 does not know aapt2's <id name="x"/>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
cp -r $CAP/assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res -S $CAP/res "${res[@]}" -A $T/assets -J $T/generated-sources/r \
  --custom-package com.eldaza.assist --extra-packages "$pkgs" -F $T/resources.apk
cat > $T/generated-test-resources/robolectric/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.eldaza.assist
P
