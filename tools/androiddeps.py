#!/usr/bin/env python3
"""Lock the Android (aar) dependency graph into pom.xml.

Maven cannot resolve AndroidX/Material transitively: their POMs omit <type>aar</type>
on many edges, pin siblings with [x,x] ranges that conflict, and KMP roots only
redirect to the -android artifact through Gradle module metadata (.module).
This tool resolves the graph like Gradle does (module metadata first, POM as
fallback; highest version wins; dependency constraints raise versions of
modules already in the graph) and writes a flat list of dependencies, each with
an exclusion of everything, between the BEGIN/END markers in pom.xml.

Roots come from the pom properties <androiddeps.main> and <androiddeps.test>
(whitespace separated group:artifact:version); BOMs in <androiddeps.boms> act like
Gradle platform() dependencies. Run after changing them:

    REPO_URL=<maven repository base url> python3 tools/androiddeps.py [pom.xml]
"""
import json, os, re, sys, urllib.request, urllib.error
import xml.etree.ElementTree as ET

REPO = os.environ.get("REPO_URL", "").rstrip("/")
LOCAL = os.path.expanduser("~/.m2/repository")
CACHE = os.path.join(os.environ.get("XDG_CACHE_HOME", os.path.expanduser("~/.cache")), "androiddeps")
NS = "{http://maven.apache.org/POM/4.0.0}"
_cache = {}


def fetch(g, a, v, ext):
    rel = "%s/%s/%s/%s-%s.%s" % (g.replace(".", "/"), a, v, a, v, ext)
    if rel in _cache:
        return _cache[rel]
    data = None
    local, cached = os.path.join(LOCAL, rel), os.path.join(CACHE, rel)
    if os.path.exists(local):
        data = open(local, "rb").read()
    elif os.path.exists(cached):
        data = open(cached, "rb").read() or None  # empty file = known 404
    elif REPO:
        try:
            data = urllib.request.urlopen(REPO + "/" + rel, timeout=60).read()
        except urllib.error.HTTPError as e:
            if e.code != 404:
                raise
        os.makedirs(os.path.dirname(cached), exist_ok=True)
        open(cached, "wb").write(data or b"")
    else:
        sys.exit("set REPO_URL (Maven repository base URL); %s not in %s" % (rel, LOCAL))
    _cache[rel] = data
    return data


# ---- versions -------------------------------------------------------------
QUAL = {"alpha": 1, "a": 1, "beta": 2, "b": 2, "milestone": 3, "m": 3, "rc": 4, "cr": 4, "": 6, "ga": 6, "final": 6}


def vkey(v):
    m = re.match(r"^([0-9]+(?:\.[0-9]+)*)(.*)$", v)
    if not m:
        return ((), 0, 0, v)
    nums = tuple(int(x) for x in m.group(1).split("."))
    while nums and nums[-1] == 0:
        nums = nums[:-1]
    rest = m.group(2).lstrip(".-").lower()
    q = re.match(r"^([a-z]*)[.-]?([0-9]*)", rest)
    rank = QUAL.get(q.group(1), 5 if q.group(1) else 6)
    return (nums, rank, int(q.group(2) or 0), rest)


def vcmp(a, b):
    ka, kb = vkey(a), vkey(b)
    return (ka > kb) - (ka < kb)


def vmax(a, b):
    if a is None:
        return b
    if b is None:
        return a
    return a if vcmp(a, b) >= 0 else b


def from_range(s):
    s = s.strip()
    if s and s[0] in "[(":
        lo, _, hi = s[1:-1].partition(",")
        if not _:  # [1.2.3]
            return lo.strip()
        return (lo.strip() or hi.strip()) or None
    return s or None


# ---- metadata ---------------------------------------------------------------
def pick_variant(variants):
    best, bscore = None, None
    for v in variants:
        at = v.get("attributes", {})
        if at.get("org.gradle.usage") not in ("java-runtime", "java-runtime-jars"):
            continue
        if at.get("org.gradle.category", "library") != "library" or "org.gradle.docstype" in at:
            continue
        plat = at.get("org.jetbrains.kotlin.platform.type")
        env = at.get("org.gradle.jvm.environment")
        if plat not in (None, "androidJvm", "jvm") or env == "non-jvm":
            continue
        bt = at.get("com.android.build.api.attributes.BuildTypeAttr")
        if bt not in (None, "release"):
            continue
        score = ({"androidJvm": 2, "jvm": 1}.get(plat, 0), {"android": 2, None: 1}.get(env, 0))
        if bscore is None or score > bscore:
            best, bscore = v, score
    return best


def vspec(ver):
    if not ver:
        return None
    for k in ("strictly", "requires", "prefers"):
        if ver.get(k):
            return from_range(ver[k])
    return None


def read_module(g, a, v, depth=0):
    """-> (real g, a, v, ext or None, deps[(g,a,v,excl)], constraints[(g,a,v)]) or None"""
    raw = fetch(g, a, v, "module")
    if raw is None:
        return None
    var = pick_variant(json.loads(raw).get("variants", []))
    if var is None:
        return (g, a, v, None, [], [])
    if "available-at" in var and depth < 3:
        t = var["available-at"]
        r = read_module(t["group"], t["module"], t["version"], depth + 1)
        return r if r else read_pom(t["group"], t["module"], t["version"])
    ext = None
    for f in var.get("files", []):
        if f["name"].endswith(".aar") or f["name"].endswith(".jar"):
            ext = f["name"].rsplit(".", 1)[1]
            break
    deps = []
    for d in var.get("dependencies", []):
        if d.get("attributes", {}).get("org.gradle.category") in ("platform", "enforced-platform"):
            continue
        dv = vspec(d.get("version"))
        if dv:
            excl = {(e.get("group", "*"), e.get("module", "*")) for e in d.get("excludes", [])}
            deps.append((d["group"], d["module"], dv, excl))
    cons = [(c["group"], c["module"], vspec(c.get("version"))) for c in var.get("dependencyConstraints", [])]
    return (g, a, v, ext, deps, [c for c in cons if c[2]])


def pom_tree(g, a, v):
    raw = fetch(g, a, v, "pom")
    if raw is None:
        sys.exit("no pom for %s:%s:%s" % (g, a, v))
    return ET.fromstring(raw)


def txt(el, tag):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


def pom_model(g, a, v):
    """properties and dependencyManagement merged over the parent chain"""
    root = pom_tree(g, a, v)
    props, mgmt = {}, {}
    par = root.find(NS + "parent")
    if par is not None:
        pp, pm = pom_model(txt(par, "groupId"), txt(par, "artifactId"), txt(par, "version"))
        props.update(pp)
        mgmt.update(pm)
    props.update({"project.version": v, "version": v, "project.groupId": g, "pom.version": v})
    pe = root.find(NS + "properties")
    if pe is not None:
        for p in pe:
            props[p.tag.replace(NS, "")] = (p.text or "").strip()
    for d in root.findall(NS + "dependencyManagement/" + NS + "dependencies/" + NS + "dependency"):
        mgmt[(sub(txt(d, "groupId"), props), sub(txt(d, "artifactId"), props))] = sub(txt(d, "version"), props)
    return props, mgmt


def sub(s, props):
    for _ in range(5):
        if not s or "${" not in s:
            break
        s = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)
    return s


def read_pom(g, a, v):
    root = pom_tree(g, a, v)
    props, mgmt = pom_model(g, a, v)
    packaging = txt(root, "packaging") or "jar"
    ext = {"aar": "aar", "pom": None}.get(packaging, "jar")
    deps = []
    for d in root.findall(NS + "dependencies/" + NS + "dependency"):
        if (txt(d, "scope") or "compile") not in ("compile", "runtime") or txt(d, "optional") == "true":
            continue
        dg, da = sub(txt(d, "groupId"), props), sub(txt(d, "artifactId"), props)
        dv = from_range(sub(txt(d, "version") or mgmt.get((dg, da)) or "", props))
        if not dv or "${" in dv:
            print("warning: no version for %s:%s in %s:%s:%s" % (dg, da, g, a, v), file=sys.stderr)
            continue
        excl = {(txt(e, "groupId"), txt(e, "artifactId")) for e in d.findall(NS + "exclusions/" + NS + "exclusion")}
        deps.append((dg, da, dv, excl))
    return (g, a, v, ext, deps, [])


_meta = {}


def meta(g, a, v):
    k = (g, a, v)
    if k not in _meta:
        _meta[k] = read_module(g, a, v) or read_pom(g, a, v)
    return _meta[k]


def excluded(excl, g, a):
    return any(eg in ("*", g) and ea in ("*", a) for eg, ea in excl)


# ---- resolution -------------------------------------------------------------
def bom_constraints(boms):
    """Gradle platform() semantics: a BOM's versions raise the modules that are in the graph"""
    cons = {}
    for g, a, v in boms:
        props, mgmt = pom_model(g, a, v)
        for (mg, ma), mv in mgmt.items():
            if mv and "${" not in mv:
                cons[(mg, ma)] = vmax(cons.get((mg, ma)), from_range(mv))
    return cons


def resolve(roots, platform={}):
    """roots [(g,a,v)] -> info {(g,a): (g',a',v,ext)}, edges {(g,a): [(g,a)]}, visit order"""
    floor = dict(platform)  # (g,a) -> version; only ever raised, so the loop ends (BOM versions from the start)
    while True:
        req, cons, info, edges, order = {}, dict(platform), {}, {}, []
        stack = [(g, a, v, frozenset()) for g, a, v in reversed(roots)]
        while stack:
            g, a, v, excl = stack.pop()
            req[(g, a)] = vmax(req.get((g, a)), v)
            if (g, a) in info:
                continue
            rg, ra, rv, ext, deps, cs = meta(g, a, vmax(req[(g, a)], floor.get((g, a))))
            info[(g, a)] = (rg, ra, rv, ext)
            order.append((g, a))
            for cg, ca, cv in cs:
                cons[(cg, ca)] = vmax(cons.get((cg, ca)), cv)
            if (rg, ra) != (g, a):  # KMP root: redirected to its -android / -jvm artifact
                kids = [(rg, ra, rv, excl)]
            else:
                kids = [(dg, da, dv, excl | frozenset(de)) for dg, da, dv, de in deps if not excluded(excl, dg, da)]
            edges[(g, a)] = [(k[0], k[1]) for k in kids]
            stack.extend(reversed(kids))
        new = dict(floor)
        for ga in info:
            new[ga] = vmax(vmax(req.get(ga), cons.get(ga)), floor.get(ga))
        if new == floor:
            return info, edges, order
        floor = new


def topo(order, edges):
    out, done = [], set()

    def visit(n, path):
        if n in done or n in path:
            return
        path.add(n)
        for m in edges.get(n, []):
            visit(m, path)
        path.discard(n)
        done.add(n)
        out.append(n)

    for n in order:
        visit(n, set())
    return list(reversed(out))  # dependents first


def main():
    pom_path = sys.argv[1] if len(sys.argv) > 1 else "pom.xml"
    pom = open(pom_path).read()
    def gets(name):  # whitespace separated g:a:v list from a pom property, ${prop} expanded
        m = re.search(r"<%s>(.*?)</%s>" % (name, name), pom, re.S)
        text = re.sub(r"\$\{([^}]+)\}", lambda x: re.search(r"<%s>([^<]*)</%s>" % (x.group(1), x.group(1)), pom).group(1),
                      m.group(1) if m else "")
        return [tuple(x.split(":")) for x in text.split()]
    main_roots, test_roots = gets("androiddeps.main"), gets("androiddeps.test")
    platform = bom_constraints(gets("androiddeps.boms"))
    info_m, edges_m, order_m = resolve(main_roots, platform)
    info, edges, order = resolve(main_roots + test_roots, platform)
    lines = []
    for ga in topo(order, edges):
        rg, ra, rv, ext = info[ga]
        if ext is None or (rg, ra) != ga:
            continue  # KMP root / pom-only node: its target is listed on its own
        if ga in info_m and vcmp(info_m[ga][2], rv) != 0:
            print("note: %s:%s %s in main, raised to %s by test roots" % (rg, ra, info_m[ga][2], rv), file=sys.stderr)
        scope = "" if ga in info_m else "<scope>test</scope>"
        typ = "<type>aar</type>" if ext == "aar" else ""
        lines.append("    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>%s%s"
                     "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                     % (rg, ra, rv, typ, scope))
    begin, end = "<!-- BEGIN androiddeps (generated by tools/androiddeps.py, do not edit) -->", "<!-- END androiddeps -->"
    i, j = pom.index(begin) + len(begin), pom.index(end)
    pom = pom[:i] + "\n" + "\n".join(lines) + "\n    " + pom[j:]
    open(pom_path, "w").write(pom)
    print("%d dependencies written (%d aar)" % (len(lines), sum("<type>aar" in l for l in lines)), file=sys.stderr)


if __name__ == "__main__":
    main()
