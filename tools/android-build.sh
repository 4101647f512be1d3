#!/usr/bin/env bash
# Does the Android part of the Maven build (see pom.xml): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path, compiles the app's and the libraries' resources
# with aapt into a package that Robolectric loads, generates the libraries' R classes and BuildConfig.
# Argument: true for a debug build, false for a release build.
set -euo pipefail
debug=${1:-true}
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/android
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$gen/ir/zaltato/app" "$target/test-classes/com/android/tools"

res_dirs=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_dirs+=(-S "$dir/res")
    fi
done

aapt package -f -m -M src/main/AndroidManifest.xml "${res_dirs[@]}" --auto-add-overlay \
    -I "$framework" -F "$target/resources.ap_" -J "$gen" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx ir.zaltato.app | paste -sd:)"
# The app's own R is src/main/java/ir/zaltato/app/R.java, whose ids public.xml pins.
rm "$gen/ir/zaltato/app/R.java"

cat > "$gen/ir/zaltato/app/BuildConfig.java" <<JAVA
package ir.zaltato.app;

public final class BuildConfig {
    public static final boolean DEBUG = $debug;
}
JAVA

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ir.zaltato.app
PROPS
