#!/usr/bin/env bash
# Unpacks the AARs that Maven fetched (their classes into target/classes, or target/test-classes
# for test-only ones) and runs aapt once over the app's res and every library's res, which gives
# the R classes and the resource package that Robolectric reads.
set -e
T=target; X=$T/aar-x
rm -rf $X $T/generated-sources/r
mkdir -p $X $T/classes $T/test-classes $T/generated-sources/r
RES=''; PKGS=''
for a in $T/test-aars/*.aar; do
  n=$(basename $a .aar); d=$X/$n; out=$T/classes
  [ -f $T/aars/$n.aar ] || out=$T/test-classes
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $out -x 'META-INF/*'; fi
  done
  if [ $out = $T/classes ] && [ -d $d/res ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages ${PKGS#:} \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/fakecall.ap_
