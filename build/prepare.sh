#!/usr/bin/env bash
# Run by Maven at generate-sources, with the JDK's home as $1: puts the classes of the AARs that
# maven-dependency-plugin copied into target/aar on the class path, makes R (compiled into target/classes)
# and the resource apk with Debian's aapt, and builds native-lib with gcc.
set -euo pipefail
cd "$(dirname "$0")/../target"
mkdir -p aar-x classes test-classes native aapt generated-sources/aapt
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "aar-x/$name"
    out=classes
    # Robolectric's own AARs are for the tests alone.
    case $name in androidx.test*) out=test-classes ;; esac
    if [ -f "aar-x/$name/classes.jar" ]; then unzip -qo "aar-x/$name/classes.jar" -d $out; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    -S aar-x/com.android.support.appcompat-v7/res -S aar-x/com.android.support.coordinatorlayout/res \
    -S aar-x/com.android.support.support-compat/res -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/aapt -F aapt/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat
"$1/bin/javac" -d classes $(find generated-sources/aapt -name R.java)
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" -o native/libnative-lib.so ../src/main/cpp/native-lib.c
