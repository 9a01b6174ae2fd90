"""The R step: Debian's aapt makes the app's R class and the resources APK that Robolectric loads,
from res/, the manifest, assets and the AARs' res/ folders. The other R packages (those the code
imports and each library's own) get R classes whose inner classes extend the app's, so that every
package sees the same ids. Usage: aapt.py SRC_MAIN AAR_RES TARGET"""
import pathlib, re, subprocess, sys

main, aars, target = (pathlib.Path(a) for a in sys.argv[1:4])
out = target / "generated-sources" / "r"
out.mkdir(parents=True, exist_ok=True)
args = ["-A", str(main / "assets")] if (main / "assets").is_dir() else []
packages = ["com.zendelix.showcase", "com.zendelix.skyline", "com.zendelix.sdk", "com.zendelix.navigation",
            "com.zendelix.wearcommunication", "app.location", "resources", "com.huawei.wearengine"]
for aar in sorted(aars.iterdir()):
    if (aar / "res").is_dir():
        args += ["-S", str(aar / "res")]
        packages.append((aar / "package").read_text().strip())
run = subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", str(main / "AndroidManifest.xml"), "-S", str(main / "res"), *args,
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", str(out), "-F", str(target / "resources.ap_")], stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
print("".join(line for line in run.stdout.splitlines(True) if "nothing matches overlay" not in line), end="")
if run.returncode:
    sys.exit(run.returncode)

r = out / "com" / "zendelix" / "gozo" / "R.java"
text = re.sub(r"/\*.*?\*/\s*", "", r.read_text(), flags=re.S)
text = text.replace("public static final class", "public static class")
# fix-res.py leaves android:lStar out: its index is the library's own lStar.
text = re.sub(r"(public static final int ColorStateListItem_lStar = (\d+);)",
              r"\1 public static final int ColorStateListItem_android_lStar = \2;", text)
r.write_text(text)
classes = re.findall(r"public static class (\w+) \{", text)
for package in packages:
    folder = out.joinpath(*package.split("."))
    folder.mkdir(parents=True, exist_ok=True)
    body = "".join(f"    public static final class {c} extends com.zendelix.gozo.R.{c} {{}}\n" for c in classes)
    (folder / "R.java").write_text(f"package {package};\n\npublic final class R {{\n{body}}}\n")
