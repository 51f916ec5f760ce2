#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies put in target/aar, puts their
# classes on the class path (test-only ones on the test class path), and makes R with Debian's aapt from
# src/main/res and the main AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=()
pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/classes
  if [[ $aar == $t/aar/test/* ]]; then
    [ -f "$t/aar/main/$name.aar" ] && continue
    out=$t/test-classes
  fi
  d=$t/aar-unpacked/$name
  rm -rf "$d" && mkdir -p "$d" "$out"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  [ "$out" = $t/classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="…"/> in values files
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g' || true
    res+=(-S "$d/res")
  fi
done
mkdir -p $t/generated-sources/r
aapt package -f --auto-add-overlay -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
