#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class path and makes R with Debian's aapt.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-x
res_args=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; fi
  if [ -f "$dir/classes.jar" ]; then
    if [ "$name" = monitor ] || [ "$name" = espresso-idling-resource ]; then (cd $T/test-classes && unzip -qo ../aar-x/$name/classes.jar -x 'META-INF/*')
    else (cd $T/classes && unzip -qo ../aar-x/$name/classes.jar -x 'META-INF/*'); fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages android.support.v7.appcompat:uk.co.galdanor.alertme \
  -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" -F $T/resources.ap_
