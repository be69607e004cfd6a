/*
 * Shows three stacked product tiles (gift note, flip pad, book), each with one button that fires a
 * property-change event, named by the tile's current action string, to the listeners added through
 * addPropertyChangeListener. On every project load the view subscribes to that project's cart and
 * refreshes the tiles. A product type already in the cart switches its tile to "Edit" with the
 * edit action; otherwise the tile shows "Add" with the add action. The book tile is disabled when
 * the availability flag is off and then ignores cart updates.
 */
package com.cyverel.components;

import atlantafx.base.controls.Tile;

import com.cyverel.components.project.ProjectController;
import com.cyverel.models.cart.Cart;
import com.cyverel.models.product.Book;
import com.cyverel.models.product.FlipPad;
import com.cyverel.models.product.GiftNote;
import com.cyverel.models.product.ProductAvailability;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;

import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class GiftOptionsView extends StackPane {

    private ProductTile flipPadTile = null;
    private ProductTile bookTile = null;
    private ProductTile giftNoteTile = null;
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public GiftOptionsView(ProjectController pc) {
        // Runs on each project load; the direct call sets the tiles from the current cart at once
        // instead of waiting for the next cart change.
        pc.addProjectLoadedListener(project -> {
            pc.getCart().addPropertyChangeListenerOnce(this::handleCartUpdated);
            handleCartUpdated(pc.getCart());
        });
        buildView();
    }

    private void buildView() {
        VBox body = new VBox();
        giftNoteTile = createTile(getName(GiftNote.DEFAULT_NAME, GiftNote.DEFAULT_PRICE), GiftNote.DEFAULT_DESCRIPTION, "note.png", "add-gift-note-to-cart", "edit-gift-note");
        flipPadTile = createTile(getName(FlipPad.DEFAULT_NAME, FlipPad.DEFAULT_PRICE), FlipPad.DEFAULT_DESCRIPTION, "notepad.png", "add-flip-pad-to-cart", "edit-flip-pad");
        bookTile = createTile(getName(Book.DEFAULT_NAME, Book.DEFAULT_PRICE), Book.DEFAULT_DESCRIPTION, "book.png", "add-book-to-cart", "edit-book");
        if (!ProductAvailability.BOOK_AVAILABLE) {
            bookTile.markUnavailable();
        }

        body.getChildren().add(giftNoteTile);
        body.getChildren().add(flipPadTile);
        body.getChildren().add(bookTile);
        getChildren().add(body);
    }

    /**
     * For a price of 4.50 this gives "Name (+ $4.50)"; compareTo is used, so 0.00 also counts as
     * zero and yields "Name (included in price)".
     */
    private String getName(String name, BigDecimal price) {
        String p = "+ $" + price.toString();
        if(price.compareTo(BigDecimal.ZERO) == 0)
            p = "included in price";

        return name + " (" + p + ")";
    }

    private void handleCartUpdated(PropertyChangeEvent pce) {
        handleCartUpdated((Cart) pce.getSource());
    }

    private void handleCartUpdated(Cart cart) {
        flipPadTile.setActionString(cart.productTypeInCart(FlipPad.class));
        bookTile.setActionString(cart.productTypeInCart(Book.class));
        giftNoteTile.setActionString(cart.productTypeInCart(GiftNote.class));
    }

    /**
     * Button events reach only listeners added here; each event carries the action string as its
     * property name, with old value false and new value true.
     */
    public void addPropertyChangeListener(ProjectController controller) {
        pcs.addPropertyChangeListener(controller);
    }

    private ProductTile createTile(String title, String description, String imgName, String addAction,
            String editAction) {
        ProductTile tile = new ProductTile(title, description, addAction, editAction);

        return tile;
    }

    private class ProductTile extends Tile {
        private String action;
        private Button btn = new Button("Add");
        private String editAction;
        private String addAction;
        private boolean unavailable = false;

        public ProductTile(String title, String description, String addAction, String editAction) {
            super(title, description);
            this.addAction = addAction;
            this.editAction = editAction;
            action = addAction;

            // The action field is read at click time, so a later setActionString changes which
            // event fires without rebinding the handler.
            btn.setOnAction(a -> pcs.firePropertyChange(action, false, true));
            setAction(btn);
        }

        public void markUnavailable() {
            unavailable = true;
            btn.setDisable(true);
            btn.setText("Unavailable");
        }

        /**
         * The parameter shadows the editAction field and means "this product type is in the cart";
         * an unavailable tile returns early, so it keeps its disabled "Unavailable" button.
         */
        public void setActionString(boolean editAction) {
            if (unavailable) return;
            if (editAction) {
                action = this.editAction;
                btn.setText("Edit");
            } else {
                action = addAction;
                btn.setText("Add");
            }
        }
    }

}
