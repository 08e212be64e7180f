#!/usr/bin/env bash
# Build step (run by Maven): unzips every AAR that Maven copied, puts its classes on the class path
# and makes R for the app and for each AAR's package with Debian's aapt.
# Usage: aapt.sh AAR_DIR CLASSES_DIR R_SOURCES_DIR RESOURCES_AP
set -euo pipefail
aars=$1 classes=$2 rdir=$3 out=$4
here=$(cd "$(dirname "$0")" && pwd)
res=() pkgs=()
mkdir -p "$classes" "$rdir"
for f in "$aars"/*.aar; do
  d=${f%.aar}
  rm -rf "$d"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$classes" -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -J "$rdir" -M "$here/src/main/AndroidManifest.xml" \
  -S "$here/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out"
