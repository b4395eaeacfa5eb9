#!/usr/bin/env bash
# Takes each AAR's classes onto the class path (target/classes) and its resources into aapt, which
# writes R for the app and for the libraries, and the files Robolectric reads
# (com/android/tools/test_config.properties).
set -euo pipefail
target="$1"
framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar-files"
unpacked="$target/aar-unpacked"
classes="$target/classes"
generated="$target/generated-sources/r"
android="$target/android"

rm -rf "$unpacked" "$generated" "$android"
mkdir -p "$unpacked" "$classes" "$generated" "$android" "$target/test-classes/com/android/tools"

resource_args=()
packages=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$unpacked/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' AndroidManifest.xml -d "$dir" 2>/dev/null || [ $? -eq 11 ]
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]; }
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    resource_args+=(-S "$dir/res")
  fi
  package="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  case "$package" in
    ""|com.gallanor.android|com.pribetor|androidx.coordinatorlayout|com.teltedor.homeappnativebridge) ;;
    *) [ -d "$dir/res" ] && packages+=("$package") ;;
  esac
done

extra="com.pribetor"
for package in "${packages[@]}"; do
  case ":$extra:" in *":$package:"*) ;; *) extra="$extra:$package" ;; esac
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resource_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$generated" --extra-packages "$extra" \
  -F "$android/resources.ap_"

# androidx.core's bytecode reads ColorStateListItem_android_lStar, whose attribute aapt v1 cannot link.
find "$generated" -name R.java -exec sed -i \
  's/^\(\s*public static final int \)ColorStateListItem_lStar\(=[0-9]*;\)$/&\n\1ColorStateListItem_android_lStar\2/' {} +

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$android/resources.ap_
android_custom_package=com.gallanor.android
EOF
