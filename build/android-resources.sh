#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of every aar in target/aars on the class paths
# (target/classes) and makes R and the resource package with Debian's aapt, for the app and for
# each aar's own package; writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
# the npm packages whose Android sources the build compiles
[ -d "$base/node_modules/react-native-safe-area-context" ] || (cd "$base" && npm ci --ignore-scripts --no-audit --no-fund)
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/aar-unpacked"
pkgs=()
res=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
    if [ -d "$d/res" ]; then
      # aapt1 knows framework API 29: drop newer attributes and write <id> items in its form
      grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d' || true
      grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
    fi
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -d "$d/res" ] && [ -n "$pkg" ]; then
    pkgs+=("$pkg")
    res+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I "$framework" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/app.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/app.ap_
android_custom_package=im.maka.sgb
PROPS
# Gradle's BuildConfig of the safe-area package: the app runs on the new architecture
mkdir -p "$t/generated-sources/r/com/th3rdwave/safeareacontext"
echo 'package com.th3rdwave.safeareacontext; public final class BuildConfig { public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true; }' \
  > "$t/generated-sources/r/com/th3rdwave/safeareacontext/BuildConfig.java"
