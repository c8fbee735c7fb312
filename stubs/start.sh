#!/usr/bin/env bash
# Starts the app under Robolectric against the stand-in dispatch server (see README).
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test
exec java --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/start.classpath)" "$@" standin.StartApp
