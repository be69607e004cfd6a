/*
 * Finds faces in an image in two ways: an in-process Haar cascade pass (frontal, plus optional
 * profile on the image and its mirror) and a JavaScript detector run inside a JavaFX WebView that
 * fetches images through a /proxy/ route on the local web server. The constructor loads both
 * cascades, registers that route, creates readyFuture and schedules WebView setup on the FX
 * thread; readyFuture is handed to the bridge and failed if the page load fails. For JS detection,
 * the caller registers the image's directory to get a key, calls detectFacesJs, then unregisters
 * it. detectFacesJs parks a future in pendingJsRequests under a fresh request id, runs a script on
 * the FX thread and blocks until completeJsRequest resolves that future with the page's reply. All
 * results are rectangles expressed as fractions of the image width and height.
 */
package com.cyverel.utils;

import com.cyverel.ApplicationController;
import com.cyverel.Launcher;
import com.cyverel.utils.detection.FaceDetectionBridge;
import com.cyverel.utils.detection.FaceDetector;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

/**
 * Face detection service combining Haar cascade detection with a JavaScript
 * detector running inside a JavaFX WebView.
 */
public class FaceDetectionService {

    private static final Logger LOGGER = Logger.getLogger(FaceDetectionService.class.getName());
    /**
     * Gates both creation of the debug directory and every saveDebugImage call.
     */
    private static final boolean DEBUG_MODE = Launcher.IS_DEV_MODE;
    private static final String DEBUG_OUTPUT_DIR = "C:\\test-images";
    private static final String HTML_ENDPOINT = "utils/face-detection/face-detect.html";
    /**
     * Upper bound detectFacesJs waits for readyFuture; a timeout there counts as a JS failure.
     */
    private static final int JS_INIT_TIMEOUT_SECONDS = 15;
    /**
     * Upper bound detectFacesJs waits for the page's reply to one request before giving up.
     */
    private static final int JS_DETECT_TIMEOUT_SECONDS = 60;
    /**
     * Once this many JS detections fail in a row, the next detectFacesJs call rebuilds the WebView
     * before it proceeds.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 5;
    private static final String PROXY_ROUTE_PREFIX = "/proxy/";

    private final ObjectMapper objectMapper;
    private WebView webView;
    private WebEngine webEngine;
    private FaceDetectionBridge bridge;
    private final FaceDetector frontalDetector;
    private final FaceDetector profileDetector;
    /**
     * Volatile because restartWebView replaces it on a caller's thread while other caller threads
     * and the FX thread read it.
     */
    private volatile CompletableFuture<Void> readyFuture;
    /**
     * Reset to 0 by each successful JS detection and raised by each failure other than
     * cancellation.
     */
    private final AtomicInteger consecutiveJsFailures = new AtomicInteger(0);
    private final AtomicLong requestIdCounter = new AtomicLong(0);
    /**
     * Request id to the future awaiting that request's JSON; filled by detectFacesJs, resolved by
     * completeJsRequest, emptied by detectFacesJs' finally block, restartWebView and dispose.
     */
    public final ConcurrentHashMap<Long, CompletableFuture<String>> pendingJsRequests = new ConcurrentHashMap<>();
    
    // Thread-safe collection for temp proxy directories (can be modified from any thread)
    private final ConcurrentHashMap<String, File> proxyDirectories = new ConcurrentHashMap<>();
    /**
     * Source of proxy keys, so keys run "1", "2", … and are never reused within one instance.
     */
    private final AtomicLong proxyDirCounter = new AtomicLong(0);

    public FaceDetectionService() {
        this.objectMapper = new ObjectMapper();

        if (DEBUG_MODE) {
            try {
                Files.createDirectories(Paths.get(DEBUG_OUTPUT_DIR));
            } catch (IOException e) {
                LOGGER.warning("Could not create debug dir");
            }
        }

        // loadDetector yields null on failure; detectFacesHaar then skips that cascade instead of
        // failing.
        this.frontalDetector = loadDetector("cascades/haarcascade_frontalface_alt2.xml");
        this.profileDetector = loadDetector("cascades/haarcascade_profileface.xml");

        // Register a proxy route that looks up directories by key
        ApplicationController.localWebServer.registerRoute(PROXY_ROUTE_PREFIX, exchange -> {
            String uri = exchange.getRequestURI().getPath();
            // URI format: /proxy/<dirKey>/<filename>
            String remainder = uri.substring(PROXY_ROUTE_PREFIX.length());
            // Example: path /proxy/3/face.jpg leaves remainder "3/face.jpg", giving key "3" and
            // filename "face.jpg"; a remainder with no slash gets 400.
            int slash = remainder.indexOf('/');
            if (slash < 0) {
                String msg = "400 Bad Request - expected /proxy/<key>/<filename>";
                exchange.sendResponseHeaders(400, msg.length());
                try (OutputStream os = exchange.getResponseBody()) { os.write(msg.getBytes()); }
                return;
            }

            String key = remainder.substring(0, slash);
            String filename = remainder.substring(slash + 1);
            File dir = proxyDirectories.get(key);

            if (dir == null) {
                String msg = "404 Unknown proxy key: " + key;
                exchange.sendResponseHeaders(404, msg.length());
                try (OutputStream os = exchange.getResponseBody()) { os.write(msg.getBytes()); }
                return;
            }

            // A filename with further slashes or ".." gives a parent path that is not equal to
            // dir, so the check below answers 404 for it.
            File file = new File(dir, filename);

            // Security: no traversal, must exist, must be in the expected dir
            if (!file.exists() || !file.isFile() || !file.getParentFile().equals(dir)) {
                String msg = "404 Not Found";
                exchange.sendResponseHeaders(404, msg.length());
                try (OutputStream os = exchange.getResponseBody()) { os.write(msg.getBytes()); }
                return;
            }

            // Any name not ending in .png is labelled image/jpeg; the header lets pages from any
            // origin read the image.
            String contentType = filename.endsWith(".png") ? "image/png" : "image/jpeg";
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream os = exchange.getResponseBody();
                 java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
                fis.transferTo(os);
            }
        });

        // Created before initWebView is scheduled so the FX thread always finds a future to hand
        // to the bridge.
        this.readyFuture = new CompletableFuture<>();

        // WebView must be built on the JavaFX application thread, so setup is deferred there and
        // the constructor returns before the page is ready.
        Platform.runLater(this::initWebView);
    }

    /**
     * Register a temporary directory so the proxy server can serve files from it.
     * Returns a unique key to use in proxy URLs.
     */
    public String registerProxyDirectory(File dir) {
        // The directory is stored as given; it stays servable until unregisterProxyDirectory or
        // dispose removes the key.
        String key = String.valueOf(proxyDirCounter.incrementAndGet());
        proxyDirectories.put(key, dir);
        return key;
    }

    /**
     * Unregister a proxy directory after detection is complete.
     */
    public void unregisterProxyDirectory(String key) {
        proxyDirectories.remove(key);
    }

    /**
     * Expects JSON with requestId and faces; faces is passed on re-serialized as a string. A reply
     * arriving after its request timed out finds no future and is only logged; malformed input is
     * logged, and its waiting caller then times out.
     */
    public void completeJsRequest(String jsonWrapper) {
        try {
            JsonNode root = objectMapper.readTree(jsonWrapper);
            long requestId = root.get("requestId").asLong();
            JsonNode faces = root.get("faces");

            CompletableFuture<String> future = pendingJsRequests.remove(requestId);
            if (future != null) {
                future.complete(faces.toString());
            } else {
                LOGGER.fine("Received result for unknown/expired request " + requestId);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to parse JS result: " + e.getMessage());
        }
    }

    /**
     * The resource stream is closed once the detector is built; any failure, including a missing
     * resource, returns null.
     */
    private FaceDetector loadDetector(String path) {
        try (InputStream is = Resources.getResourceAsStream(path)) {
            return FaceDetector.create(is);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to load detector: " + path, e);
            return null;
        }
    }

    private void initWebView() {
        try {
            webView = new WebView();
            webEngine = webView.getEngine();

            WebEngineUtils.isolateUserDataDirectory(webEngine, "face-detection-webview-");

            bridge = new FaceDetectionBridge(webEngine, readyFuture, this);

            webEngine.setOnError(event -> LOGGER.severe("[WebView Error] " + event.getMessage()));

            // On success the bridge is exposed to the page as window.enigma before initApp() runs,
            // so the page can call back from its first step. On failure readyFuture fails, and
            // waiting callers get an exception rather than sitting out the timeout.
            webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    try {
                        JSObject window = (JSObject) webEngine.executeScript("window");
                        window.setMember("enigma", bridge);
                        webEngine.executeScript("initApp();");
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Failed to inject bridge", e);
                    }
                } else if (newState == Worker.State.FAILED) {
                    readyFuture.completeExceptionally(new RuntimeException("WebView Load Failed"));
                }
            });

            String url = ApplicationController.localWebServer.buildURL(HTML_ENDPOINT);
            // The millisecond query value makes each load a new URL, so a restart fetches the page
            // afresh rather than reusing a cached copy.
            webEngine.load(url + "?v=" + System.currentTimeMillis());

        } catch (Exception e) {
            if (readyFuture != null) {
                readyFuture.completeExceptionally(e);
            }
        }
    }

    /**
     * Run Haar detection on a proxy image and return percentages relative to the proxy.
     */
    public List<Rectangle2D> detectFacesHaar(File proxyImage, float baseScale, float scaleFactor, float stepIncrement, int minNeighbors, boolean addProfileDetect, boolean save) {
        // A missing or unreadable file yields an empty immutable list, not an exception.
        if (!proxyImage.exists()) return List.of();

        try {
            BufferedImage img = javax.imageio.ImageIO.read(proxyImage);
            if (img == null) return List.of();

            return detectFacesHaar(img, baseScale, scaleFactor, stepIncrement, minNeighbors, addProfileDetect, save, proxyImage);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to read proxy image: " + proxyImage, e);
            return List.of();
        }
    }

    /**
     * Results are appended in order frontal, profile, mirrored profile, with no merging, so one
     * face can appear several times. proxyFile is used only for the debug image and may be null.
     */
    public List<Rectangle2D> detectFacesHaar(BufferedImage img, float baseScale, float scaleFactor, float stepIncrement, int minNeighbors, boolean addProfileDetect, boolean save, File proxyFile) {
        List<Rectangle2D> results = new ArrayList<>();
        if (img == null) return results;

        double w = img.getWidth();
        double h = img.getHeight();

        // Frontal detection (always runs on original)
        FaceDetector.IntegralImage ii = FaceDetector.IntegralImage.fromRgb(img, false);
        
        if (frontalDetector != null) {
            List<Rectangle> f = frontalDetector.detect(ii, baseScale, scaleFactor, stepIncrement, minNeighbors);
            results.addAll(convertToPercentages(f, w, h));
        }

        // Profile detection: original image + horizontally flipped image
        if (profileDetector != null && addProfileDetect) {
            // Pass 2a: original image
            List<Rectangle> p = profileDetector.detect(ii, baseScale, scaleFactor, stepIncrement, minNeighbors);
            results.addAll(convertToPercentages(p, w, h));
            
            // Pass 2b: flipped image, results mirrored back to original coordinates
            FaceDetector.IntegralImage iiFlip = FaceDetector.IntegralImage.fromRgb(img, true);
            List<Rectangle> pFlipped = profileDetector.detect(iiFlip, baseScale, scaleFactor, stepIncrement, minNeighbors);
            // Mirrors fractions back: x' = 1 − x − width. A box at x=0.1, width 0.2 in the flipped
            // image lands at x=0.7.
            results.addAll(convertToPercentages(pFlipped, w, h).stream()
                    .map(r -> new Rectangle2D.Double(1.0 - r.getX() - r.getWidth(), r.getY(), r.getWidth(), r.getHeight()))
                    .toList());
        }

        // Debug: save Haar results
        if (save && DEBUG_MODE && !results.isEmpty() && proxyFile != null) {
            saveDebugImage(proxyFile, results, "pass_haar_");
        }

        return results;
    }

    /**
     * Divides by the image size. Example: (40, 30, 100, 100) in a 400×300 image becomes (0.1, 0.1,
     * 0.25, 0.333).
     */
    private List<Rectangle2D> convertToPercentages(List<Rectangle> rects, double imgWidth, double imgHeight) {
        return rects.stream()
                .<Rectangle2D>map(r -> new Rectangle2D.Double(r.x / imgWidth, r.y / imgHeight, r.width / imgWidth, r.height / imgHeight))
                .toList();
    }

    /**
     * Second-pass JS detection on a proxy image. The caller must pass a File that exists inside a
     * registered proxy directory (the key is used to build the proxy URL).
     */
    public List<Rectangle2D> detectFacesJs(File proxyImage, String proxyKey) {
        List<Rectangle2D> results = new ArrayList<>();
        if (!proxyImage.exists()) return results;

        // compareAndSet lets only one of several threads that see the limit reset the counter and
        // restart; the rest continue against the new readyFuture.
        if (consecutiveJsFailures.get() >= MAX_CONSECUTIVE_FAILURES) {
            if (consecutiveJsFailures.compareAndSet(consecutiveJsFailures.get(), 0)) {
                LOGGER.warning("JS detection failed repeatedly. Full WebView restart.");
                restartWebView();
                try { Thread.sleep(3000); } catch (InterruptedException e) {}
            }
        }

        // Taken before the readiness wait so every failure, including a readiness timeout, can be
        // logged with an id.
        long requestId = requestIdCounter.incrementAndGet();

        try {
            readyFuture.get(JS_INIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            BufferedImage img = javax.imageio.ImageIO.read(proxyImage);
            if (img == null) return results;

            double w = img.getWidth();
            double h = img.getHeight();

            CompletableFuture<String> detectionTask = new CompletableFuture<>();
            // Registered before the script is scheduled so a reply, however fast, finds its
            // future.
            pendingJsRequests.put(requestId, detectionTask);

            String imageUrl = ApplicationController.localWebServer.buildURL(PROXY_ROUTE_PREFIX + proxyKey + "/" + proxyImage.getName());

            Platform.runLater(() -> {
                try {
                    // URL-encodes the address for the single-quoted JS literal, turning quotes
                    // into percent escapes, then restores ':' and '/' and turns '+' back into %20
                    // spaces.
                    String safeUrl = java.net.URLEncoder.encode(imageUrl, "UTF-8")
                            .replace("+", "%20")
                            .replace("%3A", ":")
                            .replace("%2F", "/");

                    String script = String.format("detectFaceFromUrl('%s', %d);", safeUrl, requestId);
                    webEngine.executeScript(script);
                } catch (Exception ex) {
                    System.err.println("Failed to inject JS: " + ex.getMessage());
                    // Failing the future here makes the blocked get below throw at once instead of
                    // waiting out the detection timeout.
                    CompletableFuture<String> f = pendingJsRequests.remove(requestId);
                    if (f != null) f.completeExceptionally(ex);
                }
            });

            // The page reports pixel boxes; dividing by the width and height read from the same
            // file turns them into fractions.
            String jsonResponse = detectionTask.get(JS_DETECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            JsonNode rootNode = objectMapper.readTree(jsonResponse);

            if (rootNode.isArray()) {
                for (JsonNode box : rootNode) {
                    results.add(new Rectangle2D.Double(
                            box.get("x").asDouble() / w,
                            box.get("y").asDouble() / h,
                            box.get("width").asDouble() / w,
                            box.get("height").asDouble() / h
                    ));
                }
            }

            if (DEBUG_MODE && !results.isEmpty()) {
                saveDebugImage(proxyImage, results, "pass2_js_");
            }

            consecutiveJsFailures.set(0);

        } catch (Exception e) {
            // restartWebView and dispose cancel pending futures; such cancellations return an
            // empty list and do not count toward the failure limit.
            if (e instanceof CancellationException) {
                LOGGER.fine("JS Request " + requestId + " cancelled due to reboot.");
                return results;
            }
            consecutiveJsFailures.incrementAndGet();
            LOGGER.log(Level.WARNING, "JS detection failed (req=" + requestId + "): " + proxyImage.getName(), e);
        } finally {
            // Runs on every path, so timed-out or failed requests never stay in the map.
            pendingJsRequests.remove(requestId);
        }

        return results;
    }

    /**
     * Cancels all in-flight requests and swaps in a new readyFuture before the FX-thread rebuild,
     * so later callers wait on the new page.
     */
    private synchronized void restartWebView() {
        pendingJsRequests.forEach((id, future) -> future.cancel(true));
        pendingJsRequests.clear();

        readyFuture = new CompletableFuture<>();

        Platform.runLater(() -> {
            try {
                if (webView != null) {
                    // Loading null unloads the current page before the view is dropped and
                    // rebuilt.
                    webView.getEngine().load(null);
                }
            } catch (Exception e) { }

            webView = null;
            webEngine = null;
            initWebView();
        });
    }

    /**
     * Cancels waiting requests and drops all proxy keys, so the route answers 404 afterwards; the
     * page is unloaded later on the FX thread.
     */
    public void dispose() {
        pendingJsRequests.forEach((id, future) -> future.cancel(true));
        pendingJsRequests.clear();
        proxyDirectories.clear();

        Platform.runLater(() -> {
            try {
                if (webEngine != null) webEngine.load(null);
            } catch (Exception ex) {
                LOGGER.warning("Error clearing WebEngine during dispose: " + ex.getMessage());
            }
            webView = null;
            webEngine = null;
        });
    }

    /**
     * Reads the file again and draws the fractional boxes scaled back to pixels; stroke width is
     * imgW/200 with a floor of 2, so 1000 px gives 5.
     */
    private void saveDebugImage(File originalFile, List<Rectangle2D> pctRects, String prefix) {
        try {
            BufferedImage original = javax.imageio.ImageIO.read(originalFile);
            int imgW = original.getWidth();
            int imgH = original.getHeight();

            BufferedImage debugImg = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = debugImg.createGraphics();

            // 1. Draw the original image
            g2d.drawImage(original, 0, 0, null);

            // 2. Setup drawing style
            g2d.setColor(Color.RED);
            g2d.setStroke(new BasicStroke(Math.max(2, imgW / 200))); // Thick enough to see

            // 3. Draw absolute rectangles based on percentages
            for (Rectangle2D rect : pctRects) {
                Rectangle2D abs = new Rectangle2D.Double(
                        rect.getX() * imgW,
                        rect.getY() * imgH,
                        rect.getWidth() * imgW,
                        rect.getHeight() * imgH
                );
                g2d.draw(abs);
            }

            g2d.dispose();

            // A millisecond timestamp keeps repeated saves of one file under distinct names.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"));
            File outputFile = new File(DEBUG_OUTPUT_DIR, prefix + timestamp + "_" + originalFile.getName());
            // Always written as PNG, whatever extension the original name carries.
            javax.imageio.ImageIO.write(debugImg, "png", outputFile);

        } catch (Exception e) {
            LOGGER.warning("Failed to save debug image: " + e.getMessage());
        }
    }
}
