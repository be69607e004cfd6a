/*
 * Builds and shows the application's modal alert dialogs and its in-window toast notifications.
 * The alert paths create a JavaFX Alert, pass it to AppUtils.applyDialogStyles, choose an owner
 * window, optionally place it next to a node through positionAlert, and block in showAndWait until
 * the user answers. The notification paths add an AtlantaFX Notification to a caller-supplied
 * StackPane, slide it in, and remove it again through animateClose when it is closed by its close
 * control, a button or Escape. Two nested builders collect the same options as fields and then
 * call these shared routines.
 */
package com.cyverel.utils;

import atlantafx.base.controls.Notification;
import atlantafx.base.util.Animations;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2OutlinedAL;

public class NotificationFactory {

    /**
     * Returns a fresh builder each time, so options set on one alert never leak into the next.
     */
    public static AlertBuilder builder() {
        return new AlertBuilder();
    }

    public static NotificationBuilder notificationBuilder() {
        return new NotificationBuilder();
    }

    /**
     * Displays an alert dialog with custom buttons and a message in the center of the window.
     *
     * @param message the message to display in the alert
     * @param title   the title of the alert dialog
     * @param window  the parent window to which the alert will be anchored
     * @param buttons custom buttons to be displayed in the alert
     * @return the index of the button that was clicked (0, 1, 2, etc.) or -1 if no selection is made
     */
    public static int showAlert(String message,
                                String title,
                                Window window,
                                ButtonType... buttons) {

        // Delegates with no relativeTo node, so the alert is owned by the given window and is not
        // moved by positionAlert.
        Optional<ButtonType> result = showAlert(message, title, null, window, buttons);

        if (result.isPresent()) {
            // Matches by reference rather than by equals. For example, with buttons {yes, no} and
            // the user clicking no, this returns 1. An empty result, or a button that is not in
            // this array, falls through to -1.
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] == result.get()) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static Optional<ButtonType> showAlert(String message,
                                                 String title,
                                                 Node relativeTo,
                                                 ButtonType... buttons) {

        // Passing a null parent means that, when relativeTo is non-null, its window becomes the
        // owner and the alert is placed next to that node.
        return showAlert(message, title, relativeTo, null, buttons);
    }

    public static Optional<ButtonType> showAlert(String message,
                                                 String title,
                                                 Node relativeTo,
                                                 Window parent,
                                                 ButtonType... buttons) {

        // The alert is always of CONFIRMATION type, whichever buttons are supplied.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        AppUtils.applyDialogStyles(alert);

        alert.setHeaderText(null);
        alert.setTitle(title);
        alert.setContentText(message);

        // if parent is not null use it regardless
        // else prefer relativeTo
        // else prefer no parent
        // The code below enables us to position relative to preferred
        // parent but to specify another if needed, to maintain a cleaner
        // api
        if (parent != null) {
            // An explicit parent wins, and the alert is not repositioned, so it opens wherever
            // JavaFX places it for that owner.
            alert.initOwner(parent);
        } else if (relativeTo != null) {
            alert.initOwner(relativeTo.getScene().getWindow());
            positionAlert(alert, relativeTo);
        } else {
            // The cast picks the Window overload of initOwner for a null argument, which leaves
            // the alert without an owner.
            alert.initOwner((Window) null);
        }

        // With no buttons given, a default pair is created here. Because it is created inside this
        // method, callers cannot compare the result against these instances by reference.
        if (buttons == null || buttons.length == 0) {
            ButtonType saveAndCloseButton = new ButtonType("Save and Close");
            ButtonType cancelButton = new ButtonType("Cancel");

            buttons = new ButtonType[]{saveAndCloseButton, cancelButton};
        }

        alert.getDialogPane().setContentText(message);
        // setAll replaces the default buttons of the alert type instead of adding to them.
        alert.getButtonTypes().setAll(buttons);

        return alert.showAndWait();
    }

    public static Optional<ButtonType> showListAlert(
            String title,
            String header,
            String msg,
            List<String> values,
            Alert.AlertType alertType,
            Node component,
            ButtonType... buttons
    ) {
        // Create the alert
        Alert alert = new Alert(alertType, header, buttons);
        // The header is also passed as content text, but the content node set below replaces that
        // text in the dialog body.
        AppUtils.applyDialogStyles(alert);

        alert.setTitle(title);
        alert.setHeaderText(header);

        // Set the owner window for better positioning
        Window window = component == null
                ? null
                : component.getScene() == null
                ? null
                : component.getScene().getWindow();

        // When there is no component, or it is not in a scene yet, the alert stays unowned. The
        // positionAlert call below also returns early in either case.
        if (window != null) {
            alert.initOwner(window);
        }

        // Create list display
        VBox content = new VBox(5.0);

        // Each value becomes its own Label in a VBox. A fixed 100-pixel scroll area then keeps
        // long lists from growing the dialog.
        for (String s : values) {
            content.getChildren().add(new Label(s));
        }

        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(100);

        // A non-null message is shown above the list with wrapping and a 10-pixel bottom gap.
        // Otherwise the scroll pane alone forms the content.
        if (msg != null) {
            VBox msgContent = new VBox(5.0);
            Label labelMsg = new Label(msg);
            labelMsg.setPadding(new Insets(0, 0, 10, 0));
            labelMsg.setWrapText(true);

            msgContent.getChildren().add(labelMsg);
            msgContent.getChildren().add(scrollPane);

            alert.getDialogPane().setContent(msgContent);
        } else {
            alert.getDialogPane().setContent(scrollPane);
        }

        alert.getDialogPane().setMinHeight(200);

        positionAlert(alert, component, 0, 0);

        return alert.showAndWait();
    }

    public static Optional<ButtonType> showListConfirmationAlert(String title, String message, List<String> values) {
        // Define custom buttons
        ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        // Passes a null component, so this alert has no owner and no custom position, and it uses
        // the message-above-list layout.
        return showListAlert(title, null, message, values, Alert.AlertType.CONFIRMATION, null, okButton, cancelButton);
    }

    public static void showAlert(String message, String title, Node component) {
        // The component must already be in a scene, because its window is read here without any
        // null check.
        Window window = component.getScene().getWindow();

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        AppUtils.applyDialogStyles(alert);

        alert.setHeaderText(null);
        alert.setTitle(title);
        alert.setContentText(message);

        alert.initOwner(window);

        positionAlert(alert, component);
        alert.showAndWait();
    }

    /**
     * Positions the alert dialog near the provided node, keeping it within the visible screen bounds.
     *
     * @param alert      the alert to be positioned
     * @param relativeTo the node to position the alert relative to
     */
    private static void positionAlert(Alert alert, Node relativeTo) {
        // Places the alert with no extra offset. The four-argument overload does the actual work.
        positionAlert(alert, relativeTo, 0, 0);
    }

    private static void positionAlert(Alert alert, Node relativeTo, int xOffset, int yOffset) {
        // Returns without touching the alert if the node is missing, detached from a scene, or not
        // mapped to screen coordinates. In those cases JavaFX places the dialog on its own.
        if (relativeTo == null || relativeTo.getScene() == null) {
            return;
        }

        Bounds nodeBounds = relativeTo.localToScreen(relativeTo.getBoundsInLocal());
        if (nodeBounds == null) {
            return;
        }

        // Uses the visual bounds of the first screen that overlaps the node, falling back to the
        // primary screen. Width and height are forced to at least 1 so that a zero-size node still
        // matches a screen.
        Rectangle2D screenBounds = Screen.getScreensForRectangle(
                        nodeBounds.getMinX(),
                        nodeBounds.getMinY(),
                        Math.max(1, nodeBounds.getWidth()),
                        Math.max(1, nodeBounds.getHeight()))
                .stream()
                .findFirst()
                .map(Screen::getVisualBounds)
                .orElse(Screen.getPrimary().getVisualBounds());

        final double margin = 8.0;
        // This is a first guess, just below the node's bottom edge, made before the dialog size is
        // known.
        double preShowX = nodeBounds.getMinX() + xOffset;
        double preShowY = nodeBounds.getMaxY() + margin + yOffset;
        alert.setX(preShowX);
        alert.setY(preShowY);

        // The real size exists only after showing. runLater defers the work until after the shown
        // event, and applyCss plus layout then make the pane report its final width and height.
        alert.setOnShown(e -> Platform.runLater(() -> {
            DialogPane pane = alert.getDialogPane();
            pane.applyCss();
            pane.layout();
            final double alertW = pane.getWidth();
            final double alertH = pane.getHeight();

            // The dialog is centred horizontally on the node. For example, a node at minX 100 with
            // width 200 and a 300-wide dialog gives centeredX = 100 + (200 - 300) / 2 = 50.
            final double centeredX = nodeBounds.getMinX() + (nodeBounds.getWidth() - alertW) / 2.0;

            // The dialog may start at the node's vertical midpoint plus the margin. For example,
            // minY 400 and height 40 give 428, and a 200-high dialog on a screen ending at 600
            // reaches 628, so it does not fit there. It then tries aboveY = 400 - 8 - 200 = 192.
            final double belowY = nodeBounds.getMinY() + nodeBounds.getHeight() / 2.0 + margin;
            final boolean fitsBelow = belowY + alertH <= screenBounds.getMaxY();
            final double aboveY = nodeBounds.getMinY() - margin - alertH;
            final boolean fitsAbove = aboveY >= screenBounds.getMinY();

            double candidateY;
            if (fitsBelow) {
                candidateY = belowY;
            } else if (fitsAbove) {
                candidateY = aboveY;
            } else {
                // When the dialog fits neither below nor above, it is centred vertically on the
                // screen instead.
                candidateY = screenBounds.getMinY() + (screenBounds.getHeight() - alertH) / 2.0;
            }

            // Both coordinates are clamped so the dialog stays inside the screen's visual bounds.
            // The caller's offsets are added only after clamping.
            double x = Math.max(screenBounds.getMinX(), Math.min(centeredX, screenBounds.getMaxX() - alertW));
            double y = Math.max(screenBounds.getMinY(), Math.min(candidateY, screenBounds.getMaxY() - alertH));

            alert.setX(x + xOffset);
            alert.setY(y + yOffset);
        }));
    }

    public static void showWarningNotification(String message, StackPane stackPane) {
        showNotification(
                message,
                stackPane,
                "warning",
                new FontIcon(Material2OutlinedAL.HELP_OUTLINE),
                true,
                new Button("Got it!")
        );
    }

    public static void showInfoNotification(String message, StackPane stackPane) {
        showNotification(
                message,
                stackPane,
                "accent",
                new FontIcon(Material2OutlinedAL.HELP_OUTLINE),
                true,
                new Button("Got it!")
        );
    }

    public static void showNotification(
            String message,
            StackPane stackPane,
            String style,
            FontIcon icon,
            boolean buttonsCloseNotification,
            Button... buttons
    ) {
        // The style string is added as a CSS class next to elevated-1, such as warning or accent
        // from the helpers above.
        Notification notification = new Notification(message, icon);
        notification.getStyleClass().add("elevated-1");
        notification.getStyleClass().add(style);
        // Fires when the Notification's own close control is used, and slides the notification out
        // instead of removing it at once.
        notification.setOnClose(e -> animateClose(notification, stackPane));

        // When this flag is set, any action handler the caller put on these buttons is replaced by
        // the close animation.
        if (buttonsCloseNotification) {
            for (Button button : buttons) {
                button.setOnAction(event -> animateClose(notification, stackPane));
            }
        }

        notification.setPrimaryActions(buttons);
        notification.setPrefHeight(Double.NEGATIVE_INFINITY);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE. As the maximum height it stops the
        // StackPane from stretching the notification to the pane's full height.
        notification.setMaxHeight(Double.NEGATIVE_INFINITY);

        // Allow the width to be dynamic
        notification.setPrefWidth(-1);

        // Set the alignment of the Notification to the top center
        StackPane.setAlignment(notification, Pos.TOP_CENTER);
        StackPane.setMargin(notification, new Insets(10, 10, 0, 0));

        // The animation is created before the node is added and is started only after it is in the
        // pane.
        Timeline in = Animations.slideInDown(notification, Duration.millis(250));

        if (!stackPane.getChildren().contains(notification)) {
            stackPane.getChildren().add(notification);
        }

        in.playFromStart();

        // A key filter on the pane runs before its children see the key. It consumes Escape only
        // while this notification is still a child, so after removal Escape passes through
        // unchanged.
        stackPane.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE && stackPane.getChildren().contains(notification)) {
                animateClose(notification, stackPane);
                event.consume();
            }
        });
    }

    private static void animateClose(Notification notification, StackPane stackPane) {
        Timeline out = Animations.slideOutUp(notification, Duration.millis(250));
        // The node is removed only when the slide-out finishes, so it stays visible while the
        // animation plays.
        out.setOnFinished((ae) -> stackPane.getChildren().remove(notification));
        out.playFromStart();
    }

    /**
     * Collects alert options in fields and applies them in show. Unset options keep the defaults
     * below: a CONFIRMATION type and no buttons, so the type's own buttons are used.
     */
    public static class AlertBuilder {
        private String title;
        private String message;
        private String header;
        private Node relativeTo;
        private Window owner;
        private Alert.AlertType type = Alert.AlertType.CONFIRMATION;
        private List<ButtonType> buttonTypes = List.of();
        private VBox customContent;
        private Node componentBelow;
        private String stackTrace;

        public AlertBuilder title(String title) { this.title = title; return this; }
        public AlertBuilder message(String message) { this.message = message; return this; }
        public AlertBuilder header(String header) { this.header = header; return this; }
        public AlertBuilder type(Alert.AlertType type) { this.type = type; return this; }
        public AlertBuilder owner(Window owner) { this.owner = owner; return this; }
        public AlertBuilder relativeTo(Node node) { this.relativeTo = node; return this; }
        public AlertBuilder buttons(ButtonType... types) { this.buttonTypes = List.of(types); return this; }

        public AlertBuilder setStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
            return this;
        }

        public AlertBuilder setStackTrace(Throwable throwable) {
            if (throwable == null) {
                // A null throwable stores an empty trace, which show treats as no trace and so
                // adds no expandable section.
                this.stackTrace = "";
            } else {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // The full trace, including causes, is written into the StringWriter through the
                // PrintWriter.
                throwable.printStackTrace(pw);
                this.stackTrace = sw.toString(); // full multi-line trace
            }
            return this;
        }

        public AlertBuilder customContent(VBox content) { this.customContent = content; return this; }
        public AlertBuilder component(Node component) { this.componentBelow = component; return this; }

        public AlertBuilder componentHtml(String html, double prefWidth) {
            WebView webView = new WebView();
            // Each call creates a new WebView, and the HTML is loaded without blocking. The height
            // is therefore fixed later in the listener below.
            WebEngineUtils.isolateUserDataDirectory(webView.getEngine(), "notification-webview-");
            webView.setPrefWidth(prefWidth);
            webView.getEngine().loadContent(html);
            webView.setStyle("-fx-background-color: #F6F1EB;");

            // Auto-resize height once content finishes loading
            webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                if (newState == javafx.concurrent.Worker.State.SUCCEEDED) {
                    // After the load succeeds, the document's rendered height is read through
                    // JavaScript and capped at 150. A non-numeric result leaves the preferred
                    // height unchanged.
                    Object raw = webView.getEngine().executeScript("document.documentElement.getBoundingClientRect().height");
                    if (raw instanceof Number) {
                        double contentHeight = ((Number) raw).doubleValue();
                        webView.setPrefHeight(Math.min(contentHeight, 150)); // cap at 150px
                    }
                }
            });

            ScrollPane sp = new ScrollPane(webView);
            sp.setFitToWidth(true);
            sp.setPrefViewportWidth(prefWidth);
            sp.setMaxHeight(150);
            sp.setPrefViewportHeight(150);

            // This replaces any node set earlier through component, because both write the same
            // field.
            this.componentBelow = sp;
            return this;
        }

        public Optional<ButtonType> show() {
            Alert alert = new Alert(type);
            AppUtils.applyDialogStyles(alert);

            alert.setTitle(title);
            alert.setHeaderText(header);

            // Custom content has priority, and the message is ignored in that case. Next comes a
            // component with the message above it, and finally plain message text.
            if (customContent != null) {
                alert.getDialogPane().setContent(customContent);
            } else if (componentBelow != null) {
                VBox contentBox = new VBox(10);
                // Lets the component take the full width of the dialog, which the fit-to-width
                // scroll pane built by componentHtml relies on.
                contentBox.setFillWidth(true); // important!
                if (message != null) {
                    Label msgLabel = new Label(message);
                    msgLabel.setWrapText(true);
                    contentBox.getChildren().add(msgLabel);
                }
                contentBox.getChildren().add(componentBelow);
                alert.getDialogPane().setContent(contentBox);
            } else {
                alert.setContentText(message);
            }

            if (owner != null) {
                alert.initOwner(owner);
            } else if (relativeTo != null) {
                // Same owner rule as the static showAlert: an explicit owner wins, and relativeTo
                // is used for both the owner and placement. The node must already be in a scene.
                alert.initOwner(relativeTo.getScene().getWindow());
                positionAlert(alert, relativeTo);
            }

            if (!buttonTypes.isEmpty()) {
                alert.getButtonTypes().setAll(buttonTypes);
            }

            // A non-empty trace goes into an expandable area that is opened at once. Inside it, a
            // non-wrapping read-only TextArea sits in a scroll pane 200 pixels high.
            if (this.stackTrace != null && !this.stackTrace.isEmpty()) {
                TextArea textArea = new TextArea(this.stackTrace);
                textArea.setEditable(false);
                textArea.setWrapText(false); // keep long stack traces readable
                textArea.setMaxWidth(Double.MAX_VALUE);
                textArea.setMaxHeight(Double.MAX_VALUE);

                // Wrap the TextArea in a ScrollPane to allow horizontal scrolling
                ScrollPane scrollPane = new ScrollPane(textArea);
                scrollPane.setFitToWidth(true);
                scrollPane.setFitToHeight(true);
                scrollPane.setMaxWidth(Double.MAX_VALUE);
                scrollPane.setPrefViewportHeight(200);

                VBox stackTraceBox = new VBox(5, new Label("Full error:"), scrollPane);
                stackTraceBox.setMaxWidth(Double.MAX_VALUE);

                alert.getDialogPane().setExpandableContent(stackTraceBox);
                alert.getDialogPane().setExpanded(true); // show by default
            }

            return alert.showAndWait();
        }
    }

    /**
     * Defaults match showInfoNotification except that no buttons are added. The stack pane must be
     * set before show, because showNotification adds to it and registers its key filter on it.
     */
    public static class NotificationBuilder {
        private String message;
        private StackPane stackPane;
        private String style = "accent";
        private FontIcon icon = new FontIcon(Material2OutlinedAL.HELP_OUTLINE);
        private boolean buttonsClose = true;
        private Button[] buttons = new Button[0];

        public NotificationBuilder message(String msg) {message = msg; return this; }
        public NotificationBuilder stackPane(StackPane pane) { stackPane = pane; return this; }
        public NotificationBuilder style(String style) { this.style = style; return this; }
        public NotificationBuilder icon(FontIcon icon) { this.icon = icon; return this; }
        public NotificationBuilder buttonsClose(boolean close) { buttonsClose = close; return this; }
        public NotificationBuilder buttons(Button... btns) { buttons = btns; return this; }

        public void show() {
            showNotification(message, stackPane, style, icon, buttonsClose, buttons);
        }
    }
}
