package com.cyverel.utils;

import com.cyverel.models.ImageData;
import com.cyverel.models.image.ImageSortMethod;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynamicImageGrouper {

	private static final double HYBRID_TIMESTAMP_THRESHOLD = 0.75; // >=75% with dates → hybrid mode
	private static final int    HYBRID_MIN_TIMESTAMPED_COUNT = 20; // need at least this many for hybrid

	/**
	 * Hybrid timestamp grouping for mixed folders.
	 *
	 * Images that have a real dateCreated are grouped dynamically by timestamp gaps.
	 * Images with no dateCreated (null) are inserted into the group whose first or
	 * last filename compares closest to their own.  The result is a single unified
	 * group list where undated images land adjacent to their filename neighbours.
	 *
	 * Yields a single group with all images if no dated groups could be built.
	 */
	public static List<List<ImageData>> groupImagesHybridTimestamp(
			List<ImageData> images,
			double gapMultiplier,
			int maxGroupSize,
			int minGroups,
			int maxGroups) {

		// Split into timestamped and undated buckets
		List<ImageData> withDate    = new ArrayList<>();
		List<ImageData> withoutDate = new ArrayList<>();
		for (ImageData img : images) {
			if (img.getDateCreated() != null) withDate.add(img);
			else                              withoutDate.add(img);
		}

		// Group the timestamped set using the existing timestamp algorithm
		List<List<ImageData>> groups = groupImagesWithMinMaxGroups(
			withDate, gapMultiplier, maxGroupSize, minGroups, maxGroups);

		// Empty only when no image has a date, since the dynamic grouper returns at least one
		// group for one or more dated images.
		if (groups.isEmpty()) {
			// No dated groups — yield a single group with everything
			List<List<ImageData>> single = new ArrayList<>();
			single.add(new ArrayList<>(images));
			return single;
		}

		if (withoutDate.isEmpty()) {
			// All images had dates — straightforward
			return groups;
		}

		// Sort the undated images by filename to get their natural position in the sequence
		withoutDate.sort(Comparator.comparing(ImageData::getName,
			Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

		// For each undated image, find the group whose first or last filename compares
		// closest to its own, then place it in that group.
		for (ImageData orphan : withoutDate) {
			// A null name is treated as the empty string, so it compares below every real name.
			String orphanName = orphan.getName() != null ? orphan.getName() : "";

			int bestGroup    = 0;
			long bestDistance = Long.MAX_VALUE;

			for (int g = 0; g < groups.size(); g++) {
				List<ImageData> group = groups.get(g);
				// Use first and last filename in group as representatives
				String firstName = group.get(0).getName();
				String lastName  = group.get(group.size() - 1).getName();

				// Distance favours the longest shared prefix, then the compareToIgnoreCase gap
				long distFirst = nameDistance(orphanName,
					firstName != null ? firstName : "");
				long distLast  = nameDistance(orphanName,
					lastName  != null ? lastName  : "");
				long dist = Math.min(distFirst, distLast);

				// The strict comparison makes the earliest group win ties.
				if (dist < bestDistance) {
					bestDistance = dist;
					bestGroup    = g;
				}
			}

			groups.get(bestGroup).add(orphan);
		}

		// Resort each group containing undated images by filename so that they appear in
		// their natural position within the sequence rather than at the end.
		for (List<ImageData> group : groups) {
			// Only re-sort groups that actually received orphans
			if (group.stream().anyMatch(i -> i.getDateCreated() == null)) {
				group.sort(Comparator.comparing(ImageData::getName,
					Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
			}
		}

		// Enforce max group size one more time (orphan insertion could have pushed a group over)
		List<List<ImageData>> enforced = new ArrayList<>();
		for (List<ImageData> group : groups) {
			if (group.size() > maxGroupSize) {
				// Plain fixed-size chunking; this can push the group count above maxGroups again.
				for (int i = 0; i < group.size(); i += maxGroupSize) {
					enforced.add(new ArrayList<>(group.subList(i, Math.min(i + maxGroupSize, group.size()))));
				}
			} else {
				enforced.add(group);
			}
		}

		return enforced;
	}

	// ---------------------------------------------------------------------------
	// Fast metadata grouping path (no image loading required)
	// ---------------------------------------------------------------------------

	/**
	 * Group images using only filesystem metadata (resolution + file size).
	 * Used when dateCreated is unavailable for most images.
	 *
	 * Strategy:
	 * 1. Sort by filename to preserve sequential order.
	 * 2. Read file sizes from disk (fast — just stat calls, no image load).
	 * 3. Compute a "change score" at each boundary: if resolution differs → very
	 *    high score; if resolution same but size ratio is large → proportional score.
	 * 4. Use dynamic thresholding (median * gapMultiplier) to find natural breaks.
	 * 5. Respect maxGroupSize / maxGroups / minGroups constraints.
	 */
	public static List<List<ImageData>> groupImagesByMetadataFast(
			List<ImageData> images,
			double gapMultiplier,
			int maxGroupSize,
			int minGroups,
			int maxGroups) {

		if (images == null || images.isEmpty()) return new ArrayList<>();
		if (images.size() == 1) {
			List<List<ImageData>> single = new ArrayList<>();
			single.add(new ArrayList<>(images));
			return single;
		}

		// Filename sort preserves sequential order without touching the disk
		List<ImageData> sorted = new ArrayList<>(images);
		sorted.sort(Comparator.comparing(ImageData::getName,
			Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

		// Compute change scores between consecutive images
		List<Double> scores = new ArrayList<>();
		long[] fileSizes = new long[sorted.size()];

		for (int i = 0; i < sorted.size(); i++) {
			File f = new File(sorted.get(i).getPath());
			// A missing file counts as size 0; two missing neighbours at the same resolution score
			// 0.0 and stay together.
			fileSizes[i] = f.exists() ? f.length() : 0;
		}

		for (int i = 1; i < sorted.size(); i++) {
			String resA = getResolutionKey(sorted.get(i - 1));
			String resB = getResolutionKey(sorted.get(i));

			if (!resA.equals(resB)) {
				// Different resolution = maximum change score
				scores.add(1.0);
			} else {
				// Same resolution: use file size ratio as the scoring signal.
				// Ratio of 1.0 = identical size = same batch
				// Ratio of 10 = one image is 10x larger
				long sizeA = fileSizes[i - 1];
				long sizeB = fileSizes[i];

				if (sizeA == 0 && sizeB == 0) {
					scores.add(0.0);
				} else {
					long larger  = Math.max(sizeA, sizeB);
					// Clamping the smaller size to 1 avoids division by zero when exactly one file
					// is missing or empty, so that boundary scores near 1.0. For sizes 0 and 500,
					// the ratio is 500 and the score is 0.998.
					long smaller = Math.max(1, Math.min(sizeA, sizeB));
					double ratio = (double) larger / smaller;
					// Map ratio to [0,1): 2x = 0.5, 5x = 0.8, 10x = 0.9
					double normalized = 1.0 - (1.0 / ratio);
					scores.add(normalized);
				}
			}
		}

		// Dynamic threshold: median of scores * gapMultiplier
		List<Double> sortedScores = new ArrayList<>(scores);
		Collections.sort(sortedScores);
		// Upper median of the boundary scores, never averaged; with n images there are n-1 scores,
		// so n>=2 keeps the list non-empty. For 4 scores {0.0, 0.1, 0.5, 1.0} this picks index 2,
		// giving 0.5.
		double median = sortedScores.get(sortedScores.size() / 2);
		double threshold = median * gapMultiplier;
		// Always create at least a minimal separation
		threshold = Math.max(threshold, 0.05);

		// Build groups at scored boundaries
		List<List<ImageData>> groups = new ArrayList<>();
		List<ImageData> current = new ArrayList<>();
		current.add(sorted.get(0));

		for (int i = 1; i < sorted.size(); i++) {
			if (scores.get(i - 1) > threshold) {
				groups.add(current);
				current = new ArrayList<>();
			}
			current.add(sorted.get(i));
		}
		groups.add(current);

		// Enforce max group size
		boolean splitAny;
		do {
			splitAny = false;
			List<List<ImageData>> newGroups = new ArrayList<>();
			for (List<ImageData> group : groups) {
				if (group.size() > maxGroupSize) {
					// Find the boundary with the highest score inside this group to split there
					int globalStart = sorted.indexOf(group.get(0));
					double maxGap = -1;
					int splitIdx  = -1;
					for (int j = 1; j < group.size(); j++) {
						// scores[k] is the boundary between sorted[k] and sorted[k+1], so the
						// boundary before group element j sits at globalStart + j - 1. This relies
						// on groups being contiguous runs of the filename-sorted list.
						int globalIdx = globalStart + j - 1;
						if (globalIdx < scores.size()) {
							double gap = scores.get(globalIdx);
							if (gap > maxGap) { maxGap = gap; splitIdx = j; }
						}
					}
					// splitIdx is only at least 1 when some boundary was found. Splitting at the
					// highest-scoring boundary can leave one half still over maxGroupSize; the
					// surrounding do/while repeats until no group is oversized.
					if (splitIdx > 0 && splitIdx < group.size()) {
						newGroups.add(new ArrayList<>(group.subList(0, splitIdx)));
						newGroups.add(new ArrayList<>(group.subList(splitIdx, group.size())));
					} else {
						// Fallback: split at maxGroupSize
						newGroups.add(new ArrayList<>(group.subList(0, maxGroupSize)));
						newGroups.add(new ArrayList<>(group.subList(maxGroupSize, group.size())));
					}
					splitAny = true;
				} else {
					newGroups.add(group);
				}
			}
			groups = newGroups;
		} while (splitAny);

		// Enforce max groups by merging adjacent low-score boundaries
		while (groups.size() > maxGroups) {
			double smallestGap = Double.MAX_VALUE;
			int mergeIdx = 0;
			for (int i = 0; i < groups.size() - 1; i++) {
				// Get the boundary score between end of group i and start of group i+1
				ImageData lastOfA = groups.get(i).get(groups.get(i).size() - 1);
				int idxA = sorted.indexOf(lastOfA);
				// The boundary after group i is the score at the index of its last element. A
				// failed lookup counts as 1.0 so that pair is merged last.
				double gap = (idxA >= 0 && idxA < scores.size()) ? scores.get(idxA) : 1.0;
				if (gap < smallestGap) { smallestGap = gap; mergeIdx = i; }
			}
			List<ImageData> merged = new ArrayList<>(groups.get(mergeIdx));
			merged.addAll(groups.get(mergeIdx + 1));
			groups.remove(mergeIdx + 1);
			groups.set(mergeIdx, merged);
		}

		// Enforce min groups by splitting largest available gap
		while (groups.size() < minGroups) {
			int bestGroup = -1, bestSplit = -1;
			double bestGap = -1;
			for (int g = 0; g < groups.size(); g++) {
				List<ImageData> group = groups.get(g);
				if (group.size() < 2) continue;
				int globalStart = sorted.indexOf(group.get(0));
				for (int j = 1; j < group.size(); j++) {
					int globalIdx = globalStart + j - 1;
					if (globalIdx < scores.size()) {
						double gap = scores.get(globalIdx);
						if (gap > bestGap) { bestGap = gap; bestGroup = g; bestSplit = j; }
					}
				}
			}
			// Stops when every group is a single image, so the result can have fewer than
			// minGroups.
			if (bestGroup < 0) break; // Can't split further
			List<ImageData> toSplit = groups.remove(bestGroup);
			// Inserting the second half first and then the first half at the same index keeps the
			// two halves in their original order.
			groups.add(bestGroup, new ArrayList<>(toSplit.subList(bestSplit, toSplit.size())));
			groups.add(bestGroup, new ArrayList<>(toSplit.subList(0, bestSplit)));
		}

		return groups;
	}

	private static long nameDistance(String a, String b) {
		int n = Math.min(a.length(), b.length());
		int i = 0;
		while (i < n && Character.toLowerCase(Character.toUpperCase(a.charAt(i)))
				== Character.toLowerCase(Character.toUpperCase(b.charAt(i)))) i++;
		int gap = Math.abs(a.substring(i).compareToIgnoreCase(b.substring(i)));
		return ((long) (a.length() - i) << 32) + gap;
	}

	private static String getResolutionKey(ImageData img) {
		Dimension dim = img.getDimension();
		// Missing or non-positive dimensions all share the key "unknown", so neighbouring
		// unknown-size images compare by file size only.
		if (dim == null || dim.width <= 0 || dim.height <= 0) {
			return "unknown";
		}
		// Normalize orientation
		int longer  = Math.max(dim.width, dim.height);
		int shorter = Math.min(dim.width, dim.height);
		return longer + "x" + shorter;
	}

	// ---------------------------------------------------------------------------
	// Smart dispatcher — picks the right path based on metadata availability
	// ---------------------------------------------------------------------------

	/**
	 * Auto-dispatches between timestamp grouping and fast metadata grouping based
	 * on how many images in the list have dateCreated values.
	 *
	 * @param images        The image metadata list (no thumbnails needed yet).
	 * @param sortMethod    The currently selected sort method in the UI.
	 * @param gapMultiplier Adjustable gap threshold multiplier.
	 * @param maxGroupSize  Maximum images per group.
	 * @param minGroups     Minimum number of groups to produce.
	 * @param maxGroups     Maximum number of groups to produce.
	 * @param proxyDir      Root proxy dir — not used.
	 * @return List of groups (each group is a List of ImageData).
	 */
	public static List<List<ImageData>> groupImagesSmart(
			List<ImageData> images,
			ImageSortMethod sortMethod,
			double gapMultiplier,
			int maxGroupSize,
			int minGroups,
			int maxGroups,
			File proxyDir) {  // proxyDir not used

		if (images == null || images.isEmpty()) return new ArrayList<>();

		long withTimestamp = images.stream().filter(i -> i.getDateCreated() != null).count();
		double timestampFraction = (double) withTimestamp / images.size();

		// The direct timestamp path needs every image dated and DateTime sort selected; otherwise
		// a fully dated list still goes through the hybrid path if it has at least 20 images.
		if (sortMethod == ImageSortMethod.DateTime && timestampFraction >= 1.0) {
			// All images have timestamps — use the timestamp grouper directly
			return groupImagesWithMinMaxGroups(images, gapMultiplier, maxGroupSize, minGroups, maxGroups);
		}
		// Both conditions must hold: at least 20 dated images and at least 75% dated. For example,
		// 19 of 20 dated (95%) still falls back to metadata mode.
		if (withTimestamp >= HYBRID_MIN_TIMESTAMPED_COUNT && timestampFraction >= HYBRID_TIMESTAMP_THRESHOLD) {
			// Hybrid: mostly timestamps with a few undated orphans
			System.out.println(String.format(
				"Grouping: hybrid timestamp mode — %d/%d images have dates (%.0f%%)",
				withTimestamp, images.size(), timestampFraction * 100));
			return groupImagesHybridTimestamp(images, gapMultiplier, maxGroupSize, minGroups, maxGroups);
		}

		System.out.println(String.format(
			"Grouping: fast metadata mode — only %d/%d images have dates (%.0f%%)",
			withTimestamp, images.size(), timestampFraction * 100));
		return groupImagesByMetadataFast(images, gapMultiplier, maxGroupSize, minGroups, maxGroups);
	}

	/**
	 * Computes the median of a list of longs.
	 */
	public static double computeMedian(List<Long> values) {
		// Sorts the caller's list in place, so the order of the input changes; an empty list
		// throws.
		Collections.sort(values);
		int n = values.size();
		if (n % 2 == 0) {
			// For an even count, returns the mean of the two middle values; {2,4,6,8} gives 5.0.
			return (values.get(n / 2 - 1) + values.get(n / 2)) / 2.0;
		} else {
			return values.get(n / 2);
		}
	}

	/**
	 * Groups images dynamically based on their time differences, then splits any group exceeding maxGroupSize.
	 *
	 * @param imageDataList List of ImageData.
	 * @param gapMultiplier The factor to multiply the median time difference.
	 * @param maxGroupSize The maximum allowed size for a group.
	 * @return List of groups (each group is a list of ImageData).
	 */
	public static List<List<ImageData>> groupImagesDynamically(List<ImageData> imageDataList, double gapMultiplier, int maxGroupSize) {
		// Filter out images that have a valid date and sort them by dateCreated
		List<ImageData> imagesWithTime = new ArrayList<>();
		for (ImageData imageData : imageDataList) {
			if (imageData.getDateCreated() != null) {
				imagesWithTime.add(imageData);
			}
		}

		if (imagesWithTime.isEmpty()) {
			System.out.println("No images with valid dateCreated found.");
			// Returns an immutable empty list; callers that modify the result must check for this
			// first.
			return Collections.emptyList();
		}

		imagesWithTime.sort(Comparator.comparing(ImageData::getDateCreated));

		// Calculate time differences between consecutive images
		List<Long> timeDiffs = new ArrayList<>();
		for (int i = 1; i < imagesWithTime.size(); i++) {
			// Time differences are truncated to whole seconds, so sub-second bursts give a
			// difference of 0.
			long diff = (imagesWithTime.get(i).getDateCreated().getTime() - imagesWithTime.get(i
					- 1).getDateCreated().getTime()) / 1000; // in seconds
			timeDiffs.add(diff);
		}

		double medianDiff = timeDiffs.isEmpty() ? 0 : computeMedian(timeDiffs);
		double dynamicThreshold = medianDiff * gapMultiplier;
		// An all-zero median, such as bursts within the same second, would make every non-zero gap
		// a break; 2 seconds is used instead. A single dated image also lands here.
		if (dynamicThreshold == 0)
			dynamicThreshold = 2.0; // set a default if median is 0

		System.out.println("Median time difference: " + medianDiff + " seconds");
		System.out.println("Using dynamic threshold: " + dynamicThreshold + " seconds");

		// Group images based on the dynamic threshold
		List<List<ImageData>> groups = new ArrayList<>();
		List<ImageData> currentGroup = new ArrayList<>();
		currentGroup.add(imagesWithTime.get(0));

		for (int i = 1; i < imagesWithTime.size(); i++) {
			ImageData previous = imagesWithTime.get(i - 1);
			ImageData current = imagesWithTime.get(i);
			long diffSeconds = (current.getDateCreated().getTime() - previous.getDateCreated().getTime()) / 1000;
			// A gap exactly equal to the threshold stays in the current group.
			if (diffSeconds <= dynamicThreshold) {
				currentGroup.add(current);
			} else {
				groups.add(new ArrayList<>(currentGroup));
				currentGroup.clear();
				currentGroup.add(current);
			}
		}
		if (!currentGroup.isEmpty()) {
			groups.add(currentGroup);
		}

		// Re-split any group that exceeds the maxGroupSize.
		List<List<ImageData>> finalGroups = new ArrayList<>();
		for (List<ImageData> group : groups) {
			if (group.size() > maxGroupSize) {
				// Split group into chunks of maxGroupSize
				for (int i = 0; i < group.size(); i += maxGroupSize) {
					int end = Math.min(i + maxGroupSize, group.size());
					finalGroups.add(new ArrayList<>(group.subList(i, end)));
				}
			} else {
				finalGroups.add(group);
			}
		}
		return finalGroups;
	}

	/**
	 * Groups images and adjusts the groups to ensure the number of groups
	 * is between minGroups and maxGroups.
	 *
	 * @param imageDataList List of ImageData.
	 * @param gapMultiplier The factor to multiply the median time difference.
	 * @param maxGroupSize The maximum allowed size for a group.
	 * @param minGroups The minimum number of groups desired.
	 * @param maxGroups The maximum number of groups desired.
	 * @return Adjusted list of groups.
	 */
	public static List<List<ImageData>> groupImagesWithMinMaxGroups(List<ImageData> imageDataList, double gapMultiplier, int maxGroupSize, int minGroups, int maxGroups) {
		// Step 1: Initial grouping based on dynamic thresholds and max group size
		List<List<ImageData>> groups = groupImagesDynamically(imageDataList, gapMultiplier, maxGroupSize);

		// Step 2: Adjust the number of groups if necessary
		while (groups.size() > maxGroups) {
			// Need to merge groups to reduce the number
			List<MergeCandidate> candidates = new ArrayList<>();

			for (int i = 0; i < groups.size() - 1; i++) {
				List<ImageData> groupA = groups.get(i);
				List<ImageData> groupB = groups.get(i + 1);

				// Calculate the time gap between groupA and groupB
				long gap = groupB.get(0).getDateCreated().getTime() - groupA.get(groupA.size() - 1).getDateCreated().getTime();

				// Calculate the size of the group if merged
				int mergedSize = groupA.size() + groupB.size();

				candidates.add(new MergeCandidate(i, gap, mergedSize));
			}

			// Sort candidates by gap ascending (prefer merging groups with smaller gaps)
			Collections.sort(candidates, Comparator.comparingLong(c -> c.gap));

			MergeCandidate selectedCandidate = null;

			// Iterate over sorted candidates to find one that doesn't exceed maxGroupSize when merged
			for (MergeCandidate candidate : candidates) {
				if (candidate.mergedSize <= maxGroupSize) {
					selectedCandidate = candidate;
					break;
				}
			}

			if (selectedCandidate == null) {
				try {
					// No valid merge candidate found
					throw new Exception("No merge candidate found without exceeding max group size.");
				} catch (Exception e) {
					System.err.println("Merge exception: " + e.getMessage() + " Forcing merge with smallest gap.");
					// Force the merge with the smallest gap
					selectedCandidate = candidates.get(0);
				}
			}

			// Merge the selected groups
			int index = selectedCandidate.index;
			List<ImageData> mergedGroup = new ArrayList<>();
			mergedGroup.addAll(groups.get(index));
			mergedGroup.addAll(groups.get(index + 1));

			groups.remove(index + 1);
			groups.set(index, mergedGroup);
		}

		while (groups.size() < minGroups) {
			// Need to split groups to increase the number
			int candidateIndex = -1;
			int splitIndex = -1;
			long maxInternalGap = -1;

			// Find the group with the largest internal time gap that can be split
			for (int i = 0; i < groups.size(); i++) {
				List<ImageData> group = groups.get(i);
				if (group.size() > 1) {
					long localMaxGap = -1;
					int localSplitIndex = -1;

					for (int j = 1; j < group.size(); j++) {
						// The split point is the largest gap inside one group. Ties keep the
						// earliest position and the earliest group because the comparison is
						// strict.
						long gap = group.get(j).getDateCreated().getTime() - group.get(j - 1).getDateCreated().getTime();
						if (gap > localMaxGap) {
							localMaxGap = gap;
							localSplitIndex = j;
						}
					}

					if (localMaxGap > maxInternalGap) {
						maxInternalGap = localMaxGap;
						candidateIndex = i;
						splitIndex = localSplitIndex;
					}
				}
			}

			if (candidateIndex != -1) {
				// Split the selected group
				List<ImageData> groupToSplit = groups.get(candidateIndex);
				List<ImageData> group1 = new ArrayList<>(groupToSplit.subList(0, splitIndex));
				List<ImageData> group2 = new ArrayList<>(groupToSplit.subList(splitIndex, groupToSplit.size()));

				groups.remove(candidateIndex);
				groups.add(candidateIndex, group2);
				groups.add(candidateIndex, group1);
			} else {
				// No valid split candidate found; cannot increase group count further
				try {
					throw new Exception("Cannot split any group further to achieve the desired minimum number of groups.");
				} catch (Exception e) {
					System.err.println("Split exception: " + e.getMessage() + " Returning current groups.");
				}
				break;
			}
		}

		// Remove duplicates from groups to ensure no ImageData appears in multiple groups
		List<List<ImageData>> finalGroups = new ArrayList<>();
		// HashSet relies on ImageData equals/hashCode; duplicates keep their first placement and
		// groups left empty are dropped.
		Set<ImageData> assigned = new HashSet<>();

		for (List<ImageData> group : groups) {
			List<ImageData> uniqueGroup = new ArrayList<>();
			for (ImageData img : group) {
				if (assigned.add(img)) { // Ensures each ImageData is added only once
					uniqueGroup.add(img);
				}
			}
			if (!uniqueGroup.isEmpty()) {
				finalGroups.add(uniqueGroup);
			}
		}

		return finalGroups;
	}

	/**
	 * Inner class to help with merging candidates.
	 */
	private static class MergeCandidate {
		int index;
		long gap;
		int mergedSize;

		MergeCandidate(int index, long gap, int mergedSize) {
			this.index = index;
			this.gap = gap;
			this.mergedSize = mergedSize;
		}
	}
}
