#!/usr/bin/env bash
# The Android resource step (Maven's generate-sources): unpacks the AARs, runs aapt1 over the app's and the
# AARs' res/, writes R.java for the app and one R per library package, resources.ap_ and Robolectric's
# test_config.properties. Arguments: framework-res.apk, the build folder, the test class path (for ASM).
set -euo pipefail
framework=$1; t=$2; classpath=$3
cd "$(dirname "$0")/.."
mkdir -p $t/aars/x $t/classes-libs $t/classes $t/test-classes $t/generated-sources $t/test-config/com/android/tools
manifest=$PWD/src/main/AndroidManifest.xml

# The AARs in the pom's order (dependents first), so that the first -S, the app's, wins.
mapfile -t order < <(sed -n '/<!-- DEPS -->/,/<!-- \/DEPS -->/p' pom.xml | grep '<type>aar</type>' \
  | sed -E 's|.*<groupId>([^<]*)</groupId><artifactId>([^<]*)</artifactId><version>([^<]*)</version>.*|\1.\2-\3|')
resdirs=(); libs=()
for name in "${order[@]}"; do
  for scope in main test; do
    aar=$t/aars/$scope/$name.aar
    [ -f "$aar" ] || continue
    dir=$t/aars/x/$name
    out=$t/classes-libs; [ $scope = test ] && out=$t/test-classes
    if [ ! -f "$dir/.stamp" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2>&1 | grep -v '^caution' >&2 || true
      done
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr\b[^>]*>)/my $a=$1; $a =~ s!\s+format="[^"]*"!! if $a =~ m!name="android:!; $a/ge' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/="\@id\//="\@+id\//g' {} +
      fi
      touch "$dir/.stamp"
    fi
    if [ $scope = main ] && [ -d "$dir/res" ]; then resdirs+=(-S "$dir/res"); fi
    if [ $scope = main ] && [ -f "$dir/R.txt" ]; then libs+=("$dir"); fi
  done
done

# pagerslidingtabstrip 1.0.1 was built against support-v4's ViewPager: point it at androidx.
if [ ! -f $t/classes-libs/.remapped ]; then
  java -cp "$classpath" tools/Remap.java $t/classes-libs/com/astuetz
  touch $t/classes-libs/.remapped
fi
# The library classes go onto the compile and test class path through the output folder (links; files
# already there are kept, so a library added to the pom later comes in too).
cp -aln $t/classes-libs/. $t/classes/

# aapt and the R classes are written to a new folder that then replaces the old one.
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
new=$(mktemp -d $t/android.XXXX); mkdir $new/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$framework" \
  -S src/main/res "${resdirs[@]}" "${assets[@]}" -J $new/r \
  --output-text-symbols $new -F $new/resources.ap_ 2>&1 | grep -v 'nothing matches overlay file' >&2 || true
[ -f $new/R.txt ] && [ -f $new/resources.ap_ ] || { echo "aapt failed" >&2; rm -rf $new; exit 1; }
java tools/LibraryR.java $new/R.txt $new/r "${libs[@]}"
rm -rf $t/android.old $t/generated-sources/r.old
[ -d $t/android ] && mv $t/android $t/android.old
[ -d $t/generated-sources/r ] && mv $t/generated-sources/r $t/generated-sources/r.old
mv $new/r $t/generated-sources/r && mv $new $t/android
rm -rf $t/android.old $t/generated-sources/r.old

# The library stand-ins (stubs/main) are compiled from a copy among the generated sources.
rm -rf $t/generated-sources/stubs && cp -r stubs/main $t/generated-sources/stubs

cat > $t/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$(cd $t && pwd)/android/resources.ap_
android_custom_package=org.zaldeno.evillage
PROPS
