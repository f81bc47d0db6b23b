#!/usr/bin/env bash
# Maven calls this at generate-sources, after maven-dependency-plugin has copied
# every AAR dependency to <build>/aar/<group>.<artifact>-<version>.aar .
#  0. unzips each AAR to <build>/aar/<name>/ (classes.jar, res/, AndroidManifest.xml, libs/);
#  1. unzips each AAR's classes.jar (and libs/*.jar) into <build>/classes, which is on
#     the Kotlin, javac and Surefire class paths;
#  2. runs Debian's aapt (API-29 framework) over the app's res and every AAR's res:
#     R.java for the app package and every AAR package, and a resource apk for Robolectric;
#  3. writes com/android/tools/test_config.properties for Robolectric;
#  4. stages src/main/java and stubs/app into <build>/src, less the excluded paths, for kotlinc and javac.
# Usage: android-res.sh <basedir> <build-dir> <app-package> [excluded paths below src/main/java]
set -euo pipefail
base=$(cd "$1" && pwd); build=$2; pkg=$3; excludes=${4:-}
mkdir -p "$build"; build=$(cd "$build" && pwd)
aars=$build/aar
gen=$build/generated-sources/r
classes=$build/classes
tcfg=$build/test-classes/com/android/tools
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$gen"; mkdir -p "$gen" "$classes" "$tcfg"

for d in "$aars"/*/; do [ -f "${d%/}.aar" ] || rm -rf "$d"; done   # unpacked AARs no longer depended on
for a in "$aars"/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    # rewrite what aapt2 accepts and the old aapt rejects (our unpacked copy only):
    #   values: <id name="x"/>                       -> <item type="id" name="x"/>
    #   values: <attr format="f" name="android:x"/>  -> <attr name="android:x"/>  (framework attr re-declared)
    #   layout: "@id/x" used before its "@+id/x"     -> "@+id/x"
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
done

res_args=(-S "$base/src/main/res")
extra=()
for d in "$aars"/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/MANIFEST.MF' -d "$classes"; done
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && [ "$p" != "$pkg" ] && extra+=("$p")
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra+=(com.seltetec.core)   # the in-tree core library's R, from the same resource table
extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$gen" --custom-package "$pkg" --extra-packages "$extra_csv" \
  -F "$build/resources.ap_"

cat > "$tcfg/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$pkg
P
src=$build/src
rm -rf "$src"; mkdir -p "$src"
cp -pr "$base/src/main/java/." "$src/"
[ -d "$base/stubs/app" ] && cp -pr "$base/stubs/app/." "$src/"
for f in $excludes; do rm -rf "${src:?}/$f"; done

echo "android-res: $(( ${#res_args[@]} / 2 )) res dirs, ${#extra[@]} library packages, R.java in $gen"
