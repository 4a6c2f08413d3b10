#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar (their classes into
# target/classes, or target/test-classes for test-only ones) and runs Debian's aapt over the
# app's and the AARs' resources: R.java into target/gen, the resource package into target/res.ap_.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/gen && mkdir -p $t/aar/x $t/gen $t/classes $t/test-classes
res=() pkgs=()
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar) dir=$t/aar/x/$name out=$t/test-classes
    [ -f $t/aar/main/$name.aar ] && out=$t/classes
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ $out = $t/classes ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/res.ap_
