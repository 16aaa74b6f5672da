#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs in target/dependency, makes R and the resource package
# with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd target; rm -rf aar gen; mkdir -p aar gen/res/values classes test-classes/com/android/tools
S=(-S ../src/main/res); P=()
for a in dependency/*/*.aar; do
  d=aar/$(basename $a .aar)
  unzip -qo $a -d $d
  out=classes; [[ $a == */test/* ]] && out=test-classes
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [ -d $d/res ] && [ -s $d/R.txt ]; then
    find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g; s#<attr format="[^"]+" name="android:#<attr name="android:#g' {} +
    S+=(-S $d/res); P+=($(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
{ echo '<resources>'; awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' aar/*/R.txt | sort -u; echo '</resources>'; } > gen/res/values/ids.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${S[@]}" -S gen/res --extra-packages $(IFS=:; echo "${P[*]}") -J gen -F app.ap_
javac -d classes $(find gen -name R.java)
printf 'android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=target/app.ap_\nandroid_custom_package=com.fenvitix.qrcodereader\n' \
  > test-classes/com/android/tools/test_config.properties
