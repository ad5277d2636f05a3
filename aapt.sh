# Unpacks the AARs that Maven resolved (their paths are the arguments) and makes R with Debian's aapt.
set -e
cd target
mkdir -p aar r
for a;do d=aar/${a##*/};unzip -qo $a -d $d;unzip -qo $d/classes.jar -d classes;done
sed -i 's/<id /<item type="id" /' aar/*/res/values*/*.xml
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $(printf ' -S %s' aar/*/res) -A ../src/main/assets -J r -F r.apk --extra-packages $(sed -n 's/.*package="\([^"]*\).*/\1/p' aar/*/AndroidManifest.xml|paste -sd:)
javac -d classes $(find r -name R.java)
