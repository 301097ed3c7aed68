#!/usr/bin/env bash
# Builds the project and starts the program: the stand-in host with all three mods and the backend replacement.
# Usage: ./start.sh [--player NAME] [--op]    then type lines: "/cmd ..." is the player's command, other lines the console's.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
exec java -javaagent:stubs/target/stubs.jar \
  -cp "stubs/target/stubs.jar:001_dogsaddlebag/target/classes:002_bencraft/target/classes:003_dogs/target/classes:$(cat stubs/target/classpath.txt)" \
  net.minecraft.server.Main "$@"
