package com.cyverel.components.flippad;

import com.cyverel.components.js.JSBridge;
import com.cyverel.io.JsonUtils;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.FlipPad;
import com.cyverel.utils.FileUtils;
import com.cyverel.utils.ImageUtils;
import com.cyverel.utils.NotificationFactory;
import com.cyverel.utils.ProjectPathResolver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.web.WebView;
import javafx.util.Duration;

/**
 * Bridge between the cover page (flip-pad/index.html) and the FlipPad. Java sends the designs,
 * layout and cover pictures to the page; the page writes the designs back, reports the cover crop
 * and makes the print SVG of the whole cover.
 */
public class FlipPadJSBridge extends JSBridge {

    /** Told which cover page ("front" or "back") is now showing. */
    public interface CoverNavListener {
        void coverNavigated(String page);
    }

    /** Told when the page's photo crop mode opens or closes. */
    public interface CropDialogListener {
        void cropDialogChanged(boolean isOpen);
    }

    /** Cover pictures are stored no larger than this on their longest side. */
    private static final int MAX_IMAGE_SIDE = 3000;
    private static final String COVER_SVG_FILE_NAME = "flip-pad-cover.svg";

    private final FlipPad flipPad;
    private final ProjectPathResolver pathResolver;
    private final FlipPadCover cover;
    private boolean fullFrameLayout = false;
    private String currentPage = FlipPadCover.COVER_FRONT;
    private final List<Consumer<Boolean>> layoutListeners = new ArrayList<>();
    private final List<CoverNavListener> coverNavListeners = new ArrayList<>();
    private final List<CropDialogListener> cropDialogListeners = new ArrayList<>();

    public FlipPadJSBridge(WebView webView, FlipPad flipPad, ProjectPathResolver pathResolver, FlipPadCover cover) {
        super(webView.getEngine());
        this.flipPad = flipPad;
        this.pathResolver = pathResolver;
        this.cover = cover;
        try {
            fullFrameLayout = JsonUtils.parseIsFullFrameLayout(FileUtils.readFromFile(frontDesignFile())).orElse(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public FlipPadJSBridge(WebView webView, FlipPad flipPad, ProjectPathResolver pathResolver) {
        this(webView, flipPad, pathResolver, null);
    }

    // ------------------------------------------------------------------
    // Java to JS
    // ------------------------------------------------------------------

    public void initCoverDesigner() throws IOException {
        callJS("initCover", coverData());
    }

    public boolean isFullFrameLayout() {
        return fullFrameLayout;
    }

    public void setFullFrameLayout() {
        fullFrameLayout = true;
        callJS("setLayout", true);
    }

    public void setBorderedLayout() {
        fullFrameLayout = false;
        callJS("setLayout", false);
    }

    public void navigateCover(String page) {
        currentPage = page;
        callJS("navigate", page);
        coverNavListeners.forEach(l -> l.coverNavigated(page));
    }

    /**
     * Stores the image as the cover photo on the front page or as the logo on the back page and
     * shows it. A new cover photo starts with a centred full-frame crop.
     */
    public void handleImageDropped(File file) throws IOException {
        boolean logo = FlipPadCover.COVER_BACK.equals(currentPage);
        BufferedImage image = fitInside(ImageUtils.loadImage(file), MAX_IMAGE_SIDE);
        File stored = new File(productDirectory(),
                logo ? FlipPad.FLIP_PAD_COVER_LOGO_FILE_NAME : FlipPad.FLIP_PAD_COVER_IMAGE_FILE_NAME);
        if (!ImageUtils.saveImage(image, stored)) {
            throw new IOException("Could not save " + stored);
        }
        if (logo) {
            callJS("setLogo", ImageUtils.encodeImageToBase64(stored.getAbsolutePath()));
        } else {
            flipPad.setCoverCrop(ImageUtils.getDefaultCropRect(FlipPad.FLIP_PAD_FULL_FRAME_COVER_ASPECT, image, 0));
            callJS("setCoverImage", ImageUtils.encodeImageToBase64(stored.getAbsolutePath()), coverCrop());
        }
    }

    /**
     * Has the page build the cover SVG (4.25 x 8.5 in) from the saved designs and pictures and
     * writes it to the product directory.
     */
    public void renderSVG(Consumer<File> onSvgFile, Consumer<Exception> onError) {
        try {
            callJS("renderSVG", coverData());
        } catch (IOException e) {
            onError.accept(e);
            return;
        }
        // The engine holds this bridge only weakly, so the result is polled for instead of being
        // called back; the running timeline keeps the bridge and its page alive. It gives up after
        // two minutes, leaving the timeout to the caller.
        Timeline[] poll = new Timeline[1];
        poll[0] = new Timeline(new KeyFrame(Duration.millis(250), e -> {
            if (isDisposing()) {
                poll[0].stop();
                return;
            }
            Object error = webEngine.executeScript("svgError");
            Object svg = webEngine.executeScript("svgResult");
            if (error == null && svg == null) return;
            poll[0].stop();
            if (error != null) {
                onError.accept(new Exception("Cover SVG failed: " + error));
                return;
            }
            File file = new File(productDirectory(), COVER_SVG_FILE_NAME);
            try {
                Files.writeString(file.toPath(), (String) svg);
                onSvgFile.accept(file);
            } catch (IOException ex) {
                onError.accept(ex);
            }
        }));
        poll[0].setCycleCount(480);
        poll[0].play();
    }

    public void addLayoutListener(Consumer<Boolean> listener) {
        layoutListeners.add(listener);
    }

    public void addCoverNavListener(CoverNavListener listener) {
        coverNavListeners.add(listener);
    }

    public void addCropDialogListener(CropDialogListener listener) {
        cropDialogListeners.add(listener);
    }

    // ------------------------------------------------------------------
    // JS to Java
    // ------------------------------------------------------------------

    /** Saves the page's design ("front" or "back") to its design file; a failed write is shown to the user. */
    public void designUpdated(String page, String json) {
        try {
            Files.writeString((FlipPadCover.COVER_BACK.equals(page) ? backDesignFile() : frontDesignFile()).toPath(), json);
        } catch (IOException e) {
            e.printStackTrace();
            // Shown after the page's call returns, so the alert does not wait inside it.
            Platform.runLater(() -> NotificationFactory.builder()
                    .type(Alert.AlertType.ERROR)
                    .title("Cover design not saved")
                    .message("The " + page + " cover design could not be saved: " + e.getMessage())
                    .show());
        }
    }

    public void layoutChanged(boolean isFullFrame) {
        fullFrameLayout = isFullFrame;
        layoutListeners.forEach(l -> l.accept(isFullFrame));
    }

    /** The crop as a JSON array [x, y, width, height] of fractions of the cover photo. */
    public void coverCropChanged(String json) {
        try {
            double[] c = objectMapper.readValue(json, double[].class);
            flipPad.setCoverCrop(new Rectangle2D.Double(c[0], c[1], c[2], c[3]));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void cropDialogChanged(boolean isOpen) {
        if (cover != null) {
            cover.setCropDialogModal(isOpen);
        }
        cropDialogListeners.forEach(l -> l.cropDialogChanged(isOpen));
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private Map<String, Object> coverData() throws IOException {
        File coverImage = new File(productDirectory(), FlipPad.FLIP_PAD_COVER_IMAGE_FILE_NAME);
        File logo = new File(productDirectory(), FlipPad.FLIP_PAD_COVER_LOGO_FILE_NAME);
        Map<String, Object> data = new HashMap<>();
        data.put("front", readIfExists(frontDesignFile()));
        data.put("back", readIfExists(backDesignFile()));
        data.put("fullFrame", fullFrameLayout);
        data.put("page", currentPage);
        data.put("cover", coverImage.exists() ? ImageUtils.encodeImageToBase64(coverImage.getAbsolutePath()) : null);
        data.put("crop", coverCrop());
        data.put("logo", logo.exists() ? ImageUtils.encodeImageToBase64(logo.getAbsolutePath()) : null);
        return data;
    }

    private double[] coverCrop() {
        Rectangle2D c = flipPad.getCoverCrop();
        return c == null ? null : new double[] {c.getX(), c.getY(), c.getWidth(), c.getHeight()};
    }

    private static String readIfExists(File file) throws IOException {
        return file.exists() ? FileUtils.readFromFile(file) : null;
    }

    private File frontDesignFile() {
        return new File(pathResolver.getFlipPadCoverFrontDesignPath(flipPad));
    }

    private File backDesignFile() {
        return new File(pathResolver.getFlipPadCoverBackDesignPath(flipPad));
    }

    private File productDirectory() {
        return PersistenceHandler.getProductDirectory(pathResolver.getProject(), flipPad);
    }

    private static BufferedImage fitInside(BufferedImage src, int maxSide) {
        double scale = Math.min(1.0, (double) maxSide / Math.max(src.getWidth(), src.getHeight()));
        BufferedImage out = new BufferedImage((int) Math.round(src.getWidth() * scale),
                (int) Math.round(src.getHeight() * scale), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(src, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }
}
