/*
 * Reads image metadata with the metadata-extractor library and derives a capture date, embedded
 * thumbnail, XMP rating, orientation rotation, pixel dimensions and a flat name-to-description map
 * from it. A static initializer replaces the Exif reader in the library's shared
 * JpegMetadataReader.ALL_READERS list with a subclass that also copies the raw thumbnail bytes
 * into the thumbnail directory under TAG_THUMBNAIL_DATA, which getEmbeddedThumb later reads. Class
 * initialization runs before any method here, so JPEG metadata read through extractMetadata
 * carries those bytes. Failures are printed to standard error and turned into null, zero, false or
 * -1 rather than thrown.
 */
package com.cyverel.utils;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.lang.annotations.NotNull;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ExifUtils {

	static {

		// set() replaces the entry in the shared list itself, so the change affects every later
		// JPEG read in the JVM, not only reads made through this class.
		List<JpegSegmentMetadataReader> ar = (List<JpegSegmentMetadataReader>) JpegMetadataReader.ALL_READERS;
		int cnt = ar.size();

		for (int n = 0; n < cnt; n++) {
			// Exact class comparison matches only the plain ExifReader, and the break ensures at
			// most one entry is swapped.
			if (ar.get(n).getClass() == ExifReader.class) {
				ar.set(n, new ExifReader() {
					@Override
                    public void readJpegSegments(@NotNull Iterable<byte[]> segments, @NotNull Metadata metadata, @NotNull JpegSegmentType segmentType)
					{
						// Runs first so the thumbnail directory and its offset and length tags
						// exist before the raw bytes are copied.
						super.readJpegSegments(segments, metadata, segmentType);

						for (byte[] segmentBytes : segments) {
							// XMP also arrives in APP1 segments, so the preamble check skips every
							// segment that is not Exif.
							if (!ExifReader.startsWithJpegExifPreamble(segmentBytes))
								continue;

							try {
								// Each Exif segment is checked against the same first thumbnail
								// directory, so with several Exif segments the last one whose
								// range fits supplies the bytes.
								ExifThumbnailDirectory tnDirectory = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
								if (tnDirectory != null && tnDirectory.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET)) {
									int offset = tnDirectory.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET);
									// If the length tag is missing, getInt throws
									// MetadataException, which is caught below, and no data is
									// stored.
									int length = tnDirectory.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH);
									// Jump beyond "Exif\0\0".  Not sure if all Exif headers have 2 nulls.
									int preambleLength = ExifReader.JPEG_SEGMENT_PREAMBLE.length();
									// The offset is relative to the data after the preamble; the
									// long sum avoids int overflow. Example: preamble 6, offset
									// 100, length 5000 in a 4000-byte segment gives 5106 > 4000,
									// so the copy is skipped.
									if (offset >= 0 && length >= 0
											&& (long) preambleLength + offset + length <= segmentBytes.length) {
										byte[] tnData = new byte[length];
										System.arraycopy(segmentBytes, preambleLength + offset, tnData, 0, length);
										tnDirectory.setObject(TAG_THUMBNAIL_DATA, tnData);
									}
								}
							} catch (MetadataException e) {
								e.printStackTrace();
							}
						}
					}
				});
				break;
			}
		}
	}

	/**
	 * Key 65536 lies just above the 16-bit range of standard tag numbers.
	 */
	public static int TAG_THUMBNAIL_DATA = 1 << 16;

	// Extracts metadata from an image file
	public static Metadata extractMetadata(String imageFilePath) {
		return extractMetadata(new File(imageFilePath));
	}
	
	/**
	 * Returns null on any failure, and the getters below other than exifSwapsDimensions
	 * dereference metadata without a null check.
	 */
	public static Metadata extractMetadata(File imageFile) {
		Metadata metadata = null;
	    try {
	        metadata = ImageMetadataReader.readMetadata(imageFile);
	    } catch (Exception e) {
	        System.err.println("Error reading metadata from " + imageFile + ": " + e.getMessage());
	    }
	    return metadata;
	}

	// Extracts the original date and time from the EXIF data.
	public static Date getDateTimeOriginal(Metadata metadata) {
		ExifSubIFDDirectory directory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
		if (directory != null) {
			// Falls back to a direct read of the same tag when getDateOriginal yields null.
			Date date = directory.getDateOriginal();
			if(null == date)
				date = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
		
			if(null != date)
				return date;
		}

		// Get the date metadata
		for (Directory dir : metadata.getDirectories()) {
			for (Tag tag : dir.getTags()) {
				if ("Date/Time".equalsIgnoreCase(tag.getTagName())) {
					String dateStr = tag.getDescription();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
					try {
						Date imageDate = sdf.parse(dateStr);
						return imageDate;
					} catch (ParseException e) {
					}
				}
			}
		}
		return null;
	}

	// Extracts the embedded thumbnail image from the EXIF data.
	public static BufferedImage getEmbeddedThumb(Metadata metadata) {
		ExifThumbnailDirectory tnDirectory = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
		if (tnDirectory != null) {
			// Null when the reader subclass stored nothing, for example because the thumbnail
			// range did not fit its segment.
			byte[] thumbnailData = (byte[]) tnDirectory.getObject(ExifUtils.TAG_THUMBNAIL_DATA);
			if (thumbnailData == null)
				return null;
			try {
				// ImageIO.read returns null rather than throwing when no installed reader
				// recognizes the bytes.
				BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(thumbnailData));
				return image;
			} catch (IOException e) {
				System.err.println("Error reading thumbnail image: " + e.getMessage());
			}
		}
		return null;
	}

	// Extracts the rating from the XMP data
	public static String getPhotoRating(Metadata metadata) {
		XmpDirectory xmpDir = metadata.getFirstDirectoryOfType(XmpDirectory.class);
		if (xmpDir != null) {
			// Returns the raw property string, such as "3", without numeric conversion.
			Object rating = xmpDir.getXmpProperties().get("xmp:Rating");
			if (rating != null) {
				return rating.toString();
			}
		}
		return null;
	}

	public static boolean exifSwapsDimensions(Metadata metadata) {
		if (metadata == null)
			return false;

		ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
		if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
			try {
				int o = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
				// Orientations 5 to 8 include a quarter turn, so stored width and height are
				// swapped relative to the displayed image.
				return o == 5 || o == 6 || o == 7 || o == 8;
			} catch (MetadataException e) {
				System.err.println("Error reading image orientation: " + e.getMessage());
			}
		}
		return false;
	}

	public static double getImageRotation (Metadata metadata)
	{
		double rotation = 0;
		ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
		if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
			try {
				int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
				// Mirrored values 2, 4, 5 and 7 and any unknown value leave rotation at 0.
				switch (orientation) {
					case 1:   // [Exif IFD0] Orientation - Top, left side (Horizontal / normal)
						rotation = 0;
						break;
					case 3: // [Exif IFD0] Orientation - Bottom, right side (Rotate 180)
						rotation = 180;
						break;
					case 6: // [Exif IFD0] Orientation - Right side, top (Rotate 90 CW)
						rotation = 90;
						break;
					case 8: // [Exif IFD0] Orientation - Left side, bottom (Rotate 270 CW)
						rotation = 270;
						break;
				}

			} catch (MetadataException e) {
				System.err.println("Error reading image rotation: " + e.getMessage());
			}
		}
		return rotation;
	}

	/**
	 * Returns null when the file cannot be read; a map is returned otherwise.
	 */
	public Map<String, String> getAllMetadata(java.io.File imageFile) 
	{
		Map<String, String> allMetadata = null;

		try {
			Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
			allMetadata = getAllMetadata(metadata);
		} catch (Exception e) {
			System.err.println("Error reading metadata from " + imageFile.getAbsolutePath() + ": " + e.getMessage());
			return null;
		}
		return allMetadata;
	}
	
	public Map<String, String> getAllMetadata(Metadata metadata) 
	{
		// Keyed by tag name alone, so a name appearing in several directories keeps the value from
		// the last directory visited.
		Map<String, String> allMetadata = new HashMap<>();
		for (Directory directory : metadata.getDirectories()) {
			for (Tag tag : directory.getTags()) {
				String tagName = tag.getTagName();
				String description = tag.getDescription();
				// Long values are capped: a 2000-character description becomes its first 1024
				// characters plus "...", 1027 in all. Null descriptions are stored as null values.
				if (description != null && description.length() > 1024) {
					description = description.substring(0, 1024) + "...";
				}
				allMetadata.put(tagName, description);
			}

			// If the directory is an XMP directory, handle its specific descriptions as well
			if (directory instanceof XmpDirectory) {
				XmpDirectory xmpDirectory = (XmpDirectory) directory;
				Map<String, String> xmpProperties = xmpDirectory.getXmpProperties();
				// XMP properties are added under their own keys after the directory's tags,
				// overwriting any tag of the same name.
				for (Map.Entry<String, String> property : xmpProperties.entrySet()) {
					String key = property.getKey();
					String value = property.getValue();
					if (value != null && value.length() > 1024) {
						value = value.substring(0, 1024) + "...";
					}
					allMetadata.put(key, value);
				}
			}

			// Handle errors within the directory
			for (String error : directory.getErrors()) {
				System.err.println("ERROR getting image metadata: " + error);
			}
		}
		return allMetadata;
	}
	
	/**
	 * Tries Exif SubIFD sizes, then IFD0 sizes, then ImageUtils, then a full ImageIO decode; -1
	 * marks "not yet found". Values are stored dimensions, not adjusted for orientation.
	 */
	public static Dimension getImageDimensions(java.io.File imageFile, Metadata metadata) throws IOException {
        int width = -1;
        int height = -1;
        
        // First attempt: Try to extract EXIF metadata using metadata-extractor
        try {
        	// A null metadata argument causes the file to be read here; any failure in this block
        	// only leaves width and height at -1.
        	if(metadata == null)
        		metadata = ImageMetadataReader.readMetadata(imageFile);

            ExifSubIFDDirectory subIFD = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (subIFD != null) {
                Integer w = subIFD.getInteger(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
                Integer h = subIFD.getInteger(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);
                
                // Both values must be present; one tag alone is ignored.
                if (w != null && h != null) {
                    width = w;
                    height = h;
                }
            }
            
            // If not found in SubIFD, try IFD0 directory as a secondary check.
            if (width == -1 || height == -1) {
                ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                if (ifd0 != null) {
                    Integer w = ifd0.getInteger(ExifIFD0Directory.TAG_IMAGE_WIDTH);
                    Integer h = ifd0.getInteger(ExifIFD0Directory.TAG_IMAGE_HEIGHT);
                    if (w != null && h != null) {
                        width = w;
                        height = h;
                    }
                }
            }

        } catch (Exception e) {
            System.err.println("EXIF metadata extraction failed: " + e.getMessage());
        }
        
        // Second attempt: Use ImageUtils to read the dimensions.
        if (width == -1 || height == -1) {
        	try {
        		// A successful result is returned as is, without the -1 check used for the Exif
        		// values.
        		return ImageUtils.getImageDimensions(imageFile);
        	} catch(IOException e) {

        		// Third attempt: a full image load using ImageIO.
        		BufferedImage image = ImageIO.read(imageFile);
        		if (image != null) {
        			width = image.getWidth();
        			height = image.getHeight();
        		} 
        	}
        }
        return new Dimension(width, height);
    }
}
