/*
 * Runs main-driven checks on FlipPad's static helpers that map photos onto frames. The helpers
 * covered are the round-robin index function, the builder that expands a photo list into a
 * fixed-length frame list copying each source photo's path and crop, and the helper that writes
 * new paths into a photo list by replacing and appending up to a cap. Every check goes through
 * record, which updates the shared passed and failed counters and prints one PASS or FAIL line.
 * main prints the totals and exits with status 1 if any check failed. The tests assert these
 * literal sizes: 50 frames and at most 4 photos.
 */
package com.cyverel.models.product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Rectangle2D;

/**
 * Unit tests for the FlipPad interleave/placement helpers (photos are
 * rendered round-robin into FRAMES_NEEDED frames).
 *
 * <p>Covers the pure static helpers on {@link FlipPad}:
 * {@link FlipPad#photoIndexForFrame}, {@link FlipPad#buildInterleavedFrames},
 * and {@link FlipPad#placePhotos}.
 *
 * <p>Plain {@code main()}-driven tests (no JUnit needed). Run:
 * {@code java FlipPadInterleaveTests}
 */
public final class FlipPadInterleaveTests {

    /**
     * These counters are static and written only by record, so every check method adds to the same
     * totals that main prints.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            photoIndexForFrame();
            buildInterleavedFramesMapsPathsAndCrops();
            buildInterleavedFramesEdgeCases();
            buildInterleavedFramesSkipsEmptySlots();
            placePhotosFillReplaceCap();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        }
        System.out.println();
        System.out.println("====================================");
        System.out.println(" FlipPad interleave: "
                + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        // The process status is 0 only when no check failed.
        System.exit(failed == 0 ? 0 : 1);
    }

    // -------------------------------------------------------------------------
    // photoIndexForFrame
    // -------------------------------------------------------------------------

    private static void photoIndexForFrame() {
        System.out.println("\n--- photoIndexForFrame: round-robin for N=1..4 ---");

        // N=0 / negative → -1 (sentinel; callers must not blindly index photos)
        eq("PI0 N=0 -> -1", -1, FlipPad.photoIndexForFrame(0, 0));
        eq("PI0b N=-1 -> -1", -1, FlipPad.photoIndexForFrame(5, -1));

        // N=1 → always 0
        boolean allZero = true;
        // Fifty iterations match the expected frame count, so every frame index the builder can
        // produce is covered.
        for (int i = 0; i < 50; i++) {
            if (FlipPad.photoIndexForFrame(i, 1) != 0) allZero = false;
        }
        assertTrue("PI1 N=1 -> all frames photo 0", allZero);

        // N=4 → i%4 for all i in 0..49
        boolean cycleOk = true;
        for (int i = 0; i < 50; i++) {
            if (FlipPad.photoIndexForFrame(i, 4) != (i % 4)) cycleOk = false;
        }
        assertTrue("PI2 N=4 -> i%4 round-robin", cycleOk);

        // N=3 → cycles 0,1,2
        eq("PI3 frame 0, N=3", 0, FlipPad.photoIndexForFrame(0, 3));
        // i=49 → 49%4 = 1
        eq("PI4 frame 49, N=4", 1, FlipPad.photoIndexForFrame(49, 4));
        // i=49 → 49%3 = 1 (49 = 3*16+1)
        eq("PI5 frame 49, N=3", 1, FlipPad.photoIndexForFrame(49, 3));
        // N=1 → always 0
        eq("PI6 frame 49, N=1", 0, FlipPad.photoIndexForFrame(49, 1));
    }

    // -------------------------------------------------------------------------
    // buildInterleavedFrames
    // -------------------------------------------------------------------------

    private static void buildInterleavedFramesMapsPathsAndCrops() {
        System.out.println("\n--- buildInterleavedFrames: paths + crops interleave ---");

        List<FlipPadPhoto> photos = new ArrayList<>();
        // P0: custom crop
        photos.add(photo("/a.jpg", new Rectangle2D(0.0, 0.10, 0.50, 0.28)));
        // P1: default crop (not set)
        photos.add(photo("/b.jpg", null));
        // P2: different custom crop
        photos.add(photo("/c.jpg", new Rectangle2D(0.20, 0.05, 0.60, 0.34)));

        // The result length is expected to be 50 regardless of the photo count. With three photos,
        // frames 48 and 49 come from photos 0 and 1 (48 % 3 = 0, 49 % 3 = 1).
        List<FlipPadFrame> frames = FlipPad.buildInterleavedFrames(photos);

        eq("BF1 produces FRAMES_NEEDED frames", 50, frames.size());

        // frame[i] path == photo[i % 3] path
        boolean pathsOk = true;
        boolean cropsOk = true;
        for (int i = 0; i < frames.size(); i++) {
            // With three filled photos the source index is i % 3; frame 4, for example, comes from
            // photo 1.
            FlipPadPhoto src = photos.get(i % 3);
            FlipPadFrame f = frames.get(i);
            if (!src.getPhotoPath().equals(f.getFramePath())) pathsOk = false;

            // A default crop compares as null on both sides, so frames built from /b.jpg must also
            // report no crop instead of a rectangle.
            Rectangle2D expected = src.toRectangle2D();
            Rectangle2D actual   = f.toRectangle2D();
            if (expected == null) {
                if (actual != null) cropsOk = false;
            } else {
                // Custom crops are compared through rectsEqual with a 1e-9 tolerance per
                // component.
                if (actual == null || !rectsEqual(expected, actual)) cropsOk = false;
            }
        }
        assertTrue("BF2 every frame path == its source photo path", pathsOk);
        assertTrue("BF3 every frame crop == its source photo crop (incl. default)", cropsOk);
    }

    private static void buildInterleavedFramesEdgeCases() {
        System.out.println("\n--- buildInterleavedFrames: edge cases ---");

        // null / empty → empty list
        eq("BE1 null list -> empty", 0, FlipPad.buildInterleavedFrames(null).size());
        // Both null and an empty list must give an empty list, not a list of 50 frames with null
        // paths.
        eq("BE2 empty list -> empty", 0, FlipPad.buildInterleavedFrames(new ArrayList<>()).size());

        // single photo → FRAMES_NEEDED frames, all the same photo
        List<FlipPadPhoto> one = new ArrayList<>();
        one.add(photo("/only.jpg", new Rectangle2D(0.0, 0.20, 1.0, 0.5625)));
        // The crop given here is copied to every frame, but only the path is checked below.
        List<FlipPadFrame> frames = FlipPad.buildInterleavedFrames(one);
        eq("BE3 single photo -> FRAMES_NEEDED frames", 50, frames.size());
        boolean allSame = true;
        for (FlipPadFrame f : frames) {
            if (!"/only.jpg".equals(f.getFramePath())) allSame = false;
        }
        assertTrue("BE4 single photo -> all frames same path", allSame);
    }

    private static void buildInterleavedFramesSkipsEmptySlots() {
        System.out.println("\n--- buildInterleavedFrames: skips empty slots ---");

        List<FlipPadPhoto> photos = new ArrayList<>();
        photos.add(photo("/x.jpg", null));      // filled (index 0)
        photos.add(new FlipPadPhoto());         // no path (index 1)
        photos.add(photo("", null));            // empty path (index 2)
        photos.add(photo("/y.jpg", null));      // filled (index 3)

        // Indices 1 and 2 have a null path and an empty path, so the filled photos are [/x.jpg,
        // /y.jpg] and frame i uses i % 2: frame 0 is /x.jpg and frame 49 is /y.jpg.
        List<FlipPadFrame> frames = FlipPad.buildInterleavedFrames(photos);

        // Only 2 filled slots → cycle over them: x, y, x, y, ...
        eq("BS1 produces FRAMES_NEEDED frames", 50, frames.size());
        boolean alternates = true;
        for (int i = 0; i < frames.size(); i++) {
            String expected = (i % 2 == 0) ? "/x.jpg" : "/y.jpg";
            if (!expected.equals(frames.get(i).getFramePath())) alternates = false;
        }
        assertTrue("BS2 empty slots skipped -> filled photos alternate", alternates);
    }

    // -------------------------------------------------------------------------
    // placePhotos
    // -------------------------------------------------------------------------

    private static void placePhotosFillReplaceCap() {
        System.out.println("\n--- placePhotos: fill / replace / cap ---");

        // Start index 0 on an empty list has no slot to replace, so both paths are appended in
        // order.
        List<FlipPadPhoto> r1 = FlipPad.placePhotos(new ArrayList<>(),
                List.of("/a.jpg", "/b.jpg"), 0);
        eq("PP1 append to empty -> size 2", 2, r1.size());
        eq("PP2 first path", "/a.jpg", r1.get(0).getPhotoPath());
        eq("PP3 second path", "/b.jpg", r1.get(1).getPhotoPath());

        List<FlipPadPhoto> base = new ArrayList<>(List.of(
                photo("/a.jpg", null), photo("/b.jpg", null)));
        // Starting at 1 replaces slot 1 with /x.jpg; /y.jpg then has no existing slot and is
        // appended, giving [/a.jpg, /x.jpg, /y.jpg].
        List<FlipPadPhoto> r2 = FlipPad.placePhotos(base,
                List.of("/x.jpg", "/y.jpg"), 1);
        eq("PP4 replace@1 then append -> size 3", 3, r2.size());
        eq("PP5 slot 0 unchanged", "/a.jpg", r2.get(0).getPhotoPath());
        eq("PP6 slot 1 replaced", "/x.jpg", r2.get(1).getPhotoPath());
        eq("PP7 slot 2 appended", "/y.jpg", r2.get(2).getPhotoPath());

        // cap at MAX_PHOTOS: start with 3, add 2 → 4 kept, 5th dropped
        List<FlipPadPhoto> full = new ArrayList<>(List.of(
                photo("/1.jpg", null), photo("/2.jpg", null), photo("/3.jpg", null)));
        // Starting at 3 appends /4.jpg to reach 4 entries; /5.jpg would make 5 and is expected to
        // be dropped.
        List<FlipPadPhoto> r3 = FlipPad.placePhotos(full,
                List.of("/4.jpg", "/5.jpg"), 3);
        eq("PP8 caps at MAX_PHOTOS", 4, r3.size());
        eq("PP9 last accepted slot", "/4.jpg", r3.get(3).getPhotoPath());

        // already full: appends are dropped
        List<FlipPadPhoto> maxed = new ArrayList<>(List.of(
                photo("/1.jpg", null), photo("/2.jpg", null),
                photo("/3.jpg", null), photo("/4.jpg", null)));
        // Start index 4 is past the last slot, so no slot is replaced and slot 3 keeps /4.jpg.
        List<FlipPadPhoto> r4 = FlipPad.placePhotos(maxed, List.of("/5.jpg"), 4);
        eq("PP10 append when full -> unchanged size", 4, r4.size());
        eq("PP11 append when full -> slot 3 unchanged", "/4.jpg", r4.get(3).getPhotoPath());

        // null path entries skipped
        List<FlipPadPhoto> r5 = FlipPad.placePhotos(new ArrayList<>(),
                Arrays.asList("/a.jpg", null, "/b.jpg"), 0);
        // Only the size is asserted: two non-null paths must give exactly two photos.
        eq("PP12 null paths skipped -> size 2", 2, r5.size());
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static FlipPadPhoto photo(String path, Rectangle2D crop) {
        // Uses the path constructor so the photo gets a generated id. A null crop leaves the -1.0
        // sentinels, so the photo has a default crop.
        FlipPadPhoto p = new FlipPadPhoto(path);
        if (crop != null) {
            p.setFromRectangle2D(crop);
        }
        return p;
    }

    /**
     * Compares each component within 1e-9 instead of using Rectangle2D.equals, which needs exact
     * double equality.
     */
    private static boolean rectsEqual(Rectangle2D a, Rectangle2D b) {
        final double TOL = 1e-9;
        return Math.abs(a.getMinX()   - b.getMinX())   < TOL
                && Math.abs(a.getMinY()   - b.getMinY())   < TOL
                && Math.abs(a.getWidth()  - b.getWidth())  < TOL
                && Math.abs(a.getHeight() - b.getHeight()) < TOL;
    }

    private static void eq(String name, Object expected, Object actual) {
        // Uses equals, so int arguments are boxed to Integer and compared by value; a null
        // expected value matches only a null actual value.
        boolean ok = expected == null ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null
                : "expected=" + expected + " actual=" + actual);
    }

    private static void assertTrue(String name, boolean cond) {
        // A failed condition has no values to show, so the detail is a fixed message.
        record(name, cond, cond ? null : "condition was false");
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            // A failure line adds the detail after a dash only when a detail is present.
            System.out.println("  FAIL  " + name
                    + (detail == null ? "" : " — " + detail));
        }
    }
}
