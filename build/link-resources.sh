#!/usr/bin/env bash
# Unpacks every AAR, links src/main/res with every unpacked AAR's res through Debian's aapt and makes R for the
# app and each library package; puts each AAR's classes.jar into the class output folder.
# Called by pom.xml: link-resources.sh <aar dir> <classes dir> <R source dir> <target dir>
set -euo pipefail
aars=$1 classes=$2 rdir=$3 target=$4
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes" "$rdir"
args=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.classes-unpacked" ]; then
    (cd "$classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/MANIFEST.MF') && touch "$dir/.classes-unpacked"
  fi
  if [ -d "$dir/res" ]; then
    # aapt 1 doesn't know the <id name="x"/> tag
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" -F "$target/resources.ap_" --extra-packages "$extra:com.android.origin"
