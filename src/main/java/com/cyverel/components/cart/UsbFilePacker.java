/*
 * Gathers the files listed in a USB gift box's saved file tree, lets the user relocate missing
 * ones, checks free disk space and packs the files into numbered zip archives. The calls must run
 * in order: generateUsbFileList fills allFiles and allFilesWithZipPath, then validateFiles or
 * calculateTotalFileSizeAndVerifyAvailable sets totalSize, and only then can
 * zipTreeItemModelFilesWithDialog run. FileWithZipPath pairs each file on disk with its path
 * inside the zip, and relocation rewrites both. The cancel flag is polled during zipping, and
 * createdZips records every archive so that cleanup can delete them.
 */
package com.cyverel.components.cart;

import com.cyverel.components.ProgressPane;
import com.cyverel.components.filemanager.TreeItemModel;
import com.cyverel.components.project.ProjectController;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.Product;
import com.cyverel.utils.FileLocatorDialog;
import com.cyverel.utils.NotificationFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class UsbFilePacker {
	
    /**
     * Set by cancel() and checked before each file and each buffer chunk while zipping.
     */
    private boolean cancel= false;
	private List<File> allFiles= null;
	/**
	 * Starts at -1, meaning not yet known; zipping refuses to start while it is still below zero.
	 */
	private long totalSize= -1;
	private Window owner;
	private ProgressPane pp= null;
	private TreeItemModel root= null;
	private ProjectController projectController = null;
	private GiftBoxUsb giftBoxUsb= null;
	/**
	 * Kept in the same order as allFiles, so index i in both lists refers to the same file.
	 */
	private List<FileWithZipPath> allFilesWithZipPath;
    private List<File> createdZips= null;
    
    public UsbFilePacker(GiftBoxUsb giftBoxUsb, ProjectController pc, ProgressPane pp, Window owner) {
        this.pp= pp;
        this.owner = owner;
        this.projectController= pc;
        this.giftBoxUsb= giftBoxUsb;
    }
    
    /**
     * Returns null, after printing a reason, when there is no gift box product, no saved list file
     * or no loadable tree; otherwise it returns a fresh list that replaces any earlier one.
     */
    public List<File> generateUsbFileList() {
    	if (giftBoxUsb == null) {
    		System.err.println("No GiftBoxUsb product found in project: " + projectController.getProject().getId());
    		return null;
    	}
    	File usbFileListFile= PersistenceHandler.getUsbFileListFile(projectController.getProject(), giftBoxUsb);
    	if (usbFileListFile == null || !usbFileListFile.exists()) {
    		System.err.println("No USB file list found for project: " + projectController.getProject().getId());
    		return null;
    	}
    	else {
    		// The tree is loaded through the project's USB product rather than the giftBoxUsb
    		// field, while the list-file check above uses the field.
    		root = PersistenceHandler.loadTreeItemModel(projectController.getProject(), (GiftBoxUsb)projectController.getProduct(Product.ProductType.USB));
    		if (root == null) {
    			System.err.println("No tree model found for project: " + projectController.getProject().getId());
    			return null;
    		}
    		allFilesWithZipPath = new ArrayList<>();
    		allFiles= new ArrayList<>();
    		// Collect all files and their zip paths
    	    collectFilesRecursive(root, "", allFilesWithZipPath);
    	    // allFiles is derived from the paired list, so the two lists stay index-aligned.
    	    for ( FileWithZipPath fwzp : allFilesWithZipPath) {
    	    	allFiles.add(fwzp.file);
    	    }
    	    return allFiles;
    	}
    }
    
    /**
     * Returns false only when the locator reports no map at all; a map with no entries means
     * nothing moved and nothing needs saving.
     */
    public boolean validateFiles(FileLocatorDialog fld, ProgressPane pp) {
    	if (allFiles == null)
    		throw new IllegalStateException("No files collected. Please call generateUsbFileList() first.");
    	FileLocatorDialog.ValidationResults results = fld.validateAndLocateFiles(allFiles, null, null, owner, true, pp);
    	Map<File, File> updatedLocations = results.getFoundFiles();
    	// Taken from the locator before the cancel check, so totalSize is set even when this
    	// returns false.
    	this.totalSize= results.getTotalSize();
    	if (updatedLocations == null) {
    		return false; // User cancelled the file location dialog
    	} else if (updatedLocations.size() > 0) {
    		// Update the allFilesWithZipPath list
    		for (FileWithZipPath fwzp : allFilesWithZipPath) {
    			File relocatedFile = updatedLocations.get(fwzp.file);
    			if (relocatedFile != null) {
    				// Update the file and zipPath String in the FileWithZipPath object 
    				String originalName = fwzp.file.getName();
    				fwzp.file = relocatedFile;
    				// Every occurrence of the old file name in the zip path is swapped for the new
    				// one; for example "Photos/a.jpg" relocated to "b.jpg" becomes "Photos/b.jpg".
    				fwzp.zipPath = fwzp.zipPath.replace(originalName, relocatedFile.getName());
    			}
    		}
    		// The paths of each file (leaf node) in the root TreeItemModel are updated with the relocated file paths.
    		updateTreeItemModelWithLocations(root, updatedLocations);
    		// Save the updated root TreeItemModel back to disk overwriting the original saved version.
    		PersistenceHandler.saveTreeItemModel(projectController.getProject(), giftBoxUsb, root);
    		// Update the ProjectController with the reloaded root fileview
    		Task<Void> task = new Task<Void>() {
    			@Override
    			protected Void call() throws Exception {
    				// reloadFileView is queued onto the JavaFX application thread from a
    				// low-priority background thread.
    				Platform.runLater(()-> {
    					projectController.reloadFileView();
    				});
    				return null;
    			}
    		};
    		Thread thread = new Thread(task);
    		thread.setPriority(Thread.MIN_PRIORITY);
    		thread.start();
    		
    	}
    	return true;   	
    }
    
    /**
     * Walks the tree depth first and rewrites only leaf paths that have an entry in the map; the
     * lookup works because File equality compares path names.
     */
    public static void updateTreeItemModelWithLocations(TreeItemModel root, Map<File, File> locationMap) {
        if (root == null || locationMap == null || locationMap.isEmpty()) return;

        if (root.getChildren() != null && !root.getChildren().isEmpty()) {
        	for (TreeItemModel child : root.getChildren()) {
        		updateTreeItemModelWithLocations(child, locationMap);
        	}
        } else {
        	// Leaf node, check if we need to update its path
        	String originalPath = root.getPath();
        	if (originalPath != null) {
        		File originalFile = new File(originalPath);
        		File relocatedFile = locationMap.get(originalFile);
        		if (relocatedFile != null) {
        			root.setPath(relocatedFile.getAbsolutePath());
        		}
        	}
        }
        return;
    } 

    /**
     * Files that do not exist add zero, because File.length returns 0 for them.
     */
    private long calculateTotalSize() {
    	if (allFiles == null)
    		throw new IllegalStateException("No files collected. Please call generateUsbFileList() first.");
    	totalSize= 0;
    	for (File file : allFiles) {
    		totalSize += file.length();
    	}
    	return totalSize;
    }

    /**
     * Recomputes the size only when it is unknown or zero. Returns true when the free space cannot
     * be read, so the zipping still proceeds.
     */
    public boolean calculateTotalFileSizeAndVerifyAvailable(File outputDir) {
    	if (allFiles == null)
    		throw new IllegalStateException("No files collected. Please call generateUsbFileList() first.");
    	if (totalSize <= 0 )
    		calculateTotalSize();
    	long usableSpace;
    	try {
    		FileStore store = Files.getFileStore(Paths.get(outputDir.getAbsolutePath()));
    		usableSpace = store.getUsableSpace();
    	} catch (IOException e) {
    		IOException ioe= new IOException("Unable to determine available disk space. Please check your disk and try again.");
    		ioe.initCause(e);
    		ioe.setStackTrace(e.getStackTrace());
    		// Available space unknown: continue anyway.
    		return true;
    	}
        // Verify we have enough space
    	if(usableSpace < totalSize) {
    		String needed= humanReadableByteCountBin(totalSize);
    		String available= humanReadableByteCountBin(usableSpace);
    		String diff= humanReadableByteCountBin(totalSize - usableSpace);
    		String msg= "We need " + needed + " to package up all of the files you are sending to your customer. "
    					+ "You only have " + available + " available. Please clear " + diff +" space from your hard drive and try again";
    		NotificationFactory.builder()
            .title("More disk space needed")
            .message(msg)
            .type(Alert.AlertType.CONFIRMATION)
            .owner(owner)
            .buttons(ButtonType.OK)
            .show();
    		return false;
    	}
    	return true;
    }

    /**
     * With no collected list, it writes one empty placeholder archive and returns it.
     */
    public File[] zipTreeItemModelFilesWithDialog(File outputDir, long maxZipSizeBytes) throws IOException {
    	if (allFiles == null) {
    		File emptyFile = new File(outputDir, "files-001.zip");
    		emptyFile.createNewFile();
    		return new File[] { emptyFile };
    	}
    	if (totalSize < 0) {
    		throw new IllegalArgumentException("Total size not calculated. Please call calculateTotalFileSizeAndVerifyAvailable() before zipping.");
    	}
    	if(pp != null) {
    		pp.setUseFileAttributesForLabels(true);
    		pp.setProgress(0);
    		pp.setTotal(totalSize);
    	}

    	// Assign each file to a zip using the GiftBoxUsb drive assignment;
    	// a new zip is started whenever the assigned drive changes.
    	long[] sizes = new long[allFilesWithZipPath.size()];
    	for (int i = 0; i < allFilesWithZipPath.size(); i++) {
    		sizes[i] = allFilesWithZipPath.get(i).file.length();
    	}
    	// Each driveOf value belongs to the file at the same index; an empty file list skips the
    	// assignment call.
    	int[] driveOf = allFilesWithZipPath.isEmpty()
    			? new int[0] : GiftBoxUsb.assignDrives(sizes, maxZipSizeBytes);

    	createdZips = new ArrayList<>();
    	int zipIndex = 1;
    	int currentDrive = -1;
    	ZipOutputStream zos = null;
    	File currentZipFile = null;

    	try {
    		for (int i = 0; i < allFilesWithZipPath.size(); i++) {
    			if (cancel) {
    				cancelCleanUp(null, zos, createdZips);
    				return null;
    			}
    			// A change in drive number closes the current archive and opens the next one; for
    			// example driveOf {0,0,1} gives files-01.zip with two entries and files-02.zip
    			// with one.
    			if (zos == null || driveOf[i] != currentDrive) {
    				if (zos != null) {
    					zos.finish();
    					zos.close();
    				}
    				String zipName = String.format("files-%02d.zip", zipIndex++);
    				currentZipFile = new File(outputDir, zipName);
    				zos = new ZipOutputStream(new FileOutputStream(currentZipFile));
    				createdZips.add(currentZipFile);
    				currentDrive = driveOf[i];
    			}
    			FileWithZipPath fwzp = allFilesWithZipPath.get(i);
    			// The drive check runs before this skip, so a directory can still cause a new
    			// archive to be opened.
    			if (fwzp.file.isDirectory()) 
    				continue; // skip directories
    			try (FileInputStream fis = new FileInputStream(fwzp.file)) {
    				// Zip entry names always use forward slashes, even when the stored path has
    				// Windows separators.
    				ZipEntry zipEntry = new ZipEntry(fwzp.zipPath.replace("\\", "/"));
    				zos.putNextEntry(zipEntry);
    				byte[] buffer = new byte[8192];
    				int len;
    				while ((len = fis.read(buffer)) > 0) {
    					 if (cancel) {
    						 cancelCleanUp(fis, zos, createdZips);
    						 return null;
    					 }
    					 zos.write(buffer, 0, len);
    					 if (pp != null) {
    						 // Progress is counted in bytes, which matches the total set from
    						 // totalSize.
    						 pp.addProgress(len);
    					 }
    				}
    				zos.closeEntry();
    			}
    		}
    		if (zos != null) {
    			zos.finish();
    			zos.close();
    		}
    		return createdZips.toArray(new File[0]);
    	} catch (IOException e) {
    		if (zos != null) {
    			try { zos.close(); } catch (IOException x) {}
    		}
    		if (currentZipFile != null && currentZipFile.exists()) {
    			currentZipFile.delete();
    		}
    		for (File f : createdZips) {
    			if (f.exists()) f.delete();
    		}
    		throw e;
    	} finally {
    		if (zos != null) {
    			try { zos.close(); } catch (IOException x) {}
    		}
    	}
    }

    /**
     * Deletes the archives from the last zipping run and empties the list, so calling it again
     * does nothing.
     */
    public void cleanUpFiles() {
        if (createdZips != null) {
            for (File zip : createdZips) {
                if (zip.exists()) {
                    zip.delete();
                }
            }
            createdZips.clear();
        }
    }
    
    /**
     * Close failures are ignored so that deleting the partial archives always runs.
     */
    private void cancelCleanUp(FileInputStream fis, ZipOutputStream zos, List<File> createdZips) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {}
        }
        if (zos != null) {
            try {
                zos.close();
            } catch (IOException e) {}
        }
        for (File f : createdZips) {
            if (f.exists()) f.delete();
        }
    }

    public void cancel() {
    	this.cancel= true;
    }
    
    /**
     * Folder names build up the zip path, and the root adds no segment; for example root > Photos
     * > a.jpg yields "Photos/a.jpg". A folder with no children is treated as a leaf and is added
     * only if it is a file with a path.
     */
    private static void collectFilesRecursive(TreeItemModel node, String basePath, List<FileWithZipPath> result) {
    	if (node.getChildren() != null && !node.getChildren().isEmpty()) {
    		// Folder node, recurse
    		String folderName= node.isRoot() ? "" : node.getName();
    		String nextBase= basePath.isEmpty() ? folderName : basePath + "/" + folderName;
    		for (TreeItemModel child : node.getChildren()) {
    			collectFilesRecursive(child, nextBase, result);
    		}
    	} else {
    		// Leaf node, check if it's a file
    		String path= node.getPath();
    		if (path != null && node.isFile()) {
    			String fileName= node.getName();
    			String relPath= basePath.isEmpty() ? fileName : basePath + "/" + fileName;
    			result.add(new FileWithZipPath(new File(path), relPath));
    		}
    	}
    }

    /**
     * Uses powers of 1024; for example 3,145,728 bytes gives exp 2, prefix M, and "3.0 MB", while
     * kilobytes are shown without a decimal.
     */
    private static String humanReadableByteCountBin(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "" + "KMGTPE".charAt(exp - 1);
        double value= bytes / Math.pow(1024, exp);
        DecimalFormat df;
        if (exp >= 2) { // MB+
            df = new DecimalFormat("#,##0.0");
        } else {
            df = new DecimalFormat("#,##0");
        }
        return df.format(value) + " " + pre + "B";
    }
    
    /**
     * Sorts the zip files by path and renames them in that order to prefix-01.zip, prefix-02.zip
     * and so on, leaving any file that already has its target name in place.
     */
    public static void renameZipFilesInDirectory(File directory, String prefix) {
        File[] zips = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".zip"));
        if (zips == null) return;
        Arrays.sort(zips);

        int idx = 1;
        for (File zip : zips) {
            String newName = String.format("%s-%02d.zip", prefix, idx++);
            File newFile = new File(directory, newName);
            if (!zip.equals(newFile)) {
                zip.renameTo(newFile);
            }
        }
    }
    
    /**
     * The fields are mutable because relocation replaces the file and rewrites the zip path in
     * place.
     */
    private static class FileWithZipPath {
        File file;
        String zipPath;

        FileWithZipPath(File file, String zipPath) {
            this.file = file;
            this.zipPath = zipPath;
        }
    }

} // end class UsbFilePacker
