package com.cyverel.components.cart;

import com.cyverel.ApplicationController;
import com.cyverel.components.project.ProjectController;
import com.cyverel.components.project.ProjectView;
import com.cyverel.models.product.Box;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.models.project.Project;
import com.cyverel.utils.UserPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import sun.misc.Unsafe;

/**
 * Harness helper: runs the backend and B2 stand-ins (stubs/, started as the README says) as child
 * processes on free loopback ports and points the app at them through the "server" and
 * "b2.master.url" settings and the B2 stand-in's trust store, plus small JavaFX helpers. Must be started before ApplicationController
 * loads, as SERVER is read at class initialisation.
 */
final class StandIns {

    /** Part sizes for the B2 stand-in: files above 100 000 bytes take the large-file path. */
    static final String RECOMMENDED_PART_SIZE = "200000", MINIMUM_PART_SIZE = "100000";

    final File dir;
    final int backendPort = freePort(), b2Port = freePort();
    private Process backend, b2;

    private StandIns(File dir) {
        this.dir = dir;
    }

    /** Starts the backend stand-in, and the B2 one when {@code withB2}, under a fresh temp folder. */
    static StandIns start(boolean withB2) throws Exception {
        StandIns s = new StandIns(Files.createTempDirectory("stand-ins").toFile());
        System.setProperty("server", "http://127.0.0.1:" + s.backendPort);
        System.setProperty("b2.master.url", "https://127.0.0.1:" + s.b2Port + "/");
        System.setProperty("javax.net.ssl.trustStore", new File(s.dir, "b2/truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        s.backend = s.launch("stubs/BackendStub.java", s.backendPort, "backend",
                new File(s.dir, "b2/keys.json").getPath());
        if (withB2) s.startB2();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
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
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start();
    }

    String endpoint() {
        return "http://127.0.0.1:" + backendPort + "/wp-json/client-gifting/v1";
    }

    /** The backend's logged requests for one route (e.g. "/order-assets"), one JSON line each. */
    List<String> requests(String route) throws Exception {
        File log = new File(dir, "backend/requests.jsonl");
        if (!log.exists()) return List.of();
        return Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("\"route\":\"" + route + "\"")).toList();
    }

    /** A file as stored in the B2 stand-in's "orders" bucket. */
    File ordersFile(String name) {
        return new File(dir, "b2/buckets/orders/" + name);
    }

    /** The B2 stand-in's call log ("POST b2_upload_file/... -> 200" lines). */
    String b2Log() throws Exception {
        return Files.readString(new File(dir, "b2.log").toPath());
    }

    void stop() {
        if (backend != null) backend.destroy();
        if (b2 != null) b2.destroy();
    }

    private void awaitPort(int port) throws Exception {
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
    static UserPreferences appPreferences() throws Exception {
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object ac = ((Unsafe) unsafe.get(null)).allocateInstance(ApplicationController.class);
        UserPreferences prefs = new UserPreferences();
        prefs.setDefaultBoxTheme(Box.Theme.LIGHT.name());
        Field instance = ApplicationController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, ac);
        Field preferences = ApplicationController.class.getDeclaredField("userPreferences");
        preferences.setAccessible(true);
        preferences.set(ac, prefs);
        return prefs;
    }

    /** Opens a new project in a project window and picks its box, as the user does; returns its controller. */
    static ProjectController openProject(String name, BoxTypes boxType) throws Exception {
        Project project = Project.factory(name);
        return onFx(() -> {
            ProjectView view = new ProjectView();
            Stage window = new Stage();
            window.setScene(new Scene(view, 1200, 800));
            window.show();
            view.setProject(project);
            Field controller = ProjectView.class.getDeclaredField("controller");
            controller.setAccessible(true);
            ProjectController pc = (ProjectController) controller.get(view);
            pc.setBoxType(boxType);
            return pc;
        });
    }

    /** Runs on the FX thread and waits for the result. */
    static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(work.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f.get();
    }

    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        return condition.getAsBoolean();
    }

    /** Fires the first button with this text in any open window, waiting up to 30 s for it. */
    static boolean click(String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            Boolean fired = onFx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.getScene() == null) continue;
                    for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                        if (n instanceof Button b && text.equals(b.getText()) && b.isVisible()) {
                            b.fire();
                            return true;
                        }
                    }
                }
                return false;
            });
            if (fired) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
