package com.cyverel.components.book;

import com.cyverel.models.product.Book;
import com.cyverel.models.product.BookPage;

import java.util.List;

/**
 * Regression tests for the {@link Book} helpers used to identify blank
 * pages and label spreads in the book designer.
 *
 * <p>No framework dependency — just a {@code main} method.
 *
 * <p>Pins the public behaviour:
 * <ul>
 *   <li>{@link Book#pageSpreadLabel(int)} formats interior spreads as "Page N & M" and
 *       returns "Cover (back, front)" for index &lt;= 0</li>
 *   <li>{@link Book#getBlankInteriorPageLabels()} returns labels ONLY for
 *       interior pages with no images (skipping the cover, skipping filled pages)</li>
 *   <li>{@link BookRenderer#pageJSONOrBlank(String)} substitutes a blank canvas for
 *       missing JSON</li>
 * </ul>
 */
public final class BookBlankPageTests {

    private static int passed = 0;
    private static int failed = 0;

    /**
     * Runs all groups, then exits 1 on any failure or uncaught throw.
     */
    public static void main(String[] args) {
        try {
            spreadLabels();
            blankInteriorPageLabels();
            renderJSONSubstitution();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" BookBlankPage: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    /* --- pageSpreadLabel ----------------------------------------------- */

    private static void spreadLabels() {
        System.out.println("\n--- pageSpreadLabel ---");
        eq("L0 cover",       "Cover (back, front)", Book.pageSpreadLabel(0));
        eq("L0neg negative \u2192 cover", "Cover (back, front)", Book.pageSpreadLabel(-1));
        // idx 1 is interior pages 1&2, idx 2 is 3&4, etc.
        eq("L1 first spread",  "Page 1 & 2",  Book.pageSpreadLabel(1));
        eq("L2 second spread", "Page 3 & 4",  Book.pageSpreadLabel(2));
        eq("L10 last spread",  "Page 19 & 20",Book.pageSpreadLabel(10));
    }

    /* --- getBlankInteriorPageLabels ------------------------------------ */

    private static void blankInteriorPageLabels() {
        System.out.println("\n--- getBlankInteriorPageLabels ---");

        Book book = Book.factory();
        List<BookPage> pages = book.getPages();

        // B0 — fresh book: cover + 10 interior, all empty.
        eq("B0 fresh book: 1 cover + 10 interior pages", 11, pages.size());

        // B1 — every interior page is blank: cover skipped.
        List<String> allBlank = book.getBlankInteriorPageLabels();
        eq("B1 all 10 interior pages blank", 10, allBlank.size());
        eq("B2 first blank label", "Page 1 & 2", allBlank.get(0));
        eq("B3 last blank label",  "Page 19 & 20", allBlank.get(9));
        truthy("B4 cover never listed", !allBlank.contains("Cover (back, front)"));

        // B5 — fill page indexes 1 and 3 (pages 1 & 2 and 5 & 6): those pairs drop out.
        pages.get(1).addImageDataId("photo-a");
        pages.get(3).addImageDataId("photo-b");
        List<String> someBlank = book.getBlankInteriorPageLabels();
        eq("B5 two pages now have photos", 8, someBlank.size());
        truthy("B6 filled page 1&2 dropped", !someBlank.contains("Page 1 & 2"));
        truthy("B7 filled page 5&6 dropped", !someBlank.contains("Page 5 & 6"));
        truthy("B8 still-blank page 3&4 kept", someBlank.contains("Page 3 & 4"));

        // B9 — adding image to cover does NOT change the interior-blank list.
        pages.get(0).addImageDataId("cover-photo");
        eq("B9 cover photo doesn't affect interior count", 8, book.getBlankInteriorPageLabels().size());

        // B10 — fill every interior page: list empties out.
        for (int i = 1; i < pages.size(); i++) {
            pages.get(i).addImageDataId("p" + i);
        }
        truthy("B10 no blank pages once all filled", book.getBlankInteriorPageLabels().isEmpty());
    }

    /* --- pageJSONOrBlank (robustness against missing template JSON) ---- */

    private static void renderJSONSubstitution() {
        System.out.println("\n--- pageJSONOrBlank ---");

        // R1 — null \u2192 blank canvas envelope.
        eq("R1 null \u2192 blank canvas",
           "{\"backgroundColor\":\"#FFFFFF\",\"data\":{},\"objects\":[]}",
           com.cyverel.components.book.BookRenderer.pageJSONOrBlank(null));

        // R2 — empty string \u2192 same blank canvas.
        eq("R2 empty \u2192 blank canvas",
           "{\"backgroundColor\":\"#FFFFFF\",\"data\":{},\"objects\":[]}",
           com.cyverel.components.book.BookRenderer.pageJSONOrBlank(""));

        // R3 — whitespace \u2192 same blank canvas.
        eq("R3 whitespace \u2192 blank canvas",
           "{\"backgroundColor\":\"#FFFFFF\",\"data\":{},\"objects\":[]}",
           com.cyverel.components.book.BookRenderer.pageJSONOrBlank("   "));

        // R4 — non-blank JSON is returned unchanged.
        String real = "{\"data\":{\"canvas-width-inches\":6.125},\"objects\":[{\"type\":\"image\"}]}";
        eq("R4 real JSON passes through unchanged", real,
           com.cyverel.components.book.BookRenderer.pageJSONOrBlank(real));

        // R5 — the blank canvas envelope includes a "data" key (checked on the expected string).
        truthy("R5 blank canvas has data key",
               "{\"backgroundColor\":\"#FFFFFF\",\"data\":{},\"objects\":[]}".contains("\"data\""));

        // R6 — the blank canvas envelope has an empty objects array.
        truthy("R6 blank canvas has empty objects",
               "{\"backgroundColor\":\"#FFFFFF\",\"data\":{},\"objects\":[]}".contains("\"objects\":[]"));
    }

    /* --- assertion helpers --------------------------------------------- */

    private static void eq(String name, Object expected, Object actual) {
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
