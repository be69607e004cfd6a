package com.cyverel.utils;

import com.cyverel.models.ImageData;
import com.cyverel.models.image.ImageSortMethod;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class ImageUtils {

	/**
	 * Loads an image from a file, falling back to ImageMagick if ImageIO cannot read it
	 * @param file
	 * @return
	 */
	public static BufferedImage loadImage(File file) {
        try {
            // First try the standard way
            BufferedImage img = ImageIO.read(file);
            // ImageIO returns null rather than throwing when no reader handles the format, so null
            // is the cue to try ImageMagick.
            if (img == null) 
            	img = loadWithImageMagickFallback(file);
                
            // If still null, throw an exception
            if (img == null) {
                String[] formats = ImageIO.getReaderFormatNames();
                System.out.println("Available formats: " + Arrays.toString(formats));
                throw new IIOException("Unsupported or unreadable image: " + file);
            }

            return img;
        } catch (IOException e) {
        	// An IOException here can come from ImageIO, from the first fallback attempt, or from
        	// the "unreadable" exception thrown above, so ImageMagick may run a second time.
        	try {
        		// Try the fallback one more time
        		BufferedImage fallbackImg = loadWithImageMagickFallback(file);
        		if (fallbackImg != null)
        			return fallbackImg;
        	} catch (Exception fallbackEx) {
        		// Add fallback error as suppressed exception
        		e.addSuppressed(fallbackEx);
        	}
        	
        	// Throw runtime exception with original error context
            throw new RuntimeException("Failed to load image: " + file.getAbsolutePath(), e);
        }
    }

	/**
	 * We couldn't load this image, so we will try ImageMagick
	 * @param inputFile the image to try and open
	 * @return the decoded BufferedImage
	 * @throws IOException propagates any file-system or process-level IO failure
	 */
    private static BufferedImage loadWithImageMagickFallback(File inputFile) throws IOException {
        File tempPng = null;
        
        try {
            // Create temporary PNG file for ImageMagick output
            tempPng = File.createTempFile("im-fallback-", ".png");

            // Execute ImageMagick conversion: input -> temp.png
            String[] cmd = new String[] {
                inputFile.getAbsolutePath(), 
                tempPng.getAbsolutePath()
            };

            ProcessBuilder pb = AppUtils.launchMagick(cmd);
            // Merging stderr into stdout leaves one stream that the process may write to.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            
            // Bounded wait so a hanging ImageMagick process cannot block forever
            boolean completed = process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
            if (!completed) {
                // After a forced kill, a short extra wait lets the process exit before the temp
                // file is deleted in finally.
                process.destroyForcibly();
                process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
                throw new IOException("ImageMagick fallback process timed out after 60 seconds");
            }

            // exitValue is safe to call here because waitFor returned true, so the process has
            // finished.
            int exit = process.exitValue();
            if (exit != 0) {
                throw new IOException("ImageMagick fallback failed with exit code: " + exit);
            }
            
            // Read the converted PNG as BufferedImage
            return ImageIO.read(tempPng);
            
        } catch (InterruptedException e) {
            // Restore interrupt flag and throw as IOException
            Thread.currentThread().interrupt();
            throw new IOException("ImageMagick fallback process was interrupted: " + e.getMessage(), e);
        } finally {
            // Always clean up temporary PNG file
            if (tempPng != null && tempPng.exists()) {
                // The result of delete is ignored; a file that cannot be deleted is left in the
                // temp directory.
                tempPng.delete();
            }
        }
    }
	
	/**
	 * Returns the proxy name for this file at this proxy size
	 * @param imageData the image we are generating a name for
	 * @param scale the size we are trying to generate proxy for
	 * @return name with embedded ID and size
	 */
	public static String getProxyName(ImageData imageData, int scale) {
		return getProxyName(imageData, ImageData.getSemanticSizeName(scale));
	}

	/**
	 * Returns the proxy name for this file at this proxy size
	 * @param imageData the image we are generating a name for
	 * @param size semantic size name or numeric string
	 * @return name with embedded ID and size
	 */
	public static String getProxyName(ImageData imageData, String size) {
		String originalName = imageData.getName();
		
		// Find the last dot (assuming extension like .jpg, .png, etc.)
		int dotIndex = originalName.lastIndexOf('.');
		// dotIndex > 0 keeps a leading-dot name like ".hidden" whole rather than leaving an empty
		// base.
		String baseName = (dotIndex > 0) ? originalName.substring(0, dotIndex) : originalName; // Remove extension if found
		String extension = ".jpg"; // Always use .jpg extension for proxies
		
		// Append size and ID before the extension
		return baseName +  "_" + size + "_" + imageData.getId() + extension;
	}	
	
	/**
	 * Get image proxy as requested size. This method WILL NOT create a proxy if it does not exist. It will return a CACHED thumbnail if it already exists.
	 * It will return the best fit proxy to fit the longestSide
	 * @param image
	 * @param longestSide
	 * @return
	 */
	public static BufferedImage getProxy(ImageData image, int longestSide, File proxyDirectory) {
		// If longestSide is within the range we accept for thumbnail, return it
		if (image.getThumbnail() != null) {
			Dimension thumbSize = new Dimension(image.getThumbnail().getWidth(), image.getThumbnail().getHeight());
			// The thumbnail is used when either side reaches the request, so a wide thumbnail can
			// serve a tall request even though its height is smaller.
			if (thumbSize.width >= longestSide || thumbSize.height >= longestSide) {
				return image.getThumbnail();
			}
		}

	    // Determine closest proxy size
	    int proxySize = ImageData.PROXY_LARGE_SIZE; // Default to large

	    // The proxy size list is sorted on a clone so the shared array keeps its order. The first
	    // size at least as big as the request wins; larger requests fall back to PROXY_LARGE_SIZE.
	    int[] sortedSizes = ImageData.PROXY_SIZES.clone();
	    Arrays.sort(sortedSizes); // Ensure ascending order

	    for (int size : sortedSizes) {
	    	if (size >= longestSide) {
	    		proxySize = size;
	    		break;
	    	}
	    }

	    // Locate the proxy file (semantic name preferred, legacy numeric names accepted)
	    File proxyFile = findProxyFile(image, proxySize, proxyDirectory);

	    if (!proxyFile.exists()) {
	    	return null; // Not found
	    }

	    // Load the BufferedImage
	    BufferedImage proxy = loadImage(proxyFile);

	    // Cache the proxy as thumbnail when it is the small size
	    if (proxySize == ImageData.PROXY_SMALL_SIZE) { 
	    	image.setThumbnail(proxy);
	    }

	    return proxy;
	}

	/**
	 * Resolve the image file path to use for a given pixel size: the matching proxy file,
	 * or the original image path when the request exceeds the largest proxy size.
	 * Never touches pixels and never generates anything.
	 *
	 * @param image the image record (needs getName()/getId() for proxy naming)
	 * @param pixelSize the render size being requested, in pixels
	 * @param proxyDirectory the proxy directory
	 * @return absolute path to the proxy file, which may not exist on disk, or the original path
	 */
	public static String getImagePathForSize(ImageData image, int pixelSize, File proxyDirectory) {
		int targetProxySize = getProxySize(pixelSize);

		// -1 = the request is larger than our largest proxy size, use the original
		if (targetProxySize == -1)
			return image.getPath();

		return findProxyFile(image, targetProxySize, proxyDirectory).getAbsolutePath();
	}

	/**
	 * Locate the on-disk proxy file for an image at the given proxy size. Prefers the
	 * semantic-name form. Falls back to the numeric-size form; on hit the file is
	 * renamed in place to the semantic name and the new handle returned. For the small
	 * size the legacy "400" name is also accepted and migrated. On full miss the
	 * semantic-name File is returned (whose absence callers detect via {@code .exists()}).
	 *
	 * @param image the image record (we need its name + id to build the filename)
	 * @param proxySize the proxy size
	 * @param proxyDirectory the proxy directory
	 * @return the File to read (still existing) or the canonical write target if missing
	 */
	public static File findProxyFile(ImageData image, int proxySize, File proxyDirectory) {
		String semanticName = ImageData.getSemanticSizeName(proxySize);
		File semanticFile = new File(proxyDirectory, getProxyName(image, semanticName));
		if (semanticFile.exists())
			return semanticFile;

		// Numeric-named proxy: rename to semantic name on first access. If the rename
		// fails we keep using the numeric file.
		File legacyFile = new File(proxyDirectory, getProxyName(image, String.valueOf(proxySize)));
		if (legacyFile.exists()) {
			// renameTo can fail, for example when a semantic file appeared in between or the
			// filesystem refuses. The legacy file is then still returned, so reads keep working.
			if (legacyFile.renameTo(semanticFile))
				return semanticFile;
			return legacyFile;
		}

		// Legacy "400" names for small proxies: migrate those too
		if (proxySize == ImageData.PROXY_SMALL_SIZE) {
			File legacy400File = new File(proxyDirectory, getProxyName(image, "400"));
			if (legacy400File.exists()) {
				if (legacy400File.renameTo(semanticFile))
					return semanticFile;
				return legacy400File;
			}
		}

		// On a full miss this returns the semantic name that does not exist, which serves as both
		// the "not found" signal and the place new proxies are written.
		return semanticFile;
	}

	/**
	 * Get standard sizes of an image from image size
	 * @param size
	 * @return
	 */
	private static int getProxySize(int size) {
        // Unlike getProxy, this walks PROXY_SIZES in stored order, so it returns the smallest
        // fitting size only if that array is ascending.
        for (int i = 0; i < ImageData.PROXY_SIZES.length; i++) {
            if (size <= ImageData.PROXY_SIZES[i]) 
                return ImageData.PROXY_SIZES[i];
        }
        // -1 means no proxy is large enough; getImagePathForSize then uses the original image
        // path.
        return -1; // Indicate no match if the size is greater than the largest
	}

	/**
	 * Scale the image by X% ( from 0% ) so .5 would cut the image in half
	 * @param image
	 * @param scale
	 * @return
	 */
	public static BufferedImage scaleImage(BufferedImage image, double scale) {
		// Sizes truncate toward zero, so a very small scale can give 0 and the BufferedImage
		// constructor then throws.
		int newWidth = (int)(image.getWidth() * scale);
		int newHeight = (int)(image.getHeight() * scale);
		
		// image.getType() is TYPE_CUSTOM (0) for some decoded images, which this constructor
		// rejects, so those are scaled into an ARGB image.
		int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
		BufferedImage scaledImage = new BufferedImage(newWidth, newHeight, type);
		AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
		AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
		return op.filter(image, scaledImage);
	}

    /**
     * Scales the input image so that its longest side is at most {@code longestSide} pixels.
     * If the image is already smaller, returns it unchanged.
     *
     * @param image the original source image
     * @param longestSide the maximum size of the longest dimension (width or height)
     * @return the scaled image, or the original if no scaling is needed
     */
    public static final BufferedImage scaleImageToSize(BufferedImage image, int longestSide) {
        if (image == null) {
            return null;
        }
        if (longestSide <= 0) {
            return image;
        }

        // Compute current longest side
        double scale = Math.min((double) longestSide / image.getWidth(),
                                (double) longestSide / image.getHeight());

        // If scale >= 1.0, no need to downscale (we don't want to upscale images)
        if (scale >= 1.0) {
            return image;
        }

        // Otherwise, downscale
        return scaleImage(image, scale);
    }
    
    /**
     * Scales the given BufferedImage to the specified scale percentage using ImageMagick.
     * <p>
     * This method converts the input image through temporary PNG files and calls
     * ImageMagick via the {@link #scaleWithImageMagick(File, File, double)} method.
     * If ImageMagick fails, it falls back to Java's built-in {@link #scaleImage(BufferedImage, double)}.
     * </p>
     *
     * @param input the original image as a BufferedImage.
     * @param scalePercent the percentage to scale the image (e.g., 0.5 for 50%, 1.0 for no scaling).
     * @return a new BufferedImage scaled to the requested percentage.
     */
    public static BufferedImage scaleWithImageMagick(BufferedImage input, double scalePercent) {
        // Exact comparison: only a scale of exactly 1.0 skips the work and returns the same
        // instance.
        if (scalePercent == 1.0) {
            // No scaling needed, return original image
            return input;
        }

        File inputFile = null;
        File outputFile = null;
        try {
            // Create temporary input and output PNG files
            inputFile = File.createTempFile("im-in-", ".png");
            outputFile = File.createTempFile("im-out-", ".png");

            // Write the input image to the temp file
            ImageIO.write(input, "png", inputFile);

            // Call ImageMagick to scale the temp input file to the output temp file
            scaleWithImageMagick(inputFile, outputFile, scalePercent);

            // Load the resulting scaled image from the output temp file
            BufferedImage result = ImageIO.read(outputFile);
            if (result == null) {
                throw new IOException("Failed to read scaled image from ImageMagick output.");
            }
            return result;

        } catch (IOException e) {
            // Any ImageMagick failure here, including a null result, falls back to the Java
            // bicubic scaler, so this never throws IOException.
            e.printStackTrace();
            // Fallback to Java-based scaling if anything fails
            return scaleImage(input, scalePercent); 

        } finally {
            // Clean up temp files
            if (inputFile != null) inputFile.delete();
            if (outputFile != null) outputFile.delete();
        }
    }
    
    /**
     * Scales the given image to the specified percentage using ImageMagick external executable.
     * <p>
     * The operation is performed using ImageMagick's "-resize" option with percentage scaling.
     * </p>
     *
     * @param inputFile the original image file to be scaled.
     * @param outputFile the target file where the scaled image will be saved.
     * @param scalePercent the percentage to scale the image (e.g., 0.5 for 50%, 1.0 for no change).
     * @throws IOException if the ImageMagick process fails or I/O errors occur.
     */
    public static void scaleWithImageMagick(File inputFile, File outputFile, double scalePercent) throws IOException {
        if (scalePercent == 1.0) {
        	return; // nothing to do.
        }
        
        try {
        	// Build and launch the ImageMagick process under AppUtils
        	String[] cmd = new String[] {
        		inputFile.getAbsolutePath(),
        		"-resize", scalePercent*100 +"%",
        		outputFile.getAbsolutePath() 
        	};
        	
	        final ProcessBuilder processBuilder = AppUtils.launchMagick(cmd);
        	processBuilder.redirectErrorStream(true);
	        Process process = processBuilder.start();

	        
	        // Wait with timeout to prevent hanging
	        boolean completed = process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
	        if (!completed) {
	            process.destroyForcibly();
	            process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
	            throw new IOException("ImageMagick process timed out after 60 seconds");
	        }
	        
	        int exit = process.exitValue();
	        if (exit != 0) {
	            throw new IOException("ImageMagick failed with exit code: " + exit);	        	
	        }
	    } catch (IOException | InterruptedException e) {
	        e.printStackTrace();
	        throw new IOException("Failed to scale image with ImageMagick: " + e.getMessage(), e);
	    }
	}

    /**
     * Generate proxy bytes from a source file via one ImageMagick -resize pass.
     *
     * <p>Uses the {@code >} shrink-only geometry, so images smaller than {@code maxSide}
     * are not enlarged.
     *
     * @param source original image file
     * @param maxSide the {@code >}-geometry bound for both width and height
     * @param outputExt target extension; defaults to "jpg" when null or empty ("jpeg" becomes "jpg")
     * @param quality optional encoder quality in [0,1] (clamped) for the "-quality"
     *     flag; null emits no flag (format default)
     * @return the generated proxy's bytes
     * @throws IllegalArgumentException when source is null or maxSide is not positive
     * @throws IOException when ImageMagick fails (timeout, non-zero exit), is
     *     interrupted, or produces no output file
     */
    public static byte[] makeProxyBytesFromFile(File source, int maxSide, String outputExt, Float quality) throws IOException {
		if (source == null) {
			throw new IllegalArgumentException("source must not be null");
		}
		if (maxSide <= 0) {
			throw new IllegalArgumentException("maxSide must be a positive pixel bound, got: " + maxSide);
		}
		// Quality is clamped to [0,1] and later mapped to 0..100. Example: 0.856 gives "-quality
		// 86".
		Float q = (quality == null) ? null : Float.valueOf(Math.max(0f, Math.min(1f, quality.floatValue())));
		String ext = (outputExt == null || outputExt.trim().isEmpty())
				? "jpg"
				: outputExt.trim().toLowerCase();
		if (ext.equals("jpeg")) {
			ext = "jpg";
		}
		// The temp file's extension selects the format ImageMagick writes, so ext must name a
		// format it can encode.
		File outputFile = File.createTempFile("im-proxy-", "." + ext);
		try {
			List<String> cmd = new ArrayList<String>();
			cmd.add(source.getAbsolutePath());
			cmd.add("-resize");
			// The trailing ">" shrinks only. Example: maxSide 800 on 4000x3000 gives 800x600,
			// while 600x400 is left unchanged.
			cmd.add(maxSide + "x" + maxSide + ">");
			if (q != null) {
				cmd.add("-quality");
				cmd.add(String.valueOf(Math.round(q.floatValue() * 100f)));
			}
			cmd.add(outputFile.getAbsolutePath());

			final ProcessBuilder processBuilder = AppUtils.launchMagick(cmd.toArray(new String[0]));
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();

			// Bounded wait, same as scaleWithImageMagick above
			boolean completed = process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
			if (!completed) {
				process.destroyForcibly();
				process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
				throw new IOException("ImageMagick proxy generation timed out after 60 seconds");
			}

			int exit = process.exitValue();
			if (exit != 0) {
				throw new IOException("ImageMagick proxy generation failed with exit code: " + exit);
			}

			// Bytes are read before finally deletes the temp file; an empty file from a successful
			// run is returned as an empty array.
			return Files.readAllBytes(outputFile.toPath());
		} catch (InterruptedException e) {
			// Restore interrupt flag and throw as IOException, like
			// loadWithImageMagickFallback above
			Thread.currentThread().interrupt();
			throw new IOException("ImageMagick proxy generation was interrupted: " + e.getMessage(), e);
		} finally {
			if (outputFile.exists()) {
				outputFile.delete();
			}
		}
	}

	/**
	 * Writes a print crop of an original with ImageMagick: EXIF auto-orient, rotate by the user
	 * rotation, crop the fractional rectangle (0..1 of the rotated image), scale to targetWidth
	 * pixels wide, save as PNG. The Java twin is rotateImage + cropPerctRect + scaleImage.
	 */
	public static void cropRotateScaleWithImageMagick(File src, double rotation, double cropX, double cropY,
			double cropW, double cropH, int targetWidth, File outPng) throws IOException, InterruptedException {
		// ImageMagick 6 crop offsets are pixels, so the rotated size is worked out here
		Dimension d = getImageDimensionsWithFallback(src);
		double w = d.width, h = d.height;
		if (ExifUtils.exifSwapsDimensions(ExifUtils.extractMetadata(src))) { w = d.height; h = d.width; }
		double rad = Math.toRadians(rotation);
		double cos = Math.abs(Math.cos(rad)), sin = Math.abs(Math.sin(rad));
		double rw = Math.round(w * cos + h * sin), rh = Math.round(w * sin + h * cos);
		String crop = Math.round(cropW * rw) + "x" + Math.round(cropH * rh)
				+ "+" + Math.round(cropX * rw) + "+" + Math.round(cropY * rh);
		ProcessBuilder pb = AppUtils.launchMagick(src.getAbsolutePath(), "-auto-orient", "-rotate", String.valueOf(rotation),
				"-crop", crop, "+repage", "-resize", targetWidth + "x", outPng.getAbsolutePath());
		pb.inheritIO();
		int exit = pb.start().waitFor();
		if (exit != 0) throw new IOException("ImageMagick crop failed with exit code " + exit + ": " + src);
	}

	/**
	 * Save a BufferedImage to file according to the format implied by its extension,
	 * defaulting to jpg at 0.95 quality
	 * @param image
	 * @param file
	 * @return
	 */
    public static boolean saveImage(BufferedImage image, File file) {
    	String encode = FileUtils.getFileExtension(file);
    	if (encode == null || encode.trim().isEmpty())
    		encode = "jpg";
    	// An empty or missing extension defaults to JPEG at 0.95 quality. Other extensions are
    	// passed through as ImageIO format names.
    	return saveImage(image, file, encode, Float.valueOf((float)0.95));
    }

    /**
     * Save a BufferedImage as a file of a given image format
     * @param image
     * @param file
     * @param formatName
     * @param compression
     * @return
     */
	public static boolean saveImage(BufferedImage image, File file, String formatName, Float compression) {
		try {
            byte[] imageBytes = encodeImageToBytes(image, formatName, compression);
            // The image is fully encoded before the file is opened, so an encode failure leaves an
            // existing file untouched.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(imageBytes);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
	}

	/**
	 * Return image dimensions without needing to open
	 * it. 
	 */
	public static Dimension getImageDimensions(File file) throws IOException {
		
		ImageReader reader = null;
		ImageInputStream inputStream = null;
		Dimension size = null;
	
		try {
	
			// The reader is picked by file extension, not content. A file with no extension yields
			// a null type, and a mismatched one fails.
			reader = getImageReader(file);
			inputStream = ImageIO.createImageInputStream(file); 
		
			// Set some parameters to try to make the read faster 
			reader.setInput(inputStream, true);
		
			size = new Dimension(reader.getWidth(0), reader.getHeight(0));
	
		} finally {
			FileUtils.closeQuietly(inputStream);	
			if (reader != null) reader.dispose();
		}
		
		return size;
	}
	
	/**
	 * Get the image dimensions, loading an image if we need to.
	 * @param file
	 * @return
	 */
	public static Dimension getImageDimensionsWithFallback(File file) {
		try {
			return getImageDimensions(file);
		} catch (IOException e) {
			// The fallback decodes the whole file, possibly through ImageMagick. loadImage throws
			// RuntimeException rather than returning null.
			BufferedImage image = loadImage(file);
			if (image != null)
				return new Dimension(image.getWidth(), image.getHeight());
			return null;
		}
	}

	/**
	 * Decode a base64 string into a BufferedImage
	 * This method handles base64-encoded JPG images and optionally skips the data URI prefix.
	 *
	 * @param base64Jpg  The base64-encoded string (may include data URI prefix like "data:image/jpg;base64,")
	 * @return           The decoded BufferedImage
	 * @throws IOException if the input is invalid base64 or represents a corrupt image
	 */
	public static BufferedImage decodeBase64ToBufferedImage(String base64Jpg) throws IOException {
	
		// Remove the data URI prefix if present (e.g., "data:image/jpg;base64,")
	    if (base64Jpg.startsWith("data:image")) {
	    	// Keeps everything after the first comma. Without a comma, indexOf gives -1 and the
	    	// whole string is kept.
	    	base64Jpg = base64Jpg.substring(base64Jpg.indexOf(",") + 1);
	    }
	
	    // Decode the base64 string into bytes
	    byte[] imageBytes = Base64.getDecoder().decode(base64Jpg);
	    try (
	    ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);) 
	    {
	    	// Read the image from the byte array stream
	    	return ImageIO.read(bais);
	    }
	
	}

	/**
	 * Load and crops an image using native ImageIO layer
	 *
	 * @param imageFile   The source image file.
	 * @param cropPercent The crop rectangle in percentage coordinates (0.0 to 1.0).
	 * @return The cropped BufferedImage, or null if loading fails.
	 */
	public static BufferedImage loadAndCropImage(File imageFile, Rectangle2D cropPercent)
	{
		try (ImageInputStream iis = ImageIO.createImageInputStream(imageFile))

	    {
	        if (iis == null)
	        {
	            System.err.println("Cannot create ImageInputStream for: " + imageFile);
	            return null;
	        }

	        Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
	        if (!readers.hasNext())
	        {
	            System.err.println("No ImageReader found for file: " + imageFile);
	            return null;
	        }

	        ImageReader reader = readers.next();
	        try
	        {
	            // Seek-forward-only is enough because only image 0 is read, and only once.
	            reader.setInput(iis, true); // true = seekForwardOnly

	            // Get original image dimensions
	            int imgWidth = reader.getWidth(0);
	            int imgHeight = reader.getHeight(0);

	            // Calculate crop rectangle in absolute pixels
	            int x = (int) Math.round(cropPercent.getX() * imgWidth);
	            int y = (int) Math.round(cropPercent.getY() * imgHeight);
	            int w = (int) Math.round(cropPercent.getWidth() * imgWidth);
	            int h = (int) Math.round(cropPercent.getHeight() * imgHeight);

	            // Clamp values to be within image bounds
	            x = Math.max(0, x);
	            y = Math.max(0, y);
	            // Width and height are clamped to what remains after the offset; a crop lying
	            // fully outside gives w or h <= 0 and returns null.
	            w = Math.min(w, imgWidth - x);
	            h = Math.min(h, imgHeight - y);

	            if (w <= 0 || h <= 0)
	            {
	                System.err.println("Invalid crop dimensions calculated: " + w + "x" + h);
	                return null;
	            }

	            // Setup ImageReadParam to define the source region
	            ImageReadParam param = reader.getDefaultReadParam();
	            Rectangle rect = new Rectangle(x, y, w, h);
	            param.setSourceRegion(rect);

	            // Read only the cropped region
	            return reader.read(0, param);
	        }
	        finally
	        {
	            reader.dispose();
	        }
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	        return null;
	    }
	}

    // Overloaded method to support JavaFX Rectangle2D input
    public static BufferedImage cropPerctRect(BufferedImage bi, javafx.geometry.Rectangle2D rect) {
        // Convert JavaFX Rectangle2D to java.awt.geom.Rectangle2D.Double
        java.awt.geom.Rectangle2D.Double rect2D = new java.awt.geom.Rectangle2D.Double(
            rect.getMinX(),
            rect.getMinY(),
            rect.getWidth(),
            rect.getHeight()
        );

        // Call the original method with the converted rectangle
        return cropPerctRect(bi, rect2D);
    }
    
    /**
     * Crop an image based on a rectangle in percent coordinates (relative to image size)
     * @param bi
     * @param rect
     * @return
     */
    public static BufferedImage cropPerctRect(BufferedImage bi, Rectangle2D rect) {
    	
        int w = bi.getWidth();
        int h = bi.getHeight();

        // Convert percentage to absolute pixels with boundary checks
        int x = (int) Math.round(rect.getX() * w);
        int y = (int) Math.round(rect.getY() * h);
        int cropWidth = (int) Math.round(rect.getWidth() * w);
        int cropHeight = (int) Math.round(rect.getHeight() * h);

        // Clamp values to ensure they're within image bounds
        x = Math.max(0, x);
        y = Math.max(0, y);
        // Clamping only trims the far edge; a rectangle starting past the image, or a zero size,
        // still reaches getSubimage and throws.
        cropWidth = Math.min(cropWidth, w - x);
        cropHeight = Math.min(cropHeight, h - y);

        // Get the cropping rectangle in pixel coordinates and crop
    	return bi.getSubimage(x, y, cropWidth, cropHeight);
    }

    
    /**
     * Calculates a default centered crop rectangle for an image based on the given aspect ratio.
     * <p>
     * This method uses the image's intrinsic dimensions and determines whether it needs to be
     * cropped horizontally or vertically to match the desired aspect ratio. If the image already
     * matches the aspect ratio, a full crop (1.0 x 1.0 proportion) is returned.
     * </p>
     *
     * @param aspectRatio the desired aspect ratio (width / height)
     * @param image the image to calculate the crop for
     * @param rotation the rotation of the image; near 90/270 degrees the aspect ratio is inverted
     * @return a {@link Rectangle2D} in percent coordinates representing the centered crop
     */
    public static Rectangle2D getDefaultCropRect(double aspectRatio, BufferedImage image, double rotation) {
       
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        double imageAspect = (double) imgW / imgH;
        double cropX, cropY, cropW, cropH;
        
        // Treats only angles within one degree of 90 (mod 180) as swapping width and height. A
        // negative remainder is shifted into 0..180 first, so -90 also counts as a swap.
        boolean willRotate = Math.abs((((rotation % 180) + 180) % 180) - 90) < 1.0;

        // If rotation will swap dimensions, crop for the inverted aspect ratio
        aspectRatio = willRotate ? 1.0/aspectRatio : aspectRatio;

        // An image exactly at the target ratio takes the else branch with cropH 1, so the result
        // is a full-frame rectangle.
        if (imageAspect > aspectRatio) {
        	// Image is wider → crop horizontally - so width is less than 1
            cropH = 1;
            // Keeps full height and narrows width to match. Example: 400x200 image, ratio 1.0
            // gives cropW 0.5 and cropX 0.25.
            cropW = (aspectRatio * imgH) / imgW;
            cropX = (1 - cropW) / 2;
            cropY = 0;
        }
        else {
            // Image is taller → crop vertically - so height is less than 1
            cropW = 1;
            // Keeps full width and shortens height. Example: 200x400 image, ratio 1.0 gives cropH
            // 0.5 and cropY 0.25.
            cropH = (imgW / aspectRatio) / imgH;
            cropX = 0;
            cropY = (1 - cropH) / 2;
        }
        return new Rectangle2D.Double(cropX, cropY, cropW, cropH);
    }

    /**
     * Checks whether the image already matches the given aspect ratio.
     * <p>
     * Small differences are tolerated using a fixed epsilon (e.g. 0.01) to account
     * for rounding and floating point precision.
     * </p>
     *
     * @param image the source image
     * @param rotation the rotation of the image (used for determining correct crop approach)
     * @param targetAspectRatio the desired aspect ratio
     * @return true if the image is already at the desired aspect ratio
     */
    public static boolean hasCorrectAspectRatio(BufferedImage image, double rotation, double targetAspectRatio) {
    	int imgW = image.getWidth();
    	int imgH = image.getHeight();
    	double imageAspect = (double) imgW / imgH;

    	// Same swap test as getDefaultCropRect, so the two agree on when the target ratio is
    	// inverted.
    	boolean willRotate = Math.abs((((rotation % 180) + 180) % 180) - 90) < 1.0;
    	double targetAspect = willRotate ? 1.0 / targetAspectRatio : targetAspectRatio;

    	double tolerance = 0.01;
    	return Math.abs(imageAspect - targetAspect) < tolerance;
    }
    
    /**
     * Applies flip pad and crop to the given image based on the provided parameters.
     * 		aspect ratio passed will define the correct aspect ratio to output newly cropped image.
     *
     * @param image the source image to transform
     * @param customCrop optional user-defined crop rectangle (in percent coordinates)
     * @param rotation the current rotation angle of the image (used for certain logic)
     * @param targetAspectRatio the desired aspect ratio for the final cropped image - this is NOT the current images' aspect ratio
     * @return a new BufferedImage cropped to the target aspect ratio (and user crop if supplied)
     */    
	public static BufferedImage applyFlipPadCrop(BufferedImage image, javafx.geometry.Rectangle2D customCrop, double rotation, double targetAspectRatio)
	{
        if (image == null) return null;

        // Guard against degenerate user crops (prevents invalid subimage regions)
        
        if (customCrop != null && (customCrop.getWidth() <= 0 || customCrop.getHeight() <= 0)) { customCrop = null; }

        // If there is a custom crop (and it's valid), use it. Otherwise, fallback to default
		BufferedImage cropped = (customCrop != null) ? ImageUtils.cropPerctRect(image, customCrop) 		// custom user crop
				: hasCorrectAspectRatio(image, rotation, targetAspectRatio) ? image						// safe no-op case
						: cropPerctRect(image, getDefaultCropRect(targetAspectRatio, image, rotation)); // default crop

		// Ensure output always matches requested aspect ratio
        if (!hasCorrectAspectRatio(cropped, rotation, targetAspectRatio))
			cropped = cropPerctRect(cropped, getDefaultCropRect(targetAspectRatio, cropped, rotation));
		
    	// getSubimage() shares its data with the source image, so copy the crop
    	// into its own raster to keep later changes off the source.
    	if (cropped != image) {
	    	// The copy is skipped only when no crop happened and the source itself is returned;
	    	// any cropped result gets its own raster.
	    	ColorModel cm = cropped.getColorModel();
	    	WritableRaster raster = cropped.copyData(cropped.getRaster().createCompatibleWritableRaster());
	    	cropped = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    	}

        return cropped;
    }

    /**
     * Symmetrically crops {@code fracX} of the width from each of the left and right edges
     * plus {@code fracBottom} of the height from the bottom of an image. Negative fractions
     * are treated as zero. The result is drawn into a new RGB image; the source is returned
     * unchanged when nothing is cropped or the remaining area would be empty.
     */
    public static BufferedImage cropFlipPadBleed(BufferedImage img, double fracX, double fracBottom) {
        if (img == null) return null;
        int w = img.getWidth(), h = img.getHeight();
        // Margins are rounded pixel counts. Example: w 1000, fracX 0.05 gives mx 50 and nw 900; mb
        // is cut from the bottom only.
        int mx = (int) Math.round(w * Math.max(0.0, fracX));
        int mb = (int) Math.round(h * Math.max(0.0, fracBottom));
        int nw = w - 2 * mx, nh = h - mb;
        // Returns the source itself, not a copy, when nothing is cut or the cut would leave no
        // area.
        if (nw <= 0 || nh <= 0 || (mx <= 0 && mb <= 0)) return img;
        // Draw-crop into a fresh image
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        // The negative x offset shifts the left margin out of frame. The output is nh tall and
        // drawn at y 0, so the bottom rows simply fall off.
        g.drawImage(img, -mx, 0, null);
        g.dispose();
        return out;
    }

    /**
	 * Get an ImageReader for a file based on its extension.
     * 
     * @param imageFile
     * @return
     * @throws IOException
     */
    private static ImageReader getImageReader(File imageFile) throws IOException {
    	
		String imageType = getFileType(imageFile.getName());    	

		return getImageReader(imageType);
	}

    
    /**
     * Return an imageReader for an image of a given type such as jpg, png, jp2
     * @param imageType
     * @return
     * @throws IOException
     */
    private static ImageReader getImageReader(String imageType) throws IOException {
    		
		final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(imageType);
		
		if (!readers.hasNext()) {
			throw new IOException("Unable to read images of type " + imageType);
		}
		
		return readers.next();
	}    

    /**
     * @return the filetype of an image
     */
    public static String getFileType(String fileName) {

        String fileType = null;
        // Get the file type
        int index = fileName.lastIndexOf(".");

        // index can never equal length, so a trailing dot gives an empty string rather than null.
        if (index != -1 && index != fileName.length())
        {
        	fileType = fileName.substring(index + 1);
        }

        return fileType;
    }
    
    /**
     * Convert a BufferedImage to a JavaFX Image
     * @param bufferedImage The BufferedImage to convert
     * @return A JavaFX Image
     */
    public static Image getFXImage(BufferedImage bufferedImage) {
        if (bufferedImage == null) {
            return null;
        }

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG keeps any alpha channel, which JPEG cannot hold.
            ImageIO.write(bufferedImage, "png", os);
            ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
            javafx.scene.image.Image fxImage = new javafx.scene.image.Image(is);
            return fxImage;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    // ---------------------- Encoder methods -------------------------------
    
    /**
     * Read an image file and return its bytes as a base64 data URI.
     * @param imagePath the path to the file to encode
     * @return a String with a base64 encoded image
     */
    public static String encodeImageToBase64(String imagePath) {
        try {
            // Read
            File file = new File(imagePath);

            return encodeImageToBase64(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
        	e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-encode an image into a chosen format (wrapper for the other encodeImageToBase64)
     * with an optional compression parameter that may not apply to every format
     * @param image
     * @param formatName
     * @param compression
     * @return
     */
    public static String encodeImageToBase64(BufferedImage image, String formatName, Float compression) {
        try {
            byte[] imageBytes = encodeImageToBytes(image, formatName, compression);
            return encodeImageToBase64(imageBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encode the bytes of a BufferedImage into a particular format
     * TODO this can encode only image formats Java's ImageIO supports, may need imageMagick
     * @param image
     * @param formatName
     * @param compression
     * @return
     * @throws IOException
     */
    public static byte[] encodeImageToBytes(BufferedImage image, String formatName, Float compression) throws IOException {

        if (formatName == null || formatName.trim().isEmpty()) {
            formatName = "png";
        }
        formatName = formatName.trim().toLowerCase();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            if ("jpg".equals(formatName) || "jpeg".equals(formatName)) {
                // Honor compression for JPEG
                ImageWriter writer = null;
                // The writer is looked up under the name as given, "jpg" or "jpeg"; ImageIO
                // registers both.
                Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(formatName);
                if (iter.hasNext()) {
                    writer = iter.next();
                }
                if (writer == null) {
                    throw new IOException("No ImageWriter found for format: " + formatName);
                }

                ImageWriteParam iwp = writer.getDefaultWriteParam();
                if (compression != null && iwp.canWriteCompressed()) {
                    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    // Quality is clamped to [0,1]. It applies only when the writer supports
                    // explicit compression.
                    iwp.setCompressionQuality(Math.max(0, Math.min(1, compression)));
                }

                try (ImageOutputStream ios = ImageIO.createImageOutputStream(baos)) {
                    writer.setOutput(ios);
                    writer.write(null, new IIOImage(image, null, null), iwp);
                } catch (IIOException e) {
                    // Fallback if compression not supported
                    baos.reset();
                    if (!ImageIO.write(image, formatName, baos)) {
                        throw new IOException("No ImageWriter could encode image as: " + formatName, e);
                    }
                } finally {
                    writer.dispose();
                }

            } else {
                // Default ImageIO write for all other formats
                if (!ImageIO.write(image, formatName, baos)) {
                    throw new IOException("No ImageWriter could encode image as: " + formatName);
                }
            }

            return baos.toByteArray();
        }
    }
    
    
    /**
     * Base64-encode an image into a chosen format (wrapper for the other encodeImageToBase64)
     * @param image
     * @param formatName
     * @return
     */
    public static String encodeImageToBase64(BufferedImage image, String formatName) {
        try {
            byte[] imageBytes = encodeImageToBytes(image, formatName, null);
            return encodeImageToBase64(imageBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encode the bytes of an image into a base64 data URI.
     * @param bytes
     * @return
     */
    public static String encodeImageToBase64(byte[] bytes) {
        // The prefix always says PNG, whatever format the bytes actually hold.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
    }

	/**
	 * Rotates a collection of images by the given angle.
	 * <p>
	 * Updates thumbnails and rotates all saved proxies on disk.
	 * </p>
	 *
	 * @param imageData the images to rotate
	 * @param angle the angle in degrees to rotate each image
	 * @param proxyDir directory where proxies are stored
	 */
	public static void rotateImageDatas(List<ImageData> imageData, double angle, File proxyDir) {

		// Rotate the thumbnails first for user interface
		for (ImageData image : imageData) {
			// Thumbnails are rotated and saved before the larger proxies, so the interface updates
			// first.
			File file = ImageUtils.findProxyFile(image, ImageData.THUMB_PROXY, proxyDir);

			BufferedImage bi = image.getThumbnail();
			// With no cached thumbnail the file is loaded; an image without that proxy is skipped.
			if (bi == null) {
				if (!file.exists())
					continue;
				bi = loadImage(file);
			}
			
			bi = ImageUtils.rotateImage(bi, angle);
			
			image.setThumbnail(bi);
			
			// Save immediately
			ImageUtils.saveImage(bi, file);
		}
		
		// Rotate the remaining image proxies second
		for (ImageData image : imageData) {
			// Update all proxies on disk
			for (int size : ImageData.PROXY_SIZES) {
				
				// this is taken care of just above
				if (size == ImageData.THUMB_PROXY)
					continue;

				File file = ImageUtils.findProxyFile(image, size, proxyDir);
				if (!file.exists())
					continue;
												
				// Rotate the image proxy
				BufferedImage bi = loadImage(file);
				
				bi = ImageUtils.rotateImage(bi, angle);
				
				// Save immediately
				ImageUtils.saveImage(bi, file);
			}
			// Rotation is added only after every existing proxy file of this image is rewritten, with no
			// wrap to 0..360.
			image.setRotation(image.getRotation() + angle);
			
		}
	}
	
	/**
	 * Rotates a single image data entry by the given angle.
	 * <p>
	 * Updates thumbnail and all proxies, then updates stored rotation value.
	 * </p>
	 *
	 * @param imageData the image to rotate
	 * @param angle the angle in degrees to rotate
	 * @param proxyDir directory path to where proxies are saved
	 */
	public static void rotateImageData(ImageData imageData, double angle, File proxyDir) {

		// Update all proxies on disk
		for (int size : ImageData.PROXY_SIZES) {

			File file = ImageUtils.findProxyFile(imageData, size, proxyDir);
			if (!file.exists())
				continue;

			// Rotate the image proxy
			BufferedImage bi = loadImage(file);

			bi = ImageUtils.rotateImage(bi, angle);

			// The thumbnail-size proxy also refreshes the in-memory thumbnail, keeping it in step
			// with the disk.
			if (size == ImageData.THUMB_PROXY)
				imageData.setThumbnail(bi);

			// Save immediately
			ImageUtils.saveImage(bi, file);
		}
		imageData.setRotation(imageData.getRotation() + angle);
	}
	
	/**
	 * Rotates a buffered image around its center by the specified angle.
	 * <p>
	 * Computes the newly sized bounding box before applying an affine transform.
	 * </p>
	 *
	 * @param img the image to rotate
	 * @param ang the angle in degrees
	 * @return a new rotated BufferedImage
	 */
	public static BufferedImage rotateImage(BufferedImage img, double ang) {

	    // Get new bounding box for rotated image,
	    Dimension dim = getRotatedImageDimensions(img.getWidth(), img.getHeight(), ang);

	    // Compute translation vector
	    double x = (dim.getWidth() - img.getWidth()) / 2f;
	    double y = (dim.getHeight() - img.getHeight()) / 2f;

	    // Create new destination image of proper size
	    int type = img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType();
	    BufferedImage bi = new BufferedImage((int)dim.getWidth(), (int)dim.getHeight(), type);

	    // Compute new transform (rotation around center of new image)
	    AffineTransform aForm = new AffineTransform();
	    // The transforms compose: the image is first translated to the center of the new box, then
	    // rotated about that center.
	    aForm.rotate(Math.toRadians(ang), dim.getWidth()/2f, dim.getHeight()/2f);

	    // Apply translation for centering original image
	    aForm.translate(x, y);

	    RenderingHints rh = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

	    return new AffineTransformOp(aForm, rh).filter(img, bi);
	}

	public static Image rotateFxImage(Image image, double angle) {
	    if (image == null) return null;
	    // An angle that is a multiple of 360 returns the same instance without drawing.
	    if (angle % 360 == 0) return image;

	    double radians = Math.toRadians(angle);
	    double sin = Math.abs(Math.sin(radians));
	    double cos = Math.abs(Math.cos(radians));
	    double width = image.getWidth();
	    double height = image.getHeight();
	    double newWidth = width * cos + height * sin;
	    double newHeight = width * sin + height * cos;

	    Canvas canvas = new Canvas(newWidth, newHeight);
	    GraphicsContext gc = canvas.getGraphicsContext2D();

	    // The canvas is sized to the rotated bounds, and drawing is centered so the corners stay
	    // inside.
	    gc.translate(newWidth / 2, newHeight / 2);
	    gc.rotate(angle);
	    gc.drawImage(image, -width / 2, -height / 2);

	    SnapshotParameters params = new SnapshotParameters();
	    params.setFill(Color.TRANSPARENT);

	    WritableImage rotatedImage = new WritableImage((int) newWidth, (int) newHeight);
	    // snapshot must run on the JavaFX application thread.
	    canvas.snapshot(params, rotatedImage);

	    return rotatedImage;
	}
	
	/**
	 * Calculates the bounding dimensions of an image after rotating it around its center.
	 * <p>
	 * The result is the size of the smallest rectangle that contains the rotated image.
	 * </p>
	 *
	 * @param imgW original image width
	 * @param imgH original image height
	 * @param rotation rotation angle in degrees
	 * @return a {@link Dimension} representing the new width/height
	 */
	private static Dimension getRotatedImageDimensions(double imgW, double imgH, double rotation) {
		
	    // Corner offsets from the center, rotated by -rotation; the sorted min/max spread gives
	    // the bounding box. Example: 100x50 at 90 degrees yields about 50x100, floored, so
	    // floating error can drop a pixel.
	    double dbW = imgW / 2f;
	    double dbH = imgH / 2f;
	    double[] dbXPTS = new double[4], dbYPTS = new double[4];
	    double deg = Math.toRadians(-rotation);
	    double dbCos = Math.cos(deg);
	    double dbSin = Math.sin(deg);
	    dbXPTS[0] = ((dbCos * -dbW) - (dbSin * dbH));
	    dbYPTS[0] = ((dbSin * -dbW) + (dbCos * dbH));
	    dbXPTS[1] = ((dbCos * dbW) - (dbSin * dbH));
	    dbYPTS[1] = ((dbSin * dbW) + (dbCos * dbH));
	    dbXPTS[2] = ((dbCos * dbW) - (dbSin * -dbH));
	    dbYPTS[2] = ((dbSin * dbW) + (dbCos * -dbH));
	    dbXPTS[3] = ((dbCos * -dbW) - (dbSin * -dbH));
	    dbYPTS[3] = ((dbSin * -dbW) + (dbCos * -dbH));
	    Arrays.sort(dbXPTS);
	    Arrays.sort(dbYPTS);
	    double dbNewImageWidth = dbXPTS[3] - dbXPTS[0];
	    double dbNewImageHeight = dbYPTS[3] - dbYPTS[0];

	    return new Dimension((int)Math.floor(dbNewImageWidth), (int)Math.floor(dbNewImageHeight));
	}

	/**
	 * Determines the default {@link ImageSortMethod} for the provided images.
	 * <p>
	 * If all images have a date created, DateTime is returned.
	 * </p>
	 * <p>
	 * If any image is missing a date created, FileNameAsc is returned.
	 * </p>
	 *
	 * @param imageData the images to check
	 * @return the suggested sort method
	 */
	public static ImageSortMethod getDefaultSortMethod(List<ImageData> imageData) {
		for (ImageData image : imageData) {
			// One missing date anywhere switches the whole list to file-name ordering. An empty
			// list returns DateTime.
			if (image.getDateCreated() == null) {
				return ImageSortMethod.FileNameAsc;
			}
		}
		return ImageSortMethod.DateTime;
	}
	
	/**
	 * Checks whether all provided images contain a non-null date created.
	 *
	 * @param imageData the images to check
	 * @return true if all images have date created metadata
	 */
	public static boolean imagesAllHaveDateTime(List<ImageData> imageData) {
		for (ImageData image : imageData) {
			if (image.getDateCreated() == null) {
				return false;
			}
		}
		return true;
	}

}
