#!/usr/bin/env bash
# Run by Maven (pom.xml) after copy-dependencies has put the AARs in target/aar:
# unpacks their classes into target/classes, and compiles the app's res with Capacitor's and the
# AARs' res into target/resources.ap_ (what Robolectric reads), with the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/aar-unpacked
rm -rf "$out" target/generated-sources/aapt
mkdir -p "$out" target/classes target/generated-sources/aapt
res=() packages=()
for aar in target/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        # aapt1 wants the long form of ids, and knows no API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
# --custom-package writes the full R into Capacitor's package: the app's own R.java stays.
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$capacitor/res" "${res[@]}" \
    -A src/main/assets -A "$capacitor/assets" \
    --custom-package com.getcapacitor.android --extra-packages "$extra" \
    -J target/generated-sources/aapt -F target/resources.ap_
