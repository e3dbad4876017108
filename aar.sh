#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after maven-dependency-plugin copied every AAR
# into target/aar/<scope>/. Puts their classes on the class path, builds the library R
# classes and a resources APK for Robolectric. Needs Debian's aapt + android-framework-res
# (setup.sh). Usage: bash aar.sh JAVA_HOME
set -euo pipefail
T=target A=target/aar FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "aar.sh: needs the Debian packages aapt and android-framework-res (.ci/run installs them)" >&2; exit 1; }
[ -f $T/aar.stamp ] && [ -z "$(find pom.xml aar.sh src/main/res src/*/AndroidManifest.xml -newer $T/aar.stamp)" ] && exit 0

# 1. unzip each AAR; classes.jar (+ libs/*.jar) -> target/classes, or target/test-classes if test-scoped
for aar in $A/*/*.aar; do
  d=${aar%.aar} out=$T/classes
  [[ $aar == $A/test/* ]] && out=$T/test-classes
  rm -rf $d && unzip -q $aar -d $d && mkdir -p $out
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
done

# 2. aapt 10 (API 29) rejects aapt2's <id name=".."/> and the API 31 attribute android:lStar
find $A -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|' \
  -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|'

# 3. manifest = main + the <application> children of src/test/AndroidManifest.xml (no manifest merger)
M=$T/AndroidManifest.xml
awk 'FNR==NR { if (/^[ \t]*<\/application>/) a=0; if (a) t = t $0 "\n"; if (/^[ \t]*<application[ >]/) a=1; next }
     /^[ \t]*<\/application>/ { printf "%s", t } 1' src/test/AndroidManifest.xml src/main/AndroidManifest.xml > $M

# 4. one aapt run: app res first (it wins), AAR res as overlays; an R.java for each AAR that has resources
S=() P=()
for d in $(find $A -name AndroidManifest.xml -printf '%h\n' | sort); do
  [ -d $d/res ] && S+=(-S $d/res)
  [ -s $d/R.txt ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay -I $FW -M $M -S src/main/res "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J $T/r -F $T/resources.apk

# 5. compile the library R classes; the app's own R.java is hand-written in src (ids pinned by public.xml)
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $M | tr . /)
[ -f src/main/java/$APP/R.java ] && rm $T/r/$APP/R.java
find $T/r -name R.java > $T/r/sources.txt
"$1/bin/javac" -nowarn -encoding UTF-8 --release 17 -d $T/classes @$T/r/sources.txt
touch $T/aar.stamp
