package com.cyverel.utils;

import com.cyverel.models.ImageData;
import com.cyverel.models.template.TemplateDigest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assigns a page's photos to a template's image areas by aspect-ratio fit.
 */
public class TemplateImageAreaMatcher {

    /**
     * Returns a mutable map of image-area id to photo, one photo per area, chosen so the summed
     * aspect fit is highest (every permutation is tried; templates have few areas). Photos beyond
     * the area count stay unmapped; areas left without a photo are not in the map.
     */
    public static Map<String, ImageData> matchImagesToAreas(TemplateDigest digest, List<ImageData> images) {
        List<TemplateDigest.ImageArea> areas = digest.getImageAreas();
        int[] best = new int[areas.size()];
        // bestScore starts at -1, so the first complete assignment (score 0 or more) always
        // replaces best, and best's initial zeros never reach the result.
        search(areas, images, 0, new int[areas.size()], new boolean[images.size()], 0, new double[]{-1}, best);
        Map<String, ImageData> result = new LinkedHashMap<>();
        for (int i = 0; i < best.length; i++) {
            // -1 marks an area left empty.
            if (best[i] >= 0) result.put(areas.get(i).getId(), images.get(best[i]));
        }
        return result;
    }

    /** Each placed photo scores 1 plus its fit, so filling an area always beats leaving it empty. */
    private static void search(List<TemplateDigest.ImageArea> areas, List<ImageData> images, int area,
                               int[] pick, boolean[] used, double score, double[] bestScore, int[] best) {
        if (area == areas.size()) {
            // The strict comparison keeps the earliest of equally scoring assignments in search
            // order.
            if (score > bestScore[0]) {
                bestScore[0] = score;
                System.arraycopy(pick, 0, best, 0, pick.length);
            }
            return;
        }
        pick[area] = -1;
        // An area is left empty only when there are too few photos for every area; with enough
        // photos every area gets one.
        if (images.size() < areas.size()) search(areas, images, area + 1, pick, used, score, bestScore, best);
        for (int i = 0; i < images.size(); i++) {
            if (used[i]) continue;
            used[i] = true;
            pick[area] = i;
            double fit = aspectFitScore(images.get(i).getAspectRatio(), areas.get(area).getAspectRatio());
            search(areas, images, area + 1, pick, used, score + 1 + fit, bestScore, best);
            // Freed again so later branches can use this photo.
            used[i] = false;
        }
    }

    /**
     * |ln(imgAspect / areaAspect)|: 0 for the same shape, ln 2 for twice as wide. An aspect that
     * is 0, infinite or NaN carries no shape information and gives 0.
     */
    public static double aspectLogDistance(double imgAspect, double areaAspect) {
        if (!usable(imgAspect) || !usable(areaAspect)) return 0;
        return Math.abs(Math.log(imgAspect / areaAspect));
    }

    /** 1 for the same aspect, falling towards 0 as the log distance grows; 0 for an unusable aspect. */
    public static double aspectFitScore(double a, double b) {
        // Needed here because aspectLogDistance returns 0 for unusable input, which would
        // otherwise score a perfect 1.
        if (!usable(a) || !usable(b)) return 0;
        // This equals (smaller ratio / larger ratio) squared: 3:2 against 4:3 gives (1.333 / 1.5)²
        // ≈ 0.79, and twice as wide gives 0.25.
        return Math.exp(-2 * aspectLogDistance(a, b));
    }

    private static boolean usable(double aspect) {
        // NaN fails aspect > 0, so it counts as unusable too.
        return aspect > 0 && !Double.isInfinite(aspect);
    }
}
