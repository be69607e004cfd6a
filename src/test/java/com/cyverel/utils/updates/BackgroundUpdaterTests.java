/*
 * The one main is both the test and the release-tool entry point: with a single argument it only
 * writes 4-update.xml, otherwise it builds a temp tree (www served over HTTP, rel as the release
 * folder, app as the install folder, home as user.home) and relaunches itself inside rel. Order
 * matters: the user's files must be on the server before BackgroundUpdater runs, and
 * pending-checksums.json is read before finalizeUpdatesIfPresent, which must remove it.
 */
package com.cyverel.utils.updates;

import com.cyverel.ApplicationController;
import com.cyverel.io.PersistenceHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.Adler32;

import org.update4j.mapper.ConfigMapper;

/**
 * The update cycle as a user runs it against a plain static server on loopback (the
 * "updates.server" setting): the release tool writes a user's update.xml carrying forward a
 * comment, BackgroundUpdater reads it and downloads the archive to UPDATE_FILE, UpdateApplier
 * installs it and promotes the pending checksums, and the next check finds nothing to do.
 *
 * <p>Plain Java main (no JUnit). Exits 1 on any failure.
 */
public final class BackgroundUpdaterTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        // Exactly one argument marks the child launched below with the user URI.
        if (args.length == 1) {
            // Child run: the release tool works from the release folder (the working directory).
            Files.writeString(Path.of("4-update.xml"),
                    UpdateXmlGenerator.buildXml(Path.of("target/app-2.jar").toAbsolutePath(), args[0], "4"));
            return;
        }
        Path root = Files.createTempDirectory("updater-test");
        Path www = root.resolve("www"), rel = root.resolve("rel"), app = root.resolve("app");
        // Set before any updater code runs; the test later looks for the updates folder under
        // root/home.
        System.setProperty("user.home", root.resolve("home").toString());
        System.setProperty("install4j.appDir", app.toString());
        Files.createDirectories(rel.resolve("target/lib"));
        Files.createDirectories(app);
        Files.createDirectories(www.resolve("updates/app"));
        Files.writeString(rel.resolve("target/lib/a.jar"), "lib a");
        Files.writeString(rel.resolve("target/app-2.jar"), "app v2");
        Files.writeString(rel.resolve("target/templates.zip"), "templates");
        Files.writeString(app.resolve("app.jar"), "app v1");

        // The Adler-32 of "app v2" formatted by Long.toHexString is lowercase hex without leading
        // zeros, the form the server's update.xml lists for app.jar.
        Adler32 sum = new Adler32();
        sum.update("app v2".getBytes());
        Files.writeString(www.resolve("updates/app/update.xml"), "<configuration><files><file path=\"app.jar\" checksum=\""
                + Long.toHexString(sum.getValue()) + "\" comment=\"Fixes &amp; speedups\"/></files></configuration>");

        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                www, SimpleFileServer.OutputLevel.NONE);
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set here for BackgroundUpdater; the child gets it as a -D option because system
        // properties are not passed to a new JVM.
        System.setProperty("updates.server", host);
        try {
            String userUri = host + "/updates/users/4/";
            // Reusing this JVM's java binary and classpath makes the child run this same class.
            Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Dupdates.server=" + host,
                    BackgroundUpdaterTests.class.getName(), userUri).directory(rel.toFile()).inheritIO().start();
            check("release tool writes the user's update.xml", tool.waitFor() == 0);

            String xml = Files.readString(rel.resolve("4-update.xml"));
            // ConfigMapper decodes XML entities once, so a comment written as &amp;amp; would read
            // back as "Fixes &amp; speedups" and fail.
            check("carried-forward comment is escaped once", ConfigMapper.read(new StringReader(xml)).files.stream()
                    .anyMatch(f -> "app.jar".equals(f.path) && "Fixes & speedups".equals(f.comment)));

            // Publishes the release at the userUri given to the child: update.xml, app.jar and
            // templates.zip at its root and a.jar under lib.
            Path user = Files.createDirectories(www.resolve("updates/users/4/lib"));
            Files.writeString(user.resolve("../update.xml"), xml);
            Files.copy(rel.resolve("target/lib/a.jar"), user.resolve("a.jar"));
            Files.copy(rel.resolve("target/app-2.jar"), user.resolve("../app.jar"));
            Files.copy(rel.resolve("target/templates.zip"), user.resolve("../templates.zip"));

            check("an update is found and downloaded", new BackgroundUpdater("4").downloadUpdatesToTemp()
                    && UpdateApplier.UPDATE_FILE.exists());
            Path updates = root.resolve("home/" + ApplicationController.APP_NAME + "/updates");
            // Read before finalizing, since the test expects that step to delete the file; the map
            // is compared with the installed checksums afterwards.
            Map<?, ?> pending = new com.fasterxml.jackson.databind.ObjectMapper()
                    .readValue(updates.resolve("pending-checksums.json").toFile(), Map.class);

            UpdateApplier.finalizeUpdatesIfPresent(false);
            check("the updater installs the archive", "app v2".equals(Files.readString(app.resolve("app.jar")))
                    && Files.exists(app.resolve("lib/a.jar")));
            check("pending checksums are promoted", pending.equals(PersistenceHandler.loadInstalledChecksums())
                    && !Files.exists(updates.resolve("pending-checksums.json")));
            check("nothing to do once installed", !new BackgroundUpdater("4").downloadUpdatesToTemp());
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            server.stop(0);
        }

        System.out.println("BackgroundUpdaterTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
