#!/bin/bash
# Unpacks the support AARs (their classes go into the app's classes), runs Debian's aapt to make R
# and the resource package Robolectric reads, and writes the hosts file that points the app's
# server names at the stand-in server.  Called by the pom: android-resources.sh BUILD_DIR STUB_IP
set -e
B=$1
for aar in "$B"/aars/*.aar; do
  n=$(basename "$aar" .aar)
  rm -rf "$B/aars/$n" && mkdir -p "$B/aars/$n" && unzip -qo "$aar" -d "$B/aars/$n"
  if [ "$n" != monitor ]; then unzip -qo "$B/aars/$n/classes.jar" -d "$B/classes"; fi
done
mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -S "$B/aars/appcompat-v7/res" -S "$B/aars/support-compat/res" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$B/generated-sources/r" -F "$B/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.compat:com.edmodo.cropper
sed "s/^127\.0\.0\.1/$2/" stubs/hosts > "$B/hosts"
