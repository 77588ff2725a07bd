#!/usr/bin/env python3
"""Resolves the AndroidX libraries in android/deps.txt the way Gradle would (highest version wins,
<type> ignored), lets Maven download them, and merges their classes into one jar for main and one
for test. Also unpacks each AAR's res/ and manifest for aapt. Usage: android_deps.py DEPS OUT"""
import os, re, shutil, subprocess, sys, xml.etree.ElementTree as ET, zipfile

REPO = os.environ.get("M2_REPO", os.path.expanduser("~/.m2/repository"))
DEPS, OUT = sys.argv[1], sys.argv[2]


def vkey(v):
    out = []
    for part in re.split(r"[.\-]", v):
        if part.isdigit():
            out.append((1, int(part), ""))
        else:
            m = re.match(r"([a-z]+)(\d*)", part.lower())
            rank = {"alpha": -3, "beta": -2, "rc": -1}.get(m.group(1) if m else "", -4)
            out.append((0, rank, int(m.group(2)) if m and m.group(2) else 0))
    return out + [(1, 0, "")]


def path(g, a, v, ext):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.{ext}")


def fetch(items):
    """items: (g, a, v, ext). Maven downloads them; a batch holds each g:a once."""
    todo = [i for i in items if not os.path.exists(path(*i))]
    while todo:
        seen, batch, rest = set(), [], []
        for i in todo:
            (rest if (i[0], i[1]) in seen else batch).append(i)
            seen.add((i[0], i[1]))
        deps = "".join(
            f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
            f"<type>{e}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
            f"</exclusion></exclusions></dependency>" for g, a, v, e in batch)
        pom = os.path.join(OUT, "fetch-pom.xml")
        with open(pom, "w") as f:
            f.write("<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId>"
                    f"<artifactId>fetch</artifactId><version>1</version><dependencies>{deps}"
                    "</dependencies></project>")
        subprocess.run(["mvn", "-q", "-B", f"-Dmaven.repo.local={REPO}", "-f", pom,
                        "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"], check=True)
        todo = rest


def text(el, name):
    child = el.find("{*}" + name)
    return child.text.strip() if child is not None and child.text else ""


def resolve(roots):
    """Returns {(g, a): (version, packaging)} for the androidx graph, and the non-androidx leaves."""
    best, parsed, leaves = {}, {}, set()
    for g, a, v in roots:
        best[(g, a)] = v
    while True:
        todo = [(g, a, v) for (g, a), v in best.items() if (g, a, v) not in parsed]
        if not todo:
            break
        fetch([(g, a, v, "pom") for g, a, v in todo])
        for g, a, v in todo:
            root = ET.parse(path(g, a, v, "pom")).getroot()
            parsed[(g, a, v)] = text(root, "packaging") or "jar"
            for d in root.findall("{*}dependencies/{*}dependency"):
                dg, da, dv = text(d, "groupId"), text(d, "artifactId"), text(d, "version").strip("[]")
                if text(d, "scope") in ("test", "provided", "system") or text(d, "optional") == "true":
                    continue
                if not dg.startswith("androidx."):
                    leaves.add(f"{dg}:{da}")
                elif (dg, da) not in best or vkey(dv) > vkey(best[(dg, da)]):
                    best[(dg, da)] = dv
    return {ga: (v, parsed[(ga[0], ga[1], v)]) for ga, v in best.items()}, leaves


def merge(jars, target):
    services, names = {}, set()
    with zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as out:
        for jar in jars:
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if n.endswith("/") or n.endswith("module-info.class") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", n):
                        continue
                    if n.startswith("META-INF/services/"):
                        services[n] = services.get(n, b"") + z.read(n).rstrip(b"\n") + b"\n"
                    elif n not in names:
                        names.add(n)
                        out.writestr(n, z.read(n))
        for n, data in services.items():
            out.writestr(n, data)


def main():
    roots = {"main": [], "test": []}
    for line in open(DEPS):
        if line.strip():
            scope, coord = line.split()
            roots[scope].append(tuple(coord.split(":")))
    main_set, leaves = resolve(roots["main"])
    all_set, test_leaves = resolve(roots["main"] + roots["test"])
    fetch([(g, a, v, "aar" if p == "aar" else "jar") for (g, a), (v, p) in all_set.items()])
    shutil.rmtree(os.path.join(OUT, "aar"), ignore_errors=True)
    jars, packages = {"main": [], "test": []}, []
    for (g, a), (v, p) in sorted(all_set.items()):
        scope = "main" if (g, a) in main_set else "test"
        if p != "aar":
            jars[scope].append(path(g, a, v, "jar"))
            continue
        unpacked = os.path.join(OUT, "aar", f"{g}.{a}")
        with zipfile.ZipFile(path(g, a, v, "aar")) as z:
            for n in z.namelist():
                if n in ("classes.jar", "AndroidManifest.xml") or n.startswith(("libs/", "res/")):
                    z.extract(n, unpacked)
        if os.path.exists(os.path.join(unpacked, "classes.jar")):
            jars[scope].append(os.path.join(unpacked, "classes.jar"))
        libs = os.path.join(unpacked, "libs")
        if os.path.isdir(libs):
            jars[scope] += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        manifest = open(os.path.join(unpacked, "AndroidManifest.xml")).read()
        package = re.search(r'package="([^"]+)"', manifest)
        if package and os.path.isdir(os.path.join(unpacked, "res")):
            packages.append(package.group(1))
    merge(jars["main"], os.path.join(OUT, "android-main.jar"))
    merge(jars["test"], os.path.join(OUT, "android-test.jar"))
    with open(os.path.join(OUT, "packages.txt"), "w") as f:
        f.write(":".join(sorted(set(packages))))
    with open(os.path.join(OUT, "leaves.txt"), "w") as f:
        f.write("\n".join(sorted(leaves | test_leaves)) + "\n")
    with open(os.path.join(OUT, "aars.txt"), "w") as f:
        f.write("".join(f"{g}:{a}:{v}:{p}\n" for (g, a), (v, p) in sorted(all_set.items())))


if __name__ == "__main__":
    main()
