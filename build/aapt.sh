#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path (the build's
# output folder, which both the compile and the test class paths hold), and runs Debian's aapt to make R
# for the app and for every AAR package, and the compiled resources that Robolectric loads.
# Called by Maven (exec-maven-plugin) with: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1; target=$2; framework=$3
gen=$target/generated-sources/r
conf=$target/generated-test-resources/robolectric/com/android/tools
rm -rf "$gen"; mkdir -p "$gen" "$conf" "$target/classes"
res=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
  dir=${file%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$file")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ " ${packages[*]-} " == *" $p "* ]] || packages+=("$p")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyleto.ry
PROPS
