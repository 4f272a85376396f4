#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries that target/aars holds,
# puts their classes on the class path (target/classes; test-only AARs in target/test-aar-classes),
# and runs Debian's aapt over the app's and the libraries' res: R.java for the app and every
# library package, and the resource APK that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
U=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T"
exec 9>"$T/.resources.lock"
flock 9
rm -rf "$U" "$T/generated-sources/r"
mkdir -p "$U" "$T/classes/com/android/tools" "$T/test-aar-classes" "$T/generated-sources/r"
res=()
pkgs=(cn.pedant.SweetAlert)
for aar in "$T"/aars/*.aar "$T"/aars-test/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    mkdir -p "$U/$name"
    unzip -qo "$aar" -d "$U/$name"
    case "$aar" in
        */aars-test/*) dest=$T/test-aar-classes ;;
        *) dest=$T/classes
           if [ -d "$U/$name/res" ] && [ -n "$(ls -A "$U/$name/res")" ]; then res+=(-S "$U/$name/res"); fi
           pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$U/$name/AndroidManifest.xml" | head -n 1)") ;;
    esac
    if [ -f "$U/$name/classes.jar" ]; then unzip -qo "$U/$name/classes.jar" -d "$dest"; fi
done
rm -rf "$T/classes/META-INF" "$T/test-aar-classes/META-INF"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^ioannina.mobile.transport$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=ioannina.mobile.transport
PROPS
