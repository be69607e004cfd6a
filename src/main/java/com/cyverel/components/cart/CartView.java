/*
 * Shows the project's cart as one row per product, with USB items first and gift notes last,
 * followed by a shipping line, a separator, a subtotal and a checkout button that opens
 * CheckoutView. Rows are rebuilt whenever the controller reports a loaded project and whenever the
 * cart fires a property change. Edit links do not edit anything here; they fire a property change
 * named after the product type to listeners added through addPropertyChangeListener. Remove links
 * change the cart directly, and the view redraws only when the cart then reports the change.
 */
package com.cyverel.components.cart;

import com.cyverel.components.project.ProjectController;
import com.cyverel.models.cart.Cart;
import com.cyverel.models.product.Product;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.Telemetry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.material2.Material2AL;

public class CartView extends StackPane
{
    /**
     * Stays null until the first project load; a checkout click before then passes null to
     * CheckoutView.
     */
    private Cart cart;
    private VBox itemBox;
    /**
     * Carries only this view's edit requests, and is separate from the listeners registered on the
     * cart.
     */
    private PropertyChangeSupport pce = new PropertyChangeSupport(this);
    private ProjectController controller;

    public CartView(ProjectController controller)
    {
        this.controller = controller;
        Telemetry.funnelStep("cart_viewed");
        // Runs on every project load: it fetches that project's cart, listens to it and redraws at
        // once, because registering a listener does not itself trigger an update.
        controller.addProjectLoadedListener(project ->
        {
            cart = controller.getCart();
            cart.addPropertyChangeListenerOnce(this::handleCartUpdated);
            handleCartUpdated(cart);
        });
        buildView();
    }

    private void buildView()
    {
        VBox innerBox = new VBox(0);
        itemBox = new VBox(0);
        innerBox.getChildren().add(itemBox);

        Button checkout = AppUtils.createIkonButton("Checkout",  Material2AL.ARROW_RIGHT_ALT);
        checkout.setAlignment(Pos.CENTER_RIGHT);
        checkout.setContentDisplay(ContentDisplay.RIGHT);
        checkout.setOnAction(e -> {
            Telemetry.funnelStep("checkout_clicked", Map.of("from", "cart_view"));
            // getScene().getWindow() needs this view to be in a scene that has a window.
            new CheckoutView(cart, controller, getScene().getWindow());
        });
        HBox hbox = new HBox(checkout);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        // Small screens get less space around the button: 10 above and 0 below, instead of 30 and
        // 10.
        hbox.setPadding(new Insets(AppUtils.isSmallScreen() ? 10.0 : 30.0, 15, AppUtils.isSmallScreen() ? 0.0 : 10.0, 0));
        innerBox.getChildren().add(hbox);

        getChildren().add(innerBox);
    }

    /**
     * The event's source is assumed to be a Cart, and any other source throws ClassCastException.
     */
    private void handleCartUpdated(PropertyChangeEvent pce)
    {
        handleCartUpdated((Cart) pce.getSource());
    }

    private void handleCartUpdated(Cart cart)
    {
        // Clearing first keeps each rebuild from appending a second copy of every row.
        itemBox.getChildren().clear();
        int index = 0;
        // Sorting a copy leaves the order of the cart's own product list unchanged.
        List<Product> products = new ArrayList<>(cart.getCartProducts());
        // USB products move to the front and gift notes to the end. Because List.sort is stable,
        // other products keep their order, e.g. book, gift note, USB, pad becomes USB, book, pad,
        // gift note.
        products.sort((p1, p2) ->
        {
            if (p1.getType().equals(Product.ProductType.USB)) return -1;
            else if (p2.getType().equals(Product.ProductType.USB)) return 1;
            else if (p1.getType().equals(Product.ProductType.GIFT_NOTE)) return 1;
            else if (p2.getType().equals(Product.ProductType.GIFT_NOTE)) return -1;
            else return 0;
        });
        for (Product product : products)
        {
            HBox titleBox = createTitle(product);
            // Rows at odd positions (second, fourth, …) get the shaded background, which produces
            // alternating stripes.
            if (index % 2 != 0) titleBox.setStyle("-fx-background-color: #F6F1EB;");
            itemBox.getChildren().add(titleBox);
            index++;
        }
        addShippingSubtotal(index);
    }

    private HBox createTitle(Product product)
    {
        HBox box = new HBox(20.0);
        box.setPadding(new Insets(10, 15, 10, 15));
        Label name = new Label(product.getName());
        name.setAlignment(Pos.CENTER_LEFT);
        name.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(name, javafx.scene.layout.Priority.ALWAYS);
        box.getChildren().add(name);

        // USB rows get no edit or remove link, only a name and a price.
        if (!product.getType().equals(Product.ProductType.USB))
        {
            Hyperlink btn = new Hyperlink("(edit)");
            btn.setAlignment(Pos.CENTER);
            // The old value false and new value true differ, so PropertyChangeSupport always
            // delivers the event. The property name comes from getAction, e.g. "edit-gift-note".
            btn.onActionProperty().set(e -> pce.firePropertyChange(getAction(product), false, true));
            box.getChildren().add(btn);

            btn = new Hyperlink("(remove)");
            btn.setAlignment(Pos.CENTER);
            btn.onActionProperty().set(e -> cart.removeFromCart(product));
            box.getChildren().add(btn);
        }

        // Prices are taken for a quantity of 1. Only the exact text "0" shows as "included"; any
        // other value gets a "$ " prefix, e.g. "12.50" becomes "$ 12.50".
        String price = product.getPrice().calculatePrice(1).toString();
        if ("0".equals(price)) price = "included";
        else price = "$ " + price;
        Label priceLabel = new Label(price);
        priceLabel.setAlignment(Pos.CENTER_RIGHT);
        priceLabel.setMinWidth(55);
        box.getChildren().add(priceLabel);

        return box;
    }

    /**
     * Shipping is always labelled "included", and the padding of 15 set later replaces the earlier
     * one. The subtotal is read from the cart, not summed from the rows shown.
     */
    private void addShippingSubtotal(int index) {
        HBox box = new HBox(20.0);
        box.setPadding(new Insets(0, 0, 0, 10));
        Label name = new Label("Shipping & Handling");
        name.setAlignment(Pos.CENTER_LEFT);
        name.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(name, javafx.scene.layout.Priority.ALWAYS);
        box.getChildren().add(name);

        Label priceLabel = new Label("included");
        priceLabel.setAlignment(Pos.CENTER_RIGHT);
        box.getChildren().add(priceLabel);
        box.setPadding(new Insets(15));
        itemBox.getChildren().add(box);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        separator.setPadding(new Insets(15, 15, 0, 15));
        itemBox.getChildren().add(separator);

        box = new HBox(20.0);
        box.setPadding(new Insets(15));
        name = new Label("Subtotal:");
        name.setAlignment(Pos.CENTER_RIGHT);
        name.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(name, javafx.scene.layout.Priority.ALWAYS);
        box.getChildren().add(name);

        priceLabel = new Label("$ " + cart.getSubtotal().toString());
        priceLabel.setAlignment(Pos.CENTER_RIGHT);
        box.getChildren().add(priceLabel);

        itemBox.getChildren().add(box);
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl)
    {
        this.pce.addPropertyChangeListener(pcl);
    }

    /**
     * Flip pads and gift notes have their own action names, and every other type, books included,
     * maps to "edit-book".
     */
    private String getAction(Product product)
    {
        switch (product.getType())
        {
            case FLIP_PAD:
                return "edit-flip-pad";
            case GIFT_NOTE:
                return "edit-gift-note";
            default:
                return "edit-book";
        }
    }
}
