#!/usr/bin/env python3
"""Writes the flat, pinned dependency list of pom.xml (between the DEPS markers) from tools/deps-roots.txt.

Maven resolves AARs named without <type>aar</type> as jars, so the whole closure is listed by hand:
every AAR and jar once, at the highest version any POM asks for (pins win), each with its packaging
as type and all transitive dependencies excluded, dependents before their dependencies.
Run: python3 tools/deps.py   (fetches POMs from Maven Central)
"""
import os, re, sys, urllib.request, xml.etree.ElementTree as ET

REPO = "https://repo.maven.apache.org/maven2/"
here = os.path.dirname(os.path.abspath(__file__))
cache = {}

def vkey(v):
    return [(1, int(p), "") if p.isdigit() else (0, 0, p) for p in re.split(r"[.\-]", v)]

def pom(g, a, v):
    k = (g, a, v)
    if k not in cache:
        url = f"{REPO}{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
        try:
            data = urllib.request.urlopen(url).read()
        except Exception as e:
            sys.exit(f"{url}: {e}")
        root = ET.fromstring(re.sub(rb'\sxmlns="[^"]+"', b"", data, count=1))
        cache[k] = root
    return cache[k]

def text(e, path, default=None):
    x = e.find(path)
    return x.text.strip() if x is not None and x.text else default

def props(root, g, a, v):
    p = {}
    par = root.find("parent")
    if par is not None:
        pg, pa, pv = text(par, "groupId"), text(par, "artifactId"), text(par, "version")
        p.update(props(pom(pg, pa, pv), pg, pa, pv)[0])
        p["project.parent.version"] = pv
        managed = props(pom(pg, pa, pv), pg, pa, pv)[1]
    else:
        managed = {}
    p.update({"project.version": v, "pom.version": v, "version": v, "project.groupId": g})
    for e in root.findall("properties/*"):
        p[e.tag] = (e.text or "").strip()
    for d in root.findall("dependencyManagement/dependencies/dependency"):
        managed[(text(d, "groupId"), text(d, "artifactId"))] = text(d, "version")
    return p, managed

def subst(s, p):
    for _ in range(5):
        s = re.sub(r"\$\{([^}]+)\}", lambda m: p.get(m.group(1), m.group(0)), s)
    return s

def served(g, a, v):
    """The asked version, or else the lowest served one above it (the registry serves only some)."""
    try:
        pom(g, a, v); return v
    except SystemExit:
        meta = urllib.request.urlopen(f"{REPO}{g.replace('.', '/')}/{a}/maven-metadata.xml").read().decode()
        vs = sorted((x for x in re.findall(r"<version>([^<]+)</version>", meta) if vkey(x) > vkey(v)), key=vkey)
        print(f"{g}:{a}:{v} is not served, taking {vs[0]}", file=sys.stderr)
        return vs[0]

def deps(g, a, v):
    root = pom(g, a, v)
    p, managed = props(root, g, a, v)
    out = []
    for d in root.findall("dependencies/dependency"):
        if text(d, "scope", "compile") not in ("compile", "runtime") or text(d, "optional") == "true":
            continue
        dg, da = subst(text(d, "groupId"), p), subst(text(d, "artifactId"), p)
        dv = text(d, "version") or managed.get((dg, da))
        dv = subst(dv, p).strip("[]()").split(",")[0]
        out.append((dg, da, dv))
    return out, subst(text(root, "packaging", "jar"), p)

def main():
    roots, pins, skips = [], {}, set()
    for line in open(os.path.join(here, "deps-roots.txt")):
        line = line.split("#")[0].strip()
        if line.startswith("pin "):
            g, a, v = line[4:].split(":"); pins[(g, a)] = v
        elif line.startswith("skip "):
            skips.add(tuple(line[5:].split(":")))
        elif line:
            parts = line.split(":")
            roots.append((parts[0], parts[1], parts[2], parts[3] if len(parts) > 3 else "compile"))
    version, scope, edges, pack = {}, {}, {}, {}
    changed = True
    while changed:
        changed = False
        todo = [(g, a, v, s) for g, a, v, s in roots]
        seen = set()
        while todo:
            g, a, v, s = todo.pop()
            if (g, a) in skips:
                continue
            v = pins.get((g, a)) or served(g, a, v)
            if (g, a) not in version or vkey(v) > vkey(version[(g, a)]) and (g, a) not in pins:
                version[(g, a)] = v; changed = True
            if scope.get((g, a)) != "compile":
                scope[(g, a)] = s
            if (g, a, s) in seen:
                continue
            seen.add((g, a, s))
            ds, pk = deps(g, a, version[(g, a)])
            pack[(g, a)] = "aar" if pk == "aar" else "jar"
            edges[(g, a)] = [(dg, da) for dg, da, _ in ds if (dg, da) not in skips]
            todo += [(dg, da, dv, s) for dg, da, dv in ds]
    order, state = [], {}
    def visit(n):
        if state.get(n) == 2: return
        if state.get(n) == 1: return
        state[n] = 1
        for m in edges.get(n, []): visit(m)
        state[n] = 2; order.append(n)
    for g, a, _, _ in roots:
        if (g, a) not in skips: visit((g, a))
    order.reverse()
    lines = []
    for g, a in order:
        t = "" if pack[(g, a)] == "jar" else "<type>aar</type>"
        sc = "<scope>test</scope>" if scope[(g, a)] == "test" else ""
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{version[(g, a)]}</version>{t}{sc}"
                     "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    pomf = os.path.join(here, "..", "pom.xml")
    src = open(pomf).read()
    new = re.sub(r"(<!-- DEPS -->\n).*?(\s*<!-- /DEPS -->)", lambda m: m.group(1) + "\n".join(lines) + m.group(2), src, flags=re.S)
    open(pomf, "w").write(new)
    print(f"{len(lines)} dependencies, {sum(1 for n in order if pack[n] == 'aar')} AARs", file=sys.stderr)

main()
