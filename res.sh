#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a classpath, so this unpacks the
# AARs that maven-dependency-plugin copied, expands their classes, makes R.java and the resource
# apk with aapt, and tells Robolectric where they are.
set -e
t=target
rm -rf $t/aars; mkdir -p $t/aars
mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
# aar-test holds the test scope's AARs, main ones included; those only there go to test-classes.
for a in $t/aar-test/*.aar; do
	d=$t/aars/$(basename "$a" .aar) out=$t/classes
	unzip -qo "$a" -d "$d"
	[ -f $t/aar/"${a##*/}" ] || out=$t/test-classes
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
	[ $out = $t/classes ] || continue
	[ -d "$d/res" ] && res+=(-S "$d/res")
	pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk \
	-J $t/generated-sources/r --custom-package com.ixvoro.theme --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=com.ixvoro.theme
END
