package com.cyverel.components.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Pure decision logic for one page-canvas drop, kept free of any WebView so it
 * can be reasoned about (and regression-tested) on its own.
 *
 * Rules:
 *
 *   1. Drop over an area already holding a photo, copy modifier not held:
 *        - nothing dropped → FILL_EMPTY with nothing;
 *        - exactly 1 photo → REPLACE_SINGLE on that area;
 *        - group drop → REBUILD with the area's photo removed and the
 *          dropped photos appended to the rest of the page.
 *   2. Otherwise only dropped photos not already on the page count; if there
 *      are none → FILL_EMPTY with nothing.
 *   3. No modifier and the new photos fit the empty areas
 *      (count ≤ emptyAreaCount) → FILL_EMPTY with them, no reflow.
 *   4. Anything else → REBUILD with the existing photos followed by the new
 *      ones.
 *   5. Every rebuild is capped at maxAreaCount; anything beyond is reported
 *      as overflow so the caller can tell the user.
 */
public final class DropAutobuildPlanner {

	private DropAutobuildPlanner() {
	}

	public enum Action {
		/** Fill existing empty area slots in place with {@code fillIds};
		 * nothing else on the page is touched. */
		FILL_EMPTY,
		/** Replace the photo of the hit area with {@code replaceWithId}. */
		REPLACE_SINGLE,
		/** Rebuild the page from {@code resultingIds}. */
		REBUILD
	}

	/** Immutable result of planning; see {@link #plan}. */
	public static final class DropPlan {
		public final Action action;
		/** REBUILD only: the ordered set to rebuild the page from, after the
		 * max-area-count cap was applied. Empty for other actions. */
		public final List<String> resultingIds;
		/** FILL_EMPTY only: the IDs to place into empty areas. Empty for
		 * other actions. */
		public final List<String> fillIds;
		/** REPLACE_SINGLE only: the one photo to replace in place. Null for
		 * other actions. */
		public final String replaceWithId;
		/** REBUILD only: the photos cut off by the max-area-count cap, for
		 * user notification. */
		public final List<String> overflowIds;

		private DropPlan(Action action, List<String> resultingIds, List<String> fillIds, String replaceWithId,
				List<String> overflowIds) {
			this.action = action;
			// The wrapped lists are views, not copies; callers must not keep mutating what they
			// passed in.
			this.resultingIds = Collections.unmodifiableList(resultingIds);
			this.fillIds = Collections.unmodifiableList(fillIds);
			this.replaceWithId = replaceWithId;
			this.overflowIds = Collections.unmodifiableList(overflowIds);
		}

		static DropPlan fillEmpty(List<String> fillIds) {
			return new DropPlan(Action.FILL_EMPTY, Collections.emptyList(), fillIds, null, Collections.emptyList());
		}

		static DropPlan replaceSingle(String replaceWithId) {
			return new DropPlan(Action.REPLACE_SINGLE, Collections.emptyList(), Collections.emptyList(),
					replaceWithId, Collections.emptyList());
		}

		static DropPlan rebuild(List<String> resultingIds, List<String> overflowIds) {
			return new DropPlan(Action.REBUILD, resultingIds, Collections.emptyList(), null, overflowIds);
		}

		@Override
		public String toString() {
			return "DropPlan{" + action + ", resulting=" + resultingIds + ", fill=" + fillIds + ", replaceWith="
					+ replaceWithId + ", overflow=" + overflowIds + "}";
		}
	}

	/**
	 * Plan one drop. Pure function of its inputs.
	 *
	 * @param existingIds        photo IDs currently on the page, in canvas order
	 * @param droppedIds         the dropped group's photo IDs
	 * @param copy               whether the copy modifier was held during the drop
	 * @param hitFilled          whether the drop landed on an area that already holds a photo
	 * @param hitFilledPhotoId   the area's current photo id, only meaningful when hitFilled is true
	 * @param emptyAreaCount     number of empty area slots currently on the page
	 * @param maxAreaCount       the page capacity cap (anything beyond this becomes overflow)
	 */
	public static DropPlan plan(List<String> existingIds, List<String> droppedIds, boolean copy,
			boolean hitFilled, String hitFilledPhotoId, int emptyAreaCount, int maxAreaCount) {

		// Both lists go through dedup, so blank or null IDs and repeats never reach a plan; a null
		// existingIds counts as an empty page.
		List<String> assigned = dedup(existingIds, null);
		List<String> dropped = dedup(droppedIds, null);
		// Dropped photos that don't already live on the page.
		List<String> fresh = dedup(droppedIds, new LinkedHashSet<>(assigned));

		// Drop onto a filled area: one photo replaces it; a group takes the
		// area's photo off the page and appends every dropped photo.
		if (!copy && hitFilled) {
			// Only blank or null IDs were dropped, so there is nothing to place.
			if (dropped.isEmpty()) {
				return DropPlan.fillEmpty(Collections.emptyList());
			}
			// Uses dropped, not fresh: a single photo already elsewhere on the page still replaces
			// the hit area instead of being filtered out.
			if (dropped.size() == 1) {
				return DropPlan.replaceSingle(dropped.get(0));
			}
			// Group case keeps canvas order for the surviving photos; a dropped photo already on
			// the page keeps its old position rather than moving to the end.
			List<String> resulting = new ArrayList<>(assigned);
			// A null id means the area's photo is unknown, so nothing is taken off and the group
			// is only appended.
			if (hitFilledPhotoId != null) {
				resulting.remove(hitFilledPhotoId);
			}
			for (String photoId : dropped) {
				// Linear contains per photo is quadratic, acceptable for page-sized lists.
				if (!resulting.contains(photoId)) {
					resulting.add(photoId);
				}
			}
			return capRebuild(resulting, maxAreaCount);
		}

		// Every dropped photo is already on the page, so neither filling nor growing would add
		// anything.
		if (fresh.isEmpty()) {
			return DropPlan.fillEmpty(Collections.emptyList());
		}

		// Default no-modifier drop: fill the empty areas in place when the new
		// photos fit, otherwise grow the page with them.
		if (!copy) {
			// The emptyAreaCount > 0 test keeps a page with no free slots from ever taking
			// FILL_EMPTY; fitting exactly (3 fresh, 3 empty) still fills in place.
			if (emptyAreaCount > 0 && fresh.size() <= emptyAreaCount) {
				return DropPlan.fillEmpty(fresh);
			}
			List<String> resulting = new ArrayList<>(assigned);
			resulting.addAll(fresh);
			return capRebuild(resulting, maxAreaCount);
		}

		// Modifier held: always grow, existing photos first.
		List<String> resulting = new ArrayList<>(assigned);
		resulting.addAll(fresh);
		return capRebuild(resulting, maxAreaCount);
	}

	/**
	 * Order decides what survives: existing photos come first, so the cap cuts the newest
	 * additions. With max 6 and 5 existing plus d1..d4, d1 is kept and d2..d4 overflow.
	 */
	private static DropPlan capRebuild(List<String> resulting, int maxAreaCount) {
		// A zero or negative maxAreaCount disables the cap entirely.
		if (maxAreaCount > 0 && resulting.size() > maxAreaCount) {
			// subList is a view backed by resulting, so both halves are copied into their own
			// lists before the plan wraps them.
			List<String> kept = new ArrayList<>(resulting.subList(0, maxAreaCount));
			List<String> overflow = new ArrayList<>(resulting.subList(maxAreaCount, resulting.size()));
			return DropPlan.rebuild(kept, overflow);
		}
		return DropPlan.rebuild(resulting, Collections.emptyList());
	}

	/**
	 * Keeps first-occurrence order; exclude is read only, and a null exclude skips that filter.
	 */
	private static List<String> dedup(List<String> ids, LinkedHashSet<String> exclude) {
		List<String> out = new ArrayList<>();
		LinkedHashSet<String> seen = new LinkedHashSet<>();
		if (ids == null) {
			return out;
		}
		for (String id : ids) {
			if (id == null || id.isBlank()) {
				continue;
			}
			if (exclude != null && exclude.contains(id)) {
				continue;
			}
			if (seen.add(id)) {
				out.add(id);
			}
		}
		return out;
	}
}
