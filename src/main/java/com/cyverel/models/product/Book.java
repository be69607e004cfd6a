/*
 * Models a layflat book product as an ordered list of pages, where slot 0 holds a cover and the
 * remaining slots are interior spreads. Both constructors attach a forwarding listener to every
 * non-null page, so page events reach this book's listeners, and then turn notifications on. Each
 * setter stores its new value and then fires a book-level event whose name tells listeners which
 * aspect changed. The query helpers scan the page list to find image usage and blank spreads, and
 * they label each spread from its position in the list.
 */
package com.cyverel.models.product;

import com.cyverel.models.image.ImageSortMethod;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Book extends Product {
    
    /**
     * Defaults consumed by factory(); these fields are public and not final, so other code can
     * reassign them before a book is built.
     */
    public static String DEFAULT_NAME = "Mini Layflat Book";
    public static String DEFAULT_DESCRIPTION = "Tiny scale, big impact (3x3 inches).";
    public static BigDecimal DEFAULT_PRICE = new BigDecimal(20);

    /**
     * Event names fired by the setters; listeners match on these strings to tell a generic change
     * from cover, sort or reorder changes.
     */
    public static String BOOK_MODIFIED = "book-modified";
    public static String BOOK_COVER_TITLE_MODIFIED = "book-cover-title-modified";
    public static String BOOK_COVER_LOGO_MODIFIED = "book-cover-logo-modified";
    public static String BOOK_IMAGE_SORT_METHOD_MODIFIED = "book-image-sort-method-modified";
    public static String BOOK_PAGE_SEQUENCE_MODIFIED = "book-page-sequence-modified";
    
    private List<BookPage> pages;
    private String coverImageId = null;
    private String coverTitle = null;
    private boolean useFullFrameCrops = false;
    private String logoPath = null;
    private ImageSortMethod sortMethod = null;

    /**
     * Builds a fresh book with one cover followed by ten blank pages, giving eleven entries, so
     * spread labels run from the cover through "Page 19 & 20".
     */
    @JsonIgnore
    Book(String name, String description, Price price) {
        super(name, description);
        this.price = price;
        pages = new ArrayList<>();
        pages.add(new BookCover());   
        
        for (int i = 0; i < 10; i++) {
            BookPage page = new BookPage();
            pages.add(page);
        }

        // Listeners are attached before notifications are enabled, so no events fire while the
        // book is being assembled.
        addPageListeners();
        notifyListeners = true;
    }

    /**
     * Jackson entry point: the deserialized page list is kept as given rather than copied, and
     * null entries in it are skipped when listeners are attached.
     */
    @JsonCreator
    public Book(@JsonProperty("name") String name, 
                @JsonProperty("description") String description, 
                @JsonProperty("price") FlatPrice price,
                @JsonProperty("pages") List<BookPage> pages,
                @JsonProperty("coverImageId") String coverImageId,
                @JsonProperty("coverTitle") String coverTitle,
                @JsonProperty("useFullFrameCrops") boolean useFullFrameCrops,
                @JsonProperty("logoPath") String logoPath,
                @JsonProperty("sortMethod") ImageSortMethod sortMethod) { 

        super(name, description);
        this.price = price;
        this.pages = pages;
        this.coverImageId = coverImageId;
        this.coverTitle = coverTitle;
        this.useFullFrameCrops = useFullFrameCrops;
        this.logoPath = logoPath;
        this.sortMethod = sortMethod;

        addPageListeners();
        notifyListeners = true;
    }

    /**
     * Forwards each page's events through this book under the same name and values, dropping
     * page-design-updated events. The notifyListeners flag is read when an event arrives, not when
     * the listener is attached. Listeners are attached only from the constructors.
     */
    @JsonIgnore
    private void addPageListeners() {
        for (BookPage p : pages) {
            if (p != null) {
                p.addPropertyChangeListenerOnce(e -> {
                    if (notifyListeners && !e.getPropertyName().equals(BookPage.BOOK_PAGE_DESIGN_UPDATED)) {
                        pcs.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
                    }
                });
            }
        }
    }

    /**
     * Returns a new list so callers can reorder it freely, but the page objects inside it are
     * shared with this book.
     */
    public List<BookPage> getPages() {
        return new ArrayList<>(pages); 
    }

    /**
     * Copies the argument, so later edits to the caller's list do not affect the book, and reports
     * the old and new lists as a generic modification.
     */
    public void setPages(List<BookPage> pages) {
        List<BookPage> oldPages = this.pages;
        this.pages = new ArrayList<>(pages);
        if (notifyListeners) {  
            pcs.firePropertyChange(Book.BOOK_MODIFIED, oldPages, this.pages);
        }
    }

    /** Replaces the page sequence with the given pages in their new order and
     *  fires an order-specific property change. */
    @JsonIgnore
    public void setPageSequence(List<BookPage> pages) {
        // Same copy-and-replace as setPages; only the event name differs, which lets listeners
        // react to a reorder on its own.
        List<BookPage> oldPages = this.pages;
        this.pages = new ArrayList<>(pages);
        if (notifyListeners) {
            pcs.firePropertyChange(Book.BOOK_PAGE_SEQUENCE_MODIFIED, oldPages, this.pages);
        }
    }

    /** Returns pages that reference the given image dataId. */
    @JsonIgnore
    public List<BookPage> getPagesUsingImage(String imageDataId) {
        // Results keep page order, and null pages are skipped; a null id returns an empty list
        // without scanning.
        List<BookPage> using = new ArrayList<>();
        if (imageDataId == null) return using;
        for (BookPage p : pages) {
            if (p != null && p.hasImageDataId(imageDataId)) {
                using.add(p);
            }
        }
        return using;
    }

    /** True when any page references the given image dataId. */
    @JsonIgnore
    public boolean isImageInUse(String imageDataId) {
        // For example, an id held only by the cover yields a one-element list, so this returns
        // true.
        return !getPagesUsingImage(imageDataId).isEmpty();
    }

    /** Human label for the spread at a sequence index: 0 = "Cover (back, front)",
     *  otherwise interior spreads "Page 1 & 2", "Page 3 & 4", ... */
    public static String pageSpreadLabel(int index) {
        // The interior number comes from the index: index 2 gives first = 3, so the label is "Page
        // 3 & 4". Zero and negative indices both map to the cover label.
        if (index <= 0) return "Cover (back, front)";
        int first = (index * 2) - 1;
        return "Page " + first + " & " + (first + 1);
    }

    /** Labels of interior spreads that have no images assigned. */
    @JsonIgnore
    public List<String> getBlankInteriorPageLabels() {
        List<String> labels = new ArrayList<>();
        // Starts at 1 to skip the cover slot, and also skips any other BookCover entry. The label
        // comes from the list index, so an empty page at index 3 is reported as "Page 5 & 6".
        for (int i = 1; i < pages.size(); i++) {
            BookPage p = pages.get(i);
            if (p == null || (p instanceof BookCover)) continue;
            if (p.getImageDataIds().isEmpty()) {
                labels.add(pageSpreadLabel(i));
            }
        }
        return labels;
    }
   
    public String getCoverImageId() {
        return coverImageId;
    }

    /**
     * Fires the generic BOOK_MODIFIED event rather than a cover-specific one.
     */
    public void setCoverImageId(String coverImageId) {
        String oldCoverImageId = this.coverImageId;
        this.coverImageId = coverImageId;        
        if (notifyListeners) {
            pcs.firePropertyChange(Book.BOOK_MODIFIED, oldCoverImageId, coverImageId);
        }
    }

    public String getCoverTitle() {
        return coverTitle;
    }

    public void setCoverTitle(String coverTitle) {
        String oldCoverTitle = this.coverTitle;
        this.coverTitle = coverTitle;        
        if (notifyListeners) {
            pcs.firePropertyChange(Book.BOOK_COVER_TITLE_MODIFIED, oldCoverTitle, coverTitle);
        }
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        String oldLogoPath = this.logoPath;
        this.logoPath = logoPath;        
        if (notifyListeners) {
            pcs.firePropertyChange(Book.BOOK_COVER_LOGO_MODIFIED, oldLogoPath, logoPath);
        }
    }

    public boolean isUseFullFrameCrops() {
        return useFullFrameCrops;
    }

    /**
     * The boolean is passed to the event as boxed old and new values under BOOK_MODIFIED.
     */
    public void setUseFullFrameCrops(boolean useFullFrameCrops) {
        boolean oldUseFullFrameCrops = this.useFullFrameCrops;
        this.useFullFrameCrops = useFullFrameCrops;        
        if (notifyListeners) {
            pcs.firePropertyChange(Book.BOOK_MODIFIED, oldUseFullFrameCrops, useFullFrameCrops);
        }
    }

    public ImageSortMethod getSortMethod() {
        return sortMethod;
    }

    public void setSortMethod(ImageSortMethod sortMethod) {
        ImageSortMethod old = this.sortMethod;
        this.sortMethod = sortMethod;        
        if (notifyListeners) {
            pcs.firePropertyChange(Book.BOOK_IMAGE_SORT_METHOD_MODIFIED, old, sortMethod);
        }
    }

    @JsonIgnore
    @Override
    public String getEcommerceId() {
        // The same id is returned for every book, whatever its pages or settings.
        return String.valueOf(2224);
    }

    @JsonIgnore
    @Override
    public ProductType getType() {
        return ProductType.BOOK;
    }

    @JsonIgnore
    @Override
    public String getProductVersion() {
        return "1.2";
    }

    /**
     * Produces an eleven-page book priced at DEFAULT_PRICE as a flat price.
     */
    public static Book factory() {
        return new Book(DEFAULT_NAME, DEFAULT_DESCRIPTION, new FlatPrice(DEFAULT_PRICE));
    }
}
