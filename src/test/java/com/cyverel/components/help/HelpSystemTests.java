/*
 * Checks the help system in one main against a local backend started through StandIns. It seeds a
 * file in that backend's help-videos folder, points ApiClient at its endpoint, starts FX, and then
 * runs the steps in order, since the later steps reuse the help window opened by the first-use
 * step. Unlike the other runners, this one keeps its own pass and fail counters, and it exits with
 * 1 on any failure or crash.
 */
package com.cyverel.components.help;

import com.cyverel.ApplicationController;
import com.cyverel.components.cart.StandIns;
import com.cyverel.io.ApiClient;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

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

import static com.cyverel.components.cart.StandIns.fx;

/**
 * Help jobs as a user meets them, against the backend stand-in (StandIns): first-use help on the
 * designer's first opening (once), the help button, the overview video (a file the harness puts in
 * the stand-in's help-videos folder) streamed and cached, the FAQ, and a question reaching
 * /support-ticket as help_question.
 *
 * <p>Plain Java main (no JUnit); needs a display (xvfb-run). Exits 1 on any failure.
 */
public final class HelpSystemTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File home = Files.createTempDirectory("help-test").toFile();
        // user.home is set before HelpSystem starts; the seen-topic file is later looked for under
        // it.
        System.setProperty("user.home", home.getAbsolutePath());

        StandIns s = StandIns.start(false);
        try {
            File videos = new File(s.dir, "backend/help-videos");
            videos.mkdirs();
            // The file's content is not a real video; the test only checks that it gets cached.
            Files.writeString(new File(videos, "flip-pad-overview.mp4").toPath(), "not really a video");
            // HelpView reads the preferences through the controller.
            StandIns.appPreferences();
            ApiClient.initialize(s.endpoint(), () -> null);

            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            // The latch makes main wait until the toolkit has finished starting.
            started.await();

            HelpButton button = fx(() -> {
                HelpSystem.getInstance().initialize();
                HelpButton b = new HelpButton("flip-pad");
                Stage designer = new Stage();
                designer.setScene(new Scene(new StackPane(b), 800, 600));
                designer.show();
                HelpSystem.getInstance().showHelpIfFirstUse("flip-pad", b);
                // This is a second call for the same topic. The check below expects exactly one
                // window, so this call must see the topic as already seen.
                HelpSystem.getInstance().showHelpIfFirstUse("flip-pad", b);
                return b;
            });
            // Help windows are found by their title, "Flip Pad Designer".
            check("first use opens the topic once", helpWindows().size() == 1);
            check("the topic is remembered as seen",
                    Files.readAllLines(new File(home, ApplicationController.APP_NAME + "/help-seen.txt").toPath()).contains("flip-pad"));

            HelpVideoCacheService cache = new HelpVideoCacheService();
            // A fresh cache instance is asked, so the cached file must be visible beyond the
            // instance that stored it.
            check("the streamed overview video ends up cached", StandIns.waitFor(() -> cache.isVideoCached("flip-pad-overview"), 20));

            Scene help = helpWindows().get(0).getScene();
            fx(() -> { button(help, "FAQ").fire(); return null; });
            // A fixed pause gives the FAQ time to render; nothing is polled here.
            Thread.sleep(500);
            check("the FAQ lists the topic's questions", fx(() -> help.getRoot().lookupAll(".titled-pane").stream()
                    .anyMatch(n -> "Which video should I use?".equals(((TitledPane) n).getText()))));

            fx(() -> {
                Node root = help.getRoot();
                ((TextField) root.lookup(".text-field")).setText("user@example.com");
                ((TextArea) root.lookup(".text-area")).setText("How long can the clip be?");
                button(help, "Submit Question").fire();
                return null;
            });
            // The requests the backend recorded for that path are scanned for the JSON-quoted
            // type, the topic, and the question text.
            check("the question reaches /support-ticket as help_question", StandIns.waitFor(() -> s.requests("/support-ticket").stream()
                    .anyMatch(t -> t.contains("\"help_question\"") && t.contains("\"flip-pad\"") && t.contains("How long can the clip be?")), 20));

            fx(() -> { button.fire(); return null; });
            // The count becomes 2 because the first-use window is still open when the button opens
            // another one.
            check("the help button opens the topic again", helpWindows().size() == 2);
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            s.stop();
        }

        System.out.println("HelpSystemTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static List<Stage> helpWindows() throws Exception {
        // Runs on the FX thread and keeps only Stages with the help title.
        return fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && "Flip Pad Designer".equals(s.getTitle()))
                .map(w -> (Stage) w).toList());
    }

    private static Button button(Scene scene, String text) {
        // get() throws if no button has that text, and main's catch then counts it as a failure.
        return scene.getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
