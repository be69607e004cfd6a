package com.cyverel.components.cart;

import com.cyverel.ApplicationController;
import com.cyverel.components.project.ProjectController;
import com.cyverel.components.project.ProjectView;
import com.cyverel.models.product.Box;
import com.cyverel.models.project.Project;
import com.cyverel.utils.UserPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import sun.misc.Unsafe;

/**
 * Harness helper: runs the backend and B2 stand-ins (stubs/, started as the README says) as child
 * processes on free loopback ports and points the app at them through the "server" and
 * "b2.master.url" settings and the B2 stand-in's trust store, plus small JavaFX helpers and the
 * pass/fail record shared by the harnesses. Must be started before ApplicationController loads, as
 * SERVER is read at class initialisation.
 */
public final class StandIns {

    /** Part sizes for the B2 stand-in: files above 100 000 bytes take the large-file path. */
    static final String RECOMMENDED_PART_SIZE = "200000", MINIMUM_PART_SIZE = "100000";

    public final File dir;
    public final int backendPort = freePort(), b2Port = freePort();
    private Process backend, b2;

    private StandIns(File dir) {
        this.dir = dir;
    }

    /** Starts the backend stand-in, and the B2 one when {@code withB2}, under a fresh temp folder. */
    public static StandIns start(boolean withB2) throws Exception {
        StandIns s = new StandIns(Files.createTempDirectory("stand-ins").toFile());
        // Both URLs must be set before ApplicationController loads, since SERVER is read at class
        // initialisation.
        System.setProperty("server", "http://127.0.0.1:" + s.backendPort);
        System.setProperty("b2.master.url", "https://127.0.0.1:" + s.b2Port + "/");
        System.setProperty("javax.net.ssl.trustStore", new File(s.dir, "b2/truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        s.backend = s.launch("stubs/BackendStub.java", s.backendPort, "backend",
                new File(s.dir, "b2/keys.json").getPath());
        if (withB2) s.startB2();
        // The hook kills the child processes even when a harness ends through System.exit. Calling
        // stop twice only destroys finished processes again.
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        // Only the backend port is awaited here; startB2 waits for its own port.
        s.awaitPort(s.backendPort);
        return s;
    }

    void startB2() throws Exception {
        b2 = launch("stubs/B2Stub.java", b2Port, "b2", RECOMMENDED_PART_SIZE, MINIMUM_PART_SIZE);
        awaitPort(b2Port);
    }

    /** {@code java <source> <port> <dir>/<name> <extra...>}, output to {@code <dir>/<name>.log}. */
    private Process launch(String source, int port, String name, String... extra) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", source,
                String.valueOf(port), new File(dir, name).getPath()));
        cmd.addAll(List.of(extra));
        // stderr is merged into the same log. For B2 this is the b2.log that b2Log reads.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + backendPort + "/wp-json/client-gifting/v1";
    }

    /** The backend's logged requests for one route (e.g. "/order-assets"), one JSON line each; none before the first. */
    public List<String> requests(String route) {
        try {
            // Before the first request the log file is missing, the read throws, and an empty list
            // is returned.
            return Files.readAllLines(new File(dir, "backend/requests.jsonl").toPath()).stream()
                    .filter(l -> l.contains("\"route\":\"" + route + "\"")).toList();
        } catch (java.io.IOException e) {
            return List.of();
        }
    }

    /** A file as stored in the B2 stand-in's "orders" bucket. */
    File ordersFile(String name) {
        return new File(dir, "b2/buckets/orders/" + name);
    }

    /** The B2 stand-in's call log ("POST b2_upload_file/... -> 200" lines). */
    String b2Log() throws Exception {
        return Files.readString(new File(dir, "b2.log").toPath());
    }

    public void stop() {
        if (backend != null) backend.destroy();
        if (b2 != null) b2.destroy();
    }

    private void awaitPort(int port) throws Exception {
        // 300 tries × 100 ms gives about 30 s before giving up.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in on port " + port + " did not start");
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stands up the ApplicationController singleton without its constructor (which starts the whole
     * app) holding fresh preferences; the default box theme skips the theme panel.
     */
    public static UserPreferences appPreferences() throws Exception {
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance skips every constructor and field initialiser, so all other fields stay
        // null, 0 or false.
        Object ac = ((Unsafe) unsafe.get(null)).allocateInstance(ApplicationController.class);
        UserPreferences prefs = new UserPreferences();
        prefs.setDefaultBoxTheme(Box.Theme.LIGHT.name());
        set(ac, "instance", ac);
        set(ac, "userPreferences", prefs);
        return prefs;
    }

    /** Sets a field of that ApplicationController. */
    public static void set(Object target, String name, Object value) throws Exception {
        // Only fields declared on ApplicationController itself are found. For a static field the
        // target argument is ignored.
        Field f = ApplicationController.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Opens the project in a 1400 x 860 project window and waits (up to {@code seconds}) for its gift note preload. */
    public static ProjectController openProject(Project project, int seconds) {
        ProjectView view = fx(() -> {
            Stage stage = new Stage();
            ProjectView v = new ProjectView();
            stage.setScene(new Scene(v, 1400, 860));
            stage.show();
            v.setProject(project);
            return v;
        }, seconds);
        ProjectController pc = (ProjectController) field(view, "controller");
        // Lets the background gift note preload finish: opening the designer before would build a second one.
        waitFor(() -> field(pc, "giftNoteDesigner") != null, seconds);
        return pc;
    }

    public static ProjectController openProject(Project project) {
        return openProject(project, 30);
    }

    /**
     * Clicks the button with this text in whichever window shows it, waiting up to 30 s for it; false
     * when none shows. The click is posted, so a dialog it opens can be answered with another press;
     * its errors go to {@code errors}, or to the FX thread when that is null.
     */
    public static boolean press(String text, List<Throwable> errors) {
        Button[] found = new Button[1];
        // The search runs on the FX thread. If several showing buttons carry the text, the last
        // one found is clicked.
        if (!waitFor(() -> fx(() -> {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing() || w.getScene() == null) continue;
                for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                    if (n instanceof Button b && text.equals(b.getText())) found[0] = b;
                }
            }
            return found[0] != null;
        }))) return false;
        Platform.runLater(() -> {
            try {
                found[0].fire();
            } catch (Throwable t) {
                if (errors == null) throw t;
                errors.add(t);
            }
        });
        // This task is queued behind the posted click, so press returns once the click has run or
        // a dialog it opened has started its nested event loop.
        fx(() -> null);
        return true;
    }

    public static boolean press(String text) {
        return press(text, null);
    }

    /** The page of the checkout window, waiting up to 30 s for the window; null when none opens. */
    public static WebEngine checkoutPage() {
        return waitFor(() -> fx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage st && "Checkout".equals(st.getTitle()))
                .map(w -> ((WebView) w.getScene().getRoot().lookup(".web-view")).getEngine()).findFirst().orElse(null)));
    }

    /** Runs on the FX thread (at once when already on it) and waits up to {@code seconds} for the result. */
    public static <T> T fx(Callable<T> c, int seconds) {
        try {
            // Queuing from the FX thread and then waiting would block the very thread that has to
            // run the task.
            if (Platform.isFxApplicationThread()) return c.call();
            FutureTask<T> task = new FutureTask<>(c);
            Platform.runLater(task);
            // A timeout, or any exception from the task, comes out as a RuntimeException.
            return task.get(seconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T fx(Callable<T> c) {
        return fx(c, 30);
    }

    /** Waits up to {@code seconds} for a non-null, non-false value and returns it, or the last value when it times out. */
    public static <T> T waitFor(Supplier<T> cond, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        T v = cond.get();
        // Only null and Boolean.FALSE mean "not yet". Any other value, even 0 or an empty list,
        // ends the wait. The condition is tried once before the first sleep.
        while ((v == null || Boolean.FALSE.equals(v)) && System.currentTimeMillis() < end) {
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
            v = cond.get();
        }
        return v;
    }

    public static <T> T waitFor(Supplier<T> cond) {
        return waitFor(cond, 30);
    }

    /** Reads a private field. */
    public static Object field(Object o, String name) {
        try {
            // Only fields declared on the object's own class are found, not inherited ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The counts of the checks recorded through {@link #eq} and {@link #assertTrue}. */
    public static int passed = 0, failed = 0;

    public static void eq(String name, Object expected, Object actual) {
        boolean ok = Objects.equals(expected, actual);
        // These counters are shared and static, separate from the per-harness counters in the test
        // classes.
        record(name, ok, ok ? null : "expected=[" + expected + "] actual=[" + actual + "]");
    }

    public static void assertTrue(String name, boolean cond) {
        record(name, cond, cond ? null : "condition was false");
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }

    public static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        // Children are deleted first, since a folder must be empty before it can go. Failed
        // deletes are ignored.
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }
}
