#!/usr/bin/env python3
"""Dev-time helper, not run by the build: expands tools/deps.txt into android-deps.pom.xml.
Resolves like Gradle (highest version wins; BOM versions and Gradle-module-metadata
constraints, e.g. all androidx.lifecycle alike, raise versions), because Maven alone picks
'nearest' versions, fails on androidx's [x] ranges and asks for .jar files of AAR-only
artifacts. Every entry gets its real type and all transitive dependencies excluded."""
import json, os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
HERE, M2, NS = os.path.dirname(os.path.abspath(__file__)), os.path.expanduser('~/.m2/repository'), '{http://maven.apache.org/POM/4.0.0}'
EXCL = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
missing, poms = set(), {}

def vkey(v):  # 1.2.10 > 1.2.9 > 1.2.9-rc01 > 1.2.9-beta02 > 1.2.9-alpha01
    out = []
    for p in re.split(r'[.\-]', v):
        m = re.match(r'(\d*)([a-z]*)(\d*)', p.lower())
        out.append((int(m.group(1) or 0), {'alpha': -3, 'beta': -2, 'rc': -1}.get(m.group(2), 1 if m.group(2) else 0), int(m.group(3) or 0)))
    return out + [(0, 0, 0)] * (10 - len(out))

def path(g, a, v, ext): return f'{M2}/{g.replace(".", "/")}/{a}/{v}/{a}-{v}.{ext}'

def fetch(gavs, ext):  # one mvn run downloads many pom/module files; what is still absent is not served
    gavs = sorted({x for x in gavs if (x, ext) not in missing and not os.path.exists(path(*x, ext))})
    if not gavs: return
    with tempfile.TemporaryDirectory() as d:
        deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{ext}</type>{EXCL}</dependency>' for g, a, v in gavs)
        open(f'{d}/pom.xml', 'w').write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
                                        f'<artifactId>x</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
        subprocess.run(['mvn', '-B', '-q', 'dependency:resolve'], cwd=d, capture_output=True)
    absent = [x for x in gavs if not os.path.exists(path(*x, ext))]
    if len(gavs) > 1 and absent: return [fetch([x], ext) for x in absent] and None  # one absent file fails the whole run
    missing.update((x, ext) for x in absent)

def txt(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None

def pom(g, a, v):
    if (g, a, v) in poms: return poms[g, a, v]
    fetch([(g, a, v)], 'pom')
    if not os.path.exists(path(g, a, v, 'pom')):  # fatal only if this version is the one selected
        poms[g, a, v] = {'packaging': 'MISSING', 'deps': [], 'props': {}, 'dm': {}}
        return poms[g, a, v]
    root, props, dm = ET.parse(path(g, a, v, 'pom')).getroot(), {}, {}
    par = root.find(NS + 'parent')
    if par is not None:
        pp = pom(txt(par, 'groupId'), txt(par, 'artifactId'), txt(par, 'version'))
        props.update(pp['props']); dm.update(pp['dm'])
    props.update({'project.version': v, 'project.groupId': g, 'version': v, 'pom.version': v})
    for c in root.find(NS + 'properties') or []: props[c.tag.replace(NS, '')] = (c.text or '').strip()
    def interp(s):
        for _ in range(5): s = s and re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
        return s
    for d in root.findall(f'{NS}dependencyManagement/{NS}dependencies/{NS}dependency'):
        dm[interp(txt(d, 'groupId')), txt(d, 'artifactId')] = interp(txt(d, 'version'))
    deps = []
    for d in root.findall(f'{NS}dependencies/{NS}dependency'):
        if (txt(d, 'scope') or 'compile') not in ('compile', 'runtime') or txt(d, 'optional') == 'true': continue
        dg, da = interp(txt(d, 'groupId')), interp(txt(d, 'artifactId'))
        dv = interp(txt(d, 'version')) or dm.get((dg, da))
        if dv and dv != 'unspecified': deps.append((dg, da, dv.strip('[]()').split(',')[0]))
    poms[g, a, v] = {'packaging': txt(root, 'packaging') or 'jar', 'deps': deps, 'props': props, 'dm': dm}
    return poms[g, a, v]

def constraints(g, a, v):  # Gradle module metadata: androidx aligns library groups this way
    p = path(g, a, v, 'module')
    if not os.path.exists(p): return []
    return [(c['group'], c['module'], (c['version'].get('strictly') or c['version']['requires']).strip('[]()').split(',')[0])
            for var in json.load(open(p)).get('variants', []) for c in var.get('dependencyConstraints', []) if c.get('version')]

roots, boms, pins = [], {}, {}
for line in open(os.path.join(HERE, 'deps.txt')):
    w = line.split('#')[0].split()
    if not w: continue
    g, a, v = w[0].split(':')
    if 'bom' in w: boms.update(pom(g, a, v)['dm'])
    else: roots.append(((g, a), v, 'test' if 'test' in w else 'compile', 'keep' in w))
    if 'pin' in w: pins[g, a] = v
keep, sel = {ga for ga, v, s, k in roots if k}, {}
for _ in range(50):  # re-walk the graph with the selected versions until nothing changes
    req, scope, depth, emit, seen = {}, {}, {}, set(), set()
    level, n = [(ga, v, s, not k) for ga, v, s, k in roots], 0
    while level:
        fetch([(*ga, sel.get(ga, v)) for ga, v, s, e in level], 'pom')
        fetch([(*ga, sel.get(ga, v)) for ga, v, s, e in level], 'module')
        nxt = []
        for ga, v, s, e in level:
            req.setdefault(ga, set()).add(v)
            v = sel.get(ga, v)
            depth.setdefault(ga, n)
            scope[ga] = 'compile' if 'compile' in (s, scope.get(ga)) else 'test'
            if e: emit.add(ga)  # reached without passing a 'keep' root (Maven resolves those itself)
            if (ga, v, s, e) in seen: continue
            seen.add((ga, v, s, e))
            nxt += [((dg, da), dv, s, e and ga not in keep) for dg, da, dv in pom(*ga, v)['deps']]
        level, n = nxt, n + 1
    for ga in list(req):
        for cg, ca, cv in constraints(*ga, sel.get(ga, max(req[ga], key=vkey))):
            if (cg, ca) in req: req[cg, ca].add(cv)
        if ga in boms: req[ga].add(boms[ga])
    new = {ga: pins.get(ga) or max(vs, key=vkey) for ga, vs in req.items()}
    if new == sel: break
    sel = new
else: sys.exit('versions do not settle')

lines = []
for ga in sorted(emit | keep, key=lambda x: (scope[x] != 'compile', depth[x], x)):  # dependents first: aapt -S order
    g, a = ga
    pk = pom(g, a, sel[ga])['packaging']
    if pk == 'MISSING': sys.exit(f'not served: {g}:{a}:{sel[ga]}')
    if pk == 'pom' or (g, a + '-android') in sel or (g, a + '-jvm') in sel: continue  # empty Kotlin-multiplatform root
    t = 'aar' if pk == 'aar' else 'jar'
    lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{sel[ga]}</version>'
                 + (f'<type>{t}</type>' if t != 'jar' else '') + ('<scope>test</scope>' if scope[ga] == 'test' else '')
                 + ('' if ga in keep else EXCL) + '</dependency>')
    print(f'{g}:{a}:{sel[ga]}:{t}:{scope[ga]}')
open(os.path.join(HERE, '..', 'android-deps.pom.xml'), 'w').write(
    '<?xml version="1.0" encoding="UTF-8"?>\n<!-- GENERATED by tools/closure.py from tools/deps.txt; do not edit -->\n'
    '<project xmlns="http://maven.apache.org/POM/4.0.0">\n  <modelVersion>4.0.0</modelVersion>\n  <groupId>de.telbevex.android</groupId>\n'
    '  <artifactId>android-deps</artifactId>\n  <version>1</version>\n  <packaging>pom</packaging>\n  <dependencies>\n'
    + '\n'.join(lines) + '\n  </dependencies>\n</project>\n')
print(f'{len(lines)} dependencies written to android-deps.pom.xml', file=sys.stderr)
