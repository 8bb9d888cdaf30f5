#!/usr/bin/env python3
"""Android build step that Maven runs in generate-sources (see pom.xml).

Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes)
and target/test-aars (into target/test-classes), rewrites copies of their resources into the form
that Debian's aapt v1 reads, compiles them with src/main/res into target/resources.ap_, writes an R
class for every library package and the test_config.properties that tells Robolectric where the
resources and the manifest are.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "tr.jalvodex.toganlivetranslate"


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with z.open(name) as f, zipfile.ZipFile(f) as jar:
                for entry in jar.namelist():
                    if not entry.endswith("/") and not entry.startswith("META-INF/MANIFEST"):
                        jar.extract(entry, out)


def inline_macros(res):
    macros = {}
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        found = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
        if found:
            macros.update(found)
            open(path, "w", encoding="utf-8").write(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text))
    return macros


def rewrite(res, macros):
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        values = os.path.basename(os.path.dirname(path)).startswith("values")
        text = original = open(path, encoding="utf-8").read()
        if macros:
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
        text = re.sub(r"@android:color/system_\w+", "#FF808080", text)
        if values:
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr ([^>]*?)\s*format="[^"]*"([^>]*name="android:)', r"<attr \1\2", text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
            text = re.sub(r'<item name="android:lStar">[^<]*</item>', "", text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        else:
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            open(path, "w", encoding="utf-8").write(text)


def main():
    classes = os.path.join(TARGET, "classes")
    resource_dirs = [os.path.join(BASE, "src", "main", "res")]
    packages = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        unpack_classes(aar, classes)
        out = os.path.join(TARGET, "aar", name)
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out, [n for n in z.namelist() if n.startswith("res/") or n == "AndroidManifest.xml"])
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = os.path.join(out, "res")
        if os.path.isdir(res):
            rewrite(res, inline_macros(res))
            resource_dirs.append(res)
    for aar in glob.glob(os.path.join(TARGET, "test-aars", "*.aar")):
        unpack_classes(aar, os.path.join(TARGET, "test-classes"))

    generated = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    apk = os.path.join(TARGET, "resources.ap_")
    manifest = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", FRAMEWORK, "-F", apk, "-J", generated,
               "--extra-packages", ":".join(sorted(set(packages)))]
    for res in resource_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)
    # src/main/java holds the app's own R with its fixed ids; aapt's copy of it is not compiled.
    os.remove(os.path.join(generated, *APP_PACKAGE.split("."), "R.java"))

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
