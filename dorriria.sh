#!/bin/sh
# Starts a DorriRia program after the build: ./dorriria.sh DoWorkspace|DoRelease [name=value ...]
# 001_api and 003_launch form the class path; 002_core and its libraries go in dorriria.core.path.
here=$(cd "$(dirname "$0")" && pwd)
prog=$1; shift
exec java -cp "$here/001_api/target/classes:$here/003_launch/target/classes" \
  -Ddorriria.core.path="$here/002_core/target/classes:$(cat "$here/002_core/target/core.classpath")" \
  "dorriria.launch.$prog" "$@"
