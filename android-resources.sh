#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies, puts their classes on
# the class paths, and runs aapt to make R.java and the resource package Robolectric reads.
# Usage: android-resources.sh <build directory>
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
out="$1"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res_args=()
packages=()
for aar in "$out"/aars/all/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$out/aar/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Test-only AARs (those not in the runtime scope) go on the test class path alone.
    dest="$out/classes"
    [ -f "$out/aars/main/$name.aar" ] || dest="$out/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the short <id name="x"/> form.
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    --extra-packages "$extra" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.drabera.drabera
EOF
