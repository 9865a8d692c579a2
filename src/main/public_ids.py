#!/usr/bin/env python3
"""Writes <res>/values/public.xml so that aapt gives each shipped resource the id that R.java holds.

Usage: public_ids.py R.java res_dir
Only resources that res_dir defines are listed (aapt refuses a public id for an undefined one).
"""
import os, re, sys
import xml.etree.ElementTree as ET

r_java, res = sys.argv[1], sys.argv[2]
ids = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"static final int (\w+) = (0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

defined = {}  # (type, R field name) -> resource name as written in res
VALUE_TYPES = {"string-array": "array", "integer-array": "array", "array": "array", "plurals": "plurals"}
for d in sorted(os.listdir(res)):
    rtype = d.split("-")[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        path = os.path.join(res, d, f)
        if rtype != "values":
            name = f.split(".")[0]
            defined[(rtype, name)] = name
        if not f.endswith(".xml"):
            continue
        text = open(path, encoding="utf-8").read()
        for i in re.findall(r'"@\+id/(\w+)"', text):
            defined[("id", i)] = i
        if rtype != "values":
            continue
        for el in ET.parse(path).getroot():
            name = el.get("name")
            if not name:
                continue
            t = VALUE_TYPES.get(el.tag, el.get("type") if el.tag == "item" else el.tag)
            if t == "declare-styleable":
                for a in el:
                    if a.tag == "attr" and ":" not in a.get("name"):
                        defined[("attr", a.get("name"))] = a.get("name")
                continue
            defined[(t, name.replace(".", "_"))] = name

os.makedirs(os.path.join(res, "values"), exist_ok=True)
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    # An id made only by "@+id/x" in a layout must be declared as a resource for aapt to pin it.
    for (t, field), name in sorted(defined.items()):
        if t == "id" and (t, field) in ids:
            out.write('    <item type="id" name="%s" />\n' % name)
    for (t, field), name in sorted(defined.items()):
        if (t, field) in ids:
            out.write('    <public type="%s" name="%s" id="%s" />\n' % (t, name, ids[(t, field)]))
    out.write("</resources>\n")
