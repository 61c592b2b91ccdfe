#!/usr/bin/env python3
"""Rewrites the pom's exclusion list (between the EXCLUDES markers) to the files that do not compile yet:
compiles src/main/java with stubs/main and the generated R, drops every file javac reports an error in,
and repeats until the rest compiles. Run after `mvn -B -ntp generate-sources`.
Files named in tools/keep-out.txt (those the README says stay out) are always excluded.
"""
import os, re, subprocess, sys, tempfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
src = "src/main/java"
def java_files(d):
    return [os.path.join(dp, f) for dp, _, fs in os.walk(d) for f in fs if f.endswith(".java")]
keep_out = set()
if os.path.exists("tools/keep-out.txt"):
    keep_out = {l.split("#")[0].strip() for l in open("tools/keep-out.txt")} - {""}
with tempfile.TemporaryDirectory() as tmp:
    cpf = os.path.join(tmp, "cp")
    subprocess.run(["mvn", "-q", "-B", "-ntp", "dependency:build-classpath", "-Dmdep.outputFile=" + cpf], check=True, stdout=subprocess.DEVNULL)
    cp = "target/classes-libs" + os.pathsep + open(cpf).read().strip()
    fixed = java_files("target/generated-sources/r") + java_files("target/generated-sources/stubs")
    files = {f for f in java_files(src) if os.path.relpath(f, src) not in keep_out}
    while True:
        lst = os.path.join(tmp, "files")
        open(lst, "w").write("\n".join(fixed + sorted(files)))
        out = subprocess.run(["javac", "-J-Xmx4g", "-nowarn", "-encoding", "UTF-8", "-Xmaxerrs", "100000",
                              "-d", os.path.join(tmp, "out"), "-cp", cp, "@" + lst], capture_output=True, text=True).stderr
        bad = {os.path.normpath(m) for m in re.findall(r"^(.+?\.java):\d+: error:", out, re.M)}
        if not bad:
            break
        if not bad & files:
            sys.exit("errors outside src/main/java:\n" + out[-3000:])
        files -= bad
excluded = sorted(os.path.relpath(f, src) for f in java_files(src) if f not in files)
pom = open("pom.xml").read()
body = "".join(f"\n            <exclude>{e}</exclude>" for e in excluded)
pom = re.sub(r"(<!-- EXCLUDES -->).*?(\s*<!-- /EXCLUDES -->)", lambda m: m.group(1) + body + m.group(2), pom, flags=re.S)
open("pom.xml", "w").write(pom)
print(f"{len(files)} files compile, {len(excluded)} excluded", file=sys.stderr)
