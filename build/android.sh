#!/bin/bash
# Android build steps Maven has no plugin for here: unpack the AARs, run Debian's aapt (R classes and
# the resource APK Robolectric reads), and build the C stand-ins of stubs/native with gcc.
set -e
JAVA_HOME_DIR="$1"
T="${2:-target}"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T"/classes "$T"/test-classes/com/android/tools "$T"/generated-sources/r "$T"/native
# Robolectric reads the app's resources from the APK named here
echo "android_resource_apk=$(cd "$T" && pwd)/resources.ap_" > "$T"/test-classes/com/android/tools/test_config.properties
unpack() { # $1 = aar folder, $2 = classes folder
	for aar in $1/*.aar; do
		[ -e "$aar" ] || continue
		d=${aar%.aar}
		if [ ! -d "$d" ]; then
			unzip -q -o "$aar" -d "$d"
			[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $2
			for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $2; done
		fi
	done
	return 0
}
unpack "$T"/aar/main "$T"/classes
unpack "$T"/aar/test "$T"/test-classes
RES="-S src/main/res"
PKGS=com.artifex.solib
for d in "$T"/aar/main/*/; do
	[ -d "$d/res" ] && RES="$RES -S $d/res"
	p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
	[ -n "$p" ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW $RES \
	--extra-packages $PKGS -J "$T"/generated-sources/r -F "$T"/resources.ap_
for c in stubs/native/*.c; do
	[ -e "$c" ] || continue
	n=$(basename "$c" .c)
	gcc -shared -fPIC -O2 -DOPENSSL_API_COMPAT=0x10100000L -Wl,-soname,lib$n.so -I"$JAVA_HOME_DIR/include" \
		-I"$JAVA_HOME_DIR/include/linux" -o "$T"/native/lib$n.so "$c" -lcrypto -lpthread
done
