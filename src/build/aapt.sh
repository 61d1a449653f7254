#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks every AAR into target/classes, zips the
# sample bundle into the assets and runs Debian's aapt once for R and the resource table.
set -euo pipefail
target=$1
gen=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$gen" "$target/assets"

res_args=()
packages=com.zennemex.printviewer:com.zennemex.vzce
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && jar xf "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
  fi
done
rm -rf "$target/classes/META-INF"

# The assets: the app's own, plus the bundle zipped from its plain files
rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r src/main/assets/. "$target/assets/"
# The earlier version's pages use the bundle's page script and style, kept in one place
cp src/main/bundle/static/js/page.js src/main/bundle/static/css/page.css "$target/assets/webroot/"
(cd src/main/bundle && jar cfM "$target/assets/bundle.zip" .)

aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A "$target/assets" -I "$framework" \
  --extra-packages "$packages" -F "$target/resources.ap_"
