#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files, then links the app's res with theirs and
# Capacitor (node_modules) with Debian's aapt. Writes an R.java per package and Capacitor's BuildConfig into
# target/generated-sources/r, the resource APK (with Capacitor's scripts as assets) that Robolectric reads into
# target/resources.apk, and puts each AAR's classes on the class path by unpacking them into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/r
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$out" target/classes target/aar

for aar in target/aar-files/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done

res_args=(-S src/main/res -S "$capacitor/res")
packages=(com.getcapacitor.android)
for dir in target/aar/*/; do
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  [ -d "$dir"res ] || continue
  # aapt v1 rejects <id name="x"/> in values, and core's android:lStar (API 31) is unknown to the API 29
  # framework: a local attribute keeps the R name ColorStateListItem_android_lStar that core reads.
  find "$dir"res -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res_args+=(-S "$dir"res)
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir"AndroidManifest.xml | head -n 1)")
done

# The web side's Capacitor scripts, as `npx cap copy` puts them into the app's assets.
mkdir -p target/assets/public
cp node_modules/@capacitor/core/native-bridge.js node_modules/@capacitor/core/cordova.js target/assets/public/

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out" -F target/resources.apk

mkdir -p "$out/com/getcapacitor/android"
cat > "$out/com/getcapacitor/android/BuildConfig.java" <<'JAVA'
package com.getcapacitor.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
JAVA
