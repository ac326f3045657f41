/*
 * A Maven goal bound to the package phase turns the built jar into a pelmevex directory beside it.
 * That directory holds a copy of the pom without its build element, a YAML PKG-INFO file, a
 * filtered copy of the jar, and a gzipped tar of those three. execute sets targetDir first, then
 * runs prepare_pom, pkg_info and prepareJar, each writing one file into targetDir, and only then
 * archives. The order matters because the tar step reads the files the earlier steps wrote.
 * pkg_info turns the injected configuration holders into plain maps and lists, which SnakeYAML
 * writes as ordinary mappings and sequences.
 */
package io.pelmevex.maven;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@Mojo(name = "package",
        defaultPhase = LifecyclePhase.PACKAGE,
        requiresDependencyResolution = ResolutionScope.COMPILE
)
public class Packager extends AbstractMojo {
    /**
     * Supplies the built artifact's file, whose parent directory decides where targetDir goes.
     */
    @Component
    MavenProject project;
    /**
     * Its execution root directory is the directory the build was started from, and prepare_pom
     * reads pom.xml there; in a multi-module build this is not the module's own directory.
     */
    @Component
    MavenSession session;
    @Component
    MojoExecution execution;

    /**
     * Required: pkg_info fails the build without it, and otherwise writes it as entry-point.
     */
    @Parameter(property = "package.entryPoint")
    String entryPoint;
    /**
     * Optional; written as statics-url only when set.
     */
    @Parameter(property = "staticsUrl")
    String staticsUrl;
    @Parameter(property = "permissionGroups")
    Map<String, String> permissionGroups;
    /**
     * When set, both its groups and its permissions lists must be set too, since pkg_info reads
     * their sizes without checking.
     */
    @Parameter(property = "permissions")
    Permissions permissions;
    @Parameter(property = "requiredPermissions")
    List<RequiredPermission> requiredPermissions;
    /**
     * When set, its items list must be set too, since pkg_info reads its size without checking.
     */
    @Parameter(property = "hooks")
    Hooks hooks;
    @Parameter(property = "messages")
    List<Message> messages;

    /**
     * Has no property name, so it can only be given in the plugin configuration block, not as a
     * user property.
     */
    @Parameter
    List<Setting> settings;
    @Parameter(property = "depends")
    List<AppDependency> depends;
    @Parameter
    List<LibDep> libdeps;
    /**
     * When true, PKG-INFO gets properties with public_rootable set to true; when false, the
     * properties key is left out.
     */
    @Parameter(property = "publicRootable", defaultValue = "false")
    boolean publicRootable;

    /**
     * Set at the start of execute to the pelmevex directory next to the artifact; every helper
     * writes into it, so none may run before execute sets it.
     */
    File targetDir;

    /**
     * Reads the execution root's pom.xml and writes it to targetDir with its first top-level build
     * element removed, reindented and declared as UTF-8.
     */
    private void prepare_pom(String rootDir) throws Exception {
        File dst = new File(targetDir, "pom.xml");
        File src = new File(rootDir, "pom.xml");

        DocumentBuilderFactory dbFactory
                = DocumentBuilderFactory.newInstance();
        // do not resolve external entities while reading the pom
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        org.w3c.dom.Document doc = dBuilder.parse(src);
        // Merges adjacent text nodes, so the child list scanned below holds no split text runs.
        doc.getDocumentElement().normalize();

        // remove build element from the pom
        org.w3c.dom.Element root = doc.getDocumentElement();
        // Only direct children of the root are checked, so a build element nested deeper, such as
        // inside a profile, is kept.
        NodeList nList = root.getChildNodes();

        // The loop stops at the first match; the NodeList is live, so removing a node shifts later
        // items down and continuing would skip the next one.
        for (int index = 0; index < nList.getLength(); index++) {
            Node child = nList.item(index);
            if (child.getNodeName().equals("build")) {
                root.removeChild(child);
                break;
            }
        }

        // An identity transformer serializes the changed DOM unaltered apart from the output
        // properties set below.
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        Writer out = new FileWriter(dst);
        tf.transform(new DOMSource(doc), new StreamResult(out));
        out.close();
    }

    /**
     * Builds PKG-INFO as one nested map, adding a section only for each configured field, and
     * dumps it at the end. Validation errors therefore throw before the file is opened. yml and
     * every nested map are HashMaps, so key order in the output follows hashing, not configuration
     * order.
     */
    private void pkg_info(String rootDir) throws MojoExecutionException, IOException {
        if (entryPoint == null) {
            throw new MojoExecutionException("PKG-INFO does not have 'entryPoint' parameter");
        }
        Map<String, Object> yml = new HashMap<>();
        yml.put("entry-point", entryPoint);
        if (staticsUrl != null) {
            yml.put("statics-url", staticsUrl);
        }
        // Messages are grouped by group in input order. For example, (1,a,g1), (2,b,g2), (3,c,g1)
        // give g1 holding index 1 body a and index 3 body c, and g2 holding index 2 body b.
        if (this.messages != null) {
            Map<String, List<Map<String, String>>> msgYml = new HashMap<>();

            for (int index = 0; index < this.messages.size(); index++) {
                Message msg = this.messages.get(index);
                if (msgYml.get(msg.group) == null) {
                    msgYml.put(msg.group, new ArrayList<>());
                }

                List<Map<String, String>> thisGrp = msgYml.get(msg.group);
                Map<String, String> grpItem = new HashMap<>();
                grpItem.put("index", msg.index);
                grpItem.put("body", msg.body);
                thisGrp.add(grpItem);
            }
            // An empty messages list leaves the messages key out entirely.
            if (!msgYml.isEmpty()) {
                yml.put("messages", msgYml);
            }
        }
        if (this.permissions != null) {
            Map<String, Object> permissionYml = new HashMap<>();

            Map<String, String> pgroups = new HashMap<>();
            Map<String, Map<String, String>> pgroup_permissions = new HashMap<>();

            // Each declared group starts with an empty permission map; a group name repeated keeps
            // the last description.
            for (int index = 0; index < this.permissions.groups.size(); index++) {
                PermissionGroup g = this.permissions.groups.get(index);
                pgroups.put(g.name, g.description);
                pgroup_permissions.put(g.name, new HashMap<String, String>());
            }

            // permission-groups maps each group name to its description.
            permissionYml.put("permission-groups", pgroups);

            for (int index = 0; index < this.permissions.permissions.size(); index++) {
                Permission p = this.permissions.permissions.get(index);
                // A permission naming an undeclared group fails the build; a permission repeated
                // within a group keeps its last description.
                if (!pgroup_permissions.containsKey(p.group)) {
                    throw new MojoExecutionException("Undefined group name '" + p.group + "' for permission '" + p.name);
                }

                Map<String, String> permItem = pgroup_permissions.get(p.group);
                permItem.put(p.name, p.description);
            }

            // Each group's permissions become a top-level key of the permissions section named
            // after the group. For example, group g with read and write gives a g key holding both
            // beside permission-groups, so a group named permission-groups or requires shares a
            // key with those entries.
            for (String key : pgroup_permissions.keySet()) {
                permissionYml.put(key, pgroup_permissions.get(key));
            }

            Map<String, Map<String, List<String>>> reqPermYml = new HashMap<>();
            if (this.permissions.requires != null) {
                // Nests requirements as app, then group, then a list of permission names. For
                // example, (a1,g,read), (a1,g,write), (a2,g,read) give a1 with g listing read and
                // write, and a2 with g listing read; duplicates are kept.
                for (int index = 0; index < this.permissions.requires.size(); index++) {
                    RequiredPermission p = this.permissions.requires.get(index);
                    if (reqPermYml.get(p.app) == null) {
                        reqPermYml.put(p.app, new HashMap<>());
                    }

                    Map<String, List<String>> appItem = reqPermYml.get(p.app);
                    if (appItem.get(p.group) == null) {
                        appItem.put(p.group, new ArrayList<>());
                    }

                    List<String> grp = appItem.get(p.group);
                    grp.add(p.permission);
                }
                // requires is written only when at least one requirement was given.
                if (!reqPermYml.isEmpty()) {
                    permissionYml.put("requires", reqPermYml);
                }
            }
            yml.put("permissions", permissionYml);
        }

        if (this.hooks != null) {
            List<Object> hook = new ArrayList<>();
            Map<String, Object> hooks = new HashMap<>();
            for (int index = 0; index < this.hooks.items.size(); index++) {
                Hook h = this.hooks.items.get(index);
                Map<String, String> hyml = new HashMap<>();
                hyml.put("app", h.app);
                hyml.put("url", h.url);
                hyml.put("type", h.type);
                hyml.put("method", h.method);
                hyml.put("handler", h.handler);
                hook.add(hyml);
            }
            // The hook key is always present once hooks is configured, even as an empty list.
            hooks.put("hook", hook);

            if (this.hooks.restricts != null) {
                List<Object> restrict = new ArrayList<>();

                for (int index = 0; index < this.hooks.restricts.size(); index++) {
                    RestrictedHook r = this.hooks.restricts.get(index);
                    Map<String, Object> ryml = new HashMap<>();
                    ryml.put("url", r.url);
                    ryml.put("type", r.type);
                    ryml.put("method", r.method);
                    // except is added only when exceptions is set, and restrict only when
                    // restricts is set.
                    if (r.exceptions != null) {
                        ryml.put("except", r.exceptions);
                    }
                    restrict.add(ryml);
                }
                hooks.put("restrict", restrict);
            }
            if (!hooks.isEmpty()) {
                yml.put("hooks", hooks);
            }
        }

        if (this.settings != null) {
            List<Object> syml = new ArrayList<>();
            for (int index = 0; index < this.settings.size(); index++) {
                Map<String, Object> m = new HashMap<>();
                Setting s = this.settings.get(index);
                // type must be non-null and exactly Global or Personal, matched case-sensitively.
                if(!s.type.equals("Global") && !s.type.equals("Personal")){
                    throw new MojoExecutionException("Invalid permission type '"+s.type+"' for setting '"+s.name+"'");
                }
                m.put("code", s.code);
                m.put("name", s.name);
                m.put("help", s.help);
                m.put("default", s.defaultValue);
                m.put("validator", s.validator);
                m.put("type", s.type);
                Map<String, Object> property = new HashMap<>();
                // property is required. Its value becomes property.type, and the matching branch
                // below may add a sub-map named after it. For example, property number with
                // numberMax 10 gives type number plus a number map holding max 10.0.
                property.put("type", s.property);
                
                // write property 
                if(s.property.equals("text")){
                    // textMaxLen must parse as an int, or the NumberFormatException fails the
                    // whole PKG-INFO step.
                    if(s.textMaxLen != null){
                        Map<String,Integer> text_property = new HashMap<>();
                        text_property.put("max_len", Integer.parseInt(s.textMaxLen));
                        property.put("text", text_property);                        
                    }
                }
                else if(s.property.equals("number")){
                    // The number sub-map is written only when at least one bound is set, and it
                    // holds only the bounds given, each parsed as a float.
                    if(s.numberMax != null || s.numberMin!= null){
                        Map<String,Float> number_property = new HashMap<>();
                        if(s.numberMax!=null){
                            number_property.put("max", Float.parseFloat(s.numberMax));
                        }
                        if(s.numberMin!=null){
                            number_property.put("min", Float.parseFloat(s.numberMin));
                        }
                        property.put("number", number_property);  
                    }
                }
                else if(s.property.equals("choices")){
                    // All three choices fields are checked for presence before their values are
                    // validated.
                    if(s.choicesType==null || s.choicesMethod==null || s.choicesValues==null){
                        throw new MojoExecutionException("'choices' type should have 'choicesType','choicesMethod' and 'choicesValues' defined");
                    }
                    Map<String, Object> choices_property = new HashMap<>();
                    if(!s.choicesType.equals("single") && !s.choicesType.equals("multiple")){
                        throw new MojoExecutionException("'choicesType' can either be 'single' or 'multiple' for setting '"+s.name+"'");
                    }
                    if(!s.choicesMethod.equals("dropdown") && !s.choicesMethod.equals("boxes")){
                        throw new MojoExecutionException("'choicesMethod' can either be 'dropdown' or 'boxes' for setting '"+s.name+"'");
                    }
                    choices_property.put("type", s.choicesType);
                    choices_property.put("method", s.choicesMethod);
                    List<String> choiceValues = new ArrayList<>();
                    for(int loop=0; loop< s.choicesValues.length; loop++){
                        choiceValues.add(s.choicesValues[loop]);
                    }
                    choices_property.put("values", choiceValues);
                    property.put("choices", choices_property);
                }
                
                // A property value matching no branch gets only property.type.
                m.put("property", property);
                syml.add(m);
            }
            yml.put("settings", syml);
        }

        if (this.libdeps != null) {
            List<Object> depsyml = new ArrayList<>();
            for (int index = 0; index < this.libdeps.size(); index++) {
                Map<String, String[]> m = new HashMap<>();
                LibDep dep = this.libdeps.get(index);
                // actions is written even when null, while artifacts is left out when null or
                // empty.
                m.put("actions", dep.actions);
                if (dep.artifacts != null && dep.artifacts.length > 0) {
                    m.put("artifacts", dep.artifacts);
                }
                depsyml.add(m);
            }
            yml.put("libdeps", depsyml);
        }

        if (this.depends != null) {
            List<Object> depsyml = new ArrayList<>();
            for (int index = 0; index < this.depends.size(); index++) {
                // All three fields are written, null ones included.
                Map<String, String> m = new HashMap<>();
                AppDependency d = this.depends.get(index);
                m.put("provider_code", d.provider_code);
                m.put("app_code", d.app_code);
                m.put("pattern", d.pattern);
                depsyml.add(m);
            }
            yml.put("depends", depsyml);
        }

        if (this.publicRootable) {
            Map<String, Boolean> elem = new HashMap<>();
            elem.put("public_rootable", true);
            yml.put("properties", elem);
        }

        // Block style puts each mapping and sequence on its own indented lines instead of inline
        // braces.
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        Yaml yaml = new Yaml(options);
        // Replaces any PKG-INFO already in targetDir.
        Writer pkgInfo = new FileWriter(new File(targetDir, "PKG-INFO"));
        yaml.dump(yml, pkgInfo);
        pkgInfo.close();
    }

    /**
     * Copies the built jar to targetDir/package.jar entry by entry. It leaves out the manifest,
     * INDEX.LIST, x.SF, x.DSA, and every name starting with META-INF/services or META-INF/maven.
     * JarOutputStream is given no manifest, so the copy has none.
     */
    void prepareJar(String jarFile) throws Exception {
        String destFile = targetDir.getAbsolutePath() + "/package.jar";
        JarFile ijar = new JarFile(jarFile);
        JarOutputStream ojar = new JarOutputStream(new FileOutputStream(destFile));

        Enumeration<JarEntry> enumEntries = ijar.entries();

        while (enumEntries.hasMoreElements()) {
            JarEntry entry = enumEntries.nextElement();
            if (!("META-INF/MANIFEST.MF".equals(entry.getName()) || "META-INF/INDEX.LIST".equals(entry.getName())) &&
                    !entry.getName().equals("META-INF/x.SF") &&
                    !entry.getName().equals("META-INF/x.DSA") &&
                    !entry.getName().startsWith("META-INF/services") &&
                    !entry.getName().startsWith("META-INF/maven")) {
                entry.setCompressedSize(-1); // deflated anew, so the source's compressed size no longer holds
                // Reuses the source entry object, so each entry keeps its name and time.
                ojar.putNextEntry(entry);
                if (!entry.isDirectory()) {
                    InputStream is = ijar.getInputStream(entry);
                    while (is.available() > 0) {
                        ojar.write(is.read());
                    }
                    is.close();
                }
                ojar.closeEntry();
            }
        }
        ijar.close();
        ojar.close();
    }

    /**
     * Adds one file to the tar under entryName. createArchiveEntry takes the entry's size and time
     * from the file, and the data array is sized from the file length cast to int, so the whole
     * file is held in memory.
     */
    public void packageArchive(TarArchiveOutputStream out, File f, String entryName) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        byte[] data = new byte[(int) f.length()];
        fis.read(data);
        fis.close();
        out.putArchiveEntry(out.createArchiveEntry(f, entryName));
        out.write(data);
        out.closeArchiveEntry();
    }

    public void execute() throws MojoExecutionException {
        // The artifact file must already exist, so this goal has to run after the jar is built.
        String artifact = project.getArtifact().getFile().toString();
        String rootDir = session.getExecutionRootDirectory();
        // For example, an artifact at target/app-1.0.jar gives a targetDir of target/pelmevex.
        targetDir = new File(artifact).getParentFile();
        targetDir = new File(targetDir, "pelmevex");
        getLog().info("Artifact " + artifact);
        getLog().info("rootDir " + rootDir);

        // mkdir creates only the last directory, which is enough because its parent already holds
        // the artifact.
        if (Files.notExists(targetDir.toPath())) {
            targetDir.mkdir();
        }

        // Each step prints the stack trace of any failure and rethrows it as a
        // MojoExecutionException, which stops the build before the later steps run.
        try {
            prepare_pom(rootDir);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MojoExecutionException("Unable to copy artifact to package dir");
        }

        try {
            pkg_info(rootDir);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MojoExecutionException("Unable to write the PKG-INFO file");
        }

        TarArchiveOutputStream out = null;

        try {
            // prepareJar must finish before archiving, since the tar reads package.jar back from
            // targetDir.
            prepareJar(artifact);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MojoExecutionException("Unable to prepare the output jar file");
        }

        try {
            // Streams are layered as file, buffer, gzip, tar; closing the tar stream finishes the
            // tar and gzip trailers and closes the file underneath.
            out = new TarArchiveOutputStream(
                    new GZIPOutputStream(
                            new BufferedOutputStream(
                                    new FileOutputStream(
                                            new File(targetDir, "package.tar.gz")
                                    )
                            )
                    )
            );
            // Entries go flat at the archive root in this order: package.jar, pom.xml, PKG-INFO.
            packageArchive(out, new File(targetDir, "package.jar"), "package.jar");
            packageArchive(out, new File(targetDir, "pom.xml"), "pom.xml");
            packageArchive(out, new File(targetDir, "PKG-INFO"), "PKG-INFO");
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new MojoExecutionException("Unable to archive");
        }
    }
}
