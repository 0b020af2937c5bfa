#!/usr/bin/env python3
"""Android resource step of the Maven build (there is no Gradle here).

usage: resources.py PROJECT_DIR BUILD_DIR

- unpacks the AARs (copied to BUILD_DIR/aar by Maven), their classes.jar (and libs/*.jar) into BUILD_DIR/classes;
- writes public.xml from the given R.java, so every resource it names keeps its id;
- runs Debian's aapt over src/main/res and every AAR's res: BUILD_DIR/resources.ap_ and the
  libraries' R classes (the app's own R.java is the given one and is not generated);
- writes com/android/tools/test_config.properties, where Robolectric finds the resources.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

project, build = sys.argv[1], sys.argv[2]
ANDROID_JAR = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.mitetro.connect"
manifest = os.path.join(project, "src/main/AndroidManifest.xml")
r_java = os.path.join(project, "src/main/java/com/mitetro/connect/R.java")
aars = []
for path in sorted(glob.glob(os.path.join(build, "aar", "*.aar"))):
    folder = path[:-4]
    if not os.path.isdir(folder) or os.path.getmtime(folder) < os.path.getmtime(path):
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(path) as z:
            z.extractall(folder)
    aars.append(folder)

# 1. classes of the AARs
classes = os.path.join(build, "classes")
os.makedirs(classes, exist_ok=True)
for aar in aars:
    for jar in [os.path.join(aar, "classes.jar")] + glob.glob(os.path.join(aar, "libs", "*.jar")):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if n.endswith(".class") and not n.startswith("META-INF"):
                        z.extract(n, classes)

# 2. AAR res, rewritten for aapt v1 (they are written for aapt2)
work = os.path.join(build, "aapt")
shutil.rmtree(work, ignore_errors=True)
res_dirs = []


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    return text.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')


for aar in aars:
    res = os.path.join(aar, "res")
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    out = os.path.join(work, "lib", os.path.basename(aar))
    shutil.copytree(res, out)
    for path in glob.glob(os.path.join(out, "*", "*.xml")):
        folder = os.path.basename(os.path.dirname(path))
        with open(path, encoding="utf-8") as f:
            text = f.read()
        if folder.startswith("values"):
            text = rewrite_values(text)
        elif folder.startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)
    res_dirs.append(out)

# 3. the app's res with a public.xml that pins R.java's ids
app_res = os.path.join(work, "app")
src_res = os.path.join(project, "src/main/res")
if os.path.isdir(src_res):
    shutil.copytree(src_res, app_res)
else:
    os.makedirs(app_res)


def defined(dirs):
    """(type, name as R spells it) -> name in res, for every resource the res folders define."""
    found = {}
    for d in dirs:
        for path in glob.glob(os.path.join(d, "*", "*")):
            folder = os.path.basename(os.path.dirname(path)).split("-")[0]
            name = os.path.splitext(os.path.basename(path))[0].split(".")[0]
            if folder != "values":
                found[(folder, name)] = name
            if not path.endswith(".xml"):
                continue
            try:
                root = ET.parse(path).getroot()
            except ET.ParseError:
                continue
            if folder == "values":
                for el in root:
                    kind = el.get("type") if el.tag == "item" else el.tag
                    kind = {"string-array": "array", "integer-array": "array", "declare-styleable": None}.get(kind, kind)
                    if kind and el.get("name"):
                        found[(kind, el.get("name").replace(".", "_"))] = el.get("name")
            for el in root.iter():
                for value in el.attrib.values():
                    if value.startswith("@+id/"):
                        found[("id", value[5:])] = value[5:]
    return found


resources = defined([app_res])
public, kind = [], None
with open(r_java, encoding="utf-8") as f:
    for line in f:
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"int (\w+) = (\d+);", line)
        if m and (kind, m.group(1)) in resources:
            name = resources[(kind, m.group(1))]
            public.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(m.group(2))))
os.makedirs(os.path.join(app_res, "values"), exist_ok=True)
with open(os.path.join(app_res, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n%s\n</resources>\n" % "\n".join(public))

# 4. aapt: the resource table, and one R for all; each library gets the part its R.txt names
gen = os.path.join(build, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
full = os.path.join(build, "aapt", "r")
os.makedirs(full)
apk = os.path.join(build, "resources.ap_")
cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest, "-I", ANDROID_JAR,
       "-F", apk, "-J", full, "-S", app_res]
for d in res_dirs:
    cmd += ["-S", d]
subprocess.run(cmd, check=True)
fields, kind = {}, None
with open(glob.glob(os.path.join(full, "**", "R.java"), recursive=True)[0], encoding="utf-8") as f:
    lines = iter(f.read().splitlines())
for line in lines:
    m = re.match(r"\s*public static final class (\w+) \{", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int(\[\])? (\w+)\s*=", line)
    if m:
        decl = [line]
        while not decl[-1].rstrip().endswith(";"):
            decl.append(next(lines))
        fields[(kind, m.group(2))] = "\n".join(decl)
for aar in aars:
    man, symbols = os.path.join(aar, "AndroidManifest.xml"), os.path.join(aar, "R.txt")
    if not os.path.isfile(man) or not os.path.isfile(symbols) or os.path.getsize(symbols) == 0:
        continue
    pkg = ET.parse(man).getroot().get("package")
    by_kind = {}
    with open(symbols, encoding="utf-8") as f:
        for entry in f:
            parts = entry.split()
            if len(parts) >= 3 and (parts[1], parts[2]) in fields:
                by_kind.setdefault(parts[1], []).append(fields[(parts[1], parts[2])])
    out = os.path.join(gen, *pkg.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % pkg)
        for k, decls in by_kind.items():
            f.write("    public static final class %s {\n%s\n    }\n" % (k, "\n".join(decls)))
        f.write("}\n")

# 5. where Robolectric finds them
config = os.path.join(build, "test-config", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (manifest, apk, APP_PACKAGE))
