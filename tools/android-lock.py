#!/usr/bin/env python3
"""Flatten Android (AAR) dependencies for Maven, the way Gradle would resolve them.

Reads android-deps.txt (lines "group:artifact:version[:test]"), walks the POMs
(downloaded through Maven itself), picks the highest requested version of every
group:artifact (Gradle's rule; Maven's "nearest wins" breaks AndroidX's exact-version
ranges), takes each artifact's type from its own POM <packaging> (AndroidX POMs often
omit <type>aar</type>), and rewrites the block between the BEGIN/END markers in
pom.xml with one flat <dependency> per artifact, each excluding all transitives.
Run it again only when android-deps.txt changes. Usage: python3 tools/android-lock.py
Env: MVN (default "mvn"), MAVEN_REPO_LOCAL (default: Maven's own setting).
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
MVN = os.environ.get("MVN", "mvn")
REPO_ARG = []
if os.environ.get("MAVEN_REPO_LOCAL"):
    REPO_ARG = ["-Dmaven.repo.local=" + os.environ["MAVEN_REPO_LOCAL"]]

def local_repo():
    if os.environ.get("MAVEN_REPO_LOCAL"):
        return os.environ["MAVEN_REPO_LOCAL"]
    out = subprocess.run([MVN, "-B", "-q", "help:evaluate", "-Dstyle.color=never", "-Dexpression=settings.localRepository", "-DforceStdout"],
                         capture_output=True, text=True, cwd=tempfile.gettempdir()).stdout
    out = re.sub(r"\x1b\[[0-9;]*m", "", out).strip()
    return out or os.path.expanduser("~/.m2/repository")

REPO = local_repo()
# hilt-android's POM lists its lint-rules AAR without a type; it carries no classes for the app
SKIP = {("com.google.dagger", "dagger-lint-aar")}
def pom_path(g, a, v):
    return os.path.join(REPO, g.replace(".", "/"), a, v, f"{a}-{v}.pom")

def vkey(v):
    # good-enough Maven/Gradle version order: numbers, then qualifier (alpha<beta<rc<release)
    m = re.match(r"^([0-9.]+)(.*)$", v)
    nums, rest = (m.group(1), m.group(2)) if m else ("0", v)
    n = [int(x) for x in nums.strip(".").split(".") if x != ""]
    n += [0] * (6 - len(n))
    q = rest.lstrip("-.").lower()
    rank = 4
    for i, w in enumerate(["dev", "alpha", "beta", "rc"]):
        if q.startswith(w):
            rank = i
    qn = [int(x) for x in re.findall(r"\d+", q)] if q else []
    return (n, rank, qn)

def fetch(coords):
    """Download the POMs (and their parents) of coords with one Maven run."""
    coords = [c for c in coords if not os.path.exists(pom_path(*c))]
    if not coords:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>"
        f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v in coords)
    d = tempfile.mkdtemp(prefix="android-lock-")
    with open(os.path.join(d, "pom.xml"), "w") as f:
        f.write(f"""<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>x</groupId><artifactId>fetch</artifactId><version>0</version><packaging>pom</packaging>
<dependencies>{deps}</dependencies></project>""")
    r = subprocess.run([MVN, "-B", "-q", *REPO_ARG, "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"],
                       cwd=d, capture_output=True, text=True)
    if r.returncode != 0:  # find the missing ones one by one
        for g, a, v in coords:
            if not os.path.exists(pom_path(g, a, v)):
                subprocess.run([MVN, "-B", "-q", *REPO_ARG, "-U", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get",
                                f"-Dartifact={g}:{a}:{v}:pom", "-Dtransitive=false"], capture_output=True, text=True, cwd=d)

def strip_ns(e):
    for x in e.iter():
        if isinstance(x.tag, str) and "}" in x.tag:
            x.tag = x.tag.split("}", 1)[1]
    return e

_models = {}
def model(g, a, v):
    """Minimal effective model: coordinates, packaging, properties, dependencyManagement, dependencies."""
    k = (g, a, v)
    if k in _models:
        return _models[k]
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        return None
    root = strip_ns(ET.parse(p).getroot())
    t = lambda e, n, d="": (e.findtext(n) or d).strip()
    parent = None
    pe = root.find("parent")
    if pe is not None:
        pc = (t(pe, "groupId"), t(pe, "artifactId"), t(pe, "version"))
        fetch([pc])
        parent = model(*pc)
    props = dict(parent["props"]) if parent else {}
    for e in (root.find("properties") or []):
        props[e.tag] = (e.text or "").strip()
    gid = t(root, "groupId") or (parent and parent["g"]) or g
    ver = t(root, "version") or (parent and parent["v"]) or v
    props.update({"project.version": ver, "version": ver, "pom.version": ver, "project.groupId": gid,
                  "groupId": gid, "project.artifactId": a})
    def sub(s):
        for _ in range(5):
            s2 = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)
            if s2 == s:
                break
            s = s2
        return s
    dm = dict(parent["dm"]) if parent else {}
    own_dm = []  # Gradle publishes its version constraints (e.g. AndroidX same-group alignment) here
    for d in root.findall("dependencyManagement/dependencies/dependency"):
        dg, da, dv = sub(t(d, "groupId")), sub(t(d, "artifactId")), sub(t(d, "version"))
        dm[(dg, da)] = dv
        if t(d, "scope") != "import" and dv and "$" not in dv:
            own_dm.append((dg, da, dv.strip("[]()").split(",")[0].strip()))
    deps = []
    for d in root.findall("dependencies/dependency"):
        scope = t(d, "scope", "compile")
        if scope in ("test", "provided", "system", "import") or t(d, "optional") == "true":
            continue
        dg, da = sub(t(d, "groupId")), sub(t(d, "artifactId"))
        dv = sub(t(d, "version")) or dm.get((dg, da), "")
        dv = dv.strip("[]()").split(",")[0].strip()
        if dv and "$" not in dv:
            deps.append((dg, da, dv))
        else:
            print(f"warning: {g}:{a}:{v} -> {dg}:{da} has no usable version ({dv!r}); skipped", file=sys.stderr)
    m = {"g": gid, "v": ver, "props": props, "dm": dm, "deps": deps, "constraints": own_dm, "packaging": t(root, "packaging", "jar")}
    _models[k] = m
    return m

def main():
    roots = []
    for line in open(os.path.join(ROOT, "android-deps.txt")):
        line = line.split("#")[0].strip()
        if line:
            parts = line.split(":")
            roots.append((parts[0], parts[1], parts[2], parts[3] if len(parts) > 3 else "compile"))
    selected = {}
    for g, a, v, _ in roots:
        if (g, a) not in selected or vkey(v) > vkey(selected[(g, a)]):
            selected[(g, a)] = v
    while True:  # fixpoint: traverse with selected versions only, raise versions, repeat
        scope = {}
        frontier = [((g, a), s) for g, a, v, s in roots]
        changed = False
        while frontier:
            fetch([(g, a, selected[(g, a)]) for (g, a), _ in frontier])
            nxt = []
            for ga, s in frontier:
                old = scope.get(ga)
                if old == "compile" or old == s:
                    continue
                scope[ga] = "compile" if "compile" in (old, s) else s
                m = model(ga[0], ga[1], selected[ga])
                if m is None:
                    continue
                for dg, da, dv in m["deps"]:
                    if (dg, da) not in selected or vkey(dv) > vkey(selected[(dg, da)]):
                        selected[(dg, da)] = dv
                        changed = True
                    nxt.append(((dg, da), scope[ga]))
            frontier = nxt
        for ga in list(scope):  # apply constraints to the artifacts that are in the graph
            m = model(ga[0], ga[1], selected[ga])
            for cg, ca, cv in (m["constraints"] if m else []):
                if (cg, ca) in scope and vkey(cv) > vkey(selected[(cg, ca)]):
                    selected[(cg, ca)] = cv
                    changed = True
        if not changed:
            break
    fetch([(g, a, selected[(g, a)]) for (g, a) in scope])
    missing, lines = [], []
    for (g, a) in sorted(scope):
        v = selected[(g, a)]
        m = model(g, a, v)
        if m is None:
            missing.append(f"{g}:{a}:{v}")
            continue
        pk = m["packaging"]
        if pk == "pom" or (g, a) in SKIP:
            continue
        typ = "<type>aar</type>" if pk == "aar" else ""
        sc = "<scope>test</scope>" if scope[(g, a)] == "test" else ""
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{sc}"
                     f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    if missing:
        print("NOT SERVED (no POM): " + ", ".join(missing), file=sys.stderr)
    pom = os.path.join(ROOT, "pom.xml")
    s = open(pom).read()
    b, e = "<!-- BEGIN android-lock -->", "<!-- END android-lock -->"
    i, j = s.index(b) + len(b), s.index(e)
    s = s[:i] + "\n" + "\n".join(lines) + "\n    " + s[j:]
    open(pom, "w").write(s)
    print(f"{len(lines)} dependencies written to pom.xml ({sum('aar' in l for l in lines)} AARs)", file=sys.stderr)
    return 1 if missing else 0

if __name__ == "__main__":
    sys.exit(main())
