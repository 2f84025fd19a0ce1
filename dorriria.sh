#!/bin/sh
# Starts a DorriRia program after the build: ./dorriria.sh DoWorkspace|DoRelease [name=value ...]
# api and launch form the class path; core and its libraries go in dorriria.core.path.
here=$(cd "$(dirname "$0")" && pwd)
prog=$1; shift
exec java -cp "$here/api/target/classes:$here/launch/target/classes" \
  -Ddorriria.core.path="$here/core/target/classes:$(cat "$here/core/target/core.classpath")" \
  "dorriria.launch.$prog" "$@"
