#!/usr/bin/env bash
# Maven's generate-sources step for this Android app (see pom.xml):
#  1. the source tree to compile: src/main/java without the files that ${build.excluded} names;
#  2. every AAR's classes (classes.jar and libs/*.jar) unpacked into target/classes, test-only AARs
#     into target/test-classes, META-INF/services files joined;
#  3. R.java for the app and each library, and the resources apk, from Debian's aapt (aapt1);
#  4. com.zenladex.care.BuildConfig from the NAME=VALUE arguments;
#  5. Robolectric's test_config.properties.
# Usage: android-prepare.sh <basedir> <framework-res.apk> "<excluded files>" NAME=VALUE...
set -euo pipefail
base=$1 framework=$2 excluded=$3
shift 3
target=$base/target
gen=$target/generated-sources/android
work=$target/aars
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$work"

# 1. Sources: a tree of links, so that excluded files (or folders) stay where they are.
src=$target/sources/main
rm -rf "$src"
(cd "$base/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \)) | while read -r f; do
  rel=${f#./}
  skip=
  for x in $excluded; do case ${rel#com/zenladex/care/} in "$x" | "$x"/*) skip=1 ;; esac; done
  [ -z "$skip" ] || continue
  mkdir -p "$src/$(dirname "$rel")"
  ln -s "$base/src/main/java/$rel" "$src/$rel"
done

# 2. AAR classes. Lists come from maven-dependency-plugin's build-classpath (includeTypes=aar).
unpack_jar() { # jar, destination
  unzip -qo "$1" -x 'META-INF/services/*' -d "$2"
  unzip -Z1 "$1" 'META-INF/services/*' 2>/dev/null | grep -v '/$' | while read -r s; do
    mkdir -p "$2/$(dirname "$s")"
    unzip -p "$1" "$s" >>"$2/$s"
    echo >>"$2/$s"
  done || true
}
read_list() { tr ':' '\n' <"$1" | grep -v '^$' || true; }
main_aars=$(read_list "$target/aar-main.txt")
test_aars=$(read_list "$target/aar-test.txt" | grep -vxF -f <(echo "$main_aars") || true)
# The stamps live in the class folders, so that removing either one unpacks again.
stamps=("$target/classes/.aars" "$target/test-classes/.aars")
if ! cmp -s "${stamps[0]}" <(echo "$main_aars" "$test_aars") || ! cmp -s "${stamps[1]}" "${stamps[0]}"; then
  rm -rf "$work" && mkdir -p "$work"
  for kind in main test; do
    if [ $kind = main ]; then list=$main_aars dest=$target/classes; else list=$test_aars dest=$target/test-classes; fi
    for aar in $list; do
      dir=$work/$kind/$(basename "$aar" .aar)
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack_jar "$jar" "$dest"; done
    done
  done
  for st in "${stamps[@]}"; do echo "$main_aars" "$test_aars" >"$st"; done
fi

# 3. Resources. aapt1 wants <item type="id"> for ids and knows no attribute newer than API 29.
res_args=(-S "$base/src/main/res")
packages=()
for dir in "$work"/main/* "$work"/test/*; do
  [ -d "$dir" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( )?/>#<item name="\1" type="id"/>#g' \
      -e 's#<id name="([^"]*)">[^<]*</id>#<item name="\1" type="id"/>#g' \
      -e 's# android:lStar="[^"]*"##g' -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && packages+=("$pkg")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.zenladex.care | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_" >/dev/null

# 4. BuildConfig: numbers stay int, true/false boolean, the rest String.
cfg=$gen/com/zenladex/care/BuildConfig.java
mkdir -p "$(dirname "$cfg")"
{
  echo "package com.zenladex.care;"
  echo "/** Made by scripts/android-prepare.sh from pom.xml's properties. */"
  echo "public final class BuildConfig {"
  for kv in "$@"; do
    name=${kv%%=*} value=${kv#*=}
    if [[ $value =~ ^-?[0-9]+$ ]]; then echo "  public static final int $name = $value;"
    elif [[ $value == true || $value == false ]]; then echo "  public static final boolean $name = $value;"
    else echo "  public static final String $name = \"${value//\"/\\\"}\";"
    fi
  done
  echo "}"
} >"$cfg"

# 5. Robolectric's binary resources.
mkdir -p "$target/test-classes/com/android/tools"
cat >"$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenladex.care
EOF
