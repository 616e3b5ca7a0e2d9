#!/bin/sh
# Unzips each AAR that Maven copied into <build dir>/aar, puts its classes.jar on the class path
# (<build dir>/classes) and links the app's resources with theirs into R and <build dir>/resources.ap_.
set -e
BUILD=${1:-target}
AAR=$BUILD/aar; OUT=$BUILD/classes; GEN=$BUILD/generated-sources/r
mkdir -p "$OUT" "$GEN"
RES=''; PKGS=''
for a in "$AAR"/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then (unzip -qo "$d/classes.jar" -d "$OUT" -x 'META-INF/*' || [ $? -eq 11 ]); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$p" ]; then PKGS="$PKGS:$p"; fi
done
ASSETS=''; if [ -d src/main/assets ]; then ASSETS='-A src/main/assets'; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F "$BUILD/resources.ap_" \
  --extra-packages "${PKGS#:}"
