#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no AAR on a class path, so this
# unpacks the AARs that maven-dependency-plugin listed, puts their classes on the class path,
# and runs Debian's aapt over the app's and the libraries' resources: R.java, the resources
# .ap_ and Robolectric's test_config.properties.
# Usage: unpack-aars.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
out=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res_args=() packages=() i=0
unpack() { # AAR, folder its classes go to, "res" where its resources go to aapt
  i=$((i + 1))
  local d="$out/aars/$i"   # numbered: two AARs share the name runtime-1.1.1.aar
  rm -rf "$d" && unzip -qo "$1" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ "${3:-}" = res ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
}

IFS=: read -ra compile_aars < "$out/aars-compile.txt" || true   # the lists end without a newline
IFS=: read -ra test_aars < "$out/aars-test.txt" || true
for aar in "${compile_aars[@]}"; do unpack "$aar" "$out/classes" res; done
for aar in "${test_aars[@]}"; do
  [[ ":$(cat "$out/aars-compile.txt"):" == *":$aar:"* ]] || unpack "$aar" "$out/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
PROPS
