/*
 * Builds and shows the checkout window. The constructor creates a CheckoutController, then on a
 * later JavaFX pulse checks product completeness, optionally asks for dev-mode order options, has
 * the controller set up the page, lays out its WebView in buildView and opens it in a modal Stage
 * from showCheckoutDialog. If the completeness check fails, nothing is built or shown, and
 * closeCheckout does nothing because the Stage field stays null. askSkipOptions blocks in
 * showAndWait and returns an immutable Result, which updateDevOptions pushes into
 * ApplicationController and the controller.
 */
package com.cyverel.components.cart;

import com.cyverel.ApplicationController;
import com.cyverel.Launcher;
import com.cyverel.components.project.ProjectController;
import com.cyverel.models.cart.Cart;
import com.cyverel.utils.AppUtils;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Checkout UI (a WebView with a dev-mode URL bar) backed by a {@link CheckoutController}
 * that supplies the checkout state and the WebView.
 *
 * UI is built on the JavaFX thread.
 */
public class CheckoutView extends BorderPane {

  /**
   * Created in the constructor with this view passed in, so the controller can call back into the
   * view, for example through closeCheckout.
   */
  private CheckoutController controller;

  private WebView webView;
  private TextField urlField;
  private Button reloadButton;
  private Button backButton;
  private Button forwardButton;
  private Button go;

  // The checkout dialog stage, set once it is shown
  private Stage dialog;

  public CheckoutView(Cart cart, ProjectController projectController, Window dialog) {
    this.controller = new CheckoutController(this, cart, projectController, dialog);

    // Deferred so the constructor returns before the blocking dev-mode options dialog opens and
    // the window is shown; every step in the lambda runs on the JavaFX thread.
    Platform.runLater(() -> {
      // Returning here leaves no view built and no stage shown, so the Stage field stays null.
      if (!controller.checkProductCompleteness()) {
        return;
      }

      if (Launcher.IS_DEV_MODE) {
        // Runs before setupCheckoutPage so the chosen skip and staging options are already on the
        // controller and ApplicationController when the page is set up; dialog here is the parent
        // Window parameter, not the Stage field.
        updateDevOptions(dialog);
      }

      controller.setupCheckoutPage();
      buildView();
      // The Window parameter becomes the owner of the new Stage; the Stage field is set only now,
      // so calling closeCheckout earlier does nothing.
      this.dialog = showCheckoutDialog(this, cart, projectController, dialog);
      this.dialog.show();
    });
  }

  private void buildView() {
    // The WebView is taken from the controller, which owns it; this view only places it and wires
    // the dev controls to its engine.
    this.webView = controller.getWebView();

    this.urlField = new TextField();
    this.urlField.setEditable(true);
    this.urlField.setPrefWidth(400);

    this.reloadButton = new Button("Reload");
    this.backButton = new Button("Back");
    this.forwardButton = new Button("Forward");
    this.go = new Button("Go");

    // The nav controls are created in every mode but placed and wired only in dev mode; outside
    // dev mode the view is just the padded WebView.
    if (Launcher.IS_DEV_MODE) {
      ToolBar navBar = new ToolBar(backButton, forwardButton, urlField, go, reloadButton);
      setTop(navBar);

      // Back and Forward run the page's own history script rather than going through the engine's
      // history object.
      backButton.setOnAction(e -> webView.getEngine().executeScript("history.back()"));
      forwardButton.setOnAction(e -> webView.getEngine().executeScript("history.forward()"));
      reloadButton.setOnAction(e -> webView.getEngine().reload());
      go.setOnAction(e -> {
        String url = urlField.getText();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
          url = "https://" + url;
        }
        webView.getEngine().load(url);
      });

      // Keeps the field in step with every navigation, including link clicks and Back/Forward, so
      // it shows the engine's location rather than what was typed.
      webView.getEngine().locationProperty().addListener((obs, oldVal, newVal) -> {
        urlField.setText(newVal);
      });

      // Seeds the field with the location the engine already had before the listener was added.
      urlField.setText(webView.getEngine().getLocation());
    }

    setCenter(webView);

    setPadding(new Insets(10));
  }

  /** Closes the checkout dialog if it has been shown. */
  void closeCheckout() {
    // Null until the constructor's deferred task has created the stage, and it stays null if the
    // completeness check failed.
    if (dialog != null) dialog.close();
  }

  /**
   * The three skip boxes start unchecked while the staging box starts from the current staging
   * setting; cancelling leaves both ApplicationController and the controller unchanged.
   */
  private void updateDevOptions(Window primaryStage) {
    Optional<Result> resultOpt =
        askSkipOptions(primaryStage, false, false, false, ApplicationController.isUsingStaging());
    resultOpt.ifPresent(result -> {
      ApplicationController.setUseStaging(result.submitToStaging);
      controller.setSkipOptions(result.skipCheckout, result.skipUpload, result.removeGiftbox);
    });
  }

  /**
   * Blocks in showAndWait until the user answers and returns the four checkbox states only when OK
   * is pressed; Cancel or closing the window gives an empty Optional and discards any boxes that
   * were ticked.
   */
  public static Optional<Result> askSkipOptions(Window owner, boolean defaultSkipCheckout, boolean defaultSkipUpload, boolean defaultRemoveGiftbox, boolean defaultSubmitToStaging) {
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    AppUtils.applyDialogStyles(alert); // match app theme
    alert.setTitle("Order Options");
    alert.setHeaderText("Apply these order options?");

    // Owner/modality
    if (owner != null) {
      // With no owner the alert keeps its default modality and is not tied to any window.
      alert.initOwner(owner);
      alert.initModality(Modality.WINDOW_MODAL);
    }

    // Build checkboxes
    CheckBox cbSkipCheckout = new CheckBox("Skip checkout");
    cbSkipCheckout.setSelected(defaultSkipCheckout);

    CheckBox cbSkipUpload = new CheckBox("Skip upload");
    cbSkipUpload.setSelected(defaultSkipUpload);

    CheckBox cbRemoveGiftbox = new CheckBox("Remove giftbox from order");
    cbRemoveGiftbox.setSelected(defaultRemoveGiftbox);

    CheckBox cbSubmitToStaging = new CheckBox("Submit order to staging (" + ApplicationController.STAGING_SERVER + ")");
    cbSubmitToStaging.setSelected(defaultSubmitToStaging);

    VBox content = new VBox(10, cbSkipCheckout, cbSkipUpload, cbRemoveGiftbox, cbSubmitToStaging);
    content.setPadding(new Insets(10));

    // Put options in the dialog pane content area
    alert.getDialogPane().setContent(content);

    // Buttons: OK (custom) and Cancel
    ButtonType applyBtn = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
    ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
    // setAll replaces the confirmation alert's default buttons, so only these two are shown.
    alert.getButtonTypes().setAll(applyBtn, cancelBtn);

    // Put keyboard focus on the first checkbox
    alert.setOnShown(e -> {
      // lookup returns the first node with the check-box style class, which is Skip checkout here;
      // it runs once the dialog is displayed.
      Node n = alert.getDialogPane().lookup(".check-box");
      if (n != null) n.requestFocus();
    });

    Optional<ButtonType> choice = alert.showAndWait();

    // Compared by identity with the custom OK type, because the built-in ButtonType.OK is not
    // among the buttons.
    if (choice.isPresent() && choice.get() == applyBtn) {
      return Optional.of(new Result(
          cbSkipCheckout.isSelected(),
          cbSkipUpload.isSelected(),
          cbRemoveGiftbox.isSelected(),
          cbSubmitToStaging.isSelected()
      ));
    }
    return Optional.empty();
  }

  /**
   * Show a checkout dialog using the shared CheckoutView.
   *
   * @param checkoutView  The CheckoutView instance to display
   * @param cart          The cart being checked out
   * @param projectCtrl   The project controller
   * @param parentWindow  The parent window for modality
   * @return The Stage for the checkout dialog
   */
  public static Stage showCheckoutDialog(CheckoutView checkoutView, Cart cart, ProjectController projectCtrl, Window parentWindow) {
    // Returns the Stage unshown, and the constructor calls show on it; APPLICATION_MODAL blocks
    // input to every other window of the application, not only the parent.
    Stage dialog = new Stage();
    AppUtils.addIcons(dialog);
    dialog.initOwner(parentWindow);
    dialog.initModality(Modality.APPLICATION_MODAL);
    dialog.setTitle("Checkout");
    dialog.setMinWidth(800);
    dialog.setMinHeight(600);

    // Create scene with checkout view
    Scene dialogScene = new Scene(checkoutView, 1200, 800);
    AppUtils.applyAppStyles(dialogScene);
    dialog.setScene(dialogScene);

    return dialog;
  }

  /**
   * Simple Result holder for the skip options.
   */
  public static final class Result {
    public final boolean skipCheckout;
    public final boolean skipUpload;
    public final boolean removeGiftbox;
    public final boolean submitToStaging;
    /**
     * The argument order is skipCheckout, skipUpload, removeGiftbox, submitToStaging; because all
     * four are booleans, a swapped pair would still compile.
     */
    public Result(boolean skipCheckout, boolean skipUpload, boolean removeGiftbox, boolean submitToStaging) {
      this.skipCheckout = skipCheckout;
      this.skipUpload = skipUpload;
      this.removeGiftbox = removeGiftbox;
      this.submitToStaging = submitToStaging;
    }
    /**
     * Lists all four flags, for logging.
     */
    @Override public String toString() {
      return "Result{skipCheckout=" + skipCheckout + ", skipUpload=" + skipUpload +
             ", removeGiftbox=" + removeGiftbox + ", submitToStaging=" + submitToStaging + "}";
    }
  }
}
