#!/usr/bin/env python3
"""The Android part of the build, run by Maven in generate-sources (see pom.xml).

All outputs go to build/android-libs/target (TARGET):
1. Unpacks the AARs that Maven copied to TARGET/android-deps and their classes, with the plain
   jars beside them, into TARGET/classes: the android-libs module's own classes, which the app's
   module depends on. The test-only AARs are merged into TARGET/android-test-libs.jar.
2. Links src/main/res with the AARs' resources through Debian's aapt against API 29's
   framework-res.apk: one R.java per package in TARGET/generated-sources/r and the resource APK
   TARGET/resources.ap_ that Robolectric loads (configured in TARGET/generated-test-config).
3. Copies src/main/java and stubs/java, less the files named in left-out.txt, to
   TARGET/included-sources, which the compilers read.
4. Compiles the JNI stand-ins in stubs/native into TARGET/native (on the tests' library path)
   and makes the stand-in servers' certificate, TARGET/standin.p12.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "build/android-libs/target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.telsara.app"
LSTAR_ID = 0x01010647


def newest(paths):
    times = [os.path.getmtime(p) for p in paths if os.path.exists(p)]
    return max(times) if times else 0


def tree_files(top):
    for folder, _, names in os.walk(top):
        for name in names:
            yield os.path.join(folder, name)


def unpack_aars(deps_dir, out_dir):
    """Unzips each AAR once; returns (jars, [(package, res dir)])."""
    jars, resources = [], []
    if not os.path.isdir(deps_dir):
        return jars, resources
    for name in sorted(os.listdir(deps_dir)):
        path = os.path.join(deps_dir, name)
        if name.endswith(".jar"):
            jars.append(path)
            continue
        if not name.endswith(".aar"):
            continue
        dest = os.path.join(out_dir, name[:-4])
        if not os.path.isdir(dest) or os.path.getmtime(dest) < os.path.getmtime(path):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(path) as aar:
                aar.extractall(dest)
        libs = os.path.join(dest, "libs")
        for jar in [os.path.join(dest, "classes.jar")] + (
                sorted(os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar"))
                if os.path.isdir(libs) else []):
            if os.path.exists(jar):
                jars.append(jar)
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and any(tree_files(res)):
            resources.append((package, res))
    return jars, resources


def unpack_jars(jars, out):
    stamp = os.path.join(out, ".unpacked")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= newest(jars):
        return
    shutil.rmtree(out, ignore_errors=True)
    seen = set()
    for jar in jars:
        with zipfile.ZipFile(jar) as part:
            for name in part.namelist():
                if name in seen or name.endswith("/") or name.endswith("module-info.class") \
                        or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", name):
                    continue
                seen.add(name)
                part.extract(name, out)
    open(stamp, "w").close()


def merge_jars(jars, out):
    if os.path.exists(out) and os.path.getmtime(out) >= newest(jars):
        return
    seen = set()
    tmp = out + ".tmp"
    with zipfile.ZipFile(tmp, "w", zipfile.ZIP_DEFLATED) as merged:
        for jar in jars:
            with zipfile.ZipFile(jar) as part:
                for entry in part.infolist():
                    name = entry.filename
                    if name in seen or name.endswith("/") or name.endswith("module-info.class") \
                            or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", name):
                        continue
                    seen.add(name)
                    merged.writestr(entry, part.read(name))
    os.replace(tmp, out)


def rewrite_values(text, macros):
    """The rewrites that Debian's aapt (v0.2) needs in library resources."""
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*>\s*</id>', r"\1/>", text)
    text = re.sub(r"<macro\s+name=\"[^\"]*\"\s*>[^<]*</macro>", "", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(match):
        body = re.sub(r'(<attr\s+(?:format="[^"]*"\s+)?name="android:[^"]+")(?:\s+format="[^"]*")?',
                      lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(1)), match.group(0))
        return re.sub(r'<attr\s+name="android:lStar"\s*/>', "", body)
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    return text


def copy_library_resources(resources, out_dir):
    """Copies each library's res with the rewrites; returns the res dirs and every id seen."""
    macros = {}
    for _, res in resources:
        for path in tree_files(res):
            if path.endswith(".xml") and os.sep + "values" in path:
                for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>',
                                     open(path, encoding="utf-8").read()):
                    macros[m.group(1)] = m.group(2).strip()
    ids = set()
    dirs = []
    shutil.rmtree(out_dir, ignore_errors=True)
    for index, (package, res) in enumerate(resources):
        dest_res = os.path.join(out_dir, "%02d-%s" % (index, package))
        for folder in sorted(os.listdir(res)):
            version = re.search(r"-v(\d+)(?:-|$)", folder)
            if version and int(version.group(1)) >= 30:
                continue
            for name in os.listdir(os.path.join(res, folder)):
                src = os.path.join(res, folder, name)
                dest = os.path.join(dest_res, folder, name)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                if not name.endswith(".xml"):
                    shutil.copyfile(src, dest)
                    continue
                text = open(src, encoding="utf-8").read()
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                if folder.startswith("values"):
                    text = rewrite_values(text, macros)
                ids.update(re.findall(r"@\+?id/([A-Za-z0-9_]+)", text))
                open(dest, "w", encoding="utf-8").write(text)
        dirs.append(dest_res)
    return dirs, ids


def app_ids(res_dir):
    ids = set()
    if os.path.isdir(res_dir):
        for path in tree_files(res_dir):
            if path.endswith(".xml"):
                ids.update(re.findall(r"@\+?id/([A-Za-z0-9_]+)",
                                      open(path, encoding="utf-8").read()))
    return ids


def add_lstar(r_java):
    """Puts android:lStar (API 31, which API 29's framework lacks) back into ColorStateListItem."""
    text = open(r_java, encoding="utf-8").read()
    match = re.search(r"(public static final int\[\] ColorStateListItem\s*=\s*\{)([^}]*)(\};)", text)
    if not match or "ColorStateListItem_android_lStar" in text:
        return
    values = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", match.group(2))]
    old_names = {}
    for m in re.finditer(r"public static (?:final )?int ColorStateListItem_(\w+)\s*=\s*(\d+);", text):
        old_names[m.group(1)] = int(m.group(2))
    by_index = {index: name for name, index in old_names.items()}
    values_named = [(value, by_index[i]) for i, value in enumerate(values)]
    values_named.append((LSTAR_ID, "android_lStar"))
    values_named.sort()
    array = ", ".join("0x%08x" % v for v, _ in values_named)
    text = text[:match.start()] + match.group(1) + array + match.group(3) + text[match.end():]
    for index, (_, name) in enumerate(values_named):
        if name in old_names:
            text = re.sub(r"(public static (?:final )?int ColorStateListItem_%s\s*=\s*)\d+;" % name,
                          r"\g<1>%d;" % index, text)
    declaration = re.search(r"(\s*)public static (final )?int ColorStateListItem_\w+\s*=", text)
    text = text[:declaration.start()] + "%spublic static %sint ColorStateListItem_android_lStar=%d;" % (
        declaration.group(1), declaration.group(2) or "",
        [n for _, n in values_named].index("android_lStar")) + text[declaration.start():]
    open(r_java, "w", encoding="utf-8").write(text)


def link_resources(lib_resources):
    manifest = os.path.join(ROOT, "src/main/AndroidManifest.xml")
    app_res = os.path.join(ROOT, "src/main/res")
    gen = os.path.join(TARGET, "generated-sources/r")
    apk = os.path.join(TARGET, "resources.ap_")
    inputs = [manifest, os.path.abspath(__file__)] + list(tree_files(app_res)) + \
        [res for _, res in lib_resources]
    if os.path.exists(apk) and os.path.getmtime(apk) >= newest(inputs):
        return apk
    lib_dirs, ids = copy_library_resources(lib_resources, os.path.join(TARGET, "aar-res"))
    ids |= app_ids(app_res)
    ids_dir = os.path.join(TARGET, "aar-res/ids/values")
    os.makedirs(ids_dir)
    with open(os.path.join(ids_dir, "ids.xml"), "w", encoding="utf-8") as out:
        out.write("<resources>\n%s</resources>\n" % "".join(
            '    <item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages = sorted({package for package, _ in lib_resources})
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest]
    if os.path.isdir(app_res):
        command += ["-S", app_res]
    for folder in lib_dirs + [os.path.dirname(ids_dir)]:
        command += ["-S", folder]
    command += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(packages), "-F", apk]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    for path in tree_files(gen):
        if path.endswith("R.java"):
            add_lstar(path)
    return apk


def write_test_config(apk):
    folder = os.path.join(TARGET, "generated-test-config/com/android/tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w", encoding="utf-8") as out:
        out.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        out.write("android_resource_apk=%s\n" % apk)
        out.write("android_custom_package=%s\n" % PACKAGE)


def left_out():
    """left-out.txt: one source path a line, then its reason; '#' starts a comment line."""
    paths = set()
    for line in open(os.path.join(ROOT, "left-out.txt"), encoding="utf-8"):
        line = line.strip()
        if line and not line.startswith("#"):
            paths.add(line.split()[0])
    return paths


def copy_sources():
    out = os.path.join(TARGET, "included-sources")
    shutil.rmtree(out, ignore_errors=True)
    # BUILD_ALL=1 takes every file, to see all of the compilers' errors at once.
    skip = set() if os.environ.get("BUILD_ALL") == "1" else left_out()
    for top in ("src/main/java", "stubs/java"):
        base = os.path.join(ROOT, top)
        if not os.path.isdir(base):
            continue
        for path in tree_files(base):
            relative = os.path.relpath(path, ROOT)
            if relative in skip:
                continue
            dest = os.path.join(out, os.path.relpath(path, base))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(path, dest)


def build_native_stubs():
    """Compiles each stubs/native/<name>.c into TARGET/native/lib<name>.so for java.library.path."""
    source_dir = os.path.join(ROOT, "stubs/native")
    out_dir = os.path.join(TARGET, "native")
    os.makedirs(out_dir, exist_ok=True)
    java_home = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(
        os.path.realpath(shutil.which("javac"))))
    for name in sorted(os.listdir(source_dir)) if os.path.isdir(source_dir) else []:
        if not name.endswith(".c"):
            continue
        source = os.path.join(source_dir, name)
        library = os.path.join(out_dir, "lib%s.so" % name[:-2])
        if os.path.exists(library) and os.path.getmtime(library) >= os.path.getmtime(source):
            continue
        subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I", os.path.join(java_home, "include"),
                        "-I", os.path.join(java_home, "include/linux"), "-o", library, source],
                       check=True)


def build_standin_keystore():
    """A self-signed certificate for the stand-in servers, naming every host of stubs/server/hosts;
    the tests' JVM trusts it (javax.net.ssl.trustStore) and the stand-in server serves it."""
    hosts = os.path.join(ROOT, "stubs/server/hosts")
    store = os.path.join(TARGET, "standin.p12")
    if os.path.exists(store) and os.path.getmtime(store) >= os.path.getmtime(hosts):
        return
    names = sorted({n for line in open(hosts, encoding="utf-8") for n in line.split()[1:]})
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-genkeypair", "-keystore", store, "-storetype", "PKCS12",
                    "-storepass", "changeit", "-keypass", "changeit", "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-in",
                    "-ext", "SAN=" + ",".join("dns:" + n for n in names)],
                   check=True, capture_output=True)


def main():
    jars, resources = unpack_aars(os.path.join(TARGET, "android-deps"), os.path.join(TARGET, "aars"))
    unpack_jars(jars, os.path.join(TARGET, "classes"))
    test_jars, _ = unpack_aars(os.path.join(TARGET, "android-test-deps"), os.path.join(TARGET, "aars"))
    merge_jars(test_jars, os.path.join(TARGET, "android-test-libs.jar"))
    write_test_config(link_resources(resources))
    copy_sources()
    build_native_stubs()
    build_standin_keystore()


if __name__ == "__main__":
    main()
