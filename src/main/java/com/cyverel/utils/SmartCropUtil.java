/*
 * Finds a crop region for an image by running a smart-crop script in a hidden JavaFX WebView and
 * handing the result back to Java. Each request gets a Tracker, keyed by a random id in a shared
 * map. A task sends the image as Base64, plus that id, to the page's performCrop function. The
 * page calls onCropCompleted with JSON and the same id, which is turned into a crop rectangle
 * given as fractions of the image and passed to the listener. Requests made before the page has
 * loaded wait in a queue that is drained once loading succeeds.
 */
package com.cyverel.utils;

import com.cyverel.components.js.JSBridge;
import com.cyverel.models.ImageData;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class SmartCropUtil extends JSBridge {
	/**
	 * Created on the FX thread inside preloadTools; it is still null when instance is constructed,
	 * because static fields are initialized in order before the static block runs.
	 */
	private static WebEngine engine;
	/**
	 * Written on the FX thread and by JavaScript, but read by whichever thread calls
	 * executeSmartCrop, hence volatile.
	 */
	private static volatile boolean jsReady = false;
	private static final SmartCropUtil instance = new SmartCropUtil();
	/**
	 * Pending requests by tracker id; an entry is removed when its result arrives or when its
	 * image fails to encode.
	 */
	private static final Map<String, Tracker> trackers = new HashMap<>();
	/**
	 * Crop tasks submitted while jsReady is false, held until the page finishes loading.
	 */
	private static final Queue<Runnable> requestQueue = new ConcurrentLinkedQueue<>();

	static {
		preloadTools();
	}

	private SmartCropUtil() {
		super(engine);
	}

	public static void preloadTools() {
		javafx.application.Platform.runLater(() -> {
			// Repeated calls are no-ops once an engine exists.
			if (engine != null) return;

			WebView webView = new WebView();
			engine = webView.getEngine();
			// Give this engine its own user data directory.
			WebEngineUtils.isolateUserDataDirectory(engine, "smart-crop-webview-");
			engine.setJavaScriptEnabled(true);
			engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
				if (newState == Worker.State.SUCCEEDED) {
					// The bridge is being torn down: don't expose
					// window.javaBridge, don't call init(), don't flip
					// jsReady and don't drain the request queue.
					if (instance.isDisposing()) return;
					JSObject window = (JSObject) engine.executeScript("window");
					// The page reaches onCropCompleted and setJSReady through this member, so it
					// must be set before init runs or any request is sent.
					window.setMember("javaBridge", instance);
					instance.callJS("init");
					jsReady = true;
					processPendingRequests();
				}
			});
			// The constructor received a null engine, so the real one is attached here before any
			// callJS can run.
			instance.setWebEngine(engine);
			URI htmlUrl = Resources.getResourceURI("html/utils/smartcrop/index.html");
			engine.load(htmlUrl.toString());
		});
	}

	private static void processPendingRequests() {
		Runnable request;
		// Each task is re-posted rather than run inline, so it runs after this load callback
		// returns; the order of the queue is kept.
		while ((request = requestQueue.poll()) != null) {
			javafx.application.Platform.runLater(request);
		}
	}
	
	// This method is called from JavaScript to notify that the tool is ready
	public void setJSReady(boolean state) {
		// A false value here makes later requests queue again, since executeSmartCrop checks this
		// flag.
		instance.jsReady = state;
	}

	public void onCropCompleted(String resultJson, String id) {
		// Removing the entry means a second callback with the same id reaches the null branch and
		// is ignored.
		Tracker tracker = trackers.remove(id);

		if (tracker == null) {
			System.err.println("No tracker found for ID: " + id);
			return;
		}

		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// The default ObjectMapper rejects properties that CropResult does not declare. Any
			// extra field in the JSON therefore ends in the catch block, and the listener is not
			// called.
			CropResult cropResult = objectMapper.readValue(resultJson, CropResult.class);
			Rectangle2D rect = getRect(tracker.imageHandler, cropResult.getTopCrop());

			if (tracker.onComplete != null) {
				tracker.onComplete.smartCropCompleted(tracker.image, rect);
			}

		} catch (IOException e) {
			System.err.println("Failed to parse crop result for image " + id);
			e.printStackTrace();
		}
	}

	/**
	 * Converts the top crop from pixels to fractions of the image size.
	 *
	 * @return the crop rectangle relative to the image dimensions.
	 */
	private Rectangle2D.Double getRect(ImageHandler handler, TopCrop topCrop) {
		// These are the dimensions of the file that was encoded, so the fractions match what the
		// script saw. Example: an 800x600 image with a crop at x=100, y=150, 400x300 gives (0.125,
		// 0.25, 0.5, 0.5).
		double w = handler.getWidth();
		double h = handler.getHeight();

		return new Rectangle2D.Double(topCrop.getX() / w, topCrop.getY() / h, topCrop.getWidth() / w, topCrop.getHeight() / h);
	}

	public void getSmartCrop(ImageData image, File proxyDirectory, SmartCropListener onComplete) {
		// A size of -1 selects the performCrop call that has no target size.
		getSmartCrop(image, -1, -1, proxyDirectory, onComplete);
	}

	public void getSmartCrop(ImageData image, int width, int height, File proxyDirectory, SmartCropListener onComplete) {
		Tracker tracker = new Tracker();
		tracker.image = image;
		tracker.imageHandler = new ImageDataHandler(image, proxyDirectory);
		tracker.onComplete = onComplete;
		// The tracker is registered before the task is built, so the JavaScript callback can
		// always find it.
		trackers.put(tracker.trackerId, tracker);

		executeSmartCrop(tracker, width, height);
	}

	/**
	 * No ImageData is set on this tracker, so the listener receives null as its result argument.
	 */
	public void getSmartCrop(String imagePath, int width, int height, SmartCropListener onComplete) {
		Tracker tracker = new Tracker();
		tracker.imageHandler = new ImageFileHandler(imagePath);
		tracker.onComplete = onComplete;
		trackers.put(tracker.trackerId, tracker);

		executeSmartCrop(tracker, width, height);
	}

	private synchronized void executeSmartCrop(Tracker tracker, int width, int height) {
		Runnable cropTask = () -> {
			// The image is encoded inside the task, so the work happens on the FX thread when the
			// task runs, not on the caller's thread.
			String base64Image = ImageUtils.encodeImageToBase64(tracker.imageHandler.getImagePath());
			if (base64Image == null) {
				System.err.println("Failed to encode image: " + tracker.imageHandler.getImagePath());
				// On an encode failure the tracker is dropped and onComplete receives a null
				// crop focus.
				trackers.remove(tracker.trackerId);
				if (tracker.onComplete != null) {
					tracker.onComplete.smartCropCompleted(tracker.image, null);
				}
				return;
			}

			// Both dimensions must be positive; otherwise the script gets only the image and the
			// id.
			if (width > 0 && height > 0) {
				callJS("performCrop", base64Image, "" + width, "" + height, tracker.trackerId);
			} else {
				callJS("performCrop", base64Image, tracker.trackerId);
			}
		};

		if (!jsReady) {
			requestQueue.add(cropTask);
		} else {
			javafx.application.Platform.runLater(cropTask);
		}
	}

	public static void batch(List<ImageData> images, File proxyDir, SmartCropListener onComplete) {
		// The Batch constructor starts the first crop itself, so nothing else is needed.
		new Batch(images, proxyDir, onComplete);
	}

	// Source of the image to crop and its pixel dimensions.
	interface ImageHandler {
		String getImagePath();
		int getWidth();
		int getHeight();
	}

	static class ImageDataHandler implements ImageHandler {
		private ImageData imageData;
		private File imageFile;
		private SmartCropListener onComplete;
		private Dimension imgDim;
		
		public ImageDataHandler(ImageData imageData, File proxyDir) {
			this.imageData = imageData;
			// Points at the small proxy in proxyDir, not at the original image.
			this.imageFile = new File(proxyDir, ImageUtils.getProxyName(imageData, ImageData.PROXY_SMALL_SIZE));
			// The dimensions are read once, here; getRect later divides by them.
			this.imgDim = ImageUtils.getImageDimensionsWithFallback(imageFile);
		}

		public ImageData getImageData() {
			return imageData;
		}

		@Override
		public String getImagePath() {
			return imageFile.getAbsolutePath();
		}

		public SmartCropListener getOnComplete() {
			return onComplete;
		}

		@Override
		public int getWidth() {
			return imgDim.width;
		}

		@Override
		public int getHeight() {
			return imgDim.height;
		}
	}

	static class ImageFileHandler implements ImageHandler {
		private String imagePath;
		private Dimension imgDim;
		
		public ImageFileHandler(String imagePath) {
			this.imagePath = imagePath;
			// The size is taken from the same path that is later encoded.
			this.imgDim = ImageUtils.getImageDimensionsWithFallback(new File(imagePath));
		}

		@Override
		public String getImagePath() {
			return imagePath;
		}

		@Override
		public int getWidth() {
			return imgDim.width;
		}

		@Override
		public int getHeight() {
			return imgDim.height;
		}
	}
	public interface SmartCropListener {
		public void smartCropCompleted(ImageData result, Rectangle2D cropFocus);
	}
	
	static class Tracker {
		/**
		 * The id is sent with the image and returned by the script, which is how results find
		 * their request.
		 */
		String trackerId = UUID.randomUUID().toString();
		
		ImageData image;
		ImageHandler imageHandler;
		SmartCropListener onComplete;
	}

	/**
	 * Crops a list one image at a time, in list order. processNext runs only from the constructor
	 * and from each completion, so the next image starts only after the previous result has been
	 * delivered. For an empty list nothing is started and the listener is never called.
	 */
	static class Batch implements SmartCropListener {
		private List<ImageData> images;
		private List<ImageData> completed = new ArrayList<>();
		private File proxyDir;
		public int counter = 0;
		private int total = 0;
		private SmartCropListener onComplete;

		public Batch(List<ImageData> images, File proxyDir, SmartCropListener onComplete) {
			this.images = images;
			this.onComplete = onComplete;
			this.proxyDir = proxyDir;
			this.total = images.size();

			processNext();
		}

		private void processNext() {
			if (counter < total) {
				ImageData image = images.get(counter++);
				instance.getSmartCrop(image, -1, -1, proxyDir, this);
			}
		}

		@Override
		public void smartCropCompleted(ImageData result, Rectangle2D cropFocus) {
			// Results are collected in the order their callbacks arrive.
			completed.add(result);
			if (onComplete != null) {
				onComplete.smartCropCompleted(result, cropFocus);
			}
			processNext();
		}

		public int getTotal() {
			return this.total;
		}
	}

	/**
	 * Target for Jackson binding. It relies on the no-argument constructor and setters, and on a
	 * topCrop object in the JSON.
	 */
	static class CropResult {
		private TopCrop topCrop;

		public CropResult() {

		}

		public TopCrop getTopCrop() {
			return topCrop;
		}

		public void setTopCrop(TopCrop topCrop) {
			this.topCrop = topCrop;
		}

		@Override
		public String toString() {
			return "CropResult{" +
					"topCrop=" + topCrop +
					'}';
		}
	}

	/**
	 * Pixel values relative to the encoded image; getRect divides them by that image's size.
	 */
	static class TopCrop {
		private int x;
		private int y;
		private int width;
		private int height;
		private Score score;

		public TopCrop() {

		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public Score getScore() {
			return score;
		}

		public void setScore(Score score) {
			this.score = score;
		}

		@Override
		public String toString() {
			return "TopCrop{" +
					"x=" + x +
					", y=" + y +
					", width=" + width +
					", height=" + height +
					", score=" + score +
					'}';
		}
	}

	/**
	 * Parsed along with the crop but not used by getRect; it appears only through toString.
	 */
	static class Score {
		private double detail;
		private double saturation;
		private double skin;
		private double boost;
		private double total;

		public Score() {

		}

		public double getDetail() {
			return detail;
		}

		public void setDetail(double detail) {
			this.detail = detail;
		}

		public double getSaturation() {
			return saturation;
		}

		public void setSaturation(double saturation) {
			this.saturation = saturation;
		}

		public double getSkin() {
			return skin;
		}

		public void setSkin(double skin) {
			this.skin = skin;
		}

		public double getBoost() {
			return boost;
		}

		public void setBoost(double boost) {
			this.boost = boost;
		}

		public double getTotal() {
			return total;
		}

		public void setTotal(double total) {
			this.total = total;
		}

		@Override
		public String toString() {
			return "Score{" +
					"detail=" + detail +
					", saturation=" + saturation +
					", skin=" + skin +
					", boost=" + boost +
					", total=" + total +
					'}';
		}
	}


}
