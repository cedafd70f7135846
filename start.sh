#!/usr/bin/env bash
# Starts the stand-in game with the mod: ./start.sh fabric|neoforge server|client WORLD_DIR
set -euo pipefail
if [ $# -ne 3 ]; then
    echo "usage: ./start.sh fabric|neoforge server|client WORLD_DIR" >&2
    exit 2
fi
case "$1" in
    fabric) main=net.fabricmc.loader.FabricLauncher ;;
    neoforge) main=net.neoforged.fml.loading.FmlLauncher ;;
    *) echo "unknown loader $1 (fabric or neoforge)" >&2; exit 2 ;;
esac
world=$(realpath -m "$3")
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" "$main" "$2" "$world"
