#!/usr/bin/env bash
# Run before Maven. 1) Maven puts no AAR on a class path, so this asks Maven for each AAR the build
# needs by name and unzips its classes.jar into .prebuild/, where pom.xml picks them up (system scope).
# 2) Robolectric takes the app's assets only from a resource APK: aapt packs AndroidManifest.xml and
# src/main/assets into .prebuild/app.apk (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
out=.prebuild
mkdir -p "$out"
repo="$HOME/.m2/repository"
for gav in \
  com.github.bumptech.glide:glide:4.9.0 \
  com.github.bumptech.glide:gifdecoder:4.9.0 \
  com.android.support:support-fragment:28.0.0 \
  com.android.support:support-compat:28.0.0 \
  com.android.support:support-core-utils:28.0.0 \
  com.android.support:loader:28.0.0 \
  com.android.support:animated-vector-drawable:28.0.0 \
  com.android.support:support-vector-drawable:28.0.0 \
  android.arch.lifecycle:runtime:1.1.1 \
  android.arch.lifecycle:viewmodel:1.1.1 \
  androidx.test:monitor:1.7.2; do
  IFS=: read -r g a v <<<"$gav"
  [ -f "$out/$a.jar" ] && continue
  aar="$repo/${g//.//}/$a/$v/$a-$v.aar"
  [ -f "$aar" ] || mvn -q dependency:get -Dartifact="$gav:aar" -Dtransitive=false >/dev/null
  unzip -p "$aar" classes.jar > "$out/$a.jar.tmp" && mv "$out/$a.jar.tmp" "$out/$a.jar"
done

framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
aapt package -f -M src/main/AndroidManifest.xml -A src/main/assets -I "$framework" -F "$out/app.apk" >/dev/null
