package com.cyverel.models.project;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.BookPage;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Persistence and bookkeeping tests for the Book product.
 *
 * <p>Each test runs against a fresh throw-away project, pointing the
 * {@link PersistenceHandler} at a temporary directory.
 *
 * <ul>
 *   <li>Designer mutations on the cover model fire the right events
 *       (logo, title, image, sequence), page image usage bubbles to the
 *       book, and the page design JSON + thumbnail round-trip with
 *       byte-identical design content.</li>
 *   <li>A blank page's preview placeholder is white.</li>
 *   <li>A newly added logo, and its removal, both persist across
 *       save/load.</li>
 *   <li>A page reorder persists across save/load.</li>
 *   <li>The image-in-use queries (getPagesUsingImage / isImageInUse)
 *       reflect exactly which pages reference a given image.</li>
 * </ul>
 */
public final class BookPersistenceTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        File tmp = Files.createTempDirectory("book-persistence-test").toFile();
        // Points PersistenceHandler at a temp folder by reflection so saves and loads in these
        // tests never touch real app data.
        Field f = PersistenceHandler.class.getDeclaredField("appDataDir");
        f.setAccessible(true);
        f.set(null, tmp);

        try {
            designerEventsFire();
            pageDesignRoundTrips();
            blankPagePreviewIsWhite();
            logoAddRemovePersists();
            pageReorderPersists();
            imageInUseDetection();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            failed++;
        } finally {
            deleteRecursively(tmp);
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" Book persistence: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");
        System.exit(failed == 0 ? 0 : 1);
    }

    // ------------------------------------------------------------------
    // Designer mutations fire the right persistence events.
    // ------------------------------------------------------------------

    private static void designerEventsFire() {
        System.out.println("\n--- designer mutations fire the right persistence events ---");

        // Book.factory builds a default book; later tests index pages up to 3, so it must have at
        // least four pages.
        Book book = Book.factory();

        // Cover field setters -> specific event on the book itself.
        eq("EV1 setLogoPath fires BOOK_COVER_LOGO_MODIFIED",
                Book.BOOK_COVER_LOGO_MODIFIED,
                fired(book, () -> book.setLogoPath("/logo.png")));
        eq("EV2 setCoverTitle fires BOOK_COVER_TITLE_MODIFIED",
                Book.BOOK_COVER_TITLE_MODIFIED,
                fired(book, () -> book.setCoverTitle("Our Trip")));
        eq("EV3 setCoverImageId fires BOOK_MODIFIED",
                Book.BOOK_MODIFIED,
                fired(book, () -> book.setCoverImageId("img-cover")));

        // Page reordering -> setPageSequence fires the sequence event.
        List<BookPage> shuffled = new ArrayList<>(book.getPages());
        // remove then add(1, …) moves the last page to index 1; e.g. [a,b,c,d] becomes [a,d,b,c].
        shuffled.add(1, shuffled.remove(shuffled.size() - 1));   // move last to index 1
        eq("EV4 setPageSequence fires BOOK_PAGE_SEQUENCE_MODIFIED",
                Book.BOOK_PAGE_SEQUENCE_MODIFIED,
                fired(book, () -> book.setPageSequence(shuffled)));

        // Adding / removing a page image bubbles the page-images-updated event to the book.
        BookPage page = (BookPage) book.getPages().get(1);
        // The expected name is compared after trimming on both sides, so surrounding whitespace in
        // the fired name does not matter.
        eq("EV5 page addImageDataId bubbles BOOK_PAGE_IMAGES_UPDATED",
                " page-images-updated".trim(),
                trimmed(fired(book, () -> page.addImageDataId("img-1"))));
        eq("EV6 page removeImageDataId bubbles BOOK_PAGE_IMAGES_UPDATED",
                " page-images-updated".trim(),
                trimmed(fired(book, () -> page.removeImageDataId("img-1"))));

        // pageDesignUpdated does NOT bubble to the book.
        assertTrue("EV7 pageDesignUpdated does NOT bubble to the book",
                fired(book, () -> page.pageDesignUpdated(thumb())) == null);
    }

    // ------------------------------------------------------------------
    // Page design JSON + thumbnail round-trip byte-identically.
    // ------------------------------------------------------------------

    private static void pageDesignRoundTrips() throws Exception {
        System.out.println("\n--- page design JSON + thumbnail round-trip ---");

        Project project = new Project("DesignProj");
        Book book = Book.factory();
        BookPage page = (BookPage) book.getPages().get(2);

        // Fabric-style canvas JSON; the check is an exact string match, so the persisted text must
        // not be reformatted.
        String canvasJson = "{\"version\":\"5.3\",\"objects\":[{\"type\":\"image\",\"left\":10,\"top\":20}]}";
        PersistenceHandler.saveBookPage(project, book, page, canvasJson, thumb());

        // Design JSON reloads verbatim.
        eq("PD1 design JSON reloads byte-identical",
                canvasJson, PersistenceHandler.loadBookPageJSON(project, book, page));

        // Files land at <pageId>-design.json + <pageId>-thumb.jpg.
        File designFile = PersistenceHandler.getBookPageFile(project, book, page);
        assertTrue("PD2 design file written at <pageId>-design.json", designFile.exists());
        // The thumbnail path is built by hand, so this fixes the naming rule "<pageId>-thumb.jpg"
        // in the product directory.
        File thumbFile = new File(PersistenceHandler.getProductDirectory(project, book),
                page.getId() + "-thumb.jpg");
        assertTrue("PD3 thumbnail written at <pageId>-thumb.jpg", thumbFile.exists());
        assertTrue("PD4 thumbnail reloads", PersistenceHandler.loadBookPagePreview(project, book, page) != null);

        // Re-saving overwrites the content with the latest design.
        String canvasJson2 = "{\"version\":\"5.3\",\"objects\":[{\"type\":\"image\",\"left\":99,\"top\":99}]}";
        PersistenceHandler.saveBookPage(project, book, page, canvasJson2, thumb());
        eq("PD5 re-save overwrites with latest design",
                canvasJson2, PersistenceHandler.loadBookPageJSON(project, book, page));
    }

    // ------------------------------------------------------------------
    // Regression — a page that has no thumbnail on disk must display as a
    // WHITE placeholder, not a black square.
    // ------------------------------------------------------------------

    private static void blankPagePreviewIsWhite() {
        System.out.println("\n--- blank page preview is white, not black (regression) ---");

        Project project = new Project("BlankPreviewProj");
        Book book = Book.factory();
        // This page never had a design saved, so no thumbnail exists and the preview loader must
        // make a placeholder.
        BookPage page = (BookPage) book.getPages().get(3);   // never had a design saved -> no thumb

        BufferedImage img = PersistenceHandler.loadBookPagePreview(project, book, page);
        assertTrue("BP1 placeholder preview returned", img != null);
        // Masking with 0x00FFFFFF drops alpha, so only RGB is compared; white is 0xFFFFFF and
        // black is 0.
        int rgb = img == null ? 0 : (img.getRGB(0, 0) & 0x00FFFFFF);
        eq("BP2 placeholder is white, not black", 0x00FFFFFF, rgb);
    }

    // ------------------------------------------------------------------
    // A newly added logo AND its removal each persist across save/load.
    // ------------------------------------------------------------------

    private static void logoAddRemovePersists() {
        System.out.println("\n--- logo add/remove persists across save/load ---");

        Project project = new Project("LogoProj");
        Book book = Book.factory();

        // Add a logo.
        book.setLogoPath("/Users/me/brand/logo.png");
        PersistenceHandler.saveProduct(project, book);
        // Loading by id reads the saved product back from disk, so the check covers the saved data
        // rather than the object still in memory.
        Book afterAdd = (Book) PersistenceHandler.loadProduct(project, book.getId());
        assertTrue("LG1 product reloads", afterAdd != null);
        eq("LG2 logo path persisted", "/Users/me/brand/logo.png",
                afterAdd == null ? null : afterAdd.getLogoPath());

        // Remove the logo and persist again.
        book.setLogoPath(null);
        PersistenceHandler.saveProduct(project, book);
        Book afterRemove = (Book) PersistenceHandler.loadProduct(project, book.getId());
        eq("LG3 logo removal persisted (null)", null,
                afterRemove == null ? (Object) "<no product>" : afterRemove.getLogoPath());
    }

    // ------------------------------------------------------------------
    // A page reorder persists across save/load.
    // ------------------------------------------------------------------

    private static void pageReorderPersists() {
        System.out.println("\n--- page reorder persists across save/load ---");

        Project project = new Project("ReorderProj");
        Book book = Book.factory();

        // Reorder: move the last page to the second position.
        List<BookPage> original = book.getPages();
        assertTrue("PR1 factory book has >=3 pages", original.size() >= 3);
        List<BookPage> reordered = new ArrayList<>(original);
        BookPage moved = reordered.remove(reordered.size() - 1);
        reordered.add(1, moved);
        List<String> expectedOrder = idsOf(reordered);

        book.setPageSequence(reordered);
        PersistenceHandler.saveProduct(project, book);

        Book reloaded = (Book) PersistenceHandler.loadProduct(project, book.getId());
        assertTrue("PR2 product reloads", reloaded != null);
        // An empty list on a failed load lets PR3/PR4 report a mismatch instead of throwing.
        List<String> actualOrder = reloaded == null ? List.of() : idsOf(reloaded.getPages());
        eq("PR3 page count preserved", expectedOrder.size(), actualOrder.size());
        eq("PR4 page order persisted", expectedOrder, actualOrder);
        // The moved page now sits at index 1 (second page).
        assertTrue("PR5 moved page is now at index 1",
                !actualOrder.isEmpty() && actualOrder.get(1).equals(moved.getId()));
    }

    // ------------------------------------------------------------------
    // getPagesUsingImage / isImageInUse reflect actual references.
    // ------------------------------------------------------------------

    private static void imageInUseDetection() {
        System.out.println("\n--- image-in-use detection (Book.getPagesUsingImage / isImageInUse) ---");

        Book book = Book.factory();
        List<BookPage> pages = book.getPages();
        BookPage cover = pages.get(0);
        BookPage page3 = pages.get(3);
        BookPage page1 = pages.get(1);

        // imgA is used on the cover and page 3; imgB only on page 1; imgC nowhere.
        cover.addImageDataId("imgA");
        page3.addImageDataId("imgA");
        page1.addImageDataId("imgB");

        List<BookPage> usingA = book.getPagesUsingImage("imgA");
        eq("IU1 imgA used on two pages", 2, usingA.size());
        assertTrue("IU2 imgA pages are the cover and page 3 (in order)",
                usingA.size() == 2 && usingA.get(0) == cover && usingA.get(1) == page3);
        assertTrue("IU3 imgA reported in use", book.isImageInUse("imgA"));

        eq("IU4 imgB used on one page", 1, book.getPagesUsingImage("imgB").size());
        assertTrue("IU5 imgB reported in use", book.isImageInUse("imgB"));

        assertTrue("IU6 unplaced imgC not in use", !book.isImageInUse("imgC"));
        eq("IU7 unplaced imgC has no pages", 0, book.getPagesUsingImage("imgC").size());
        // A null id must give false and not throw.
        assertTrue("IU8 null id is not in use", !book.isImageInUse(null));
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Runs {@code mutation} and returns the first property-change name the book fires, or null. */
    private static String fired(Book book, Runnable mutation) {
        AtomicReference<String> name = new AtomicReference<>(null);
        // compareAndSet keeps only the first event, so later events from the same mutation cannot
        // overwrite it.
        PropertyChangeListener l = e -> name.compareAndSet(null, e.getPropertyName());
        book.addPropertyChangeListenerOnce(l);
        try {
            mutation.run();
        } finally {
            // Removed in finally so a throwing mutation leaves no listener on the book for later
            // checks.
            book.removePropertyChangeListener(l);
        }
        return name.get();
    }

    private static List<String> idsOf(List<BookPage> pages) {
        List<String> ids = new ArrayList<>();
        for (BookPage p : pages) ids.add(p.getId());
        return ids;
    }

    private static BufferedImage thumb() {
        // A 10x15 RGB image; new pixels are black, which is enough to act as a thumbnail.
        return new BufferedImage(10, 15, BufferedImage.TYPE_INT_RGB);
    }

    private static String trimmed(String s) { return s == null ? null : s.trim(); }

    // ------------------------------------------------------------------
    // Tiny test DSL
    // ------------------------------------------------------------------

    private static void eq(String name, Object expected, Object actual) {
        boolean ok = expected == null ? actual == null : expected.equals(actual);
        record(name, ok, ok ? null :
                "expected=[" + expected + "] actual=[" + actual + "]");
    }

    private static void assertTrue(String name, boolean cond) {
        record(name, cond, cond ? null : "condition was false");
    }

    private static void record(String name, boolean ok, String detail) {
        if (ok) { passed++; System.out.println("  PASS  " + name); }
        else {
            failed++;
            System.out.println("  FAIL  " + name + (detail == null ? "" : " — " + detail));
        }
    }

    private static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }
}
