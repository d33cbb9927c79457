#!/bin/bash
# Starts the stand-in game server (stubs/server.py) on this machine, then builds the game and opens
# it in MicroEmulator's phone window (under xvfb-run when there is no display); closing the game
# stops the server.
set -e
cd "$(dirname "$0")"
python3 stubs/server.py --port 17001 &
server=$!
trap 'kill $server' EXIT
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
run="java -Dserver.url=socket://127.0.0.1:17001 -cp $(cat target/classpath.txt):target/classes org.microemu.app.Main --resizableDevice 240 320 unnamed.GameMidlet"
if [ -z "$DISPLAY" ]; then
    run="xvfb-run -a $run"
fi
$run
