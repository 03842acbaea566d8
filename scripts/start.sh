#!/usr/bin/env bash
# Starts the app under Robolectric (see src/test/java/com/zenladex/care/start/Start.kt).
# Commands come from one argument ("shot; tap 다음; shot") or from stdin, one a line.
# Screenshots go to target/screens/. Maven gets /dev/null as stdin, the app gets ours.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/start-classpath.txt </dev/null
exec java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -Dmaven.repo.local="${MAVEN_REPO:-$HOME/.m2/repository}" \
  -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" \
  com.zenladex.care.start.Start "$@"
