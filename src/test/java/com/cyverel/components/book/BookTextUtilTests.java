package com.cyverel.components.book;

import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;

/**
 * Plain-main unit tests for {@link BookTextUtil}. Covers the pure helpers in
 * {@code com.cyverel.components.book}, not the JavaFX/WebEngine rendering layer
 * above them. BookTextUtil is package-private, so this lives in the same package. Exits 0 if all
 * assertions pass, 1 otherwise.
 */
public final class BookTextUtilTests {

    private static int passed = 0;
    private static int failed = 0;

    /**
     * Each test runs in order inside one try. A thrown error counts once as a failure and skips
     * any tests still left.
     */
    public static void main(String[] args) {
        try {
            // Only the pure, level-independent helpers (positioning + JS marshalling) are unit
            // tested here.
            positioning();
            jsArgEscaping();
            colorHex();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" BookTextUtil: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // The exit code lets a build script detect failure without a test framework.
        System.exit(failed == 0 ? 0 : 1);
    }

    // ---------- positioning ----------
    // Synthetic screen at the origin is enough to exercise every branch.
    private static final Rectangle2D SCREEN = new Rectangle2D(0, 0, 1000, 800);
    private static final double GAP = BookTextUtil.DIALOG_GAP;

    private static void positioning() {
        System.out.println("\n--- dialogPositionNear (above / left / below + clamp) ---");
        // P1: room above -> place above, horizontally centered. tx=400,tw=100 center=450; dw=200 -> x=350; ty=300 -> y=188.
        xy("P1 above when room above",            350, 188, pos(400, 300, 100, 50, 200, 100));
        // P2: no room above (ty=50), room left (tx-dw-GAP=188>=0) -> place left, vertically centered:
        // y = 50 + 50/2 - 100/2 = 25; x = 400-200-12 = 188.
        xy("P2 left when no room above",          188, 25,  pos(400, 50, 100, 50, 200, 100));
        // P3: no room above (ty=50), no room left (tx-dw-GAP = 50-200-12 <0) -> below: y=50+50+GAP=112; x centered=0.
        xy("P3 below when no room above/left",    0,   112, pos(50, 50, 100, 50, 200, 100));
        // P4: above + x clamped to the right edge (screen maxX=1000, x=tx+tw/2-dw/2=950+20-100=870 > 800 -> clamped to 1000-200=800).
        xy("P4 above, x clamped to right edge",   800, 188, pos(950, 300, 40, 50, 200, 100));
        // P5: above + x clamped to the left edge (screen minX=0): x = tx+tw/2-dw/2 = 10+20-100 = -70 -> clamp to 0.
        xy("P5 above, x clamped to left edge",    0,   188, pos(10, 300, 40, 50, 200, 100));
        // P6: clamp with hi<lo (screen narrower than dialog width) -> returns lo.
        near("P6 clamp(hi<lo) returns lo",        5, BookTextUtil.clamp(100, 5, 1), 1e-9);
        // P7: clamp inside range.
        near("P7 clamp within range",             7, BookTextUtil.clamp(7, 0, 10), 1e-9);
    }

    private static double[] pos(double tx, double ty, double tw, double th, double dw, double dh) {
        return BookTextUtil.dialogPositionNear(tx, ty, tw, th, dw, dh, SCREEN);
    }

    // ---------- jsArg ----------
    // Escaping for values embedded in web-engine executeScript strings (single-quoted literals).
    private static void jsArgEscaping() {
        System.out.println("\n--- jsArg (JS string-literal escaping) ---");
        eq("J1 null → null literal",          "null",     BookTextUtil.jsArg(null));
        eq("J2 plain",                         "'abc'",     BookTextUtil.jsArg("abc"));
        // raw: a'b (3 chars) -> 'a\'b' on output
        eq("J3 single quote escaped",          "'a\\'b'",   BookTextUtil.jsArg("a'b"));
        // raw: a\b (3 chars) -> 'a\\b' on output (output has 2 backslashes inside literal)
        eq("J4 backslash escaped",             "'a\\\\b'",  BookTextUtil.jsArg("a\\b"));
        eq("J5 empty string",                  "''",        BookTextUtil.jsArg(""));
        eq("J6 newline escaped",               "'a\\nb'",  BookTextUtil.jsArg("a\nb"));
        eq("J7 carriage return escaped",       "'a\\rb'",  BookTextUtil.jsArg("a\rb"));
        eq("J8 U+2028 line separator escaped", "'a\\u2028b'", BookTextUtil.jsArg("a\u2028b"));
        eq("J9 U+2029 paragraph separator escaped", "'a\\u2029b'", BookTextUtil.jsArg("a\u2029b"));
        // Example: a backslash followed by a newline comes out as the 4 chars \\\n inside the
        // quotes. The backslash is doubled first and the newline is then escaped, with no
        // cross-over between the two.
        eq("J10 backslash then newline",       "'\\\\\\n'", BookTextUtil.jsArg("\\\n"));
    }

    // ---------- toHex ----------
    // Round-trip an opaque color to #RRGGBB (alpha ignored).
    private static void colorHex() {
        System.out.println("\n--- toHex (color → #RRGGBB) ---");
        eq("C1 black",                "#000000", BookTextUtil.toHex(Color.BLACK));
        eq("C2 white",                "#FFFFFF", BookTextUtil.toHex(Color.WHITE));
        eq("C3 red",                  "#FF0000", BookTextUtil.toHex(Color.rgb(255, 0, 0)));
        eq("C4 mixed 0x123456",       "#123456", BookTextUtil.toHex(Color.rgb(18, 52, 86)));
        // A half-intensity channel pins the round-half-up behaviour; truncation would give 7F.
        eq("C5 rounds 0.5 → 0x80",    "#808080", BookTextUtil.toHex(Color.color(0.5, 0.5, 0.5)));
    }

    // ---------- assertion helpers ----------
    private static void xy(String name, double ex, double ey, double[] actual) {
        // Positions are checked against a tolerance of 1e-9 rather than exact equality, though
        // with these inputs the arithmetic is exact.
        boolean ok = actual != null && Math.abs(actual[0] - ex) <= 1e-9 && Math.abs(actual[1] - ey) <= 1e-9;
        record(name, ok, ok ? null : "expected=(" + ex + "," + ey + ") actual=" + (actual == null ? "null" : "(" + actual[0] + "," + actual[1] + ")"));
    }

    private static void eq(String name, Object expected, Object actual) {
        // A null expected value only matches a null actual value.
        boolean ok = (expected == null) ? (actual == null) : expected.equals(actual);
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    private static void near(String name, double expected, double actual, double tol) {
        boolean ok = Math.abs(expected - actual) <= tol;
        record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }
}
