#!/usr/bin/env bash
# Starts the score service stand-in and the game in MicroEmulator's window.
# Usage: ./play.sh [language]   (de, es, fr, it or sk; English otherwise)
set -eu
cd "$(dirname "$0")"
[ -f target/game.jar ] || mvn -q -B package -DskipTests
java stubs/ScoreService.java 8642 &
service=$!
trap 'kill $service' EXIT
java -Duser.language="${1:-en}" -Dfile.encoding=ISO-8859-1 -cp target/lib/microemulator.jar:target/game.jar org.microemu.app.Main \
	--resizableDevice 360 320 --propertiesjad game.jad Game
