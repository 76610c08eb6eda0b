#!/usr/bin/env bash
# Maven puts no AAR on a class path, so this asks Maven for each AAR the build needs by name
# and unzips its classes.jar into .aars/, where pom.xml picks them up (system scope).
set -euo pipefail
cd "$(dirname "$0")/.."
out=.aars
mkdir -p "$out"
repo="$HOME/.m2/repository"
for gav in \
  com.github.bumptech.glide:glide:4.9.0 \
  com.github.bumptech.glide:gifdecoder:4.9.0 \
  com.android.support:support-fragment:28.0.0 \
  com.android.support:support-compat:28.0.0 \
  com.android.support:support-core-utils:28.0.0 \
  com.android.support:loader:28.0.0 \
  android.arch.lifecycle:runtime:1.1.1 \
  android.arch.lifecycle:viewmodel:1.1.1 \
  androidx.test:monitor:1.7.2; do
  IFS=: read -r g a v <<<"$gav"
  [ -f "$out/$a.jar" ] && continue
  aar="$repo/${g//.//}/$a/$v/$a-$v.aar"
  [ -f "$aar" ] || mvn -q dependency:get -Dartifact="$gav:aar" -Dtransitive=false >/dev/null
  unzip -p "$aar" classes.jar > "$out/$a.jar.tmp" && mv "$out/$a.jar.tmp" "$out/$a.jar"
done
