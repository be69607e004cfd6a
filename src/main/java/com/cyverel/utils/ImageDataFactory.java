/*
 * Builds ImageData models from file paths, fills them from EXIF metadata, optionally sorts them,
 * then hands the list to IMProxyGenerator, which calls back into Output once per image whose
 * proxies are ready. Output forwards each callback to an optional listener and runs two
 * face-detection passes. Haar runs on a low-priority pool, and images with no Haar face are queued
 * for a two-thread JS pass. The JS pass starts only once no Haar task is in flight. Shared atomic
 * counters track completions so that a summary is printed and the proxy directory unregistered
 * once every image is done. Callers must let the factory methods set the proxy directory before
 * proxy callbacks and call timeToGoHome after generation.
 */
package com.cyverel.utils;

import com.cyverel.Launcher;
import com.cyverel.models.ImageData;
import com.cyverel.models.image.ImageSortMethod;
import com.drew.metadata.Metadata;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

import javax.imageio.ImageIO;

public class ImageDataFactory {

	public interface ImageDataFactoryListener {
		void imageDataModelCreated(ImageData imageData);

		void imageDataProxyCreated(ImageData imageData);

		void imageDataFactoryCompleted(List<ImageData> images);
	}

	/**
	 * Leaves one processor for other work but never drops below one thread. For example, 8
	 * processors give 7 threads, and 1 processor gives max(1, 0) = 1.
	 */
	private static final int CORES = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

	/**
	 * The threads are daemon threads, so pending face detection does not keep the JVM alive on
	 * exit.
	 */
	private static final ExecutorService haarQueue = Executors.newFixedThreadPool(CORES, r -> {
		Thread t = new Thread(r);
		t.setPriority(Thread.MIN_PRIORITY);
		t.setName("Java-Face-Thread");
		t.setDaemon(true);
		return t;
	});

	private static final AtomicInteger jsThreadCounter = new AtomicInteger(1);

	/**
	 * The pool has exactly two threads, matching the two scheduleNextJsTask calls made when the
	 * Haar pass drains.
	 */
	private static final ExecutorService jsQueue = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r);
		t.setPriority(Thread.NORM_PRIORITY - 1);
		t.setName("JS-Face-Thread-" + jsThreadCounter.getAndIncrement());
		t.setDaemon(true);
		return t;
	});

	/**
	 * A path whose EXIF read fails is recorded in errorFiles but still becomes a model. Proxies
	 * are generated for the whole out.imageDatas list, not only for this call's paths.
	 * timeToGoHome runs even when generation throws, so listeners always get the completion
	 * callback.
	 */
	public static Output factory(List<String> imagePaths, File proxyDirectory, Output out) {
		out.currentProxyDirectory = proxyDirectory;
		for (String imagePath : imagePaths) {
			ImageData imageData = new ImageData(imagePath);

            // Add EXIF data
            try {
                addExifData(imageData, proxyDirectory);
            } catch (IOException e) {
                e.printStackTrace();
                out.errorFiles.add(imagePath);
            }

            out.imageDataModelCreated(imageData);
		}
		try {
			// The returned paths are images that failed even in the one-image-at-a-time fallback.
			List<String> errors = IMProxyGenerator.generateProxyImages(out.imageDatas, proxyDirectory, out);
			out.errorFiles.addAll(errors);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		out.timeToGoHome();
		return out;
	}

	/**
	 * Sorting happens after every model is created and before proxy generation, so proxy callbacks
	 * and Haar submissions follow the sorted order.
	 */
	public static Output factory(List<String> imagePaths, File proxyDirectory, Output out, ImageSortMethod sortMethod) {
		out.currentProxyDirectory = proxyDirectory;

        for (String imagePath : imagePaths) {
            ImageData imageData = new ImageData(imagePath);

            // Add EXIF data
            try {
                addExifData(imageData, proxyDirectory);
            } catch (IOException e) {
                e.printStackTrace();
                out.errorFiles.add(imagePath);
            }

            out.imageDataModelCreated(imageData);
        }

		if (sortMethod != null && out.imageDatas.size() > 1) {
			Comparator<ImageData> cmp = null;
			if (sortMethod == ImageSortMethod.DateTime) {
				// nullsLast applies to the key, so images with no capture date sort after all
				// dated ones.
				cmp = Comparator.comparing(ImageData::getDateCreated, Comparator.nullsLast(Comparator.naturalOrder()));
			} else if (sortMethod == ImageSortMethod.FileNameAsc) {
				cmp = Comparator.comparing(ImageData::getName, Comparator.nullsLast(Comparator.naturalOrder()));
			} else if (sortMethod == ImageSortMethod.FileNameDes) {
				// reversed() flips the whole comparator, nullsLast included, so in descending
				// order images with a null name come first.
				cmp = Comparator.comparing(ImageData::getName, Comparator.nullsLast(Comparator.naturalOrder()))
						.reversed();
			}
			if (cmp != null) {
				out.imageDatas.sort(cmp);
			}
		}
		try {
			List<String> errors = IMProxyGenerator.generateProxyImages(out.imageDatas, proxyDirectory, out);
			out.errorFiles.addAll(errors);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		out.timeToGoHome();
		return out;
	}

	/**
	 * Skips EXIF reading and imageDataModelCreated, so existingImages are not added to
	 * out.imageDatas. Only their proxy callbacks and face detection run.
	 */
	public static Output processExistingImages(List<ImageData> existingImages, File proxyDirectory, Output out) {
		out.currentProxyDirectory = proxyDirectory;

		try {
			List<String> errors = IMProxyGenerator.generateProxyImages(existingImages, proxyDirectory, out);
			out.errorFiles.addAll(errors);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		out.timeToGoHome();
		return out;
	}

	/**
	 * The file's modification time is always recorded. Every EXIF-derived field, including the
	 * baseline flag, is set only when metadata could be extracted.
	 */
	private static void addExifData(ImageData imageData, File proxyDirectory) throws IOException {
		imageData.setImportFileModified(new File(imageData.getPath()).lastModified());
		Metadata metadata = ExifUtils.extractMetadata(imageData.getPath());
		if (metadata != null) {
			imageData.setDateCreated(ExifUtils.getDateTimeOriginal(metadata));
			imageData.setRating(getInt(ExifUtils.getPhotoRating(metadata)));
			imageData.setDimension(ExifUtils.getImageDimensions(new File(imageData.getPath()), metadata));
			double exifRotation = ExifUtils.getImageRotation(metadata);
			imageData.setRotation(exifRotation);
			imageData.setExifRotationAtImport(exifRotation);
			imageData.setExifBaselineSet(true);
			imageData.setExifSwapsDimensionsAtImport(ExifUtils.exifSwapsDimensions(metadata));
		}
	}

	/**
	 * Returns -1 for any non-numeric rating. Integer.parseInt also throws NumberFormatException on
	 * null, so a missing rating gives -1 as well.
	 */
	private static int getInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Collects models, receives proxy callbacks and drives face detection. One instance's counters
	 * describe one factory run.
	 */
	public static class Output implements SmartCropUtil.SmartCropListener, ImageDataFactoryListener {
		// Dependencies
		private final FaceDetectionService faceDetectionService;

		// State tracking
		private final AtomicInteger inFlightHaarTasks = new AtomicInteger(0);

		// Data containers
		public File currentProxyDirectory;
		public boolean hasError = false;
		public List<ImageData> imageDatas = new ArrayList<>();
		public List<String> errorFiles = new ArrayList<>();
		public Thread cropFocusThread;
		public boolean smartCropComplete = false;

		// Internal logic trackers
		private ImageDataFactoryListener imageDataFactoryListener;
		/**
		 * Images in the order their proxy callbacks arrived. This list is what
		 * imageDataFactoryCompleted receives.
		 */
		private List<ImageData> hasProxy = new ArrayList<>();
		/**
		 * Registered lazily on the first proxy callback. The JS pass passes it to detectFacesJs,
		 * and cleanUp unregisters it.
		 */
		private String proxyKey;
		/**
		 * Volatile because pool threads read it while cancel may set it from another thread.
		 */
		private volatile boolean isCancelled = false;
		/**
		 * Images with no Haar face waiting for the JS pass. Haar threads fill the queue and JS
		 * threads drain it, hence a concurrent queue.
		 */
		private final ConcurrentLinkedQueue<ImageData> pendingJsImages = new ConcurrentLinkedQueue<>();
		public List<CompletableFuture<Void>> haarTasks = Collections.synchronizedList(new ArrayList<>());

		// Pipeline Metrics
		private final AtomicInteger totalProxies = new AtomicInteger(0);
		/**
		 * totalProxies counts proxy callbacks and completedProcessing counts markImageCompleted
		 * calls. The run is finished when they match after batchSubmitted is set.
		 */
		private final AtomicInteger completedProcessing = new AtomicInteger(0);

		private final AtomicInteger haarProcessed = new AtomicInteger(0);
		private final AtomicInteger haarFacesFound = new AtomicInteger(0);
		private final AtomicLong haarTotalTime = new AtomicLong(0);

		private final AtomicInteger jsProcessed = new AtomicInteger(0);
		private final AtomicInteger jsFacesFound = new AtomicInteger(0);
		private final AtomicLong jsTotalTime = new AtomicLong(0);

		private final AtomicInteger noFacesFound = new AtomicInteger(0);

		// Synchronization flag
		private volatile boolean batchSubmitted = false;
		/**
		 * Guards printSummary so that only one print happens when timeToGoHome and the last
		 * completion race.
		 */
		private final AtomicBoolean summaryPrinted = new AtomicBoolean(false);

		public Output(FaceDetectionService faceDetectionService) {
			this.faceDetectionService = faceDetectionService;
		}

		public void setImageDataFactoryListener(ImageDataFactoryListener imageDataFactoryListener) {
			this.imageDataFactoryListener = imageDataFactoryListener;
		}

		@Override
		public void imageDataModelCreated(ImageData imageData) {
			imageDatas.add(imageData);
			if (imageDataFactoryListener != null) {
				imageDataFactoryListener.imageDataModelCreated(imageData);
			}
		}

		@Override
		public void imageDataProxyCreated(ImageData imageData) {
			hasProxy.add(imageData);

			// Register proxy directory with face detection service if not already done
			if (proxyKey == null && faceDetectionService != null) {
				// Uses currentProxyDirectory, so the factory methods must assign it before
				// generation starts.
				proxyKey = faceDetectionService.registerProxyDirectory(currentProxyDirectory);
			}

			// inFlightHaarTasks is raised before the task is submitted, so a JS worker polled
			// meanwhile sees Haar as active and stands down.
			totalProxies.incrementAndGet();
			inFlightHaarTasks.incrementAndGet();

			CompletableFuture<Void> task = CompletableFuture.runAsync(() -> {
				boolean faceFound = false;
				long start = System.currentTimeMillis();

				try {
					// If the small proxy is missing, no Haar runs, faceFound stays false and the
					// image falls through to the JS queue.
					File smallProxy = ImageUtils.findProxyFile(imageData, ImageData.PROXY_SMALL_SIZE,
							currentProxyDirectory);

					if (smallProxy.exists()) {
						try {
							BufferedImage smallImg = ImageIO.read(smallProxy);
							if (smallImg != null && faceDetectionService != null) {

								// Pass the smallProxy file to the detection service
								List<Rectangle2D> faces = faceDetectionService.detectFacesHaar(smallImg, 1.0f, 1.15f,
										0.05f, 4, true, true, smallProxy);

								long duration = System.currentTimeMillis() - start;
								haarTotalTime.addAndGet(duration);
								haarProcessed.incrementAndGet();

								if (Launcher.IS_DEV_MODE) {
									System.out.println(
											String.format("Pass 1 (Haar) %d ms | Faces: %d | %s", duration,
													faces.size(), imageData.getName()));
								}

								if (!faces.isEmpty()) {
									// Model updates run on the JavaFX thread. Both setters run
									// while listener notification is switched off.
									Platform.runLater(() -> {
										imageData.setNotifyListeners(false);
										imageData.setFaceRects(faces);
										imageData.setNumberOfFaces(faces.size());
										imageData.setNotifyListeners(true);
									});
									faceFound = true;
									haarFacesFound.incrementAndGet();
								}
							}
						} catch (IOException e) {
							System.err.println("Failed to read proxy: " + smallProxy + " — " + e.getMessage());
						}
					}
				} finally {
					// Images without a Haar face are queued for the JS pass
					if (!faceFound && !isCancelled) {
						// This runs in finally, so an image whose Haar step threw is still either
						// queued for JS or marked completed, which keeps completedProcessing able
						// to reach totalProxies.
						pendingJsImages.add(imageData);
					} else {
						// Reached for images with a Haar face, or for any image after
						// cancellation. In the cancelled case markImageCompleted returns without
						// counting.
						markImageCompleted(imageData);
					}

					// Decrementing only after queueing ensures the task that brings the count to
					// zero also sees its own image in the queue.
					int remaining = inFlightHaarTasks.decrementAndGet();

					// If this was the last active Haar task, it's safe to schedule/wake up the JS
					// workers
					if (remaining == 0 && !isCancelled && !pendingJsImages.isEmpty()) {
						// Two submissions start both JS threads, and each then reschedules itself.
						// If proxies arrive slowly this point can be reached several times, once
						// for every time the Haar pool drains.
						scheduleNextJsTask();
						scheduleNextJsTask();
					}
				}
			}, haarQueue);

			haarTasks.add(task);

			if (imageDataFactoryListener != null) {
				imageDataFactoryListener.imageDataProxyCreated(imageData);
			}
		}

		private void scheduleNextJsTask() {
			jsQueue.submit(this::processNextJsImage);
		}

		private void processNextJsImage() {
			// Halt if Haar is active
			if (inFlightHaarTasks.get() > 0) {
				return;
			}

			// A null result means the other JS worker took the last image.
			ImageData data = pendingJsImages.poll();
			if (data == null) {
				return;
			}

			long start = System.currentTimeMillis();
			try {
				File jsProxy = ImageUtils.findProxyFile(data, ImageData.PROXY_SMALL_SIZE, currentProxyDirectory);

				// An image with no proxy file or no service is still marked completed but counted
				// in neither jsProcessed nor noFacesFound.
				if (jsProxy.exists() && faceDetectionService != null) {
					List<Rectangle2D> faces = faceDetectionService.detectFacesJs(jsProxy, proxyKey);

					long duration = System.currentTimeMillis() - start;
					jsTotalTime.addAndGet(duration);
					jsProcessed.incrementAndGet();

					if (!faces.isEmpty()) {
						Platform.runLater(() -> {
							data.setNotifyListeners(false);
							data.setFaceRects(faces);
							data.setNumberOfFaces(faces.size());
							data.setNotifyListeners(true);
						});
						jsFacesFound.incrementAndGet();
					} else {
						noFacesFound.incrementAndGet();
					}
				}
			} finally {
				// Completion is marked even if detectFacesJs throws, so the run can still reach
				// its total.
				markImageCompleted(data);

				// Self-scheduling loop: immediately grab next task to keep both JS
				// threads busy
				if (!pendingJsImages.isEmpty() && inFlightHaarTasks.get() == 0) {
					scheduleNextJsTask();
				}
			}
		}

		/**
		 * Example: with 3 proxies all finished before this call, each markImageCompleted saw
		 * batchSubmitted false and skipped the summary, so this check prints it instead. The
		 * listener receives hasProxy either way.
		 */
		public void timeToGoHome() {
			// Signal that all proxies have been generated.
			batchSubmitted = true;

			// If every image somehow finished before this was even called
			if (completedProcessing.get() == totalProxies.get() && totalProxies.get() > 0) {
				printSummary();
			}

			if (imageDataFactoryListener != null) {
				imageDataFactoryListener.imageDataFactoryCompleted(hasProxy);
			}
		}

		/**
		 * CompletableFuture.cancel does not interrupt a task that is already running. Such a Haar
		 * task finishes, and its finally sees isCancelled and skips queueing and counting.
		 */
		public void cancel() {
			isCancelled = true;
			pendingJsImages.clear();
			cleanUp();

			// Iterating a synchronizedList requires holding its lock so concurrent adds from
			// imageDataProxyCreated don't break the loop.
			synchronized (haarTasks) {
				for (CompletableFuture<Void> task : haarTasks) {
					if (!task.isDone()) {
						task.cancel(true);
					}
				}
			}
		}

		private void markImageCompleted(ImageData data) {
			// After cancellation no model updates happen and no counts change, so the summary and
			// cleanup below are not triggered.
			if (isCancelled)
				return;

			if (data != null) {
				Platform.runLater(() -> {
					data.setNotifyListeners(false);
					data.setFaceDetectionRun(true);
					data.setNotifyListeners(true);
				});
			}

			int done = completedProcessing.incrementAndGet();
			// batchSubmitted prevents a premature finish while totalProxies is still growing.
			// Example: 4 proxies and the flag is set, so the fourth completion prints the summary
			// and unregisters the directory.
			if (batchSubmitted && done == totalProxies.get()) {
				printSummary();
				cleanUp();
			}
		}

		private void cleanUp() {
			if (proxyKey != null && faceDetectionService != null) {
				faceDetectionService.unregisterProxyDirectory(proxyKey);
			}
		}

		private void printSummary() {
			if (!summaryPrinted.compareAndSet(false, true))
				return;

			int total = totalProxies.get();

			int hProcessed = haarProcessed.get();
			int hFound = haarFacesFound.get();
			long hTime = haarTotalTime.get();
			// Integer averages that fall back to 0 when nothing was processed, avoiding division
			// by zero. Example: 950 ms over 4 images gives 237 ms.
			long hAvg = hProcessed > 0 ? (hTime / hProcessed) : 0;

			int jProcessed = jsProcessed.get();
			int jFound = jsFacesFound.get();
			long jTime = jsTotalTime.get();
			long jAvg = jProcessed > 0 ? (jTime / jProcessed) : 0;

			int totalFound = hFound + jFound;
			// Only the JS pass counts images with no faces. Haar misses are not included, since
			// those images move on to the JS pass.
			int totalNoFaces = noFacesFound.get();

			StringBuilder sb = new StringBuilder();
			sb.append("\n========================================================\n");
			sb.append(" FACE DETECTION PIPELINE SUMMARY\n");
			sb.append("========================================================\n");
			sb.append(String.format(" Total Images Processed : %d\n", total));
			sb.append(String.format(" Total Faces Found      : %d\n", totalFound));
			sb.append(String.format(" Images w/ No Faces     : %d\n", totalNoFaces));
			sb.append("\n --- PASS 1: Haar Cascades ---\n");
			sb.append(String.format(" Images Processed       : %d\n", hProcessed));
			sb.append(String.format(" Faces Found            : %d\n", hFound));
			sb.append(String.format(" Average Time/Image     : %d ms\n", hAvg));
			sb.append(String.format(" Total Pass 1 Time      : %.1f s\n", hTime / 1000.0));

			sb.append("\n --- PASS 2: face-api.js ---\n");
			sb.append(String.format(" Images Processed       : %d\n", jProcessed));
			sb.append(String.format(" Faces Found            : %d\n", jFound));
			sb.append(String.format(" Average Time/Image     : %d ms\n", jAvg));
			sb.append(String.format(" Total Pass 2 Time      : %.1f s\n", jTime / 1000.0));
			sb.append("========================================================\n");

			System.out.println(sb.toString());
		}

		@Override
		public void imageDataFactoryCompleted(List<ImageData> images) {
			// Not used
		};

		@Override
		public void smartCropCompleted(ImageData result, Rectangle2D cropFocus) {
			// Stores the focus rectangle that the smart crop reported directly on the model.
			result.setCropFocus(cropFocus);
		}
	}
}
