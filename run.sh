#!/bin/sh
# Build and run the game in MicroEmulator 2.0.4 (240x320).
# Usage: ./run.sh            windowed
#        ./run.sh headless   no window (RMS in memory), for tests
cd "$(dirname "$0")" || exit 1
J=${MICROEMU_JAR:-$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar}
mvn -q compile || exit 1
if [ "$1" = "headless" ]; then
    exec java -Djava.awt.headless=true -cp target/classes:"$J" org.microemu.app.Headless \
        --resizableDevice 240 320 --propertiesjad Program.jad JMIDlet
fi
exec java -cp target/classes:"$J" org.microemu.app.Main \
    --resizableDevice 240 320 --propertiesjad Program.jad JMIDlet
