#!/usr/bin/env bash
# Puts the AARs' classes on the class path (Maven puts none there) and builds the resource package that
# Robolectric loads: the app's manifest with the res/ of the Play services libraries, whose R classes aapt
# writes beside it. Arguments: the folder the AARs were copied to, the build's classes folder.
set -eu
aars=$1 classes=$2 base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$classes/com/android/tools" "$aars/r"
for aar in "$aars"/*.aar; do
  unzip -qo "$aar" classes.jar -d "${aar%.aar}"
  unzip -qo "${aar%.aar}/classes.jar" -d "$classes" -x 'META-INF/*'
done
for lib in play-services-base play-services-basement; do unzip -qo "$aars/$lib.aar" 'res/*' -d "$aars/$lib"; done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$aars/play-services-base/res" -S "$aars/play-services-basement/res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$aars/app.apk" -J "$aars/r" \
  --custom-package com.google.android.gms.base --extra-packages com.google.android.gms.common
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$aars/app.apk
android_custom_package=com.veldera.shinobi
PROPS
