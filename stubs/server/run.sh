#!/bin/sh
# Starts the stand-in backend server (stubs/server; see StandInServer.java) on 127.0.0.1.
# Usage: stubs/server/run.sh [PORT] [DATAFILE]   (defaults: 8080, stubs/server/data/town.txt)
# Point the app at it with the app property Param-Server=http://127.0.0.1:PORT/
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
OUT="$DIR/target/stubs"
mkdir -p "$OUT"
javac -d "$OUT" $(find "$DIR/src/main/java" -name '*.java')
exec java -Djava.awt.headless=true -cp "$OUT" stubs.server.StandInServer "${1:-8080}" "${2:-$DIR/data/town.txt}"
