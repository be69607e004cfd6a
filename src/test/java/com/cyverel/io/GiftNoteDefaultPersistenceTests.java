package com.cyverel.io;

import com.cyverel.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * Tests for the gift-note default-note persistence on {@link PersistenceHandler}.
 *
 * <p>Covered:
 * <ul>
 *   <li>Save → load round-trips the design and the metadata (message + font styling).</li>
 *   <li>Arbitrary text — unicode/emoji, quotes, backslashes, real newlines/tabs,
 *       very long strings — survives the save/load exactly.</li>
 *   <li>Clearing removes the default; design and meta load as null afterwards.</li>
 *   <li>{@code saveFile(null, file)} does not throw, leaves an existing file
 *       intact and creates no new file.</li>
 * </ul>
 *
 * <p>Every save targets a temp directory injected into
 * {@code PersistenceHandler.appDataDir} via reflection; the directory is
 * deleted at the end. Plain-Java entry point (no JUnit).
 */
public final class GiftNoteDefaultPersistenceTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        // Every save in these tests goes to this temp directory instead of the real app data
        // folder.
        File tmp = Files.createTempDirectory("gn-default-test").toFile();
        // appDataDir is a static field, so the injected value affects every PersistenceHandler
        // call in this JVM.
        Field f = PersistenceHandler.class.getDeclaredField("appDataDir");
        f.setAccessible(true);
        f.set(null, tmp);
        try {
            roundTripDefaultNote();
            trickyTextSurvives();
            clearRemovesDefault();
            nullContentGuard();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        } finally {
            // Clearing first keeps the default note from outliving the run, even if deleting the
            // directory fails.
            try { PersistenceHandler.clearDefaultGiftNote(); } catch (Exception ignore) { }
            deleteRecursively(tmp);
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" Gift-note default persistence: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    /** "save as default" → "start new project from default" round-trip. */
    private static void roundTripDefaultNote() {
        System.out.println("\n--- default note round-trip (save -> load on next project) ---");
        // Starts from a known empty state so DN0 does not depend on an earlier test.
        PersistenceHandler.clearDefaultGiftNote();
        assertTrue("DN0 no default initially", !PersistenceHandler.hasDefaultGiftNote());

        String design = "{\"objects\":[{\"type\":\"textbox\",\"text\":\"Hello\"}],\"background\":\"#ffffff\"}";
        String fontStyling = "{\"fontFamily\":\"Georgia\",\"fontSize\":\"18px\",\"fill\":\"#000000\"}";
        String message = "Wishing you joy";

        PersistenceHandler.saveDefaultGiftNote(design, fontStyling, message);

        assertTrue("DN1 hasDefault after save", PersistenceHandler.hasDefaultGiftNote());
        eq("DN2 design round-trips verbatim", design, PersistenceHandler.loadDefaultGiftNoteDesign());
        Map<String, String> meta = PersistenceHandler.loadDefaultGiftNoteMeta();
        assertTrue("DN3 meta not null", meta != null);
        eq("DN4 meta message", message, meta == null ? null : meta.get("message"));
        eq("DN5 meta fontStyling", fontStyling, meta == null ? null : meta.get("fontStyling"));
    }

    /** Hard-to-save text through the design, font styling and message. */
    private static void trickyTextSurvives() {
        System.out.println("\n--- tricky text survives save/load (text saving problems) ---");
        // Unicode/emoji/quotes/control chars + a long default message.
        String tricky = "gift \uD83C\uDF81 caf\u00E9 \u2014 \"quoted\" \n newline \t tab 'apos' <tag> back\\slash "
                + "\uD835\uDD66\uD835\uDD5F\uD835\uDD5A\uD835\uDD54\uD835\uDD60\uD835\uDD55\uD835\uDD56 \u00A0nbsp";
        StringBuilder big = new StringBuilder(tricky);
        // 20000 extra characters on top of the tricky prefix; any length cap in the meta path
        // would drop the tail and fail TT3.
        for (int i = 0; i < 20000; i++) big.append('x'); // very long message (truncation would show here)
        String longMessage = big.toString();
        // Deliberately not valid JSON: the design is expected to be stored as raw text and not
        // parsed.
        String design = "RAW \uD83C\uDF81 \"q\" \n line2 \t tab back\\slash end"; // not valid JSON, simulates worst case
        // Holds escaped quotes and an escaped newline inside JSON, so a second round of escaping
        // or unescaping would change it.
        String fontStyling = "{\"note\":\"emoji \uD83C\uDF81 quote \\\" newline \\n done\"}";

        PersistenceHandler.saveDefaultGiftNote(design, fontStyling, longMessage);

        eq("TT1 tricky design verbatim", design, PersistenceHandler.loadDefaultGiftNoteDesign());
        Map<String, String> meta = PersistenceHandler.loadDefaultGiftNoteMeta();
        assertTrue("TT2 meta not null", meta != null);
        // Compared without eq so a failure does not try to print the whole 20000-character
        // message.
        assertTrue("TT3 long+tricky message survives Jackson meta",
                meta != null && longMessage.equals(meta.get("message")));
        eq("TT4 tricky fontStyling survives", fontStyling, meta == null ? null : meta.get("fontStyling"));
    }

    /** Clearing removes the default; loads go back to null. */
    private static void clearRemovesDefault() {
        System.out.println("\n--- clear removes default ---");
        PersistenceHandler.saveDefaultGiftNote("{}", "{}", "msg");
        assertTrue("CL1 has default before clear", PersistenceHandler.hasDefaultGiftNote());
        PersistenceHandler.clearDefaultGiftNote();
        assertTrue("CL2 cleared", !PersistenceHandler.hasDefaultGiftNote());
        assertTrue("CL3 design null after clear", PersistenceHandler.loadDefaultGiftNoteDesign() == null);
        assertTrue("CL4 meta null after clear", PersistenceHandler.loadDefaultGiftNoteMeta() == null);
    }

    /** The saveFile null-content guard: no exception, no truncation-to-empty. */
    private static void nullContentGuard() throws Exception {
        System.out.println("\n--- saveFile null-content guard (no NPE, no data loss) ---");
        // Existing file with valid content: a null save must leave it intact.
        File dir = PersistenceHandler.getAppDataDirectory();
        File f = new File(dir, "null-guard.txt");
        PersistenceHandler.saveFile("ORIGINAL", f);
        assertTrue("NG1 valid content written", f.exists());
        boolean threw = false;
        // Throwable is caught so that an NPE or an Error both count as throwing.
        try { PersistenceHandler.saveFile(null, f); } catch (Throwable t) { threw = true; }
        assertTrue("NG2 null save does not throw", !threw);
        eq("NG3 existing content preserved after null save", "ORIGINAL", FileUtils.readFromFile(f));

        // Non-existent target + null content: must not create a file, must not throw.
        File fresh = new File(dir, "null-guard-fresh.txt");
        boolean threw2 = false;
        try { PersistenceHandler.saveFile(null, fresh); } catch (Throwable t) { threw2 = true; }
        assertTrue("NG4 null save to new path does not throw", !threw2);
        // A null save must not even create an empty file at a new path.
        assertTrue("NG5 null save creates no file", !fresh.exists());

        // Sanity: non-null writes still work after null saves.
        PersistenceHandler.saveFile("UPDATED", f);
        eq("NG6 non-null write still works after null", "UPDATED", FileUtils.readFromFile(f));
    }

    // --- helpers -------------------------------------------------------------

    private static void eq(String name, Object expected, Object actual) {
        boolean ok = (expected == null) ? (actual == null) : expected.equals(actual);
        record(name, ok, ok ? null
                : "expected=[" + abbreviate(expected) + "] actual=[" + abbreviate(actual) + "]");
    }

    private static void assertTrue(String name, boolean cond) {
        record(name, cond, cond ? null : "condition was false");
    }

    private static String abbreviate(Object o) {
        if (o == null) return "null";
        String s = String.valueOf(o);
        // Caps failure output at 120 characters plus the real length, so long-string failures stay
        // readable.
        return s.length() > 120 ? s.substring(0, 120) + "...(" + s.length() + " chars)" : s;
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) { passed++; System.out.println("  PASS  " + name); }
        else { failed++; System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail)); }
    }

    private static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        // Return values are ignored; a file that cannot be deleted leaves the directory behind
        // without failing the run.
        f.delete();
    }
}
