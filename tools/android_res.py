#!/usr/bin/env python3
"""The build's Android resource step (run by Maven in generate-sources).

Unzips the AARs that Maven copied to target/aars (classes into target/classes, res into
target/android/res), rewrites the few aapt2-only constructs that Debian's aapt v1 cannot read,
links the app's and the libraries' resources with aapt against framework-res.apk, writes R.java
for the app (final ids) and for each library package (its own R.txt symbols, app ids), and writes
the test_config.properties that Robolectric reads.
"""
import argparse, io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
AAPT_NS = "http://schemas.android.com/aapt"
LSTAR = 0x01010647
FIRST_LIBS = ["material", "appcompat", "fragment", "activity", "core"]
for prefix, uri in [("android", ANDROID_NS), ("aapt", AAPT_NS),
                    ("app", "http://schemas.android.com/apk/res-auto"),
                    ("tools", "http://schemas.android.com/tools")]:
    ET.register_namespace(prefix, uri)


def write_if_changed(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            if f.read() == text:
                return
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def unpack_aars(aar_dir, classes_dir, res_root):
    """Returns [(name, package, res dir or None, R.txt text)] for each AAR."""
    libs = []
    if not os.path.isdir(aar_dir):
        return libs
    for fname in sorted(os.listdir(aar_dir)):
        if not fname.endswith(".aar"):
            continue
        name = fname[:-4]
        with zipfile.ZipFile(os.path.join(aar_dir, fname)) as aar:
            names = aar.namelist()
            for jar in [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
                with zipfile.ZipFile(io.BytesIO(aar.read(jar))) as jz:
                    for entry in jz.namelist():
                        if entry.endswith(".class") and not entry.startswith("META-INF/"):
                            jz.extract(entry, classes_dir)
            manifest = aar.read("AndroidManifest.xml").decode("utf-8") if "AndroidManifest.xml" in names else ""
            m = re.search(r'package="([^"]+)"', manifest)
            rtxt = aar.read("R.txt").decode("utf-8") if "R.txt" in names else ""
            res_files = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            res_dir = None
            if res_root and res_files:
                res_dir = os.path.join(res_root, name)
                shutil.rmtree(res_dir, ignore_errors=True)
                for n in res_files:
                    target = os.path.join(res_dir, n[4:])
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with open(target, "wb") as f:
                        f.write(aar.read(n))
        libs.append((name, m.group(1) if m else None, res_dir, rtxt))
    return libs


def grey_for(match):
    tone = re.search(r"_(\d+)$", match.group(1))
    v = round(255 * (1 - int(tone.group(1)) / 1000)) if tone else 0x80
    return "#FF%02x%02x%02x" % (v, v, v)


def child_dir(tag):
    tag = tag.split("}")[-1]
    if tag in ("objectAnimator", "set", "animator", "propertyValuesHolder"):
        return "animator"
    if tag.endswith("Interpolator") or tag == "pathInterpolator":
        return "interpolator"
    return "drawable"


def extract_aapt_attrs(path, res_dir):
    """Moves each inline <aapt:attr> element to a file of its own, as aapt2 does."""
    tree = ET.parse(path)
    base = os.path.splitext(os.path.basename(path))[0]
    qualifier = os.path.basename(os.path.dirname(path)).partition("-")[2]
    counter = [0]
    written = []

    def walk(elem):
        for child in list(elem):
            if child.tag == "{%s}attr" % AAPT_NS:
                attr = child.get("name")
                inner = list(child)[0]
                kind = child_dir(inner.tag)
                new_name = "%s__%d" % (base, counter[0])
                counter[0] += 1
                folder = os.path.join(res_dir, kind + ("-" + qualifier if qualifier else ""))
                os.makedirs(folder, exist_ok=True)
                out = os.path.join(folder, new_name + ".xml")
                ET.ElementTree(inner).write(out, encoding="utf-8", xml_declaration=True)
                written.append(out)
                prefix, _, local = attr.partition(":")
                key = "{%s}%s" % (ANDROID_NS, local) if prefix == "android" else attr
                elem.set(key, "@%s/%s" % (kind, new_name))
                elem.remove(child)
            else:
                walk(child)

    walk(tree.getroot())
    tree.write(path, encoding="utf-8", xml_declaration=True)
    for out in written:
        if "aapt:attr" in open(out, encoding="utf-8").read():
            extract_aapt_attrs(out, res_dir)


def rewrite_library_res(res_dirs):
    macros = {}
    for d in res_dirs:
        for sub in os.listdir(d):
            if sub.startswith("values"):
                for f in os.listdir(os.path.join(d, sub)):
                    text = open(os.path.join(d, sub, f), encoding="utf-8").read()
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                        macros[m.group(1)] = m.group(2).strip()

    def inline(value, depth=0):
        return re.sub(r"@macro/([\w.]+)", lambda m: inline(macros[m.group(1)], depth + 1), value)

    for d in res_dirs:
        for sub in os.listdir(d):
            for f in os.listdir(os.path.join(d, sub)):
                path = os.path.join(d, sub, f)
                if not f.endswith(".xml"):
                    continue
                text = open(path, encoding="utf-8").read()
                new = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", text)
                new = inline(new)
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
                new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
                new = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                             r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
                new = re.sub(r'\s*android:lStar="[^"]*"', "", new)
                new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
                new = re.sub(r"@android:color/(system_\w+)", grey_for, new)
                if new != text:
                    with open(path, "w", encoding="utf-8") as out:
                        out.write(new)
                if "aapt:attr" in new:
                    extract_aapt_attrs(path, d)


def write_ids(res_dirs, ids_dir):
    ids = set()
    for d in res_dirs:
        for root, _, files in os.walk(d):
            for f in files:
                if f.endswith(".xml"):
                    text = open(os.path.join(root, f), encoding="utf-8").read()
                    ids.update(re.findall(r'(?<![:\w])@\+?id/([\w.]+)', text))
                    ids.update(re.findall(r'<public type="id" name="([\w.]+)"', text))
    body = "".join('    <item type="id" name="%s"/>\n' % i for i in sorted(ids))
    write_if_changed(os.path.join(ids_dir, "values", "ids.xml"),
                     '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s</resources>\n' % body)


def read_symbols(path):
    """R.txt as {(type, name): value text} in file order."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def add_lstar(symbols):
    key = ("styleable", "ColorStateListItem")
    if key not in symbols or ("styleable", "ColorStateListItem_android_lStar") in symbols:
        return
    old = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", symbols[key][1])]
    new = sorted(old + [LSTAR])
    symbols[key] = ("int[]", "{ %s }" % ", ".join("0x%08x" % v for v in new))
    for (t, n), (kind, value) in list(symbols.items()):
        if t == "styleable" and kind == "int" and n.startswith("ColorStateListItem_"):
            symbols[(t, n)] = (kind, str(new.index(old[int(value)])))
    symbols[("styleable", "ColorStateListItem_android_lStar")] = ("int", str(new.index(LSTAR)))


def r_java(package, entries, final):
    mod = "public static final" if final else "public static"
    by_type = {}
    for (t, n), (kind, value) in entries:
        by_type.setdefault(t, []).append((n, kind, value))
    out = ["/* Generated by tools/android_res.py. */", "package %s;" % package, "",
           "public final class R {", "  private R() {}"]
    for t in sorted(by_type):
        out.append("  public static final class %s {" % t)
        out.append("    private %s() {}" % t)
        for n, kind, value in by_type[t]:
            value = value.replace("{", "{").replace("}", "}")
            out.append("    %s %s %s = %s;" % (mod, kind, n, value))
        out.append("  }")
    out.append("}")
    return "\n".join(out) + "\n"


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--basedir", required=True)
    ap.add_argument("--build-dir", required=True)
    ap.add_argument("--package", required=True)
    args = ap.parse_args()
    base, build = os.path.abspath(args.basedir), os.path.abspath(args.build_dir)
    android = os.path.join(build, "android")
    res_root = os.path.join(android, "res")
    classes = os.path.join(build, "classes")
    test_classes = os.path.join(build, "test-classes")
    for d in (res_root, classes, test_classes):
        os.makedirs(d, exist_ok=True)

    libs = unpack_aars(os.path.join(build, "aars"), classes, res_root)
    unpack_aars(os.path.join(build, "test-aars"), test_classes, None)

    def order(lib):
        short = lib[0].split(".")[-1].rsplit("-", 1)[0]
        return (FIRST_LIBS.index(short) if short in FIRST_LIBS else len(FIRST_LIBS), lib[0])

    lib_res = [lib[2] for lib in sorted(libs, key=order) if lib[2]]
    rewrite_library_res(lib_res)
    app_res = os.path.join(base, "src", "main", "res")
    ids_dir = os.path.join(res_root, "_ids")
    write_ids([app_res] + lib_res, ids_dir)

    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    aapt_java = os.path.join(android, "aapt-java")
    apk = os.path.join(android, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "--min-sdk-version", "24", "--target-sdk-version", "34",
           "-M", manifest, "-I", FRAMEWORK_RES, "-J", aapt_java, "-F", apk,
           "--custom-package", args.package, "--output-text-symbols", android]
    for d in [app_res] + lib_res + [ids_dir]:
        cmd += ["-S", d]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    os.makedirs(aapt_java, exist_ok=True)
    write_if_changed(os.path.join(android, "aapt-command.txt"), " ".join(cmd) + "\n")
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")

    symbols = read_symbols(os.path.join(android, "R.txt"))
    add_lstar(symbols)
    gen = os.path.join(build, "generated-sources", "r")
    app_pkg = args.package
    write_if_changed(os.path.join(gen, *app_pkg.split("."), "R.java"),
                     r_java(app_pkg, list(symbols.items()), True))

    per_package = {}
    for name, package, _, rtxt in libs:
        if package and package != app_pkg and rtxt.strip():
            keys = per_package.setdefault(package, {})
            for line in rtxt.splitlines():
                parts = line.strip().split(" ", 3)
                if len(parts) == 4:
                    keys[(parts[1], parts[2])] = parts[0]
    for package, keys in per_package.items():
        if ("styleable", "ColorStateListItem") in keys:
            keys[("styleable", "ColorStateListItem_android_lStar")] = "int"
        entries = []
        for (t, n), kind in keys.items():
            value = symbols.get((t, n), (kind, "{ }" if kind == "int[]" else "0"))[1]
            entries.append(((t, n), (kind, value)))
        write_if_changed(os.path.join(gen, *package.split("."), "R.java"), r_java(package, entries, False))

    with open(manifest, encoding="utf-8") as f:
        write_if_changed(os.path.join(android, "AndroidManifest.xml"), f.read())
    write_if_changed(os.path.join(test_classes, "com", "android", "tools", "test_config.properties"),
                     "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                     % (os.path.join(android, "AndroidManifest.xml"), apk, app_pkg))


if __name__ == "__main__":
    main()
