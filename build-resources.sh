#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes) and runs Debian's
# aapt over the app's, Capacitor's and the AARs' resources: R classes into target/r, the apk for
# Robolectric into target/app.apk.
set -e
cd target
CAP=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $CAP/res)
pkgs=
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  if [ -d $d/res ]; then
    # Debian's aapt takes neither <id> tags nor the android:lStar attribute, newer than its framework.
    find $d/res -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S $d/res)
  fi
done
mkdir -p r classes/com/android/tools
aapt package -f -m -J r --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $CAP/assets \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} -F app.apk
echo "android_resource_apk=$PWD/app.apk" > classes/com/android/tools/test_config.properties
