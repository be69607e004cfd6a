/*
 * Runs two JsonUtils checks as a plain main program, counting passes and failures and exiting with
 * status 1 if any check failed or anything threw.
 */
package com.cyverel.io;

import java.awt.geom.Rectangle2D;

/**
 * Tests for {@link JsonUtils}: the flat Rectangle2D form and the fabric full-frame flag read
 * during FlipPad migration.
 */
public final class JsonUtilsTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            // The whole JSON string is compared, so the field order and the 1.0-style double
            // format must match exactly.
            check("J1 Rectangle2D written as x, y, width, height only",
                    "{\"x\":1.0,\"y\":2.0,\"width\":3.0,\"height\":4.0}".equals(
                            JsonUtils.toJson(new Rectangle2D.Double(1, 2, 3, 4))));
            // Objects and an empty extraData carry no full-frame flag, which must give an empty
            // result rather than false.
            check("J3 missing full-frame flag gives empty",
                    JsonUtils.parseIsFullFrameLayout("{\"objects\":[],\"extraData\":{}}").isEmpty());
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        }
        System.out.println("JsonUtilsTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
