#!/bin/bash
# Called by the build with every AAR: puts their classes in target/classes, then makes R and the
# resource apk that Robolectric reads with Debian's aapt, for the app and each library package.
set -e
rm -rf target/classes target/test-classes target/aar target/gen
mkdir -p target/classes target/gen target/aar
res=() pkgs=()
for aar in "$@"; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] || continue
  find "$d/res" -name "*.xml" -path "*values*" -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/app.apk
javac -nowarn -d target/classes $(find target/gen -name R.java)
