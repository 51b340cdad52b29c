#!/usr/bin/env bash
# Stand-in for handling the tax smart card and its reader: insert/remove the card, plug/unplug the reader
# "SDC Stub Reader 0" of the stand-in (stubs.card) while the program runs.
# Usage: stubs/card.sh insert|remove|plug|unplug <sdcstub.dir>
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: $0 insert|remove|plug|unplug <sdcstub.dir>" >&2; exit 2; }
state="$2/card-state"
mkdir -p "$state"
# a new token per insertion/plug starts a new card session (applet and PIN must be selected/verified again)
case "$1" in
    insert) date +%s%N > "$state/card-present" ;;
    remove) rm -f "$state/card-present" ;;
    plug) date +%s%N > "$state/reader-present" ;;
    unplug) rm -f "$state/reader-present" ;;
    *) echo "usage: $0 insert|remove|plug|unplug <sdcstub.dir>" >&2; exit 2 ;;
esac
