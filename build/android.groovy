// What Maven has no plugin for; run by gmavenplus in generate-sources (bound: project, log).
// 1. each dependency of type aar is unpacked to target/aar/; its classes.jar (+ libs/*.jar)
//    replaces the .aar on Maven's class paths, scope kept (Maven puts no AAR on a class path)
// 2. aapt (v1, Debian) compiles src/main/res + the AARs' res/ into target/aapt/resources.ap_
//    and R.java of the app; R.java of each library package is written from its R.txt
// 3. com/android/tools/test_config.properties tells Robolectric where they are
// 0. src/main/java less the files the pom lists (leftOut) is copied to target/src-build,
//    which kotlinc and javac compile together with stubs/
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def frameworkRes = new File('/usr/share/android-framework-res/framework-res.apk')   // API 29
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def assets = new File(project.basedir, 'src/main/assets')
def appPackage = (manifest.text =~ /package="([^"]+)"/)[0][1]
def run = { List cmd -> def p = cmd*.toString().execute(); def out = new StringBuffer(); p.waitForProcessOutput(out, out); [p.exitValue(), out.toString()] }

// ---- 0. the sources to build ----
def javaRoot = new File(project.basedir, 'src/main/java')
def skip = (project.properties['leftOut'] ?: '').split(/\s+/).findAll() as Set
def srcBuild = new File(target, 'src-build'); srcBuild.deleteDir()
javaRoot.eachFileRecurse { f ->
    def rel = f.path.substring(javaRoot.path.length() + 1).replace(File.separator, '/')
    if (f.directory || rel in skip) return
    def o = new File(srcBuild, rel); o.parentFile.mkdirs(); o.bytes = f.bytes
}
project.compileSourceRoots.remove(javaRoot.path)
[srcBuild, new File(project.basedir, 'stubs')].each { if (it.isDirectory()) project.addCompileSourceRoot(it.path) }
log.info("android: ${skip.size()} source files left out of this build")

// ---- 1. AARs onto the class path ----
def onClassPath = new DefaultArtifactHandler('aar')
onClassPath.addedToClasspath = true
onClassPath.language = 'java'
def aars = [], extraJars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists()) {
        dir.deleteDir()
        new ZipFile(a.file).withCloseable { z -> z.entries().findAll { !it.directory }.each { e ->
            def f = new File(dir, e.name); f.parentFile.mkdirs(); f.withOutputStream { it << z.getInputStream(e) } } }
        stamp.text = a.file.path
    }
    aars << [artifact: a, dir: dir]
    if (!new File(dir, 'classes.jar').exists()) return    // stub .aar of a Kotlin-multiplatform root module
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = onClassPath
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def x = new DefaultArtifact(a.groupId, a.artifactId, a.version, a.scope, 'jar', 'libs-' + (j.name - '.jar'), onClassPath)
        x.file = j
        extraJars << x
    }
}
if (extraJars) project.resolvedArtifacts = new LinkedHashSet(project.artifacts + extraJars)
log.info("android: ${aars.size()} AARs on the class path, +${extraJars.size()} jars from their libs/")

// ---- 2. resources ----
def aaptDir = new File(target, 'aapt'); aaptDir.mkdirs()
def genDir = new File(target, 'generated-sources/aapt')
def resRoot = new File(target, 'aar-res'); resRoot.deleteDir()
def attrList = new File(aaptDir, 'framework-attrs.txt')      // public android:attr names of API 29
if (!attrList.exists()) attrList.text = (run(['aapt', 'dump', 'resources', frameworkRes])[1] =~
        /spec resource 0x0101\w+ android:attr\/(\w+): flags=0x40000000/).collect { it[1] }.join('\n')
def knownAttrs = attrList.readLines() as Set

// copy each AAR's res/, rewriting for aapt v1: <id name="x"/> (aapt2 only) -> <item type="id" name="x"/>;
// drop <attr name="android:X"/> (styleables) and <item name="android:X"> (styles) for X newer than API 29
def resDirs = [], libRtxt = [:]
aars.each { l ->
    def pkg = (new File(l.dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    def rtxt = new File(l.dir, 'R.txt')
    if (rtxt.length() > 0 && pkg != appPackage) libRtxt.computeIfAbsent(pkg) { [] } << rtxt
    def res = new File(l.dir, 'res')
    if (!res.list()) return
    def out = new File(resRoot, "${l.artifact.groupId}.${l.artifact.artifactId}")
    res.eachFileRecurse { f ->
        if (f.directory) return
        def o = new File(out, f.path.substring(res.path.length() + 1)); o.parentFile.mkdirs()
        if (!f.name.endsWith('.xml')) { o.bytes = f.bytes; return }
        def drop = { all, n -> if (n in knownAttrs) return all; log.info("android: ${o.path - resRoot.path}: dropped android:$n"); '' }
        o.setText(f.getText('UTF-8').replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr name="android:(\w+)"\s*\/>/, drop)
                .replaceAll(/(?s)<item name="android:(\w+)"\s*>.*?<\/item>/, drop), 'UTF-8')
    }
    resDirs << out
}

// aapt; a library file it still rejects (e.g. an enum value newer than API 29) is dropped, and aapt rerun
def apk = new File(aaptDir, 'resources.ap_')
def extraPackages = 'app:de.telbevex.android.app:de.telbevex.android'   // other R names the code imports
for (attempt in 1..30) {
    genDir.deleteDir(); genDir.mkdirs()
    def (rc, out) = run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--extra-packages', extraPackages, '-M', manifest, '-I', frameworkRes,
            '-J', genDir, '--output-text-symbols', aaptDir, '-F', apk, '-S', new File(project.basedir, 'src/main/res')] +
            resDirs.collectMany { ['-S', it] } + (assets.isDirectory() ? ['-A', assets] : []))
    if (rc == 0) break
    def bad = (out =~ /(?m)^(\S+?\.xml):\d+: error/).collect { it[1] }.unique().findAll { it.startsWith(resRoot.path) }
    if (!bad || attempt == 30) throw new IllegalStateException("aapt failed:\n$out")
    bad.each { log.warn("android: aapt v1 rejects ${it - resRoot.path}, dropped: " + out.readLines().find { l -> l.startsWith(it) }); new File(it).delete() }
}

// R of each library package: the symbols of its R.txt with this build's ids (aapt's R.txt);
// a styleable entry android_X that was dropped above gets android.R.attr.X back in its array
def ids = [:], id = { String key -> ids[key] }
new File(aaptDir, 'R.txt').eachLine { def m = it =~ /^int(?:\[\])? (\w+) (\w+) (.*)$/; if (m) ids[m[0][1] + ' ' + m[0][2]] = m[0][3] }
def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
def androidAttr = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
libRtxt.each { pkg, files ->
    def types = new TreeMap()
    files.each { it.eachLine { line ->
        def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) /
        if (!m) return
        def (kind, type, name) = [m[0][1], m[0][2], m[0][3]]
        def fields = types.computeIfAbsent(type) { new LinkedHashMap() }
        if (type == 'styleable' && kind == 'int[]') fields[name] = []                 // children follow
        else if (type == 'styleable') fields[fields.keySet().last()] << name
        else fields[name] = id("$type $name") ?: { log.warn("android: ${pkg}.R.${type}.${name} not in this build"); '0' }()
    } }
    def src = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    types.each { type, fields ->
        src << "  public static final class $type {\n"
        fields.each { name, v ->
            if (!(v instanceof List)) { src << "    public static int $name = $v;\n"; return }
            def arr = (id("styleable $name") =~ /0x\w+/).collect { Long.decode(it).intValue() }
            def attrOf = v.collectEntries { c -> def i = id("styleable $c"); if (i != null) return [c, arr[i as int]]
                def m = c =~ /^${name}_android_(\w+)$/                                   // e.g. lStar
                if (!m) throw new IllegalStateException("android: $pkg.R.styleable.$c is not in this build")
                [c, androidAttr.getField(m[0][1]).getInt(null)] }
            def all = (arr + attrOf.values()).unique().sort()
            src << "    public static final int[] $name = { ${all.collect { String.format('0x%08x', it) }.join(', ')} };\n"
            attrOf.each { c, a -> src << "    public static int $c = ${all.indexOf(a)};\n" }
        }
        src << "  }\n"
    }
    def out = new File(genDir, pkg.replace('.', '/') + '/R.java'); out.parentFile.mkdirs(); out.text = src.append('}\n').toString()
}
project.addCompileSourceRoot(genDir.path)
log.info("android: resources compiled, R for $appPackage and ${libRtxt.size()} library packages")

// ---- 3. Robolectric: binary resources + manifest (AGP writes the same file) ----
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props.android_merged_manifest = manifest.path
props.android_resource_apk = apk.path
props.android_custom_package = appPackage
if (assets.isDirectory()) props.android_merged_assets = assets.path
cfg.withWriter { props.store(it, null) }
