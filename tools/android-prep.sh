#!/usr/bin/env bash
# Puts the AndroidX AARs onto Maven's class path and builds the resources with aapt:
# android/build/{android-main.jar, android-test.jar, r/ (library R classes), resources.apk}.
set -euo pipefail
cd "$(dirname "$0")/.."
B=android/build
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
mkdir -p $B
if [ ! -f $B/android-main.jar ] || [ android/deps.txt -nt $B/android-main.jar ] || [ tools/android_deps.py -nt $B/android-main.jar ]; then
  python3 tools/android_deps.py android/deps.txt $B
fi
# aapt1 knows no <id name="x"/> shorthand
{ grep -rlE '<id name=' $B/aar/*/res/values* || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g'
# framework-res.apk is API 29: it has no android:lStar
sed -i -E 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' $B/aar/*/res/values/values.xml
S=(); for d in $B/aar/*/res; do S+=(-S "$d"); done
rm -rf $B/r && mkdir -p $B/r
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -I $FW \
  --extra-packages "$(cat $B/packages.txt)" -J $B/r -F $B/resources.apk
rm -rf $B/r/com/prinono/samsungtvremote   # the app's own R.java is hand-written
