#!/bin/bash
# Unpacks the androidx/Compose AARs (classes into target/classes, resources for aapt) and has
# Debian's aapt make R (package yo.app, the libraries' R classes beside it) and resources.ap_.
set -euo pipefail
T=target; R=$T/generated-sources/r
rm -rf "$T/aar" "$R"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$R"
res=(-S src/main/res); pkgs=()
unpack() {
  local d="$T/aar/$(basename "$1" .aar)"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -e "$j" ]; then unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$2"; fi
  done
  D=$d
}
for a in "$T"/test-aars/*.aar; do if [ -e "$a" ]; then unpack "$a" "$T/test-classes"; fi; done
for a in "$T"/aars/*.aar; do
  [ -e "$a" ] || continue
  unpack "$a" "$T/classes"
  if [ -d "$D/res" ]; then
    # aapt v1 reads the API-29 framework: rewrite <id name> and drop android:lStar
    { grep -rl -e '<id name=' -e 'android:lStar' "$D/res" || true; } | xargs -r sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\s*\/>/d'
    res+=(-S "$D/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$D/AndroidManifest.xml" | head -1)")
done
extra=(); if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$R" -F "$T/resources.ap_" "${extra[@]}"
grep -rl 'ColorStateListItem_lStar' "$R" | xargs -r sed -i \
  's|^\(\s*\)public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar = \2;|'
