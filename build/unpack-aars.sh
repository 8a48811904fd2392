#!/bin/sh
# Unpacks each AAR of a folder into a folder of its own and its jars into a classes folder.
# Arguments: pairs of (AAR folder, classes folder).
set -e
while [ $# -ge 2 ]; do
    src="$1"
    dest="$2"
    shift 2
    mkdir -p "$dest"
    for aar in "$src"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then
                unzip -qo "$jar" -d "$dest"
            fi
        done
    done
done
