#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go onto the class path (the
# test AARs that Robolectric brings onto the test class path), and Debian's aapt makes R for the
# app and for each AAR's package, and the resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")/target"
rm -rf aars && mkdir -p aars classes test-classes generated-sources/r
res="" packages=""
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case "$dir" in *monitor*|*espresso*) out=test-classes ;; *) out=classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows no <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "${packages#:}" -F resources.ap_
