package com.cyverel.models.product;

import java.util.Arrays;

/**
 * Standalone test runner for USB drive splitting (GiftBoxUsb).
 *
 * <p>Validates the sequential whole-file packer in isolation and against the quantity/oversize
 * selectors. All assertions are self-contained (no external test framework).
 */
public final class UsbDriveSplitTests {

  private static int passed = 0;
  private static int failed = 0;

  public static void main(String[] args) {
    try {
      group1_binPacking();
      group2_requiredQuantityUsesPacking();
      group3_oversizedFile();
      group4_estimateMatchesPackerInvariant();
      group5_encapsulation();
    } catch (Throwable t) {
      System.err.println("Fatal error in test runner:");
      t.printStackTrace();
      failed++;
    }

    System.out.println();
    System.out.println("====================================");
    System.out.println(" USB drive-split results: " + passed + " passed, " + failed + " failed");
    System.out.println("====================================");
    System.exit(failed == 0 ? 0 : 1);
  }

  // ---------------- Group 1: bin-packing core ----------------

  private static void group1_binPacking() {
    System.out.println("\n--- Group 1: assignDrives / countDrives ---");

    eq("P1 even packing → 2 drives", 2L,
        GiftBoxUsb.countDrives(new long[] {4L, 4L, 4L}, 10L));
    eqArr("P1b drive assignment", new int[] {0, 0, 1},
        GiftBoxUsb.assignDrives(new long[] {4L, 4L, 4L}, 10L));

    eq("P2 all fit → 1 drive", 1L,
        GiftBoxUsb.countDrives(new long[] {3L, 3L, 3L}, 10L));

    eq("P3 file == capacity → 1 drive", 1L,
        GiftBoxUsb.countDrives(new long[] {10L}, 10L));
    eq("P4 two files each == capacity → 2 drives", 2L,
        GiftBoxUsb.countDrives(new long[] {10L, 10L}, 10L));

    // A file larger than the capacity still gets one drive of its own rather than being rejected
    // or split.
    eq("P5 single file > capacity → 1 (over-full) drive", 1L,
        GiftBoxUsb.countDrives(new long[] {15L}, 10L));
    // After an oversized file fills drive 0, the next file opens a new drive even though it alone
    // would fit.
    eqArr("P5b oversized then small → separate drives", new int[] {0, 1},
        GiftBoxUsb.assignDrives(new long[] {15L, 3L}, 10L));

    // Ceiling division gives ceil(18 / 10) = 2, but no two 6-byte files fit on one 10-byte
    // drive, so whole-file packing needs 3.
    eq("P6 whole-file packing beats ceiling division (3, not ceil=2)", 3L,
        GiftBoxUsb.countDrives(new long[] {6L, 6L, 6L}, 10L));

    eq("P7 empty → 0 drives", 0L, GiftBoxUsb.countDrives(new long[] {}, 10L));

    // Zero/negative sizes can never fill a drive, so they pack onto drive 1 (→ ≥1 drive when
    // the array is non-empty).
    eq("P8 zero-size files → 1 drive", 1L,
        GiftBoxUsb.countDrives(new long[] {0L, 0L, 0L}, 10L));
    // The -5 is treated as 0, so it cannot free space for later files: 0 + 3 fits on one drive.
    eq("P9 negative size clamped → 1 drive", 1L,
        GiftBoxUsb.countDrives(new long[] {-5L, 3L}, 10L));

    boolean threw = false;
    try {
      // A capacity of zero or less must be rejected, since no file could ever fit and packing
      // would be meaningless.
      GiftBoxUsb.assignDrives(new long[] {1L}, 0L);
    } catch (IllegalArgumentException e) {
      threw = true;
    }
    record("P10 capacity <= 0 throws", threw, threw ? null : "no exception thrown");
  }

  // ---------------- Group 2: quantity selection ----------------

  private static void group2_requiredQuantityUsesPacking() {
    System.out.println("\n--- Group 2: getRequiredQuantity (bin-packing path) ---");

    long cap = GiftBoxUsb.USB_SIZE_128;
    // Three files at 0.6*cap each: total = 1.8*cap → ceiling division says 2, but no two of
    // these fit on one drive (1.2*cap > cap), so the correct answer is 3.
    long big = (long) (cap * 0.6);
    long[] sizes = new long[] {big, big, big};

    eq("Q1 three 0.6*cap files → 3 drives (not ceil=2)", 3L, requiredQty(sizes));

    long total = big * 3L;
    // This repeats plain ceiling division with a floor of 1 only to show the figure packing must
    // not fall back to.
    int ceil = (int) Math.max(1L, (total + cap - 1L) / cap);
    eq("Q2 ceiling division would under-count", 2L, ceil);

    // Legacy path: no per-file sizes → ceiling division. total = cap+1 → 2 drives.
    GiftBoxUsb legacy = new GiftBoxUsb("USB", "d");
    legacy.setTheme(Box.Theme.DARK);
    legacy.setTotalFileSize(cap + 1L);
    // Without per-file sizes the total is the only input, so cap + 1 bytes rounds up to 2 drives.
    eq("Q3 legacy (no file sizes) → ceiling division", 2L, legacy.getRequiredQuantity());

    // Empty selection floors at 1.
    GiftBoxUsb empty = new GiftBoxUsb("USB", "d");
    empty.setTheme(Box.Theme.DARK);
    empty.setTotalFileSize(0L);
    empty.setFileSizes(new long[] {});
    // An empty selection still asks for one drive, unlike countDrives on an empty array, which
    // gives 0.
    eq("Q4 empty selection → 1 drive (floored)", 1L, empty.getRequiredQuantity());
  }

  private static int requiredQty(long[] sizes) {
    long total = 0L;
    for (long s : sizes) {
      total += s;
    }
    GiftBoxUsb usb = new GiftBoxUsb("USB", "d");
    usb.setTheme(Box.Theme.DARK);
    usb.setTotalFileSize(total);
    usb.setFileSizes(sizes);
    return usb.getRequiredQuantity();
  }

  // ---------------- Group 3: oversized detection ----------------

  private static void group3_oversizedFile() {
    System.out.println("\n--- Group 3: hasOversizedFile ---");

    long cap = GiftBoxUsb.USB_SIZE_128;

    GiftBoxUsb over = new GiftBoxUsb("USB", "d");
    over.setTheme(Box.Theme.DARK);
    over.setTotalFileSize(cap + 100L);
    over.setFileSizes(new long[] {cap + 100L});
    record("O1 file > capacity is oversized", over.hasOversizedFile(), null);
    eq("O1b largest file size reported", cap + 100L, over.getLargestFileSize());

    GiftBoxUsb exact = new GiftBoxUsb("USB", "d");
    exact.setTheme(Box.Theme.DARK);
    exact.setTotalFileSize(cap);
    exact.setFileSizes(new long[] {cap});
    // The limit is inclusive: a file exactly equal to capacity fits and is not flagged.
    record("O2 file == capacity is NOT oversized", !exact.hasOversizedFile(), null);

    // Many small files: no single file is oversized even though the total exceeds capacity.
    GiftBoxUsb split = new GiftBoxUsb("USB", "d");
    split.setTheme(Box.Theme.DARK);
    split.setTotalFileSize(cap * 3L);
    split.setFileSizes(new long[] {cap / 2L, cap / 2L, cap / 2L,
        cap / 2L, cap / 2L, cap / 2L});
    record("O3 small files over total capacity are NOT oversized", !split.hasOversizedFile(), null);

    // No per-file sizes → cannot assume oversized.
    GiftBoxUsb none = new GiftBoxUsb("USB", "d");
    none.setTheme(Box.Theme.DARK);
    record("O4 no files → not oversized", !none.hasOversizedFile(), null);

    // Legacy product with a total size but no per-file sizes: a single file is unambiguous
    // (total IS its size) → still caught when over capacity.
    GiftBoxUsb legacyOver = new GiftBoxUsb("USB", "d");
    legacyOver.setTheme(Box.Theme.DARK);
    legacyOver.setTotalFileSize(cap + 50L);
    legacyOver.setTotalFileCount(1);
    // With a count of 1 the total is that file's size, so an over-capacity total proves the file
    // is oversized.
    record("O5 legacy single oversized file is caught", legacyOver.hasOversizedFile(), null);

    // A multi-file legacy product whose TOTAL exceeds capacity cannot be proven oversized
    // without per-file sizes (packing may split it across drives) → must NOT be blocked.
    GiftBoxUsb legacyMulti = new GiftBoxUsb("USB", "d");
    legacyMulti.setTheme(Box.Theme.DARK);
    legacyMulti.setTotalFileSize(cap + 50L);
    // With several files the total alone cannot show any single file exceeds capacity, so it must
    // not be flagged.
    legacyMulti.setTotalFileCount(3);
    record("O6 legacy multi-file total over cap is NOT assumed oversized", !legacyMulti.hasOversizedFile(), null);
  }

  // ---------------- Group 5: defensive-copy encapsulation ----------------

  private static void group5_encapsulation() {
    System.out.println("\n--- Group 5: fileSizes defensive copies ---");

    // Mutating the array passed in must not change stored sizes.
    GiftBoxUsb usb = new GiftBoxUsb("USB", "d");
    long[] input = {1L, 2L, 3L};
    usb.setFileSizes(input);
    // Mutating the caller's array afterwards must leave the stored sizes unchanged.
    input[0] = 999L;
    eq("E1 setFileSizes copies its input", 1L, usb.getFileSizes()[0]);

    // Mutating the array returned by the getter must not propagate back.
    long[] out = usb.getFileSizes();
    // Writing into the returned array must not change the stored sizes.
    out[1] = 999L;
    eq("E2 getFileSizes returns a copy", 2L, usb.getFileSizes()[1]);
  }

  // ---------------- Group 4: estimate == reference packing ----------------

  /**
   * countDrives must agree with an independent reference simulation of sequential whole-file
   * packing, so any drift between the estimate and the packing rule fails loudly.
   */
  private static void group4_estimateMatchesPackerInvariant() {
    System.out.println("\n--- Group 4: estimate == packer count (invariant) ---");

    long[][] cases = {
        {},
        {0L},
        {5L},
        {10L},
        {15L},
        {4L, 4L, 4L},
        {9L, 9L, 5L, 5L},
        {10L, 10L, 10L},
        {1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L},
        {7L, 3L, 7L, 3L, 7L, 3L},
        {10L, 1L, 10L, 1L}
    };
    long cap = 10L;

    for (int i = 0; i < cases.length; i++) {
      int reference = referencePackerZipCount(cases[i], cap);
      int estimate = GiftBoxUsb.countDrives(cases[i], cap);
      eq("I" + (i + 1) + " countDrives == packer reference for " + Arrays.toString(cases[i]),
          reference, estimate);
    }
  }

  /**
   * Reference sequential packer: a new drive is opened when none is open yet or when the next
   * file (negative sizes clamped to 0) would overflow the current one. Returns the number of
   * drives opened.
   */
  private static int referencePackerZipCount(long[] sizes, long capacity) {
    int zips = 0;
    long current = 0L;
    boolean open = false;

    for (long raw : sizes) {
      // Negative sizes are clamped to 0 here too, matching the rule countDrives is held to.
      long size = Math.max(0L, raw);
      // The first file always opens a drive, even if it is empty or oversized; later files open
      // one only on overflow past capacity, so a sum equal to capacity still fits.
      if (!open || current + size > capacity) {
        zips++;
        current = 0L;
        open = true;
      }
      current += size;
    }
    return zips;
  }

  // ---------------- Assertions ----------------

  private static void eq(String name, long expected, long actual) {
    boolean ok = expected == actual;
    record(name, ok, ok ? null : "expected=" + expected + " actual=" + actual);
  }

  private static void eqArr(String name, int[] expected, int[] actual) {
    boolean ok = Arrays.equals(expected, actual);
    record(name, ok, ok ? null : "expected=" + Arrays.toString(expected) + " actual=" + Arrays.toString(actual));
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
