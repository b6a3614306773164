#!/usr/bin/env bash
# Stand-in for the Windows install that RMIProxy.startSwitchBoards expects: it launches each
# switchboard as "..\jre\bin\java -cp .\lib\jcore.jar com.hp.jcore.framework.RMIProxy ..." from
# the working directory, and the switchboard loads lib/*.jar from there. This script lays out such
# a working folder from target/jcore.jar (lib/jcore.jar, a file named ".\lib\jcore.jar", and a
# launcher named "..\jre\bin\java" that runs this machine's java, in a folder put on PATH, since a
# command name without a slash is looked up on PATH), then runs the command given in that folder.
#
# Usage: bash stubs/jre-layout.sh DIR COMMAND [ARGS...]
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
dir=$1
shift
mkdir -p "$dir/lib" "$dir/bin"
cp "$root/target/jcore.jar" "$dir/lib/jcore.jar"
cp "$root/target/jcore.jar" "$dir/.\\lib\\jcore.jar"
launcher="$dir/bin/..\\jre\\bin\\java"
printf '#!/bin/sh\nexec java "$@"\n' > "$launcher"
chmod +x "$launcher"
cd "$dir"
PATH="$PWD/bin:$PATH" exec "$@"
