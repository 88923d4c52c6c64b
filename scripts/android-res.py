#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources): python3 android-res.py BASEDIR TARGET

1. Unpacks the AARs that copy-dependencies put in TARGET/aar-files (main) and TARGET/test-aar-files
   (Robolectric's): their jars go to TARGET/classes and TARGET/test-aar-classes.
2. Copies each AAR's res/ to TARGET/aar-res and rewrites what Debian's aapt (API 29) cannot read.
3. Runs aapt once: R.java for the app and every other R package, and TARGET/app-res.apk for Robolectric.
4. Puts back R.styleable.ColorStateListItem_android_lStar, which androidx.core reads (API 31 attr).
"""
import os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# R packages of the project besides the app's own (the manifest package)
PROJECT_PACKAGES = ['com.talrevex.capitalorder', 'com.talrevex.graphview', 'com.project.util',
                    'com.velrilio.capitalcertlib']
LSTAR = 0x01010647  # android.R.attr.lStar in android-all 15


def unpack(aar_dir, classes_dir):
    """Unzips each AAR's jars into classes_dir; returns {name: folder holding res/ and the manifest}."""
    out = {}
    os.makedirs(classes_dir, exist_ok=True)
    for f in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        name = f[:-4]
        dest = os.path.join(target, 'aars', name)
        out[name] = dest
        stamp = os.path.join(dest, '.unpacked-' + os.path.basename(classes_dir))
        if os.path.exists(stamp):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, f)) as z:
            for e in z.namelist():
                if e.startswith('res/') or e == 'AndroidManifest.xml':
                    z.extract(e, dest)
                elif e == 'classes.jar' or (e.startswith('libs/') and e.endswith('.jar')):
                    with zipfile.ZipFile(z.open(e)) as jar:
                        for c in jar.namelist():
                            if not c.startswith('META-INF/') and not c.endswith('/'):
                                jar.extract(c, classes_dir)
        open(stamp, 'w').close()
    return out


def rewrite(text, path, macros):
    folder = os.path.basename(os.path.dirname(path))
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r'<attr \1', text)
    text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'\s*<attr name="android:lStar"[^>]*/>', '', text)
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    if folder.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')
    return text


def api_level(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


def prepare_res(name, src):
    """Copies src/res to TARGET/aar-res/name/res with the rewrites; returns it, or None without res."""
    res = os.path.join(src, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    dest = os.path.join(target, 'aar-res', name, 'res')
    if os.path.isdir(dest):
        return dest
    macros = {}
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith('.xml'):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding='utf-8').read()):
                    macros[m.group(1)] = m.group(2).strip()
    while any('@macro/' in v for v in macros.values()):
        macros = {k: re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], v) for k, v in macros.items()}
    for folder in os.listdir(res):
        if api_level(folder) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder))
        for f in os.listdir(os.path.join(res, folder)):
            s, d = os.path.join(res, folder, f), os.path.join(dest, folder, f)
            if f.endswith('.xml'):
                open(d, 'w', encoding='utf-8').write(rewrite(open(s, encoding='utf-8').read(), s, macros))
            else:
                shutil.copyfile(s, d)
    return dest


def manifest_package(folder):
    m = re.search(r'package="([^"]+)"', open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read())
    return m.group(1)


def add_lstar(r_dir):
    """Inserts lStar into every int[] ColorStateListItem (sorted order) and shifts the indices after it."""
    for root, _, files in os.walk(r_dir):
        for f in files:
            p = os.path.join(root, f)
            text = open(p, encoding='utf-8').read()
            m = re.search(r'(public static final int\[\] ColorStateListItem = \{)([^}]*)\}', text)
            if not m or 'ColorStateListItem_android_lStar' in text:
                continue
            values = [int(v.strip(), 16) for v in m.group(2).split(',') if v.strip()]
            values.append(LSTAR)
            values.sort()
            at = values.index(LSTAR)
            text = text.replace(m.group(0), m.group(1) + ', '.join('0x%08x' % v for v in values) + ' }')
            text = re.sub(r'public static (final )?int ColorStateListItem_(\w+) = (\d+);',
                          lambda n: 'public static %sint ColorStateListItem_%s = %d;' % (
                              n.group(1) or '', n.group(2), int(n.group(3)) + (int(n.group(3)) >= at)), text)
            text = text.replace('public static final int[] ColorStateListItem = ',
                                'public static final int ColorStateListItem_android_lStar = %d;\n'
                                '        public static final int[] ColorStateListItem = ' % at)
            open(p, 'w', encoding='utf-8').write(text)


aars = unpack(os.path.join(target, 'aar-files'), os.path.join(target, 'classes'))
unpack(os.path.join(target, 'test-aar-files'), os.path.join(target, 'test-aar-classes'))
res_args, packages = [], list(PROJECT_PACKAGES)
for name, folder in aars.items():
    res = prepare_res(name, folder)
    if res:
        res_args += ['-S', res]
        packages.append(manifest_package(folder))
r_dir = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
cmd = ['aapt', 'package', '-f', '-m', '-J', r_dir, '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
       '-S', os.path.join(base, 'src/main/res')] + res_args
if os.path.isdir(os.path.join(base, 'src/main/assets')):
    cmd += ['-A', os.path.join(base, 'src/main/assets')]
cmd += ['-I', FRAMEWORK, '--auto-add-overlay', '--extra-packages', ':'.join(sorted(set(packages))),
        '-F', os.path.join(target, 'app-res.apk')]
subprocess.run(cmd, check=True)
add_lstar(r_dir)
