// Build step run by Maven (exec-maven-plugin) before compiling: puts the AARs' classes on the class
// path, makes R with Debian's aapt, tells Robolectric where the resources are, and makes the key and
// trust store of the update-server stand-in (stubs/UpdateServer.kt).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * The main method runs as one fixed sequence on the project folder given in args[0]. It first
 * unpacks every AAR in target/aars and builds a single aapt command from the app's resources plus
 * each AAR's resource folder. It runs that command, then compiles the R sources aapt wrote into
 * target/classes with the in-process Java compiler. It then writes Robolectric's properties and,
 * if none exist yet, the server key and trust store. Any failing tool or compile throws
 * IllegalStateException and stops the build, and javac must follow aapt because it compiles only
 * what aapt generated.
 */
public class PrepareAndroid {
    /**
     * Passed to aapt with -I so that framework resources and android: attributes resolve; the path
     * is fixed, so the build needs that file present on this machine.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        // The app's res folder is the first -S, and aapt lets earlier -S folders take precedence,
        // so the app wins over the AAR folders appended later; --auto-add-overlay lets those later
        // folders add resources the app lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", Files.createDirectories(target.resolve("generated-sources/r")).toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(target.resolve("aars"), "*.aar")) {
            for (Path aar : aars) {
                // Each AAR gets its own folder named after the file, e.g. target/aar-res/x.aar, so
                // same-named resources of two AARs do not overwrite each other on disk.
                Path res = target.resolve("aar-res").resolve(aar.getFileName().toString());
                boolean hasR = false;
                String manifest = "";
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String name = e.getName();
                        if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                            unjar(zip.getInputStream(e), classes);
                        } else if (name.startsWith("res/") && !e.isDirectory()) {
                            Path out = res.resolve(name);
                            Files.createDirectories(out.getParent());
                            byte[] bytes = zip.getInputStream(e).readAllBytes();
                            if (name.startsWith("res/values")) {
                                // this aapt rejects <id name="x"/> in values
                                bytes = new String(bytes, "UTF-8").replaceAll("<id name=", "<item type=\"id\" name=")
                                        .getBytes("UTF-8");
                            }
                            Files.write(out, bytes);
                        } else if (name.equals("R.txt")) {
                            // An AAR counts as having R only if its R.txt is non-empty; without an
                            // R.txt, hasR stays false.
                            hasR = zip.getInputStream(e).readAllBytes().length > 0;
                        } else if (name.equals("AndroidManifest.xml")) {
                            manifest = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        }
                    }
                }
                // Only AARs that wrote at least one resource file add an -S folder.
                if (Files.isDirectory(res.resolve("res"))) {
                    command.add("-S");
                    command.add(res.resolve("res").toString());
                }
                // The package is read by regex from the raw manifest text, e.g. package="a.b"
                // gives a.b; with no such attribute, or no manifest at all (the empty string), the
                // AAR is left out even when hasR is true.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (hasR && m.find()) packages.add(m.group(1));
            }
        }
        // Packages are joined with colons, e.g. a.b:c.d, and aapt then also writes an R class in
        // each of them.
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        run(command);

        // The R classes go straight into target/classes beside the unpacked AAR classes, and
        // -nowarn keeps warnings about the generated sources out of the log.
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
        try (var files = Files.walk(target.resolve("generated-sources/r"))) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        // Null streams make the compiler use the standard input, output and error streams, and a
        // nonzero result means compile errors.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("R did not compile");
        }

        // The file is placed under target/test-classes so that it is on the test class path, and
        // its paths are absolute, taken from base.
        Path config = Files.createDirectories(target.resolve("test-classes/com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=com.obtafen\n");

        Path stub = Files.createDirectories(target.resolve("stub"));
        // The key material is made only when trust.p12 is absent; server.p12 and server.cer are
        // not checked, so regenerating them requires removing trust.p12.
        if (!Files.exists(stub.resolve("trust.p12"))) {
            // keytool is taken from the JDK running this step, not from PATH.
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            String keys = stub.resolve("server.p12").toString(), cert = stub.resolve("server.cer").toString();
            // The certificate is self-signed, valid for 3650 days, and names updates.example in
            // both CN and the DNS SAN, so hostname checks for that name match it.
            run(List.of(keytool, "-genkeypair", "-keystore", keys, "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", "server", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=updates.example",
                    "-ext", "SAN=dns:updates.example"));
            run(List.of(keytool, "-exportcert", "-keystore", keys, "-storepass", "changeit", "-alias", "server",
                    "-file", cert));
            // Only the exported public certificate goes into trust.p12, and -noprompt accepts it
            // without asking.
            run(List.of(keytool, "-importcert", "-noprompt", "-keystore", stub.resolve("trust.p12").toString(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server", "-file", cert));
        }
    }

    /**
     * Every file entry is copied into the folder, replacing existing files, and
     * META-INF/MANIFEST.MF is skipped; closing the ZipInputStream also closes the stream passed
     * in.
     */
    static void unjar(InputStream in, Path into) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = into.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // Files.copy stops at the end of the current entry, because ZipInputStream reports
                // end of stream for each entry.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void run(List<String> command) throws Exception {
        // inheritIO sends the tool's output to this build's console, and waitFor blocks until the
        // tool exits.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}
