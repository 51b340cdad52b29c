#!/usr/bin/env bash
# Stands in for a removable drive (USB stick): SystemDrives reports every folder under
# /media/<user>/ as a removable drive, the place where Debian desktops mount such media.
# Usage: stubs/drive.sh plug|unplug [name]   (default name SDC_USB)
# After a Local audit onto it, TaxCore's commands file for Load commands is made by
#   java -cp 'stubs/target/sdccore-stubs-1.0.0.jar:stubs/target/lib/*' stubs.taxcore.OfflineAudit <data-dir>/pki /media/<user>/SDC_USB
set -euo pipefail
dir="/media/$(id -un)/${2:-SDC_USB}"
case "${1:-}" in
    plug) mkdir -p "$dir" && echo "$dir" ;;
    unplug) rm -rf "$dir" ;;
    *) echo "usage: $0 plug|unplug [name]" >&2; exit 2 ;;
esac
