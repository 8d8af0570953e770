#!/usr/bin/env bash
# Android steps that Maven has no plugin for, run in generate-sources (see pom.xml):
# unpacks the AAR and apklib dependencies that the dependency plugin copied to target/android-libs
# (classes.jar onto the class path, apklib sources into a generated source root), then compiles the
# resources with aapt: R for the app and for each library package, and the resource apk that
# Robolectric's default resource mode reads through com/android/tools/test_config.properties.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
BASE=$(pwd)
T=$BASE/target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/apklib"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/generated-sources/apklib"
res=(); packages=()
for lib in "$T"/android-libs/*; do
  name=$(basename "$lib"); dir=$T/aar/${name%.*}
  unzip -qo "$lib" -d "$dir"
  case "$name" in
    *.apklib) cp -r "$dir/src/." "$T/generated-sources/apklib/" ;;
    androidx.test.*) unzip -qo "$dir/classes.jar" -d "$T/test-classes"; continue ;;
    *) unzip -qo "$dir/classes.jar" -d "$T/classes" ;;
  esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# android-all holds LinearLayout's hidden protected hasDividerBeforeChildAt, which the library's private copy
# may not narrow: widen it, or the library does not compile.
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
  "$T/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.solrirel.xqb
PROPS
