package com.cyverel.utils;

import com.cyverel.models.ImageData;

import java.awt.Dimension;
import java.util.List;

/**
 * Heuristic "best shot" score for picking a keeper from a group of images.
 *
 * <p>
 * Weights (sum to 1.0):
 * <ul>
 * <li><b>{@link #W_RATING} (0.60)</b> — star rating normalised to 0..1;
 * ratings below 1 fall back to {@link #UNRATED_BASELINE}.</li>
 * <li><b>{@link #W_FACES} (0.25)</b> — face count, capped at
 * {@link #MAX_FACES}.</li>
 * <li><b>{@link #W_RES} (0.15)</b> — resolution in megapixels, relative to
 * {@link #REFERENCE_MP}.</li>
 * </ul>
 *
 * <p>
 * Two entry points:
 * <ul>
 * <li>{@link #score(com.cyverel.models.ImageData)} — absolute
 * 0..1
 * score for a single image.</li>
 * <li>{@link #groupScore(java.util.List)} — 0.5·mean + 0.5·max of the member
 * scores.</li>
 * </ul>
 */
public final class PhotoQualityScorer {

	static final double W_RATING = 0.60;
	static final double W_FACES = 0.25;
	static final double W_RES = 0.15;

	/**
	 * Rating score used for images with a rating below 1.
	 */
	static final double UNRATED_BASELINE = 0.5;

	/**
	 * Reference megapixel count used to normalise the resolution sub-score.
	 * Anything at or above this gets the full resolution credit, anything below
	 * gets a linear ramp.
	 */
	private static final double REFERENCE_MP = 12.0;

	/**
	 * Face-count cap — once a photo has this many faces, additional faces don't
	 * contribute further.
	 */
	private static final int MAX_FACES = 3;

	private PhotoQualityScorer() {
	}

	/**
	 * Absolute quality score. Higher = better keeper candidate. Returns 0 for
	 * null input.
	 */
	public static double score(ImageData img) {
		if (img == null) {
			return 0.0;
		}

		double ratingScore;
		int stars = img.getRating();
		if (stars < 1) {
			ratingScore = UNRATED_BASELINE;
		} else {
			// Ratings are clamped to 5; for example, 4 stars gives 0.8 and 7 stars gives 1.0.
			ratingScore = Math.min(stars, 5) / 5.0;
		}

		// For example, 2 faces gives 2/3 ≈ 0.667; 3 or more faces gives 1.0.
		double faceScore = Math.min(img.getNumberOfFaces(), MAX_FACES) / (double) MAX_FACES;

		double resScore = 0.0;
		Dimension d = img.getEffectiveDimension();
		if (d != null && d.getWidth() > 0 && d.getHeight() > 0) {
			// For example, 4000×3000 is 12 MP, which gives full credit; 3000×2000 is 6 MP, which
			// gives 0.5.
			double mp = (d.getWidth() * d.getHeight()) / 1_000_000.0;
			resScore = Math.min(1.0, mp / REFERENCE_MP);
		}

		// The maximum score is 1.0. An unrated image with no faces and no dimension scores 0.30.
		return W_RATING * ratingScore
				+ W_FACES * faceScore
				+ W_RES * resScore;
	}

	/**
	 * Group quality — blends the average score (group's typical shot) with the
	 * max score (the group's best shot). Returns 0 for a null or empty group.
	 */
	public static double groupScore(List<ImageData> group) {
		if (group == null || group.isEmpty()) {
			return 0.0;
		}
		double sum = 0.0;
		// Starts at negative infinity so any first score becomes the maximum; null members score
		// 0.
		double max = Double.NEGATIVE_INFINITY;
		for (ImageData img : group) {
			double s = score(img);
			sum += s;
			if (s > max) {
				max = s;
			}
		}
		double mean = sum / group.size();
		// For example, scores 0.9 and 0.5 give 0.5×0.7 + 0.5×0.9 = 0.8.
		return 0.5 * mean + 0.5 * max;
	}
}
