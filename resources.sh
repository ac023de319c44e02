#!/bin/bash
# Build step run by the pom (generate-sources): unpacks each AAR that Maven copied to
# target/aar, puts its classes on the class path (androidx.test's on the test class path
# only), and runs aapt over the app's and the AARs' resources, writing R.java for every
# package that the code imports, the binary resource package, and Robolectric's test config.
set -e
FRAMEWORK=$1
T=${2:-target}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=(-S src/main/res)
[ -d src/main/assets ] && RES+=(-A src/main/assets)
PKGS=com.melnetor.common:com.melnetor.filter:com.melnetor.faceeditor:com.melnetor.makeup:com.ufotosoft.share
for aar in $T/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  case $(basename "$aar") in
    *.monitor-*|*.espresso-*) out=$T/test-classes ;;
    *) out=$T/classes ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d $out -x 'META-INF/*' || [ $? = 11 ]  # 11: only META-INF
  fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    RES+=(-S "$dir/res")
    PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=com.taldetix.autostamper
PROPS
