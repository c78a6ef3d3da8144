#!/bin/sh
# Stand-in for the update manager's launcher: applies NPSPatch/patch.ppm with the server home as
# working folder. NFGServiceRestart passes -true (apply without asking), the only mode here.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
cd "$HOME_DIR" || exit 1
mkdir -p logs
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "lib/*" com.adventnet.tools.update.installer.PatchInstaller \
	NPSPatch/patch.ppm >> logs/sum.log 2>&1
