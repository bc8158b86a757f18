#!/usr/bin/env python3
"""Rewrites the exclude list of pom.xml: every Java file under src/main/java that does not compile,
or that calls one that does not, after tools/compile_all.sh has run. Usage:
BUILD_DIR=target tools/compile_all.sh && tools/update_excludes.py [build dir]"""
import os, re, subprocess, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
build = os.path.realpath(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("BUILD_DIR", "target"))
import glob
java = os.path.join((glob.glob("/usr/lib/jvm/temurin-25-jdk-*") or [os.environ.get("JAVA_HOME", "")])[0], "bin", "javac")
every = sorted(os.path.join(d, f) for d, _, fs in os.walk("src/main/java") for f in fs if f.endswith(".java"))
failing = lambda text: set(re.findall(r"^(src/main/java/\S+?\.java):\d+: error:", text, re.M))
pom = open("pom.xml", encoding="utf-8").read()
kept_out = set("src/main/java/" + f for f in re.findall(r"<exclude>(.*?)</exclude>", pom.split("EXCLUDES-BEGIN")[0]))
excluded = kept_out | failing(open(os.path.join(build, "all-sources-errors.txt"), encoding="utf-8").read())
r_files = [os.path.join(d, f) for d, _, fs in os.walk(os.path.join(build, "generated-sources", "r")) for f in fs]
classpath = os.path.join(build, "classes") + ":" + open(os.path.join(build, "compile-classpath.txt")).read().strip()
out = os.path.join(build, "excludes-check")
while True:
    included = [f for f in every if f not in excluded]
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(build, "included.txt"), "w") as f:
        f.write("\n".join(included + r_files))
    run = subprocess.run([java, "--release", "22", "-encoding", "UTF-8", "-proc:none", "-nowarn", "-Xmaxerrs",
                          "100000", "-sourcepath", "", "-implicit:none", "-cp", classpath, "-d", out,
                          "@" + os.path.join(build, "included.txt")], capture_output=True, text=True)
    more = failing(run.stdout + run.stderr) - excluded
    if run.returncode != 0 and not more:
        sys.exit("javac failed without a file to exclude:\n" + (run.stdout + run.stderr)[-2000:])
    if not more:
        break
    excluded |= more
block = "".join("                <exclude>%s</exclude>\n" % f[len("src/main/java/"):] for f in sorted(excluded - kept_out))
pom = re.sub(r"(<!-- EXCLUDES-BEGIN -->\n).*?(\s*<!-- EXCLUDES-END -->)", lambda m: m.group(1) + block.rstrip("\n") + m.group(2),
             pom, flags=re.S)
open("pom.xml", "w", encoding="utf-8").write(pom)
print("excluded: %d, in the build: %d" % (len(excluded), len(every) - len(excluded)))
