#!/usr/bin/env bash
# Starts the server stand-in (stubs/server) and the app's launcher under Robolectric against it.
# Usage: ./start.sh [port]
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-8080}
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp "target/classes:$(cat target/cp.txt)" server.ApiServer "$port" &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -B -q surefire:test -Dtest=Launch -Dapi.url="http://127.0.0.1:$port/"
