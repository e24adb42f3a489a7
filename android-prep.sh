#!/bin/bash
# Runs in generate-sources (exec-maven-plugin), with the build folder as $1. Input: $1/aars/*.aar (copied by maven-dependency-plugin).
#  1. every AAR's classes.jar (+ libs/*.jar) is unpacked into target/classes, so kotlinc, javac and surefire see it
#  2. aapt merges app + AAR resources: R.java for the app and every AAR package, and target/resources.ap_ for Robolectric
set -euo pipefail
T=${1:-target}
rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=(); PKGS=()
for aar in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
