#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher activity, as a phone's launcher does, with the
# server stand-in running on loopback and the app pointed at it. A PNG of each screen it reaches is
# saved under target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-18080}
URL=http://127.0.0.1:$PORT
mkdir -p target
java stubs/server/JjlpServer.java "$PORT" target/server-data &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
rm -rf target/screens
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Djjlp.analytics.url=$URL -Djjlp.update.url=$URL -Djjlp.feedback.url=$URL -Djjlp.crash.url=$URL \
    -Djjlp.docs.url=$URL
ls -1 "$PWD"/target/screens/*.png
