#!/usr/bin/env bash
# Builds the app and its test harnesses, then runs every *Tests harness under src/test/java
# (under Xvfb, for those that need the JavaFX toolkit), shows each tally and ends with the sum.
set -u
cd "$(dirname "$0")"
export JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)"
export PATH="$JAVA_HOME/bin:$PATH"
if [ -z "${DISPLAY:-}" ]; then
    exec xvfb-run -a -s "-screen 0 1600x1000x24" "$0" "$@"
fi
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt || exit 1
CP="$PWD/target/test-classes:$PWD/target/classes:$(cat target/cp.txt)"
passed=0; failed=0; crashed=0
for f in $(cd src/test/java && find . -name '*Tests.java' | sort); do
    cls=$(echo "${f#./}" | sed 's/\.java$//; s#/#.#g')
    out=$(timeout 300 java -Dprism.order=sw -cp "$CP" "$cls" 2>&1); rc=$?
    tally=$(echo "$out" | grep -oE '[0-9]+ passed, [0-9]+ failed' | tail -1)
    if [ -z "$tally" ]; then
        echo "$out" | tail -20
        echo "${cls##*.}: CRASHED (exit $rc, no tally)"; crashed=$((crashed + 1)); continue
    fi
    p=$(echo "$tally" | awk '{print $1}'); n=$(echo "$tally" | awk '{print $3}')
    passed=$((passed + p)); failed=$((failed + n))
    if [ "$rc" -ne 0 ] || [ "$n" -ne 0 ]; then echo "$out" | grep -E 'FAIL' | head -20; echo "$out" | grep -vE '  (PASS|FAIL)  ' | tail -20; fi
    echo "${cls##*.}: $p passed, $n failed$([ "$rc" -ne 0 ] && echo " (exit $rc)")"
    [ "$rc" -ne 0 ] && [ "$n" -eq 0 ] && crashed=$((crashed + 1))
done
echo "$passed passed, $((failed + crashed)) failed"
[ "$failed" -eq 0 ] && [ "$crashed" -eq 0 ]
