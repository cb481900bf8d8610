#!/bin/bash
# Android steps Maven has no plugin for: unpacks the AARs (their classes onto the class path,
# androidx.test's into the test classes), makes R for the app and each library with Debian's aapt,
# writes Robolectric's test_config.properties and compiles the native library J2Kalman with gcc.
# Run by the pom from the project root; $1 is the JDK's home.
set -e
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native
res="" pkgs=""
for aar in $T/aars/*.aar; do
    n=$(basename "$aar" .aar)
    rm -rf "$T/aar/$n" && unzip -qo "$aar" -d "$T/aar/$n"
    out=$T/classes
    case "$n" in monitor-*|espresso-*) out=$T/test-classes ;; esac
    [ -f "$T/aar/$n/classes.jar" ] && unzip -qo "$T/aar/$n/classes.jar" -d "$out" -x 'META-INF/*'
    if [ -n "$(ls -A "$T/aar/$n/res" 2>/dev/null)" ]; then
        res="$res -S $T/aar/$n/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$n/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ -A src/main/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.alravio.aefis
PROPS
gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" -o $T/native/libJ2Kalman.so src/main/jni/*.c -lm
