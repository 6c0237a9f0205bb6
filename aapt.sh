#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies put
# every AAR into target/aars/. Produces:
#   target/classes/...                  the AARs' classes (so they are on the compile and test class path)
#   target/generated-sources/r/**/R.java R for the app and for every library package (constant ids)
#   target/resources.ap_                the compiled resources (resources.arsc + binary XML + manifest)
#   target/test-classes/com/android/tools/test_config.properties   tells Robolectric where they are
set -euo pipefail
base=$1 target=$2 app_package=$3 jar=$4
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/generated-test-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/generated-test-sources/r" "$target/classes"
res_args=() packages=()
for f in "$target"/aars/*.aar; do
  d=$target/aar/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && "$jar" xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$target/classes" && "$jar" xf "$j"); done
  # the old support library's resources are all in androidx too (same names, but some attr formats clash):
  # skip them; its package still gets an R (from the androidx resources) through --extra-packages
  if [ -d "$d/res" ] && [[ $(basename "$d") != com.android.support.* ]]; then
    res_args+=(-S "$d/res")
    # aapt2-only syntax that aapt v1 rejects: <id name=".."/> and a format= on a reference to an android: attr
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    # (android:lStar is API 31; framework-res here is API 29. The R.java fix-up below puts the field back.)
    # aapt v1 does not accept a forward @id/x reference in a layout: make it @+id/x
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$target/assets/"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
packages+=(com.renvator.apimyjoxko)   # the API library's R, from the same res folder
rm -rf "$target/classes/META-INF"   # AAR jars' manifests/kotlin_module files are not ours

# one merged assets dir (AARs' assets, then the app's on top), packed into the resource APK
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
assets=(-A "$target/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

# androidx.core >= 1.7 (ColorStateListInflaterCompat, on API >= 31) reads R.styleable.ColorStateListItem_android_lStar,
# which is gone with the attr: alias it to the index of the app attr lStar in every R.java that has ColorStateListItem.
find "$target/generated-sources/r" -name R.java -exec sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +

# A library R.java that the project writes by hand (src/main/java/<package>/R.java) stays the main one, but its
# ids need not match this resource table: the generated one goes to the test sources, whose classes come
# first on the test class path, so under Robolectric the library code reads the right ids.
for r in $(cd "$target/generated-sources/r" && find . -name R.java); do
  if [ -f "$base/src/main/java/$r" ]; then
    mkdir -p "$target/generated-test-sources/r/$(dirname "$r")"
    mv "$target/generated-sources/r/$r" "$target/generated-test-sources/r/$r"
  fi
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=$app_package
PROPS
