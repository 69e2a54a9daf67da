#!/usr/bin/env python3
"""Prints the flat dependency list for pom.xml (between the pins markers) from build/roots.txt.

Maven 3.8 can't resolve AndroidX POMs as they are (exact ranges in conflict, AAR-only artifacts named
without <type>aar</type>). This walks the POMs itself, takes the highest version asked for each
groupId:artifactId (X, X-android and X-jvm at one version), and writes one dependency per module with
its type and a *:* exclusion, so Maven adds nothing of its own. Run by hand when a version changes:
  python3 build/pins.py build/roots.txt > /tmp/pins.xml
roots.txt: one g:a:v per line; '--fixed g:a:v' forces that version; '--skip g:a' leaves a module out;
'--test g:a:v' is a test root: what only test roots bring gets <scope>test</scope>.
"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor

REPO = os.path.expanduser("~/.m2/repository")
NS = re.compile(r"\{.*?\}")
poms, constraints = {}, {}


def path(g, a, v, ext="pom"):
    return f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"


def fetch(gav):
    g, a, v = gav
    if not os.path.exists(path(g, a, v)):
        subprocess.run(["mvn", "-q", "-B", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom",
                        "-Dtransitive=false"], capture_output=True)
    return gav


def fetch_all(gavs):
    with ThreadPoolExecutor(6) as ex:
        list(ex.map(fetch, [x for x in gavs if not os.path.exists(path(*x))]))


def text(el, tag):
    x = el.find(tag)
    return x.text.strip() if x is not None and x.text else None


def load(g, a, v):
    """Returns (properties, managed {g:a: version}, deps [(g, a, v, type, scope, optional)], packaging)."""
    key = (g, a, v)
    if key in poms:
        return poms[key]
    fetch(key)
    p = path(g, a, v)
    if not os.path.exists(p):
        poms[key] = None
        return None
    raw = open(p, "rb").read().decode("utf-8", "replace")
    root = ET.fromstring(re.sub(r'\sxmlns="[^"]+"', "", raw, count=1))
    for el in root.iter():
        el.tag = NS.sub("", el.tag)
    props, managed, own = {}, {}, {}
    par = root.find("parent")
    if par is not None:
        pg, pa, pv = text(par, "groupId"), text(par, "artifactId"), text(par, "version")
        parent = load(pg, pa, pv)
        if parent:
            props.update(parent[0]); managed.update(parent[1])
    props["project.version"] = v
    props["project.groupId"] = g
    pe = root.find("properties")
    if pe is not None:
        for x in pe:
            props[x.tag] = (x.text or "").strip()

    def sub(s):
        for _ in range(5):
            if s and "${" in s:
                s = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)
        return s

    for d in root.findall("dependencyManagement/dependencies/dependency"):
        dg, da, dv = sub(text(d, "groupId")), sub(text(d, "artifactId")), sub(text(d, "version"))
        if text(d, "scope") == "import":
            bom = load(dg, da, dv)
            if bom:
                for k, val in bom[1].items():
                    managed.setdefault(k, val)
        elif dv:
            managed[f"{dg}:{da}"] = own[f"{dg}:{da}"] = clean(dv)
    deps = []
    for d in root.findall("dependencies/dependency"):
        dg, da = sub(text(d, "groupId")), sub(text(d, "artifactId"))
        dv = sub(text(d, "version")) or managed.get(f"{dg}:{da}")
        deps.append((dg, da, dv, text(d, "type") or "jar", text(d, "scope") or "compile",
                     text(d, "optional") == "true"))
    if g.startswith("androidx."):  # AndroidX's own dependencyManagement are constraints
        for k, cv in own.items():
            if vkey(cv) > vkey(constraints.get(k, "0")):
                constraints[k] = cv
    poms[key] = (props, managed, deps, sub(text(root, "packaging")) or "jar")
    return poms[key]


def vkey(v):
    return [(0, int(x)) if x.isdigit() else (-1, x) for x in re.split(r"[.\-]", v)]


def clean(v):
    m = re.match(r"^[\[(]([^,\])]*)", v)
    return m.group(1) if m else v


def base(a):
    return re.sub(r"-(android|jvm)$", "", a)


def resolve(roots, fixed, skip):
    want = dict(roots)
    done = {}
    while True:
        todo = [(k, v) for k, v in want.items() if done.get(k) != v]
        if not todo:
            break
        fetch_all([(*k.split(":"), v) for k, v in todo])
        for k, v in todo:
            done[k] = v
            pom = load(*k.split(":"), v)
            if pom is None:
                print(f"WARNING: no POM for {k}:{v}", file=sys.stderr)
                continue
            for dg, da, dv, dt, scope, opt in pom[2]:
                dk = f"{dg}:{da}"
                if opt or scope not in ("compile", "runtime") or not dv or dk in skip:
                    continue
                dv = fixed.get(dk) or clean(dv)
                if dk not in want or vkey(dv) > vkey(want[dk]):
                    want[dk] = dv
        # X, X-android and X-jvm at one version
        groups = {}
        for k, v in want.items():
            g, a = k.split(":")
            groups.setdefault((g, base(a)), []).append(v)
        for k in list(want):
            g, a = k.split(":")
            if k not in fixed:
                want[k] = max(groups[(g, base(a))] + [constraints.get(f"{g}:{base(a)}", "0")], key=vkey)
    return want


def main():
    fixed, skip, roots, tests = {}, set(), {}, {}
    for line in open(sys.argv[1]):
        line = line.split("#")[0].strip()
        if not line:
            continue
        if line.startswith("--skip "):
            skip.add(line.split()[1]); continue
        g, a, v = line.split()[-1].split(":")
        (fixed if line.startswith("--fixed ") else tests if line.startswith("--test ") else roots)[f"{g}:{a}"] = v
    main_set = resolve(roots, fixed, skip)
    roots.update(tests)
    want = resolve(roots, fixed, skip)
    for k in sorted(want):
        if k in skip:
            continue
        g, a = k.split(":")
        pom = poms.get((g, a, want[k]))
        if pom is None or pom[3] == "pom":
            continue
        t = "<type>aar</type>" if pom[3] == "aar" else ""
        scope = "" if k in main_set else "<scope>test</scope>"
        print(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{want[k]}</version>"
              f"{t}{scope}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
              f"</exclusion></exclusions></dependency>")


if __name__ == "__main__":
    main()
