#!/usr/bin/env bash
# Run by Maven (generate-sources): links the app's resources with the AARs' through Debian's aapt, puts
# the AARs' classes and every package's R on the class path (target/classes) and points Robolectric
# at the resources apk.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar gen && mkdir -p aar gen classes/com/android/tools
res=(-S ../src/main/res) pkgs=()
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
        # aapt v1 takes ids only as <item type="id">
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
echo "android_resource_apk=$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
