#!/bin/bash
# Unpacks the AAR dependencies onto the class paths and makes R and the resource package with aapt.
# Called by the pom in generate-sources with the build directory as its argument.
set -e
T="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x" "$T/generated-sources/r"

unpack() { # aar, class output dir
    local aar="$1" out="$2" dir="$T/aar-x/$(basename "$1" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$out" || [ $? -eq 11 ]
    done
    rm -rf "$out/META-INF"
}

RES=(); PKGS=()
for aar in "$T"/aar/*.aar; do
    [ -f "$aar" ] || continue
    unpack "$aar" "$T/classes"
    dir="$T/aar-x/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES+=(-S "$dir/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$T"/aar-test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$T/test-classes"
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" ${EXTRA:+--extra-packages "$EXTRA"} -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=org.drarira.warning
PROPS
