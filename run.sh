#!/usr/bin/env bash
# Starts the suite in MicroEmulator (no argument: its launcher lists every MIDlet), or one MIDlet alone
# (its class name) on the device it needs: MicroEmulator's 240x320 "large" device, or its resizable
# device at 176x220 / 176x208. Build first with `mvn -B package`.
# The run's record stores and JSR-75 file system (a copy of 005_velrerix/fs) live in target/run.
set -e
cd "$(dirname "$0")"
RUN=$PWD/target/run
[ -d "$RUN/.microemulator/filesystem" ] || { mkdir -p "$RUN/.microemulator/filesystem"; cp -r 005_velrerix/fs/. "$RUN/.microemulator/filesystem/"; }
case "$1" in
  MainMidlet|DCMiniGolfLasVegas) device="--resizableDevice 176 220" ;;
  bluelava) device="--resizableDevice 176 208" ;;
  *) device="--device org/microemu/device/large/device.xml" ;;
esac
app="--appclassloader delegating target/suite.jad"
[ -z "$1" ] || app="--appclasspath target/suite.jar --propertiesjad target/suite.jad $1"
exec java -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote -Duser.home="$RUN" \
  -Dmicroedition.locale=en-US -Dcontents.mmc.pictures=mmc-pictures/ -Dcontents.efs.pictures=efs-pictures/ \
  -Dsupports.video.capture=true \
  -cp target/suite-stubs.jar:target/lib/microemulator.jar:target/lib/microemu-jsr-75.jar:target/lib/microemu-device-large.jar \
  org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem --rms file $device $app
