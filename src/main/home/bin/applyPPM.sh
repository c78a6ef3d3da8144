#!/bin/sh
# Applies the patch in NPSPatch/patch.ppm: restarts through ./sum.sh -true instead of the service.
exec "$(dirname "$0")/NFGRestart.sh" applyPPM
