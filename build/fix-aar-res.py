"""Copies an AAR's res/ for Debian's aapt (Android 10): writes aapt2's <id name=".."/> in aapt's
<item type="id" .../> form, drops an attr that a declare-styleable names twice or gives an
android: attr a format, declares the ids that a layout reads before it creates them, and names
the support library's views by their AndroidX classes (as the classes are rewritten)."""
import os, re, shutil, sys

src, dst = sys.argv[1], sys.argv[2]
shutil.rmtree(dst, ignore_errors=True)
shutil.copytree(src, dst)
SUPPORT_VIEWS = {"android.support.v4.view.ViewPager": "androidx.viewpager.widget.ViewPager",
                 "android.support.v7.widget.CardView": "androidx.cardview.widget.CardView"}
for folder in os.listdir(dst):
    if folder.startswith("layout"):
        for name in os.listdir(os.path.join(dst, folder)):
            path = os.path.join(dst, folder, name)
            text = open(path, encoding="utf-8").read()
            for old, new in SUPPORT_VIEWS.items():
                text = text.replace(old, new)
            open(path, "w", encoding="utf-8").write(text)
    if not folder.startswith("values"):
        continue
    for name in os.listdir(os.path.join(dst, folder)):
        path = os.path.join(dst, folder, name)
        text = open(path, encoding="utf-8").read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)

        def dedupe(match):
            seen, out = set(), []
            for line in match.group(0).split("\n"):
                attr = re.search(r'<attr name="([^"]+)"\s*/>', line)
                if attr and attr.group(1) in seen:
                    continue
                if attr:
                    seen.add(attr.group(1))
                out.append(line)
            return "\n".join(out)

        text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", dedupe, text, flags=re.S)
        open(path, "w", encoding="utf-8").write(text)

declared, used = set(), set()
for root, _, files in os.walk(dst):
    for name in files:
        if name.endswith(".xml"):
            text = open(os.path.join(root, name), encoding="utf-8").read()
            declared.update(re.findall(r'<item[^>]*type="id"[^>]*name="([^"]+)"', text))
            declared.update(re.findall(r'<item[^>]*name="([^"]+)"[^>]*type="id"', text))
            used.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', text))
missing = sorted(used - declared)
if missing:
    os.makedirs(os.path.join(dst, "values"), exist_ok=True)
    with open(os.path.join(dst, "values", "aapt_ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in missing) + "</resources>\n")
