#!/usr/bin/env bash
# Runs before javac: unpacks the AARs that Maven copied into target/aar and puts their classes into
# target/classes (Maven puts no AAR on a class path), makes R.java and the resource apk with aapt,
# compiles the native stand-ins of stubs/native and points Robolectric at the manifest and the apk.
set -euo pipefail
target=$1 java_home=$2
cd "$(dirname "$0")/.."
res=(-S src/main/res) packages=()
for aar in $(find "$target/aar" -name '*.aar'); do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  (mkdir -p "$target/classes" && cd "$target/classes" && jar xf "$dir/classes.jar")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/native"
for lib in featuredetector iconv; do
  gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o "$target/native/lib$lib.so" "stubs/native/$lib.c"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.draratro.psexp2016
PROPS
