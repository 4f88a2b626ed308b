#!/usr/bin/env bash
# Puts the support library's AARs on the class path and compiles the app's resources with aapt.
# Argument: the build directory. Maven has copied the AARs to <build>/aars/main and <build>/aars/test.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$out/aars/unpacked
mkdir -p "$work" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() { # aar, class output directory
    local dir=$work/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

res_args=() packages=()
for aar in "$out"/aars/main/*.aar; do
    unpack "$aar" "$out/classes"
    dir=$work/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$out"/aars/test/*.aar; do
    [ -f "$out/aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
PROPS
