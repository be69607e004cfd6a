/*
 * Runs as a separate updater process that installs a downloaded update archive into the
 * application directory and then either restarts the application or reports that the update is
 * done. main sends stdout and stderr to a log file and then waits on an UpdateApplier thread. That
 * thread waits a second and then calls finalizeUpdatesIfPresent, which reads update.zip with
 * update4j's Archive, installs it and promotes the pending checksum file. launchUpdater does the
 * reverse hop: it starts the updater executable for the current OS and ends this JVM. Paths come
 * from the per-OS app data directory and from the application directory, where the
 * install4j.appDir property is preferred.
 */
package com.cyverel.utils.updates;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.cyverel.ApplicationController;

import org.update4j.Archive;

/**
 * A Thread whose constructor starts it; the launch flag is fixed at construction and decides
 * whether finalizeUpdatesIfPresent restarts the application afterwards.
 */
public class UpdateApplier extends Thread {

    /**
     * Resolved once when the class loads, and getAppDataDirectory creates the app data folder as a
     * side effect; on macOS this becomes ~/Library/Application
     * Support/<APP_NAME>/updates/update.zip.
     */
    public static final File UPDATE_FILE = new File(getAppDataDirectory() + File.separator
            + "updates", "update.zip");

    /**
     * launchUpdaterInternal adds ".exe" to this on Windows and ".app" on macOS, and uses it as is
     * on Linux.
     */
    private static final String UPDATER_NAME = "updater";
    public static final String APP_NAME = ApplicationController.APP_NAME;

    public static void main(String[] args) {
        // Redirecting first means later output, including stack traces from the worker thread,
        // goes to updater.log.
        redirectSystemOutToLog();
        // Only the first argument is checked, ignoring case, so "LAUNCH" also works; no argument
        // or any other value means the success dialog is shown instead of a relaunch.
        boolean launch = (args.length > 0 && "launch".equalsIgnoreCase(args[0]));

        Thread t = new UpdateApplier(launch);

        try {
            // On the launch path System.exit ends the process from the worker thread, so this join
            // does not return normally there.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigned in the constructor before start(), so run always sees the caller's value.
     */
    private boolean launch = false;

    public UpdateApplier(boolean launch) {
        this.launch = launch;
        // The thread is already running when the constructor returns; calling start() again on it
        // would throw IllegalThreadStateException.
        start();
    }

    @Override
    public void run() {

        try {
            Thread.sleep(1000); // short delay before applying the update
        } catch (InterruptedException e) {
            // An interrupt only cuts the wait short; the update is still applied.
            e.printStackTrace();
        }

        finalizeUpdatesIfPresent(launch);
    }

    /**
     * When no update.zip exists this is a no-op apart from the optional launch. The failure path
     * continues only to the launch step; the success path continues to the launch-or-notify step.
     */
    public static void finalizeUpdatesIfPresent(boolean launch) {

        // Check if update file exists BEFORE trying to read it
        if (!UPDATE_FILE.exists()) {
            // nothing to install: just boot the app if requested
            if(launch)
                launchApplication();

            return;
        }

        try {
            // Actually perform the install (copies files from update.zip into app dir)
            Archive archive = Archive.read(UPDATE_FILE.toPath());
            // If read or install throws, the promotion below is skipped and pending-checksums.json
            // stays where it is.
            archive.install();

            // Promote pending checksums to installed
            promotePendingChecksums();

        } catch (Exception ex) {
            // On failure the error dialog is modal and blocks this thread until it is closed.
            // After that, the code below still relaunches the app when launch is set.
            ex.printStackTrace();

                showErrorDialog(
                        "Update Error",
                        "We encountered an error when applying an update to the app. " +
                                "If you get this message again, please use Support from the main menu to report " +
                                "the issue. \n\nYou may still use the application without the update, however " +
                                "we are exiting now to clean up the update files.",
                        ex
                );
                // Without launch the method returns here, so a failed install never shows the
                // success dialog below.
                if (!launch)
                    return;
            }

        if(launch)
            launchApplication();
        else {
             // Queued on the Swing event thread instead of being shown from this worker, so this
             // method returns without waiting for the user to close the dialog.
             SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(null,
                        "The application has been updated successfully.",
                        "Update Complete",
                        JOptionPane.INFORMATION_MESSAGE);
            });
        }
    }

    /**
     * Starts the installed application for the OS taken from os.name, with the application
     * directory as its working directory. The finally block then exits the JVM with status 0, also
     * when the start fails or the OS is unsupported.
     */
    private static void launchApplication() {
        Path appDir = getAppDirectory().toPath();
        String os = System.getProperty("os.name").toLowerCase();
        String appName = APP_NAME;

        try {
            ProcessBuilder pb;

            if (os.contains("win")) {
                Path exe = appDir.resolve(appName + ".exe");
                // On Windows the application runs as <appDir>/<APP_NAME>.exe.
                pb = new ProcessBuilder(exe.toString());

            } else if (os.contains("mac")) {
                // Launch the app bundle found several levels above the app directory.
                File appBundle = new File(appDir.toFile().getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(), appName + ".app");
                System.out.println("Launching macOS app bundle: " + appBundle.getAbsolutePath());
                // "open" hands the bundle to macOS to start as a separate application, so the
                // updater does not become its parent.
                pb = new ProcessBuilder("open", appBundle.getAbsolutePath());

            } else if (os.contains("nux") || os.contains("nix")) {
                // Installed app: use the launcher binary.
                Path bin = appDir.resolve(appName);
                pb = new ProcessBuilder(bin.toString());

            } else {
                // Caught just below, so it is only printed, and the finally block still exits.
                throw new UnsupportedOperationException("Unsupported OS: " + os);
            }

            pb.directory(appDir.toFile());
            System.out.println(" Setting working directory to: " + pb.directory());

            // The child process is not waited on and its output is not read.
            pb.start();
            System.out.println(" Update process started successfully.");

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            System.exit(0);
        }
    }

    /**
     * Returns at once. A background thread waits one second and then runs launchUpdaterInternal,
     * which ends this JVM, so the caller has about one second left to run.
     */
    public static void launchUpdater(boolean launch) {
        Thread t = new Thread(()->{

            try {
                Thread.sleep(1000); // short delay before starting the updater
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An interrupt during the wait only shortens it; the updater is still started.
            launchUpdaterInternal(launch);
        });


        t.start();
    }

    /**
     * Starts the updater from the application directory. When launch is true it passes "launch",
     * so the updater's main restarts the application after installing. It ends this JVM in every
     * case.
     */
    public static void launchUpdaterInternal(boolean launch) {
        Path appDir = getAppDirectory().toPath();

        System.out.println(" Launching updater from: " + appDir);

        String os = System.getProperty("os.name").toLowerCase();

        try {
            ProcessBuilder pb;

            if (os.contains("win")) {
                Path exe = appDir.resolve(UPDATER_NAME + ".exe");
                System.out.println(" Executable path: " + exe);
                String exePath = exe.toAbsolutePath().toString();
                String psCmd;
                if (launch) {
                    psCmd = "Start-Process '" + exePath + "' -ArgumentList 'launch' -Verb runAs";
                } else {
                    psCmd = "Start-Process '" + exePath + "' -Verb runAs";
                }
                System.out.println(" PowerShell command: " + psCmd);
                // PowerShell itself runs unelevated and only starts the elevated updater, so
                // pb.start() does not wait for the UAC prompt.
                pb = new ProcessBuilder("powershell", "-Command", psCmd);

            } else if (os.contains("mac")) {
                Path appBundle = appDir.resolve(UPDATER_NAME + ".app");
                if (launch) {
                    // Tokens after "--args" go to the bundle's program, so the updater's main gets
                    // args[0] = "launch".
                    pb = new ProcessBuilder("open", appBundle.toString(), "--args", "launch");
                } else {
                    pb = new ProcessBuilder("open", appBundle.toString());
                }

            } else if (os.contains("nux") || os.contains("nix")) {
                Path bin = appDir.resolve(UPDATER_NAME);
                if (launch) {
                    pb = new ProcessBuilder(bin.toString(), "launch");
                } else {
                    pb = new ProcessBuilder(bin.toString());
                }

            } else {
                throw new UnsupportedOperationException("Unsupported OS: " + os);
            }

            pb.directory(appDir.toFile());
            System.out.println(" Setting working directory to: " + appDir.toFile().getAbsolutePath());

            pb.start();
            System.out.println(" Update process started successfully.");

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            // Exits with status 0 whether or not the updater process started.
            System.exit(0);
        }
    }

    /**
     * Builds a dialog with the message above a scrollable stack trace. The text area is made
     * transparent and non-focusable so the message reads like a label.
     */
    private static void showErrorDialog(String title, String message, Exception ex) {
        // Build stack trace string
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        // printStackTrace also writes the "Caused by" chain, so nested causes appear in the
        // dialog.
        String stackTrace = sw.toString();

        // Message label
        JTextArea msgArea = new JTextArea(message);
        msgArea.setWrapStyleWord(true);
        msgArea.setLineWrap(true);
        msgArea.setEditable(false);
        msgArea.setFocusable(false);
        msgArea.setOpaque(false); // looks like a label

        // Stack trace area
        JTextArea traceArea = new JTextArea(stackTrace, 12, 60);
        traceArea.setEditable(false);
        JScrollPane traceScroll = new JScrollPane(traceArea);
        traceScroll.setBorder(null);

        // Panel
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.add(msgArea, BorderLayout.NORTH);
        panel.add(traceScroll, BorderLayout.CENTER);

        // Use system L&F with fallback
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}

        // Create our own dialog instead of JOptionPane
        JDialog dialog = new JDialog();
        dialog.setTitle(title);
        // The dialog is disposed when closed, which also ends the blocking setVisible call below.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModal(true);
        dialog.getContentPane().add(panel);
        // pack() must come after the content is added and before centering, so that
        // setLocationRelativeTo(null) centers the final size on the screen.
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /**
     * Replaces installed-checksums.json with pending-checksums.json. If no pending file exists,
     * nothing happens. An IOException is only logged, so the install still counts as successful
     * and the success path goes on.
     */
    private static void promotePendingChecksums() {
        File updatesDir = new File(getAppDataDirectory(), "updates");
        Path pending = new File(updatesDir, "pending-checksums.json").toPath();
        Path installed = new File(updatesDir, "installed-checksums.json").toPath();

        try {
            if (Files.exists(pending)) {
                // Without REPLACE_EXISTING the move would fail once an installed-checksums.json is
                // already there.
                Files.move(pending, installed, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("[u4j] Promoted pending checksums to installed.");
            }
        } catch (IOException e) {
            System.err.println("[u4j] Failed to promote pending checksums: " + e.getMessage());
        }
    }

    /**
     * Gives %LOCALAPPDATA%\<APP_NAME> on Windows, ~/Library/Application Support/<APP_NAME> on
     * macOS and ~/<APP_NAME> elsewhere, creating the folder chain if it is missing.
     */
    private static File getAppDataDirectory() {
        String userHome = System.getProperty("user.home");
        String appName = APP_NAME;

        File appDataDir;
        if (isWindows()) {
            // If LOCALAPPDATA is unset, the null parent makes this a relative APP_NAME path.
            String localAppData = System.getenv("LOCALAPPDATA");
            appDataDir = new File(localAppData, appName);
        } else if (isMac()) {
            appDataDir = new File(userHome, "Library/Application Support/" + appName);
        } else {
            appDataDir = new File(userHome, appName);
        }

        if (!appDataDir.exists()) {
            appDataDir.mkdirs();
        }
        return appDataDir;
    }

    private static boolean isMac() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }

    /**
     * Uses install4j.appDir only when it is set and not empty. Otherwise it takes the parent of
     * this class's code source: for /opt/app/lib/x.jar that is /opt/app/lib.
     */
    static File getAppDirectory() {
        String appDir = System.getProperty("install4j.appDir");
        if (appDir != null && !appDir.isEmpty()) {
            return new File(appDir);
        }
        try {
            // fallback: directory containing this class's jar
            return new File(UpdateApplier.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI())
                    .getParentFile();
        } catch (Exception e) {
            // Covers failures while resolving the code-source location or converting it to a URI.
            throw new IllegalStateException("Could not determine application directory", e);
        }
    }

    /**
     * Appends to logs/updater.log under the app data directory. out and err share one stream, so
     * their lines interleave in the order they were written. If the file cannot be opened, both
     * stay on the original console.
     */
    public static void redirectSystemOutToLog() {
        File logDir = new File(getAppDataDirectory(), "logs");
        if (!logDir.exists()) logDir.mkdirs();

        File logFile = new File(logDir, "updater.log");
        try {
            // Autoflush pushes each println to the file, so lines are not lost when System.exit
            // follows soon after.
            PrintStream logStream = new PrintStream(
                    new FileOutputStream(logFile, true), // append
                    true,
                    "UTF-8"
            );

            // Redirect System.out and System.err
            System.setOut(logStream);
            System.setErr(logStream);

            // Instant prints a UTC ISO-8601 timestamp, which marks where each run starts in the
            // appended log.
            System.out.println("==== Updater started: " + Instant.now() + " ====");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
