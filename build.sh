#!/bin/bash
# Run by Maven with the JDK's home: AARs unpacked, resources linked, R classes and libmlnt built.
set -e
cd target
mkdir -p classes gen lib
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # aapt v1 refuses <id name=…>.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
    packages="$packages:$(grep -o 'package="[^"]*' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  -F resources.ap_ -J gen --extra-packages "${packages#:}"
rm gen/com/oblaZo/oblaZo/R.java
"$1/bin/javac" -nowarn -d classes $(find gen -name R.java)
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" -o lib/libmlnt.so ../src/main/cpp/mlnt.c
