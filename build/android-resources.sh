#!/usr/bin/env bash
# Turns the copied AARs into what a plain Maven build can use, then runs Debian's aapt:
#   - each AAR's classes.jar and libs/*.jar go into the classes dir (androidx first; no file is overwritten);
#   - R for the app and every library package, and the resource APK that Robolectric reads.
# Usage: android-resources.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
out=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$out/aars work=$out/aar classes=$out/classes
mkdir -p "$work" "$classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res_dirs=() packages=() androidx=() support=()
for aar in "$aars"/*.aar; do
    # the old com.android.support family goes last: the androidx copies of the classes both hold win
    if unzip -p "$aar" AndroidManifest.xml | grep -q 'package="android\.support'; then support+=("$aar"); else androidx+=("$aar"); fi
done
for aar in "${androidx[@]}" "${support[@]}"; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -n "$jar" -d "$classes"; fi
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 reads <item type="id"> but not <id>, and no format on android: attrs inside styleables
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
                -e 's#<attr name="(android:[^"]*)" format="[^"]*"\s*/>#<attr name="\1"/>#g' {} +
        fi
        touch "$dir/.done"
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages+=("$pkg")
    # support res clashes with androidx.core on font attributes: its packages get R, but aapt reads no support res
    case "$pkg" in android.support*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.elnorix.dara.compass | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
    -A "$base/src/main/assets" -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.apk" --extra-packages "$extra"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.elnorix.dara.compass
PROPS
