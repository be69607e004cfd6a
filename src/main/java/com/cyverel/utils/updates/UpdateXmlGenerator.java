package com.cyverel.utils.updates;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.update4j.Configuration;
import org.update4j.FileMetadata;
import org.update4j.OS;
import org.update4j.mapper.ConfigMapper;
import org.update4j.mapper.FileMapper;

/**
 * Builds BOTH:
 *  - update.xml (public)
 *  - <userId>-update.xml for each supplied user
 *
 * Carry-forward logic:
 *  - Load remote update.xml (baseline)
 *  - Compare local vs remote checksum by file path
 *  - If same checksum -> reuse remote comment (no prompt)
 *  - If different or not found remotely -> prompt user (only for the public update.xml)
 */
public class UpdateXmlGenerator {

    private static final String BUCKET_URI = BackgroundUpdater.UPDATES_SERVER + "/updates/";
    private static final String UPDATE_APP_URI = BUCKET_URI + "app/";
    private static final String UPDATE_USERS_URI = BUCKET_URI + "users/";

    public static final String LIVE_UPDATE_XML = "update.xml";

    /**
     * Written as the mapper's basePath so clients resolve file paths against their own install
     * directory rather than the build machine's.
     */
    private static final String INSTALL_PLACEHOLDER = "${app.dir}";

    public static void main(String[] args) {
        try {
            Path projectRoot = Paths.get("").toAbsolutePath();
            Path targetDir = projectRoot.resolve("target");
            Path minJar = findMinJar(targetDir);

            // Call the main generation logic, discarding the returned map
            generateUpdateXml(minJar);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first jar whose name contains "app" but not "original"; order follows the
     * directory listing. If none matches, the returned path does not exist and reading it fails
     * later.
     */
    private static Path findMinJar(Path targetDir) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(targetDir, "*.jar")) {
            for (Path entry : stream) {
                if (entry.getFileName().toString().contains("app") && !entry.getFileName().toString().contains("original")) {
                    return entry;
                }
            }
        }
        // Return a placeholder path if no matching jar is found
        return targetDir.resolve("some-default-app.jar");
    }

    public static Map<Path, String> generateUpdateXml(Path minJar) throws IOException {
        Map<Path, String> results = new LinkedHashMap<>();
        Path projectRoot = Paths.get("").toAbsolutePath();
        Path libsDirToClean = projectRoot.resolve("target").resolve("lib");
        // Dev-only jars are pruned before any scan of target/lib, so they never enter the
        // generated XML.
        PostBuildProcess.pruneDevOnlyJars(libsDirToClean.toFile());

        // --- User ID Prompting ---
        String[] userInput = new String[1]; // Array to capture result from lambda

        // 1. Prompt for User IDs using a dialog
        try {
            // invokeAndWait blocks until the dialog closes. The result comes back through a
            // one-element array because the lambda cannot assign a local.
            SwingUtilities.invokeAndWait(() -> {
                userInput[0] = (String) JOptionPane.showInputDialog(
                        null,
                        new JLabel("<html>Enter User IDs (comma-separated):<br/>(e.g., 4,user123,another_id)</html>"),
                        "Enter User IDs",
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        null,
                        "4,30," // Default value for convenience
                );
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to show user ID input dialog", e);
        }

        List<String> userIds = new ArrayList<>();
        // Cancel or blank input yields no user IDs, and only update.xml is written. For example,
        // "4, ,30," becomes [4, 30].
        if (userInput[0] != null && !userInput[0].trim().isEmpty()) {
            // Split by comma, trim whitespace, and filter out empty strings
            userIds = Arrays.stream(userInput[0].split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        }

        // --- Generation Logic ---

        // 2) Generate the base update4j XML (public)
        String baseXmlContent = buildXml(minJar, UPDATE_APP_URI, null /* no user */);
        Path baseXmlFile = projectRoot.resolve( LIVE_UPDATE_XML);

        try (Writer w = Files.newBufferedWriter(baseXmlFile, StandardCharsets.UTF_8);
             BufferedWriter bw = new BufferedWriter(w)) {
            bw.write(baseXmlContent);
        }
        // Store the base XML path with a null user id.
        results.put(baseXmlFile, null);
        System.out.println("Generated base update4j XML at " + baseXmlFile + " (" + Instant.now() + ")");

        // 3) Generate the user-specific copies
        for (String userId : userIds) {
            String userSpecificUri = UPDATE_USERS_URI + userId + "/";

            // Build the same mapper but with a different account-specific baseUri
            String userXmlContent = buildXml(minJar, userSpecificUri, userId);
            // For example, user 4 produces "4-update.xml" in the project root.
            Path userXmlFile = projectRoot.resolve(userId + "-" + LIVE_UPDATE_XML);

            try (Writer w = Files.newBufferedWriter(userXmlFile, StandardCharsets.UTF_8);
                 BufferedWriter bw = new BufferedWriter(w)) {
                bw.write(userXmlContent);
            }
            // Store the user-specific XML path with its userId.
            results.put(userXmlFile, userId);
            System.out.println("Generated user-specific update4j XML for " + userId + " at " + userXmlFile + " (" + Instant.now() + ")");
        }

        return results;
    }

    /**
     * Returns the update4j XML for one base URI. A null userId means the public build, the only
     * one that prompts for comments. Any failure exits the JVM with status 1.
     */
    public static String buildXml(Path minJar, String baseUri, String userId) {
        try {
            Path projectRoot = Paths.get("").toAbsolutePath();
            Path targetDir = projectRoot.resolve("target");
            Path libsDir = targetDir.resolve("lib");
            Path winLibs = libsDir.resolve("win");
            Path macLibs = libsDir.resolve("mac");
            Path machArm = libsDir.resolve("mac-aarch64");
            Path templates = targetDir.resolve("templates.zip");

            // 1) Load the CURRENT REMOTE XML from the cloud!
            //    This is our "source of truth" for the previous state.
            URL remoteUrl = URI.create(UPDATE_APP_URI + LIVE_UPDATE_XML).toURL();
            ConfigMapper remoteMapper;
            try (Reader r = new InputStreamReader(remoteUrl.openStream(), StandardCharsets.UTF_8)) {
                remoteMapper = ConfigMapper.read(r);
            } catch (IOException e) {
                // Any read error, including no network, falls back to an empty baseline, and every
                // file is then treated as new.
                System.err.println("Warning: Could not load remote " + LIVE_UPDATE_XML + " from " + remoteUrl + ". Starting with an empty remote configuration.");
                // If the file doesn't exist yet, proceed with an empty mapper.
                remoteMapper = new ConfigMapper();
            }

            // Index remote files by path to avoid O(n^2) lookups
            Map<String, FileMapper> remoteFiles = new LinkedHashMap<>();
            if (remoteMapper.files != null) {
                for (FileMapper fm : remoteMapper.files) {
                    // A duplicate path in the remote XML keeps the later entry.
                    remoteFiles.put(fm.path, fm);
                }
            }

            // ---- build Configuration ----
            Configuration.Builder builder = Configuration.builder()
                    .baseUri(baseUri)                         // base for path -> uri mapping
                    .basePath(projectRoot.toString());        // project root for local source paths

            // Windows libs
            if (Files.isDirectory(winLibs)) {
                FileMetadata.streamDirectory(winLibs).forEach(fm -> {
                    fm.classpath(true)
                            .os(OS.WINDOWS)
                            .path("lib/win/" + fm.getSource().getFileName());
                    builder.file(fm);
                });
            }

            // macOS x64 libs
            if (Files.isDirectory(macLibs)) {
                FileMetadata.streamDirectory(macLibs).forEach(fm -> {
                    fm.classpath(true)
                            .os(OS.MAC)
                            .path("lib/mac/" + fm.getSource().getFileName());
                    builder.file(fm);
                });
            }

            // macOS arm64 libs
            if (Files.isDirectory(machArm)) {
                // Arm64 libs use the same lib/mac/ target path as the x64 libs, so same-named jars
                // from both folders map to one client path.
                FileMetadata.streamDirectory(machArm).forEach(fm -> {
                    fm.classpath(true)
                            .os(OS.MAC)
                            .path("lib/mac/" + fm.getSource().getFileName());
                    builder.file(fm);
                });
            }

            // All OS-agnostic JARs in lib/ root (exclude files already added from subfolders)
            FileMetadata.streamDirectory(libsDir)
                    .filter(fm -> {
                        Path p = fm.getSource().toAbsolutePath();
                        // Checked against absolute paths; each source path is assumed absolute
                        // under libsDir, otherwise the subfolder exclusion would not match.
                        return !p.startsWith(winLibs)
                                && !p.startsWith(macLibs)
                                && !p.startsWith(machArm);
                    })
                    .forEach(fm -> {
                        fm.classpath(true).path("lib/" + fm.getSource().getFileName());
                        if (isWindowsOnlyLib(fm.getSource().getFileName().toString())) {
                            // Root-level JNA jars are restricted to Windows, and every other root
                            // jar ships to all OSes.
                            fm.os(OS.WINDOWS);
                        }
                        builder.file(fm);
                    });

            // ensure up-to-date jar and templates included
            builder.file(FileMetadata.readFrom(minJar).classpath(true).path("app.jar"));
            builder.file(FileMetadata.readFrom(templates).classpath(true).path(templates.getFileName().toString()));

            // build config
            Configuration config = builder.build();

            // 2) create a mapper from new config
            ConfigMapper newMapper = config.generateXmlMapper();
            // Replaces the build machine's project root written by basePath() above with the
            // install placeholder.
            newMapper.basePath=INSTALL_PLACEHOLDER  + "/";

            // --- per-file logic only for this new config ---
            for (FileMapper fm : newMapper.files) {
                String relativePath = fm.path; // path relative to app root
                System.out.println("--- Processing file: " + relativePath + " ---");
                System.out.println("  Local checksum: " + fm.checksum);

                // 2a) Find the previous remote version's metadata for this file.
                FileMapper remoteFm = remoteFiles.get(relativePath);

                boolean prompt = true;
                String chosen = null;

                if (remoteFm != null) {
                    System.out.println("  Remote file found. Remote checksum: " + remoteFm.checksum);
                    // 2b) Compare CHECKSUMS, not paths. Path is guaranteed to match because we are iterating by it.
                    if (Objects.equals(fm.checksum, remoteFm.checksum)) {
                        System.out.println("  Checksums match. Reusing remote comment.");
                        // Unchanged: silently reuse the previous comment
                        chosen = remoteFm.comment;
                        prompt = false;
                    } else {
                        System.out.println("  Checksums DO NOT match. Prompting for comment.");
                    }
                } else {
                    System.out.println("  Remote file NOT found. Prompting for comment.");
                    // Brand new file: prompted only when building the public XML (no user).
                }

                // Per-user builds never prompt; they only carry forward comments whose checksums
                // match.
                if (prompt && userId == null) {
                    String input = promptForComment(relativePath);
                    if (input != null && !input.isBlank()) {
                        // User provided a new comment
                        chosen = input.trim();
                    }
                }

                // 3) Set comment on the new mapper for this file
                if (chosen != null && !chosen.isBlank()) {
                    // Left raw: the mapper's writer escapes it.
                    fm.comment = chosen;
                    if(userId==null)
                        System.out.println(" Comment[" + relativePath + "] = " + chosen);
                }

            }

            // Write final XML
            StringWriter sw = new StringWriter();
            try (BufferedWriter bw = new BufferedWriter(sw)) {
                newMapper.write(bw);
            }
            String result = sw.toString();
            return result;
        } catch (Exception e) {
            System.err.println(" Error generating update XML: " + e.getMessage());
            e.printStackTrace();
            // Ends the whole build; the return only satisfies the compiler.
            System.exit(1);
            return null;
        }
    }

    /**
     * True when a JAR is JNA / jna-platform, which is gated to Windows.
     * Compared case-insensitively.
     */
    static boolean isWindowsOnlyLib(String fileName) {
        if (fileName == null) {
            return false;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        // For example, "jna-platform-5.13.0.jar" matches, while "something-jna-ish.jar" and
        // "jna-5.13.0.dll" do not.
        return lower.startsWith("jna-") && lower.endsWith(".jar");
    }

    private static String promptForComment(String fileName) {
        String[] input = new String[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                String html = "<html>Comment for <b>" + fileName + "</b>:<br/>(leave blank to skip)</html>";
                input[0] = (String) JOptionPane.showInputDialog(
                        null,
                        new JLabel(html),
                        "Comment for " + fileName,
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        null,
                        ""
                );
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to show comment dialog", e);
        }
        // Cancel and whitespace-only input both return null, so the file is left without a
        // comment.
        if (input[0] == null) return null;
        String t = input[0].trim();
        return t.isEmpty() ? null : t;
    }

}
