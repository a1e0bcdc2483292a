#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, generate-sources):
#   tools/build-android.sh <basedir> <target dir>
# Expects target/aars/*.aar, target/aars-test/*.aar and target/fw/{resources.arsc,AndroidManifest.xml}
# (maven-dependency-plugin puts them there). Needs: aapt (v1), zip, unzip, python3.
set -euo pipefail
BASE=$1; T=$2
# packages whose R.java is committed in src/main/java
COMMITTED_R_PKGS="online.welvinia.android,coil.base"

# 1. unpack the AARs (main: target/aars, test-only: target/aars-test)
unpack() { # $1 = dir with *.aar, $2 = dest
  rm -rf "$2"; mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  done
}
unpack "$T/aars" "$T/aar"
unpack "$T/aars-test" "$T/aar-test"

# 2. rewrite the library resources into what aapt v1 accepts
python3 "$BASE/tools/fix_aar_res.py" "$T"/aar/*/res

# 3. the framework table to link against: android-all 14's (API 34). Debian's framework-res.apk
#    is API 29 and lacks android:lStar and @android:color/system_*, which material uses;
#    android-all 15's table is in an encoding aapt v1 cannot read. aapt -I wants a zip.
rm -f "$T/fw/framework-res.apk"
(cd "$T/fw" && zip -q -0 framework-res.apk resources.arsc AndroidManifest.xml)

# 4. aapt: the app's res first (left-most -S wins), then every AAR's res. Writes the resource
#    apk for Robolectric and the merged R.txt; the app's R.java that aapt writes is not used:
#    the committed one is, its ids pinned by res/values/public.xml.
S_ARGS=(-S "$BASE/src/main/res")
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
done
rm -rf "$T/aapt-r" "$T/generated-sources/r"; mkdir -p "$T/aapt-r" "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${S_ARGS[@]}" \
  -I "$T/fw/framework-res.apk" \
  -J "$T/aapt-r" \
  --output-text-symbols "$T" \
  -F "$T/resources.ap_"

# 5. R classes for the library packages, from each AAR's R.txt and the merged R.txt
python3 "$BASE/tools/gen_lib_r.py" "$T/R.txt" "$T/generated-sources/r" "$COMMITTED_R_PKGS" "$T"/aar/*/

# 6. AAR classes onto the class path (target/classes, target/test-classes); first one wins
unjar() { # $1 = aar root, $2 = dest
  mkdir -p "$2"
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -n "$j" -d "$2"; fi
    done
  done
}
unjar "$T/aar" "$T/classes"
unjar "$T/aar-test" "$T/test-classes"
