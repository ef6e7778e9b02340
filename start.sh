#!/bin/bash
# Starts the app under Robolectric from its launcher, on the stand-ins, and follows it to the shelf.
# Prints the texts on screen; on Linux x86_64 also writes target/start-screenshot.png.
set -euo pipefail
cd "$(dirname "$0")"
run=AppStart
[ "$(uname -s)-$(uname -m)" = "Linux-x86_64" ] && run=AppStartScreenshot
mvn -B test -Dtest="$run" -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false
