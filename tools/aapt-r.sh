#!/usr/bin/env bash
# Generates R.java for the app and every library package (one resource set, same ids) with Debian's aapt,
# and the resource table that Robolectric loads. Usage: tools/aapt-r.sh PROJECT_DIR APP_PACKAGE
set -euo pipefail
dir=$1; app=$2
cd "$dir"
out=target/generated-sources/r
mkdir -p "$out" target/assets target/generated-test-resources/com/android/tools
res_args=(-S src/main/res)
packages="de.norlevo.baseui:de.norlevo.octoapp.base:de.norlevo.octoapp.signin:de.norlevo.octoapp.help"
while read -r name pkg; do
  [ -n "$name" ] || continue
  res_args+=(-S "target/aar/res/$name")
  packages="$packages:$pkg"
done < target/aar/packages.txt
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" -F target/resources.ap_ --extra-packages "$packages" --custom-package "$app"
# androidx.core reads the styleable index of android:lStar (API 31), which API 29's aapt leaves out:
# it points at the library's own lStar, the value that attribute falls back to
find "$out" -name R.java -exec sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
cat > target/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_custom_package=$app
PROPS
