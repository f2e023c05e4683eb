#!/bin/sh
# Starts the browser in MicroEmulator's window: ./run.sh [jsr75|motorola|motorola-file|siemens]
# The argument picks the platform setting, and with it the file API (JSR-75 by default).
set -e
cd "$(dirname "$0")"
[ -f target/cp.txt ] && [ target/classes/Browser.class -nt src/main/java/Browser.java ] ||
  mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
case "${1:-jsr75}" in
  motorola) platform=1 impl=vendorfs.VendorFileSystem ;;
  motorola-file) platform=5 impl=vendorfs.VendorFileSystem ;;
  siemens) platform=3 impl=vendorfs.VendorFileSystem ;;
  *) platform=0 impl=org.microemu.cldc.file.FileSystem ;;
esac
mkdir -p "$HOME/.microemulator/filesystem/c" "$HOME/.microemulator/filesystem/e"
printf 'MIDlet-Name: Browser\nPlatform: %s\n' "$platform" > target/platform.jad
if [ -z "$DISPLAY" ]; then
  Xvfb :77 -screen 0 1024x768x24 -nolisten tcp >/dev/null 2>&1 &
  export DISPLAY=:77
  sleep 1
fi
exec java -Duser.home="$HOME" -Dsms.outbox="${SMS_OUTBOX:-$HOME/sms-outbox.txt}" -cp target/classes:"$(cat target/cp.txt)" org.microemu.app.Main \
  --logCallLocation false --quit --appclassloader system --propertiesjad target/platform.jad --impl "$impl" Browser
