#!/usr/bin/env bash
# Makes R and the resources file with Debian's aapt, from src/main/res and the unpacked AARs' res (target/aar, by Maven).
# No argument (the build): also puts the AARs' classes into target/classes, writes Robolectric's test_config.properties
# and target/classpath.txt. With a folder as argument: only writes R.java files there (a quick check of res/).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
gen=${1:-$t/generated-sources/r}
fw=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
if [ -z "${1:-}" ]; then
  for f in "$t"/aar-files/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  done
fi
pkgs=()
for d in "$t"/aar/*/; do
  case "$d" in */monitor-*) continue ;; esac
  if [ -z "${1:-}" ]; then
    mkdir -p "$t/classes"
    for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  fi
  pkg=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$d" in
    # The old support library (for the slider): its classes only; R for its packages comes from androidx's same-named res.
    */support-*|*/viewpager-28*|*/customview-28*) pkgs+=("$pkg"); continue ;;
  esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # This aapt refuses a format on re-declared android: attributes (constraintlayout).
    sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$d"res/values/values.xml 2>/dev/null || true
    res+=(-S "${d%/}/res")
    pkgs+=("$pkg")
  fi
done
mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
out=()
[ -z "${1:-}" ] && out=(-F "$t/resources.ap_" -A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw" -J "$gen" \
  --extra-packages "$extra" "${out[@]}"
[ -n "${1:-}" ] && exit 0
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.selmelor
P
{ tr ':' '\n' < "$t/dependency-classpath.txt" | grep -v '\.aar$' | tr '\n' ':'; echo "$t/classes"; } > "$t/classpath.txt"
