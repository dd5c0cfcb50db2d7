#!/bin/bash
# Called by Maven (generate-sources). Args: BASEDIR TARGETDIR R_PACKAGE
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}:
#   main AARs: classes.jar -> target/classes, res/ -> aapt -S, package -> aapt --extra-packages
#   test-only AARs (androidx.test monitor etc. from Robolectric): classes.jar -> target/test-classes
# then compiles app + library resources with Debian's aapt into target/android/resources.ap_
# and R.java files into target/generated-sources/aapt.
set -euo pipefail
BASE=$1 OUT=$2 RPKG=$3
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
x() { # x ZIP DIR  (unzip if present, else the JDK's jar tool)
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi; }
X=$OUT/aar/x GEN=$OUT/generated-sources/aapt
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$OUT/android"
S=() PKGS=()
for aar in "$OUT"/aar/main/*.aar; do
  d=$X/$(basename "$aar" .aar); x "$aar" "$d"
  [ -f "$d/classes.jar" ] && x "$d/classes.jar" "$OUT/classes"
  [ -d "$d/res" ] && S+=(-S "$d/res")
  # library code references its own R (e.g. androidx.appcompat.R) only if R.txt is non-empty
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$OUT"/aar/test/*.aar; do
  [ -e "$aar" ] && [ ! -e "$OUT/aar/main/$(basename "$aar")" ] || continue
  d=$X/test-$(basename "$aar" .aar); x "$aar" "$d"
  [ -f "$d/classes.jar" ] && x "$d/classes.jar" "$OUT/test-classes"
done
# -0 mp3: sound assets stay uncompressed, so AssetManager.openFd can hand them to MediaPlayer
aapt package -f -m --auto-add-overlay -0 mp3 \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${S[@]}" -A "$BASE/src/main/assets" \
  -I "$FW" -J "$GEN" -F "$OUT/android/resources.ap_" \
  --custom-package "$RPKG" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
