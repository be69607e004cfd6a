package com.cyverel.components.book;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plain-main regression tests for {@link DropAutobuildPlanner}; the process
 * exits non-zero on any failure.
 *
 * Test groups (see DropAutobuildPlanner's class doc for the rules):
 *   B.  blank/area-less page:         drop builds a layout for the dropped count
 *   F.  empty-area drop that fits:    FILL_EMPTY — fill in place
 *   G.  empty-area drop that grows:   more dropped than empty slots → rebuild
 *   M.  modifier held:                always grow, even with spare empty slots
 *   R.  single drop onto filled area: REPLACE_SINGLE
 *   RG. group drop onto filled area:  replace target + grow the rest
 *   FM. multi-select already on page: target-dropped rebuild, not single replace
 *   O.  overflow:                     capped at max, extras reported
 *   D.  dedup:                        against the page and within the drop
 *   N.  no-area drop, empty slots:    fills empty areas (drop area not required)
 *   E.  empty drop set:               no-op, nothing invented
 */
public final class GroupDropPlanTests {

	private static int passed = 0;
	private static int failed = 0;

	/**
	 * Large enough that only the overflow test reaches the cap.
	 */
	private static final int MAX = 6;

	/**
	 * Tests run in order and share the static counters; each one records its checks rather than
	 * stopping at the first failure.
	 */
	public static void main(String[] args) {
		try {
			blankPageGroupDrop();
			emptyAreasFillWithoutReflow();
			emptyAreasOverflowGrows();
			modifierAlwaysGrows();
			filledAreaSingleReplaces();
			filledAreaGroupReplacesAndGrows();
			filledAreaMultiAlreadyPlacedDoesNotReplaceSingle();
			overflowIsCappedAndReported();
			dedupAgainstExistingAndSelf();
			noAreaWithEmptySlotsFills();
			emptyDropIsNoOp();
		} catch (Throwable t) {
			// An escaped exception counts as a failure, so it never hides
			// behind the pass/fail summary.
			System.err.println("Fatal error in test runner:");
			t.printStackTrace();
			failed++;
		}

		System.out.println();
		System.out.println("====================================");
		System.out.println(" GroupDropPlan: " + passed + " passed, " + failed + " failed");
		System.out.println("====================================");
		// The exit code is the only signal a build script sees, so any failure, including an
		// escaped exception, yields 1.
		System.exit(failed == 0 ? 0 : 1);
	}

	// ------------------------------------------------------------------
	// Blank / area-less page — a multi-photo drop builds a layout for all
	// dropped photos.
	// ------------------------------------------------------------------

	private static void blankPageGroupDrop() {
		System.out.println("\n--- blank/area-less page: drop builds a layout for the dropped count ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				Collections.emptyList(), ids("a", "b", "c"), false, false, null, 0, MAX);
		eq("B1 action", DropAutobuildPlanner.Action.REBUILD, p.action);
		eq("B2 resulting set", ids("a", "b", "c"), p.resultingIds);
		eq("B3 no overflow", Collections.emptyList(), p.overflowIds);
	}

	// ------------------------------------------------------------------
	// Empty-area drop — fills in place when it fits, grows otherwise.
	// ------------------------------------------------------------------

	private static void emptyAreasFillWithoutReflow() {
		System.out.println("\n--- empty-area drop that fits: FILL_EMPTY, existing untouched ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				ids("x", "y"), ids("a", "b"), false, false, null, 2, MAX);
		eq("F1 action", DropAutobuildPlanner.Action.FILL_EMPTY, p.action);
		eq("F2 fills the dropped photos", ids("a", "b"), p.fillIds);
		truthy("F3 no rebuild set", p.resultingIds.isEmpty());
	}

	private static void emptyAreasOverflowGrows() {
		System.out.println("\n--- more dropped than empty slots: grow (REBUILD) to the new total ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				ids("x", "y"), ids("a", "b", "c"), false, false, null, 1, MAX);
		eq("G1 action", DropAutobuildPlanner.Action.REBUILD, p.action);
		// existing first, then the new ones; no max-cap here (3 items
		// from {a,b,c} on top of 2 → 5, fine).
		eq("G2 resulting set keeps existing first", ids("x", "y", "a", "b", "c"), p.resultingIds);
	}

	// ------------------------------------------------------------------
	// Modifier held — grow instead of filling empty slots.
	// ------------------------------------------------------------------

	private static void modifierAlwaysGrows() {
		System.out.println("\n--- modifier held: grow even when empty areas could have absorbed the drop ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				ids("p", "q", "r"), ids("a", "b"), true, false, null, 3, MAX);
		eq("M1 action", DropAutobuildPlanner.Action.REBUILD, p.action);
		// The existing photos come first, followed by the dropped ones.
		eq("M2 resulting set", ids("p", "q", "r", "a", "b"), p.resultingIds);
	}

	// ------------------------------------------------------------------
	// Filled-area drop — single replace, plus the group variant.
	// ------------------------------------------------------------------

	private static void filledAreaSingleReplaces() {
		System.out.println("\n--- single drop onto a filled area: REPLACE_SINGLE ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				ids("x", "y"), ids("a"), false, true, "x", 0, MAX);
		eq("R1 action", DropAutobuildPlanner.Action.REPLACE_SINGLE, p.action);
		eq("R2 replacement id", "a", p.replaceWithId);
	}

	private static void filledAreaGroupReplacesAndGrows() {
		System.out.println("\n--- group drop onto a filled area: replace target + grow with the rest ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				ids("x", "y", "z"), ids("a", "b", "c"), false, true, "y", 0, MAX);
		eq("RG1 action", DropAutobuildPlanner.Action.REBUILD, p.action);
		// The target's photo (y) leaves the page; the rest of the page
		// ([x,z]) stays first and [a,b,c] are appended.
		eq("RG2 target photo dropped, rest added", ids("x", "z", "a", "b", "c"), p.resultingIds);
	}

	// ------------------------------------------------------------------
	// A group drop hitting a filled area must rebuild rather than collapse
	// to a single replace, even when the dropped photos are already placed.
	// ------------------------------------------------------------------

	private static void filledAreaMultiAlreadyPlacedDoesNotReplaceSingle() {
		System.out.println("\n--- multi-drop onto a filled area must NOT collapse to a single replace ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				ids("x", "y", "z"), ids("x", "y"), false, true, "z", 0, MAX);
		eq("FM1 action", DropAutobuildPlanner.Action.REBUILD, p.action);
		// The target's photo (z) leaves the page; x and y are already
		// placed, so they appear only once.
		eq("FM2 target photo dropped, already-placed photos kept once", ids("x", "y"), p.resultingIds);
	}

	// ------------------------------------------------------------------
	// Overflow — cap and report.
	// ------------------------------------------------------------------

	private static void overflowIsCappedAndReported() {
		System.out.println("\n--- overflow: resulting set capped at maxAreaCount, extras reported ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				ids("e1", "e2", "e3", "e4", "e5"), ids("d1", "d2", "d3", "d4"), true, false, null, 0, MAX);
		// existing 5 first, then as many new as fit under MAX=6: d1 fits,
		// d2..d4 overflow.
		eq("O1 action", DropAutobuildPlanner.Action.REBUILD, p.action);
		eq("O2 kept = existing first then as many new as fit", ids("e1", "e2", "e3", "e4", "e5", "d1"), p.resultingIds);
		eq("O3 overflow is the newest extras", ids("d2", "d3", "d4"), p.overflowIds);
	}

	// ------------------------------------------------------------------
	// Dedup — ignore ids already on the page or repeated within the drop
	// set itself.
	// ------------------------------------------------------------------

	private static void dedupAgainstExistingAndSelf() {
		System.out.println("\n--- dedup: ids already on the page and repeats within the drop are ignored ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				ids("x", "y"), ids("y", "a", "a", "b"), true, false, null, 0, MAX);
		eq("D1 action", DropAutobuildPlanner.Action.REBUILD, p.action);
		eq("D2 fresh only, no dupes", ids("x", "y", "a", "b"), p.resultingIds);
	}

	// ------------------------------------------------------------------
	// N — drop area is NOT required: a no-area drop onto a page with
	// empty slots fills them, it doesn't grow a page with space left.
	// ------------------------------------------------------------------

	private static void noAreaWithEmptySlotsFills() {
		System.out.println("\n--- no-area drop but page has empty slots: still fills them ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				ids("x"), ids("a", "b"), false, false, null, 2, MAX);
		eq("N1 action", DropAutobuildPlanner.Action.FILL_EMPTY, p.action);
		eq("N2 fills both", ids("a", "b"), p.fillIds);
	}

	// ------------------------------------------------------------------
	// E — nothing to place, nothing to do.
	// ------------------------------------------------------------------

	private static void emptyDropIsNoOp() {
		System.out.println("\n--- nothing effectively dropped: no-op ---");
		DropAutobuildPlanner.DropPlan p = DropAutobuildPlanner.plan(
				ids("x", "y"), Collections.emptyList(), false, false, null, 2, MAX);
		// Nothing dropped — fills nothing, grows nothing, invents nothing.
		eq("E1 action", DropAutobuildPlanner.Action.FILL_EMPTY, p.action);
		truthy("E2 fills nothing", p.fillIds.isEmpty());
	}

	// ------------------------------------------------------------------
	// tiny test framework
	// ------------------------------------------------------------------

	private static List<String> ids(String... s) {
		// Fixed-size list; plan only reads its inputs, so that is enough here.
		return Arrays.asList(s);
	}

	private static void eq(String name, Object expected, Object actual) {
		// Relies on List.equals comparing elements, so an unmodifiable wrapper equals an
		// Arrays.asList with the same order.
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
			System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
		}
	}
}
