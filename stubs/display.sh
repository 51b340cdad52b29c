#!/usr/bin/env bash
# Stands in for the serial customer display (a device this machine lacks) on port COM<n>.
# The program opens COM<n> with jSerialComm, which on Linux is /dev/COM<n>. socat makes a pair of
# linked pseudo-terminals: /dev/COM<n> for the program and /tmp/COM<n>-display for the display
# side; everything the program writes there is appended to <out-file>.
# Usage: stubs/display.sh <port-number> <out-file>   (runs until stopped; needs root for /dev)
set -euo pipefail

if [ $# -ne 2 ]; then
    echo "usage: $0 <port-number> <out-file>" >&2
    exit 2
fi
n="$1"
out="$2"

if ! command -v socat >/dev/null; then
    apt-get update -qq && apt-get install -y -qq socat >/dev/null
fi

socat -d -d pty,raw,echo=0,link=/dev/COM"$n" pty,raw,echo=0,link=/tmp/COM"$n"-display &
socat_pid=$!

for _ in $(seq 50); do
    [ -e /tmp/COM"$n"-display ] && break
    sleep 0.1
done

cat /tmp/COM"$n"-display >> "$out" &
cat_pid=$!
trap 'kill "$cat_pid" "$socat_pid" 2>/dev/null; wait' EXIT INT TERM
wait "$cat_pid"
