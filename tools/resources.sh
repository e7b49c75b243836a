#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, the way Android's build would: unpacks the AARs that
# Maven copied (classes into the class paths, res/ into the link), writes the R classes of the
# libraries, and tells Robolectric where the manifest and the resource apk are.
# Usage (run by Maven in generate-sources): tools/resources.sh <capacitor src/main>
set -euo pipefail
cap=$1
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
rm -rf "$t/aar/x" "$t/aapt" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/aapt/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=(-S "$base/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/main/*.aar; do
  dir=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 refuses <id name=".."/> inside values.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=$t/aar/x/test-$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$t/test-classes"
done

# The attributes of API levels newer than Debian's framework (29) that androidx uses.
mkdir -p "$t/aapt/newer/res/values"
cat > "$t/aapt/newer/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$t/aapt/newer/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <attr name="windowSplashScreenBackground" format="color"/>
    <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
    <attr name="windowSplashScreenAnimationDuration" format="integer"/>
    <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
    <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
    <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
    <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
XML
aapt package -f -x -M "$t/aapt/newer/AndroidManifest.xml" -S "$t/aapt/newer/res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/aapt/newer.apk"

cp -r "$cap/assets/." "$base/src/main/assets/." "$t/aapt/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/aapt/newer.apk" \
  "${res[@]}" -A "$t/aapt/assets" --extra-packages "$packages" \
  -J "$t/generated-sources/r" --output-text-symbols "$t/aapt" -F "$t/aapt/resources.ap_" 2>&1 \
  | grep -v 'ResourceType' || true
[ -f "$t/aapt/resources.ap_" ]
# The committed R.java is the app's R.
rm "$t/generated-sources/r/at/solnoria/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/aapt/resources.ap_
android_custom_package=at.solnoria.app
PROPS
