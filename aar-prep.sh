#!/usr/bin/env bash
# aar-prep.sh BASEDIR TARGETDIR   (run by exec-maven-plugin in generate-sources)
# Unpacks the AARs that Maven copied to TARGET/aar/{main,test}: their classes go to TARGET/classes
# or TARGET/test-classes; aapt makes R.java (app and AAR packages) and TARGET/app.ap_ from the app's
# res and the AARs' res; Robolectric finds both through test_config.properties.
set -euo pipefail
base=$(cd "$1" && pwd)
target=$2
fw=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
res=$base/src/main/res
gen=$target/generated-sources/r
apk=$target/app.ap_

extract() { mkdir -p "$2"; unzip -qo "$1" -d "$2"; }
manifest_package() { grep -o 'package="[^"]*"' "$1" | head -1 | sed 's/package="\(.*\)"/\1/'; }

resdirs=()
packages=()
for scope in main test; do
    dest=$target/classes
    [ "$scope" = test ] && dest=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        if [ ! -e "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
            rm -rf "$dir"
            extract "$aar" "$dir"
            touch "$dir/.unpacked"
        fi
        stamp=$dest/.aar-prep/$(basename "$dir")
        if [ ! -e "$stamp" ] || [ "$dir/.unpacked" -nt "$stamp" ]; then
            [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" "$dest"
            for j in "$dir"/libs/*.jar; do [ -e "$j" ] && extract "$j" "$dest"; done
            mkdir -p "$dest/.aar-prep" && touch "$stamp"
        fi
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
        if [ -s "$dir/R.txt" ]; then packages+=("$(manifest_package "$dir/AndroidManifest.xml")"); fi
    done
done

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$fw" -S "$res" "${resdirs[@]}" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)" \
    -J "$gen" -F "$apk"

cfg=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$cfg")"
cat > "$cfg" <<PROPS
android_resource_apk=$apk
android_merged_manifest=$manifest
android_custom_package=$(manifest_package "$manifest")
PROPS
