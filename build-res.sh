#!/bin/sh
# Unpacks the AARs in target/aar: their classes go to target/classes, and Debian's aapt links their
# res with the app's into target/app.ap_, which Robolectric loads. R.java stays the app's only R;
# aapt writes and javac compiles R only for the libraries' packages that read their own.
set -e
res=""
for a in target/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
    if [ -d "$d/res" ]; then
        # Debian's aapt reads <id name=…/> only as <item type="id" name=…/>.
        sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values/*.xml 2>/dev/null || true
        res="$res -S $d/res"
    fi
done
rm -rf target/r; mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ -J target/r \
    --custom-package androidx.core --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.swiperefreshlayout
javac -nowarn -d target/classes $(find target/r -name R.java)
