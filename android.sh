#!/bin/bash
# Run by Maven in generate-sources (pom.xml). Unpacks the support library's AARs that Maven copied
# to target/aar, puts their classes on the main and test class paths, and compiles their res/ with
# the app's own by aapt into R.java files and target/app.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")/target"
packages=()
resources=()
for kind in main test; do
  classes=$([ $kind = main ] && echo classes || echo test-classes)
  mkdir -p $classes
  for aar in aar/$kind/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    [ -f "$dir/classes.jar" ] && (cd $classes && jar xf "../$dir/classes.jar")
    if [ $kind = main ] && [ -d "$dir/res" ]; then
      resources+=(-S "$dir/res")
      packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1))
    fi
  done
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${resources[@]}" \
  -J generated-sources/r -F app.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/app.ap_
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
END
