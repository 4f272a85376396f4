#!/usr/bin/env bash
# Starts the server stand-in on loopback and the app from ActivityHome under Robolectric
# (src/test/java/fenteza/transport/app/StartApp.java): visible texts printed, target/screen-home.png saved.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8089}
java stubs/server/StubServer.java "$port" stubs/data &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstub.port="$port" -DtrimStackTrace=false
cat target/screen-home.txt
