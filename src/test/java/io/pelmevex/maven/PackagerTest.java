/*
 * Tests a Maven packaging mojo, Packager, by building a throwaway project in a temporary folder
 * and then running execute. The project holds a jar with one class and several META-INF entries,
 * and a pom with a build section. Each test sets the packager's fields directly, as Maven would
 * inject them, and then checks what lands in target/pelmevex. PKG-INFO is parsed as YAML and
 * compared with YAML literals, so map key order is ignored but list order counts. Faults are
 * checked both by the exception execute throws and by what reached System.err.
 */
package io.pelmevex.maven;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class PackagerTest {
    /**
     * Besides app/Main.class, these are the entries the setUp jar holds, and
     * jarKeepsClassesAndDropsMetaInf requires that none of them survive into package.jar.
     */
    static final String[] DROPPED = {"META-INF/INDEX.LIST", "META-INF/x.SF", "META-INF/x.DSA",
            "META-INF/services/app.Api", "META-INF/maven/app/pom.xml"};

    /**
     * A fresh root is created before each test and deleted after it, so files written under target
     * never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Packager packager;
    /**
     * The folder where execute is expected to leave package.jar, pom.xml, PKG-INFO and
     * package.tar.gz.
     */
    File out;

    /** An app folder with a built jar and a pom, and a Packager set up as Maven sets it up. */
    @Before
    public void setUp() throws Exception {
        // The temporary root doubles as the project base directory; the request below points the
        // session at it, and the source pom is written there.
        File dir = tmp.getRoot();
        File jar = new File(tmp.newFolder("target"), "app.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // JarOutputStream writes the given manifest as META-INF/MANIFEST.MF first, so the single
        // entry expected in package.jar shows the manifest is dropped too.
        try (JarOutputStream app = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            List<String> names = new ArrayList<>(Arrays.asList(DROPPED));
            names.add("app/Main.class");
            for (String name : names) {
                app.putNextEntry(new JarEntry(name));
                // Each entry's content is "bytes of " plus its name, so a test can tell from its
                // content which entry it read.
                app.write(("bytes of " + name).getBytes(UTF_8));
            }
        }
        // The build section here is what pomLosesBuild expects to be gone from the copied pom.
        Files.write(new File(dir, "pom.xml").toPath(), ("<project><artifactId>app</artifactId>"
                + "<build><finalName>app</finalName></build></project>").getBytes(UTF_8));
        // Coordinates g:app:1 with scope compile, type jar and no classifier; its file is set to
        // the jar just built.
        DefaultArtifact artifact = new DefaultArtifact("g", "app", "1", "compile", "jar", null,
                new DefaultArtifactHandler("jar"));
        artifact.setFile(jar);
        DefaultMavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setBaseDirectory(dir);
        packager = new Packager();
        packager.project = new MavenProject();
        packager.project.setArtifact(artifact);
        // The container and repository session are null; only the request, which carries the base
        // directory, and an empty result are supplied.
        packager.session = new MavenSession(null, null, request, new DefaultMavenExecutionResult());
        // Set by default because faultsFailTheBuild shows that execute fails without an entry
        // point.
        packager.entryPoint = "app.Main";
        out = new File(dir, "target/pelmevex");
    }

    /** A configuration object with its fields set by name, as Maven sets them. */
    static <T> T make(Class<T> type, Object... fieldsAndValues) throws Exception {
        // The type needs a no-argument constructor. Arguments alternate field name and value, so
        // an odd count fails on the missing value.
        T object = type.getDeclaredConstructor().newInstance();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            // getDeclaredField finds only fields declared on the class itself, and setAccessible
            // lets private ones be set.
            Field field = type.getDeclaredField((String) fieldsAndValues[i]);
            field.setAccessible(true);
            field.set(object, fieldsAndValues[i + 1]);
        }
        return object;
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(out, name).toPath()), UTF_8);
    }

    /**
     * The generic return is an unchecked cast of what SnakeYAML builds, and it resolves plain
     * scalars by YAML 1.1 rules, so an expected 'No' must be quoted to stay a string and not
     * become false.
     */
    static <T> T yaml(String text) {
        return new Yaml().load(text);
    }

    /**
     * Runs execute itself, so a test that uses this should not call execute as well.
     */
    Map<String, Object> pkgInfo() throws Exception {
        packager.execute();
        return yaml(read("PKG-INFO"));
    }

    @Test
    public void archiveHoldsJarPomAndPkgInfo() throws Exception {
        packager.execute();
        List<String> names = new ArrayList<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(
                new GzipCompressorInputStream(new FileInputStream(new File(out, "package.tar.gz"))))) {
            // Each tar entry's bytes must equal the loose file of the same name in out, so the
            // archive packs exactly the files execute left beside it.
            for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
                names.add(e.getName());
                byte[] data = new byte[(int) e.getSize()];
                // One read is expected to fill the buffer; Math.max turns the -1 an empty entry
                // returns into 0, which matches its zero-length buffer.
                assertEquals(data.length, Math.max(0, tar.read(data)));
                assertArrayEquals(Files.readAllBytes(new File(out, e.getName()).toPath()), data);
            }
        }
        // Order is checked too: the jar, then the pom, then PKG-INFO.
        assertEquals(Arrays.asList("package.jar", "pom.xml", "PKG-INFO"), names);
    }

    @Test
    public void jarKeepsClassesAndDropsMetaInf() throws Exception {
        packager.execute();
        try (JarFile jar = new JarFile(new File(out, "package.jar"))) {
            assertEquals(Collections.singletonList("app/Main.class"), Collections.list(jar.entries())
                    .stream().map(JarEntry::getName).collect(Collectors.toList()));
            // 100 bytes are enough, since the entry holds "bytes of app/Main.class", which is 9
            // plus 14, or 23 bytes; n is the count actually read.
            byte[] data = new byte[100];
            int n = jar.getInputStream(jar.getEntry("app/Main.class")).read(data);
            assertEquals("bytes of app/Main.class", new String(data, 0, n, UTF_8));
        }
    }

    @Test
    public void pomLosesBuild() throws Exception {
        packager.execute();
        String pom = read("pom.xml");
        assertTrue(pom.contains("<artifactId>app</artifactId>"));
        // The whole text is searched, so no element or text containing "build" may remain.
        assertFalse(pom.contains("build"));
    }

    @Test
    public void descriptorBasics() throws Exception {
        packager.staticsUrl = "https://statics/app/";
        // The input groups come in as errors, hello, errors. The expected output gathers them into
        // one list per group and keeps input order within each, so missing comes before denied.
        packager.messages = Arrays.asList(make(Message.class, "group", "errors", "index", "missing", "body", "Gone"),
                make(Message.class, "group", "hello", "index", "hi", "body", "Hi"),
                make(Message.class, "group", "errors", "index", "denied", "body", "No"));
        Map<String, Object> yml = pkgInfo();
        assertEquals("app.Main", yml.get("entry-point"));
        assertEquals("https://statics/app/", yml.get("statics-url"));
        assertEquals(yaml("{errors: [{index: missing, body: Gone}, {index: denied, body: 'No'}],"
                + " hello: [{index: hi, body: Hi}]}"), yml.get("messages"));
        // With publicRootable unset, no properties key appears at all.
        assertFalse(yml.containsKey("properties"));
    }

    @Test
    public void permissions() throws Exception {
        // Expected mapping: groups become permission-groups (name to description), and each
        // permission is filed under its group's key, here notes. Requires nests app, then group,
        // then a list of permission names, so read and find merge under contacts/people in input
        // order.
        packager.permissions = make(Permissions.class,
                "groups", Arrays.asList(make(PermissionGroup.class, "name", "notes", "description", "Notes")),
                "permissions", Arrays.asList(
                        make(Permission.class, "group", "notes", "name", "read", "description", "Read"),
                        make(Permission.class, "group", "notes", "name", "write", "description", "Write")),
                "requires", Arrays.asList(
                        make(RequiredPermission.class, "app", "contacts", "group", "people", "permission", "read"),
                        make(RequiredPermission.class, "app", "contacts", "group", "people", "permission", "find"),
                        make(RequiredPermission.class, "app", "mail", "group", "inbox", "permission", "read")));
        assertEquals(yaml("{permission-groups: {notes: Notes}, notes: {read: Read, write: Write},"
                        + " requires: {contacts: {people: [read, find]}, mail: {inbox: [read]}}}"),
                pkgInfo().get("permissions"));
    }

    @Test
    public void hooks() throws Exception {
        // Items become hook and restricts become restrict, with exceptions renamed to except. The
        // second restricted hook sets no exceptions, and its expected entry has no except key.
        packager.hooks = make(Hooks.class,
                "items", Arrays.asList(make(Hook.class, "app", "contacts", "url", "/people", "type", "after",
                        "method", "GET", "handler", "app.Main")),
                "restricts", Arrays.asList(
                        make(RestrictedHook.class, "url", "/notes", "type", "before", "method", "POST",
                                "exceptions", Arrays.asList("calendar")),
                        make(RestrictedHook.class, "url", "/all", "type", "after", "method", "GET")));
        assertEquals(yaml("{hook: [{app: contacts, url: /people, type: after, method: GET, handler: app.Main}],"
                        + " restrict: [{url: /notes, type: before, method: POST, except: [calendar]},"
                        + " {url: /all, type: after, method: GET}]}"),
                pkgInfo().get("hooks"));
    }

    /**
     * Fills every common field with a one-letter value and then appends the type-specific pairs;
     * make applies them in order, so a repeated field takes its last value. The type argument is
     * the setting's scope, and property is the property type.
     */
    static Setting setting(String type, String property, Object... more) throws Exception {
        List<Object> fields = new ArrayList<>(Arrays.asList("code", "c", "name", "N", "help", "H",
                "defaultValue", "d", "validator", "v", "type", type, "property", property));
        fields.addAll(Arrays.asList(more));
        return make(Setting.class, fields.toArray());
    }

    @Test
    public void settings() throws Exception {
        packager.settings = Arrays.asList(setting("Global", "text", "textMaxLen", "40"),
                setting("Personal", "number", "numberMin", "5", "numberMax", "100"),
                setting("Global", "choices", "choicesType", "multiple", "choicesMethod", "boxes",
                        "choicesValues", new String[] {"red", "blue"}));
        // defaultValue is expected as default and textMaxLen as max_len. numberMin and numberMax,
        // given as the strings "5" and "100", are expected as the doubles 5.0 and 100.0.
        String common = "code: c, name: N, help: H, default: d, validator: v, ";
        assertEquals(yaml("[{" + common + "type: Global, property: {type: text, text: {max_len: 40}}},"
                + " {" + common + "type: Personal, property: {type: number, number: {min: 5.0, max: 100.0}}},"
                + " {" + common + "type: Global, property: {type: choices,"
                + " choices: {type: multiple, method: boxes, values: [red, blue]}}}]"), pkgInfo().get("settings"));
    }

    @Test
    public void dependenciesAndProperties() throws Exception {
        // The second entry's empty artifacts array has no artifacts key in the expected output.
        packager.libdeps = Arrays.asList(
                make(LibDep.class, "actions", new String[] {"install"}, "artifacts", new String[] {"g:a:1"}),
                make(LibDep.class, "actions", new String[] {"remove"}, "artifacts", new String[0]));
        packager.depends = Arrays.asList(
                make(AppDependency.class, "provider_code", "pelmevex", "app_code", "contacts", "pattern", "1.*"));
        // This flag is what makes a properties map appear, holding public_rootable.
        packager.publicRootable = true;
        Map<String, Object> yml = pkgInfo();
        assertEquals(yaml("[{actions: [install], artifacts: ['g:a:1']}, {actions: [remove]}]"), yml.get("libdeps"));
        assertEquals(yaml("[{provider_code: pelmevex, app_code: contacts, pattern: 1.*}]"), yml.get("depends"));
        assertEquals(yaml("{public_rootable: true}"), yml.get("properties"));
    }

    /** The build fails, and what Maven prints of the cause names the fault. */
    void assertFails(String cause) {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stderr is swapped for a buffer only while execute runs and is restored in finally, even
        // when assertThrows fails, so later tests keep the real stream.
        System.setErr(new PrintStream(printed, true));
        try {
            assertThrows(MojoExecutionException.class, packager::execute);
        } finally {
            System.setErr(err);
        }
        // The printed text is also the failure message, so a mismatch shows what was actually
        // printed.
        assertTrue(printed.toString(), printed.toString().contains("MojoExecutionException: " + cause));
    }

    @Test
    public void faultsFailTheBuild() throws Exception {
        // All cases share one packager, so each fault is reverted or overwritten before the next;
        // otherwise an earlier fault would be what fails the build.
        packager.entryPoint = null;
        assertFails("PKG-INFO does not have 'entryPoint'");
        packager.entryPoint = "app.Main";

        packager.permissions = make(Permissions.class, "groups", new ArrayList<>(),
                "permissions", Arrays.asList(make(Permission.class, "group", "notes", "name", "read")));
        assertFails("Undefined group name 'notes'");
        packager.permissions = null;

        // Global and Personal pass in the settings test, while Shared is rejected.
        packager.settings = Arrays.asList(setting("Shared", "text"));
        assertFails("Invalid permission type 'Shared'");
        // Type and method are valid here, but choicesValues is absent.
        packager.settings = Arrays.asList(setting("Global", "choices", "choicesType", "single",
                "choicesMethod", "boxes"));
        assertFails("'choices' type should have");
        String[] values = {"a"};
        // Only single and multiple pass as a choices type here; "some" fails.
        packager.settings = Arrays.asList(setting("Global", "choices", "choicesType", "some",
                "choicesMethod", "boxes", "choicesValues", values));
        assertFails("'choicesType' can either be");
        // With the type now valid, the list method is the value that fails, while boxes passes.
        packager.settings = Arrays.asList(setting("Global", "choices", "choicesType", "single",
                "choicesMethod", "list", "choicesValues", values));
        assertFails("'choicesMethod' can either be");
    }
}
