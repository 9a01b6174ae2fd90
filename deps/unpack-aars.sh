#!/usr/bin/env bash
# Unpacks each AAR of target/aars: classes.jar and libs/*.jar into target/classes (META-INF kept,
# for the *.kotlin_module files), res/ and the package name into target/aar-res/<aar>/.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
target=$1
cd "$target"
mkdir -p classes aar-res
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  out=aar-res/$name
  [ -e "$out/.done" ] && continue
  rm -rf "$out" && mkdir -p "$out"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' -d classes > /dev/null
  done
  rm -rf "$out"/classes.jar "$out"/libs
  [ -d "$out/res" ] && python3 "$here/fix-res.py" "$out/res"
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1 > "$out/package"
  touch "$out/.done"
done
