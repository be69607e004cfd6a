package com.cyverel.models.product;

import com.cyverel.io.JsonUtils;
import com.cyverel.models.ImageData;

import java.awt.Dimension;
import java.lang.reflect.Method;

/**
 * Standalone test runner for pure-geometry logic in the PDF render pipeline.
 *
 * <p>Covers:
 * <ul>
 *   <li><b>I</b> — {@link ImageData#getEffectiveDimension()}: rotation swaps w/h; 45° stays unswapped.
 *   <li><b>F</b> — {@link FlipPad#getRenderRotation()}, {@link FlipPad#getFlipPadFrameRate()}, and the
 *       vertical-video orientation toggle ({@link FlipPad#toggleOrientation()}, reversible).
 *   <li><b>S</b> — SVG length unit conversion (pt/in/cm/mm/px) + physical-unit detection
 *       in {@code SvgPdfExporter.PdfBuilder} (via reflection on private statics).
 *   <li><b>RP</b> — render-rotation override persistence through a JSON round-trip.
 * </ul>
 *
 * <p>No JavaFX context needed. Static {@code main}, custom PASS/FAIL,
 * {@code System.exit(failed == 0 ? 0 : 1)}.
 */
public final class RenderGeometryTests {

  private static int passed = 0;
  private static int failed = 0;

  public static void main(String[] args) {
    try {
      group1_imageDimensions();
      group2_flipPad();
      group3_svgUnits();
      group4_renderRotationPersistence();
    } catch (Throwable t) {
      System.err.println("Fatal error in test runner:");
      t.printStackTrace();
      failed++;
    }

    System.out.println();
    System.out.println("====================================");
    System.out.println(" results: " + passed + " passed, " + failed + " failed");
    System.out.println("====================================");
    // A nonzero exit code is the only failure signal a script or build step sees, since results
    // are otherwise just printed.
    System.exit(failed == 0 ? 0 : 1);
  }

  // ---------------- Group 1: ImageData geometry ----------------

  private static void group1_imageDimensions() {
    System.out.println("\n--- Group 1: ImageData geometry ---");
    eqDim("I1 0\u00b0 no swap", 100, 200, effective(100, 200, 0.0));
    eqDim("I2 90\u00b0 swaps", 200, 100, effective(100, 200, 90.0));
    eqDim("I3 270\u00b0 swaps", 200, 100, effective(100, 200, 270.0));
    eqDim("I4 180\u00b0 no swap", 100, 200, effective(100, 200, 180.0));
    // Negative and over-360 angles must normalize first: -90 and 450 both act as 90 and swap.
    eqDim("I5 -90\u00b0 swaps", 200, 100, effective(100, 200, -90.0));
    eqDim("I6 450\u00b0 swaps", 200, 100, effective(100, 200, 450.0));
    // Only quarter turns swap width and height, so an oblique angle like 45 degrees keeps the
    // stored 100x200 dimension.
    eqDim("I7 45\u00b0 no swap", 100, 200, effective(100, 200, 45.0));

    near("I8 AR 200x100 == 2.0", 2.0, aspect(200, 100, 0.0), 1e-9);
    near("I9 AR 100x200 == 0.5", 0.5, aspect(100, 200, 0.0), 1e-9);
    // A 100x200 image rotated 90° displays as 200x100 -> AR 2.0
    near("I10 AR with 90\u00b0 swap (100x200\u2192200x100) == 2.0", 2.0, aspect(100, 200, 90.0), 1e-9);
  }

  /**
   * Each call builds a fresh ImageData so rotation from one case cannot leak into the next.
   */
  private static Dimension effective(int w, int h, double rotation) {
    ImageData d = new ImageData("test.jpg");
    d.setDimension(new Dimension(w, h));
    d.setRotation(rotation);
    return d.getEffectiveDimension();
  }

  private static double aspect(int w, int h, double rotation) {
    ImageData d = new ImageData("test.jpg");
    d.setDimension(new Dimension(w, h));
    d.setRotation(rotation);
    return d.getAspectRatio();
  }

  // ---------------- Group 2: FlipPad ----------------

  private static void group2_flipPad() {
    System.out.println("\n--- Group 2: FlipPad ---");

    // F1/F2: the +90 compensation is only injected when no explicit rotation was set.
    eq("F1 vertical + rot 0 → 90 (injected)", 90, renderRotation(true, 0));
    // An existing 90 is kept as is, not bumped to 180, so the compensation never stacks on
    // metadata that already rotates.
    eq("F2 vertical + rot 90 → 90 (no double-inject)", 90, renderRotation(true, 90));
    eq("F3 vertical + rot 270 → 270 (respect metadata)", 270, renderRotation(true, 270));
    eq("F4 not vertical + rot 0 → 0", 0, renderRotation(false, 0));
    eq("F5 not vertical + rot 90 → 90", 90, renderRotation(false, 90));

    // With an override set, it replaces the vertical/rotation heuristic outright, even when the
    // override is 0.
    eq("F9 override wins over auto (vertical+rot90)", 0, renderRotationOverride(true, 90, 0));
    eq("F10 override wins over auto (not-vertical+rot0)", 90, renderRotationOverride(false, 0, 90));
    // Overrides are expected back in 0..359: -90 becomes 270 and 450 becomes 90.
    eq("F11 override normalizes negatives", 270, renderRotationOverride(false, 0, -90));
    eq("F12 override normalizes >=360", 90, renderRotationOverride(false, 0, 450));

    // F13-F18: toggleOrientation() switches between vertical and horizontal (not +90 per press),
    // so a second toggle restores the starting render rotation.
    eq("F13 vertical+rot90 -> horizontal 0", 0, toggledOnce(true, 90));
    eq("F14 then back -> vertical 90 (reversible)", 90, toggledTwice(true, 90));
    // Toggling a vertical video whose metadata says 270 must give 0, not 270+90 mod 360 = 0 by
    // accident or 180 by stacking.
    eq("F15 vertical+rot270 -> horizontal 0 (not upside-down 180)", 0, toggledOnce(true, 270));
    // A second toggle must restore the original 270, so the toggle has to remember the metadata
    // angle, not recompute it.
    eq("F16 then back -> vertical 270 (preserves metadata, reversible)", 270, toggledTwice(true, 270));
    eq("F17 no-metadata vertical -> horizontal 0", 0, toggledOnce(true, 0));
    eq("F18 horizontal video -> vertical 90", 90, toggledOnce(false, 0));

    eq("F19 clearing the override falls back to auto", 90, renderRotationOverrideCleared(true, 0));

    // F6/F7/F8: fps = frames / duration
    FlipPad fresh = new FlipPad("");
    // The fresh pad has no end time, so the rate falls back to the default instead of dividing by
    // zero.
    eq("F6 duration 0 → DEFAULT_FRAME_RATE", 8.0, fresh.getFlipPadFrameRate());

    FlipPad fp10 = new FlipPad("");
    fp10.setEndTime(10.0);
    // Both rate cases assume a new FlipPad holds 50 frames; 50 / 10 s = 5 fps and 50 / 2 s = 25
    // fps.
    near("F7 50 frames / 10s == 5.0 fps", 5.0, fp10.getFlipPadFrameRate(), 1e-9);

    FlipPad fp2 = new FlipPad("");
    fp2.setEndTime(2.0);
    near("F8 50 frames / 2s == 25.0 fps", 25.0, fp2.getFlipPadFrameRate(), 1e-9);
  }

  private static int renderRotation(boolean vertical, int rotation) {
    FlipPad fp = new FlipPad("");
    fp.setVertical(vertical);
    fp.setRotation(rotation);
    return fp.getRenderRotation();
  }

  /** The render-rotation override is honored after a persistence round-trip. */
  private static void group4_renderRotationPersistence() throws Exception {
    System.out.println("\n--- Group 4: FlipPad render-rotation override persistence ---");

    // Stored rotation=90 on a vertical file, orientation toggled to horizontal (rotate=0).
    FlipPad a = new FlipPad("");
    a.setRotation(90);
    a.setVertical(true);
    a.setRenderRotationOverride(0);
    // Serializing and parsing back checks the override survives JSON; a 0 override must not be
    // lost as a missing value.
    FlipPad aBack = JsonUtils.fromJson(JsonUtils.toJson(a), FlipPad.class);
    eq("RP1 override value round-trips", 0, aBack.getRenderRotationOverride());
    eq("RP2 render rotation honors saved override after reload", 0, aBack.getRenderRotation());

    // No override set: stays null -> auto heuristic applies unchanged.
    FlipPad b = new FlipPad("");
    b.setVertical(true); // rotation 0 -> auto injects a 90° fix-up
    FlipPad bBack = JsonUtils.fromJson(JsonUtils.toJson(b), FlipPad.class);
    // An unset override has to come back as null, not 0, or the reload would suppress the auto 90
    // fix-up.
    eq("RP3 absent override stays null", null, bBack.getRenderRotationOverride());
    eq("RP4 auto render rotation preserved (vertical+rot0 -> 90)", 90, bBack.getRenderRotation());
  }

  private static int renderRotationOverride(boolean vertical, int rotation, int override) {
    FlipPad fp = new FlipPad("");
    fp.setVertical(vertical);
    fp.setRotation(rotation);
    fp.setRenderRotationOverride(override);
    return fp.getRenderRotation();
  }

  /** Clearing the override (setting it back to null, not a fixed value) falls back to the auto heuristic. */
  private static int renderRotationOverrideCleared(boolean vertical, int rotation) {
    FlipPad fp = new FlipPad("");
    fp.setVertical(vertical);
    fp.setRotation(rotation);
    // Setting 180 before clearing proves null truly resets to auto rather than leaving the last
    // value in place.
    fp.setRenderRotationOverride(180); // set, then cleared again
    fp.setRenderRotationOverride(null);
    return fp.getRenderRotation();
  }

  /** Toggle once from the initial load state (vertical flag + raw rotation metadata). */
  private static int toggledOnce(boolean vertical, int rotation) {
    FlipPad fp = new FlipPad("");
    fp.setVertical(vertical);
    fp.setRotation(rotation);
    fp.toggleOrientation();
    return fp.getRenderRotation();
  }

  /** Two toggles (vertical ↔ horizontal ↔ vertical) restore the exact initial render rotation. */
  private static int toggledTwice(boolean vertical, int rotation) {
    FlipPad fp = new FlipPad("");
    fp.setVertical(vertical);
    fp.setRotation(rotation);
    fp.toggleOrientation();
    fp.toggleOrientation();
    return fp.getRenderRotation();
  }

  // ---------------- Group 3: SvgPdfExporter units ----------------

  private static void group3_svgUnits() {
    System.out.println("\n--- Group 3: SvgPdfExporter unit conversion ---");

    // One inch is 72 points, so 8.5 in = 612 pt and a 0.125 in bleed = 9 pt; 2.54 cm and 25.4 mm
    // are both one inch.
    near("S1 8.5in → 612pt", 612.0, lenToPt("8.5in"), 1e-9);
    near("S2 612pt → 612pt", 612.0, lenToPt("612pt"), 1e-9);
    // Pixels and unitless numbers pass through unchanged at one point each.
    near("S3 100px → 100pt (px==pt)", 100.0, lenToPt("100px"), 1e-9);
    near("S4 2.54cm → 72pt", 72.0, lenToPt("2.54cm"), 1e-9);
    near("S5 25.4mm → 72pt", 72.0, lenToPt("25.4mm"), 1e-9);
    near("S6 unitless 300 → 300pt", 300.0, lenToPt("300"), 1e-9);
    near("S7 0.125in bleed → 9pt", 9.0, lenToPt("0.125in"), 1e-9);
    near("S8 null → 0", 0.0, lenToPt(null), 1e-9);
    near("S9 empty → 0", 0.0, lenToPt(""), 1e-9);

    // Unit suffixes are matched case-insensitively.
    near("S10 case-insensitive 8.5IN → 612", 612.0, lenToPt("8.5IN"), 1e-9);

    eqBool("S11 hasPhysicalUnit 8.5in → true", true, hasUnit("8.5in"));
    eqBool("S12 hasPhysicalUnit 8.5IN → true (case)", true, hasUnit("8.5IN"));
    // px counts as non-physical even though it converts, so detection covers only in, cm, mm and
    // pt style units.
    eqBool("S13 hasPhysicalUnit 100px → false", false, hasUnit("100px"));
    eqBool("S14 hasPhysicalUnit 300 → false", false, hasUnit("300"));
    eqBool("S15 hasPhysicalUnit null → false", false, hasUnit(null));
  }

  private static double lenToPt(String s) {
    // The parser's return is cast to Number, so any numeric return type keeps working.
    return ((Number) invokePrivateStatic(PDF_BUILDER, "parseSvgLengthToPt", s)).doubleValue();
  }

  private static boolean hasUnit(String s) {
    return (Boolean) invokePrivateStatic(PDF_BUILDER, "hasPhysicalUnit", s);
  }

  // ---------------- Reflection + assertions ----------------

  private static final String PDF_BUILDER =
      "com.cyverel.utils.SvgPdfExporter$PdfBuilder";

  /**
   * The target methods are private statics taking one String, found by name at run time; a rename
   * or signature change surfaces as a RuntimeException rather than a compile error.
   */
  private static Object invokePrivateStatic(String className, String method, String arg) {
    try {
      Class<?> cls = Class.forName(className);
      Method m = cls.getDeclaredMethod(method, String.class);
      // Needed because the methods are private; without it invoke throws IllegalAccessException.
      m.setAccessible(true);
      return m.invoke(null, arg);
    } catch (Throwable t) {
      throw new RuntimeException("reflection failed: " + className + "." + method + "(" + arg + ")", t);
    }
  }

  private static void eqDim(String name, int expectedW, int expectedH, Dimension actual) {
    boolean ok = actual != null && actual.width == expectedW && actual.height == expectedH;
    record(
        name, ok, ok
        ? null
        : "expected=" + expectedW + "x" + expectedH
            + " actual=" + (actual == null ? "null" : actual.width + "x" + actual.height));
  }

  private static void eq(String name, Object expected, Object actual) {
    // A null expected value matches only a null actual, which lets RP3 assert an absent override.
    boolean ok = (expected == null) ? (actual == null) : expected.equals(actual);
    record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
  }

  private static void eqBool(String name, boolean expected, boolean actual) {
    // Boolean values are compared directly; a null from the reflective call would fail at unboxing
    // before reaching here.
    record(name, expected == actual, expected == actual ? null : "expected=" + expected + " actual=" + actual);
  }

  private static void near(String name, double expected, double actual, double tol) {
    boolean ok = Math.abs(expected - actual) <= tol;
    record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual + " (tol " + tol + ")");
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
