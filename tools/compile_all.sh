#!/usr/bin/env bash
# Compiles every Java source under src/main/java, files left out of the build too, and writes
# javac's errors to target/all-sources-errors.txt. Prints the error count; never fails.
cd "$(dirname "$0")/.." || exit 0
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n1)}
mvn -q -B generate-sources dependency:build-classpath -DincludeScope=compile \
    -Dmdep.outputFile=target/compile-classpath.txt > target/all-sources-build.log 2>&1 || true
out=target/all-sources-classes
rm -rf "$out" && mkdir -p "$out"
find src/main/java target/generated-sources/r -name '*.java' > target/all-sources.txt
"$JAVA_HOME/bin/javac" --release 22 -encoding UTF-8 -proc:none -nowarn -Xmaxerrs 100000 \
    -cp "target/classes:$(cat target/compile-classpath.txt 2>/dev/null)" -d "$out" \
    @target/all-sources.txt > target/all-sources-errors.txt 2>&1 || true
echo "errors: $(grep -c ': error: ' target/all-sources-errors.txt)"
echo "files with errors: $(grep -o '^src/[^:]*\.java' target/all-sources-errors.txt | sort -u | wc -l)"
exit 0
