package com.cyverel.utils.detection;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Viola-Jones detector driven by an OpenCV Haar cascade XML (the "opencv-cascade-classifier"
 * format of OpenCV 3/4, BOOST stages of tree weak classifiers). Only upright features are
 * evaluated; the frontal and profile face cascades have no tilted ones. Immutable after
 * loading, so one instance can serve several threads.
 */
public class FaceDetector {

    /** OpenCV lowers every stage threshold by this much when it loads a cascade. */
    private static final float THRESHOLD_EPS = 1e-5f;
    /**
     * Similarity tolerance: two 100x100 boxes are similar when every edge differs by at most 0.2 ×
     * 100 = 20 px. The same factor sets the containment margin in group.
     */
    private static final double GROUP_EPS = 0.2;

    private final int winW, winH;
    private final float[] stageThresholds;
    private final Weak[][] stages;
    /** Per feature: x, y, w, h, weight for each of its rectangles. */
    private final float[][] features;

    /**
     * One tree per weak classifier, with one array slot per internal node. A child index above 0
     * is another node; 0 or below is a leaf, read as leaves[-index].
     */
    private static class Weak {
        int[] left, right, feature;
        float[] threshold, leaves;
    }

    private FaceDetector(int winW, int winH, float[] stageThresholds, Weak[][] stages, float[][] features) {
        this.winW = winW;
        this.winH = winH;
        this.stageThresholds = stageThresholds;
        this.stages = stages;
        this.features = features;
    }

    public static FaceDetector create(InputStream xml) throws Exception {
        Element cascade = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                .getElementsByTagName("cascade").item(0);
        List<Element> stageEls = kids(child(cascade, "stages"));
        float[] thresholds = new float[stageEls.size()];
        Weak[][] stages = new Weak[stageEls.size()][];
        for (int s = 0; s < stageEls.size(); s++) {
            // Lowered once here, so passes can compare stage sums with it directly.
            thresholds[s] = Float.parseFloat(text(child(stageEls.get(s), "stageThreshold"))) - THRESHOLD_EPS;
            List<Element> weakEls = kids(child(stageEls.get(s), "weakClassifiers"));
            stages[s] = new Weak[weakEls.size()];
            for (int k = 0; k < weakEls.size(); k++) {
                float[] n = numbers(child(weakEls.get(k), "internalNodes"));
                Weak weak = new Weak();
                // Four numbers per node: left, right, feature index, threshold.
                int count = n.length / 4;
                weak.left = new int[count];
                weak.right = new int[count];
                weak.feature = new int[count];
                weak.threshold = new float[count];
                for (int i = 0; i < count; i++) {
                    weak.left[i] = (int) n[i * 4];
                    weak.right[i] = (int) n[i * 4 + 1];
                    weak.feature[i] = (int) n[i * 4 + 2];
                    weak.threshold[i] = n[i * 4 + 3];
                }
                weak.leaves = numbers(child(weakEls.get(k), "leafValues"));
                stages[s][k] = weak;
            }
        }
        List<Element> featureEls = kids(child(cascade, "features"));
        float[][] features = new float[featureEls.size()][];
        for (int f = 0; f < features.length; f++) {
            List<Element> rects = kids(child(featureEls.get(f), "rects"));
            features[f] = new float[rects.size() * 5];
            for (int r = 0; r < rects.size(); r++) {
                System.arraycopy(numbers(rects.get(r)), 0, features[f], r * 5, 5);
            }
        }
        return new FaceDetector(Integer.parseInt(text(child(cascade, "width"))),
                Integer.parseInt(text(child(cascade, "height"))), thresholds, stages, features);
    }

    /**
     * Slides the detection window over the image from baseScale upwards (multiplied by
     * scaleFactor each pass, step = stepIncrement of the window width) and returns the pixel
     * boxes of hit clusters with more than minNeighbors members.
     */
    public List<Rectangle> detect(IntegralImage ii, float baseScale, float scaleFactor, float stepIncrement, int minNeighbors) {
        List<Rectangle> hits = new ArrayList<>();
        // scaleFactor must exceed 1 or this loop never ends. A 24x24 window at baseScale 1 and
        // scaleFactor 1.1 on a 240-pixel-high image runs 25 passes, the last at 1.1^24 ≈ 9.85.
        for (float scale = baseScale; winW * scale <= ii.width && winH * scale <= ii.height; scale *= scaleFactor) {
            int w = Math.round(winW * scale), h = Math.round(winH * scale);
            // At least 1 so the loop advances; w 24 with stepIncrement 0.1 gives 2.
            int step = Math.max(1, (int) (w * stepIncrement));
            // Variance is measured on the window less a 1-unit border, as OpenCV does
            int n = Math.round(scale), nw = Math.round((winW - 2) * scale), nh = Math.round((winH - 2) * scale);
            // Also divides the feature weights, so feature responses are per-pixel means.
            double inv = 1.0 / (nw * nh);
            float[][] scaled = scaleFeatures(scale, inv);
            // One pixel of margin: rounded feature rectangles can reach one past the window
            for (int y = 0; y + h < ii.height; y += step) {
                for (int x = 0; x + w < ii.width; x += step) {
                    double mean = ii.sum(x + n, y + n, nw, nh) * inv;
                    double var = ii.sqSum(x + n, y + n, nw, nh) * inv - mean * mean;
                    // Near-flat windows (grey deviation of 10 or less) are skipped, as OpenCV does
                    if (var > 100 && passes(ii, x, y, scaled, Math.sqrt(var))) {
                        hits.add(new Rectangle(x, y, w, h));
                    }
                }
            }
        }
        return group(hits, minNeighbors);
    }

    /**
     * Rectangles rounded to the scale; weights divided by the normalising area, with the first
     * weight reset so the feature still sums to zero after rounding (OpenCV's correction).
     */
    private float[][] scaleFeatures(float scale, double inv) {
        float[][] out = new float[features.length][];
        for (int f = 0; f < features.length; f++) {
            float[] src = features[f];
            float[] dst = out[f] = new float[src.length];
            double rest = 0;
            for (int i = 0; i < src.length; i += 5) {
                // x, y, w and h are each rounded on their own, so rectangle areas no longer keep
                // their cascade ratios.
                for (int j = 0; j < 4; j++) dst[i + j] = Math.round(src[i + j] * scale);
                dst[i + 4] = (float) (src[i + 4] * inv);
                if (i > 0) rest += dst[i + 4] * dst[i + 2] * dst[i + 3];
            }
            // Forces the weighted areas to sum to zero, so a flat patch scores 0. Example: a 5x10
            // second rectangle with weight 2·inv gives rest 100·inv, so a 10x10 first rectangle
            // gets -inv.
            dst[4] = (float) (-rest / (dst[2] * dst[3]));
        }
        return out;
    }

    private boolean passes(IntegralImage ii, int x, int y, float[][] scaled, double stdDev) {
        for (int s = 0; s < stages.length; s++) {
            double stageSum = 0;
            for (Weak weak : stages[s]) {
                int idx = 0;
                // Walks from node 0 until it reaches a leaf index; a stump with left 0 and right
                // -1 ends after one node in leaves[0] or leaves[1].
                do {
                    float[] f = scaled[weak.feature[idx]];
                    double value = 0;
                    for (int i = 0; i < f.length; i += 5) {
                        value += f[i + 4] * ii.sum(x + (int) f[i], y + (int) f[i + 1], (int) f[i + 2], (int) f[i + 3]);
                    }
                    // Equivalent to comparing value / stdDev with the stored threshold.
                    idx = value < weak.threshold[idx] * stdDev ? weak.left[idx] : weak.right[idx];
                } while (idx > 0);
                stageSum += weak.leaves[-idx];
            }
            // Rejects at the first failing stage, so most windows cost only the early stages.
            if (stageSum < stageThresholds[s]) return false;
        }
        return true;
    }

    /** OpenCV's groupRectangles: cluster similar boxes, average them, drop small clusters and boxes inside stronger ones. */
    static List<Rectangle> group(List<Rectangle> rects, int minNeighbors) {
        // Zero or less returns the raw hits list itself, unclustered.
        if (minNeighbors <= 0) return rects;
        int[] parent = new int[rects.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        for (int i = 0; i < parent.length; i++) {
            for (int j = i + 1; j < parent.length; j++) {
                // Union-find links roots, so a chain of similar boxes joins one cluster even when
                // its ends are not similar.
                if (similar(rects.get(i), rects.get(j))) parent[root(parent, i)] = root(parent, j);
            }
        }
        int[] count = new int[parent.length];
        double[][] sums = new double[parent.length][4];
        for (int i = 0; i < parent.length; i++) {
            int c = root(parent, i);
            Rectangle r = rects.get(i);
            count[c]++;
            sums[c][0] += r.x; sums[c][1] += r.y; sums[c][2] += r.width; sums[c][3] += r.height;
        }
        List<Rectangle> avg = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (int c = 0; c < parent.length; c++) {
            // Only roots have counts. A cluster survives only with more than minNeighbors boxes,
            // so minNeighbors 3 needs 4.
            if (count[c] <= minNeighbors) continue;
            double[] s = sums[c];
            avg.add(new Rectangle((int) Math.round(s[0] / count[c]), (int) Math.round(s[1] / count[c]),
                    (int) Math.round(s[2] / count[c]), (int) Math.round(s[3] / count[c])));
            counts.add(count[c]);
        }
        List<Rectangle> out = new ArrayList<>();
        for (int i = 0; i < avg.size(); i++) {
            Rectangle r1 = avg.get(i);
            boolean inside = false;
            for (int j = 0; j < avg.size() && !inside; j++) {
                Rectangle r2 = avg.get(j);
                int dx = (int) Math.round(r2.width * GROUP_EPS), dy = (int) Math.round(r2.height * GROUP_EPS);
                // A box is dropped only when the outer cluster has more members than both 3 and
                // this one. For an outer 100x100 box at (0,0), dx and dy are 20, so the inner box
                // may span -20 to 120.
                inside = i != j && counts.get(j) > Math.max(3, counts.get(i))
                        && r1.x >= r2.x - dx && r1.y >= r2.y - dy
                        && r1.x + r1.width <= r2.x + r2.width + dx && r1.y + r1.height <= r2.y + r2.height + dy;
            }
            if (!inside) out.add(r1);
        }
        return out;
    }

    private static boolean similar(Rectangle a, Rectangle b) {
        double delta = GROUP_EPS * (Math.min(a.width, b.width) + Math.min(a.height, b.height)) * 0.5;
        return Math.abs(a.x - b.x) <= delta && Math.abs(a.y - b.y) <= delta
                && Math.abs(a.x + a.width - b.x - b.width) <= delta && Math.abs(a.y + a.height - b.y - b.height) <= delta;
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) i = parent[i] = parent[parent[i]];
        return i;
    }

    private static Element child(Element e, String name) {
        for (Element k : kids(e)) if (k.getTagName().equals(name)) return k;
        return null;
    }

    private static List<Element> kids(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) out.add((Element) n);
        }
        return out;
    }

    private static String text(Element e) {
        return e.getTextContent().trim();
    }

    private static float[] numbers(Element e) {
        String[] parts = text(e).split("\\s+");
        float[] out = new float[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Float.parseFloat(parts[i]);
        return out;
    }

    /** Grey-level summed-area table and summed squares, (width+1) x (height+1). */
    public static class IntegralImage {
        final int width, height;
        private final long[] sum, sq;

        private IntegralImage(int width, int height) {
            this.width = width;
            this.height = height;
            // The extra zero row and column let area() read corners at x or y 0 without bounds
            // checks.
            sum = new long[(width + 1) * (height + 1)];
            sq = new long[sum.length];
        }

        /** Grey as OpenCV converts RGB (0.299 R + 0.587 G + 0.114 B); mirror flips left to right. */
        public static IntegralImage fromRgb(BufferedImage img, boolean mirror) {
            int w = img.getWidth(), h = img.getHeight();
            IntegralImage ii = new IntegralImage(w, h);
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                img.getRGB(0, y, w, 1, row, 0, w);
                long rowSum = 0, rowSq = 0;
                for (int x = 0; x < w; x++) {
                    int p = row[mirror ? w - 1 - x : x];
                    // Integer weights with +500 round to nearest; white (255,255,255) gives
                    // exactly 255.
                    int grey = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff) + 500) / 1000;
                    rowSum += grey;
                    rowSq += grey * grey;
                    int i = (y + 1) * (w + 1) + x + 1;
                    // The sum above plus the running row sum gives the total from (0,0) to this
                    // pixel.
                    ii.sum[i] = ii.sum[i - w - 1] + rowSum;
                    ii.sq[i] = ii.sq[i - w - 1] + rowSq;
                }
            }
            return ii;
        }

        long sum(int x, int y, int w, int h) {
            return area(sum, x, y, w, h);
        }

        long sqSum(int x, int y, int w, int h) {
            return area(sq, x, y, w, h);
        }

        private long area(long[] t, int x, int y, int w, int h) {
            int stride = width + 1;
            // Four-corner sum of the w x h block at (x, y); it needs x + w ≤ width and y + h ≤
            // height.
            return t[(y + h) * stride + x + w] - t[y * stride + x + w] - t[(y + h) * stride + x] + t[y * stride + x];
        }
    }
}
