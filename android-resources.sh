#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, compiles src/main/res with theirs through Debian's aapt into R and
# target/resources.ap_, and writes the config through which Robolectric finds the app.
set -euo pipefail
t=target

unpack() { # $1: folder under target/aars, $2: where their classes go
    mkdir -p "$2"
    for aar in "$t/aars/$1"/*.aar; do
        d="$t/aar/$(basename "$aar" .aar)"
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
unpack main "$t/classes"
unpack test "$t/test-classes"

res=(-S src/main/res)
for r in $(ls -d "$t"/aar/*/res | sort); do res+=(-S "$r"); done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:com.simplecityapps.recyclerview_fastscroll

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=info.galvito.android
END
