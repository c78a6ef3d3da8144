#!/bin/sh
# Restarts the sensor: NFGServiceRestart waits, clears NFG and DPI, then runs ./SensorService start
# (or ./sum.sh -true when given applyPPM) from this folder. It runs in the background, so this
# script returns at once and the sensor that called it can exit.
BIN=$(cd "$(dirname "$0")" && pwd)
HOME_DIR=$(dirname "$BIN")
cd "$BIN" || exit 1
mkdir -p "$HOME_DIR/logs"
nohup "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Dserver.home="$HOME_DIR" -cp "$HOME_DIR/lib/*" \
	com.adventnet.nfg.service.NFGServiceRestart "$@" >> "$HOME_DIR/logs/NFGRestart.log" 2>&1 &
