#!/bin/bash
# Build step run by Maven: unpacks the AARs that Maven copied to target/aars (classes onto the class
# paths, res for aapt), then Debian's aapt makes R and target/resources.ap_ for Robolectric.
set -e
cd target
res=""; pkgs=""
for a in aars/*.aar; do
  n=$(basename "$a" .aar)
  rm -rf "aar/$n"; mkdir -p "aar/$n"; unzip -qo "$a" -d "aar/$n"
  case $n in androidx.test*) dest=test-classes ;; *) dest=classes ;; esac
  mkdir -p $dest
  for j in "aar/$n/classes.jar" aar/$n/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d $dest || [ $? = 11 ]; fi
  done
  if [ -d "aar/$n/res" ]; then res="$res -S aar/$n/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ $dest = classes ]; then pkgs="$pkgs:$p"; fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r --extra-packages "${pkgs#:}" -F resources.ap_
