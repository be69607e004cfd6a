package com.cyverel.utils;

import com.cyverel.io.PersistenceHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads product images that ship as an opaque JPEG colour plane plus a
 * separate grayscale alpha-mask JPEG, and reassembles them into a single
 * {@link Image} with per-pixel transparency.
 *
 * <h2>Naming convention</h2>
 * <p>Given a {@code colourResourcePath} like {@code "/images/foo.jpg"}, the
 * alpha mask is expected at the identical path with the {@code .jpg} suffix
 * swapped for {@link #ALPHA_SUFFIX}.</p>
 *
 * <h2>Caching / concurrency</h2>
 * <p>Reassembled images are cached as PNG files under
 * {@code <appdata>/image_cache/<build-tag>/} so a later load of the same
 * build skips the compositing work. The build tag segregates caches across
 * builds. Old sibling build-tag directories are pruned when the cache
 * directory is first resolved.</p>
 *
 * <p>{@link #preload(Collection)} composites a set of images on a small
 * bounded background pool and writes them to the disk cache, so that
 * later {@link #load(String)} calls can decode the cached PNG instead of
 * compositing.</p>
 */
public final class JpegAlphaImage {

    private static final Logger LOGGER = LoggerFactory.getLogger(JpegAlphaImage.class);

    /** File-name suffix (appended in place of the colour plane's ".jpg"). */
    public static final String ALPHA_SUFFIX = ".alpha.jpg";

    private static final String CACHE_ROOT = "image_cache";

    private static final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /** Lazily created on first preload. */
    private static volatile ExecutorService preloadPool;
    private static volatile File cacheDir;
    private static volatile boolean cacheDirResolved;

    private JpegAlphaImage() {
    }

    /**
     * Loads and assembles the image for {@code colourResourcePath} (either
     * the colour plane path itself, or already-stripped — see
     * {@link #stripImageExtension}) using a disk cache if possible, falling
     * back to live reassembly from the classpath otherwise. Returns
     * {@code null} only if the colour plane itself can't be found or
     * decoded; a missing/corrupt alpha mask degrades gracefully to an
     * opaque image rather than erroring.
     */
    public static Image load(String colourResourcePath) {
        // Paths with or without an image extension, and the mask path itself, all reduce to one
        // base, so they share one cache file.
        String base = stripImageExtension(colourResourcePath);
        File cached = cacheFileFor(base);
        // A zero-length file is treated as missing, so an empty cache file falls through to live
        // reassembly instead of being decoded.
        if (cached != null && cached.isFile() && cached.length() > 0) {
            return new Image(cached.toURI().toString());
        }
        BufferedImage merged = reassemble(base);
        if (merged == null) {
            return null;
        }
        // When the PNG is written, the image is decoded from it, the same path a later cache hit
        // takes. If the write fails, the in-memory result is converted directly.
        if (cached != null && writePng(merged, cached)) {
            return new Image(cached.toURI().toString());
        }
        // Reached when there is no disk cache or the PNG write failed.
        return SwingFXUtils.toFXImage(merged, null);
    }

    /**
     * Best-effort background warm-up: composites each path's pair and
     * writes it into the disk cache, so a later {@link #load(String)} call
     * hits the cache-decode path instead of reassembly. Safe to call
     * repeatedly with overlapping sets (deduped via {@link #inFlight});
     * does nothing for entries already cached on disk.
     */
    public static void preload(Collection<String> colourResourcePaths) {
        // A null collection is ignored. Null entries are skipped in the loop.
        if (colourResourcePaths == null) {
            return;
        }
        ExecutorService pool = pool();
        for (String path : colourResourcePaths) {
            if (path == null) {
                continue;
            }
            String base = stripImageExtension(path);
            // add() returns false if this base is already queued or running, so overlapping calls
            // do not composite it twice. The key is removed when the task ends, so a later call
            // can queue it again.
            if (!inFlight.add(base)) {
                continue;
            }
            try {
                pool.submit(() -> {
                    try {
                        File cached = cacheFileFor(base);
                        // A null cache file means there is no disk cache, so there is nothing to
                        // warm. An existing non-empty PNG is left alone.
                        if (cached != null && !(cached.isFile() && cached.length() > 0)) {
                            BufferedImage merged = reassemble(base);
                            if (merged != null) {
                                writePng(merged, cached);
                            }
                        }
                    } catch (RuntimeException e) {
                        // Best-effort only — a failed warm-up just means a slower
                        // cold load later, never a user-visible error here.
                    } finally {
                        inFlight.remove(base);
                    }
                });
            } catch (RuntimeException submitRejected) {
                // Submission rejected — release the key so a later call can retry.
                inFlight.remove(base);
            }
        }
    }

    private static ExecutorService pool() {
        // Double-checked lazy creation; the volatile field lets the unsynchronized first read see
        // a fully built pool.
        ExecutorService p = preloadPool;
        if (p == null) {
            synchronized (JpegAlphaImage.class) {
                p = preloadPool;
                if (p == null) {
                    // Always 2 to 4 threads. With 8 processors, min(4, 7) gives 4; with 2
                    // processors, min(4, 1) gives 1, raised to 2.
                    int threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
                    p = Executors.newFixedThreadPool(threads, r -> {
                        Thread t = new Thread(r, "jpeg-alpha-preload");
                        // Daemon threads, so an idle or busy pool never keeps the JVM from
                        // exiting.
                        t.setDaemon(true);
                        t.setPriority(Thread.MIN_PRIORITY);
                        return t;
                    });
                    preloadPool = p;
                }
            }
        }
        return p;
    }

    private static BufferedImage reassemble(String base) {
        String colourPath = base + ".jpg";
        String alphaPath = base + ALPHA_SUFFIX;

        BufferedImage colour;
        // A missing or undecodable colour plane is the only case that returns null.
        try (InputStream colourIn = Resources.getResourceAsStreamOrNull(colourPath)) {
            if (colourIn == null) {
                LOGGER.warn("Product image colour JPEG not found on classpath: {}", colourPath);
                return null;
            }
            colour = ImageIO.read(colourIn);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to read product image colour JPEG {}", colourPath, e);
            return null;
        }
        if (colour == null) {
            LOGGER.warn("Unsupported or corrupt product image colour JPEG: {}", colourPath);
            return null;
        }

        // From here on, every failure returns the opaque colour plane rather than null.
        try (InputStream alphaIn = Resources.getResourceAsStreamOrNull(alphaPath)) {
            if (alphaIn == null) {
                return colour;
            }
            BufferedImage alpha = ImageIO.read(alphaIn);
            if (alpha == null) {
                LOGGER.warn("Alpha mask unreadable/corrupt, showing opaque colour image: {}", alphaPath);
                return colour;
            }
            return merge(colour, alpha);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to apply alpha mask {}, showing opaque colour image", alphaPath, e);
            return colour;
        }
    }

    /**
     * Composites the two planes into one {@code TYPE_INT_ARGB} image: the
     * colour plane supplies RGB at the colour plane's full resolution, and
     * the grayscale alpha plane is sampled — nearest-neighbour scaled if its
     * size differs — to determine opacity per pixel.
     */
    private static BufferedImage merge(BufferedImage colour, BufferedImage alpha) {
        int w = colour.getWidth();
        int h = colour.getHeight();
        // The output has the colour plane's size, whatever size the mask is.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        boolean sameSize = alpha.getWidth() == w && alpha.getHeight() == h;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Drops any alpha the colour plane carries, so only the mask decides opacity.
                int rgb = colour.getRGB(x, y) & 0x00FFFFFF;
                int alphaValue;
                if (sameSize) {
                    // Only the low 8 bits of the mask pixel are used; for a grayscale mask the
                    // three channels are equal, so this is its gray level.
                    alphaValue = alpha.getRGB(x, y) & 0xFF;
                } else {
                    // Nearest-neighbour mapping by integer division stays below the mask size.
                    // Example: w = 400, mask width 200, x = 399 gives 399*200/400 = 199.
                    int ax = x * alpha.getWidth() / w;
                    int ay = y * alpha.getHeight() / h;
                    alphaValue = alpha.getRGB(ax, ay) & 0xFF;
                }
                out.setRGB(x, y, (alphaValue << 24) | rgb);
            }
        }
        return out;
    }

    /**
     * Writes {@code img} to {@code dest} via a same-directory temp file and
     * a rename (atomic where supported), so a concurrent
     * {@link #load(String)} for the same path does not observe a
     * half-written PNG.
     */
    private static boolean writePng(BufferedImage img, File dest) {
        // The thread id in the temp name keeps two threads writing the same destination from
        // sharing one temp file.
        File tmp = new File(dest.getParentFile(), dest.getName() + "." + Thread.currentThread().threadId() + ".tmp");
        try {
            if (!ImageIO.write(img, "png", tmp)) {
                tmp.delete();
                return false;
            }
            try {
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            // Deletes any partial temp file. The destination is never left half-written by this
            // method.
            tmp.delete();
            return false;
        }
    }

    private static File cacheFileFor(String base) {
        File dir = cacheDir();
        if (dir == null) {
            return null;
        }
        // Every character except letters, digits, '.' and '-' becomes '_'. For example,
        // "/images/foo" gives "_images_foo.png".
        String name = base.replaceAll("[^a-zA-Z0-9.-]", "_") + ".png";
        return new File(dir, name);
    }

    private static File cacheDir() {
        // A separate resolved flag is needed because null is a valid result meaning "no disk
        // cache". Resolution happens once per process and is never retried.
        if (cacheDirResolved) {
            return cacheDir;
        }
        synchronized (JpegAlphaImage.class) {
            if (cacheDirResolved) {
                return cacheDir;
            }
            File resolved = null;
            try {
                File root = new File(PersistenceHandler.getAppDataDirectory(), CACHE_ROOT);
                File dir = new File(root, buildTag());
                // Stale builds are pruned only once the current directory exists, so a failed
                // mkdirs deletes nothing.
                if (dir.isDirectory() || dir.mkdirs()) {
                    resolved = dir;
                    pruneStaleBuilds(root, dir);
                }
            } catch (RuntimeException e) {
                // Resolution failed: the disk cache stays off for this process.
                resolved = null; // best-effort: no disk cache, live reassembly every time
            }
            cacheDir = resolved;
            cacheDirResolved = true;
            return resolved;
        }
    }

    /**
     * Deletes any sibling build-tag directories besides {@code current} —
     * called once when the cache dir first resolves, so stale builds' PNGs
     * don't accumulate. Best-effort: a failed delete just leaves data
     * behind.
     */
    private static void pruneStaleBuilds(File root, File current) {
        File[] siblings = root.listFiles(File::isDirectory);
        if (siblings == null) {
            return;
        }
        for (File sib : siblings) {
            // current is built from root, so it compares equal to its own entry in root's listing
            // and survives.
            if (!sib.equals(current)) {
                deleteRecursively(sib);
            }
        }
    }

    /**
     * Children are deleted before the directory itself, because a non-empty directory cannot be
     * removed.
     */
    private static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteRecursively(k);
            }
        }
        f.delete();
    }

    private static String buildTag() {
        Instant compiled = AppUtils.getCompileInstant();
        // Without a compile instant, every run shares the single "dev" directory, so its cache is
        // never pruned between runs.
        return compiled != null ? Long.toString(compiled.toEpochMilli()) : "dev";
    }

    /**
     * Returns the image path with its extension normalized off, so
     * {@code "foo"}, {@code "foo.jpg"}, {@code "foo.png"}, and
     * {@code "foo.alpha.jpg"} resolve to the same cache entry. A dot only
     * counts as an extension separator if it comes after the last
     * {@code '/'} of the path.
     */
    private static String stripImageExtension(String path) {
        // Only the comparisons use the lowercased copy; the returned substring keeps the original
        // case.
        String lower = path.toLowerCase();
        if (lower.endsWith(ALPHA_SUFFIX)) {
            return path.substring(0, path.length() - ALPHA_SUFFIX.length());
        }
        int dot = path.lastIndexOf('.');
        // With no dot, lastIndexOf gives -1, which never exceeds the slash index (also at least
        // -1), so the path is returned unchanged. Example: "/a.b/c" has dot 2 < slash 4, so it is
        // unchanged.
        if (dot > path.lastIndexOf('/')) {
            String ext = lower.substring(dot);
            if (ext.equals(".png") || ext.equals(".jpg") || ext.equals(".jpeg")) {
                return path.substring(0, dot);
            }
        }
        return path;
    }

}
