#!/usr/bin/env bash
# Compiles every Java source under src/main/java, files left out of the build too, and writes
# javac's errors to <build dir>/all-sources-errors.txt. Prints the error count; never fails.
# BUILD_DIR (default target) picks the build directory, so that several builds can run at once.
cd "$(dirname "$0")/.." || exit 0
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n1)}
B=$(realpath -m "${BUILD_DIR:-target}")
mkdir -p "$B"
mvn -q -B -Dbuild.dir="$B" generate-sources dependency:build-classpath -DincludeScope=compile \
    -Dmdep.outputFile="$B/compile-classpath.txt" > "$B/all-sources-build.log" 2>&1 \
    || { echo "the resource step failed: see $B/all-sources-build.log"; exit 0; }
# DraftRecoveryStore.kt: Kotlin first, into $B/classes, so that javac sees it when it compiles
mvn -q -B -Dbuild.dir="$B" -Dkotlin.compile.phase=compile kotlin:compile@compile > "$B/kotlin-errors.txt" 2>&1
out=$B/all-sources-classes
rm -rf "$out" && mkdir -p "$out"
find src/main/java "$B/generated-sources/r" -name '*.java' > "$B/all-sources.txt"
"$JAVA_HOME/bin/javac" --release 22 -encoding UTF-8 -proc:none -nowarn -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW \
    -cp "$B/classes:$(cat "$B/compile-classpath.txt")" -d "$out" \
    @"$B/all-sources.txt" > "$B/all-sources-errors.txt" 2>&1
echo "kotlin errors: $(grep -c '^\[ERROR\] file:' "$B/kotlin-errors.txt")"
echo "errors: $(grep -c ': error: ' "$B/all-sources-errors.txt")"
echo "files with errors: $(grep -o '^src/[^:]*\.java' "$B/all-sources-errors.txt" | sort -u | wc -l)"
exit 0
