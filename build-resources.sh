#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the libraries that target/libs holds on the
# class path, builds the resources with Debian's aapt (with the R classes of the libraries that have
# resources) and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t="$PWD/target"
mkdir -p "$t/classes/com/android/tools" "$t/aar" "$t/generated-sources/r"
res=() packages=()
for lib in "$t"/libs/*; do
  case "$lib" in
    *.aar)
      dir="$t/aar/$(basename "$lib" .aar)"
      rm -rf "$dir" && unzip -qo "$lib" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
      if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        # aapt 1 reads ids declared as <item type="id">, not as aapt 2's <id>, and Debian's
        # framework-res has no android:lStar, which only core's unused ColorStateListItem names.
        sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$dir"/res/values/values.xml
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
      fi ;;
    *.jar) unzip -qo "$lib" -d "$t/classes" -x 'META-INF/MANIFEST.MF' ;;
  esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R stays the hand-written one in src/main/java.
rm -f "$t/generated-sources/r/com/evtetec/family/R.java"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.evtetec.family
PROPS
