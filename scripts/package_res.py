#!/usr/bin/env python3
"""Packages src/main/res, src/main/assets and the manifest with Debian's aapt into target/doorbell.ap_.

Every resource that res/ holds keeps the id that the given R.java names: the script copies res/
to target/res and writes values/public.xml there, pinning each resource (and every R.id, declared
as an id item) to its number, so the given R classes stay right."""
import os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src_res = os.path.join(root, "src/main/res")
target = sys.argv[1] if len(sys.argv) > 1 else os.path.join(root, "target")
out_res = os.path.join(target, "res")
framework = "/usr/share/android-framework-res/framework-res.apk"

# ids from the given R.java: {type: {name: id}}
r_java = open(os.path.join(root, "src/main/java/com/welbefen/dy/doorbell/R.java"), encoding="utf-8").read()
ids = {}
for block in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", r_java, re.S):
    if block.group(1) == "styleable":
        continue
    ids[block.group(1)] = {m.group(1): int(m.group(2))
                           for m in re.finditer(r"public static final int (\w+) = (\d+);", block.group(2))}

shutil.rmtree(out_res, ignore_errors=True)
shutil.copytree(src_res, out_res)

# what res/ holds
present = {t: set() for t in ids}
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
              "array": "array", "string-array": "array", "integer-array": "array"}
for d in os.listdir(out_res):
    kind = d.split("-")[0]
    folder = os.path.join(out_res, d)
    for f in os.listdir(folder):
        if kind == "values":
            for el in ET.parse(os.path.join(folder, f)).getroot().iter():
                t = el.get("type") if el.tag == "item" and el.get("type") else VALUE_TAGS.get(el.tag)
                if t and el.get("name") and not el.get("name").startswith("android:"):
                    present.setdefault(t, set()).add(el.get("name"))
        else:
            present.setdefault(kind, set()).add(f.split(".")[0])

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for name in sorted(ids.get("id", {})):
    if name not in present.get("id", set()):
        lines.append(f'    <item type="id" name="{name}"/>')
for t, names in sorted(ids.items()):
    for name, value in sorted(names.items(), key=lambda kv: kv[1]):
        if t == "id" or name in present.get(t, set()):
            lines.append(f'    <public type="{t}" name="{name}" id="0x{value:08x}"/>')
lines.append("</resources>")
with open(os.path.join(out_res, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("\n".join(lines) + "\n")

cmd = ["aapt", "package", "-f", "-M", os.path.join(root, "src/main/AndroidManifest.xml"), "-S", out_res,
       "-I", framework, "-F", os.path.join(target, "doorbell.ap_")]
assets = os.path.join(root, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
sys.exit(subprocess.call(cmd))
