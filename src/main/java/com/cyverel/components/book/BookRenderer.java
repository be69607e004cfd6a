/*
 * Turns a book's saved pages into one PDF by driving a JavaScript canvas inside a WebEngine and
 * exchanging calls with it through the "javaBridge" window member. Callers run validateBookFiles
 * first, which relocates missing photos and rejects photos edited on disk. They then call
 * renderBook, which loads the page HTML with retries or goes straight to preprocessing.
 * Preprocessing asks the script for each page's crops, keeps one entry per distinct crop, and
 * writes each crop as a PNG on a background thread. loadPage then takes pages off the shared list
 * one at a time, with script callbacks saving each page's SVG, and once the list is empty
 * renderPdf joins the SVGs into the PDF and disposes. The cancel flag is checked at each of these
 * steps.
 */
package com.cyverel.components.book;

import com.cyverel.ApplicationController;
import com.cyverel.Launcher;
import com.cyverel.components.book.templatebuilder.CanvasJSBridge;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.ImageData;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.BookPage;
import com.cyverel.models.project.ImageDataList;
import com.cyverel.utils.CropDriftDetector;
import com.cyverel.utils.ExifUtils;
import com.cyverel.utils.FileLocatorDialog;
import com.cyverel.utils.FileUtils;
import com.cyverel.utils.ImageUtils;
import com.cyverel.utils.SvgPdfExporter;
import com.drew.metadata.Metadata;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.stage.Window;

import netscape.javascript.JSObject;

public class BookRenderer extends CanvasJSBridge {
    /**
     * Stands in for image data wherever no prepared crop is available, so the canvas still
     * receives a valid image source.
     */
    private static final String BLANK_PIXEL = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAAXNSR0IArs4c6QAAAA1JREFUGFdjYGBg+A8AAQQBAScLuN4AAAAASUVORK5CYII=";
    /**
     * Counted by loadAttempts in the load listener; the third consecutive failure stops any
     * further reloads.
     */
    private final int MAX_LOAD_ATTEMPTS = 3;
    private Book book;
    private ProjectController projectController;
    /**
     * Set by loadPage before the canvas is loaded, so bridgeSaveSVG stores the SVG under the page
     * that is currently on the canvas.
     */
    private BookPage currentPage = null;
    /**
     * Preprocessing iterates this list first, then loadPage removes from its front until it is
     * empty, which is the signal to build the PDF.
     */
    private List<BookPage> pages = null;
    /**
     * Keyed by the formatted crop string, so the same crop used on several pages is recorded once;
     * the key plus ".png" is also the crop's file name in imagesDir.
     */
    private Map<String,CropInfo> preprocessedMap = new HashMap<String,CropInfo>();
    private File imagesDir = null;
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Filled by bridgeSaveSVG in page order, and that order becomes the page order of the PDF.
     */
    private List<File> svgFiles = new ArrayList<File>();
    private boolean isHTMLLoaded = false;
    private int loadAttempts = 0;
    /**
     * Set only by cancel() and never cleared, so a cancelled renderer stays stopped.
     */
    private boolean cancel = false;
    private Consumer<File> onComplete = null;
    private Consumer<Exception> errorHandler = null;

    // The saved page JSON, or a blank white page when none has been saved yet.
    static String pageJSONOrBlank(String savedJSON) {
        // Null and whitespace-only saved JSON both fall back to the blank white page.
        if (savedJSON == null || savedJSON.isBlank()) return BLANK_PAGE_JSON;
        return savedJSON;
    }
    static final String BLANK_PAGE_JSON = "{\"backgroundColor\":\"#FFFFFF\",\"data\":{},\"objects\":[]}";

    public BookRenderer(
            Book book,
            ProjectController projectController,
            Consumer<Exception> errorHandler,
            WebEngine webEngine) {

        super(webEngine);
        this.book = book;
        this.projectController = projectController;
        this.errorHandler = errorHandler;
        pages = book.getPages();

        // The images folder sits under the project's high-res directory for this book, and its
        // parent directory receives the finished PDF.
        imagesDir = new File(PersistenceHandler.getHighResDirectory(this.projectController.getProject(),book),"images");
        if (!imagesDir.exists()) imagesDir.mkdirs();

        // The route is registered here and removed again in dispose, so every renderer that is
        // constructed needs a matching dispose.
        registerDefaultImageRoute(imagesDir);
    }

    public void renderBook(Consumer<File> onComplete) {
        this.onComplete = onComplete;

        // On the first call, preprocessing starts from the load listener once the HTML has loaded;
        // on later calls it is queued directly on the FX thread.
        if (!isHTMLLoaded) {
            loadHTML();
        } else {
            Platform.runLater(() -> {
                try {
                    preprocessCroppedScaledImages();
                } catch (IOException e) {
                    if (errorHandler != null) {
                        errorHandler.accept(e);
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Pre-render relocation + drift gate. Must run before {@link #renderBook}.
     *
     * <p>When {@code false}, a relocation was cancelled or a drift was found
     * (already reported via the error handler) and the caller should abort.
     */
    public boolean validateBookFiles(FileLocatorDialog fileLocatorDialog, Window owner) {
        // A false result from relocation means the user cancelled the locate dialog, so no drift
        // check runs.
        if (!relocateMissingFiles(fileLocatorDialog, owner)) return false;

        // Anti-drift: images placed on the book that were edited after being
        // added block the render. The dialog above only locates missing files.
        List<ImageData> drifted = CropDriftDetector.findCroppedImages(book, projectController.getImageDataList());
        if (!drifted.isEmpty()) {
            if (errorHandler != null) {
                errorHandler.accept(new PhotosEditedException(photosEditedMessage(drifted)));
            }
            return false;
        }

        return true;
    }

    private static String photosEditedMessage(List<ImageData> drifted) {
        String intro = (drifted.size() == 1)
                ? "A photo was edited on disk after you added it to your book, so it can't be ordered as designed. Please re-add it and try again."
                : "Some photos were edited on disk after you added them to your book, so they can't be ordered as designed. Please re-add the affected photos and try again.";
        StringBuilder sb = new StringBuilder(intro).append("\n\n");
        // With five drifted photos, three names are listed, each followed by a newline, then
        // "..."; with two, the two names are separated by one newline and nothing follows.
        int shown = Math.min(3, drifted.size());
        for (int i = 0; i < shown; i++) {
            sb.append(drifted.get(i).getName());
            // A newline goes after every shown name except the last one, unless the ellipsis will
            // follow it.
            if (i < shown - 1 || drifted.size() > 3) {
                sb.append("\n");
            }
        }
        if (drifted.size() > 3) {
            sb.append("...");
        }
        return sb.toString();
    }

    /**
     * Check all of the images that have been added to the book have not been moved since being added to the book.
     * If files are missing, try to relocate them.
     * @return false if the user cancelled locating the missing files
     * @see FileLocatorDialog
     */
    private boolean relocateMissingFiles(FileLocatorDialog fileLocatorDialog, Window owner) {
        List<File> missingImages = new ArrayList<File>();
        Map<File,ImageData> missingImageMap = new HashMap<File,ImageData>();
        ImageDataList imageDataList = projectController.getImageDataList();

        for (BookPage page : book.getPages()) {
            for (String id : page.getImageDataIds()) {
                // Every image id on a page is expected to resolve to an entry in the project's
                // image list.
                ImageData imageData = imageDataList.getImageData(id);
                File imageFile = new File(imageData.getPath());

                if (!imageFile.exists()) {
                    missingImages.add(imageFile);
                    missingImageMap.put(imageFile, imageData);
                }
            }
        }

        if (missingImages.size() == 0) {
            return true;
        }

        // prompt user to locate files
        Map<File,File> updatedFiles = fileLocatorDialog.validateAndLocateFiles(missingImages,null,owner)
                .getFoundFiles();

        // A null map means the dialog was cancelled; an empty map lets the render continue even
        // though the files are still missing.
        if (updatedFiles == null) {
            return false;
        }

        if (updatedFiles.size() == 0) {
            return true;
        }

        // update imagedata with the relocated directory
        imageDataList.setNotifyListeners(false);
        for (File file : updatedFiles.keySet()) {
            ImageData imageData = missingImageMap.get(file);
            // Only files that this scan recorded as missing are updated; any other keys in the
            // dialog's result are ignored.
            if (imageData!=null) {
                imageData.setPath(updatedFiles.get(file).getAbsolutePath());
            }
        }
        imageDataList.setNotifyListeners(true);
        PersistenceHandler.saveImageDataList(projectController.getProject(), imageDataList);

        return true;
    }

    /**
     * Removes the whole high-res directory for this book, which holds the images folder and is
     * where the PDF is written.
     */
    public void cleanUpFiles() {
        File highResDir = PersistenceHandler.getHighResDirectory(projectController.getProject(),book);
        FileUtils.deleteDirectory(highResDir);
    }

    private void loadHTML() {
        if (isHTMLLoaded) {
            return;
        }

        // Detect when the page has finished loading
        webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            // A load that succeeds while the renderer is disposing is ignored, so no bridge is
            // exposed and no preprocessing starts.
            if (newState == Worker.State.SUCCEEDED && !this.isDisposing()) {
                isHTMLLoaded = true;
                loadAttempts = 0;

                // Expose this Java object to JavaScript
                JSObject window = (JSObject) webEngine.executeScript("window");
                // From this point the page script can call the public methods of this object, such
                // as bridgeProcessSvg and getCroppedScaledImage.
                window.setMember("javaBridge", this);

                Platform.runLater(() -> {
                    try {
                        preprocessCroppedScaledImages();
                    } catch (IOException e) {
                        if (errorHandler != null) {
                            errorHandler.accept(e);
                        } else {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (newState == Worker.State.FAILED) {
                // Failures one and two each queue a reload after a one-second sleep on the FX
                // thread; the third failure only logs, so neither onComplete nor the error handler
                // is called.
                loadAttempts++;
                System.out.println("BookRenderer: WebView load failed, attempt " + loadAttempts + "/" + MAX_LOAD_ATTEMPTS);
                if (loadAttempts < MAX_LOAD_ATTEMPTS) {
                    Platform.runLater(() -> {
                        // small backoff
                        try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                        String path = "book/index.html";
                        webEngine.load(ApplicationController.localWebServer.buildURL(path));
                    });
                } else {
                    System.out.println("BookRenderer: Maximum load attempts reached, aborting.");
                }
            }
        });
        String path = "book/index.html";
        webEngine.load(ApplicationController.localWebServer.buildURL(path));
    }

    public void preprocessCroppedScaledImages() throws IOException {
        // The script is switched into render mode before any page JSON is handed to it.
        this.callJS("setAppMode",MODE.RENDER.toString());

        // Collect unique crops for all pages via bridged JS helper
        for (BookPage page : pages) {
            if (cancel) return;

            String json = pageJSONOrBlank(PersistenceHandler.loadBookPageJSON(projectController.getProject(), book, page));
            // The script returns a JSON array with one object per placed image, holding imageId,
            // width and the four crop percentages.
            String paramsJson = (String) this.callJS("preprocessImagesForRender", json);
            // A null result raises an error unless the run was cancelled or is being disposed, in
            // which case the method returns without rendering.
            if(paramsJson == null) {
                if (!cancel && !isDisposing()) {
                    throw new IOException("Render preprocessing failed for book page " + page.getId()
                            + " (preprocessImagesForRender returned no data).");
                }
                return;
            }

            try {
                JsonNode paramsArray = mapper.readTree(paramsJson);
                for (JsonNode p : paramsArray) {
                    String imageId = p.get("imageId").asText();
                    int width = p.get("width").asInt();
                    double cropXPct = p.get("cropXPct").asDouble();
                    double cropYPct = p.get("cropYPct").asDouble();
                    double cropWPct = p.get("cropWPct").asDouble();
                    double cropHPct = p.get("cropHPct").asDouble();

                    // For image id "a", width 800 and crops 0.1, 0.2, 0.5, 0.5, the key is
                    // "a-800-0.10000-0.20000-0.50000-0.50000"; getCroppedScaledImage builds the
                    // same format so that file names match.
                    String hash = String.format("%s-%d-%.5f-%.5f-%.5f-%.5f", imageId, width, cropXPct, cropYPct, cropWPct, cropHPct);

                    // When two pages use an identical crop, the entry from the first page is kept.
                    if (!preprocessedMap.containsKey(hash)) {
                        CropInfo ci = new CropInfo(imageId,width,cropXPct,cropYPct,cropWPct,cropHPct);
                        preprocessedMap.put(hash, ci);
                    }
                }
            } catch (IOException e) {
                // Unparseable JSON is printed and ends preprocessing before the task is created,
                // so no page is loaded.
                e.printStackTrace();
                return;
            }
        }

        // Process the preprocessed images
        final Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                int ct = 1;
                for (String key : preprocessedMap.keySet()) {
                    // A cancel takes effect between images, and a crop that is in progress still
                    // completes.
                    if (cancel) return null;

                    CropInfo ci = preprocessedMap.get(key);
                    File imageFile = new File(imagesDir,key + ".png");

                    if (Launcher.IS_DEV_MODE) System.out.println("Preprocessed image " + ct++ + " of " + preprocessedMap.size() + ": " + key);

                    // Crop files that already exist, for example from an earlier run that was not
                    // cleaned up, are reused without processing.
                    if (!imageFile.exists()) {
                        ImageData imageData = projectController.getImageDataList().getImageData(ci.id);
                        // Render rotated from the original file. Use the stored EXIF baseline
                        // when set, else derive the user rotation from the file's EXIF here.
                        double userRotation;
                        // Example of the fallback branch: a stored rotation of 90 with an EXIF
                        // rotation of 90 gives a user rotation of 0, and a file without metadata
                        // counts as an EXIF rotation of 0.
                        if (imageData.isExifBaselineSet()) {
                            userRotation = imageData.getRenderRotation();
                        } else {
                            Metadata metadata = ExifUtils.extractMetadata(imageData.getPath());
                            double exifRotation = (metadata == null) ? 0d : ExifUtils.getImageRotation(metadata);
                            userRotation = imageData.getRotation() - exifRotation;
                        }
                        ImageUtils.cropRotateScaleWithImageMagick(
                                new File(imageData.getPath()),
                                userRotation,
                                ci.cropX, ci.cropY, ci.cropW, ci.cropH,
                                ci.width, imageFile);
                    }
                }

                // Once preprocessing is done, start loading the book pages
                Platform.runLater(()->loadPage());
                return null;
            }
        };

        // When any crop fails, the error is reported and loadPage is never scheduled.
        task.setOnFailed(e -> reportError(task.getException()));

        new Thread(task).start();
    }

    private void reportError(Throwable t) {
        if (errorHandler != null) {
            // Throwables that are not Exceptions are wrapped so the handler always receives an
            // Exception.
            errorHandler.accept(t instanceof Exception ? (Exception) t : new Exception(t));
        } else if (t != null) {
            t.printStackTrace();
        }
    }

    public void cancel() {
        this.cancel = true;
        // The list is copied before the loop so that the deletions walk a stable snapshot.
        List<File> files = new ArrayList<>(svgFiles);    // Copy list
        for (File file : files) {
            if (file.exists()) file.delete();
        }
        this.dispose();
    }

    public void loadPage() {
        if (cancel) return;

        if (pages.size() > 0) {
            try {
                // Removing the head both picks the next page and shrinks the list toward the empty
                // case that triggers the PDF.
                currentPage = pages.remove(0);
                String json = pageJSONOrBlank(PersistenceHandler.loadBookPageJSON(projectController.getProject(), book, currentPage));
                // The script loads the canvas and then calls back bridgeProcessSvg by the name
                // given here.
                this.callJS("loadCanvas",json,150,"bridgeProcessSvg");
            } catch (IOException e) {
                if (errorHandler != null) {
                    errorHandler.accept(e);
                } else {
                    e.printStackTrace();
                }
            }
        } else {
            // no pages left in book, so render pdf
            renderPdf();
        }
    }

    private void renderPdf() {
        final Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    // The PDF is named after the book id and placed next to the images folder.
                    File pdf = new File(imagesDir.getParentFile(), book.getId() + ".pdf");
                    SvgPdfExporter.exportSvgListToPdf(svgFiles, pdf);

                    // onComplete runs on this background thread, not on the FX thread.
                    if (onComplete != null) onComplete.accept(pdf);
                }catch(Throwable t){
                    reportError(t);
                }finally{
                    // Dispose is queued on the FX thread whether the export succeeded or failed.
                    Platform.runLater(()->{dispose();});
                }
                return null;
            }
        };

        new Thread(task).start();
    }

    /**
     * Bridge exposed to the renderer's JavaScript as "javaBridge" on the window object.
     * Called from JavaScript to process the fabric.js SVG prior to saving.
     */
    public void bridgeProcessSvg() {
        if (cancel) return;
        // Asks the script to save the page as SVG and names bridgePageComplete as its callback,
        // which moves on to the next page.
        this.callJS("saveToEmbeddedSVG",300,"bridgePageComplete");
    }

    /**
     * Each page runs the cycle loadPage, bridgeProcessSvg, bridgePageComplete and back to loadPage
     * until no pages remain.
     */
    public void bridgePageComplete() {
        loadPage();
    }

    /**
     * Bridge exposed to the renderer's JavaScript as "javaBridge" on the window object.
     * Called from JavaScript to save a fabric.js SVG string for the current page.
     */
    public void bridgeSaveSVG(String svg) {
        // The SVG is saved under currentPage, so it belongs to whichever page loadPage loaded
        // last.
        File svgFile = PersistenceHandler.saveBookPageSVG(projectController.getProject(), book, currentPage, svg);
        svgFiles.add(svgFile);
    }

    // Rendering uses the preprocessed crops; this only returns a blank placeholder pixel.
    public String getImageData(String id,int size) {
        return BLANK_PIXEL;
    }

    public String getCroppedScaledImage(String id, int finalWidth,
                                        double cropX, double cropY, double cropW, double cropH) {
        // Formatted exactly as in preprocessing, so the file written there is found here.
        String hash = String.format("%s-%d-%.5f-%.5f-%.5f-%.5f", id, finalWidth, cropX, cropY, cropW, cropH);
        File imageFile = new File(imagesDir, hash + ".png");
        if (imageFile.exists()) {
            return ImageUtils.encodeImageToBase64(imageFile.getAbsolutePath());
        }
        // A missing crop is logged and replaced by the blank pixel instead of failing the page.
        System.err.println("[BookRenderer] getCroppedScaledImage: file not found: " + imageFile.getAbsolutePath());
        return BLANK_PIXEL;
    }

    public void registerDefaultImageRoute(File imagesDir) {
        // Serve preprocessed crop files from disk for the render pipeline,
        // streaming them instead of encoding them as base64 data URLs.
        ApplicationController.localWebServer.registerRoute("/book/" + book.getId()+"/images/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the text after the last slash or backslash is kept, so every request resolves
            // to a file directly inside imagesDir.
            String fileName = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
            File requestedImage = new File(imagesDir, fileName);

            if (!requestedImage.exists()) {
                System.err.println("[BookRenderer] 404 — file not found: " + requestedImage.getAbsolutePath());
                byte[] body = "404 Not Found".getBytes();
                exchange.sendResponseHeaders(404, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
                return;
            }

            // probeContentType can return null, so the type then falls back to one chosen by file
            // extension.
            String mimeType = Files.probeContentType(requestedImage.toPath());
            if (mimeType == null) {
                if      (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) mimeType = "image/jpeg";
                else if (fileName.endsWith(".png"))  mimeType = "image/png";
                else if (fileName.endsWith(".gif"))  mimeType = "image/gif";
                else                                 mimeType = "application/octet-stream";
            }

            exchange.getResponseHeaders().add("Content-Type", mimeType);
            exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            // Crop files can be rewritten between runs, so responses are marked no-store to keep
            // them out of the cache.
            exchange.getResponseHeaders().add("Cache-Control", "no-store");
            // The length sent in the header is the file's size on disk, followed by the body
            // streamed in 4 KB chunks.
            exchange.sendResponseHeaders(200, requestedImage.length());

            try (OutputStream os = exchange.getResponseBody();
                 FileInputStream fis = new FileInputStream(requestedImage)) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = fis.read(buf)) > 0) {
                    os.write(buf, 0, len);
                }
            }
        });
    }

    @Override
    public void dispose() {
        // The route string must match the one built in registerDefaultImageRoute, or the route
        // stays registered.
        ApplicationController.localWebServer.unregisterRoute("/book/"+book.getId()+"/images/");
        super.dispose();
    }

    /**
     * Holds one distinct crop: the image id, the target width in pixels and the four crop
     * percentages from the script, later passed to the ImageMagick crop.
     */
    private class CropInfo {
        String id;
        int width;
        double cropX;
        double cropY;
        double cropW;
        double cropH;
        public CropInfo(String id,int width,double cropX,double cropY,double cropW,double cropH) {
            this.id = id;
            this.width = width;
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropW = cropW;
            this.cropH = cropH;
        }
    }
}
