/*
 * Holds one ImageView per preview and places them in rows. setImages diffs the incoming previews
 * against imageViewMap, creating or dropping views as needed, and stores the previews in images
 * sorted by the current comparator. layoutChildren walks images in that order, packs rows greedily
 * and sets each view's fitHeight and position. computePrefHeight repeats the same packing for a
 * given width to report the total height. The setters only store a value, re-sort in the case of
 * the comparator, and request a new layout.
 */
package com.cyverel.components.image;

import com.cyverel.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

/*
Lays out image previews in rows that keep each image's aspect ratio, never scale images beyond 100%
and honor the spacing between images.
 */
public class ImagePreviewGrid extends Pane {
    /**
     * One view per preview, keyed by ImagePreview equality (the ImageData id); each view is also a
     * child of this pane.
     */
    private final Map<ImagePreview, ImageView> imageViewMap = new HashMap<>();
    /**
     * Display order, sorted when images are set or the comparator changes; the layout loops look
     * each entry up in imageViewMap.
     */
    private final List<ImagePreview> images = new ArrayList<>();
    /**
     * Any value above 1.0 is treated as 1.0 wherever sizes are derived, so 2.0 lays out exactly
     * like 1.0.
     */
    private double scale = 1.0;
    /**
     * Used twice: an image scaled below it may only open a row, and it is the floor applied to
     * every row's height.
     */
    private double minImageHeight = 50;
    private double hgap = 5;
    private double vgap = 5;
    /**
     * Default order: case-insensitive by the preview's name, which has the extension stripped; a
     * null name sorts as the empty string.
     */
    private Comparator<ImagePreview> comparator = (a, b) -> {
        String nameA = a.getName();
        String nameB = b.getName();
        if (nameA == null) nameA = "";
        if (nameB == null) nameB = "";
        return nameA.compareToIgnoreCase(nameB);
    };

    public void setScale(double scale) {
        this.scale = scale;
        refresh();
    }

    public void setMinImageHeight(double minHeight) {
        this.minImageHeight = minHeight;
        refresh();
    }

    public void setHgap(double hgap) {
        this.hgap = hgap;
        requestLayout();
    }

    public void setVgap(double vgap) {
        this.vgap = vgap;
        requestLayout();
    }

    /**
     * A null comparator throws NullPointerException before any state changes.
     */
    public void setComparator(Comparator<ImagePreview> comparator) {
        this.comparator = Objects.requireNonNull(comparator);
        // Re-sort the current images if any
        if (!images.isEmpty()) {
            images.sort(this.comparator);
        }
        refresh();
    }

    /**
     * Unlike the default comparator, this compares the full ImageData name, extension included.
     */
    public void sortByName() {
        setComparator((a, b) -> {
            String nameA = a.getImageData().getName();
            String nameB = b.getImageData().getName();
            if (nameA == null) nameA = "";
            if (nameB == null) nameB = "";
            return nameA.compareToIgnoreCase(nameB);
        });
    }

    public void sortByDate() {
        // Ascending by creation date; a null date on the left-hand side throws
        // NullPointerException from compareTo.
        setComparator((a, b) -> a.getImageData().getDateCreated().compareTo(b.getImageData().getDateCreated()));
    }

    public void setImages(Collection<ImagePreview> newImages) {
        // Sort the incoming collection based on the current comparator
        List<ImagePreview> sortedList = new ArrayList<>(newImages);
        if (comparator != null) {
            sortedList.sort(comparator);
        }

        // Compute difference against the images that currently have an image view
        Set<ImagePreview> toRemove = new HashSet<>(imageViewMap.keySet());
        toRemove.removeAll(sortedList);

        Set<ImagePreview> toAdd = new HashSet<>(sortedList);
        toAdd.removeAll(imageViewMap.keySet());

        // Remove image views no longer needed
        for (ImagePreview oldImage : toRemove) {
            ImageView iv = imageViewMap.remove(oldImage);
            if (iv != null) {
                getChildren().remove(iv);
            }
        }

        // Add new image views
        for (ImagePreview newImage : toAdd) {
            // preserveRatio lets layoutChildren set only fitHeight and have the width follow from
            // the aspect ratio.
            ImageView iv = new ImageView();
            iv.setPreserveRatio(true);
            iv.setSmooth(true);
            // getImage generates the thumbnail on this thread if it is missing; this view is not
            // wired to the thumbnail listener that ImagePreview.getImageView adds.
            iv.setImage(ImageUtils.getFXImage(newImage.getImage()));
            imageViewMap.put(newImage, iv);
            getChildren().add(iv);
        }

        // Update the main list with the sorted list
        images.clear();
        images.addAll(sortedList);

        refresh();
    }

    public void refresh() {
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        // Rows are packed greedily in list order; a later image joins the current row only while the
        // shared height stays at or above minImageHeight and no image is stretched past its scaled
        // size.
        super.layoutChildren();
        // The content box is the pane size minus the insets, with the origin shifted by the left
        // and top insets.
        double contentWidth = getWidth();
        double contentHeight = getHeight();
        Insets padding = getInsets();
        double xOrigin = 0;
        double yOrigin = 0;
        
        if (padding != null) {
            contentWidth -= padding.getLeft() + padding.getRight();
            contentHeight -= padding.getTop() + padding.getBottom();
            xOrigin = padding.getLeft();
            yOrigin = padding.getTop();
        }
        
        // With no usable width, as before the first sizing, the children keep their previous
        // positions.
        if (contentWidth <= 0) return;

        double x = xOrigin;
        double y = yOrigin;
        double rowHeight = 0;
        
        // Each row shares one height h, solving Sum(ar_i * h) + gaps = contentWidth,
        // i.e. h = (contentWidth - gaps) / Sum(ar_i).
        
        int index = 0;
        while (index < images.size()) {
            x = xOrigin;
            rowHeight = 0;
            
            // Determine row items
            int rowStartIndex = index;
            double totalAspectRatioSum = 0;
            int imagesInRow = 0;
            double minOrigHeightInRow = Double.MAX_VALUE;

            while (index < images.size()) {
                ImagePreview imgPreview = images.get(index);
                ImageView iv = imageViewMap.get(imgPreview);
                
                if (iv == null) {
                    index++;
                    continue;
                }
                
                Image img = iv.getImage();
                if (img == null) {
                    index++;
                    continue;
                }
                
                double origWidth = img.getWidth();
                double origHeight = img.getHeight();

                // Images are never scaled beyond 100%
                double effectiveScale = (scale > 1.0) ? 1.0 : scale;
                double baseWidth = origWidth * effectiveScale;
                double baseHeight = origHeight * effectiveScale;

                // An image scaled below minImageHeight ends the current row, so it can only be the
                // first image of the next one.
                if (imagesInRow > 0 && baseHeight < minImageHeight) {
                    break;
                }

                // Tentatively add the image to the row
                imagesInRow++;
                index++;
                // The aspect ratio is width divided by height; a row of height h needs width h
                // times the sum of these ratios, plus the gaps.
                totalAspectRatioSum += baseWidth / baseHeight;
                if (baseHeight < minOrigHeightInRow) {
                    minOrigHeightInRow = baseHeight;
                }

                double totalGaps = (imagesInRow - 1) * hgap;
                double availableW = contentWidth - totalGaps;
                double calcHeight = availableW / totalAspectRatioSum;

                // A calcHeight at or above the smallest image means the row filling the width
                // would not shrink any image, so more may join. With contentWidth 1000, hgap 5 and
                // images 400x300, one image gives 750 and two give 995 / 2.667 = 373.1, both kept.
                // Three give 990 / 4 = 247.5, below 300, so the third is reverted and the row
                // holds two.
                boolean fitsWidth = calcHeight >= minOrigHeightInRow;
                boolean aboveMinHeight = calcHeight >= minImageHeight;

                // The first image of a row is always accepted, even if it must shrink or falls
                // below minImageHeight, so every pass over loaded images places at least one.
                if ((aboveMinHeight && fitsWidth) || imagesInRow == 1) {
                    rowHeight = calcHeight;
                    continue;
                }

                // Revert the addition and close the row
                imagesInRow--;
                index--;
                totalAspectRatioSum -= baseWidth / baseHeight;
                if (baseHeight <= minOrigHeightInRow) {
                    // The reverted image may have been the smallest; recompute from the remaining row
                    minOrigHeightInRow = Double.MAX_VALUE;
                    for (int j = rowStartIndex; j < rowStartIndex + imagesInRow; j++) {
                        Image imgJ = imageViewMap.get(images.get(j)).getImage();
                        if (imgJ != null) {
                            double bh = imgJ.getHeight() * ((scale > 1.0) ? 1.0 : scale);
                            if (bh < minOrigHeightInRow) {
                                minOrigHeightInRow = bh;
                            }
                        }
                    }
                }
                break;
            }
            
            // Layout Row
            if (imagesInRow == 0) {
                // Nothing fit in this row; skip the current item so the loop advances
                index++;
                continue;
            }

            double gapsTotalWidth = (imagesInRow - 1) * hgap;
            double availableWidth = contentWidth - gapsTotalWidth;
            double uniformHeight = availableWidth / totalAspectRatioSum;
            // The height is capped at the smallest scaled height and then raised to
            // minImageHeight, so the floor wins. In the example above, 373.1 is capped to 300.
            if (uniformHeight > minOrigHeightInRow) {
                uniformHeight = minOrigHeightInRow;
            }
            if (uniformHeight < minImageHeight) {
                uniformHeight = minImageHeight;
            }
            rowHeight = uniformHeight;
            
            // Position items
            for (int i = 0; i < imagesInRow; i++) {
                ImagePreview imgPreview = images.get(rowStartIndex + i);
                ImageView iv = imageViewMap.get(imgPreview);

                Image img = iv.getImage();
                if (img == null) continue;
                
                double origW = img.getWidth();
                double origH = img.getHeight();

                // The same min(scale, 1) as in the packing loop, so widths here match the ratios
                // summed there.
                double effectiveScale = (scale > 1.0) ? 1.0 : scale;
                
                // Actual render size
                double baseW = origW * effectiveScale;
                double baseH = origH * effectiveScale;
                double finalWidth;
                
                if (baseH > 0) {
                    // This matches the width the view derives from fitHeight with preserveRatio: a
                    // 400x300 image at row height 300 is 400 wide, and the next image starts at x
                    // + 405.
                    finalWidth = baseW * (rowHeight / baseH);
                } else {
                    finalWidth = 0;
                }
                
                iv.setFitHeight(rowHeight);
                iv.relocate(x, y);
                
                x += finalWidth + hgap;
            }
            
            // vgap is added after every row, including the last.
            y += rowHeight + vgap;
        }
    }
    
    @Override
    protected double computePrefWidth(double height) {
        // Fill the available width so the grid can wrap and size its height accordingly
        if (getWidth() > 0) {
            return getWidth();
        }
        
        // Before the first layout, fall back to the width of the widest image
        double maxWidth = 0;
        for (ImagePreview imgPreview : images) {
            // Previews without a view or an image are ignored, so with none loaded the result is
            // 0.
            Image img = imageViewMap.get(imgPreview) != null ? imageViewMap.get(imgPreview).getImage() : null;
            if (img != null) {
                double effectiveScale = (scale > 1.0) ? 1.0 : scale;
                double baseWidth = img.getWidth() * effectiveScale;
                if (baseWidth > maxWidth) maxWidth = baseWidth;
            }
        }
        return maxWidth > 0 ? maxWidth : 0;
    }
    
    /**
     * This repeats layoutChildren's packing without placing anything; the two must change
     * together, or the pane reports a height different from the one it draws.
     */
    @Override
    protected double computePrefHeight(double width) {
        // Calculate estimated height based on the provided width
        double availableWidth = width;
        // JavaFX passes -1 when no width is given, so the current width is used instead.
        if (availableWidth <= 0) {
             availableWidth = getWidth();
        }
        
        if (availableWidth <= 0 || images.isEmpty()) {
             return 0;
        }
        
        Insets padding = getInsets();
        if (padding != null) {
            availableWidth -= (padding.getLeft() + padding.getRight());
        }
        
        double totalHeight = 0;
        int idx = 0;
        
        while (idx < images.size()) {
            double rowHeight = 0;
            double totalAspectRatioSum = 0;
            int imagesInRow = 0;
            double minOrigHeightInRow = Double.MAX_VALUE;
            
            while (idx < images.size()) {
                ImagePreview imgPrev = images.get(idx);
                Image img = imageViewMap.get(imgPrev) != null ? imageViewMap.get(imgPrev).getImage() : null;
                if (img == null) {
                    idx++;
                    continue;
                }
                
                // effScale is also reused at the recompute below, keeping that step consistent
                // with this image's scaling.
                double effScale = (scale > 1.0) ? 1.0 : scale;
                double bW = img.getWidth() * effScale;
                double bH = img.getHeight() * effScale;
                
                if (imagesInRow > 0 && bH < minImageHeight) {
                    break;
                }
                
                // Tentatively add the image to the row
                imagesInRow++;
                idx++;
                totalAspectRatioSum += bW / bH;
                if (bH < minOrigHeightInRow) {
                    minOrigHeightInRow = bH;
                }
                
                double totalGaps = (imagesInRow - 1) * hgap;
                double calcHeight = (availableWidth - totalGaps) / totalAspectRatioSum;
                
                boolean fitsWidth = calcHeight >= minOrigHeightInRow;
                boolean aboveMin = calcHeight >= minImageHeight;
                
                if ((fitsWidth && aboveMin) || imagesInRow == 1) {
                    rowHeight = calcHeight;
                    continue;
                }
                
                // Revert the addition and close the row
                imagesInRow--;
                idx--;
                totalAspectRatioSum -= bW / bH;
                if (bH <= minOrigHeightInRow) {
                    minOrigHeightInRow = Double.MAX_VALUE;
                    // After the revert, idx points at the rejected image and the kept ones sit
                    // just before it. For example, a row starting at 3 that keeps two images has
                    // idx 5, so start is 3.
                    int start = idx - imagesInRow;
                    for (int k = start; k < start + imagesInRow; k++) {
                        Image imgK = imageViewMap.get(images.get(k)).getImage();
                        if (imgK != null) {
                            double bh = imgK.getHeight() * effScale;
                            if (bh < minOrigHeightInRow) {
                                minOrigHeightInRow = bh;
                            }
                        }
                    }
                }
                break;
            }
            
            if (imagesInRow == 0) {
                // Nothing fit in this row; skip the current item so the loop advances
                idx++;
                continue;
            }
            
            // Add row height if constraint allows
            double gapsWidth = (imagesInRow - 1) * hgap;
            double calcHeight = (availableWidth - gapsWidth) / totalAspectRatioSum;
            
            // Cap height by smallest original height * scale (max scale 1.0)
            double uniformHeight = calcHeight;
            if (uniformHeight > minOrigHeightInRow) {
                uniformHeight = minOrigHeightInRow;
            }
            if (uniformHeight < minImageHeight) {
                uniformHeight = minImageHeight;
            }
            
            // vgap is added only when another row follows, so unlike layoutChildren's y no gap is
            // counted after the last row.
            totalHeight += uniformHeight;
            if (idx < images.size()) {
                totalHeight += vgap;
            }
        }
        
        // The top and bottom insets are added, matching layoutChildren's offset by the top inset.
        if (padding != null) {
            totalHeight += padding.getTop() + padding.getBottom();
        }
        
        return totalHeight;
    }
}
