#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource apk with Debian's aapt.
# Usage: build-res.sh <build dir>
set -euo pipefail
B=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$B/aars" "$B/generated-sources/r"
mkdir -p "$B/aars" "$B/classes" "$B/test-classes" "$B/generated-sources/r" "$B/android" \
         "$B/test-config/com/android/tools"
res_args=() packages=()
unpack() { # <aar> <classes dir>
    local dir="$B/aars/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    if [ -d "$dir/res" ]; then
        # aapt1 can't read some of what aapt2 wrote into the AARs
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$B"/aar-main/*.aar; do unpack "$aar" "$B/classes"; done
res_libs=("${res_args[@]}")
extra=$(IFS=:; echo "${packages[*]}")
for aar in "$B"/aar-test/*.aar; do [ -f "$B/aar-main/$(basename "$aar")" ] || unpack "$aar" "$B/test-classes"; done
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$ROOT/src/main/res" "${res_libs[@]}" --extra-packages "$extra" \
    -J "$B/generated-sources/r" -F "$B/android/resources.ap_"
cat > "$B/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/android/resources.ap_
android_custom_package=de.zaltevel.fuplanner
PROPS
