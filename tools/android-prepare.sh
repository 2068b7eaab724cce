#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied into target/aar/{main,test}, puts their classes into
# target/classes (main) and target/test-classes (test), links src/main/res with the AARs' resources
# using Debian's aapt, writes R.java for the app and each library package into target/src, and tells
# Robolectric where the linked resources are. Called by the build (pom.xml, generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/res"
for kind in main test; do
  classes=$target/classes; [ $kind = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for file in "$target"/aar/$kind/*.aar; do
    dir=${file%.aar}
    rm -rf "$dir" && unzip -q -o "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
  done
done
args=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*/; do
  name=$(basename "$aar")
  if [ -d "$aar/res" ]; then
    # aapt 10 reads neither <id name="x"/> nor android:lStar (API 31): rewrite copies of the res.
    mkdir -p "$target/res/$name"
    cp -r "$aar/res/." "$target/res/$name/"
    find "$target/res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' {} +
    args+=(-S "$target/res/$name")
  fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework-res predates android:localeConfig and foregroundServiceType="mediaProcessing":
# aapt links a copy without them; Robolectric reads the real manifest.
sed -E -e 's/ *android:localeConfig="[^"]*"//' -e 's/ *android:foregroundServiceType="[^"]*"//' \
  src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -m -f --auto-add-overlay -M "$target/AndroidManifest.xml" "${args[@]}" -I "$framework" \
  -F "$target/resources.ap_" -J "$target/src" --extra-packages "$extra"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.concat.editor
PROPS
