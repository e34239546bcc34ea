#!/bin/bash
# Puts AAR classes on the class path, links all resources into target/res.apk, compiles R.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/r && mkdir -p $t/aar-x/lstar/values $t/classes $t/r
# Android 10's aapt lacks lStar and <id> tags: they become a local attr and items.
echo '<resources><attr name="android_lStar" format="float"/></resources>' > $t/aar-x/lstar/values/attrs.xml
res=(-S src/main/res -S $t/aar-x/lstar) pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  grep -rlE 'android:lStar|<id ' "$d/res" | xargs -r sed -i 's/android:lStar/android_lStar/g; s/<id /<item type="id" /g'
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/res.apk -J $t/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
