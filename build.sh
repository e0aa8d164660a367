#!/bin/bash
# The Android part of the build, run by Maven in generate-sources (see pom.xml):
# unpacks the AARs that Maven copied to target/aars (main and test) into the class output folders,
# compiles the resources of the app and of its AARs with Debian's aapt into R classes and
# target/resources.ap_ (with the app's assets and the tests' broken pattern files, which sit in a
# folder of their own that the app never reads), and tells Robolectric where the manifest and that
# resource package are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

res_args=()
packages=()
unpack() { # $1 = folder of AARs, $2 = class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -q -o "$jar" -d "$2"
    done
    if [[ -n $(find "$dir/res" -type f 2>/dev/null) ]]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -A src/main/assets -A src/test/assets -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.quadetix.life
EOF
