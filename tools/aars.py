#!/usr/bin/env python3
"""Makes the Android libraries (AARs) usable by Maven.

Maven puts no AAR on a class path, and the androidx POMs pin exact ranges that clash under
Maven's nearest-wins. This script resolves tools/aars.txt (and tools/aars-test.txt) itself,
the highest version any path asks for winning (Gradle's rule), fetches POMs and artifacts with
Maven, and installs each library's classes (AAR classes.jar + libs/*.jar, or the plain jar) flat
under groupId local.aar with no dependencies of its own. Two aggregator POMs list them:
local.aar:aar-classes:1.0 (main) and local.aar:aar-test-classes:1.0 (test only).
The res/ folders of the AARs go to target/aar/res/<name>/, sanitised for Debian's aapt (v1), and
their packages to target/aar/packages.txt, for tools/aapt-r.sh.
Groups that pom.xml declares itself (Kotlin, kotlinx, ktor, okhttp, okio, guava, gson, dagger) are left out.
Usage: python3 tools/aars.py PROJECT_DIR
"""
import hashlib, io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

PROJECT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
M2 = os.path.expanduser("~/.m2/repository")
OUT = os.path.join(PROJECT, "target", "aar")
SKIP_GROUPS = ("org.jetbrains.kotlin", "org.jetbrains.kotlinx", "io.ktor", "com.squareup.okhttp3",
               "com.squareup.okio", "com.google.guava", "com.google.code.gson", "com.google.dagger",
               "javax.inject", "org.jetbrains.compose", "org.jetbrains.androidx")
NS = "{http://maven.apache.org/POM/4.0.0}"


def log(*a):
    print("[aars]", *a, flush=True)


def read_roots(name):
    path = os.path.join(PROJECT, "tools", name)
    return [l.strip() for l in open(path) if l.strip() and not l.startswith("#")]


def m2_path(g, a, v, ext):
    return os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.{ext}")


def fetch(items, ext):
    """Downloads g:a:v artifacts of one extension through one Maven run; missing ones are allowed."""
    todo = sorted({i for i in items if not os.path.exists(m2_path(*i, ext))})
    if not todo:
        return
    work = os.path.join(OUT, "fetch")
    os.makedirs(work, exist_ok=True)
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   f"<type>{ext}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                   f"</exclusion></exclusions></dependency>" for g, a, v in todo)
    pom = ("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
           "<groupId>local.fetch</groupId><artifactId>fetch</artifactId><version>1</version>"
           f"<packaging>pom</packaging><dependencies>{deps}</dependencies></project>")
    open(os.path.join(work, "pom.xml"), "w").write(pom)
    log(f"fetching {len(todo)} {ext} files")
    r = subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(work, "pom.xml"),
                        "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve",
                        "-Dmdep.failOnMissingClassifierArtifact=false", "-DexcludeTransitive=true"],
                       capture_output=True, text=True)
    if r.returncode != 0:
        missing = [i for i in todo if not os.path.exists(m2_path(*i, ext))]
        if len(missing) == len(todo) or ext == "pom":
            # fetch one by one, so one missing file does not hide the others
            for g, a, v in missing:
                subprocess.run(["mvn", "-B", "-q", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get",
                                f"-Dartifact={g}:{a}:{v}:{ext}", "-Dtransitive=false"], capture_output=True)


def version_key(v):
    parts = re.split(r"[.\-]", v)
    key = []
    for p in parts:
        if p.isdigit():
            key.append((2, int(p), ""))
        else:
            low = p.lower()
            rank = 0 if low.startswith(("alpha", "a")) else 0.5 if low.startswith(("beta", "b")) else \
                1 if low.startswith(("rc", "cr")) else 1.5
            num = int(re.sub(r"\D", "", low) or 0)
            key.append((1, rank, num) if rank < 1.5 else (1.5, 0, low))
    key.append((1.8, 0, ""))
    return key


def clean_version(v):
    v = v.strip()
    if v.startswith(("[", "(")):
        inner = v.strip("[]()").split(",")
        return (inner[-1] or inner[0]).strip() if v.endswith("]") or len(inner) == 1 else inner[0].strip()
    return v


class Pom:
    cache = {}

    @classmethod
    def get(cls, g, a, v):
        k = (g, a, v)
        if k not in cls.cache or not cls.cache[k].ok:
            cls.cache[k] = Pom(g, a, v)
        return cls.cache[k]

    def __init__(self, g, a, v):
        self.g, self.a, self.v = g, a, v
        path = m2_path(g, a, v, "pom")
        self.ok = os.path.exists(path)
        self.packaging, self.props, self.managed, self.deps, self.parent = "jar", {}, {}, [], None
        if not self.ok:
            return
        root = ET.parse(path).getroot()
        t = lambda e, n: (e.findtext(NS + n) or e.findtext(n) or "").strip()
        par = root.find(NS + "parent")
        if par is not None:
            pg, pa, pv = t(par, "groupId"), t(par, "artifactId"), t(par, "version")
            fetch([(pg, pa, pv)], "pom")
            self.parent = Pom.get(pg, pa, pv)
            self.props.update(self.parent.props)
            self.managed.update(self.parent.managed)
        self.packaging = t(root, "packaging") or "jar"
        props = root.find(NS + "properties")
        if props is not None:
            for p in props:
                self.props[p.tag.replace(NS, "")] = (p.text or "").strip()
        self.props.update({"project.version": v, "pom.version": v, "version": v, "project.groupId": g,
                           "pom.groupId": g, "groupId": g})
        if self.parent:
            self.props["project.parent.version"] = self.parent.v
        dm = root.find(f"{NS}dependencyManagement/{NS}dependencies")
        for d in (dm if dm is not None else []):
            dg, da, dv = self.sub(t(d, "groupId")), self.sub(t(d, "artifactId")), self.sub(t(d, "version"))
            if t(d, "scope") == "import" and dv:
                fetch([(dg, da, dv)], "pom")
                self.managed.update(Pom.get(dg, da, dv).managed)
            elif dv:
                self.managed[(dg, da)] = dv
        ds = root.find(f"{NS}dependencies")
        for d in (ds if ds is not None else []):
            scope = t(d, "scope") or "compile"
            if scope not in ("compile", "runtime") or t(d, "optional") == "true":
                continue
            dg, da = self.sub(t(d, "groupId")), self.sub(t(d, "artifactId"))
            dv = self.sub(t(d, "version")) or self.managed.get((dg, da), "")
            if dv:
                self.deps.append((dg, da, clean_version(dv)))

    def sub(self, s):
        for _ in range(5):
            s2 = re.sub(r"\$\{([^}]+)\}", lambda m: self.props.get(m.group(1), m.group(0)), s)
            if s2 == s:
                break
            s = s2
        return s


ALIGNED = ("androidx.compose.", "androidx.lifecycle", "androidx.navigation", "androidx.activity", "androidx.fragment",
           "androidx.savedstate", "androidx.media3", "androidx.navigationevent", "androidx.datastore")


def align(versions):
    """One version per androidx family, as Gradle's version alignment does; a Kotlin Multiplatform root
    (X beside X-android) is left to its Android artifact."""
    top = {}
    for (g, a), v in versions.items():
        if g.startswith(ALIGNED) and (g not in top or version_key(v) > version_key(top[g])):
            top[g] = v
    return {(g, a): top.get(g, v) for (g, a), v in versions.items()}


def drop_kmp_roots(versions):
    return {(g, a): v for (g, a), v in versions.items() if (g, a + "-android") not in versions}


def resolve(roots):
    want = {}
    for r in roots:
        g, a, v = r.split(":")
        want[(g, a)] = v
    while True:
        fetch([(g, a, v) for (g, a), v in want.items()], "pom")
        new = {}
        for r in roots:
            g, a, v = r.split(":")
            new[(g, a)] = v
        seen, stack = set(), list(new)
        while stack:
            ga = stack.pop()
            if ga in seen:
                continue
            seen.add(ga)
            v = want.get(ga, new[ga])
            pom = Pom.get(ga[0], ga[1], v)
            for dg, da, dv in pom.deps:
                if dg.startswith(SKIP_GROUPS):
                    continue
                cur = new.get((dg, da))
                if cur is None or version_key(dv) > version_key(cur):
                    new[(dg, da)] = dv
                stack.append((dg, da))
        merged = align({ga: max(v, want.get(ga, v), key=version_key) for ga, v in new.items()})
        if merged == want:
            return want
        want = merged


def artifact_of(g, a, v):
    pom = Pom.get(g, a, v)
    if pom.packaging == "aar":
        return "aar"
    if pom.packaging in ("jar", "bundle"):
        return "jar"
    return None


def merged_jar(g, a, v, ext, dest):
    src = m2_path(g, a, v, ext)
    if not os.path.exists(src):
        return False
    if ext == "jar":
        shutil.copyfile(src, dest)
        return True
    with zipfile.ZipFile(src) as aar, zipfile.ZipFile(dest, "w", zipfile.ZIP_DEFLATED) as out:
        names = set()
        inner = ["classes.jar"] + [n for n in aar.namelist() if n.startswith("libs/") and n.endswith(".jar")]
        for name in inner:
            if name not in aar.namelist():
                continue
            with zipfile.ZipFile(io.BytesIO(aar.read(name))) as jar:
                for e in jar.infolist():
                    if e.filename not in names and not e.is_dir():
                        names.add(e.filename)
                        out.writestr(e.filename, jar.read(e))
        if not names:
            out.writestr("META-INF/EMPTY", "")
    return True


def install(g, a, v, jar):
    la = f"{g}--{a}"
    d = os.path.join(M2, "local", "aar", la, v)
    os.makedirs(d, exist_ok=True)
    shutil.copyfile(jar, os.path.join(d, f"{la}-{v}.jar"))
    open(os.path.join(d, f"{la}-{v}.pom"), "w").write(
        "<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
        f"<groupId>local.aar</groupId><artifactId>{la}</artifactId><version>{v}</version></project>")
    return ("local.aar", la, v)


def aggregator(name, coords):
    d = os.path.join(M2, "local", "aar", name, "1.0")
    os.makedirs(d, exist_ok=True)
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>"
                   for g, a, v in sorted(coords))
    open(os.path.join(d, f"{name}-1.0.pom"), "w").write(
        "<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
        f"<groupId>local.aar</groupId><artifactId>{name}</artifactId><version>1.0</version>"
        f"<packaging>pom</packaging><dependencies>{deps}</dependencies></project>")


# ---- resources, rewritten for aapt v1 and framework-res of API 29 ----
ANDROID_NS = "http://schemas.android.com/apk/res/android"
FRAMEWORK_ATTRS = None


def framework_attrs():
    global FRAMEWORK_ATTRS
    if FRAMEWORK_ATTRS is None:
        r = subprocess.run(["aapt", "dump", "resources", "/usr/share/android-framework-res/framework-res.apk"],
                           capture_output=True, text=True)
        FRAMEWORK_ATTRS = set(re.findall(r"android:attr/([A-Za-z0-9_]+)", r.stdout))
    return FRAMEWORK_ATTRS


def qualifier_ok(folder):
    m = re.search(r"-v(\d+)(?:-|$)", folder)
    return not (m and int(m.group(1)) > 29)


def sanitize_values(text, macros):
    text = re.sub(r'<attr\s+(format="[^"]*")\s+(name="[^"]*")', r"<attr \2 \1", text)
    text = re.sub(r"<id\s+name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<id\s+name=(\"[^\"]+\")\s*>\s*</id>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<macro\s[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    known = framework_attrs()
    # android: attrs unknown to API 29 in declare-styleables, and format= on redeclared android: attrs
    def attr_fix(m):
        name = m.group(1)
        if name not in known:
            return ""
        return re.sub(r'\s+format="[^"]*"', "", m.group(0))
    text = re.sub(r'<attr\s+name="android:([A-Za-z0-9_]+)"[^>]*/>', attr_fix, text)
    text = re.sub(r'<attr\s+name="android:([A-Za-z0-9_]+)"[^>/]*>.*?</attr>', attr_fix, text, flags=re.S)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[\d.]+%)\s*</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    # style items for android: attributes that API 29 lacks
    text = re.sub(r'<item\s+name="android:([A-Za-z0-9_]+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in known else "", text)
    text = re.sub(r'<item\s+name="android:([A-Za-z0-9_]+)"\s*/>',
                  lambda m: m.group(0) if m.group(1) in known else "", text)
    return text


def dedupe_styleables(text):
    def one(m):
        seen, out = set(), []
        for line in re.split(r"(?=<attr\s)", m.group(0)):
            n = re.match(r'<attr\s+name="([^"]+)"\s*/>', line.strip())
            if n and n.group(1) in seen:
                line = line[line.index("/>") + 2:]
            elif n:
                seen.add(n.group(1))
            out.append(line)
        return "".join(out)
    return re.sub(r"<declare-styleable\b.*?</declare-styleable>", one, text, flags=re.S)


def sanitize_xml(text, macros):
    known = framework_attrs()
    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"',
                  lambda m: m.group(0) if m.group(1) in known else "", text)
    text = re.sub(r'"@id/', '"@+id/', text)
    return text


def extract_res(g, a, v, name):
    src = m2_path(g, a, v, "aar")
    with zipfile.ZipFile(src) as aar:
        res = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
        manifest = aar.read("AndroidManifest.xml").decode("utf-8") if "AndroidManifest.xml" in aar.namelist() else ""
        m = re.search(r'package="([^"]+)"', manifest)
        if not res or not m:
            return None
        macros = {}
        for n in res:
            if n.endswith(".xml") and "/values" in n:
                for mm in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', aar.read(n).decode("utf-8"), re.S):
                    macros[mm.group(1)] = mm.group(2).strip()
        dest = os.path.join(OUT, "res", name)
        for n in res:
            folder = n.split("/")[1]
            if not qualifier_ok(folder):
                continue
            data = aar.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                text = sanitize_values(text, macros) if folder.startswith("values") else sanitize_xml(text, macros)
                data = text.encode("utf-8")
            path = os.path.join(dest, *n.split("/")[1:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, "wb").write(data)
        return m.group(1)


def main():
    main_roots, test_roots = read_roots("aars.txt"), read_roots("aars-test.txt")
    stamp_src = open(__file__, "rb").read() + "\n".join(main_roots + test_roots).encode()
    stamp = hashlib.sha1(stamp_src).hexdigest()
    stamp_file = os.path.join(OUT, "stamp")
    agg = os.path.join(M2, "local", "aar", "aar-classes", "1.0", "aar-classes-1.0.pom")
    if os.path.exists(stamp_file) and open(stamp_file).read() == stamp and os.path.exists(agg):
        log("up to date")
        return
    shutil.rmtree(os.path.join(OUT, "res"), ignore_errors=True)
    os.makedirs(OUT, exist_ok=True)
    main_set = drop_kmp_roots(resolve(main_roots))
    full_set = drop_kmp_roots(resolve(main_roots + test_roots))
    kinds = {ga: artifact_of(*ga, v) for ga, v in full_set.items()}
    for ext in ("aar", "jar"):
        fetch([(g, a, v) for (g, a), v in full_set.items() if kinds[(g, a)] == ext], ext)
    jars = os.path.join(OUT, "jars")
    os.makedirs(jars, exist_ok=True)
    main_coords, test_coords, packages = [], [], []
    for (g, a), v in sorted(full_set.items()):
        ext = kinds[(g, a)]
        if ext is None:
            continue
        jar = os.path.join(jars, f"{g}--{a}-{v}.jar")
        if not merged_jar(g, a, v, ext, jar):
            log(f"no {ext} for {g}:{a}:{v}")
            continue
        coord = install(g, a, v, jar)
        is_main = main_set.get((g, a)) == v
        (main_coords if is_main else test_coords).append(coord)
        if ext == "aar" and is_main:
            pkg = extract_res(g, a, v, f"{g}--{a}")
            if pkg:
                packages.append(f"{g}--{a} {pkg}")
    aggregator("aar-classes", main_coords)
    aggregator("aar-test-classes", test_coords)
    open(os.path.join(OUT, "packages.txt"), "w").write("\n".join(packages) + "\n")
    open(stamp_file, "w").write(stamp)
    log(f"{len(main_coords)} main and {len(test_coords)} test libraries, {len(packages)} resource packages")


if __name__ == "__main__":
    main()
