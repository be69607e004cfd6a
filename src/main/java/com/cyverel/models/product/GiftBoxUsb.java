package com.cyverel.models.product;

import com.cyverel.Launcher;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class GiftBoxUsb extends Product {

    // Binary capacities: 1 MB = 1024 * 1024 bytes, 1 GB = 1024 * 1024 * 1024 bytes.
    // In dev mode the unit is MB so capacity limits can be exercised with small files.
    private static final long UNIT = Launcher.IS_DEV_MODE ? 1024L * 1024L : 1024L * 1024L * 1024L;

    public static final long USB_SIZE_32 = 32L * UNIT;
    public static final long USB_SIZE_64 = 64L * UNIT;
    public static final long USB_SIZE_128 = 128L * UNIT;

    public enum Color {
        BLACK,
        SILVER
    }

    // A physical USB a customer can receive, identified by its capacity and color.
    public enum Variant {
        /**
         * The last argument is the e-commerce id returned by getEcommerceId() for this variant.
         */
        SILVER_32GB(USB_SIZE_32, Color.SILVER, "5283"),
        SILVER_64GB(USB_SIZE_64, Color.SILVER, "5284"),
        BLACK_64GB(USB_SIZE_64, Color.BLACK, "2221"),
        BLACK_128GB(USB_SIZE_128, Color.BLACK, "2406");

        private final long capacity;
        private final Color color;
        private final String ecommId;

        Variant(long capacity, Color color, String ecommId) {
            this.capacity = capacity;
            this.color = color;
            this.ecommId = ecommId;
        }

        public long getCapacity() {
            return capacity;
        }

        public Color getColor() {
            return color;
        }

        public String getEcommId() {
            return ecommId;
        }
    }

    public static String DEFAULT_NAME = "USB";
    public static String DEFAULT_DESCRIPTION = "The perfect backup for your client's files.";
    public static BigDecimal DEFAULT_PRICE = new BigDecimal(0);

    // -1 indicates not-yet-calculated
    private long totalFileSize = -1;
    /**
     * Both totals start at -1 for "not yet calculated"; readers clamp negatives to 0 with
     * Math.max.
     */
    private int totalFileCount = -1;
    // Per-file sizes (bytes) in storage order, used to bin-pack files onto the fewest drives
    // that fit. Empty means "no file manifest" — fall back to the total size.
    @JsonProperty
    private long[] fileSizes = new long[0];
    // Theme selects which USB color options are offered; null is treated by getVariant()
    // as the default (dark).
    @JsonProperty
    private Box.Theme theme;

    public GiftBoxUsb(String name, String description) {
        super(name, description);
        this.price = new FlatPrice(DEFAULT_PRICE);
    }

    // required for deserialization
    GiftBoxUsb() {}

    public long getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(long totalFileSize) {
        long oldVal = this.totalFileSize;
        this.totalFileSize = totalFileSize;
        if (notifyListeners) {
            pcs.firePropertyChange("totalFileSize", oldVal, totalFileSize);
        }
    }

    // Defensive accessors: copy in/out so callers can't mutate the persisted manifest.
    public long[] getFileSizes() {
        // Null from deserialization is returned as an empty array, so callers never see null.
        return fileSizes != null ? fileSizes.clone() : new long[0];
    }

    public void setFileSizes(long[] fileSizes) {
        this.fileSizes = (fileSizes != null) ? fileSizes.clone() : new long[0];
    }

    public int getTotalFileCount() {
        return totalFileCount;
    }

    public void setTotalFileCount(int totalFileCount) {
        int oldVal = this.totalFileCount;
        this.totalFileCount = totalFileCount;
        if (notifyListeners) {
            pcs.firePropertyChange("totalFileCount", oldVal, totalFileCount);
        }
    }

    public Box.Theme getTheme() {
        return theme;
    }

    public void setTheme(Box.Theme theme) {
        this.theme = theme;
    }


    /**
     * Selects the physical USB the known size/theme maps to, by capacity tier. The theme
     * decides which colors are available; within those it picks by capacity:
     *   light: ≤32GB → 32GB silver, ≤64GB → 64GB silver, else → 128GB black
     *   dark:  ≤64GB → 64GB black, else → 128GB black
     * A null theme defaults to dark.
     */
    @JsonIgnore
    public Variant getVariant() {
        // An uncalculated size of -1 is clamped to 0 and so picks the smallest tier.
        long size = Math.max(totalFileSize, 0);
        Box.Theme t = (theme != null) ? theme : Box.Theme.DARK;
        if (t == Box.Theme.LIGHT) {
            // Boundaries are inclusive: exactly 32 units is still the 32 variant.
            if (size <= USB_SIZE_32) {
                return Variant.SILVER_32GB;
            } else if (size <= USB_SIZE_64) {
                return Variant.SILVER_64GB;
            }
            return Variant.BLACK_128GB;
        }
        // dark (and default when theme is null)
        if (size <= USB_SIZE_64) {
            return Variant.BLACK_64GB;
        }
        return Variant.BLACK_128GB;
    }

    /**
     * Bin-packs files (sizes in bytes, in storage order) onto N identical drives of
     * {@code driveCapacity} bytes using a sequential "next-fit" pass: keep filling the current
     * drive and only open a new one when the next file would overflow it. Files are never
     * split across drives and never reordered, so each drive's contents stay contiguous and
     * in order. A file larger than the drive is still assigned to a drive (it can't be split).
     *
     * @param fileSizes     file sizes in bytes, in the order files are stored
     * @param driveCapacity drive capacity in bytes (must be positive)
     * @return an array parallel to {@code fileSizes} giving each file's 0-based drive index;
     *         empty if {@code fileSizes} is empty
     */
    public static int[] assignDrives(long[] fileSizes, long driveCapacity) {
        if (fileSizes == null) {
            throw new IllegalArgumentException("fileSizes must not be null");
        }
        if (driveCapacity <= 0) {
            throw new IllegalArgumentException("Drive capacity must be positive, got " + driveCapacity);
        }

        int[] drives = new int[fileSizes.length];
        // Starting at -1 forces the first file to open drive 0 even when its size is 0.
        int currentDrive = -1;
        long currentUsed = 0;
        for (int i = 0; i < fileSizes.length; i++) {
            // Negative sizes are treated as 0 so they can't free capacity on a drive.
            long size = Math.max(0, fileSizes[i]);
            // Next-fit: capacity 64 with files 40, 30, 20 gives drives 0, 1, 1. An oversized file
            // opens a new drive and fills it alone.
            if (currentDrive < 0 || currentUsed + size > driveCapacity) {
                currentDrive++;
                currentUsed = 0;
            }
            drives[i] = currentDrive;
            currentUsed += size;
        }
        return drives;
    }

    /**
     * Number of drives needed to hold {@code fileSizes} packed sequentially as described in
     * {@link #assignDrives(long[], long)}. An empty file manifest needs zero drives.
     */
    public static int countDrives(long[] fileSizes, long driveCapacity) {
        if (fileSizes == null) {
            throw new IllegalArgumentException("fileSizes must not be null");
        }
        if (fileSizes.length == 0) {
            return 0;
        }
        int[] drives = assignDrives(fileSizes, driveCapacity);
        // Drive indices only increase, so the last file's index plus one is the drive count.
        return drives[drives.length - 1] + 1;
    }

    /**
     * USB products in the project whose ids are not among the USBs referenced by the live cart.
     *
     * @param projectProducts every product in the project
     * @param cartUsbIds      ids of the USBs reachable from the live cart's Box items
     */
    public static List<GiftBoxUsb> orphanedSatellites(List<Product> projectProducts, Set<String> cartUsbIds) {
        List<GiftBoxUsb> orphans = new ArrayList<>();
        if (projectProducts == null) {
            return orphans;
        }

        // A null id set means no USB is in the cart, so every USB product is orphaned.
        Set<String> inCart = (cartUsbIds != null) ? cartUsbIds : Collections.emptySet();
        for (Product p : projectProducts) {
            if (p instanceof GiftBoxUsb && !inCart.contains(p.getId())) {
                orphans.add((GiftBoxUsb) p);
            }
        }
        return orphans;
    }

    /**
     * Number of physical drives needed for this box, at the selected variant's capacity: bin
     * packed from the per-file sizes when known, else the total size divided by the capacity
     * (rounded up), and at least one drive.
     */
    @JsonIgnore
    public int getRequiredQuantity() {
        long cap = getVariant().getCapacity();
        if (fileSizes != null && fileSizes.length > 0) {
            // Even an all-zero manifest is billed as at least one drive.
            return Math.max(1, countDrives(fileSizes, cap));
        }
        long size = Math.max(totalFileSize, 0);
        if (size <= 0) {
            return 1;
        }
        // Ceiling division: 70 units at capacity 64 gives (70 + 63) / 64 = 2 drives.
        return (int) Math.max(1, (size + cap - 1) / cap);
    }

    /**
     * The largest single file in this box, in bytes. Falls back to the total size when there is
     * exactly one file and no manifest.
     */
    @JsonIgnore
    public long getLargestFileSize() {
        long max = 0;
        if (fileSizes != null) {
            for (long s : fileSizes) {
                if (s > max) max = s;
            }
        }
        // Without a manifest the total equals the largest file only when there is exactly one
        // file.
        if (max == 0 && totalFileCount == 1 && totalFileSize > 0) {
            max = totalFileSize;
        }
        return max;
    }

    /**
     * True when at least one file is larger than the selected variant's drive capacity and so
     * can't fit on a single (unsplittable) drive.
     */
    @JsonIgnore
    public boolean hasOversizedFile() {
        // Capacity comes from the variant chosen by total size, so one huge file can exceed it
        // even on the largest variant.
        return getLargestFileSize() > getVariant().getCapacity();
    }

    @Override
    @JsonIgnore
    public String getEcommerceId() {
        return getVariant().getEcommId();
    }

    @Override
    public ProductType getType() {
        return ProductType.USB;
    }

    @Override
    @JsonIgnore
    public String getProductVersion() {
        return "1.0";
    }
}
