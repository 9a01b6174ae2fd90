"""Rewrites an AAR's res/ folder into the forms Debian's aapt (v1) reads: <id> tags become
<item type="id">, percentage dimens fractions, <macro> values are put in place of their @macro/ references, and framework
attributes lose the format that a declare-styleable gives them again; the folders for API 30 and
later, which name framework resources that Debian's framework-res lacks, are left out, and so is
android:lStar (aapt.sh points its styleable index at the library's own lStar). Usage: fix-res.py RES_DIR"""
import pathlib, re, shutil, sys

res = pathlib.Path(sys.argv[1])
for folder in res.iterdir():
    if re.search(r"-v(3\d)$", folder.name):
        shutil.rmtree(folder)
files = [p for p in res.rglob("*.xml")]
macros, fractions = {}, set()
for p in files:
    text = p.read_text(encoding="utf-8")
    fractions.update(re.findall(r'<dimen name="([^"]+)">[0-9.]+%</dimen>', text))
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[name] = value.strip()
for p in files:
    text = original = p.read_text(encoding="utf-8")
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
    text = re.sub(r'@dimen/([A-Za-z0-9_]+)', lambda m: ("@fraction/" if m.group(1) in fractions else "@dimen/") + m.group(1), text)
    text = text.replace('<attr name="android:lStar"/>', "")
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
    if text != original:
        p.write_text(text, encoding="utf-8")
