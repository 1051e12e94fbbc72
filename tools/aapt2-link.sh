#!/usr/bin/env bash
# Makes R.java and the resource apk with Debian's aapt2, from src/main/res and the AARs' res,
# and unpacks the AARs' classes.jar onto the class path (target/classes). Called by the pom.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
mkdir -p "$work/libs" "$target/classes" "$target/aar-jars" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools"

# Library res go in lowest dependency first; unnamed ones after support-compat.
order=(support-compat support-core-utils support-core-ui coordinatorlayout appcompat-v7 recyclerview-v7 cardview-v7 ambilwarna)
rank() { local i; for i in "${!order[@]}"; do [[ $1 == *[.-]"${order[$i]}"-[0-9]* ]] && { echo $((i * 2)); return; }; done; echo 1; }

overlays=() packages=()
for aar in $(for a in "$target"/aars/*.aar; do echo "$(rank "$(basename "$a")") $a"; done | sort -n -s -k1,1 | cut -d' ' -f2); do
  name=$(basename "$aar" .aar)
  dir=$work/libs/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  fi
  if [[ $name == androidx.test-monitor-* ]]; then
    cp "$dir/classes.jar" "$target/aar-jars/androidx.test.monitor.jar"
    continue
  fi
  if [ ! -f "$dir/.unpacked" ]; then
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
    done
    rm -rf "$target/classes/META-INF"
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$dir/res.zip" ] || aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    overlays+=(-R "$dir/res.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -f "$work/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" -o "$work/resources.ap_" \
  -A "$base/src/main/assets" --java "$target/generated-sources/r" "$work/app.zip" "${overlays[@]}" \
  --auto-add-overlay ${extra:+--extra-packages "$extra"}
# aapt2 writes no folder entries for assets; AssetManager.list needs them to see the folders under assets/.
(cd "$base/src/main" && find assets -mindepth 1 -type d | sort) | python3 -c '
import sys, zipfile
with zipfile.ZipFile(sys.argv[1], "a") as apk:
    for d in sys.stdin.read().split():
        apk.writestr(d + "/", b"")' "$work/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$work/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.alsatro
PROPS
