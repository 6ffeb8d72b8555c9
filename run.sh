#!/bin/sh
# Builds the program, starts the replacement server (127.0.0.1:2948, HTTP 8088, a user demo/demo123)
# and starts the program in MicroEmulator's window, class mode with the JAD src/main/jad/client.jad.
# Needs a display (DISPLAY set; on a machine without one: Xvfb :99 & DISPLAY=:99 ./run.sh).
set -e
cd "$(dirname "$0")"
mvn -B -ntp -q -DskipTests package dependency:build-classpath \
    -Dmdep.outputFile=target/run-cp.txt -Dmdep.includeScope=provided
java -cp target/classes server.Server --port 2948 --http 8088 --data target/server-data \
    --user demo:demo123 &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
sleep 1
# The program's record stores and files go under target/run-home/.microemulator; the phone's
# address book (for contact import) is target/run-home/.phone/contacts.vcf (or -Dpim.contacts.file);
# the memory card (file connection, roots c/ and e/) is target/run-home/.microemulator/filesystem.
# target/classes (the program and its stand-ins) stays before the emulator's jars, so that the
# stand-in sms:// connection and camera (Manager) are used instead of the emulator's. The camera's
# picture is target/run-home/.phone/camera.jpg (or -Dcamera.picture.file).
java -Duser.home=target/run-home -Dmicroedition.pim.version=1.0 -cp "target/classes:$(cat target/run-cp.txt)" \
    org.microemu.app.Main --quit --impl org.microemu.cldc.file.FileSystem runner.Runner --propertiesjad src/main/jad/client.jad
