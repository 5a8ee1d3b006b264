#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) in the project folder, after
# maven-dependency-plugin copied the AARs to target/aar/main (compile scope) and target/aar/test
# (test scope). Maven puts no AAR on a class path, so each AAR's classes.jar (+ libs/*.jar) is
# extracted into target/classes (test AARs: target/test-classes), and Debian's aapt compiles
# src/main/res with every AAR's res/ into target/resources.ap_ (read by Robolectric, see
# src/test/resources/com/android/tools/test_config.properties) and writes R.java for the app and
# for each AAR package that has resource symbols.
set -euo pipefail
shopt -s nullglob
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] ||
  { echo "build-android.sh: needs 'apt-get install aapt android-framework-res'" >&2; exit 1; }
T=$PWD/target GEN=$PWD/target/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN" "$T/classes" "$T/test-classes"

x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
unpack() {  # unpack AAR CLASSES_DIR
  local d=${1%.aar} j
  rm -rf "$d" && mkdir -p "$d" && x "$1" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do x "$j" "$2"; done
}

res=(-S src/main/res) pkgs=()
for a in "$T"/aar/main/*.aar; do
  unpack "$a" "$T/classes"; d=${a%.aar}
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -m1 -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
for a in "$T"/aar/test/*.aar; do unpack "$a" "$T/test-classes"; done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$FW" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$GEN" -F "$T/resources.ap_"
