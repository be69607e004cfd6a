/*
 * Shows a book's pages as a scrollable column of image previews, tracks which one is selected, and
 * lets the user reorder pages by drag and drop. The constructor copies the book's pages into a
 * local list, builds one preview per page, and subscribes to each page's design updates so that
 * thumbnails refresh. Clicks, goToPage, goNext and goPrevious all end in fireNavigationEvent,
 * which re-highlights the selected preview and fires a BookNavigationEvent from this pane. While a
 * page is dragged, previews shift their neighbours to open a gap. The column's drop handler then
 * reorders the list, writes the new order back to the book and rebuilds every preview. Call
 * dispose to detach the page listeners.
 */
package com.cyverel.components.book;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.BookPage;
import com.cyverel.models.project.Project;
import com.cyverel.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class BookPageColumnView extends ScrollPane {

    /**
     * The payload of this private format is the dragged page's index as a decimal string. Both
     * drop targets read it back with Integer.parseInt and ignore any drag that lacks it.
     */
    private static final DataFormat PAGE_DRAG_FORMAT =
            new DataFormat("book-page-column-view-drag");

    public static double MAX_PAGE_PREVIEW_SIZE = 170.0;
    /**
     * The longest preview side, in pixels, is 400 times this factor, so the default 170/400 =
     * 0.425 gives 170 pixels. Each instance reads the static field once, so changing
     * MAX_PAGE_PREVIEW_SIZE later affects only views built afterwards.
     */
    private double scaleFactor = MAX_PAGE_PREVIEW_SIZE / 400.0;

    private final Project project;
    private final Book book;
    private final VBox container;
    private final ObservableList<BookPage> pages;
    /**
     * Kept in the same order as pages, so index i here is the preview of pages.get(i); the
     * drop-position math relies on this.
     */
    private final List<PagePreview> previewNodes = new ArrayList<>();
    private int currentIndex = 0;
    private final PropertyChangeListener pageUpdateListener = this::handlePageUpdate;
    /**
     * Holds the insert position whose gap is open, or -1 when none is. Repeated drag-over events
     * at the same spot can then skip re-animating.
     */
    private int lastInsertIndex = -1;
    /**
     * Holds the previews that are translated to open a gap, so that clearAnimations can move each
     * one back to zero.
     */
    private final List<PagePreview> currentlyShifted = new ArrayList<>();

    public BookPageColumnView(Project project, Book book) {
        this.project = project;
        this.book    = book;

        container = new VBox(10);
        container.setPadding(new Insets(10));
        container.setPickOnBounds(true);

        // A list separate from the book's own: reordering happens here first and is pushed back to
        // the book with setPageSequence.
        pages = FXCollections.observableArrayList(book.getPages());

        setContent(container);
        setFitToWidth(true);
        setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

        reloadPreviews();

        for (BookPage bp : pages) {
            bp.addPropertyChangeListenerOnce("page-design-updated", pageUpdateListener);
        }

        // ---------- column DnD handlers ----------
        container.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasContent(PAGE_DRAG_FORMAT)) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        container.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            if (!db.hasContent(PAGE_DRAG_FORMAT)) {
                event.setDropCompleted(false);
                return;
            }
            int draggedIndex = Integer.parseInt((String) db.getContent(PAGE_DRAG_FORMAT));
            // Index 0 is the cover and may not move; drag-out is also disabled on the cover
            // preview.
            if (draggedIndex == 0) {
                event.setDropCompleted(false);
                return;
            }

            double y = event.getY();
            // Gives a gap index in the list as it was before the move, from 0 before the first
            // preview to previews.size() after the last. The next step clamps it to 1..size, so
            // nothing can land before the cover.
            int insertIndex = calculateInsertIndex(y);

            // clamp allowed range [1..pages.size()]
            insertIndex = Math.max(1, Math.min(insertIndex, pages.size()));

            // remember the page you were on
            BookPage curBookPage = pages.get(currentIndex);

            // remove dragged, adjust index if sliding down
            BookPage moved = pages.remove(draggedIndex);
            // Removing the page moves every later position up by one, so a gap below the dragged
            // page shifts too. With five pages, dragging index 1 to gap 4 removes it, the gap
            // becomes 3, and the page lands after the former index 3.
            if (insertIndex > draggedIndex) {
                insertIndex--;
            }
            pages.add(insertIndex, moved);

            // store the new page order in the book
            book.setPageSequence(new ArrayList<>(pages));

            // re-find and update currentIndex to the same page
            for (int i = 0; i < pages.size(); i++) {
                BookPage bp = pages.get(i);
                // Matching is by identity, so the selection follows the same page object to its
                // new position.
                if (bp == curBookPage) {
                    currentIndex = i;
                    break;
                }
            }

            // rebuild UI and fire a navigation event
            reloadPreviews();
            // Clears the gap bookkeeping left over from the drag.
            clearAnimations();
            fireNavigationEvent();

            event.setDropCompleted(true);
        });

        // When the pointer leaves the pane, any open gap closes, so previews do not stay offset
        // after an abandoned drag.
        setOnDragExited(event -> {
            clearAnimations();
            lastInsertIndex = -1;
        });

        // Publishes the starting state, with page index 0 selected.
        fireNavigationEvent();
    }

    /**
     * Rebuilds every preview so that each one's click and drag handlers capture its current index.
     * This must run after any change to the order of pages.
     */
    private void reloadPreviews() {
        container.getChildren().clear();
        previewNodes.clear();
        for (int i = 0; i < pages.size(); i++) {
            PagePreview preview = new PagePreview(pages.get(i), i);
            previewNodes.add(preview);
            container.getChildren().add(preview);
        }
        highlightActivePage();
    }

    /**
     * The preview at currentIndex gets a soft grey glow, and every other preview has its effect
     * removed.
     */
    private void highlightActivePage() {
        for (int i = 0; i < previewNodes.size(); i++) {
            PagePreview preview = previewNodes.get(i);
            if (i == currentIndex) {
                DropShadow glow = new DropShadow();
                glow.setBlurType(BlurType.GAUSSIAN);
                glow.setColor(Color.DARKGRAY);
                glow.setRadius(30);
                glow.setSpread(0.10);
                glow.setOffsetX(0);
                glow.setOffsetY(0);
                preview.setEffect(glow);
            } else {
                preview.setEffect(null);
            }
        }
    }

    public void setScaleFactor(double scale) {
        // The clamp to 0.1..1.0 keeps the longest preview side between 40 and 400 pixels. Existing
        // previews are resized in place, without reloading their images.
        this.scaleFactor = Math.max(0.1, Math.min(scale, 1.0));
        for (PagePreview p : previewNodes) {
            p.rescaleImage();
        }
    }

    /**
     * The event's source is taken as the changed page and its new value as the rendered image.
     * Only the first preview whose page equals that page is updated. The update runs on the JavaFX
     * application thread through runLater, because the thread that calls the listener is not
     * controlled here.
     */
    private void handlePageUpdate(PropertyChangeEvent evt) {
        BookPage updated = (BookPage) evt.getSource();
        BufferedImage img = (BufferedImage) evt.getNewValue();
        for (PagePreview p : previewNodes) {
            if (p.page.equals(updated)) {
                Platform.runLater(() -> p.updateImage(img));
                break;
            }
        }
    }

    private void fireNavigationEvent() {
        // With no pages there is nothing to select, so no event is fired.
        if (pages.isEmpty()) return;
        BookPage current = pages.get(currentIndex);
        boolean canGoBack    = currentIndex > 0;
        boolean canGoForward = currentIndex < pages.size() - 1;
        highlightActivePage();
        // Fired on this pane, so handlers on the pane or on its ancestors receive it as it bubbles
        // up.
        fireEvent(new BookNavigationEvent(current, canGoBack, canGoForward, currentIndex));
    }

    public void goToPage(int index) {
        // An index out of range is ignored, and no event is fired.
        if (index < 0 || index >= pages.size()) return;
        this.currentIndex = index;
        fireNavigationEvent();
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * No event fires when the last page is already selected; goPrevious likewise stops at index 0.
     */
    public void goNext() {
        if (currentIndex < pages.size() - 1) {
            currentIndex++;
            fireNavigationEvent();
        }
    }

    public void goPrevious() {
        if (currentIndex > 0) {
            currentIndex--;
            fireNavigationEvent();
        }
    }

    /**
     * y is in the column's coordinates, the same space as each preview's bounds in parent. The
     * method returns the first index whose vertical midpoint lies below y, or the count if none
     * does. For example, a pointer in the top half of preview 2 returns 2, and one in its bottom
     * half returns 3.
     */
    private int calculateInsertIndex(double y) {
        for (int i = 0; i < previewNodes.size(); i++) {
            Bounds b = previewNodes.get(i).getBoundsInParent();
            double mid = b.getMinY() + (b.getHeight() / 2);
            if (y < mid) return i;
        }
        return previewNodes.size();
    }

    /**
     * Animates each shifted preview back to its resting position over 150 ms, then forgets those
     * previews and the open gap.
     */
    private void clearAnimations() {
        for (PagePreview p : currentlyShifted) {
            TranslateTransition reset = new TranslateTransition(Duration.millis(150), p);
            reset.setToY(0);
            reset.play();
            p.isShifted = false;
        }
        currentlyShifted.clear();
        lastInsertIndex = -1;
    }

    /**
     * Detaches from the pages now in the list. Call it once the view is no longer needed, so that
     * update callbacks stop.
     */
    public void dispose() {
        for (BookPage bp : pages) {
            bp.removePropertyChangeListener("page-design-updated", pageUpdateListener);
        }
    }

    /**
     * Shows one page's thumbnail in a bordered frame with a caption. It handles its own click
     * selection and serves as both a drag source and a drag-over target.
     */
    private class PagePreview extends VBox {
        private final BookPage page;
        private final Label label;
        private final ImageView imageView;
        private boolean isShifted;

        PagePreview(BookPage page, int index) {
            this.page = page;
            setSpacing(5);
            setPadding(new Insets(5));
            setAlignment(Pos.CENTER);

            // The first thumbnail is loaded from persisted storage for this project, book and
            // page; later images arrive through updateImage.
            BufferedImage img = PersistenceHandler.loadBookPagePreview(project, book, page);
            Image fx = ImageUtils.getFXImage(img);

            imageView = new ImageView(fx);
            imageView.setPreserveRatio(true);
            rescaleImage();

            StackPane frame = new StackPane(imageView);
            frame.setStyle("-fx-border-color: #D4C9BC; -fx-border-width:1px; -fx-border-style:solid;");

            label = new Label(getLabelText(index));
            label.setAlignment(Pos.CENTER);
            label.setMaxWidth(Double.MAX_VALUE);
            label.setStyle("-fx-font-size:12px;");

            getChildren().addAll(frame, label);

            // The index is fixed when the preview is built, which is why a reorder rebuilds all
            // previews.
            setOnMouseClicked(event -> {
                currentIndex = index;
                fireNavigationEvent();
            });

            enableDragAndDrop(index);
        }

        /**
         * Captions follow a spread layout: index 0 is the cover, and index i shows pages 2i-1 and
         * 2i, so index 3 reads "5 & 6".
         */
        private String getLabelText(int i) {
            if (i == 0) return "Cover";
            int l = i * 2 - 1;
            int r = i * 2;
            return l + " & " + r;
        }

        void updateImage(BufferedImage img) {
            imageView.setImage(ImageUtils.getFXImage(img));
            rescaleImage();
        }

        /**
         * Scales the image so its longer side equals 400 times scaleFactor, keeping the aspect
         * ratio. At a factor of 0.425, an 800 by 600 image gets s = 170/800 and fits to 170 by
         * 127.5.
         */
        void rescaleImage() {
            Image img = imageView.getImage();
            if (img == null) return;
            double max = 400 * scaleFactor;
            double s = img.getWidth() > img.getHeight()
                    ? max / img.getWidth()
                    : max / img.getHeight();
            imageView.setFitWidth(img.getWidth() * s);
            imageView.setFitHeight(img.getHeight() * s);
        }

        // ---------- page DnD handlers ----------
        private void enableDragAndDrop(int idx) {
            // The cover gets no drag-source or drag-over handlers, so it cannot be dragged, and
            // hovering over it opens no gap.
            if (idx == 0) return; // disable for cover

            setOnDragDetected(event -> {
                // Uses only MOVE, the mode that both drop targets accept.
                Dragboard db = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent cc = new ClipboardContent();
                cc.put(PAGE_DRAG_FORMAT, Integer.toString(idx));
                Image scaled = getScaledDragView(imageView.getImage(), scaleFactor);
                db.setDragView(scaled, scaled.getWidth()/2, scaled.getHeight()/2);
                db.setContent(cc);
                event.consume();
            });

            setOnDragOver(evt -> {
                Dragboard db = evt.getDragboard();
                // Ignores drags without a page payload and hovering over the preview that is being
                // dragged.
                if (!db.hasContent(PAGE_DRAG_FORMAT) || evt.getGestureSource() == this) return;
                int dragged = Integer.parseInt((String) db.getContent(PAGE_DRAG_FORMAT));
                if (dragged == 0) return;

                evt.acceptTransferModes(TransferMode.MOVE);
                double y   = evt.getY();
                // y is local to this preview. A pointer past half the image's height counts as the
                // lower half, so the gap goes after this preview.
                double mid = imageView.getBoundsInParent().getHeight()/2;
                int target = container.getChildren().indexOf(PagePreview.this);
                int insert = (y > mid ? target+1 : target);

                // clamp here too
                insert = Math.max(1, Math.min(insert, pages.size()));

                // Skips an unchanged gap and the gaps directly above or below the dragged page,
                // since dropping there would leave the order as it is.
                if (insert == lastInsertIndex || insert == dragged || insert == dragged+1) return;

                clearAnimations();
                lastInsertIndex = insert;

                PagePreview before = previewNodes.get(insert-1);
                PagePreview after  = insert < previewNodes.size()
                        ? previewNodes.get(insert)
                        : null;

                // The page above the gap lifts by 20 pixels unless it is the cover, and the page
                // below drops by 20. At the end of the list there is no page below.
                if (previewNodes.indexOf(before) > 0) shiftPreview(before, -20);
                if (after != null)                         shiftPreview(after,  20);

                evt.consume();
            });
        }

        /**
         * Renders the image at the preview's size into a new bitmap through a snapshot with a
         * transparent fill, for use as the drag image. A null image gives null.
         */
        private Image getScaledDragView(Image orig, double sf) {
            if (orig == null) return null;
            double max = 400 * sf;
            double s = orig.getWidth() > orig.getHeight()
                    ? max / orig.getWidth()
                    : max / orig.getHeight();
            int w = (int)(orig.getWidth()  * s);
            int h = (int)(orig.getHeight() * s);

            WritableImage buf = new WritableImage(w, h);
            SnapshotParameters params = new SnapshotParameters();
            params.setFill(Color.TRANSPARENT);

            ImageView tmp = new ImageView(orig);
            tmp.setFitWidth(w);
            tmp.setFitHeight(h);
            tmp.setPreserveRatio(true);

            tmp.snapshot(params, buf);
            return buf;
        }

        /**
         * A preview is shifted at most once until clearAnimations resets its flag, so
         * currentlyShifted never holds duplicates.
         */
        private void shiftPreview(PagePreview p, double dy) {
            if (p == null || p.isShifted) return;
            TranslateTransition t = new TranslateTransition(Duration.millis(150), p);
            t.setToY(dy);
            t.play();
            p.isShifted = true;
            currentlyShifted.add(p);
        }
    }
}
