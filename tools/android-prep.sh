#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase process-resources) after maven-dependency-plugin copied the
# resolved AARs to target/aar/{main,all}. Does what the Android Gradle plugin would do for a unit test:
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path: main AARs into target/classes,
#     test-only AARs into target/test-classes
#  2. links the resources of the app (src/main/res) and of every AAR with aapt2 into one resource
#     package, keeping the ids of the committed src/main/java/aab/ru/foglamp/R.java (--stable-ids),
#     and compiles the R classes of every AAR's package into target/classes (the app's own R is the
#     committed R.java, compiled with the sources)
#  3. writes com/android/tools/test_config.properties for Robolectric
# Needs: unzip, javac, and Debian's aapt (aapt2) + android-framework-res.
set -euo pipefail
T="${1:?target dir}"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT2="${AAPT2:-aapt2}"
X="$T/aar/x"; R="$T/android"
rm -rf "$X" "$R"; mkdir -p "$X" "$R/flat" "$R/gen" "$T/classes" "$T/test-classes"

packages=()
i=0
for aar in $(ls "$T"/aar/all/*.aar | sort); do
  name="$(basename "$aar" .aar)"
  d="$X/$name"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aar/main/$name.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    i=$((i+1))
    # Debian's aapt2 10 links against the API 29 framework-res.apk: drop resource variants for API 30+
    # (values-v31, drawable-v34, ...) and references to the one newer android: attr used in base values
    find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i -e '/<attr name="android:lStar"[^>]*\/>/d' -e 's/ android:lStar="[^"]*"//g'
    "$AAPT2" compile --dir "$d/res" -o "$R/flat/$(printf %03d $i)-$name.zip"
  fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && packages+=("$pkg")
done

rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions" "$T/test-classes/module-info.class" "$T/test-classes/META-INF/versions"

APP_PKG="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)"
args=()
for z in $(ls "$R"/flat/*.zip | sort); do args+=(-R "$z"); done
if [ -d "$BASE/src/main/res" ]; then
  "$AAPT2" compile --dir "$BASE/src/main/res" -o "$R/flat/zzz-app.zip"
  args+=(-R "$R/flat/zzz-app.zip")
fi
# stable ids from the committed R.java: "pkg:type/name = 0x7f......"
awk -v pkg="$APP_PKG" '/public static final class/ { t=$5 } /public static int/ { n=$4; v=$6; sub(/;/, "", v); print pkg ":" t "/" n " = " v }' \
  "$BASE/src/main/java/${APP_PKG//.//}/R.java" > "$R/stable-ids.txt"
extra="$(printf '%s\n' "${packages[@]}" | sort -u | grep -v -x "$APP_PKG" | paste -sd: -)"
"$AAPT2" link -o "$R/resources.ap_" -I "$FRAMEWORK_RES" --manifest "$BASE/src/main/AndroidManifest.xml" \
  --stable-ids "$R/stable-ids.txt" --auto-add-overlay --no-version-vectors --java "$R/gen" --extra-packages "$extra" "${args[@]}"
find "$R/gen" -name R.java | grep -v "^$R/gen/${APP_PKG//.//}/R.java$" > "$R/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$R/r-sources.txt"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$R/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $(ls "$T"/aar/all/*.aar | wc -l) AARs, $i with resources, $(wc -l < "$R/r-sources.txt") R classes"
