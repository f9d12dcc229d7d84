#!/bin/bash
# Build step for the Android parts that Maven lacks: puts the classes of the unpacked AAR
# libraries into target/classes, and runs Debian's aapt over the app's and the libraries'
# resources to make target/resources.ap_ (read by Robolectric) and the R classes.
set -eo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/generated-sources/r
res=() pkgs=()
for file in $out/aar/*.aar; do
  aar=$out/aar/$(basename "$file" .aar)/
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"

  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $out/classes
  for jar in "$aar"libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # Debian's framework-res lacks the attributes of API 31 and later; the layouts for those
    # versions use none of them and stay, since Glance picks its layouts among them.
    find "$aar/res" -maxdepth 1 -type d -regex '.*-v3[1-9].*' ! -name 'layout-*' -exec rm -rf {} +
    # aapt 1 reads ids only in their older form.
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M build/framework-extra/AndroidManifest.xml -S build/framework-extra/res \
  -F $out/framework-extra.apk
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework -I $out/framework-extra.apk \
  --custom-package com.lordefen --extra-packages "$extra" \
  -J $out/generated-sources/r -F $out/resources.ap_ 2>&1 | { grep -v 'ResourceType W' || true; }
