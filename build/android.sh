#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs it resolved and makes R with Debian's aapt.
#   android.sh main AAR...  classes into target/classes, R of this package and of every AAR
#                           (but androidx.core, whose R is src/main/java/androidx/core/R.java)
#                           into target/generated-sources/r, resources into target/resources.ap_
#   android.sh test AAR...  classes into target/test-classes
set -euo pipefail
mode=$1; shift
out=target/classes; [ "$mode" = test ] && out=target/test-classes
res=(); pkgs=()
for aar in "$@"; do
  d=target/aar/$(basename "$aar" .aar)
  mkdir -p "$d" "$out"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$pkg" != androidx.core ] && pkgs+=("$pkg")
done
[ "$mode" = main ] || exit 0
mkdir -p target/generated-sources/r
IFS=:
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs[*]}" -J target/generated-sources/r -F target/resources.ap_
