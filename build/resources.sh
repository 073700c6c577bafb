#!/usr/bin/env bash
# Android build steps Maven lacks: links the app's and the unpacked AARs' resources with Debian's aapt
# (R classes and the resource apk Robolectric loads) and merges the AARs' classes into one jar.
# Usage: build/resources.sh unpack|link TARGET_DIR, run by the pom at generate-sources.
set -euo pipefail
target=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
if [ "$1" = unpack ]; then
  rm -rf "$aars" && mkdir -p "$aars"
  for aar in "$target"/aar-files/*.aar; do
    unzip -qo "$aar" -d "$aars/$(basename "$aar" .aar)"
  done
  exit 0
fi
res_args=(-S "$root/src/main/res")
packages=()
for aar in "$aars"/*/; do
  # aapt v1 can't read <id name="..."/> in values files.
  if [ -f "$aar/res/values/values.xml" ]; then
    sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$aar/res/values/values.xml"
  fi
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

classes=$target/aar-classes
rm -rf "$classes" && mkdir -p "$classes"
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
done
rm -f "$target/aar-classes.jar"
(cd "$classes" && jar cf "$target/aar-classes.jar" .)

config=$target/test-config/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.elmevia.compactbtle
PROPS
