#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the classes of the AARs that it listed into
# target/classes (the tests' own into target/test-classes), then compiles the resources with
# Debian's aapt into R.java and target/resources.ap_, which Robolectric reads.
set -e
cd "$(dirname "$0")"
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $fw ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
t=$PWD/target
res=() pkgs=""
unpack() { # $1: the AARs, $2: where their classes go
    for aar in $1; do
        d=$t/aar/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$2"
        if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
            res+=(-S "$d/res")
            pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
        fi
    done
}
main=$(tr ':' ' ' < $t/aars.txt)
unpack "$main" $t/classes
unpack "$(tr ':' '\n' < $t/test-aars.txt | grep -vxF -f <(tr ' ' '\n' <<< "$main"))" $t/test-classes
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I $fw --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.quarano.dadhelper
END
