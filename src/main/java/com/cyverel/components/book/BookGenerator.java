package com.cyverel.components.book;

import com.cyverel.ApplicationController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.ImageData;
import com.cyverel.models.image.ImageSortMethod;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.BookCover;
import com.cyverel.models.product.BookPage;
import com.cyverel.models.project.Project;
import com.cyverel.models.template.Template;
import com.cyverel.models.template.TemplateDigest;
import com.cyverel.utils.DynamicImageGrouper;
import com.cyverel.utils.PhotoQualityScorer;
import com.cyverel.utils.TemplateImageAreaMatcher;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;

public class BookGenerator {
    private Book model;
    private List<ImageData> images;
    private List<Template> templateList = ApplicationController.getInstance().getTemplateList().getTemplates(Template.TemplateType.BOOK_PAGE);
    private List<Template> coverTemplateList = ApplicationController.getInstance().getTemplateList().getTemplates(Template.TemplateType.BOOK_COVER);
    private BookAutobuildJSBridge jsBridge;
    private File proxyDir;
    private ImageSortMethod sortMethod;
    private Project project;

    // Randomness
    private Random random = new Random();

    public BookGenerator(Book model, List<ImageData> images, BookAutobuildJSBridge jsBridge, File proxyDir, ImageSortMethod sortMethod, Project project) {
        this.model = model;
        this.images = images;
        this.jsBridge = jsBridge;
        this.proxyDir = proxyDir;
        this.sortMethod = sortMethod;
        this.project = project;
    }

    public void setRandomSeed(long seed) {
        this.random = new Random(seed);
    }

    public void generate() {
        List<BookPage> pages = model.getPages();
        // The first page is cast to BookCover and removed, so it is not passed on to interior
        // pages; pages must be non-empty with a cover at index 0. This changes the model's page
        // list only if getPages returns the live list.
        BookCover cover = (BookCover) pages.remove(0);
        // The cover is built before grouping because it removes its chosen images from images, so
        // they are not placed again on interior pages.
        BookPageData coverPageData = buildCoverData(cover);

        // --- Dynamic grouping setup ---
        final int TARGET_IMAGES_PER_PAGE = 3;
        // Integer division floors already. For example, 10 images and 5 pages give max(3, 5) = 5,
        // so there are never fewer groups than pages.
        int maxGroups = (int) Math.max(Math.floor(images.size() / TARGET_IMAGES_PER_PAGE), pages.size());

        // Build available group sizes from the templates we actually have.
        Set<Integer> availableCounts = availableImageAreaCounts(templateList);
        // If there are no page templates, a group size of 6 is assumed so the grouper still has a
        // limit.
        int maxGroupSize = availableCounts.isEmpty()
                ? 6
                : availableCounts.stream().max(Integer::compare).get();

        List<List<ImageData>> groups = DynamicImageGrouper.groupImagesSmart(
                images,
                sortMethod,
                2.5,
                maxGroupSize,
                pages.size(),
                maxGroups,
                proxyDir
        );
        if (groups == null || groups.isEmpty()) {
            System.err.println("Smart grouping failed. Falling back to even distribution.");
            groups = fallbackGrouping(images, pages.size());
        }

        // Reconcile groups to real template sizes:
        //  * keep any group the library can render exactly (1:1);
        //  * split any group it can't into a partition of buildable sizes.
        // No images are dropped; groups that can't be split are kept whole.
        groups = splitGroupsToAvailableSizes(groups, availableCounts);

        // --- Build pages ---
        List<List<ImageData>> pageGroups = selectGroupsForPagesV2(groups, pages.size(), random);

        TemplateContext ctx = new TemplateContext();
        List<BookPageData> pageDataList = new ArrayList<>();

        // This loops over pageGroups, not pages. It can have fewer entries than pages when groups
        // run short, and the remaining pages then get no data.
        for (int i = 0; i < pageGroups.size(); i++) {
            BookPage page = pages.get(i);
            List<ImageData> groupForPage = pageGroups.get(i);

            // Calculate available templates for this image count
            int imageCount = groupForPage.size();
            long available = templateList.stream()
                    .filter(t -> t.getDigest().getImageAreaCount() == imageCount)
                    .count();
            // This count scales the recency penalty in computeFitness, so it must be set for each
            // page before buildPage is called.
            ctx.availableTemplatesForImageCount = (int) available;

            BookPageData pageData = buildPage(page, groupForPage, ctx);
            pageDataList.add(pageData);

            // Update context AFTER building the page
            ctx.usedTemplateIds.add(pageData.template.getId());
            if (imageCount == 1) {
                ctx.singleImagePageCount++;
                if (isFullBleedTemplate(pageData.template.getDigest())) {
                    ctx.fullBleedPageCount++;
                }
            }
        }

        // The bridge call is posted to the JavaFX application thread, since generate may run on a
        // worker thread.
        Platform.runLater(() -> jsBridge.buildBook(model, coverPageData, pageDataList));
    }




    private BookPageData buildCoverData(BookCover cover) {
        BookPageData pageData = new BookPageData();
        pageData.page = cover;

        List<ImageData> coverImage = new ArrayList<>();

        // Check if we have a saved cover image preference
        if (model.getCoverImageId() != null) {
            // The loop walks a copy so that images can be changed while it runs; break stops after
            // the first match.
            for (ImageData img : new ArrayList<>(images)) {
                if (img.getId().equals(model.getCoverImageId())) {
                    coverImage.add(img);
                    images.remove(img);
                    break;
                }
            }
        }

        File designFile = PersistenceHandler.getBookPageFile(project, model, cover);
        if (designFile.exists()) {
            try {
                // Load the existing design
                String existingJson = PersistenceHandler.loadBookPageJSON(project, model, cover);
                // A saved design is loaded as a Template built only from JSON. On this path
                // imageAssignments stays empty and isExistingDesign marks that the stored layout
                // is used as it is.
                Template existingDesign = new Template(existingJson, null, null, null, null);
                pageData.template = existingDesign;
                pageData.imageAssignments = new HashMap<>();

                Map<String, ImageData> idImg = new HashMap<>();
                for (ImageData id : images) {
                    idImg.put(id.getId(), id);
                }

                for (String str : cover.getImageDataIds()) {
                    ImageData img = idImg.get(str);
                    if (img == null) {
                        System.err.println("Cover references unknown image id '" + str + "'; skipping.");
                        continue;
                    }
                    coverImage.add(img);
                    images.remove(img);
                }

                pageData.isExistingDesign = true;
                return pageData;
            } catch (Exception e) {
                System.err.println("Failed to load existing cover design, regenerating...");
                e.printStackTrace();
            }
        }

        // No existing design or failed to load, construct default design from preferred template ids
        String[] defaultIds = new String[]{
                "a84802ab-ff08-495f-9e5e-d4c2b3ac7a40",
                "88e3fb27-2aac-4a98-aea3-6465adf04773",
                "3875bb3f-a830-45cf-8cb6-357b2faa094d"
        };
        pageData.template = null;

        // The preferred cover template ids are tried in order, and the first one present in
        // coverTemplateList wins.
        for (String id : defaultIds) {
            pageData.template = coverTemplateList.stream()
                    .filter(t -> t.getId().equals(id))
                    .findFirst()
                    .orElse(null);
            if (pageData.template != null)
                break;
        }
        if (pageData.template == null) {
            // Fallback: score cover templates if preferred IDs not found
            int numIndepImg = (model.getLogoPath() == null) ? 0 : 1;
            int numTextAreas = (model.getCoverTitle() != null && !model.getCoverTitle().isEmpty()) ? 1 : 0;
            TemplateContext coverCtx = new TemplateContext();
            coverCtx.availableTemplatesForImageCount = (int) coverTemplateList.stream()
                    .filter(t -> t.getDigest().getImageAreaCount() == coverImage.size())
                    .count();

            pageData.template = getTemplateForImages(coverImage, numIndepImg, numTextAreas, coverCtx, coverTemplateList);
        }

        // If no cover template is found at all, pageData.template is null here and getDigest
        // throws.
        pageData.imageAssignments = TemplateImageAreaMatcher.matchImagesToAreas(pageData.template.getDigest(), coverImage);
        pageData.isExistingDesign = false;
        return pageData;
    }

    /** Selects one group per page, spread across all groups, then applies single/pair constraints. */
    public static List<List<ImageData>> selectGroupsForPagesV2(List<List<ImageData>> groups, int pageCount, Random rnd) {
        // A null or empty group list, or zero pages, yields an empty selection, so no pages are
        // filled.
        if (groups == null || groups.isEmpty() || pageCount <= 0) return new ArrayList<>();
        if (rnd == null) rnd = new Random();

        final int totalGroups = groups.size();
        List<Integer> picks;

        if (pageCount == 1) {
            // Single-page books: choose a good anchor anywhere (even index 0)
            List<Integer> all = new ArrayList<>();
            for (int i = 0; i < totalGroups; i++) all.add(i);
            picks = new ArrayList<>();
            // For one page any group may serve, including index 0, and the choice is by quality
            // alone.
            picks.add(pickBestByQuality(all, groups, rnd));
        } else if (pageCount >= totalGroups) {
            // We need all groups
            picks = new ArrayList<>();
            // When there are no more groups than pages, every group is used in its original order.
            // Extra pages then stay unfilled.
            for (int i = 0; i < totalGroups; i++) picks.add(i);
        } else {
            picks = pickSpreadGroups(groups, pageCount, rnd);
        }

        // Enforce constraints AFTER initial selection
        reorderNoAdjacentSingles(groups, picks);
        enforceSinglePairCaps(groups, picks);

        // Map picks -> actual groups in the chosen order (anchor order).
        return picks.stream().map(groups::get).collect(Collectors.toList());
    }


    /** Spread selection: randomized first/last anchors, jitter of up to ±8 groups, quality-aware. */
    private static List<Integer> pickSpreadGroups(List<List<ImageData>> groups, int pageCount, Random rnd) {
        final int totalGroups = groups.size();

        // RANDOMIZED ANCHORS (allow the 2nd group as an alternate first, and the 2nd-last as an alternate last)
        int firstIdx = rnd.nextBoolean() ? 1 : 0;
        int lastIdx  = rnd.nextBoolean() ? totalGroups - 2 : totalGroups - 1;
        // With three groups, first=1 and last=1 would clash, so last falls back to the final
        // index.
        if (lastIdx <= firstIdx) lastIdx = totalGroups - 1;

        Set<Integer> used = new HashSet<>();
        used.add(firstIdx);
        used.add(lastIdx);

        List<Integer> picks = new ArrayList<>();
        picks.add(firstIdx);

        int minMid = Math.min(firstIdx, lastIdx) + 1;
        int maxMid = Math.max(firstIdx, lastIdx) - 1;

        // Example: 50 groups give a window of max(1, min(8, 5)) = 5, so each interior pick lies
        // within ±5 of its evenly spaced center.
        final int jitterWindow = Math.max(1, Math.min(8, totalGroups / 10)); // at most ±8 groups

        for (int i = 1; i < pageCount - 1; i++) {
            double frac = (double) i / (pageCount - 1);
            // Example: 5 pages and 21 groups put centers at 5, 10 and 15 for i = 1..3.
            int center = (int) Math.round(frac * (totalGroups - 1)); // evenly spaced anchor

            // local jitter window around center, clamped to free interior range
            int from = Math.max(minMid, center - jitterWindow);
            int to   = Math.min(maxMid, center + jitterWindow);

            List<Integer> candidates = new ArrayList<>();
            for (int j = from; j <= to; j++) if (!used.contains(j)) candidates.add(j);

            int pick;
            if (candidates.isEmpty()) {
                // fallback: take the first unused interior index
                pick = -1;
                for (int j = minMid; j <= maxMid; j++) if (!used.contains(j)) { pick = j; break; }
                // If every interior index is taken, the center itself is reused, so one group may
                // then appear on two pages.
                if (pick == -1) pick = center; // fallback to anchor
            } else {
                // quality-aware choice from the local window
                pick = pickBestByQuality(candidates, groups, rnd);
            }
            picks.add(pick);
            used.add(pick);
        }

        picks.add(lastIdx);
        return picks;
    }

    /** Choose best by quality with tie-breaks + random among top ties. */
    private static int pickBestByQuality(List<Integer> candidates, List<List<ImageData>> groups, Random rnd) {
        double best = Double.NEGATIVE_INFINITY;
        List<Integer> top = new ArrayList<>();

        for (int idx : candidates) {
            double s = PhotoQualityScorer.groupScore(groups.get(idx));
            // Scores within 1e-9 count as ties. A clearly higher score resets the tie list, so the
            // pick is random only among the top scorers.
            if (s > best + 1e-9) {
                best = s;
                top.clear();
                top.add(idx);
            } else if (s >= best - 1e-9) {
                top.add(idx);
            }
        }
        // tiny random among ties (keeps variety without changing quality much)
        return top.get(rnd.nextInt(top.size()));
    }

    /** Ensure no adjacent single-image groups; swap a later non-single into the slot if needed. */
    private static void reorderNoAdjacentSingles(List<List<ImageData>> groups, List<Integer> picks) {
        boolean changed;
        do {
            changed = false;
            // After each swap the scan starts over from the front. It ends when a full pass makes
            // no swap, which includes the case where no later group has more than one image.
            for (int i = 1; i < picks.size(); i++) {
                int prev = picks.get(i - 1), curr = picks.get(i);
                if (groups.get(prev).size() == 1 && groups.get(curr).size() == 1) {
                    // find a later non-single to swap in
                    for (int j = i + 1; j < picks.size(); j++) {
                        if (groups.get(picks.get(j)).size() > 1) {
                            int tmp = picks.get(i);
                            picks.set(i, picks.get(j));
                            picks.set(j, tmp);
                            changed = true;
                            break;
                        }
                    }
                }
                if (changed) break;
            }
        } while (changed);
    }

    /**
     * Caps single-image pages at two and two-image pages at four by replacing
     * excess picks with unused groups of three or more images.
     */
    private static void enforceSinglePairCaps(List<List<ImageData>> groups, List<Integer> picks) {
        final int MAX_ONES = 2;
        final int MAX_TWOS = 4;
        int ones = 0;
        int twos = 0;
        // Counts are made once over the initial picks. A single or pair is replaced only while its
        // count is still above the cap and an unused group of three or more exists.
        for (int idx : picks) {
            int sz = groups.get(idx).size();
            if (sz == 1) ones++;
            if (sz == 2) twos++;
        }
        for (int i = 0; i < picks.size(); i++) {
            int idx = picks.get(i);
            int sz = groups.get(idx).size();
            if (sz == 1 && ones > MAX_ONES) {
                for (int j = 0; j < groups.size(); j++) {
                    // picks.contains is a linear scan, so this step costs picks × groups per
                    // replacement. A replaced group becomes unused but is never chosen again here,
                    // because only groups of three or more qualify.
                    if (!picks.contains(j) && groups.get(j).size() >= 3) {
                        picks.set(i, j);
                        ones--;
                        break;
                    }
                }
            } else if (sz == 2 && twos > MAX_TWOS) {
                for (int j = 0; j < groups.size(); j++) {
                    if (!picks.contains(j) && groups.get(j).size() >= 3) {
                        picks.set(i, j);
                        twos--;
                        break;
                    }
                }
            }
        }
    }



    private BookPageData buildPage(BookPage page, List<ImageData> images, TemplateContext ctx) {
        BookPageData pageData = new BookPageData();
        pageData.page = page;
        int numIndepImg = 0;
        int numTextAreas = 0;
        // Interior pages never ask for a logo or text area, so only templates with zero of both
        // can score above -10000.
        pageData.template = getTemplateForImages(images, numIndepImg, numTextAreas, ctx, templateList);
        pageData.imageAssignments = TemplateImageAreaMatcher.matchImagesToAreas(pageData.template.getDigest(), images);
        pageData.isExistingDesign = false;
        return pageData;
    }

    private Template getTemplateForImages(List<ImageData> images, int numIndepImg, int numTextAreas, TemplateContext ctx, List<Template> templates) {
        Template bestTemplate = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (Template template : templates) {
            TemplateDigest digest = template.getDigest();

            double score = computeFitness(images, numIndepImg, numTextAreas, digest, ctx);

            // A strict comparison keeps the first template among equal scores. If templates is
            // empty, null is returned.
            if (score > bestScore) {
                bestScore = score;
                bestTemplate = template;
            }
        }
        return bestTemplate;
    }


    /**
     * Tells us which page styles we can actually render. The library is built in
     * certain image-region counts; a group can only be drawn 1:1 if its size is in
     * this set. Anything else must be split to a buildable size.
     */
    public static Set<Integer> availableImageAreaCounts(List<Template> templates) {
        Set<Integer> counts = new HashSet<>();
        if (templates == null) return counts;
        for (Template t : templates) {
            counts.add(t.getDigest().getImageAreaCount());
        }
        return counts;
    }

    /**
     * Make every group match a real template size where possible. Groups that are already
     * buildable are kept as-is. Other groups are split into parts whose sizes are
     * all buildable, using the split chosen by {@link #bestPartition}.
     * No image is ever dropped.
     */
    public static List<List<ImageData>> splitGroupsToAvailableSizes(
            List<List<ImageData>> groups, Set<Integer> availableCounts) {
        if (groups == null) return new ArrayList<>();
        // With no size information nothing can be checked, so the input list itself is returned,
        // not a copy.
        if (availableCounts == null || availableCounts.isEmpty()) return groups;

        List<List<ImageData>> result = new ArrayList<>();
        for (List<ImageData> group : groups) {
            // Empty groups pass through untouched, since bestPartition would return no parts and
            // the group would otherwise vanish.
            if (group.isEmpty() || availableCounts.contains(group.size())) {
                result.add(group);
                continue;
            }
            // Parts are taken from the group in order with subList, so images keep their grouped
            // order and every image lands in exactly one part.
            List<Integer> parts = bestPartition(group.size(), availableCounts);
            if (parts == null) {
                // No combination of buildable sizes sums to this count. Keep the group whole.
                System.err.println("Auto-book: group of " + group.size() + " has no template and no buildable split; keeping as-is.");
                result.add(group);
                continue;
            }
            int from = 0;
            for (int part : parts) {
                result.add(new ArrayList<>(group.subList(from, from + part)));
                from += part;
            }
        }
        return result;
    }

    /**
     * Find a partition of n into values from availableCounts, preferring the fewest parts
     * and then the largest smallest part. Returns the part sizes, or null if n can't be formed.
     */
    public static List<Integer> bestPartition(int n, Set<Integer> availableCounts) {
        // A non-positive count yields an empty partition rather than null, so callers see it as
        // formable.
        if (n <= 0) return new ArrayList<>();
        List<Integer> parts = new ArrayList<>(availableCounts);
        parts.sort(Collections.reverseOrder());

        // best[k] = best partition summing to k, else null
        List<Integer>[] best = new List[n + 1];
        best[0] = new ArrayList<>();
        for (int target = 1; target <= n; target++) {
            for (int part : parts) {
                if (part > target || best[target - part] == null) continue;
                // Bottom-up search: every best[k] for k < target is already final, so extending
                // best[target - part] by one part is enough to find the best split of target.
                // Example with sizes {2,3,4} and n=7: {4,3} beats {3,2,2} because it has fewer
                // parts.
                List<Integer> cand = new ArrayList<>(best[target - part]);
                cand.add(part);
                if (best[target] == null || isBetterPartition(cand, best[target])) {
                    best[target] = cand;
                }
            }
        }
        return best[n];
    }

    /** Fewer parts always wins. At equal count, the partition with the larger smallest-part is more even. */
    private static boolean isBetterPartition(List<Integer> a, List<Integer> b) {
        if (a.size() != b.size()) return a.size() < b.size();
        // At equal part counts only the smallest part is compared; on a tie the earlier candidate
        // is kept, and since parts are tried largest first, that is the one ending in the larger
        // part.
        return Collections.min(a) > Collections.min(b);
    }

    // Fallback for grouping when smart grouping fails
    private List<List<ImageData>> fallbackGrouping(List<ImageData> images, int requestedGroups) {
        List<List<ImageData>> fallbackGroups = new ArrayList<>();
        if (images == null || images.isEmpty()) return fallbackGroups;

        int totalImages = images.size();
        int actualGroups = Math.min(totalImages, requestedGroups);

        // actualGroups is at least 1 only if requestedGroups > 0. Zero pages here would make this
        // division throw.
        int baseSize = totalImages / actualGroups;
        int remainder = totalImages % actualGroups;

        int currentIndex = 0;
        for (int i = 0; i < actualGroups; i++) {
            // The first remainder groups get one extra image. For example, 10 images in 3 groups
            // gives sizes 4, 3, 3.
            int groupSize = baseSize + (i < remainder ? 1 : 0);
            List<ImageData> currentGroup = new ArrayList<>();
            for (int j = 0; j < groupSize; j++) {
                currentGroup.add(images.get(currentIndex++));
            }
            fallbackGroups.add(currentGroup);
        }

        return fallbackGroups;
    }

    public static List<Template> getTemplatesForImages(List<ImageData> images, int numIndepImg, int numTextAreas, List<Template> templateList, boolean forceImageCountMatch) {
        List<Template> bestTemplates = new ArrayList<>();
        Map<Template, Double> templateScores = new HashMap<>();
        TemplateContext ctx = new TemplateContext();
        ctx.availableTemplatesForImageCount = (int) templateList.stream()
                .filter(t -> t.getDigest().getImageAreaCount() == images.size())
                .count();

        for (Template template : templateList) {
            TemplateDigest digest = template.getDigest();
            double score = computeFitness(images, numIndepImg, numTextAreas, digest, ctx);

            // Skip templates that don't match image count if we're forcing image count match
            if (forceImageCountMatch && score < -500) { // mismatches score -10000
                continue;
            }

            bestTemplates.add(template);
            templateScores.put(template, score);
        }

        // The sort is descending by score; equal scores keep list order because List.sort is
        // stable.
        bestTemplates.sort((t1, t2) -> {
            double score1 = templateScores.get(t1);
            double score2 = templateScores.get(t2);
            return Double.compare(score2, score1);
        });

        return bestTemplates;
    }

    // ==================== Layout fitness heuristics ====================

    /**
     * Primary weights for layout fitness. Increase a weight to make the
     * corresponding fit type more important.
     *
     * <ul>
     *   <li>{@link #ASPECT_RATIO} – the core signal: how well an image's shape
     *       matches the shape of the area it is placed into.</li>
     *   <li>{@link #EXTREME_MISMATCH} – extra penalty for large mismatches
     *       on aspect ratio (beyond the normal fit score).</li>
     *   <li>{@link #SQUARE_BONUS} – bonus when both image and area are nearly
     *       square.</li>
     *   <li>{@link #FACE_AREA} – bonus for faces scaled by the area's size.</li>
     *   <li>{@link #CROP_FOCUS} – bonus for how well the desired crop approximates
     *       the area's aspect ratio.</li>
     *   <li>{@link #RECENCY_BASE} – base penalty for reusing a recent template
     *       (immediately previous page uses this full amount; it decays
     *   geometrically and is reduced when few compatible
     *   templates exist).</li>
     *   <li>{@link #FULL_BLEED_BONUS} / {@link #NON_FULL_BLEED_NUDGE} – used by
     *   {@link BookGenerator#computeFitness} to balance single-image pages
     *   between full-bleed and non-full-bleed layouts.</li>
     * </ul>
     */
    public static final class Weights {
        static final double ASPECT_RATIO = 8.0;
        static final double EXTREME_MISMATCH = 10.0;  // extra for orientation (a complement to ASPECT_RATIO)
        static final double SQUARE_BONUS = 4.0;
        static final double FACE_AREA = 3.0;
        static final double CROP_FOCUS = 2.0;
        static final double RECENCY_BASE = 12.0;
        static final double FULL_BLEED_BONUS = 5.0;
        static final double NON_FULL_BLEED_NUDGE = 2.0;

        /** Below this log-distance we don't apply the extra "extreme mismatch" penalty. */
        static final double EXTREME_ASPECT_LOG_THRESHOLD = 0.5;

        /** Square thresholds. */
        static final double SQUARE_MIN = 0.95;
        static final double SQUARE_MAX = 1.05;

        /** Penalty when only one dimension reaches 100% (partial bleed),
         * nudging selection toward fully full-bleed photos vs photos that are only
         * one dimension full-bleed and not full-bleed in the other dimension. */
        static final double PARTIAL_BLEED_PENALTY = 6.0;

        private Weights() {
        }
    }

    /** Shared state so templates are scored with knowledge of the current build. */
    public static class TemplateContext {
        public final List<String> usedTemplateIds = new ArrayList<>();  // in page order
        public int singleImagePageCount = 0;
        public int fullBleedPageCount = 0;
        public int availableTemplatesForImageCount = 0;
    }

    /**
     * The core heuristic.
     * Positive = better match, Negative = worse. Structural mismatches score -10000.
     *
     *  Primary driver: aspect ratio / orientation. Also penalizes recently used
     *  templates and balances full-bleed single-image pages.
     */
    public static double computeFitness(
            List<ImageData> images,
            int numIndepImg,
            int numTextAreas,
            TemplateDigest template,
            TemplateContext ctx
    ) {
        double fitness = 0.0;
        int numImages = images.size();
        int numAreas = template.getImageAreaCount();

        // Count/structure mismatches
        if (numImages != numAreas) {
            return -10000.0;
        }
        if (numTextAreas != template.getTextAreaCount()) {
            return -10000.0;
        }
        if (numIndepImg != template.getIndependentImageAreaCount()) {
            return -10000.0;
        }

        boolean isSingleImage = (numImages == 1);

        // Assume 1:1 correspondence between images[i] and areas[i]
        for (int i = 0; i < numImages; i++) {
            ImageData image = images.get(i);
            TemplateDigest.ImageArea area = template.getImageAreas().get(i);

            double imageAspect = image.getAspectRatio();
            double areaAspect = area.getAspectRatio();

            // 1) Aspect ratio match — PRIMARY. This is the main driver for
            // matching image shape to the target area shape.
            double aspectLogDist = TemplateImageAreaMatcher.aspectLogDistance(imageAspect, areaAspect);
            double aspectBonus = Weights.ASPECT_RATIO * TemplateImageAreaMatcher.aspectFitScore(imageAspect, areaAspect);
            fitness += aspectBonus;

            // Orientation mismatch penalty (complement to aspectBonus; discourage wrong orientation)
            if (aspectLogDist > Weights.EXTREME_ASPECT_LOG_THRESHOLD) {
                // Example: a log distance of 0.8 takes away 10 × (0.8 − 0.5) = 3 on top of the
                // smaller aspect bonus.
                fitness -= Weights.EXTREME_MISMATCH * (aspectLogDist - Weights.EXTREME_ASPECT_LOG_THRESHOLD);
            }

            // 2) Square both → bonus on top of aspectBonus (a specific case of aspect matching)
            if (areaAspect >= Weights.SQUARE_MIN && areaAspect <= Weights.SQUARE_MAX
                    && imageAspect >= Weights.SQUARE_MIN && imageAspect <= Weights.SQUARE_MAX) {
                fitness += Weights.SQUARE_BONUS;
            }

            // 3) Face area coverage
            double areaSize = area.getPercentWidth() * area.getPercentHeight();
            int faces = image.getNumberOfFaces();
            fitness += Weights.FACE_AREA * faces * areaSize;

            // 4) Crop focus vs area aspect (applies to the image's suggested crop)
            Rectangle2D crop = image.getCropFocus();
            if (crop != null) {
                // A crop with zero height gives an infinite or NaN aspect ratio.
                double cropAspect = crop.getWidth() / crop.getHeight();
                fitness += Weights.CROP_FOCUS * TemplateImageAreaMatcher.aspectFitScore(cropAspect, areaAspect);
            }
        }

        // 5) Recency penalty (macro variety). Decay geometrically with page distance.
        // The penalty is reduced when few templates exist for this image count,
        // since there is less room for variety.
        String templateId = template.getId();
        if (ctx != null && !ctx.usedTemplateIds.isEmpty()) {
            int pagesAgo = -1;
            for (int i = ctx.usedTemplateIds.size() - 1; i >= 0; i--) {
                if (templateId != null && templateId.equals(ctx.usedTemplateIds.get(i))) {
                    // pagesAgo is 1 for the page just before, so the full penalty applies there
                    // and halves with each page further back.
                    pagesAgo = ctx.usedTemplateIds.size() - i;
                    break;
                }
            }
            if (pagesAgo > 0) {
                // Example: with 2 templates for this count the factor is 1/3, so the penalty is 4.
                // With 4 or more it is the full 12. With just one template it is 0, because there
                // is nothing to vary to.
                double availFactor = Math.min(1.0, (ctx.availableTemplatesForImageCount - 1) / 3.0);
                double decay = Math.pow(0.5, (pagesAgo - 1));  // 1.0 → 0.5 → 0.25 …
                fitness -= Weights.RECENCY_BASE * decay * availFactor;
            }
        }

        // 6) Full-bleed balancing: nudge single-image pages toward
        // full-bleed vs non-full-bleed layouts.
        if (isSingleImage && ctx != null) {
            boolean isFullBleed = isFullBleedTemplate(template);

            if (isFullBleed) {
                // Full-bleed gets the bonus while under 55% of single pages are full-bleed, and
                // plain pages get the nudge above 60%. Between those two values neither applies.
                if (ctx.singleImagePageCount == 0
                        || ((double) ctx.fullBleedPageCount / (double) ctx.singleImagePageCount) < 0.55) {
                    fitness += Weights.FULL_BLEED_BONUS;
                }
            } else {
                if (ctx.singleImagePageCount > 0
                        && ((double) ctx.fullBleedPageCount / (double) ctx.singleImagePageCount) > 0.60) {
                    fitness += Weights.NON_FULL_BLEED_NUDGE;
                }
            }

            // 7) Discourage partial-bleed single-image templates (only one dimension at 100%)
            if (!isFullBleed && numAreas == 1) {
                TemplateDigest.ImageArea area = template.getImageAreas().get(0);
                double w = area.getPercentWidth();
                double h = area.getPercentHeight();
                double maxDim = Math.max(w, h);
                double minDim = Math.min(w, h);
                // Example: an area of 1.0 × 0.8 fills one side fully but not the other, so it is
                // penalized. Its coverage of 0.8 is below the 0.85 full-bleed limit.
                if (maxDim >= 0.99 && minDim <= 0.85) {
                    fitness -= Weights.PARTIAL_BLEED_PENALTY;
                }
            }
        }

        return fitness;
    }

    // Full-bleed = single image area covering at least 85% of the page.
    public static boolean isFullBleedTemplate(TemplateDigest template) {
        if (template.getImageAreaCount() != 1) return false;
        TemplateDigest.ImageArea area = template.getImageAreas().get(0);
        double coverage = area.getPercentWidth() * area.getPercentHeight();
        // Example: 0.95 × 0.9 = 0.855 counts as full-bleed, while 0.9 × 0.9 = 0.81 does not.
        return coverage >= 0.85;
    }

    // Convenience overload: accepts a Template (delegates to its digest)
    public static boolean isFullBleedTemplate(com.cyverel.models.template.Template template) {
        return template != null && template.getDigest() != null && isFullBleedTemplate(template.getDigest());
    }

    // Method to check similarity between two templates
    public boolean areTemplatesSimilar(TemplateDigest t1, TemplateDigest t2) {
        List<TemplateDigest.ImageArea> areas1 = t1.getImageAreas();
        List<TemplateDigest.ImageArea> areas2 = t2.getImageAreas();

        if (areas1.size() != areas2.size()) return false;

        // Compare aspect ratios of corresponding areas
        double totalDiff = 0;
        for (int i = 0; i < areas1.size(); i++) {
            double aspectDiff = Math.abs(areas1.get(i).getAspectRatio() - areas2.get(i).getAspectRatio());
            totalDiff += aspectDiff;
        }

        // Consider templates similar if average aspect ratio difference is small
        double avgDiff = totalDiff / areas1.size();
        return avgDiff < 0.1; // average aspect ratio difference threshold
    }

    public static class BookPageData {
        public Template template;
        public Map<String, ImageData> imageAssignments;
        public BookPage page;
        public boolean isExistingDesign = false; // Flag to indicate if this is an existing design
    }
}
