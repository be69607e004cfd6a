package com.cyverel.utils.detection;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * FaceDetector on a one-stage cascade written here in OpenCV's XML format: its single feature
 * fires on a dark-left / bright-right edge, so in a picture of one white block on black the
 * detector must find the block's left edge, its right edge when mirrored, and honour minNeighbors.
 */
public final class FaceDetectorTests {

    private static int passed = 0;
    private static int failed = 0;

    /** 6x6 window; feature = 2 x right half - whole window; leaf 1 (stage passes) when above 0.5 sigma. */
    private static final String CASCADE = "<?xml version=\"1.0\"?><opencv_storage>"
            + "<cascade type_id=\"opencv-cascade-classifier\"><stageType>BOOST</stageType><featureType>HAAR</featureType>"
            + "<height>6</height><width>6</width><stageNum>1</stageNum><stages><_><maxWeakCount>1</maxWeakCount>"
            + "<stageThreshold>0.5</stageThreshold><weakClassifiers><_><internalNodes>0 -1 0 0.5</internalNodes>"
            + "<leafValues>0. 1.</leafValues></_></weakClassifiers></_></stages>"
            + "<features><_><rects><_>0 0 6 6 -1.</_><_>3 0 3 6 2.</_></rects></_></features></cascade></opencv_storage>";

    public static void main(String[] args) {
        try {
            // With rect weights of -1 on the whole 6x6 window and 2 on its right half, the feature
            // is the right-half sum minus the left-half sum. Black on the left and white on the
            // right gives 2*18 - 36 + 18 = 18 white-pixel units. It is positive only on a
            // dark-to-bright edge.
            FaceDetector detector = FaceDetector.create(new ByteArrayInputStream(CASCADE.getBytes(StandardCharsets.UTF_8)));
            // 90x90 black picture, white block x 45..59, y 30..59
            BufferedImage img = new BufferedImage(90, 90, BufferedImage.TYPE_INT_RGB);
            // The block spans x 45..59 and y 30..59. Its left edge is at x 45, and the middle of
            // the edge is at y 45.
            for (int y = 30; y < 60; y++) for (int x = 45; x < 60; x++) img.setRGB(x, y, 0xFFFFFF);

            // The block's right edge runs bright-to-dark, so the feature is negative there and
            // never fires. The many windows along the left edge must merge into one box. The last
            // argument is minNeighbors.
            List<Rectangle> hits = detector.detect(FaceDetector.IntegralImage.fromRgb(img, false), 1f, 1.15f, 0.05f, 3);
            check("one box, centred on the block's left edge (45, 45)", hits.size() == 1
                    && Math.abs(hits.get(0).getCenterX() - 45) <= 4 && Math.abs(hits.get(0).getCenterY() - 45) <= 4);
            // Mirrored, the right edge at x 60 becomes the only dark-to-bright edge, at 90 - 60 =
            // 30.
            hits = detector.detect(FaceDetector.IntegralImage.fromRgb(img, true), 1f, 1.15f, 0.05f, 3);
            check("mirrored, one box on the mirrored right edge (90 - 60 = 30)", hits.size() == 1
                    && Math.abs(hits.get(0).getCenterX() - 30) <= 4);
            // No cluster can hold 100000 windows, so every cluster is dropped.
            check("clusters not above minNeighbors are dropped",
                    detector.detect(FaceDetector.IntegralImage.fromRgb(img, false), 1f, 1.15f, 0.05f, 100000).isEmpty());
        } catch (Throwable e) {
            e.printStackTrace();
            failed++;
        }
        System.out.println("FaceDetectorTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
