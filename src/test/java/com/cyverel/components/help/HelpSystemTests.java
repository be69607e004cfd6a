package com.cyverel.components.help;

import com.cyverel.ApplicationController;
import com.cyverel.components.cart.StandIns;
import com.cyverel.io.ApiClient;
import com.cyverel.utils.UserPreferences;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import sun.misc.Unsafe;

/**
 * Help jobs as a user meets them, against a backend stand-in on loopback (the "server" setting):
 * first-use help on the designer's first opening (once), the help button, the overview video
 * streamed and cached, the FAQ, and a question reaching /support-ticket as help_question.
 *
 * <p>Plain Java main (no JUnit); needs a display (xvfb-run). Exits 1 on any failure.
 */
public final class HelpSystemTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File home = Files.createTempDirectory("help-test").toFile();
        System.setProperty("user.home", home.getAbsolutePath());

        BlockingQueue<String> tickets = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/help/videos/", ex -> reply(ex, "not really a video"));
        server.createContext("/wp-json/client-gifting/v1/app-config", ex -> reply(ex, "{\"api_secret\":\"s\"}"));
        server.createContext("/wp-json/client-gifting/v1/support-ticket", ex -> {
            tickets.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, "{\"success\":true}");
        });
        server.start();
        System.setProperty("server", "http://127.0.0.1:" + server.getAddress().getPort());

        try {
            // HelpView reads the preferences through the controller; it is set up without its
            // constructor, which would start the whole app.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object ac = ((Unsafe) f.get(null)).allocateInstance(ApplicationController.class);
            StandIns.set(ac, "instance", ac);
            StandIns.set(ac, "userPreferences", new UserPreferences());
            ApiClient.initialize(ApplicationController.ENDPOINT, () -> null);

            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            started.await();

            HelpButton button = onFx(() -> {
                HelpSystem.getInstance().initialize();
                HelpButton b = new HelpButton("flip-pad");
                Stage designer = new Stage();
                designer.setScene(new Scene(new StackPane(b), 800, 600));
                designer.show();
                HelpSystem.getInstance().showHelpIfFirstUse("flip-pad", b);
                HelpSystem.getInstance().showHelpIfFirstUse("flip-pad", b);
                return b;
            });
            check("first use opens the topic once", helpWindows().size() == 1);
            check("the topic is remembered as seen",
                    Files.readAllLines(new File(home, ApplicationController.APP_NAME + "/help-seen.txt").toPath()).contains("flip-pad"));

            HelpVideoCacheService cache = new HelpVideoCacheService();
            check("the streamed overview video ends up cached", StandIns.waitFor(() -> cache.isVideoCached("flip-pad-overview"), 20));

            Scene help = helpWindows().get(0).getScene();
            onFx(() -> { button(help, "FAQ").fire(); return null; });
            Thread.sleep(500);
            check("the FAQ lists the topic's questions", onFx(() -> help.getRoot().lookupAll(".titled-pane").stream()
                    .anyMatch(n -> "Which video should I use?".equals(((TitledPane) n).getText()))));

            onFx(() -> {
                Node root = help.getRoot();
                ((TextField) root.lookup(".text-field")).setText("user@example.com");
                ((TextArea) root.lookup(".text-area")).setText("How long can the clip be?");
                button(help, "Submit Question").fire();
                return null;
            });
            String ticket = tickets.poll(20, TimeUnit.SECONDS);
            check("the question reaches /support-ticket as help_question", ticket != null
                    && ticket.contains("\"help_question\"") && ticket.contains("\"flip-pad\"") && ticket.contains("How long can the clip be?"));

            onFx(() -> { button.fire(); return null; });
            check("the help button opens the topic again", helpWindows().size() == 2);
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            server.stop(0);
        }

        System.out.println("HelpSystemTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static List<Stage> helpWindows() throws Exception {
        return onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && "Flip Pad Designer".equals(s.getTitle()))
                .map(w -> (Stage) w).toList());
    }

    private static Button button(Scene scene, String text) {
        return scene.getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static <T> T onFx(java.util.concurrent.Callable<T> c) {
        return StandIns.fx(c, 20);
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "PASS " : "FAIL ") + name);
    }
}
