#!/bin/sh
# Stands in for the app's backend: compiles the stand-in server (stubs/server, JDK + Gson only)
# into target/standin and runs it on 127.0.0.1, port $1 (default 8080).
set -e
cd "$(dirname "$0")/../.."
GSON="$HOME/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar"
mkdir -p target/standin
javac -d target/standin -cp "$GSON" stubs/server/standin/*.java
exec java -cp "target/standin:$GSON" standin.StandInServer "${1:-8080}"
