#!/usr/bin/env bash
# Build step (mvn generate-sources): unpacks the AARs that copy-dependencies put in target/aar, puts
# their classes in target/classes, and has Debian's aapt make R and target/resources.ap_ (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")"
res=(-S src/main/res); pkgs=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  [ -d "$dir/res" ] || continue
  # aapt 1 takes no <id name="x"/> in values
  find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$dir/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
