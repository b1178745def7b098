#!/usr/bin/env bash
# Starts the store-API stand-in and the host example (both stand-ins, see README) with the built plugin jar
# in server/mods/, and reads the host's console from the terminal. Build first (README).
set -euo pipefail
cd "$(dirname "$0")/.."
HOST_JAR="$PWD/stubs/target/hytale-server-standin-1.0-host.jar"
PORT="${STORE_API_PORT:-8089}"
mkdir -p server/mods
cp target/solrora-webstore-1.0.0.jar server/mods/
[ -f server/store-data.json ] || cp stubs/store-data.json server/store-data.json
java -cp "$HOST_JAR" standin.StoreApiStandIn server/store-data.json "$PORT" &
API_PID=$!
trap 'kill $API_PID' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do sleep 0.2; done
cd server
java -Dsolrora.api="http://127.0.0.1:$PORT/v1" -jar "$HOST_JAR"
