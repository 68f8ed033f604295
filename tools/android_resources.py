#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt (v1) for compiling and for Robolectric.

Run from the pom after the AARs and jars are copied to target/android/libs and test-libs:
- unpacks their classes into target/classes (test-libs into target/test-classes);
- rewrites a copy of each AAR's res/ into what aapt v1 accepts;
- writes values/public.xml from the tracked R.java, so aapt keeps R.java's ids;
- runs aapt into target/android/parkiti.ap_, with R classes for the libraries under gen/;
- fails when aapt gave an app resource another id than R.java;
- writes com/android/tools/test_config.properties for Robolectric.
"""
import io, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET
from pathlib import Path

PACKAGE = "com.example.parkiti"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

ROOT = Path(sys.argv[1]).resolve()
MAIN = ROOT / "src/main"
R_JAVA = MAIN / "java" / PACKAGE.replace(".", "/") / "R.java"
TARGET = ROOT / "target"
WORK = TARGET / "android"
CLASSES, TEST_CLASSES = TARGET / "classes", TARGET / "test-classes"


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if not entry.is_dir() and entry.filename != "META-INF/MANIFEST.MF":
                jar.extract(entry, dest)
        return [jar.read(n) for n in jar.namelist() if n.endswith(".class")]


def unpack_classes(lib, dest):
    if lib.suffix == ".jar":
        return unpack_jar(lib.read_bytes(), dest)
    with zipfile.ZipFile(lib) as aar:
        jars = [n for n in aar.namelist() if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n)]
        return [c for n in jars for c in unpack_jar(aar.read(n), dest)]


def too_new(folder):
    return any(int(q[1:]) >= 30 for q in folder.split("-")[1:] if re.fullmatch(r"v\d+", q))


def fix_values(text, macros):
    """aapt2-era values that aapt v1 rejects; android:lStar (API 31) becomes a local attr of the same R field."""
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<attr ([^>]*)>', lambda m: re.sub(r'\s*format="[^"]*"', "", m.group(0))
                  if 'name="android:' in m.group(1) else m.group(0), text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r"<macro name=[^>]*>.*?</macro>\s*", "", text, flags=re.S)
    return re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)


def defined_names(res_dir):
    """(type, R field name) -> resource name, for what res_dir defines."""
    found = {}
    for path in res_dir.glob("*/*"):
        kind = path.parent.name.split("-")[0]
        if kind == "values":
            for e in ET.parse(path).getroot():
                res_type = {"item": e.get("type"), "string-array": "array", "integer-array": "array"}.get(e.tag, e.tag)
                if e.get("name") and res_type not in ("attr", "declare-styleable"):
                    found[(res_type, e.get("name").replace(".", "_"))] = e.get("name")
        else:
            found[(kind, path.name.split(".")[0])] = path.name.split(".")[0]
        if path.suffix == ".xml":
            for name in re.findall(r"@\+id/([\w.]+)", path.read_text(encoding="utf-8")):
                found[("id", name.replace(".", "_"))] = name
    return found


def aar_res(aar, dest):
    """Copies the AAR's res/ to dest in a form aapt v1 accepts; returns the AAR's package."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        entries = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")
                   and not too_new(n.split("/")[1])]
        texts = {n: z.read(n) for n in entries}
        r_txt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
    if not entries:
        return package
    values = {n: t.decode("utf-8") for n, t in texts.items() if n.split("/")[1].startswith("values")}
    macros = {}
    for text in values.values():
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    while any("@macro/" in v for v in macros.values()):
        macros = {k: re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], v) for k, v in macros.items()}
    declared = set()
    for name, data in texts.items():
        out = dest / name[len("res/"):]
        out.parent.mkdir(parents=True, exist_ok=True)
        if name in values:
            text = fix_values(values[name], macros)
            declared.update(re.findall(r'<item type="id" name="([^"]+)"', text))
            out.write_text(text, encoding="utf-8")
        elif name.endswith(".xml") and b"@macro/" in data:
            out.write_text(fix_values(data.decode("utf-8"), macros), encoding="utf-8")
        else:
            out.write_bytes(data)
    ids = sorted(set(re.findall(r"^int id (\w+) ", r_txt, re.M)) - declared)
    (dest / "values").mkdir(exist_ok=True)
    (dest / "values/aar_ids.xml").write_text(
        "<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in ids) + "</resources>\n")
    return package


def r_java_ids():
    ids, kind = {}, None
    for line in R_JAVA.read_text().splitlines():
        if m := re.search(r"class (\w+) \{", line):
            kind = m.group(1)
        elif m := re.search(r"int (\w+) = (-?\d+|0x[0-9a-fA-F]+);", line):
            ids[(kind, m.group(1))] = int(m.group(2), 0) & 0xFFFFFFFF
    return ids


def public_xml(ids, names, dest):
    """public.xml pins R.java's ids; public_ids.xml declares layout ids (@+id) ahead of public.xml."""
    dest.mkdir(parents=True, exist_ok=True)
    app = sorted(((k, names[(k, f)], v) for (k, f), v in ids.items() if (k, f) in names), key=lambda e: e[2])
    (dest / "public.xml").write_text("<resources>\n" + "".join(
        f'  <public type="{k}" name="{n}" id="0x{v:08x}"/>\n' for k, n, v in app) + "</resources>\n")
    (dest / "public_ids.xml").write_text("<resources>\n" + "".join(
        f'  <item type="id" name="{n}"/>\n' for k, n, v in app if k == "id") + "</resources>\n")


def aapt_manifest(dest):
    """The app manifest without the android: attributes API 29's framework does not know."""
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True)
    known = set(re.findall(r" android:attr/(\w+):", dump.stdout))
    text = (MAIN / "AndroidManifest.xml").read_text(encoding="utf-8")
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else "", text)
    if not re.search(r"<manifest\b[^>]*\spackage=", text):
        text = re.sub(r"<manifest\b", f'<manifest package="{PACKAGE}"', text, count=1)
    dest.write_text(text, encoding="utf-8")


def check_ids(ids, names, r_txt):
    """Every R.java resource that aapt linked or src/main/res defines must have R.java's id."""
    linked = {(k, f): int(v, 16) for k, f, v in re.findall(r"^int (\w+) (\w+) (0x[0-9a-f]+)$", r_txt, re.M)}
    drift = [f"R.{k}.{f}: R.java 0x{v:08x}, aapt {'0x%08x' % linked[(k, f)] if (k, f) in linked else 'none'}"
             for (k, f), v in sorted(ids.items()) if ((k, f) in linked or (k, f) in names) and linked.get((k, f)) != v]
    if drift:
        sys.exit("aapt's ids differ from R.java:\n  " + "\n  ".join(drift))


def main():
    shutil.rmtree(WORK / "res", ignore_errors=True)
    shutil.rmtree(WORK / "gen", ignore_errors=True)
    packages, res_dirs = [], []
    for lib in sorted((WORK / "libs").iterdir()):
        classes = unpack_classes(lib, CLASSES)
        if lib.suffix == ".aar":
            package = aar_res(lib, WORK / "res" / lib.stem)
            marker = (package.replace(".", "/") + "/R$").encode()
            if any(marker in c for c in classes):
                packages.append(package)
            if (WORK / "res" / lib.stem).is_dir():
                res_dirs.append(WORK / "res" / lib.stem)
    for lib in sorted((WORK / "test-libs").iterdir()):
        unpack_classes(lib, TEST_CLASSES)

    ids, names = r_java_ids(), defined_names(MAIN / "res")
    public_xml(ids, names, WORK / "res/public/values")
    aapt_manifest(WORK / "AndroidManifest.xml")
    apk = WORK / "parkiti.ap_"
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-m", "-M", WORK / "AndroidManifest.xml",
           "-I", FRAMEWORK, "-J", WORK / "gen", "--output-text-symbols", WORK, "-F", apk,
           "--extra-packages", ":".join(packages), "-S", WORK / "res/public", "-S", MAIN / "res"]
    for res in res_dirs:
        cmd += ["-S", res]
    if (MAIN / "assets").is_dir():
        cmd += ["-A", MAIN / "assets"]
    (WORK / "gen").mkdir(parents=True)
    if subprocess.run([str(c) for c in cmd]).returncode:
        sys.exit("aapt package failed")
    (WORK / "gen" / PACKAGE.replace(".", "/") / "R.java").unlink()
    check_ids(ids, names, (WORK / "R.txt").read_text())

    config = TEST_CLASSES / "com/android/tools/test_config.properties"
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text(f"android_resource_apk={apk}\nandroid_merged_manifest={MAIN / 'AndroidManifest.xml'}\n"
                      f"android_custom_package={PACKAGE}\n")


main()
