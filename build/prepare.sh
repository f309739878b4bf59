#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin would do before compiling:
#  1. the AARs (copied by maven-dependency-plugin into target/aar/{main,test}): classes unpacked
#     onto the class path, resources linked with the app's own by aapt into R classes and an APK;
#  2. the file through which Robolectric finds the manifest and the resources.
# Usage: prepare.sh TARGET_DIR
set -euo pipefail
T="$1"
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/classes" "$T/test-classes"
res_args=()
packages=()
for kind in main test; do
  out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
  for aar in "$T/aar/$kind"/*.aar; do
    d="$T/aar-x/$kind/$(basename "$aar" .aar)"
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
      for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
      if [ -d "$d/res" ]; then
        # aapt v1 reads ids only as <item type="id">, and the framework it links against (API 29)
        # has no android:lStar, which only tints colour state lists on newer systems.
        find "$d/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<id name="([^"]*)">([^<]*)</id>#<item type="id" name="\1">\2</item>#g' \
          -e 's#[[:space:]]android:lStar="[^"]*"##g' \
          -e 's#<item name="android:lStar">[^<]*</item>##g' \
          -e 's#<attr name="android:lStar"/>##g' {} +
      fi
      touch "$d/.done"
    fi
    if [ "$kind" = main ] && [ -d "$d/res" ]; then
      res_args+=(-S "$d/res")
    fi
    if [ "$kind" = main ] && [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# The APK is for Robolectric, which reads the manifest from it; the merge that Gradle would do adds the activity that
# ui-test-manifest declares for createComposeRule().
mkdir -p "$T/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$ROOT/src/main/AndroidManifest.xml" > "$T/test-manifest/AndroidManifest.xml"
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/test-manifest/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
# The app's own R.java stays in the sources; public.xml gives aapt exactly its ids.
rm -f "$T/generated-sources/r/com/telbevio/companion/R.java"

mkdir -p "$T/test-classes/com/android/tools" "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.telbevio.companion
EOF
