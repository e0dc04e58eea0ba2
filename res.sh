#!/bin/sh
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven resolved, puts their
# classes on the class path and compiles the app's and their resources with Debian's aapt into
# R.java files and target/resources.ap_, the apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aars $T/classes $T/test-classes
PKGS=""
RES=""
unpack() { # $1: list of AARs from maven-dependency-plugin, $2: where their classes go
  for aar in $(tr ':' ' ' < "$1"); do
    d=$T/aars/$(basename "$aar" .aar)
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$d/classes"
      done
      touch "$d/.done"
    fi
    [ -d "$d/classes" ] && cp -Rn "$d/classes/." "$2/"
    if [ "$2" = "$T/classes" ]; then
      [ -d "$d/res" ] && RES="$RES -S $d/res"
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
}
unpack $T/aars-main.txt $T/classes
unpack $T/aars-test.txt $T/test-classes

rm -rf $T/r-new && mkdir -p $T/r-new
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $RES -A src/main/assets \
  --extra-packages "${PKGS#:}" -J $T/r-new -F $T/resources.ap_
# javac recompiles every R when one is touched: replace the tree only when it changed
if ! diff -qr $T/r-new $T/generated-sources/r >/dev/null 2>&1; then
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources && mv $T/r-new $T/generated-sources/r
fi
