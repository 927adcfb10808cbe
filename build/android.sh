#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs (classes onto the class paths, res for aapt),
# makes R for the app and every AAR package with aapt, and tells Robolectric where the resources are.
# Usage: android.sh <build dir> <framework-res.apk>
set -euo pipefail
B=$1; FW=$2
P=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/aar"
ress=(); pkgs=()
for scope in main test; do
  out=$B/classes; [ $scope = test ] && out=$B/test-classes
  for aar in "$B"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$B/aar/$scope/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$out" 2>/dev/null || true
      done
    fi
    [ $scope = test ] && continue
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && ress+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$B/generated-sources/r" -M "$P/src/main/AndroidManifest.xml" \
  -S "$P/src/main/res" "${ress[@]}" -I "$FW" -F "$B/resources.ap_" --extra-packages "$extra"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.teltetro.android
PROPS
