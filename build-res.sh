#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes, test-only ones into
# target/test-classes) and runs aapt over the app's and the AARs' resources to make R.
set -euo pipefail
gen="$1"
cd "$(dirname "$0")"
t=target
mkdir -p "$gen" "$t/classes" "$t/test-classes" "$t/aar/x"
res=()
pkgs=()
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/x/$name"
    out="$t/test-classes"
    [ -f "$t/aar/main/$name.aar" ] && out="$t/classes"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ "$out" = "$t/classes" ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$extra" -F "$t/resources.ap_" -A src/main/assets \
    -S src/main/res "${res[@]}"
