/*
 * Runs checks on BookDesignerJSBridge.stripObjectsFromLayout from main without a test framework;
 * each check prints PASS or FAIL and bumps static counters. The three groups parse the result with
 * Jackson and check that the objects array is emptied, that the other keys and the nested data
 * object keep their values, and that null, blank or non-object input comes back as given while a
 * layout with no objects key gains an empty array.
 */
package com.cyverel.components.book;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Regression tests for {@link BookDesignerJSBridge#stripObjectsFromLayout}.
 *
 * <p>Pure string-in/string-out transform, no JavaFX needed. The result has
 * zero objects; the other top-level keys are preserved.
 */
public final class BlankPageLayoutTests {

    /**
     * Shared by every check so main can print the totals and choose the exit status.
     */
    private static int passed = 0;
    private static int failed = 0;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) {
        try {
            stripsObjects();
            preservesEverythingElse();
            passthroughEdgeCases();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" BlankPageLayout: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // Exit status is 0 only when nothing failed, so a build step can treat any nonzero status
        // as failure.
        System.exit(failed == 0 ? 0 : 1);
    }

    /* --- objects emptied ----------------------------------------------- */

    private static void stripsObjects() throws Exception {
        System.out.println("\n--- objects emptied ---");

        JsonNode in = MAPPER.readTree(SAMPLE);
        // Confirms the fixture really has objects, so S3 cannot pass just because the sample was
        // already empty.
        eq("S1 sample starts with 2 objects", 2, in.get("objects").size());

        // Parsing the output also proves it is valid JSON; a parse error goes up to main.
        JsonNode out = MAPPER.readTree(BookDesignerJSBridge.stripObjectsFromLayout(SAMPLE));
        truthy("S2 result has objects array", out.has("objects") && out.get("objects").isArray());
        eq("S3 objects emptied", 0, out.get("objects").size());
    }

    /* --- everything else preserved ------------------------------------- */

    private static void preservesEverythingElse() throws Exception {
        System.out.println("\n--- canvas metadata preserved ---");

        JsonNode out = MAPPER.readTree(BookDesignerJSBridge.stripObjectsFromLayout(SAMPLE));
        eq("M1 backgroundColor kept", "#FFFFFF", out.get("backgroundColor").asText());
        eq("M2 version kept", "5.3.0", out.get("version").asText());
        truthy("M3 data object kept", out.has("data"));
        // Canvas (page) size lives inside data; assert one specific field.
        eq("M4 page width kept (dimensions intact)",
           6.25, out.get("data").get("canvas-width-inches").asDouble());
    }

    /* --- edge cases return input unchanged ----------------------------- */

    private static void passthroughEdgeCases() throws Exception {
        System.out.println("\n--- null / blank / non-object passthrough ---");

        // eq compares with equals, so these pass on equal content, not only on the same String
        // instance.
        eq("E1 null \u2192 null", null, BookDesignerJSBridge.stripObjectsFromLayout(null));
        eq("E2 blank \u2192 blank (unchanged)", "   ", BookDesignerJSBridge.stripObjectsFromLayout("   "));
        eq("E3 non-object JSON unchanged", "[1,2,3]", BookDesignerJSBridge.stripObjectsFromLayout("[1,2,3]"));

        // If the "objects" key is missing entirely, the result should still
        // end with an empty array.
        JsonNode out = MAPPER.readTree(BookDesignerJSBridge.stripObjectsFromLayout("{\"data\":{}}"));
        // The has check runs first, so a missing key records a FAIL instead of throwing a
        // NullPointerException.
        truthy("E4 missing objects key \u2192 empty array added",
               out.has("objects") && out.get("objects").size() == 0);
    }

    /* --- fixture ------------------------------------------------------- */

    /** Small layout with two image-area objects. */
    private static final String SAMPLE =
        "{\"version\":\"5.3.0\",\"backgroundColor\":\"#FFFFFF\","
      + "\"data\":{\"canvas-width-inches\":6.25,\"canvas-height-inches\":6.25,\"source-template-id\":\"abc\"},"
      + "\"objects\":["
      + "  {\"type\":\"rect\",\"data\":{\"isImageArea\":true,\"leftPct\":0.0,\"topPct\":0.0,\"widthPct\":0.5,\"heightPct\":1.0}},"
      + "  {\"type\":\"rect\",\"data\":{\"isImageArea\":true,\"leftPct\":0.5,\"topPct\":0.0,\"widthPct\":0.5,\"heightPct\":1.0}}"
      + "]"
      + "}";

    /* --- assertion helpers -------------------------------------------- */

    private static void eq(String name, Object expected, Object actual) {
        // Boxed types must match: an Integer expected never equals a Long or Double actual, which
        // is why 2 and 6.25 are compared with size() and asDouble().
        boolean ok = expected == null ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    private static void truthy(String name, boolean ok) {
        record(name, ok, ok ? null : "expected true");
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name + (detail == null ? "" : " \u2014 " + detail));
        }
    }
}
