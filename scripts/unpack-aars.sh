#!/bin/sh
# Maven puts no AAR on a class path: unpack each copied AAR's classes.jar into target/classes and,
# as Android's build does, make each library's R class from the R.txt it ships.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/r
for aar in target/aars/*.aar; do
  unzip -p "$aar" classes.jar > target/aar.jar || true
  if [ -s target/aar.jar ]; then (cd target/classes && jar xf ../aar.jar); fi
  unzip -p "$aar" R.txt > target/R.txt 2>/dev/null || true
  if [ -s target/R.txt ]; then
    package=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -n 1 | cut -d'"' -f2)
    mkdir -p "target/r/$package"
    sort -s -k2,2 target/R.txt | awk -v pkg="$package" '
      BEGIN { print "package " pkg "; public final class R {" }
      { value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value)
        if ($2 != cls) { if (cls != "") print "}"; cls = $2; print "public static final class " cls " {" }
        if ($1 == "int[]") print "public static int[] " $3 " = new int[]" value ";"
        else print "public static int " $3 " = " value ";" }
      END { if (cls != "") print "}"; print "}" }' > "target/r/$package/R.java"
  fi
done
rm -f target/aar.jar target/R.txt target/classes/module-info.class
javac -nowarn -d target/classes target/r/*/R.java
