#!/bin/bash
# The start command: builds the app, then runs it under Robolectric (the Android host here) against
# the stand-in server, reading typed commands from standard input (README, "Run").
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Xmx3g -Djava.awt.headless=true -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:target/test-config:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.lanvino.navigator.NavigatorLauncher
