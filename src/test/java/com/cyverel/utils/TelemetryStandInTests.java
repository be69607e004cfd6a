package com.cyverel.utils;

import com.cyverel.Launcher;
import com.cyverel.components.cart.StandIns;
import com.cyverel.io.PersistenceHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Telemetry against the backend stand-in (stubs/BackendStub.java, a child process on a free loopback
 * port): the app started through Launcher.main (not in DEV mode, an existing user's preferences)
 * posts /ao, and a stack trace it prints to stderr reaches /er with its frames.
 */
public final class TelemetryStandInTests {

    private static int passed = 0;
    private static int failed = 0;
    private static final PrintStream OUT = System.out;
    private static File requests;

    public static void main(String[] args) throws Exception {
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

            new IllegalStateException("printed trace").printStackTrace();
            Map<String, Object> error = await("/er", b -> "printed trace".equals(b.get("message")));
            String trace = error == null ? "" : String.valueOf(error.get("stack_trace"));
            check("a printed stack trace reaches /er", error != null
                    && "java.lang.IllegalStateException".equals(error.get("exception_class")));
            check("with its frames", trace.contains("\tat com.cyverel.utils.TelemetryStandInTests.main("));
        } catch (Throwable t) {
            t.printStackTrace(OUT);
            failed++;
        } finally {
            backend.stop();
        }
        OUT.println("TelemetryStandInTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    /** The body of the first request to this route matching {@code which}, waiting up to 60 s. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> await(String route, Predicate<Map<String, Object>> which) throws Exception {
        for (int i = 0; i < 600; i++) {
            for (String line : requests.exists() ? Files.readAllLines(requests.toPath()) : List.<String>of()) {
                Map<String, Object> r = new ObjectMapper().readValue(line, Map.class);
                Map<String, Object> body = (Map<String, Object>) r.get("body");
                if (route.equals(r.get("route")) && which.test(body)) return body;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        OUT.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
