package com.cyverel.utils;

import com.cyverel.Launcher;
import com.cyverel.components.project.ProjectView;
import com.cyverel.io.PersistenceHandler;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import atlantafx.base.controls.Card;
import atlantafx.base.controls.Popover;
import atlantafx.base.theme.Styles;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

/** Shared helpers for the UI, the OS and external programs. */
public final class AppUtils {

    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    private static final String STYLESHEET = "css/app.css";

    /** Hover effect of a selectable card. */
    public enum CardHover { TINT, LIFT }

    private static volatile boolean firstLaunch = false;

    private AppUtils() {
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    /** True when this run is the first on this machine (no preferences file existed). */
    public static boolean isFirstLaunch() {
        return firstLaunch;
    }

    public static void setFirstLaunch(boolean first) {
        firstLaunch = first;
    }

    // ---- Build date ------------------------------------------------------

    /** Modification time of Launcher's class file or of its jar, as in the log header; null if unknown. */
    public static Instant getCompileInstant() {
        try {
            Date date = OutputLogger.getCompileTime(Launcher.class);
            return date == null ? null : date.toInstant();
        } catch (IOException e) {
            return null;
        }
    }

    /** The build date as "yyyy-MM-dd HH:mm" in local time, or "dev" without one. */
    public static String getFormattedCompileTime() {
        Instant instant = getCompileInstant();
        return instant == null ? "dev"
                : DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(instant);
    }

    // ---- External programs -----------------------------------------------

    /**
     * A ProcessBuilder (not started) running ImageMagick with args: the bundled binary if it
     * exists, else "magick" from the PATH (ImageMagick 7), else "convert" (ImageMagick 6).
     */
    public static ProcessBuilder launchMagick(String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(magickExecutable());
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd);
    }

    private static String magickExecutable() {
        File bundled = PersistenceHandler.getBundledBinary("imagemagick", "magick");
        if (bundled.isFile()) return bundled.getAbsolutePath();
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, isWindows() ? "magick.exe" : "magick").isFile()) return "magick";
        }
        return "convert";
    }

    // ---- Styles and icons ------------------------------------------------

    public static void applyAppStyles(Scene scene) {
        scene.getStylesheets().add(Resources.getResourceURI(STYLESHEET).toString());
    }

    public static void applyDialogStyles(Dialog<?> dialog) {
        dialog.getDialogPane().getStylesheets().add(Resources.getResourceURI(STYLESHEET).toString());
        addIcons((Stage) dialog.getDialogPane().getScene().getWindow());
    }

    public static void addIcons(Stage stage) {
        stage.getIcons().add(new Image(Resources.getResourceAsStream("images/app-icon.png")));
    }

    public static Node createFontIcon(Ikon icon) {
        return new FontIcon(icon);
    }

    public static Button createIkonButton(String text, Ikon icon) {
        return new Button(text, new FontIcon(icon));
    }

    /** Gives the button the accent look of a default button, or removes it. */
    public static void setLooksDefault(Button button, boolean looksDefault) {
        button.getStyleClass().remove(Styles.ACCENT);
        if (looksDefault) button.getStyleClass().add(Styles.ACCENT);
    }

    /** Makes the whole card clickable: onSelect runs on a click anywhere on it. */
    public static void makeSelectableCard(Card card, CardHover hover, Runnable onSelect) {
        card.getStyleClass().addAll(Theme.SC_CARD_SELECTABLE,
                hover == CardHover.LIFT ? Theme.SC_CARD_HOVER_LIFT : Theme.SC_CARD_HOVER_TINT);
        card.setCursor(Cursor.HAND);
        // A Tile header consumes its clicks, so it is made see-through; a filter on the card would
        // also take the clicks that its buttons and links keep to themselves.
        if (card.getHeader() != null) card.getHeader().setMouseTransparent(true);
        card.setOnMouseClicked(e -> onSelect.run());
    }

    /** The card greyed out and disabled, under a box with the title and the optional message. */
    public static Node makeUnavailableOverlay(Card card, int width, String title, String message) {
        card.setDisable(true);
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add(Styles.TITLE_4);
        titleLabel.setWrapText(true);
        VBox box = new VBox(8, titleLabel);
        if (message != null) {
            Label messageLabel = new Label(message);
            messageLabel.setWrapText(true);
            box.getChildren().add(messageLabel);
        }
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(15));
        box.setMaxSize(width - 40, Region.USE_PREF_SIZE);
        box.setStyle("-fx-background-color: -color-bg-default; -fx-background-radius: 8;");
        StackPane pane = new StackPane(card, box);
        pane.setMaxWidth(width);
        return pane;
    }

    /** A "?" icon that shows the text in a popover when clicked. */
    public static Node createHelpPopup(String title, String text) {
        Label content = new Label(text);
        content.setWrapText(true);
        content.setMaxWidth(250);
        Popover popover = new Popover(content);
        popover.setTitle(title);
        popover.setHeaderAlwaysVisible(true);
        popover.setDetachable(false);
        FontIcon icon = new FontIcon(Material2AL.HELP_OUTLINE);
        icon.setCursor(Cursor.HAND);
        icon.setOnMouseClicked(e -> popover.show(icon));
        return icon;
    }

    /** Seconds as "m:ss" slider labels. */
    public static StringConverter<Double> getTimeStringConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(Double seconds) {
                long s = Math.round(seconds);
                return String.format("%d:%02d", s / 60, s % 60);
            }

            @Override
            public Double fromString(String text) {
                String[] parts = text.split(":");
                return Integer.parseInt(parts[0]) * 60 + Double.parseDouble(parts[1]);
            }
        };
    }

    // ---- Layout and windows ----------------------------------------------

    public static void addColConstraints(GridPane grid, int count) {
        for (int i = 0; i < count; i++) grid.getColumnConstraints().add(new ColumnConstraints());
    }

    public static void addRowConstraints(GridPane grid, int count) {
        for (int i = 0; i < count; i++) grid.getRowConstraints().add(new RowConstraints());
    }

    /** Pixels the primary screen's usable height lacks for ProjectView.MIN_HEIGHT (0 if none). */
    public static int getHeightTooShortBy() {
        return (int) Math.max(0, ProjectView.MIN_HEIGHT - Screen.getPrimary().getVisualBounds().getHeight());
    }

    public static boolean isSmallScreen() {
        return getHeightTooShortBy() > 0;
    }

    /** The size limited to the primary screen's usable area. */
    public static Dimension getMaxWindowDimensions(int width, int height) {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        return new Dimension((int) Math.min(width, screen.getWidth()), (int) Math.min(height, screen.getHeight()));
    }

    /** The size scaled down, keeping its aspect, to at most 90% of the primary screen's usable area. */
    public static Dimension fitWithin90PercentOfScreen(Dimension size) {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        double scale = Math.min(1, Math.min(screen.getWidth() * 0.9 / size.width, screen.getHeight() * 0.9 / size.height));
        return new Dimension((int) (size.width * scale), (int) (size.height * scale));
    }

    public static void centerStageToWindow(Stage stage, Window owner) {
        stage.setX(owner.getX() + (owner.getWidth() - stage.getWidth()) / 2);
        stage.setY(owner.getY() + (owner.getHeight() - stage.getHeight()) / 2);
    }

    /** Iconifies the window holding the node and every window it is owned by. */
    public static void minimizeTopmostWindow(Node node) {
        Window window = node.getScene().getWindow();
        while (window instanceof Stage stage) {
            stage.setIconified(true);
            window = stage.getOwner();
        }
    }

    /**
     * A spinning ring with a label, shown over other content. Starts hidden; the default
     * background is a translucent white.
     */
    public static class ProgressIndicatorRingOverlay extends StackPane {

        private final ProgressIndicator ring = new ProgressIndicator();

        /** @param blockInput true to stop clicks reaching the content underneath */
        public ProgressIndicatorRingOverlay(String label, boolean blockInput) {
            VBox box = new VBox(10, ring, new Label(label));
            box.setAlignment(Pos.CENTER);
            getChildren().add(box);
            setBackgroundColor(Color.rgb(255, 255, 255, 0.7));
            setMouseTransparent(!blockInput);
            setVisible(false);
        }

        public void setRingSize(double size) {
            ring.setPrefSize(size, size);
        }

        public void setBackgroundColor(Color color) {
            setBackground(new Background(new BackgroundFill(color, null, null)));
        }

        public void show() {
            setVisible(true);
        }

        public void hide() {
            setVisible(false);
        }
    }
}
