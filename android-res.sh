#!/bin/sh
# Run by Maven (generate-sources, in the project dir) after dependency:build-classpath wrote the
# AAR paths to target/aar-main.txt (compile/runtime scope) and target/aar-test.txt (test scope).
# 1) unzips each AAR, and its classes.jar (+ libs/*.jar) into target/classes or target/test-classes;
# 2) aapt: src/main/res + each main AAR's res -> R.java with final ids for the app package, the
#    extra packages and every AAR's package, plus the resources apk that Robolectric loads;
# 3) writes com/android/tools/test_config.properties (Robolectric's build-system API).
set -eu
APP_PKG=com.tellavan.wonderai
EXTRA=com.tellavan.wonder_ai:com.melvira.netlibrary:androidx.media  # app code uses androidx.media.R.id.action_image
FW=/usr/share/android-framework-res/framework-res.apk
T=${1:-target}
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES="-S src/main/res"; ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
for scope in main test; do
  [ $scope = main ] && out=$T/classes || out=$T/test-classes
  for aar in $(tr ':' ' ' < $T/aar-$scope.txt); do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d $out; fi
    done
    [ $scope = test ] && continue
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
    EXTRA="$EXTRA:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES $ASSETS \
  -I $FW -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" $APP_PKG \
  > $T/test-classes/com/android/tools/test_config.properties
