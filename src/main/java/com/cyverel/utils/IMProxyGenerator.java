package com.cyverel.utils;

import com.cyverel.models.ImageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is responsible for generating proxy images using the ImageMagick
 * library. It will batch process multiple images at once.
 */
public class IMProxyGenerator {

	/** Number of images to process per ImageMagick call */
	private static final int BATCH_SIZE = 2;

	/**
	 * Generate proxy images for given ImageData object.
	 * 
	 * @param images         List of ImageData objects.
	 * @param proxyDirectory Directory in which to save proxies.
	 */
	public static List<String> generateProxyImages(List<ImageData> images, File proxyDirectory,
			ImageDataFactory.ImageDataFactoryListener listener) throws IOException, InterruptedException {

		// Paths of images whose proxies failed to generate, in batch or on the single-image retry.
		// Listener callbacks still fire for them, so callers must check this list.
		List<String> errorImages = new ArrayList<>();
		List<ImageData> needProxy = new ArrayList<>();
		for (ImageData image : images) {
			// Images that already have every proxy size on disk skip ImageMagick but are still
			// reported to the listener, so downstream work treats them like fresh proxies.
			if (hasAllProxies(image, proxyDirectory)) {
				if (listener != null) {
					listener.imageDataProxyCreated(image);
				}
				continue;
			}
			needProxy.add(image);
		}
		int totalImages = needProxy.size();
		// With nothing to generate, no ImageMagick process is started.
		if (totalImages == 0) {
			return errorImages;
		}
		String[] paths = new String[totalImages];
		for (int i = 0; i < totalImages; i++) {
			paths[i] = needProxy.get(i).getPath();
		}
		// Batch process the images.
		for (int i = 0; i < totalImages; i += BATCH_SIZE) {
			// Calculate the end index (either BATCH_SIZE away or the end of the array)
			int end = Math.min(i + BATCH_SIZE, totalImages);
			// Get the batch of image paths
			String[] batch = new String[end - i];
			// The last batch can be short: with 5 images and BATCH_SIZE 2, batches cover indexes
			// 0-1, 2-3 and 4.
			System.arraycopy(paths, i, batch, 0, end - i);
			// Process the batch
			List<File> proxyFiles = processBatchOrSingle(batch, proxyDirectory, i, errorImages,
					ImageData.PROXY_SIZES);
			// Rename the images according to ImageUtils.getProxyName
			int proxyIndex = 0;
			// proxyIndex walks proxyFiles in step with the images, consuming PROXY_SIZES.length
			// entries per image. Images that failed in the single-image fallback have no files in
			// the list, so they are not renamed and consume no entries.
			for (int j = i; j < end; j++) {
				ImageData imageData = needProxy.get(j);
				if (!errorImages.contains(imageData.getPath())) {
					proxyIndex = renameImage(imageData, proxyIndex, proxyFiles, proxyDirectory);
				}
				if (listener != null) {
					listener.imageDataProxyCreated(imageData);
				}
			}
		}
		return errorImages;
	}

	/**
	 * True only when a proxy file exists for every size in PROXY_SIZES; one missing size
	 * regenerates all sizes for the image.
	 */
	private static boolean hasAllProxies(ImageData image, File proxyDirectory) {
		for (int size : ImageData.PROXY_SIZES) {
			if (!ImageUtils.findProxyFile(image, size, proxyDirectory).exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries the whole batch in one ImageMagick call; on any failure, reruns each image alone so
	 * one bad file does not fail the others. Only images that also fail alone go into errorImages,
	 * and their files are left out of the result.
	 */
	private static List<File> processBatchOrSingle(String[] batchImages, File proxyDirectory, int batchStartIndex,
			List<String> errorImages, int... scales) throws IOException, InterruptedException {
		// Process the batch
		try {
			return processBatch(batchImages, proxyDirectory, batchStartIndex, scales);
		} catch (IOException | InterruptedException e) {
			// If an exception is thrown, process images one at a time and add to
			// errorImages if they fail
			List<File> outputFiles = new ArrayList<>();
			for (String img : batchImages) {
				try {
					outputFiles.addAll(processSingleImage(img, proxyDirectory, scales));
				} catch (IOException | InterruptedException singleException) {
					// Add images that fail to errorImages
					errorImages.add(img);
				}
			}
			return outputFiles;
		}
	}

	private static List<File> processBatch(String[] batchImages, File proxyDirectory, int batchStartIndex,
			int... scales) throws IOException, InterruptedException {

		// Sort array
		scales = scales.clone();
		Arrays.sort(scales);

		// Reverse order of scales for processing
		for (int i = 0, j = scales.length - 1; i < j; i++, j--) {
			int temp = scales[i];
			scales[i] = scales[j];
			scales[j] = temp;
		}

		// Build the command for ImageMagick
		List<String> cmd = new ArrayList<>();

		// Define JPEG size
		cmd.add("-define");
		// Lets the JPEG decoder downscale on read to about the largest proxy size, which saves
		// memory and time on large photos.
		cmd.add("jpeg:size=" + scales[0] + "x" + scales[0]); // Downsample when reading

		// Add images
		for (String img : batchImages) {
			cmd.add(img);
		}

		// Set filename without extension as 'filename:orig'
		cmd.add("-set");
		cmd.add("filename:orig");
		cmd.add("%[basename]");

		// Clone the images
		String cloneRange = "0--" + (batchImages.length - 1);
		cmd.add("(");
		cmd.add("-clone");
		cmd.add(cloneRange);

		// Apply auto-orient to handle EXIF rotation errors
		cmd.add("-auto-orient");

		// Loop through scales (from largest to smallest)
		for (int scale : scales) {
			// Generate thumbnails for the current scale
			// Set the thumbnail size and filter (">": only shrink images)
			cmd.add("-thumbnail");
			// The ">" flag only shrinks, so an image smaller than the scale keeps its size.
			cmd.add(scale + "x" + scale + ">");

			// Generate output file name pattern
			// Use '%[filename:orig]_<scale>_%d.jpg'; %d is replaced by the image index
			String outputPattern = new File(proxyDirectory, "%[filename:orig]_" + scale + "_%d.jpg").getAbsolutePath();

			// Write the thumbnails
			cmd.add("-write");
			cmd.add(outputPattern);
		}

		// Delete clones
		cmd.add("+delete");
		cmd.add(")");
		// Output goes only through -write; "null:" discards the final image list so nothing else
		// is written.
		cmd.add("null:");

		// Run the command
		ProcessBuilder pb = AppUtils.launchMagick(cmd.toArray(new String[0]));
		pb.redirectErrorStream(true);
		Process process = pb.start();

		// Read the process output to prevent blocking
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
		}

		// Wait for the process to finish
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IOException("ImageMagick process failed with exit code " + exitCode);
		}

		// Build list of output files
		List<File> outputFiles = new ArrayList<>();
		int numImages = batchImages.length;
		// File order is image-major and scales descending within each image; renameImage depends
		// on this order. Index i matches the %d that ImageMagick wrote for that image.
		for (int i = 0; i < numImages; i++) {
			for (int scale : scales) {
				String baseName = FileUtils.getBaseName(batchImages[i]);
				String outputFileName = baseName + "_" + scale + "_" + i + ".jpg";
				outputFiles.add(new File(proxyDirectory, outputFileName));
			}
		}
		return outputFiles;
	}

	private static List<File> processSingleImage(String imagePath, File proxyDirectory, int... scales)
			throws IOException, InterruptedException {

		// Sort array
		scales = scales.clone();
		Arrays.sort(scales);

		// Reverse order of scales for processing
		for (int i = 0, j = scales.length - 1; i < j; i++, j--) {
			int temp = scales[i];
			scales[i] = scales[j];
			scales[j] = temp;
		}

		// Build the command for ImageMagick
		List<String> cmd = new ArrayList<>();

		// Define JPEG size
		cmd.add("-define");
		cmd.add("jpeg:size=" + scales[0] + "x" + scales[0]);

		// Add the single image
		cmd.add(imagePath);

		// Apply auto-orient to handle EXIF rotation
		cmd.add("-auto-orient");

		// Set filename without extension as 'filename:orig'
		cmd.add("-set");
		cmd.add("filename:orig");
		cmd.add("%[basename]");

		// Clone the image (though with one image, cloning is unnecessary)
		String cloneRange = "0--0";
		cmd.add("(");
		cmd.add("-clone");
		cmd.add(cloneRange);

		// Loop through scales
		for (int scale : scales) {
			// Set the thumbnail size and filter
			cmd.add("-thumbnail");
			cmd.add(scale + "x" + scale + ">");

			// Generate output file name pattern
			String outputPattern = new File(proxyDirectory, "%[filename:orig]_" + scale + "_%d.jpg").getAbsolutePath();

			// Write the thumbnails
			cmd.add("-write");
			cmd.add(outputPattern);
		}

		// Delete clone
		cmd.add("+delete");
		cmd.add(")");
		cmd.add("null:");

		// Run the command
		ProcessBuilder pb = AppUtils.launchMagick(cmd.toArray(new String[0]));
		pb.redirectErrorStream(true);
		Process process = pb.start();

		// Read the process output to prevent blocking
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
		}

		// Wait for the process to finish
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IOException("ImageMagick process failed with exit code " + exitCode);
		}

		// Build list of output files
		List<File> outputFiles = new ArrayList<>();

		// Strip directory and extension to get the basename
		String baseName = FileUtils.getBaseName(imagePath);

		for (int scale : scales) {
			// Matches the file name ImageMagick writes for index 0.
			String outputFileName = baseName + "_" + scale + "_0.jpg"; // Adjusted for single image
			outputFiles.add(new File(proxyDirectory, outputFileName));
		}

		return outputFiles;
	}

	/**
	 * Renames PROXY_SIZES.length consecutive files starting at proxyIndex to the names from
	 * ImageUtils.getProxyName. Returns the index of the first file for the next image.
	 */
	private static int renameImage(ImageData imageData, int proxyIndex, List<File> proxyFiles, File proxyDirectory)
			throws IOException {
		String baseName = FileUtils.getBaseName(imageData.getPath());
		for (int i = 0; i < ImageData.PROXY_SIZES.length; i++) {
			// Get current image name
			File proxyFile = proxyFiles.get(proxyIndex);
			// The name check only tests that the base name occurs somewhere in the file name. The
			// scale is then read from the characters after the base name and '_' up to the next
			// '_', for example "IMG_1_640_0.jpg" with base "IMG_1" gives 640.
			if (proxyFile.getName().indexOf(baseName) != -1) {
				// Size is the remaining part of the name before the '_'
				int start = baseName.length() + 1;
				int end = proxyFile.getName().indexOf("_", start);
				int scale = Integer.parseInt(proxyFile.getName().substring(start, end));
				// Get new name of image
				File newName = new File(proxyDirectory, ImageUtils.getProxyName(imageData, scale));
				// Rename
				if (!proxyFile.renameTo(newName)) {
					// If the destination already exists, delete it and try again
					if (newName.exists()) {
						// Removes a stale proxy at the destination so the second rename can
						// replace it.
						newName.delete();
					}
					if (!proxyFile.renameTo(newName)) {
						// The temporary output is deleted before the exception so it does not stay
						// behind under its ImageMagick name.
						proxyFile.delete();
						throw new IOException("Could not rename proxy " + proxyFile + " to " + newName);
					}
				}
				// Increment for next image
				proxyIndex++;
			} else {
				throw new IOException("Proxy file name does not match image name");
			}
		}
		return proxyIndex;
	}
}
