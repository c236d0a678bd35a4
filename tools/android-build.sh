#!/usr/bin/env bash
# The Android part of the Maven build, which Gradle's Android plugin would do elsewhere:
# fetches Capacitor's Android library from npm, puts the AARs' classes on the class paths
# and links every resource with aapt into the R classes and the resource apk Robolectric reads.
# Usage: android-build.sh BASEDIR TARGETDIR CAPACITOR_VERSION
set -euo pipefail
base=$1; target=$2; capver=$3
a=$target/android
cap=$target/npm/node_modules/@capacitor/android/capacitor/src/main
if [ ! -d "$cap" ]; then
  npm install --prefix "$target/npm" --no-save --no-audit --no-fund --legacy-peer-deps \
    "@capacitor/android@$capver" >/dev/null
fi

rm -rf "$a/res" "$a/assets" "$a/aapt" "$target/generated-sources/r"
mkdir -p "$a/res" "$a/assets" "$a/aapt/res/values" "$target/generated-sources/r" \
  "$target/classes" "$target/test-classes"
packages=com.getcapacitor.android
sources=(-S "$base/src/main/res" -S "$cap/res")
for scope in main test; do
  into=$target/classes; [ "$scope" = test ] && into=$target/test-classes
  for aar in "$a/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    x=$a/unpacked/$name
    rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
    done
    [ "$scope" = test ] && continue
    if [ -d "$x/assets" ]; then cp -r "$x/assets/." "$a/assets/"; fi
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      cp -r "$x/res" "$a/res/$name"
      # aapt reads API 29's framework: drop the API 31 lStar attribute, spell short ids out.
      find "$a/res/$name" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<attr name="android:lStar"/>##g' \
        -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' {} +
      sources+=(-S "$a/res/$name")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    fi
  done
done
cp -r "$cap/assets/." "$a/assets/"
cp -r "$base/src/main/assets/." "$a/assets/"
# API 29's aapt knows no foregroundServiceType "microphone": its copy reads the flag's value, 128.
sed 's/android:foregroundServiceType="microphone"/android:foregroundServiceType="@integer\/fgs_microphone"/' \
  "$base/src/main/AndroidManifest.xml" > "$a/aapt/AndroidManifest.xml"
echo '<resources><integer name="fgs_microphone">128</integer></resources>' > "$a/aapt/res/values/fgs.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$a/aapt/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${sources[@]}" -S "$a/aapt/res" --extra-packages "$packages" \
  -A "$a/assets" -J "$target/generated-sources/r" -F "$a/resources.ap_"
