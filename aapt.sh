set -e
T=target
mkdir -p $T/generated-sources/r $T/lstar/res/values
printf '<manifest package="android"/>\n' > $T/lstar/AndroidManifest.xml
printf '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
S=""; PK=""
for d in $T/aar/*; do if [ -d $d/res ]; then grep -q "<id " $d/res/values/values.xml || S="$S -S $d/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); PK="$PK:$p"; fi; done
# aapt1 links against API 29, which lacks the camera and microphone service types: it gets the
# manifest without foregroundServiceType (Robolectric reads the real one).
mkdir -p $T/manifest
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/manifest/AndroidManifest.xml -S src/main/res -S src/main/aapt $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk --extra-packages ${PK#:} \
  -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v 'ResourceType W' || true
test -f $T/resources.ap_
rm -f $T/generated-sources/r/com/brilelio/jjlp/R.java
