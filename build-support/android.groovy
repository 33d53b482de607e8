// Run by gmavenplus in `initialize` (see pom.xml). Maven cannot put AARs on a class path, and
// the AndroidX POMs do not resolve as a plain graph, so this script:
//  1. walks the graph of every dependency declared with a *:* exclusion (highest version wins),
//  2. unzips each AAR under target/aars, points the artifact at its classes.jar (+ libs/*.jar),
//  3. runs aapt over src/main/res and the AARs' res folders: R classes for the app and every
//     library package into target/generated-sources/r, resources into target/resources.ap_,
//  4. sets test.jvm to a JDK 21+ for surefire.
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

def repo = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def remotes = project.remoteProjectRepositories
def target = new File(project.build.directory)
def base = project.basedir

def resolve = { String coords ->
    try { repo.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(coords), remotes, null)).artifact.file }
    catch (Exception e) { null }
}
def handler = { String type ->
    def h = new DefaultArtifactHandler(type)
    h.addedToClasspath = true
    h.language = 'java'
    h
}
def plain = { String v -> v.replaceAll(/^[\[(]([^,\])]*).*$/, '$1') }  // "[1.2.0]" -> "1.2.0"

// 1. The graph of the roots: g:a -> highest version.
def roots = project.dependencies.findAll { d -> d.exclusions.any { it.groupId == '*' && it.artifactId == '*' } }
Map<String, String> wanted = [:]
def newer = { String v, String than -> new ComparableVersion(v) > new ComparableVersion(than) }
def queue = roots.collect { [it.groupId, it.artifactId, it.version] }
while (queue) {
    while (queue) {
        def (g, a, v) = queue.remove(0)
        if (wanted["$g:$a"] && !newer(v, wanted["$g:$a"])) continue
        wanted["$g:$a"] = v
        def desc = repo.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact("$g:$a:$v"), remotes, null))
        desc.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }.each {
            queue << [it.artifact.groupId, it.artifact.artifactId, plain(it.artifact.version)]
        }
    }
    // AndroidX modules of one group are released together and Gradle aligns them (e.g. an old
    // lifecycle-viewmodel-savedstate breaks a new lifecycle-viewmodel): lift each androidx module
    // to its group's highest version where that version exists.
    def top = [:]
    wanted.each { k, v -> def g = k.split(':')[0]; if (!top[g] || newer(v, top[g])) top[g] = v }
    wanted.each { k, v ->
        def (g, a) = k.split(':')
        if (g.startsWith('androidx.') && newer(top[g], v) && resolve("$g:$a:pom:${top[g]}")) queue << [g, a, top[g]]
    }
}

// Merge with what Maven resolved itself (kotlin-stdlib, Robolectric, ...): highest version wins.
Map<String, Object> arts = [:]
project.artifacts.each { arts["$it.groupId:$it.artifactId:${it.classifier ?: ''}"] = it }
wanted.each { key, v ->
    def old = arts["$key:"]
    if (old && !newer(v, old.version)) {
        if (old.scope == 'test') old.scope = 'compile'  // the app needs it too
        return
    }
    def (g, a) = key.split(':')
    def pom = resolve("$g:$a:pom:$v")
    def packaging = pom ? (new XmlSlurper().parse(pom).packaging.text() ?: 'jar') : 'jar'
    if (packaging == 'pom') return                      // metadata only
    def type = packaging == 'aar' ? 'aar' : 'jar'
    def file = resolve("$g:$a:$type:$v") ?: resolve("$g:$a:${type == 'aar' ? 'jar' : 'aar'}:$v")
    if (!file) { log.warn("android.groovy: no jar or aar for $g:$a:$v"); return }
    type = file.name.endsWith('.aar') ? 'aar' : 'jar'
    def art = new MavenArtifact(g, a, v, old?.scope == 'provided' ? 'provided' : 'compile', type, null, handler(type))
    art.file = file
    arts["$key:"] = art
}

// 2. AARs: unzip, classes.jar on the class path, libs/*.jar as extra artifacts, res + package for aapt.
def resDirs = []
def packages = [] as LinkedHashSet
arts.values().findAll { it.type == 'aar' }.toList().each { art ->
    def aar = art.file.name.endsWith('.aar') ? art.file : resolve("$art.groupId:$art.artifactId:aar:$art.version")
    def dir = new File(target, "aars/$art.groupId-$art.artifactId-$art.version")
    if (!dir.isDirectory()) {
        def zip = new java.util.zip.ZipFile(aar)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { it << zip.getInputStream(e) }
        }
        zip.close()
        // aapt v1 rejects <id name="x"/> in values files
        if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def text = f.text
                def fixed = text.replaceAll(/<id(\s+name=)/, '<item type="id"$1').replace('</id>', '</item>')
                if (fixed != text) f.text = fixed
            }
        }
    }
    art.file = new File(dir, 'classes.jar')
    art.artifactHandler = handler('aar')
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def extra = new MavenArtifact(art.groupId, art.artifactId, art.version, art.scope, 'jar',
                jar.name - '.jar', handler('jar'))
        extra.file = jar
        arts["$art.groupId:$art.artifactId:$extra.classifier"] = extra
    }
    def res = new File(dir, 'res')
    if (res.list()) resDirs << res.path
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.isFile()) packages << new XmlSlurper().parse(manifest).@package.text()
}
project.resolvedArtifacts = new LinkedHashSet(arts.values())
new File(target, 'android-classpath.txt').text = arts.values().collect { "$it.id $it.scope" }.sort().join('\n') + '\n'

// 3. aapt (skipped when its output is newer than the app's resources, manifest and this build).
def exec = { List cmd ->
    def p = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) {
        throw new IllegalStateException("${cmd[0..1].join(' ')} failed:\n" +
                out.readLines().findAll { !it.contains('entry count') }.join('\n'))
    }
}
def appRes = new File(base, 'src/main/res')
def appManifest = new File(base, 'src/main/AndroidManifest.xml')
def apk = new File(target, 'resources.ap_')
def rDir = new File(target, 'generated-sources/r')
def inputs = [appManifest, new File(base, 'pom.xml'), new File(base, 'build-support/android.groovy')]
appRes.eachFileRecurse { inputs << it }
if (!apk.isFile() || !rDir.isDirectory() || inputs.any { it.lastModified() >= apk.lastModified() }) {
    // Debian's framework-res is API 29. Newer framework attributes that the AARs (lStar) and the
    // manifest use come from a tiny extra framework package, with android.R.attr's real ids.
    def newerAttrs = [lStar: ['float', '0x01010647'], dataExtractionRules: ['reference', '0x0101063e'],
                      localeConfig: ['reference', '0x0101065b']]
    def framework = '/usr/share/android-framework-res/framework-res.apk'
    if (!new File(framework).isFile() || !new File('/usr/bin/aapt').canExecute()) {
        throw new IllegalStateException("aapt and $framework are needed: apt-get install aapt android-framework-res")
    }
    def extraDir = new File(target, 'aapt/newer')
    new File(extraDir, 'res/values').mkdirs()
    new File(extraDir, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    new File(extraDir, 'res/values/attrs.xml').text = '<resources>\n' +
            newerAttrs.collect { n, f -> "<attr name=\"$n\" format=\"${f[0]}\"/>\n" }.join('') + '</resources>\n'
    new File(extraDir, 'res/values/public.xml').text = '<resources>\n' +
            newerAttrs.collect { n, f -> "<public type=\"attr\" name=\"$n\" id=\"${f[1]}\"/>\n" }.join('') + '</resources>\n'
    def newerApk = new File(target, 'aapt/newer.apk')
    exec(['aapt', 'package', '-f', '-x', '-M', "$extraDir/AndroidManifest.xml", '-S', "$extraDir/res", '-F', newerApk])
    rDir.deleteDir()
    rDir.mkdirs()
    exec(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', appManifest, '-S', appRes] +
            resDirs.collectMany { ['-S', it] } +
            ['-I', framework, '-I', newerApk, '--extra-packages', (packages - 'pl.telnenex').join(':'),
             '-J', rDir, '-F', apk])
    log.info("android.groovy: aapt made R for ${packages.size() + 1} packages and ${apk.name}")
}

// 4. A JDK 21+ for the tests: -Dtest.jvm=..., else this JDK if new enough, else the newest in /usr/lib/jvm.
def feature = { File home ->
    def release = new File(home, 'release')
    def m = release.isFile() ? (release.text =~ /JAVA_VERSION="(\d+)/) : null
    m?.find() ? m.group(1) as int : 0
}
if (!session.userProperties['test.jvm']) {
    def current = new File(System.getProperty('java.home'))
    def jdks = ([current] + (new File('/usr/lib/jvm').listFiles() ?: []).toList())
            .findAll { new File(it, 'bin/java').canExecute() && feature(it) >= 21 }
    def jdk = feature(current) >= 21 ? current : jdks.max { feature(it) }
    if (!jdk) throw new IllegalStateException('Robolectric (SDK 35) needs a JDK 21 or newer under /usr/lib/jvm')
    project.properties['test.jvm'] = new File(jdk, 'bin/java').path
}
