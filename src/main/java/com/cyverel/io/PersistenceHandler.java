package com.cyverel.io;

import com.cyverel.ApplicationController;
import com.cyverel.Launcher;
import com.cyverel.components.filemanager.TreeItemModel;
import com.cyverel.models.BaseModel;
import com.cyverel.models.ImageData;
import com.cyverel.models.cart.Cart;
import com.cyverel.models.product.Asset;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.BookPage;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.GiftBoxUsb;
import com.cyverel.models.product.GiftNote;
import com.cyverel.models.product.Product;
import com.cyverel.models.project.ImageDataList;
import com.cyverel.models.project.Project;
import com.cyverel.models.project.ProjectDescriptor;
import com.cyverel.models.project.ProjectList;
import com.cyverel.models.template.Template;
import com.cyverel.models.template.TemplateDigest;
import com.cyverel.models.template.TemplateList;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.ExifUtils;
import com.cyverel.utils.FileUtils;
import com.cyverel.utils.ImageUtils;
import com.cyverel.utils.Resources;
import com.cyverel.utils.ZipUtils;
import com.drew.metadata.Metadata;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.management.RuntimeErrorException;

import org.apache.fop.cli.Main;

public class PersistenceHandler {

    public static final String FILE_NAME_PROJECT = "project.json";
    public static final String FILE_NAME_PROJECTS = "projects.json";
    public static final String FILE_NAME_PRODUCTS = "products";
    public static final String FILE_NAME_USB_FILE_LIST = "file-list.json";
    public static final String FILE_NAME_SHORTCUT_DIR = "shortcuts";
    public static final String FILE_EXTRACTED_FRAME_DIR = "extracted-frames";
    public static final String FILE_NAME_CART = "cart.json";
    public static final String FILE_NAME_PROXY_IMAGES = "proxy";
    public static final String FILE_NAME_PHOTOS_LIST = "photos.json";
    public static final String FILE_NAME_PHOTOS_DIR = "photos";
    
    public static final String FILE_NAME_TEMPLATES_ZIP = "templates.zip";
    public static final String FILE_NAME_TEMPLATE_LIST_JSON = "templates.json";
    
    private static final String FILE_NAME_DEFAULT_GIFT_NOTE_DESIGN = "default-gift-note-design.json";
    private static final String FILE_NAME_DEFAULT_GIFT_NOTE_META = "default-gift-note-meta.json";  // fontStyling + message
    private static final String FILE_NAME_INSTALLED_CHECKSUMS = "installed-checksums.json";
    private static final String FILE_NAME_PENDING_CHECKSUMS = "pending-checksums.json";
    
    private static File appDataDir = null;
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final ExecutorService IO_EXECUTOR = Executors.newCachedThreadPool();
    
    // Striped lock for atomic save operations to prevent conflicts
    // Uses fixed number of locks to avoid memory leaks from accumulating one lock per file path.
    // Files with the same path will share a lock (correct behavior), but unrelated paths
    // won't prevent each other's saves unnecessarily.
    private static final int SAVE_LOCK_STRIPES = 64;
    private static final Object[] SAVE_LOCKS = new Object[SAVE_LOCK_STRIPES];
    static {
        for (int i = 0; i < SAVE_LOCK_STRIPES; i++) {
            SAVE_LOCKS[i] = new Object();
        }
    }
    
    /**
     * Resolves the application directory based on the current runtime state.
     * <p>
     * This method determines the application directory by:
     * <ul>
     * <li>In development mode: Uses the current working directory</li>
     * <li>In production: Uses the install4j-provided directory (system property
     * {@code install4j.appDir})</li>
     * <li>As fallback: Attempts to derive from class location</li>
     * </ul>
     * </p>
     *
     * @return the resolved application directory as a {@code File}
     * @throws IllegalStateException if the directory cannot be determined in
     * production mode
     */
    public static File getAppDirectory() {
        if (Launcher.IS_DEV_MODE) {
            return new File(System.getProperty("user.dir"));
        }

        // Get install4j application directory from system property
        String appDir = System.getProperty("install4j.appDir");
        if (appDir != null && !appDir.isEmpty()) {
            return new File(appDir);
        }

        // Fallback: try to derive from class location
        try {
            // The fallback takes the parent of the code source holding the FOP Main class, that
            // is, the folder containing that jar.
            return new File(Main.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI())
                    .getParentFile();
        } catch (Exception e) {
            throw new IllegalStateException("Could not determine application directory", e);
        }
    }

    /**
     * Resolves a bundled binary executable based on toolDir, resource, and OS.
     *
     * @param toolDir the tool directory (may contain slashes for nested paths)
     * @param baseName the base name of the executable (without extension/OS
     * suffix)
     * @return File pointing to the expected location of the binary
     */
    public static File getBundledBinary(String toolDir, String baseName) {
        String ext = null;
        String os = null;
        String archDir = "";
        if (AppUtils.isWindows()) {
            ext = ".exe";
            os = "win";
        } else if (AppUtils.isMac()) {
            ext = "";
            os = "mac";
            // Mac builds pick intel or arm binaries from os.arch; other non-Windows systems get a
            // null os and ext, which become the text "null" in the path.
            String arch = System.getProperty("os.arch").toLowerCase();
            if (arch.contains("x86") || arch.contains("amd64")) {
                archDir = "intel" + File.separator;
            } else {
                archDir = "arm" + File.separator;
            }
        }

        File baseDir;
        if (Launcher.IS_DEV_MODE) {
            // Walk up from user.dir to find the directory that contains bin/.
            File current = new File(System.getProperty("user.dir"));
            if (new File(current, "bin").exists()) {
                baseDir = current;
            } else {
                // Walk up the tree until we find bin/ or hit the root
                while (current != null && !new File(current, "bin").exists()) {
                    current = current.getParentFile();
                }
                baseDir = current != null ? current : new File(System.getProperty("user.dir"));
            }
        } else {
            baseDir = getAppDirectory();
        }
        return new File(baseDir, "bin" + File.separator + os + File.separator + toolDir + File.separator + archDir + baseName + ext);
    }

    /**
     * Persists the specified project by updating its modification date,
     * serializing it to JSON, and writing it to the project directory.
     * <p>
     * This method performs the following operations:
     * <ul>
     * <li>Updates the project's modification date</li>
     * <li>Resolves the target file path based on the project's ID</li>
     * <li>Converts the project model to JSON and persists it to disk</li>
     * </ul>
     * </p>
     *
     * @param project The {@link Project} instance to be saved. Must not be
     * {@code null}.
     */
    public static void saveProject(Project project) {
        project.updateDateModified();
        File projectFile = new File(getProjectDirectory(project), FILE_NAME_PROJECT);
        saveModel(project, projectFile);
    }

    /**
     * Loads a project from persistent storage identified by its unique ID.
     * <p>
     * This method performs the following operations:
     * <ul>
     * <li>Resolves the file path using the provided project ID</li>
     * <li>Reads the project data from the JSON file</li>
     * <li>Deserializes the data into a {@code Project} instance</li>
     * </ul>
     * </p>
     *
     * @param id The unique identifier of the project to load. Must not be
     * {@code null} or empty.
     * @return The fully deserialized {@link Project} object, or {@code null} if
     * the file doesn't exist.
     */
    public static Project loadProject(String id) {
        File projectFile = new File(getProjectDirectory(id), FILE_NAME_PROJECT);
        return loadModel(projectFile, Project.class);
    }

    /**
     * Loads multiple {@link Product} instances from persistent storage based on
     * an array of product IDs.
     * <p>
     * This method delegates to {@link #loadProduct(Project, String)} for each
     * product ID and aggregates the results into a {@code List}.
     * </p>
     *
     * @param project The parent {@link Project} that contains the products.
     * Must not be {@code null}.
     * @param ids An array of product IDs to load. Must not be {@code null} or
     * empty.
     * @return A {@code List} containing the loaded {@link Product} instances.
     */
    public static List<Product> loadProducts(Project project, String[] ids) {
        List<Product> products = new ArrayList<>();
        // A missing product file yields null, which is added as is; the list keeps the same size
        // and order as ids.
        for (String id : ids) {
            Product product = loadProduct(project, id);
            products.add(product);
        }
        return products;
    }

    /**
     * Loads a single {@link Product} from persistent storage identified by its
     * unique ID.
     * <p>
     * This method performs the following operations:
     * <ul>
     * <li>Resolves the file path using the project and product IDs</li>
     * <li>Reads the product data from the JSON file</li>
     * <li>Deserializes the data into a {@code Product} instance</li>
     * <li>Enables notifications for property changes</li>
     * </ul>
     * </p>
     *
     * @param project The parent {@link Project} that contains the product. Must
     * not be {@code null}.
     * @param id The product's unique identifier. Must not be {@code null} or
     * empty.
     * @return The fully deserialized {@link Product} object with notifications
     * enabled, or {@code null} if the file doesn't exist.
     */
    public static Product loadProduct(Project project, String id) {
        File productFile = new File(getProductDirectory(project, id), id + ".json");
        Product product = loadModel(productFile, Product.class);
        if (product != null) {
            // Migration runs before listeners are turned on, so its changes do not trigger
            // change-driven saves while loading.
            migrateProductOnLoad(project, product, productFile);
            product.setNotifyListeners(true);
        }
        return product;
    }

    /**
     * Run per-product version-aware migrations right after deserialization.
     * Currently migrates FlipPads whose data version is below 1.
     */
    private static void migrateProductOnLoad(Project project, Product product, File productFile) {
        // Only FlipPads carry a data version here; every other product type passes through
        // unchanged.
        if (!(product instanceof FlipPad pad)) {
            return;
        }
        // Version 1 or above means migrated already, which keeps this from re-running and
        // re-saving on every load.
        if (pad.getDataVersion() >= 1) {
            // Already migrated.
            return;
        }

        // The cover side lives on disk in the front-design canvas config.
        // Three cases:
        //   (a) front-design.json exists and parses cleanly → use its flag.
        //   (b) front-design.json is missing → false is used.
        //   (c) front-design.json exists but can't be read → skip migration
        //       this load and let the next one retry.
        boolean fullFrameCover = false;
        File frontDesign = new File(getProductDirectory(project, product), "front-design.json");
        if (frontDesign.exists()) {
            try {
                String json = FileUtils.readFromFile(frontDesign);
                fullFrameCover = JsonUtils.parseIsFullFrameLayout(json).orElse(false);
            } catch (IOException e) {
                System.err.println("Skipping FlipPad cover migration this load — could not read front design: " + e.getMessage());
                // Returning without saving leaves the pad at its old version, so the next load
                // retries instead of committing a possibly wrong default.
                return;
            }
        }
        pad.migrateIfNeeded(fullFrameCover);
        // The migrated pad is written back at once so later loads take the early return above.
        saveModel(pad, productFile);
    }

    /**
     * Deletes a specific asset file associated with a product from persistent
     * storage.
     * <p>
     * This method performs the following operations:
     * <ul>
     * <li>Resolves the absolute path to the asset file</li>
     * <li>Attempts to delete the file from the file system</li>
     * <li>Prints loggin message if deletion fails</li>
     * </ul>
     * </p>
     *
     * @param project The parent {@link Project} that contains the product. Must
     * not be {@code null}.
     * @param product The {@link Product} that owns the asset. Must not be
     * {@code null}.
     * @param assetName The name/path of the asset file to delete. Must not be
     * {@code null} or empty.
     */
    public static void deleteProductAsset(Project project, Product product, String assetName) {
        File asset = new File(getProductDirectory(project, product), assetName);
        // Failure is only logged; callers get no signal that the file remained.
        if (!asset.delete()) {
            System.out.println("Failed to delete asset: " + asset.getAbsolutePath());
        }
    }

    /**
     * Returns false both when the directory is absent and when the deletion fails.
     */
    public static boolean deleteProductDirectory(Project project, Product product) {
        File dir = getProductDirectory(project, product);
        if (!dir.exists()) {
            return false;
        }
        return FileUtils.deleteDirectory(dir);
    }

    /**
     * Copies an asset file to the product's directory in persistent storage
     * with an optional new filename.
     * <p>
     * This method performs the following operations:
     * <ul>
     * <li>Resolves the destination directory based on project and product</li>
     * <li>Creates the destination directory if it does not exist</li>
     * <li>Copies the file using the original or new filename (overwrites
     * existing files)</li>
     * </ul>
     * </p>
     * <p>
     * <b>Note:</b> Silently overwrites any existing file at the destination
     * path.
     * </p>
     *
     * @param source The source asset file to copy. Must not be {@code null}.
     * @param project The parent {@link Project} that will contain the asset.
     * Must not be {@code null}.
     * @param product The {@link Product} that will contain the asset. Must not
     * be {@code null}.
     * @param newName The new filename to use for the copied asset. If
     * {@code null}, uses the original filename.
     */
    public static void copyProductAsset(File source, Project project, Product product) {
        copyProductAsset(source, project, product, null);
    }

    public static void copyProductAsset(File source, Project project, Product product, String newName) {
        File dest = getProductDirectory(project, product);
        if (!dest.exists()) {
            dest.mkdirs();
        }
        // With no new name the source file name is kept; REPLACE_EXISTING silently overwrites an
        // asset of the same name.
        dest = new File(dest, (newName != null ? newName : source.getName()));
        try {
            Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            handleException(e);
        }
    }

    public static boolean backupProduct(Project project, Product product) {
        File productDir = getProductDirectory(project, product);
        if (productDir.exists()) {
            File tempDir = getProjectBackupFile(project, product);
            try {
                FileUtils.copyDirectory(productDir, tempDir);
                return true;
            } catch (IOException e) {
                handleException(e);
            }
            return false;
        }

        return false;
    }

    public static boolean restoreBackedUpProduct(Project project, Product product) {
        File toRename = getProductDirectory(project, product);
        File tempDir = getProjectBackupFile(project, product);
        if (toRename.exists() && tempDir.exists()) {
            File productDir = toRename.getAbsoluteFile();
            // Rename the original directory to avoid conflict
            if (!toRename.renameTo(new File(toRename.getParentFile(), toRename.getName() + "_modified"))) {
                System.out.println("Failed to rename original directory to _modified.");
                return false;
            }

            // Attempt to rename the backup directory to the original project directory
            boolean success = tempDir.renameTo(productDir);
            if (!success) {
                // If renaming fails, copy contents
                try {
                    // Copying into productDir after the rename moved the original away puts the
                    // backup contents at the original path.
                    FileUtils.copyDirectory(tempDir, productDir);
                    success = true;
                } catch (IOException e) {
                    System.out.println("Failed to rename the backup directory to the original project.");
                    // Attempt to restore the original directory if needed
                    toRename.renameTo(productDir);
                    handleException(e);
                    return false;
                }
            }

            if (success) {
                // Delete the renamed original directory if it's no longer needed
                FileUtils.deleteDirectory(new File(toRename.getParentFile(), toRename.getName() + "_modified"));

                return true;
            } else {
                System.out.println("Failed to restore product.");
                return false;
            }
        } else {
            System.out.println("Product or backup directory does not exist.");
            return false;
        }
    }

    public static boolean deleteProductBackup(Project project, Product product) {
        File backup = getProjectBackupFile(project, product);
        if (backup.exists()) {
            return FileUtils.deleteDirectory(backup);
        }
        return false;
    }

    private static File getProjectBackupFile(Project project, Product product) {
        File prodDir = getProductDirectory(project, product);
        // The backup is a sibling of the product directory inside "products", named "<id>_backup";
        // for id "p1" that is products/p1_backup.
        return new File(prodDir.getParentFile(), product.getId() + "_backup");
    }

    /**
     * Persists the specified product by updating its modification date,
     * serializing it to JSON, and writing it to the product file.
     * <p>
     * This method performs the following operations:
     * <ul>
     * <li>Updates the product's modification date</li>
     * <li>Resolves the target file path based on the product and project
     * IDs</li>
     * <li>Converts the product model to JSON and persists it to disk</li>
     * </ul>
     * </p>
     *
     * @param project The parent {@link Project} that contains the product. Must
     * not be {@code null}.
     * @param product The {@link Product} instance to be saved
     */
    public static void saveProduct(Project project, Product product) {
        product.updateDateModified();
        File productFile = new File(getProductDirectory(project, product), product.getId() + ".json");
        saveModel(product, productFile);
    }

    /**
     * Persists the canvas configuration (design) for an Asset in JSON format to
     * the product's directory. This method serializes the provided design data
     * and stores it in a file named according to the asset's path.
     *
     * @param project The {@link Project} that contains the {@link Asset}. Must
     * not be {@code null}.
     * @param product The {@link Product} instance that the asset belongs to.
     * Must not be {@code null}.
     * @param asset The {@link Asset} whose design configuration is being saved.
     * Must not be {@code null}.
     * @param designJson The design configuration data in JSON format. Must not
     * be {@code null}.
     */
    public static void saveProductDesign(Project project, Product product, Asset asset, String designJson) {
        File designFile = new File(getProductDirectory(project, product), asset.getPath());
        saveFile(designJson, designFile);
    }

    /**
     * Persists the shopping cart state to a JSON file in the project directory.
     * <p>
     * This method performs the following operations:
     * <ul>
     * <li>Updates the cart's last-modified timestamp</li>
     * <li>Resolves the cart file path inside the project directory</li>
     * <li>Uses {@link #saveModel(Object, File)} to convert the cart object to
     * JSON and write it to disk</li>
     * </ul>
     * </p>
     * <p>
     * This ensures that the cart’s persisted state always reflects its current
     * configuration and timestamp.
     * </p>
     *
     * @param project the {@link Project} that owns the cart; must not be
     * {@code null}
     * @param cart the {@link Cart} instance to be persisted; must not be
     * {@code null}
     */
    public static void saveCart(Project project, Cart cart) {
        cart.updateDateModified();
        File cartFile = new File(getProjectDirectory(project), FILE_NAME_CART);
        saveModel(cart, cartFile);
    }

    /**
     * Loads the persisted shopping cart state from the project directory.
     * <p>
     * This method attempts to read and deserialize the cart JSON file associated
     * with the given project. If the file does not exist, it returns
     * {@code null}.
     * </p>
     * <p>
     * The underlying file location is determined using the project’s internal ID
     * (via {@link #getProjectDirectory(Project)}).
     * </p>
     *
     * @param project the {@link Project} whose cart data should be loaded; must
     * not be {@code null}
     * @return the deserialized {@link Cart} instance if found, or {@code null}
     * if the file does not exist
     */
    public static Cart loadCart(Project project) {
        File cartFile = new File(getProjectDirectory(project), FILE_NAME_CART);
        return loadModel(cartFile, Cart.class);
    }

    public static File getProductDirectory(Project project, Product product) {
        File productsDir = getProductsDirectory(project);
        return new File(productsDir, product.getId());
    }
    

    public static File getProductDirectory(Project project, String id) {
        File productsDir = getProductsDirectory(project);
        return new File(productsDir, id);
    }

    public static File getProjectDirectory(Project project) {
        return getProjectDirectory(project.getId());
    }

    /**
     * Projects live directly under the app data directory, one folder per project id.
     */
    public static File getProjectDirectory(String projectId) {
        File appDir = getAppDataDirectory();
        return new File(appDir, projectId);
    }

    public static File getProductsDirectory(Project project) {
        File projectsDir = getProjectDirectory(project);
        return new File(projectsDir, FILE_NAME_PRODUCTS);
    }

    public static File getUserPreferencesFile() {
        return new File(getAppDataDirectory(), "preferences.json");
    }

    public static File getGiftNoteDesignFile(Project project, GiftNote gn) {
        // Only the last segment of the asset path is used, so any directories in the design path
        // are dropped.
        return new File(getProductDirectory(project, gn), new File(gn.getDesignAsset().getPath()).getName());
    }

    public static File getExtractedFrameDirectory(Project project, Product product) {
        return new File(getProductDirectory(project, product), FILE_EXTRACTED_FRAME_DIR);
    }

    public static void saveImageDataList(Project project, ImageDataList imageDataList) {
        imageDataList.updateDateModified();
        File imageDataFile = new File(getPhotosDirectory(project), FILE_NAME_PHOTOS_LIST);
        saveModel(imageDataList, imageDataFile);
    }

    public static ImageDataList loadImageDataList(Project project) {
        File imageDataFile = new File(getPhotosDirectory(project), FILE_NAME_PHOTOS_LIST);
        ImageDataList list = loadModel(imageDataFile, ImageDataList.class);
        // The migrated fields are changed in memory only; they reach disk on the next
        // saveImageDataList.
        if (list != null) {
            migrateExifBaselines(list);
        }
        return list;
    }

    /**
     * Migration: for any ImageData still missing its EXIF
     * baseline fields (lastModified, rotation-at-import,
     * swaps-at-import), read the original file and populate them.
     * No-op on already-migrated data.
     */
    public static void migrateExifBaselines(ImageDataList list) {
        // Each entry is repaired independently; a missing original file or unreadable metadata
        // leaves that entry unmigrated so a later load can try again.
        for (ImageData img : list.getImageDatas()) {
            boolean needsExif = !img.isExifBaselineSet();
            // A non-positive import time counts as never recorded, so 0 from older data triggers
            // the mtime capture.
            boolean needsMtime = img.getImportFileModified() <= 0;
            if (!needsExif && !needsMtime) continue;
            try {
                File f = new File(img.getPath());
                if (!f.exists()) continue;
                if (needsMtime) img.setImportFileModified(f.lastModified());
                if (needsExif) {
                    Metadata md = ExifUtils.extractMetadata(img.getPath());
                    if (md != null) {
                        img.setExifRotationAtImport(ExifUtils.getImageRotation(md));
                        img.setExifSwapsDimensionsAtImport(ExifUtils.exifSwapsDimensions(md));
                        // The baseline flag is set only when metadata was read, so files with no
                        // EXIF are re-examined on each load.
                        img.setExifBaselineSet(true);
                    }
                }
            } catch (Exception ignored) {
                // Never let baseline capture block a load.
            }
        }
    }

    public static File getPhotosDirectory(Project project) {
        File photosDir = new File(getProjectDirectory(project), FILE_NAME_PHOTOS_DIR);
        if (!photosDir.exists()) {
            photosDir.mkdirs();
        }
        return photosDir;
    }

    public static File getProxyImageDirectory(Project project) {
        File proxyDir = new File(getPhotosDirectory(project), FILE_NAME_PROXY_IMAGES);
        if (!proxyDir.exists()) {
            proxyDir.mkdirs();
        }
        return proxyDir;
    }

    public static TreeItemModel loadTreeItemModel(Project project, GiftBoxUsb product) {
        File location = new File(getProductDirectory(project, product), FILE_NAME_USB_FILE_LIST);
        return loadModel(location, TreeItemModel.class);
    }

    public static void saveTreeItemModel(Project project, GiftBoxUsb product, TreeItemModel root) {
        File location = new File(getProductDirectory(project, product), FILE_NAME_USB_FILE_LIST);
        if (!location.getParentFile().exists()) {
            location.getParentFile().mkdirs();
        }
        // Each call gets its own UUID temp file so overlapping background saves of the same list
        // never write the same temp path; atomicSave's stripe lock then orders their swaps.
        String uniqueId = UUID.randomUUID().toString();
        final File tmpFile = new File(getProductDirectory(project, product), FILE_NAME_USB_FILE_LIST + "-" + uniqueId + ".tmp");
        // The save runs on the cached pool, so this returns before the file is written and a load
        // right after may still see the previous content.
        IO_EXECUTOR.submit(() -> {
            try {
                atomicSave(tmpFile, location, root);
            } catch (Exception e) {
                System.err.println("Failed to save TreeItemModel: " + e.getMessage());
                handleException(e);
            }
        });
    }

    static boolean atomicSave(File tmpFile, File finalFile, Object model) {
        // floorMod keeps the stripe index in 0..63 even when hashCode is negative; for example a
        // hash of -5 maps to stripe 59. Equal absolute paths always share a lock, while unrelated
        // paths may collide and serialize, which is harmless.
        Object lock = SAVE_LOCKS[Math.floorMod(finalFile.getAbsolutePath().hashCode(), 
                                    SAVE_LOCK_STRIPES)];
        synchronized (lock) {
            return atomicSaveLocked(tmpFile, finalFile, model);
        }
    }
    
    /**
     * The existing final file is moved aside to "-old" before the temp file replaces it, and the
     * backup is deleted only after success, so after a failure the previous contents stay
     * recoverable under "-old". Callers must pass tmpFile and finalFile in the same directory for
     * renameTo to be a cheap rename.
     */
    private static boolean atomicSaveLocked(File tmpFile, File finalFile, Object model) {
        File backupFile = new File(finalFile.getParent(), finalFile.getName() + "-old");
        // For directories, we cannot rely solely on renaming without considering copying.
        // First, save model/JSON to tmpFile.
        boolean isDir = tmpFile.isDirectory();
        boolean success = false;
        try {
            // Save the model JSON to tmpFile
            saveModel(model, tmpFile);
            if (!tmpFile.exists()) {
                System.err.println("Temporary file/directory does not exist: " + tmpFile.getAbsolutePath());
                return false;
            }
            // Clean up if backup file exists from a previous failed attempt
            if (finalFile.exists()) {
                // A leftover "-old" from an earlier interrupted save must be cleared first,
                // otherwise renameTo onto it can fail on some platforms.
                if (backupFile.exists()) {
                    // Delete stale backup before attempting to create a new one
                    if (backupFile.isDirectory()) {
                        FileUtils.deleteDirectory(backupFile);
                    } else {
                        backupFile.delete();
                    }
                }
                
                boolean renamedToOld = finalFile.renameTo(backupFile);
                if (!renamedToOld) {
                    // Fallback copy method
                    try {
                        if (isDir) {
                            FileUtils.copyDirectory(finalFile, backupFile);
                            FileUtils.deleteDirectory(finalFile);
                        } else {
                            FileUtils.copyFile(finalFile, backupFile);
                            finalFile.delete();
                        }
                    } catch (Exception e) {
                        System.err.println("Failed to backup existing file: " + finalFile);
                        // handleException throws, so a failed backup copy ends the save here via
                        // the outer catch and the final file is left untouched.
                        handleException(e);
                    }
                }
            }
            // Rename tmpFile to finalFile
            boolean renamed = tmpFile.renameTo(finalFile);
            if (!renamed) {
                // fallback: copy tmpFile to finalFile
                try {
                    if (isDir) {
                        FileUtils.copyDirectory(tmpFile, finalFile);
                        FileUtils.deleteDirectory(tmpFile);
                    } else {
                        FileUtils.copyFile(tmpFile, finalFile);
                        tmpFile.delete();
                    }
                    success = true;
                } catch (Exception e) {
                    System.err.println("Failed to copy temp to final: " + finalFile);
                    handleException(e);
                }
            } else {
                success = true;
            }
            // If successful, delete the backup old file/directory
            if (success && backupFile.exists()) {
                try {
                    FileUtils.deleteDirectory(backupFile);
                } catch (Exception e) {
                    System.err.println("Warning: Failed to delete backup file: " + backupFile);
                    // Don't fail the whole operation, just log it
                }
            }
        } catch (Exception e) {
            handleException(e);
            success = false;
        }
        return success;
    }

    public static File getUsbFileListFile(Project project, GiftBoxUsb product) {
        return new File(getProductDirectory(project, product), FILE_NAME_USB_FILE_LIST);
    }

    public static File getUsbZipDirectory(Project project, GiftBoxUsb product) {
        File filesDir = new File(getProductDirectory(project, product), "zip");
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        return filesDir;
    }

    public static String loadBookPageJSON(Project project, Book book, BookPage page) throws IOException {
        File location = getBookPageFile(project, book, page);
        if (location.exists()) {
            return FileUtils.readFromFile(location);
        }
        return null;
    }
    
    public static File getBookPageFile(Project project, Book book, BookPage page) {
        return new File(getProductDirectory(project, book), page.getId() + "-design.json");
    }

    public static BufferedImage loadBookPagePreview(Project project, Book book, BookPage page) {
        File location = new File(getProductDirectory(project, book), page.getId() + "-thumb.jpg");
        if (location.exists()) {
            return ImageUtils.loadImage(location);
        }
        // Pages without a saved thumbnail get a blank white 250x136 placeholder instead of null,
        // so callers can always draw the result.
        BufferedImage img = new BufferedImage(250, 136, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return img;
    }

    public static void saveBookPage(Project project, Book book, BookPage page, String json, BufferedImage thumb) {
        File location = new File(getProductDirectory(project, book), page.getId() + "-design.json");
        if (!location.getParentFile().exists()) {
            location.getParentFile().mkdirs();
        }
        saveFile(json, location);
        // The design JSON goes through the temp-file path while the thumbnail is written directly,
        // and the page is notified only after both writes.
        ImageUtils.saveImage(thumb, new File(getProductDirectory(project, book), page.getId() + "-thumb.jpg"));
        page.pageDesignUpdated(thumb);
    }

    public static File saveBookPageSVG(Project project, Book book, BookPage page, String svg) {
        File location = new File(getHighResDirectory(project, book), page.getId() + ".svg");
        if (!location.getParentFile().exists()) {
            location.getParentFile().mkdirs();
        }
        saveFile(svg, location);
        return location;
    }

    public static File getHighResDirectory(Project project, Product product) {
        return new File(getProductDirectory(project, product), "high-res");
    }

    public static File saveGiftNoteSVG(Project project, GiftNote giftNote, String svg) {
        File location = new File(getHighResDirectory(project, giftNote), giftNote.getId() + ".svg");
        if (!location.getParentFile().exists()) {
            location.getParentFile().mkdirs();
        }
        saveFile(svg, location);
        return location;
    }

    public static void saveDefaultGiftNote(String designJson, String fontStyling, String message) {
        File designFile = new File(getAppDataDirectory(), FILE_NAME_DEFAULT_GIFT_NOTE_DESIGN);
        saveFile(designJson, designFile);
        try {
            // LinkedHashMap keeps fontStyling before message in the written JSON.
            Map<String, String> metaMap = new LinkedHashMap<>();
            metaMap.put("fontStyling", fontStyling);
            metaMap.put("message", message);
            File metaFile = new File(getAppDataDirectory(), FILE_NAME_DEFAULT_GIFT_NOTE_META);
            saveFile(objectMapper.writeValueAsString(metaMap), metaFile);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Deleting the design file is what makes hasDefaultGiftNote report false; the meta file alone
     * does not count.
     */
    public static void clearDefaultGiftNote() {
        File designFile = new File(getAppDataDirectory(), FILE_NAME_DEFAULT_GIFT_NOTE_DESIGN);
        File metaFile = new File(getAppDataDirectory(), FILE_NAME_DEFAULT_GIFT_NOTE_META);
        if (designFile.exists()) designFile.delete();
        if (metaFile.exists()) metaFile.delete();
    }

    public static boolean hasDefaultGiftNote() {
        return new File(getAppDataDirectory(), FILE_NAME_DEFAULT_GIFT_NOTE_DESIGN).exists();
    }

    public static String loadDefaultGiftNoteDesign() {
        File designFile = new File(getAppDataDirectory(), FILE_NAME_DEFAULT_GIFT_NOTE_DESIGN);
        if (designFile.exists()) {
            try {
                return FileUtils.readFromFile(designFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Loads the default gift note metadata map (fontStyling + message).
     * This is the recommended way to get the saved default gift note metadata.
     *
     * @return A Map containing "fontStyling" and "message", or null if not found.
     */
    public static Map<String, String> loadDefaultGiftNoteMeta() {
        File metaFile = new File(getAppDataDirectory(), FILE_NAME_DEFAULT_GIFT_NOTE_META);
        if (metaFile.exists()) {
            try {
                // A fresh ObjectMapper is used here; reading into a typed map yields String values
                // for both keys.
                return new ObjectMapper().readValue(metaFile, new TypeReference<Map<String, String>>(){});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static File getPdfFile(Project project, Product product) {
        return getPdfFile(project, product, null, null);
    }

    public static File getPdfFile(Project project, Product product, String prefix, String suffix) {
        File pdfDir = getHighResDirectory(project, product);
        if (!pdfDir.exists()) {
            pdfDir.mkdirs();
        }
        String name = product.getId();
        if (prefix != null) {
            // The name is prefix + id + suffix + ".pdf"; for example prefix "a-", id "p1", suffix
            // "-b" gives a-p1-b.pdf.
            name = prefix + name;
        }
        if (suffix != null) {
            name = name + suffix;
        }

        return new File(pdfDir, name + ".pdf");
    }

    public static void saveBookPageScaledImage(Project project, Book book, BookPage page, BufferedImage image, String imgId) {
        // The image id is appended straight after the page id with no separator, so callers must
        // pick ids that cannot collide.
        ImageUtils.saveImage(image, new File(getProductDirectory(project, book), page.getId() + imgId + ".jpg"));
    }

    //========== template assets start ==================
    // template preview image is caching when load template list from zip
    public static void saveTemplateList(TemplateList templateList) {
        // The templates archive lives in the application directory, not in app data, so writing it
        // needs write access to the install location.
        File templatesZipFile = new File(PersistenceHandler.getAppDirectory(), FILE_NAME_TEMPLATES_ZIP);
        File tempZipFile = new File(PersistenceHandler.getAppDirectory(), FILE_NAME_TEMPLATES_ZIP + ".tmp");

        // The new archive is built in a side file and only swapped in afterwards, so a failure
        // midway leaves the old templates.zip intact.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempZipFile))) {
            // Copy all existing entries except templates.json to the temporary zip file
            if (templatesZipFile.exists()) {
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(templatesZipFile))) {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        // The old list entry is skipped so the archive ends up with exactly one
                        // templates.json, the one written below.
                        if (!entry.getName().equals(FILE_NAME_TEMPLATE_LIST_JSON)) {
                            zos.putNextEntry(new ZipEntry(entry.getName()));
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = zis.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }
                            zos.closeEntry();
                        }
                    }
                }
            }

            // Save the new templates.json
            zos.putNextEntry(new ZipEntry(FILE_NAME_TEMPLATE_LIST_JSON));
            // Jackson closes the stream it writes to by default; this wrapper turns close into
            // flush so the zip stays open for closeEntry.
            OutputStream safeZos = new FilterOutputStream(zos) {
                @Override
                public void close() throws IOException {
                    // Do nothing, prevent Jackson from closing the underlying ZipOutputStream
                    flush();
                }
            };
            objectMapper.writeValue(safeZos, templateList);
            zos.closeEntry(); // Just close the entry, not the ZipOutputStream

            // The archive is finished and closed before the move, so the moved file holds the
            // complete central directory.
            zos.close();
            moveWithAtomicFallback(tempZipFile.toPath(), templatesZipFile.toPath());
        } catch (IOException e) {
            handleException(e);
        }
    }

    public static void saveTemplate(Template template) {
        File templatesZipFile = new File(PersistenceHandler.getAppDirectory(), FILE_NAME_TEMPLATES_ZIP);
        File tempZipFile = new File(PersistenceHandler.getAppDirectory(), FILE_NAME_TEMPLATES_ZIP + ".tmp");

        try {
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempZipFile))) {
                // 1. Copy all existing entries from the old zip except the one being updated (if it exists)
                if (templatesZipFile.exists()) {
                    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(templatesZipFile))) {
                        ZipEntry entry;
                        while ((entry = zis.getNextEntry()) != null) {
                            // Both the template's own entry and the list are dropped here because
                            // each is rewritten further down; every other entry is copied byte for
                            // byte.
                            if (!entry.getName().equals(template.getId() + ".tpl") && !entry.getName().equals(FILE_NAME_TEMPLATE_LIST_JSON)) {
                                zos.putNextEntry(new ZipEntry(entry.getName()));
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = zis.read(buffer)) > 0) {
                                    zos.write(buffer, 0, len);
                                }
                                zos.closeEntry();
                            }
                        }
                    }
                }

                // 2. Re-write the current template list
                TemplateList currentTemplateList = loadTemplateListFromZip(); // Use internal loader
                if (currentTemplateList != null) {
                    zos.putNextEntry(new ZipEntry(FILE_NAME_TEMPLATE_LIST_JSON));
                    OutputStream safeZosList = new FilterOutputStream(zos) {
                        @Override
                        public void close() throws IOException {
                            // Do nothing, prevent Jackson from closing the underlying ZipOutputStream
                            flush();
                        }
                    };
                    objectMapper.writeValue(safeZosList, currentTemplateList);
                    zos.closeEntry();
                }

                // 3. Add the new/updated template entry
                zos.putNextEntry(new ZipEntry(template.getId() + ".tpl"));
                // The template is built as a nested zip in memory first, because the outer entry
                // cannot be written until the inner archive is complete.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (ZipOutputStream templateInnerZos = new ZipOutputStream(baos)) {
                    // Save layout.json
                    templateInnerZos.putNextEntry(new ZipEntry("layout.json"));
                    FileUtils.writeStringToStream(template.getLayoutJSON(), templateInnerZos, false);
                    templateInnerZos.closeEntry();

                    // Save digest.json
                    templateInnerZos.putNextEntry(new ZipEntry("digest.json"));
                    OutputStream safeDigestZos = new FilterOutputStream(templateInnerZos) {
                        @Override
                        public void close() throws IOException {
                            // Do nothing
                            flush();
                        }
                    };
                    objectMapper.writeValue(safeDigestZos, template.getDigest());
                    templateInnerZos.closeEntry();

                    // Save preview.png
                    templateInnerZos.putNextEntry(new ZipEntry("preview.png"));
                    ImageIO.write(template.getPreview(), "png", templateInnerZos);
                    templateInnerZos.closeEntry();
                }
                // Closing the inner stream above is what writes the inner central directory, so
                // the bytes are taken only after that block ends.
                zos.write(baos.toByteArray());
                zos.closeEntry();
            } // End of outer ZipOutputStream

            // Here the outer stream has already been closed, so the finished archive is moved into
            // place.
            moveWithAtomicFallback(tempZipFile.toPath(), templatesZipFile.toPath());
        } catch (IOException e) {
            handleException(e);
        }
    }

    public static TemplateList loadTemplateList() {
        File templatesZipFile = new File(PersistenceHandler.getAppDirectory(), FILE_NAME_TEMPLATES_ZIP);
        if (!templatesZipFile.exists()) {
            return new TemplateList(); // Return empty list if zip doesn't exist
        }
        return loadTemplateListFromZip();
    }

    private static TemplateList loadTemplateListFromZip() {
        File templatesZipFile = new File(PersistenceHandler.getAppDirectory(), FILE_NAME_TEMPLATES_ZIP);
        // This check repeats the one in loadTemplateList because saveTemplate calls this method
        // directly.
        if (!templatesZipFile.exists()) {
            return new TemplateList();
        }

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(templatesZipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().equals(FILE_NAME_TEMPLATE_LIST_JSON)) {
                    byte[] listBytes = ZipUtils.readZipEntryToBytes(zis);
                    return objectMapper.readValue(new ByteArrayInputStream(listBytes), TemplateList.class);
                }
            }
        } catch (IOException e) {
            System.err.println("Failed to load " + FILE_NAME_TEMPLATE_LIST_JSON + " from zip: " + e.getMessage());
            handleException(e);
        }
        // A missing list entry or a read error yields an empty list, never null; a read error
        // first goes through handleException, which throws.
        return new TemplateList(); // Return empty if not found
    }

    public static TemplateList loadTemplates() {
        File templatesZipFile = new File(PersistenceHandler.getAppDirectory(), FILE_NAME_TEMPLATES_ZIP);
        TemplateList templateList = loadTemplateList(); // Load the current list
        
        // Listeners stay off while the list is rebuilt so the bulk changes fire no events or
        // autosaves.
        templateList.setNotifyListeners(false);

        // To store templates as they are loaded
        Map<String, Template> templatesById = new LinkedHashMap<>();
        Set<String> templateIdsInZip = new HashSet<>();

        if (templatesZipFile.exists()) {
            File previewsDir = new File(PersistenceHandler.getAppDataDirectory(), "template_previews");
            if (!previewsDir.exists()) {
                previewsDir.mkdirs();
            }
            // Open the outer zip file (templates.zip)
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(templatesZipFile))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Process only .tpl files (which are nested zips)
                    if (entry.getName().endsWith(".tpl")) {
                        // The template id is the entry name without ".tpl"; "abc.tpl" gives "abc".
                        String templateId = entry.getName().substring(0, entry.getName().length() - ".tpl".length());
                        templateIdsInZip.add(templateId);
                        TemplateDigest digest = null;
                        String layoutJSON = null;
                        BufferedImage preview = null;

                        try (ZipInputStream tplZis = new ZipInputStream(new ByteArrayInputStream(
                                ZipUtils.readZipEntryToBytes(zis)))) {
                            ZipEntry tplInnerEntry;
                            while ((tplInnerEntry = tplZis.getNextEntry()) != null) {
                                switch (tplInnerEntry.getName()) {
                                    case "layout.json":
                                        layoutJSON = FileUtils.readFromInputStream(tplZis, false);
                                        break;
                                    case "digest.json":
                                        byte[] digestBytes = ZipUtils.readZipEntryToBytes(tplZis);
                                        digest = objectMapper.readValue(new ByteArrayInputStream(digestBytes), TemplateDigest.class);
                                        break;
                                    case "preview.png":
                                        byte[] previewBytes = ZipUtils.readZipEntryToBytes(tplZis);
                                        // Cache the preview image to a file
                                        File previewFile = new File(previewsDir, templateId + ".png");
                                        // The cached preview is written only once per id, so a
                                        // changed preview in the archive does not replace an
                                        // existing cache file.
                                        if (!previewFile.exists()) {
                                            Files.write(previewFile.toPath(), previewBytes);
                                        }
                                        preview = ImageIO.read(new ByteArrayInputStream(previewBytes));
                                        break;
                                    default:
                                        // Report unknown files found in the template
                                        System.err.println("Unknown file in template zip entry: " + tplInnerEntry.getName());
                                        break;
                                }
                                tplZis.closeEntry();
                            }
                            // A template is kept only when all three parts are present; partial
                            // entries are reported and skipped, and the rest still load.
                            if (layoutJSON != null && digest != null && preview != null) {
                                Template template = new Template(layoutJSON, digest, preview);
                                templatesById.put(template.getId(), template);
                            } else {
                                System.err.println("Incomplete template data for ID: " + templateId + " within " + entry.getName());
                            }
                        } catch (IOException e) {
                            System.err.println("Failed to load template from zip entry: " + entry.getName());
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                handleException(e);
            }
        }

        // A "templates" directory in the application directory is deleted on every load after the
        // archive has been read.
        File oldTemplateDir = new File(PersistenceHandler.getAppDirectory(), "templates");
        if (oldTemplateDir.exists() && oldTemplateDir.isDirectory()) {
            FileUtils.deleteDirectory(oldTemplateDir);
            System.out.println("Cleaned up old template directory: " + oldTemplateDir.getAbsolutePath());
        }

        List<Template> finalList = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // 1. Maintain order from templates.json
        for (String id : templateList.getTemplateIds()) {
            if (templatesById.containsKey(id)) {
                finalList.add(templatesById.get(id));
                seen.add(id);
            }
        }

        // 2. Add remaining templates found in templates.zip
        boolean modified = false;
        for (Map.Entry<String, Template> entry : templatesById.entrySet()) {
            if (!seen.contains(entry.getKey())) {
                finalList.add(entry.getValue());
                modified = true; // A template was added that wasn't in the manifest
            }
        }

        templateList.setTemplates(finalList);

        // 3. Remove IDs from templates.json that aren't in the zip anymore
        List<String> currentTemplateIds = new ArrayList<>(templateList.getTemplateIds());
        for (String id : currentTemplateIds) {
            if (!templateIdsInZip.contains(id)) {
                templateList.removeTemplateId(id);
                modified = true;
            }
        }

        // The manifest is rewritten only when it disagrees with the archive, so a plain load never
        // writes to the install location.
        if (modified) {
            saveTemplateList(templateList);
        }
        
        templateList.setNotifyListeners(true);

        return templateList;
    }

    //========== template assets end ==================

    public static void saveResourceToFile(String resourcePath, File location) {
        if (!location.getParentFile().exists()) {
            location.getParentFile().mkdirs();
        }
        try {
            Resources.saveResourceToFile(resourcePath, location);
        } catch (IOException e) {
            handleException(e);
        }
    }

    public static String getResourceContent(String path) {
        try {
            return Resources.loadResourceAsString(path);
        } catch (IOException e) {
            handleException(e);
        }
        // If the resource cannot be read, handleException throws, so this default text is never
        // returned.
        return "Add your note to your customer here.";
    }

    /**
     * Creates an HTML shortcut file that redirects to the given URL.
     *
     * <p>The shortcut file is created in the "shortcuts" subdirectory of the
     * given project. The file name is based on the provided name, and it
     * contains a minimal HTML document using a meta refresh tag for redirection.
     *
     * <p>If the directory does not exist, it is created. If the directory cannot
     * be created, null is returned and a message is printed to the console.
     *
     * @param project the project in which to store the shortcut file
     * @param name    the name of the link/shortcut
     * @param url     the URL to redirect to
     * @return the created shortcut file, or null if creation failed
     */
    public static File saveShortcut(Project project, String name, String url) {
        File location = new File(getProjectDirectory(project), FILE_NAME_SHORTCUT_DIR);
        // A shortcut folder that cannot be created ends the call with null instead of throwing.
        if (!location.exists() && !location.mkdirs()) {
            System.out.println("Failed to create directory: " + location.getAbsolutePath());
            return null;
        }

        // The name is used unescaped in the file name, so path separators in it change where the
        // file is written.
        File shortcutFile = new File(location, name + ".html");
        String escapedUrl = escapeHtmlAttr(url);
        String escapedName = escapeHtmlText(name);
        String htmlContent = "<!DOCTYPE html>\n"
                + "<html lang=\"en\">\n"
                + "<head>\n"
                + "<meta charset=\"UTF-8\">\n"
                + "<meta http-equiv=\"refresh\" content=\"0; url=" + escapedUrl + "\">\n"
                + "<title>" + escapedName + "</title>\n"
                + "<style>html,body{margin:0;height:100%;}body{display:flex;align-items:center;justify-content:center;"
                + "font:14px -apple-system,BlinkMacSystemFont,\"Segoe UI\",sans-serif;background:#fff;color:#444;}"
                + "a{color:#0366d6;text-decoration:none;}a:hover{text-decoration:underline;}</style>\n"
                + "</head>\n"
                + "<body><a href=\"" + escapedUrl + "\">Open " + escapedName + "</a></body>\n"
                + "</html>\n";

        try (FileWriter writer = new FileWriter(shortcutFile, StandardCharsets.UTF_8)) {
            writer.write(htmlContent);
            writer.flush();
            return shortcutFile;
        } catch (IOException e) {
            System.out.println("Failed to create shortcut file: " + shortcutFile.getAbsolutePath());
            handleException(e);
        }
        return null;
    }

    /**
     * The attribute form also escapes both quote characters because the value sits inside a
     * double-quoted attribute; "&" is replaced first so the entities added later are not escaped
     * twice.
     */
    private static String escapeHtmlAttr(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String escapeHtmlText(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * A missing file gives null; an unreadable file is logged and then rethrown unchecked by
     * handleException.
     */
    public static <T> T loadModel(File location, Class<T> model) {
        if (location.exists()) {
            try {
                return JsonUtils.fromJsonFile(location, model);
            } catch (IOException e) {
                System.out.println("Failed to load model from: " + location.getAbsolutePath());
                handleException(e);
            }
        }
        return null;
    }

    public static void saveModel(Object model, File location) {
        saveModel(model, location, false);
    }

    /**
     * With async true the write runs on the shared pool; errors there are handled in the task and
     * never reach this caller.
     */
    public static void saveModel(Object model, File location, boolean async) {
        try {
            saveFile(JsonUtils.toJson(model), location, async);
        } catch (IOException e) {
            handleException(e);
        }
    }

    public static void saveFile(String content, File location) {
        saveFile(content, location, false);
    }

    public static void saveFile(String content, File location, boolean async) {
        if (async) {
            IO_EXECUTOR.submit(() -> {
                writeFileSync(content, location);
            });
        } else {
            writeFileSync(content, location);
        }
    }

    private static void writeFileSync(String content, File location) {
        // Refuse to overwrite an existing file with null content.
        if (content == null) {
            System.err.println("PersistenceHandler: refusing to write null content to "
                    + (location == null ? "null" : location.getName()) + " — skipped (existing file unchanged)");
            return;
        }
        // Parent directories are created only when the target is absent, because an existing
        // target implies its parent exists.
        if (!location.exists()) {
            location.getParentFile().mkdirs();
        }
        String uniqueId = UUID.randomUUID().toString();
        // The temp name is the target path plus a random UUID, so concurrent writers to the same
        // file never share a temp file; the last move to finish wins.
        File tempFile = new File(location.getAbsolutePath() + "-" + uniqueId + ".tmp");
        try {
            Files.writeString(tempFile.toPath(), content,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            moveWithAtomicFallback(tempFile.toPath(), location.toPath());
        } catch (IOException e) {
            // The temp file is removed before rethrowing so a failed write or move leaves no stray
            // .tmp beside the target.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            handleException(e);
        }
    }

    /**
     * The atomic move is tried first so readers see either the old file or the new one, never a
     * partial one. Only when the file system rejects atomic moves does this fall back to a plain
     * replace, retried on AccessDeniedException with sleeps of 50 and then 100 ms before the third
     * attempt rethrows. Any other IOException propagates immediately.
     */
    private static void moveWithAtomicFallback(Path source, Path target) throws IOException {
        try {
            // Try atomic move (fast, safe)
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return;
        } catch (AtomicMoveNotSupportedException e) {
            // Fall back to a non-atomic move.
            // Retry up to 3 times with a short delay
            int maxRetries = 3;
            for (int attempt = 1; attempt <= maxRetries; attempt++) {
                try {
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                    return;
                } catch (AccessDeniedException ade) {
                    if (attempt == maxRetries) {
                        throw ade;
                    }
                    try {
                        Thread.sleep(50 * attempt); // delay grows with each attempt
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored before rethrowing so the interruption is
                        // not lost to callers.
                        Thread.currentThread().interrupt();
                        throw ade;
                    }
                }
            }
        }
    }

    public static void autoSave(BaseModel model, File location, String propertyName) {
        // Without a property name any change saves the whole model; with one, only events for that
        // property do. Every save is synchronous on the thread firing the event.
        model.addPropertyChangeListenerOnce((PropertyChangeEvent evt) -> {
            if (propertyName == null) {
                saveModel(model, location);
            } else if (propertyName != null && propertyName.equals(evt.getPropertyName())) {
                saveModel(model, location);
            }
        });
    }

    /**
     * Regex for the directory-name shape used for projects
     * ({@code yyyy-MM-dd-<uuid>}). Keeps other directories in the app data
     * directory from being promoted to project rows.
     */
    private static final java.util.regex.Pattern PROJECT_DIR_PATTERN =
        java.util.regex.Pattern.compile("^\\d{4}-\\d{2}-\\d{2}-[0-9a-fA-F-]{36}$");

    public static ProjectList loadProjectList() {
        ProjectList list = PersistenceHandler.loadModel(
            new File(PersistenceHandler.getAppDataDirectory(), FILE_NAME_PROJECTS),
            ProjectList.class);
        // A missing or empty projects.json starts an empty list, which orphan recovery can then
        // fill.
        if (list == null) {
            list = new ProjectList();
        }
        // Self-heal: recover project-shaped directories that aren't listed in
        // projects.json by reading their project.json for name + timestamps.
        if (reconcileOrphanedProjects(list)) {
            saveProjectList(list);
        }
        return list;
    }

    public static void saveProjectList(ProjectList projectList) {
        saveModel(projectList, new File(getAppDataDirectory(), FILE_NAME_PROJECTS));
    }

    /**
     * Scans app support for project-shaped directories that aren't in the given
     * list, loads each one's {@code project.json}, and adds a descriptor.
     * Matching is by directory name (which equals project id in this schema).
     *
     * <p>Runs synchronously on the caller's thread — intended to be invoked from
     * {@link #loadProjectList} and kept cheap: a single directory listing plus
     * one {@code project.json} read per orphan.
     *
     * @return {@code true} if any orphans were recovered and the list was
     *         mutated (caller should persist).
     */
    private static boolean reconcileOrphanedProjects(ProjectList list) {
        File appDir = getAppDataDirectory();
        // listFiles returns null when the directory cannot be read, and that case counts as no
        // change.
        File[] subdirs = appDir.listFiles(File::isDirectory);
        if (subdirs == null) {
            return false;
        }
        Set<String> known = new HashSet<>();
        for (ProjectDescriptor d : list.getProjectDescriptors()) {
            known.add(d.getId());
        }
        boolean modified = false;
        for (File dir : subdirs) {
            String name = dir.getName();
            if (known.contains(name)) continue;
            // The name must look like a date followed by a 36-character id, for example 2024-01-31
            // plus a uuid, so other folders such as "updates" or "logs" are never taken for
            // projects.
            if (!PROJECT_DIR_PATTERN.matcher(name).matches()) continue;
            File projectFile = new File(dir, FILE_NAME_PROJECT);
            if (!projectFile.exists()) continue;
            Project project;
            try {
                project = loadModel(projectFile, Project.class);
            } catch (RuntimeException e) {
                // An unreadable project.json throws from loadModel; that orphan is skipped so the
                // rest of the list still loads.
                continue;
            }
            if (project == null) continue;
            // Descriptors are built from the project's own id, which is assumed to match the
            // directory name.
            list.getProjectDescriptors().add(new ProjectDescriptor(
                project.getId(),
                project.getName(),
                project.getDateCreated(),
                project.getLastModified()));
            modified = true;
            System.out.println("[ProjectList] Recovered orphan project not in " + FILE_NAME_PROJECTS
                + ": " + name + " (" + project.getName() + ")");
        }
        return modified;
    }

    private static File getUpdatesDirectory() {
        File updatesDir = new File(getAppDataDirectory(), "updates");
        if (!updatesDir.exists()) {
            updatesDir.mkdirs();
        }
        return updatesDir;
    }

    public static Map<String, String> loadInstalledChecksums() {
        File file = new File(getUpdatesDirectory(), FILE_NAME_INSTALLED_CHECKSUMS);
        if (file.exists()) {
            try {
                // The raw map type loses the String generic, so non-string JSON values would
                // appear under a Map<String, String> type.
                return objectMapper.readValue(file, LinkedHashMap.class);
            } catch (IOException e) {
                System.err.println("Failed to load installed checksums, starting fresh: " + e.getMessage());
            }
        }
        // A missing or unreadable file gives an empty map, so callers treat every checksum as not
        // yet installed.
        return new LinkedHashMap<>();
    }

    public static void savePendingChecksums(Map<String, String> checksums) {
        File file = new File(getUpdatesDirectory(), FILE_NAME_PENDING_CHECKSUMS);
        try {
            // These files are written directly rather than through the temp file and move, so a
            // crash mid-write can leave a truncated file; errors are only logged.
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, checksums);
        } catch (IOException e) {
            System.err.println("Failed to save pending checksums: " + e.getMessage());
        }
    }

    public static void saveInstalledChecksums(Map<String, String> checksums) {
        File file = new File(getUpdatesDirectory(), FILE_NAME_INSTALLED_CHECKSUMS);
        try {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, checksums);
        } catch (IOException e) {
            System.err.println("Failed to save installed checksums: " + e.getMessage());
        }
    }

    public static File getLogDirectory() {
        // Logs live at the app data root.
        return new File(getAppDataDirectory(), "logs");
    }

    /**
     * The local variable declared below shadows the static appDataDir, so the static field is
     * never assigned and this method recomputes the path and calls exists() on every call; the
     * early return only takes effect if something else sets the field.
     */
    public static File getAppDataDirectory() {
        if (appDataDir != null) return appDataDir;

        String userHome = System.getProperty("user.home");
        File appDataDir;

        if (AppUtils.isWindows()) {
            // %LOCALAPPDATA%\<application name>
            String localAppData = System.getenv("LOCALAPPDATA");
            // If LOCALAPPDATA is unset, getenv returns null and new File(null, name) resolves the
            // name relative to the working directory.
            appDataDir = new File(localAppData, ApplicationController.getApplicationName());
        } else if (AppUtils.isMac()) {
            // ~/Library/Application Support/<application name>
            appDataDir = new File(userHome, "Library/Application Support/" + ApplicationController.getApplicationName());
        } else {
            // Other systems: ~/<application name>
            appDataDir = new File(userHome, ApplicationController.getApplicationName());
        }

        if (!appDataDir.exists()) {
            appDataDir.mkdirs();
        }

        return appDataDir;
    }

    /**
     * Every caught I/O failure routed here becomes an unchecked RuntimeErrorException wrapping an
     * Error with the original message and stack trace, so callers that appear to swallow
     * exceptions actually propagate them; on the async executor the exception is captured in the
     * discarded Future and goes unseen.
     */
    private static void handleException(Exception e) {
        e.printStackTrace();
        Error err = new Error(e.getMessage());
        err.setStackTrace(e.getStackTrace());
        throw new RuntimeErrorException(err);
    }


}
