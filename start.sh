#!/bin/bash
# Builds the game and opens it in MicroEmulator's phone window (under xvfb-run when there is no display).
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
run="java -cp $(cat target/classpath.txt):target/classes org.microemu.app.Main unnamed.GameMidlet"
if [ -z "$DISPLAY" ]; then
    run="xvfb-run -a $run"
fi
exec $run
