#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for here, run by maven-antrun-plugin before
# kotlinc: the AARs' classes are unpacked into target/classes, their resources are linked with the
# app's by Debian's aapt (R for the app and every library package, and the resource apk that
# Robolectric reads), and BuildConfig is written.
# Usage: android-build.sh <platform resources: an android-all jar or framework-res.apk> <is prod: true|false>
set -euo pipefail
platform=$1
prod=$2
t=target
aar=$t/aar
gen=$t/generated-sources/android
rm -rf "$aar" "$gen"
mkdir -p "$aar" "$gen/com/mivovio/app" "$t/classes" "$t/test-classes/com/android/tools"

res_args=()
packages=()
for f in "$t"/aars/*.aar; do
  d=$aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [[ -f $jar ]]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [[ -d $d/res ]]; then
    # aapt1 does not read aapt2's shorthand <id name="x"/>
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res_args+=(-S "$d/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$platform" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"

cat > "$gen/com/mivovio/app/BuildConfig.java" <<EOF
package com.mivovio.app;

public final class BuildConfig {
    public static final boolean IS_PROD = $prod;
}
EOF
# javac takes the many large R files much faster than kotlinc would
find "$gen" -name '*.java' > "$t/android-sources.txt"
javac -nowarn -encoding UTF-8 -d "$t/classes" @"$t/android-sources.txt"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.mivovio.app
EOF
