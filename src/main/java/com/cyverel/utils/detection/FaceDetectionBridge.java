package com.cyverel.utils.detection;

import com.cyverel.components.js.JSBridge;
import com.cyverel.utils.FaceDetectionService;

import java.util.concurrent.CompletableFuture;

import javafx.scene.web.WebEngine;

/**
 * The face-detection page's window.enigma: it calls onReady() once its detector has loaded, and
 * onDetectionResult(json) with {"requestId":N,"faces":[{x,y,width,height},...]} for each
 * detectFaceFromUrl request.
 */
public class FaceDetectionBridge extends JSBridge {

    private final CompletableFuture<Void> ready;
    private final FaceDetectionService service;

    public FaceDetectionBridge(WebEngine webEngine, CompletableFuture<Void> ready, FaceDetectionService service) {
        super(webEngine);
        this.ready = ready;
        this.service = service;
    }

    /**
     * The page calls these methods by name, so renaming them breaks the page.
     */
    public void onReady() {
        // Only the first call completes the future; later calls change nothing.
        ready.complete(null);
    }

    public void onDetectionResult(String json) {
        // The JSON is passed on unparsed.
        service.completeJsRequest(json);
    }
}
