package com.cyverel.components.support;

import com.cyverel.ApplicationController;
import com.cyverel.components.cart.StandIns;
import com.cyverel.io.ApiClient;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.project.Project;
import com.cyverel.models.project.ProjectList;
import com.fasterxml.jackson.databind.ObjectMapper;

import atlantafx.base.controls.Notification;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;

import static com.cyverel.components.cart.StandIns.fx;

/**
 * Contact Support against the backend and B2 stand-ins (stubs/, child processes on free loopback
 * ports): an empty email is refused with its message; an email ticket and a callback request, each
 * with a saved project picked, reach /support-ticket with a backup_url whose bundle sits in the B2
 * "support" bucket holding the logs and the project backup.
 */
public final class SupportTicketStandInTests {

    /**
     * Counters shared by check; main also bumps failed once for an uncaught error, which skips the
     * checks after it.
     */
    private static int passed = 0;
    private static int failed = 0;
    private static File dir;

    public static void main(String[] args) throws Exception {
        StandIns stubs = StandIns.start(true);
        dir = stubs.dir;
        System.setProperty("user.home", new File(dir, "home").getPath());
        try {
            ApiClient.initialize(stubs.endpoint(), () -> null);
            // Starts the JavaFX toolkit that every fx call below runs on; Platform.startup may be
            // called only once per process.
            Platform.startup(() -> {});

            // The controller singleton without its constructor (which starts the whole app), with
            // one saved project and a log file in the app data folder.
            StandIns.appPreferences();
            // StandIns.set puts the support client and the project list into the controller's
            // fields by name.
            Object ac = ApplicationController.getInstance();
            StandIns.set(ac, "supportTicketClient", new SupportTicketClient());
            ProjectList projects = new ProjectList();
            StandIns.set(ac, "projectList", projects);
            // Exactly one saved project, so index 1 of the project combo box (after the "No
            // project.." entry) is this one.
            projects.addProject(Project.factory("Support Project"));
            File logs = PersistenceHandler.getLogDirectory();
            logs.mkdirs();
            // This line lands in the bundle as a logs/…app.log entry, which checkTicket looks for.
            Files.writeString(new File(logs, "app.log").toPath(), "harness log line\n");

            SupportView view = fx(() -> {
                SupportView v = new SupportView();
                v.showAndWait(null);
                return v;
            });
            TabPane tabs = fx(() -> (TabPane) view.lookup(".tab-pane"));
            // Tab 0 holds the email ticket form; its text inputs are name, email and message in
            // that order, so the empty second text leaves the email blank.
            Node ticket = tabs.getTabs().get(0).getContent();
            fill(ticket, "Ann", "", "The book will not open.");
            click(view, "Submit Request");
            // Takes the message of the first Notification child of the view, or "" when there is
            // none, so a missing notice fails the check.
            String error = fx(() -> view.getChildren().stream().filter(n -> n instanceof Notification)
                    .map(n -> ((Notification) n).getMessage()).findFirst().orElse(""));
            check("an empty email is refused with its message", error.equals("Please enter in an email."));
            // The tab pane can still be found, so the refused submit did not close the form.
            check("and the form stays open", fx(() -> view.lookup(".tab-pane")) != null);

            // Refills the same form node, now with a valid email, and submits again.
            fill(ticket, "Ann", "ann@example.com", "The book will not open.");
            pickProject(ticket);
            click(view, "Submit Request");
            checkTicket("email", "ann@example.com");

            // A fresh view for the callback request, with tab 1 selected inside the same fx call
            // before the view is returned.
            SupportView view2 = fx(() -> {
                SupportView v = new SupportView();
                v.showAndWait(null);
                TabPane t = (TabPane) v.lookup(".tab-pane");
                t.getSelectionModel().select(1);
                return v;
            });
            Node callback = fx(() -> ((TabPane) view2.lookup(".tab-pane")).getTabs().get(1).getContent());
            // Five text inputs in screen order: name, phone, email, time slot and message.
            fill(callback, "Bob", "555 123-4567", "bob@example.com", "9am - 11am", "Please call about my order.");
            pickProject(callback);
            click(view2, "Submit Request");
            checkTicket("callback", "bob@example.com");
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            stubs.stop();
        }
        System.out.println("SupportTicketStandInTests: " + passed + " passed, " + failed + " failed");
        // System.exit ends the process even though the JavaFX toolkit is still running, and the
        // exit status is 1 when anything failed.
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Waits for the ticket of this type and checks its bundle in the B2 stand-in. */
    @SuppressWarnings("unchecked")
    private static void checkTicket(String type, String email) throws Exception {
        // Polls up to 600 times with a 100 ms sleep, about 60 s in all. Each pass rereads the
        // whole log, and within a pass the last matching line wins.
        Map<String, Object> body = null;
        for (int i = 0; i < 600 && body == null; i++) {
            File log = new File(dir, "backend/requests.jsonl");
            for (String line : log.exists() ? Files.readAllLines(log.toPath()) : List.<String>of()) {
                Map<String, Object> r = new ObjectMapper().readValue(line, Map.class);
                Map<String, Object> b = (Map<String, Object>) r.get("body");
                if ("/support-ticket".equals(r.get("route")) && type.equals(b.get("type"))) body = b;
            }
            Thread.sleep(100);
        }
        check("the " + type + " ticket reaches /support-ticket", body != null && email.equals(body.get("email")));
        // A missing body becomes the name "-", so the bundle check fails instead of throwing.
        // backup_url is read as a path relative to the support bucket folder.
        File bundle = new File(dir, "b2/buckets/support/" + (body == null ? "-" : body.get("backup_url")));
        check("its backup_url names a bundle in the B2 support bucket", bundle.isFile());
        List<String> entries = new ArrayList<>();
        boolean projectInside = false;
        if (bundle.isFile()) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(bundle))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    entries.add(e.getName());
                    if (e.getName().equals("project_backup.zip")) {
                        // Wrapping the outer stream reads the bytes of the current entry as a
                        // nested zip. It is left unclosed because closing it would close the outer
                        // stream as well.
                        ZipInputStream inner = new ZipInputStream(zip);
                        for (ZipEntry p; (p = inner.getNextEntry()) != null; ) {
                            // True as soon as any entry inside project_backup.zip ends with
                            // project.json.
                            projectInside |= p.getName().endsWith("project.json");
                        }
                    }
                }
            }
        }
        check("the bundle holds the logs", entries.stream().anyMatch(n -> n.startsWith("logs/") && n.endsWith("app.log")));
        check("and the project backup", projectInside);
    }

    /** Types into the form's text inputs in their order on screen. */
    private static void fill(Node form, String... texts) throws Exception {
        fx(() -> {
            // Text inputs are taken in scene-graph lookup order, and texts[i] goes to the i-th
            // one. If there are more texts than inputs, an IndexOutOfBoundsException is thrown.
            List<Node> inputs = form.lookupAll(".text-input").stream().filter(n -> n instanceof TextInputControl).toList();
            for (int i = 0; i < texts.length; i++) ((TextInputControl) inputs.get(i)).setText(texts[i]);
            return null;
        });
    }

    /** Picks the saved project in the form's project list (the first entry is "No project.."). */
    private static void pickProject(Node form) throws Exception {
        fx(() -> {
            // Only combo boxes whose direct parent is a ProjectDataCollector are touched, so other
            // combo boxes in the form keep their selection.
            form.lookupAll(".combo-box").stream().filter(n -> n.getParent() instanceof ProjectDataCollector)
                    .forEach(n -> ((ComboBox<?>) n).getSelectionModel().select(1));
            return null;
        });
    }

    private static void click(Node root, String text) throws Exception {
        fx(() -> {
            // Fires the first button whose text matches exactly. If none matches, nothing happens
            // and only the later checks show it.
            root.lookupAll(".button").stream().filter(n -> n instanceof Button b && text.equals(b.getText()))
                    .findFirst().ifPresent(n -> ((Button) n).fire());
            return null;
        });
    }

    /**
     * Records one result and prints it with a PASS or FAIL prefix.
     */
    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
