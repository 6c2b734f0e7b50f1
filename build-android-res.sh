#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin unpacked all AARs.
#  1. put each AAR's classes.jar (and libs/*.jar) into target/classes so kotlinc/javac/surefire see them
#  2. aapt (v1, Debian) -> R.java for the app + every library package, and a resources apk
#  3. com/android/tools/test_config.properties so Robolectric finds manifest + resources apk
set -euo pipefail
BASE=$1; TARGET=$2; JHOME=$3
AARS=$TARGET/aars
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
APK=$OUT/resources.ap_
MANIFEST=$BASE/src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$GEN" "$OUT" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

# unzip every AAR that maven-dependency-plugin copied to target/aar-files
rm -rf "$AARS"; mkdir -p "$AARS"
for f in "$TARGET"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"; mkdir -p "$d"; (cd "$d" && "$JHOME/bin/jar" xf "$f")
done

# aapt v1 cannot read two aapt2-isms found in AAR values files; rewrite the unpacked copies:
#  <id name="x"/>                          -> <item type="id" name="x"/>
#  <attr format="..." name="android:foo"/> -> <attr name="android:foo"/>  (re-declaring a framework attr's format)
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
  s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
#  forward references "@id/x" before the "@+id/x" in the same layout (material) -> "@+id/x"
find "$AARS" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'

# test-scope AARs: classes only, into target/test-classes
mkdir -p "$TARGET/test-classes"
for f in "$TARGET"/aar-files-test/*.aar; do
  [ -f "$f" ] || continue
  [ -f "$TARGET/aar-files/$(basename "$f")" ] && continue   # already in target/classes
  d="$AARS-test/$(basename "$f" .aar)"; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && "$JHOME/bin/jar" xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$TARGET/test-classes" && "$JHOME/bin/jar" xf "$d/classes.jar")
done
rm -rf "$TARGET/test-classes/META-INF/MANIFEST.MF"

resargs=(); pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -f "$d/classes.jar" ]; then (cd "$TARGET/classes" && "$JHOME/bin/jar" xf "$d/classes.jar"); fi
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$TARGET/classes" && "$JHOME/bin/jar" xf "$j"); done; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resargs+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -rf "$TARGET/classes/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${resargs[@]}" \
  -I "$FW" \
  -J "$GEN" \
  --extra-packages "$extra" \
  --min-sdk-version 21 --target-sdk-version 29 \
  -F "$APK"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=com.draratra.proxy
PROPS
echo "aapt: $(( ${#resargs[@]} / 2 )) library res dirs, R for com.draratra.proxy:$extra" | cut -c1-300
