/*
 * Drives the whole app end to end in two child JVMs and adds up the PASS/FAIL results of both
 * processes. The parent makes a temp home, seeds a vmoptions file and starts a local HTTP server
 * that records every request path. It then runs the child twice on the same home, so the second
 * run sees the projects and theme the first one saved, and afterwards checks the files the first
 * run left. Each child starts the app on its main thread while a daemon driver thread clicks
 * through the screens by queueing work on the FX thread and polling for the expected windows. The
 * child prints PASS/FAIL lines, which the parent reads back from the child's output file.
 */
package com.cyverel;

import atlantafx.base.controls.Card;
import atlantafx.base.controls.Tile;

import com.cyverel.components.cart.StandIns;
import com.cyverel.components.project.ProjectController;
import com.cyverel.components.project.ProjectView;
import com.cyverel.models.product.BoxTypes;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * The program as a user starts it: {@code Launcher.main} in a child JVM whose user.home is a temp
 * folder and whose backend, staging and update hosts point at a local recorder. Run 1 (first run):
 * Welcome dialog, box and theme wizard, About, File > New, File > Open (open, "New Window", project
 * already open), File > Exit. Run 2 (DEV mode): project selector ("Create a New Project", double
 * click), the remembered theme, "Change Box", the book card no longer available, the staging
 * switch at checkout, the reopened Build Box screen, closing the last window. Needs a display.
 */
public final class AppStartTests {

    /**
     * In the parent these sum its own checks and the PASS/FAIL lines read from each child's
     * output; in a child they are never reported, so only the printed lines reach the parent.
     */
    private static int passed = 0;
    private static int failed = 0;
    /** The child's own stdout: the app sends System.out to its log once started. */
    private static PrintStream out;

    /**
     * An argument marks the child JVM and names its run ("first" or "second"); with no arguments
     * this is the parent.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            child(args[0]);
            return;
        }
        // Passed to each child as user.home, so the app's config and data folders land here and
        // are deleted in the finally block.
        File home = Files.createTempDirectory("app-start-home").toFile();
        // Copy-on-write because the server's handler threads add paths while the main thread reads
        // the list after the second run.
        List<String> hits = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the chosen port is read back below to build the
        // host URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is recorded and then answered with 404 and no body (length -1), so each
        // backend, staging and update call fails while the test can still see which URLs were hit.
        server.createContext("/", ex -> { hits.add(ex.getRequestURI().getPath()); ex.sendResponseHeaders(404, -1); ex.close(); });
        server.start();
        // runChild appends /prod, /staging or /updates to this base, so a recorded path shows
        // which of the three hosts the app used.
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Seeded before the first run with one user line and one -Xmx; the check below expects
            // the app to keep the user line, end with exactly one -Xmx and add both prism sizes.
            File vmoptions = new File(home, ".config/LensandLinen/vmoptions.txt");
            vmoptions.getParentFile().mkdirs();
            Files.writeString(vmoptions.toPath(), "-Dmy.own=1\n-Xmx1g\n");
            // runChild returns -1 for a child it had to kill after 150 seconds, so a hang fails
            // this check as well as a nonzero exit.
            check("first run: File > Exit ends the process", runChild(home, host, "first", false) == 0);
            // The app data folder under the temp home; app.log, projects.json and preferences.json
            // are read from it.
            File data = new File(home, "Shutter Grove");
            List<String> vm = Files.readAllLines(vmoptions.toPath());
            // The two prism patterns need digits followed by "m", so a line with no number or no
            // unit does not count.
            check("vmoptions keeps the user's line and gets one -Xmx and both prism sizes",
                    vm.contains("-Dmy.own=1") && vm.stream().filter(l -> l.startsWith("-Xmx")).count() == 1
                    && vm.stream().anyMatch(l -> l.matches("-Dprism\\.maxvram=\\d+m"))
                    && vm.stream().anyMatch(l -> l.matches("-Dprism\\.targetvram=\\d+m")));
            // Passes only if the app printed this text to System.out after sending it to app.log.
            check("stdout is logged to <appdata>/logs/app.log",
                    Files.readString(new File(data, "logs/app.log").toPath()).contains("Checking for updates..."));
            // Both names come from the createProject calls in firstRun.
            String projects = Files.readString(new File(data, "projects.json").toPath());
            check("projects.json lists both projects", projects.contains("\"First\"") && projects.contains("\"Second\""));
            // "DARK" is there only because firstRun ticks the save-as-default box before picking
            // the dark theme card.
            check("the default theme is saved in preferences.json",
                    Files.readString(new File(data, "preferences.json").toPath()).contains("\"DARK\""));

            // Runs in DEV mode and depends on the first run's files: the selector needs both saved
            // projects and the box flow needs the saved theme.
            check("second run (DEV): closing the last window ends the process", runChild(home, host, "second", true) == 0);
            // Only a request under the /staging prefix proves the switch, since production calls
            // are recorded under /prod.
            check("the staging switch sends the app to the staging backend",
                    hits.contains("/staging/wp-json/client-gifting/v1/app-config"));
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            // Runs after failures too, so the server never outlives the test and the temp home is
            // removed.
            server.stop(0);
            org.apache.commons.io.FileUtils.deleteQuietly(home);
        }
        System.out.println("AppStartTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Runs one child, echoes and counts its PASS/FAIL lines, returns its exit code (-1 if it hung). */
    private static int runChild(File home, String host, String run, boolean dev) throws Exception {
        // Written inside the temp home, so it is deleted with it.
        File log = new File(home, run + ".out");
        // Same JDK and classpath as the parent, software rendering, the temp home, and all three
        // hosts on the recorder with distinct prefixes.
        List<String> cmd = new java.util.ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-Dprism.order=sw",
                "-Duser.home=" + home, "-Dserver=" + host + "/prod", "-Dstaging.server=" + host + "/staging",
                "-Dupdates.server=" + host + "/updates"));
        // Only the second run gets DEV mode; the Order Options staging checkbox it ticks is
        // checked under that name.
        if (dev) cmd.add("-Ddev.mode=DEV");
        // The run name as the single argument makes the child's main call child(run) instead of
        // the parent flow.
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), AppStartTests.class.getName(), run));
        // stderr is merged into the file so driver stack traces and PASS/FAIL lines can be read in
        // one pass after the child ends.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // A child still running after 150 seconds is killed, and the wait after destroyForcibly
        // makes sure it is gone before its file is read.
        boolean ended = p.waitFor(150, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly().waitFor();
        // Counts lines starting with PASS or FAIL and echoes those plus stack frames and exception
        // lines; other app output stays in the file.
        for (String line : Files.readAllLines(log.toPath())) {
            if (line.startsWith("PASS")) passed++;
            if (line.startsWith("FAIL")) failed++;
            if (line.startsWith("PASS") || line.startsWith("FAIL") || line.startsWith("\tat ") || line.contains("Exception")) {
                System.out.println(line);
            }
        }
        // exitValue is only read for a child that ended by itself; a killed one reports -1.
        return ended ? p.exitValue() : -1;
    }

    /**
     * Inside a child, System.out may already point at the app log, so the saved stream is used; in
     * the parent out is null and System.out is used.
     */
    private static void check(String name, boolean ok) {
        (out != null ? out : System.out).println((ok ? "PASS: " : "FAIL: ") + name);
        if (ok) passed++; else failed++;
    }

    // ---- child JVM: the app and a driver thread ------------------------------------------

    private static void child(String run) {
        // Saved before Launcher.main runs, because the app later redirects System.out to its log
        // and the PASS/FAIL lines must still reach the output file runChild reads.
        out = System.out;
        Thread driver = new Thread(() -> {
            try {
                while (ApplicationController.getInstance() == null) Thread.sleep(100);
                if (run.equals("first")) firstRun(); else secondRun();
            } catch (Throwable t) {
                t.printStackTrace(out);
                // Also dumps the FX application thread's frames with a "\tat " prefix, so runChild
                // echoes them to the parent.
                Thread.getAllStackTraces().forEach((th, st) -> { if (th.getName().startsWith("JavaFX App")) for (var e : st) out.println("\tat " + e); });
                // Starts with FAIL, so the parent counts the crash as one failure.
                out.println("FAIL: " + t);
                // halt ends the child at once with code 3 and skips shutdown hooks, so the parent
                // does not wait out its 150 seconds for an app stuck in a dialog.
                Runtime.getRuntime().halt(3);
            }
        });
        // As a daemon the driver never keeps the JVM alive once the app has exited.
        driver.setDaemon(true);
        driver.start();
        // Blocks this thread while the app runs; the child's exit code is whatever the app exits
        // with.
        Launcher.main(new String[0]);
    }

    /**
     * Expects an empty home, so the first window is the Welcome dialog; each step waits for the
     * window or text the step before should have produced.
     */
    private static void firstRun() throws Exception {
        Stage welcome = waitStage(s -> has(s, TitledPane.class, "Welcome to Shutter + Grove!"));
        check("a first run opens the Welcome dialog", welcome != null);
        createProject(welcome, "First");
        Stage main = waitStage(s -> "Shutter + Grove: First".equals(s.getTitle()));
        check("the Welcome dialog creates and opens the first project", main != null);
        // require throws AssertionError, which the driver turns into a FAIL line and a halt; it
        // guards steps that later steps cannot do without.
        require(waitFor(() -> has(main, Labeled.class, "Choose your Box")), "box selection");
        // Exactly two cards must carry this text, not just one.
        check("both book boxes show as not available",
                count(main, Labeled.class, "This gift set is currently not available") == 2);

        // The unavailable card ignores the click: the Build Box check below still sees the flip box.
        clickTitle(card(main, "Full Box Set"));
        // With no saved theme yet, a flip box leads to theme selection instead of straight to
        // Build Box.
        clickTitle(card(main, "Flip Box Set"));
        require(waitFor(() -> has(main, Labeled.class, "Choose Your Theme")), "theme selection");
        // Ticked before the theme is chosen, so picking the card saves it as default for
        // preferences.json and the second run.
        fx(() -> ((CheckBox) find(main, CheckBox.class, "Save my choice as the default for future boxes.")).setSelected(true));
        clickTitle(card(main, "Dark Theme"));
        require(waitFor(() -> has(main, Labeled.class, "Personalize")), "Build Box screen");
        // Titles are compared as a set, so tile order does not matter; "Not started" must appear
        // on exactly three labels.
        check("Build Box shows the flip box's cards, first-run titles, not started, dark theme",
                StandIns.fx(() -> tiles(main)).equals(Set.of("MEET: Flip, The NotePad", "MEET: Thoughtful, The Note", "MEET: Archive, The USB"))
                && count(main, Labeled.class, "Not started") == 3 && has(main, Labeled.class, "Dark theme selected"));

        // Calls showAbout directly instead of going through a menu.
        fx(() -> ApplicationController.getInstance().showAbout(main.getScene()));
        Stage about = waitStage(s -> "About".equals(s.getTitle()));
        // (?s) lets the match span a multi-line label; the text must end in a date and an
        // hour:minute time.
        check("About shows the build date, not \"dev\"", about != null
                && onFxFind(about, Labeled.class, t -> t.matches("(?s).*Build date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")) != null);
        press(about, "Close About");

        // menu() searches only the first menu of the menu bar, so the item must sit in that menu.
        menu(main, "New Project");
        createProject(waitStage(s -> has(s, TitledPane.class, "Create New Project")), "Second");
        // Of the two answers this dialog offers, Close Current Project reuses the same window,
        // which the check below relies on.
        press(waitStage(s -> "Close Project?".equals(s.getTitle())), "Close Current Project");
        check("File > New + Close Current Project shows the second project in the same window",
                waitFor(() -> "Shutter + Grove: Second".equals(main.getTitle()) && has(main, Labeled.class, "Choose your Box")));

        menu(main, "Open Project");
        Stage selector = waitStage(s -> has(s, TitledPane.class, "Open A Project"));
        // The list must be exactly Second then First, in that order.
        check("File > Open lists both projects, without the create pane",
                StandIns.fx(() -> names(selector)).equals(List.of("Second", "First")) && !has(selector, TitledPane.class, "Create A New Project"));
        select(selector, "First");
        press(selector, "Open");
        // This time New Window is chosen, so a second project window must appear while main keeps
        // Second.
        press(waitStage(s -> "Close Project?".equals(s.getTitle())), "New Window");
        Stage second = waitStage(s -> "Shutter + Grove: First".equals(s.getTitle()));
        check("New Window opens the project on its Build Box screen",
                second != null && waitFor(() -> has(second, Labeled.class, "Dark theme selected")) && projectWindows() == 2);

        menu(main, "Open Project");
        // Excludes the earlier selector stage in case it is still counted as showing, so the new
        // dialog is the one found.
        Stage again = waitStage(s -> has(s, TitledPane.class, "Open A Project") && s != selector);
        select(again, "First");
        press(again, "Open");
        Stage already = waitStage(s -> "Project Already Open".equals(s.getTitle()));
        press(already, "OK");
        // The window count must stay at two: the refused open adds no window.
        check("a project open elsewhere is not opened twice", already != null && projectWindows() == 2);

        // The parent expects the process to exit with code 0 after this.
        menu(main, "Exit");
    }

    /**
     * Starts on a home that already holds two projects, so the project selector with its create
     * pane comes up instead of the Welcome dialog.
     */
    private static void secondRun() throws Exception {
        Stage selector = waitStage(s -> has(s, TitledPane.class, "Create A New Project"));
        check("a later start shows the project selector with both projects",
                selector != null && StandIns.fx(() -> names(selector)).size() == 2);
        press(selector, "Create a New Project >");
        createProject(waitStage(s -> has(s, TitledPane.class, "Create New Project")), "Third");
        Stage main = waitStage(s -> "Shutter + Grove: Third".equals(s.getTitle()));
        require(main != null && waitFor(() -> has(main, Labeled.class, "Choose your Box")), "Third on box selection");

        // click fires a synthetic event straight at the node, with no picking by the scene as
        // clickTitle does.
        click(card(main, "Files Box Set"));
        // Titles here carry no "MEET: " prefix, unlike the first-run titles checked in firstRun.
        check("the remembered theme skips theme selection",
                waitFor(() -> has(main, Labeled.class, "Dark theme selected")) && !has(main, Labeled.class, "Choose Your Theme")
                && StandIns.fx(() -> tiles(main)).equals(Set.of("Thoughtful, The Note", "Archive, The USB")));
        press(main, "Change Box");
        check("Change Box goes back to box selection", waitFor(() -> has(main, Labeled.class, "Choose your Box")));
        click(card(main, "Files Box Set"));
        require(waitFor(() -> has(main, Labeled.class, "Dark theme selected")), "Build Box again");

        press(main, "Checkout");
        // Each prompt is found by waiting for a window that holds its button, since their titles
        // are not used.
        press(waitStage(s -> has(s, Button.class, "Continue Without Files")), "Continue Without Files");
        press(waitStage(s -> has(s, Button.class, "Continue Without Note")), "Continue Without Note");
        Stage options = waitStage(s -> "Order Options".equals(s.getTitle()));
        // The checkbox is matched by the start of its label only.
        CheckBox staging = (CheckBox) onFxFind(options, CheckBox.class, t -> t != null && t.startsWith("Submit order to staging"));
        fx(() -> staging.setSelected(true));
        press(options, "OK");
        Stage checkout = waitStage(s -> "Checkout".equals(s.getTitle()));
        // Both static getters must agree: the flag is on and the active endpoint ends in the
        // staging path.
        check("the DEV order options switch checkout to staging", checkout != null && ApplicationController.isUsingStaging()
                && ApplicationController.getActiveEndpoint().endsWith("/staging/wp-json/client-gifting/v1"));
        // Closed without waiting; the next steps only need main.
        fx(checkout::close);

        // A project saved while books were sold: a full box with a book in its cart.
        ProjectController pc = controller(main);
        // Set through the controller read by reflection, the same way a saved project would bring
        // this box type back.
        fx(() -> pc.setBoxType(BoxTypes.FLIPPAD_BOOK_GIFTNOTE_USB));
        // Needs both the label and the book card being disabled.
        check("the book card shows as no longer available",
                waitFor(() -> has(main, Labeled.class, "Book No Longer Available")) && StandIns.fx(() -> card(main, "Tiny, The Book").isDisabled()));

        menu(main, "Open Project");
        Stage open = waitStage(s -> has(s, TitledPane.class, "Open A Project"));
        // A double click (click count 2) on the row whose item prints as "First"; orElseThrow
        // fails the run if no such row is rendered.
        click(StandIns.fx(() -> open.getScene().getRoot().lookupAll(".table-row-cell").stream()
                .filter(n -> n instanceof TableRow<?> r && r.getItem() != null && r.getItem().toString().equals("First"))
                .findFirst().orElseThrow()), 2);
        press(waitStage(s -> "Close Project?".equals(s.getTitle())), "Close Current Project");
        check("a double click reopens First on its Build Box screen with its theme",
                waitFor(() -> "Shutter + Grove: First".equals(main.getTitle()) && has(main, Labeled.class, "Dark theme selected")
                        && tiles(main).contains("Flip, The NotePad")));

        // Sends the same close request as the window's close button; main is the last window, so
        // the parent expects exit code 0.
        fx(() -> main.fireEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSE_REQUEST)));
    }

    // ---- UI helpers ----------------------------------------------------------------------

    private static void createProject(Stage dialog, String name) throws Exception {
        // dialog is null when waitStage timed out.
        require(dialog != null, "project name dialog");
        // Types into the first text field of the dialog.
        fx(() -> ((TextField) dialog.getScene().getRoot().lookup(".text-field")).setText(name));
        press(dialog, "Save");
    }

    private static ProjectController controller(Stage stage) throws Exception {
        // Reads the private "controller" field, which assumes the stage's scene root is a
        // ProjectView.
        Field f = ProjectView.class.getDeclaredField("controller");
        f.setAccessible(true);
        return (ProjectController) f.get(stage.getScene().getRoot());
    }

    private static long projectWindows() throws Exception {
        // Counts only showing windows whose scene root is a ProjectView, so dialogs are left out.
        return StandIns.fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof ProjectView).count());
    }

    private static void menu(Stage stage, String item) throws Exception {
        // Matches the item text exactly; orElseThrow fails when the first menu has no such item.
        MenuItem mi = StandIns.fx(() -> ((MenuBar) stage.getScene().getRoot().lookup(".menu-bar")).getMenus().get(0).getItems().stream()
                .filter(i -> item.equals(i.getText())).findFirst().orElseThrow());
        fx(mi::fire);
    }

    /** Fires the labelled button later on the FX thread (it may open a blocking dialog). */
    private static void press(Stage stage, String text) throws Exception {
        require(stage != null, "window for " + text);
        ButtonBase b = (ButtonBase) onFxFind(stage, ButtonBase.class, text::equals);
        // Only queued: press returns before the button runs, and callers then wait for its result.
        fx(b::fire);
    }

    private static void click(Node node) throws Exception {
        click(node, 1);
    }

    private static void click(Node node, int clicks) {
        // Screen and scene coordinates are (1,1); the last flag marks the mouse as still since
        // press, so a click count of 2 is read as a double click.
        fx(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, clicks,
                false, false, false, false, false, false, false, false, false, true, null)));
    }

    /** A real mouse click on the card's title, picked by the scene as a user's click is. */
    private static void clickTitle(Card card) {
        // The Robot is created and used on the FX thread, and the card must be on screen for the
        // move to land on its title.
        fx(() -> {
            Node title = card.getHeader().lookup(".title");
            // The title's centre in screen coordinates is where the robot clicks.
            javafx.geometry.Bounds b = title.localToScreen(title.getBoundsInLocal());
            javafx.scene.robot.Robot robot = new javafx.scene.robot.Robot();
            robot.mouseMove(b.getCenterX(), b.getCenterY());
            robot.mouseClick(MouseButton.PRIMARY);
        });
    }

    private static Card card(Stage stage, String title) throws Exception {
        // Only cards whose header is a Tile count; a missing title throws AssertionError, which
        // the driver reports as a FAIL.
        return StandIns.fx(() -> (Card) stage.getScene().getRoot().lookupAll(".card").stream()
                .filter(n -> n instanceof Card c && c.getHeader() instanceof Tile t && title.equals(t.getTitle()))
                .findFirst().orElseThrow(() -> new AssertionError("no card " + title)));
    }

    /**
     * Touches the scene graph directly, so callers run it on the FX thread through StandIns.fx or
     * inside waitFor.
     */
    private static Set<String> tiles(Stage stage) {
        return stage.getScene().getRoot().lookupAll(".card").stream()
                .filter(n -> n instanceof Card c && c.getHeader() instanceof Tile)
                .map(n -> ((Tile) ((Card) n).getHeader()).getTitle()).collect(Collectors.toSet());
    }

    private static void select(Stage stage, String name) {
        // The row index comes from names(), so it follows the table's current item order.
        fx(() -> table(stage).getSelectionModel().select(names(stage).indexOf(name)));
    }

    @SuppressWarnings("unchecked")
    private static TableView<Object> table(Stage stage) {
        // The first table view in the scene; the cast assumes the caller's window has one.
        return (TableView<Object>) stage.getScene().getRoot().lookup(".table-view");
    }

    private static List<String> names(Stage stage) {
        return table(stage).getItems().stream().map(Object::toString).toList();
    }

    /**
     * Must run on the FX thread; returns null when nothing has exactly this text.
     */
    private static Node find(Stage stage, Class<?> type, String text) {
        return nodes(stage.getScene().getRoot(), type).stream().filter(n -> text.equals(text(n))).findFirst().orElse(null);
    }

    private static Node onFxFind(Stage stage, Class<?> type, java.util.function.Predicate<String> text) throws Exception {
        // Nodes with no text are skipped before the predicate, so predicates never see null; no
        // match throws AssertionError naming the window.
        return StandIns.fx(() -> nodes(stage.getScene().getRoot(), type).stream().filter(n -> text(n) != null && text.test(text(n))).findFirst()
                .orElseThrow(() -> new AssertionError("nothing matches in " + stage.getTitle())));
    }

    private static boolean has(Stage stage, Class<?> type, String text) {
        return count(stage, type, text) > 0;
    }

    /**
     * Returns 0 when the stage has no scene yet or the lookup throws, so the wait loops can poll
     * it without an exception.
     */
    private static long count(Stage stage, Class<?> type, String text) {
        try {
            return StandIns.fx(() -> stage.getScene() == null ? 0
                    : nodes(stage.getScene().getRoot(), type).stream().filter(n -> text.equals(text(n))).count());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String text(Node n) {
        // Any other node type has no text here and so never matches a text search.
        return n instanceof TitledPane t ? t.getText() : n instanceof Labeled l ? l.getText() : null;
    }

    /**
     * Walks the scene graph depth first, adding root and each matching leaf; child parents are
     * tested when the recursion starts at them.
     */
    private static List<Node> nodes(Parent root, Class<?> type) {
        List<Node> all = new java.util.ArrayList<>();
        if (type.isInstance(root)) all.add(root);
        for (Node c : root.getChildrenUnmodifiable()) {
            if (c instanceof Parent p) all.addAll(nodes(p, type));
            else if (type.isInstance(c)) all.add(c);
        }
        // A TitledPane's content is also walked when it is not a direct child, and the contains
        // check stops it being counted twice.
        if (root instanceof TitledPane t && t.getContent() instanceof Parent p && !root.getChildrenUnmodifiable().contains(p)) {
            all.addAll(nodes(p, type));
        }
        return all;
    }

    private static Stage waitStage(java.util.function.Predicate<Stage> test) throws Exception {
        // 300 tries 100 ms apart give about 30 seconds; a null return lets each caller choose
        // between check and require.
        for (int i = 0; i < 300; i++) {
            Stage found = StandIns.fx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && s.isShowing() && s.getScene() != null)
                    .map(w -> (Stage) w).filter(test).findFirst().orElse(null));
            if (found != null) return found;
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Same limit as waitStage: about 30 seconds, then false.
     */
    private static boolean waitFor(BooleanSupplier test) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (StandIns.fx(test::getAsBoolean)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    private static void require(boolean ok, String what) {
        if (!ok) throw new AssertionError("did not reach: " + what);
    }

    private static void fx(Runnable r) {
        // Queues r and returns at once, so anything that depends on r must be polled for
        // afterwards.
        Platform.runLater(r);
    }
}
