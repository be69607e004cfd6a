package com.cyverel.utils;

import com.cyverel.ApplicationController;
import com.cyverel.Launcher;
import com.cyverel.components.cart.StandIns;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.Box;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.models.project.Project;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import javafx.scene.web.WebEngine;

/**
 * Telemetry against the backend stand-in (stubs/BackendStub.java, a child process on a free loopback
 * port): the app started through Launcher.main (not in DEV mode, an existing user's preferences)
 * posts /ao, and a stack trace it prints to stderr reaches /er with its frames. A new user who
 * downloaded the app (the stand-in's /download) starts it for the first time in a child JVM with its
 * own home (the "new-user" run of this class): /ao carries the download's visitor id, and signing in
 * on the checkout page posts /set-mid linking it to the account.
 */
public final class TelemetryStandInTests {

    private static int passed = 0;
    private static int failed = 0;
    /**
     * Captured at class load, before Launcher.main hands stdout and stderr to OutputLogger, so the
     * results still reach the console.
     */
    private static final PrintStream OUT = System.out;
    private static File requests;

    public static void main(String[] args) throws Exception {
        // Any argument selects the child branch; the parent passes new-user.
        if (args.length > 0) { // the child JVM of the new-user check: the app and its user
            Thread user = new Thread(TelemetryStandInTests::newUser);
            // Daemon, so this thread never keeps the child JVM alive once the app exits.
            user.setDaemon(true);
            user.start();
            Launcher.main(new String[0]);
            return;
        }
        StandIns backend = StandIns.start(false);
        File home = new File(backend.dir, "home");
        requests = new File(backend.dir, "backend/requests.jsonl");
        String server = "http://127.0.0.1:" + backend.backendPort;
        try {
            // An existing user: the preferences file holds an email. The app then starts as
            // Launcher.main starts it, which also hands stdout/stderr to OutputLogger.
            System.setProperty("user.home", home.getPath());
            System.setProperty("updates.server", server);
            UserPreferences.load(PersistenceHandler.getUserPreferencesFile()).setEmail("user@example.com");
            Thread app = new Thread(() -> Launcher.main(new String[0]));
            app.setDaemon(true);
            app.start();
            Map<String, Object> opened = await("/ao", b -> true);
            check("starting the app posts /ao", opened != null && "app_opened".equals(opened.get("event")));
            check("with the user's email, not as a first launch", opened != null
                    && "user@example.com".equals(opened.get("email")) && Boolean.FALSE.equals(opened.get("is_first_launch")));

            // Printed after the app has taken over stderr; the frame from this main method is what
            // the later check looks for.
            new IllegalStateException("printed trace").printStackTrace();
            Map<String, Object> error = await("/er", b -> "printed trace".equals(b.get("message")));
            String trace = error == null ? "" : String.valueOf(error.get("stack_trace"));
            check("a printed stack trace reaches /er", error != null
                    && "java.lang.IllegalStateException".equals(error.get("exception_class")));
            check("with its frames", trace.contains("\tat com.cyverel.utils.TelemetryStandInTests.main("));

            // A new user: one download on the site, then the app's first start in a child JVM with its own home.
            Map<String, Object> download = new ObjectMapper().readValue(URI.create(server + "/download").toURL().openStream(), Map.class);
            // A separate user.home gives the child its own preferences for a first launch;
            // -Dprism.order=sw selects JavaFX software rendering, and the trailing argument picks
            // the child branch of main.
            Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dprism.order=sw",
                    "-Duser.home=" + new File(backend.dir, "new-user"), "-Dserver=" + server, "-Dupdates.server=" + server,
                    "-cp", System.getProperty("java.class.path"), TelemetryStandInTests.class.getName(), "new-user")
                    .redirectErrorStream(true).redirectOutput(new File(backend.dir, "new-user.log")).start();
            // Kills the child if it is still running when this JVM exits, including through
            // System.exit.
            Runtime.getRuntime().addShutdownHook(new Thread(child::destroyForcibly));
            Object mid = download.get("visitor_id");
            // Matching on the download id skips the parent's earlier /ao.
            Map<String, Object> firstOpened = await("/ao", b -> mid.equals(b.get("download_id")));
            Map<String, Object> linked = await("/set-mid", b -> mid.equals(b.get("mid")));
            Properties accounts = new Properties();
            accounts.load(Files.newBufferedReader(new File(backend.dir, "backend/accounts.properties").toPath()));
            check("a new user's first start posts /ao with the download, signing in at checkout posts /set-mid",
                    firstOpened != null && Boolean.TRUE.equals(firstOpened.get("is_first_launch")) && linked != null
                    && accounts.getProperty("email.new@example.com", "?").equals(linked.get("user_id")));
        } catch (Throwable t) {
            t.printStackTrace(OUT);
            failed++;
        } finally {
            backend.stop();
        }
        OUT.println("TelemetryStandInTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    /** The child's user: once the first start has stored the download id, checks out a project and signs in. */
    private static void newUser() {
        try {
            // Polls until the first start has stored the download id, so checkout runs only once
            // that id is in the preferences.
            StandIns.waitFor(() -> ApplicationController.getInstance() != null && ApplicationController.getInstance()
                    .getUserPreferences() != null && ApplicationController.getInstance().getUserPreferences().getDownloadId() != null, 60);
            ApplicationController.getInstance().getUserPreferences().setDefaultBoxTheme(Box.Theme.LIGHT.name());
            ProjectController pc = StandIns.openProject(Project.factory("New user"));
            StandIns.fx(() -> { pc.setBoxType(BoxTypes.GIFTNOTE_USB); return null; });
            StandIns.press("Checkout");
            StandIns.press("Continue Without Files");
            StandIns.press("Continue Without Note");
            WebEngine page = StandIns.checkoutPage();
            // The script runs only once the page has an email field; before that, getElementById
            // would find nothing.
            StandIns.waitFor(() -> StandIns.fx(() -> page.getDocument() != null && page.getDocument().getElementById("email") != null));
            StandIns.fx(() -> page.executeScript(
                    "document.getElementById('email').value = 'new@example.com'; document.querySelector('button').click()"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** The body of the first request to this route matching {@code which}, waiting up to 60 s. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> await(String route, Predicate<Map<String, Object>> which) throws Exception {
        // 600 passes of 100 ms give the 60 s limit; a missing request file counts as no requests
        // yet, and every pass rereads the whole file.
        for (int i = 0; i < 600; i++) {
            for (String line : requests.exists() ? Files.readAllLines(requests.toPath()) : List.<String>of()) {
                Map<String, Object> r = new ObjectMapper().readValue(line, Map.class);
                Map<String, Object> body = (Map<String, Object>) r.get("body");
                if (route.equals(r.get("route")) && which.test(body)) return body;
            }
            Thread.sleep(100);
        }
        // Null on timeout; every check treats null as a failure.
        return null;
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        OUT.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
