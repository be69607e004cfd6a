/*
 * Builds a JavaFX side panel that controls a template-design page running in a WebEngine. Commands
 * go to the page as CanvasJSBridge.callJS calls, and selection updates come back through a
 * listener. The constructor builds every control first and only then loads the page. Once loading
 * succeeds, it exposes the bridge to the page's JavaScript and sends each stored template preview
 * to it. The canvas-size, layout and option controls turn field text into metadata maps, JSON
 * strings or plain calls. Layout sections keep their controls in userData arrays, which
 * buildLayoutJson reads back by position.
 */
package com.cyverel.components.book.templatebuilder;

import com.cyverel.ApplicationController;
import com.cyverel.models.template.Template;
import com.cyverel.utils.ImageUtils;
import com.cyverel.utils.NotificationFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.stage.Modality;
import javafx.stage.Stage;

import netscape.javascript.JSObject;

/**
 * A VBox that stacks five sections from top to bottom: templates, selected element, canvas setup,
 * layout, and template options.
 */
public class TemplateBuilderPanel extends VBox {

    /**
     * This bridge is shared by every section. It is also exposed to the page as javaBridge, and it
     * receives this panel's selection listener.
     */
    private final CanvasJSBridge jsBridge;
    /**
     * Holds either one "full" section or a "left" and a "right" section; updateLayoutSection swaps
     * them, and buildLayoutJson walks these children in order.
     */
    private final VBox layoutSectionContainer = new VBox(8);
    private final ObjectMapper objectMapper = new ObjectMapper(); // Reusable ObjectMapper
    private CheckBox bookCoverCheckbox;
    /**
     * Stays null until buildView creates it, which is why populateTemplateList checks for null
     * before touching it.
     */
    private ListView<TemplateListEntry> templateListView;
    // Selected-object editor fields
    private TextField selXField, selYField, selWField, selHField;
    private Label selInfoLabel;
    // Guard against JS-driven field updates re-triggering Apply
    private boolean updatingFieldsFromJS = false;

    public TemplateBuilderPanel(CanvasJSBridge jsBridge, WebEngine webEngine) {
        this.jsBridge = jsBridge;
        // The view is built before the page load starts, so templateListView and the selection
        // listener already exist when the load listener runs addTemplates.
        buildView();

        // When the page finishes loading, wire javaBridge so JS can call back into Java,
        // then send the templates to the page and populate the template list.
        webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            // The listener fires on every transition to SUCCEEDED, so each reload of the page
            // re-exposes the bridge and sends the templates again, unless the bridge reports it is
            // disposing.
            if (newState == Worker.State.SUCCEEDED && !jsBridge.isDisposing()) {
                JSObject window = (JSObject) webEngine.executeScript("window");
                // setMember makes the Java object reachable from page scripts as
                // window.javaBridge, so the page can call its public methods.
                window.setMember("javaBridge", jsBridge);
                addTemplates();
            }
        });

        // The HTML is loaded from the classpath, so it resolves regardless of the working
        // directory.
        URL htmlUrl = TemplateBuilderPanel.class.getResource("/com/cyverel/html/book/template-builder.html");
        // The resource must be on the classpath: getResource returns null when it is missing, and
        // toExternalForm would then throw before any page loads.
        webEngine.load(htmlUrl.toExternalForm());
    }

    private void addTemplates() {
        // This is the same controller lookup that populateTemplateList makes; a null result skips
        // sending previews but still refreshes the list below.
        List<Template> templates = ApplicationController.getInstance().getTemplateList().getTemplates(null);
        if (templates != null) {
            for (Template template : templates) {
                // Each template reaches the page as its id plus its preview image encoded as
                // base64 PNG text, in the order the controller returns them.
                jsBridge.callJS("addTemplate", template.getId(), ImageUtils.encodeImageToBase64(template.getPreview(), "png"));
            }
        }
        // The list is rebuilt after the previews are sent, so the Java list and the page both
        // reflect the same controller data.
        populateTemplateList();
    }

    private void buildView() {
        setPrefSize(1600, 1000);
        setPadding(new Insets(15));
        // This later call replaces the 1600 width set above, leaving a preferred size of 650 by
        // 1000.
        setPrefWidth(650);

        // Templates section
        Label templatesLabel = new Label("Templates");
        templatesLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-padding: 10 0 6 0;");

        templateListView = new ListView<>();
        templateListView.setPrefHeight(220);
        templateListView.setMinHeight(220);
        templateListView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(TemplateListEntry item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty cells must clear their text or they
                // would keep showing an earlier entry.
                setText(empty || item == null ? null : item.toString());
            }
        });
        
        Button loadBtn = new Button("Load Selected");
        loadBtn.setOnAction(e -> loadSelectedTemplate());
        
        Button refreshBtn = new Button("Refresh");
        refreshBtn.setOnAction(e -> populateTemplateList());
        
        // Double-click to load
        templateListView.setOnMouseClicked(evt -> {
            if (evt.getButton() == MouseButton.PRIMARY && evt.getClickCount() == 2) {
                loadSelectedTemplate();
            }
        });
        
        HBox templateBtnRow = new HBox(8, loadBtn, refreshBtn);
        VBox templatesBox = new VBox(8, templatesLabel, templateListView, templateBtnRow);
        templatesBox.setPadding(new Insets(0, 0, 15, 0));
        templatesBox.setStyle("-fx-border-color: #D4C9BC; -fx-border-width: 0 0 1 0; -fx-padding: 0 0 15 0;");

        // Canvas Creation Section
        Label setupLabel = new Label("Canvas Setup");
        setupLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-padding: 10 0 6 0;");
        
        // Total dimensions (including bleed)
        TextField widthField = new TextField("6.375");
        widthField.setPromptText("Total Width (in, incl. bleed)");
        TextField heightField = new TextField("3.375");
        heightField.setPromptText("Total Height (in, incl. bleed)");
        TextField dpiField = new TextField("96");
        dpiField.setPromptText("DPI");

        HBox sizeRowLabels = new HBox(8, new Label("Total W (in)"), new Label("Total H (in)"), new Label("DPI"));
        HBox sizeRow = new HBox(8, widthField, heightField, dpiField);
        
        // Bleed individual controls
        Label bleedLabel = new Label("Bleed (inches):");
        bleedLabel.setStyle("-fx-font-weight: bold; -fx-padding: 10 0 0 0;");
        // All four bleeds default to 0.125 inch; they are read separately when the canvas is
        // created.
        TextField bleedTop = new TextField(".125"); TextField bleedRight = new TextField(".125");
        TextField bleedBottom = new TextField(".125"); TextField bleedLeft = new TextField(".125");
        bleedTop.setPromptText("Top"); bleedTop.setPrefWidth(60);
        bleedRight.setPromptText("Right"); bleedRight.setPrefWidth(60);
        bleedBottom.setPromptText("Bottom"); bleedBottom.setPrefWidth(60);
        bleedLeft.setPromptText("Left"); bleedLeft.setPrefWidth(60);
        
        VBox bleedBox = new VBox(3,
            new HBox(5, new Label("Top"), new Label("Right"), new Label("Bottom"), new Label("Left")),
            new HBox(5, bleedTop, bleedRight, bleedBottom, bleedLeft)
        );

        // Book cover checkbox with dynamic width update
        bookCoverCheckbox = new CheckBox("Book cover template");
        bookCoverCheckbox.setStyle("-fx-padding: 10 0 5 0;");
        // Ticking the box overwrites whatever the user typed in the width field: 6.6875 for a
        // cover and 6.375 otherwise. The gap is 0.3125, which is the spine width shown in the
        // cover label. Height is left alone.
        bookCoverCheckbox.setOnAction(e -> {
            boolean isSelected = bookCoverCheckbox.isSelected();
            widthField.setText(isSelected ? "6.6875" : "6.375");
        });

        Button createButton = new Button("Create Canvas");
        createButton.setOnAction(e -> {
            try {
                // Blank or non-numeric text makes parseDouble throw NumberFormatException, which
                // the catch at the end of this handler reports as a canvas failure.
                double totalW = Double.parseDouble(widthField.getText().trim());
                double totalH = Double.parseDouble(heightField.getText().trim());
                double bL = Double.parseDouble(bleedLeft.getText().trim());
                double bR = Double.parseDouble(bleedRight.getText().trim());
                double bT = Double.parseDouble(bleedTop.getText().trim());
                double bB = Double.parseDouble(bleedBottom.getText().trim());

                // Calculate the *printable* area by subtracting bleed from the total dimensions.
                // e.g., 6.65 (total) - 0.125 (left bleed) - 0.125 (right bleed) = 6.40 (printable width)
                double printableW = totalW - bL - bR;
                double printableH = totalH - bT - bB;

                // With the defaults, the printable area is 6.375 − 0.125 − 0.125 = 6.125 by 3.375
                // − 0.25 = 3.125, which matches the trimmed size in the label. A total of 0.25
                // with two 0.125 bleeds gives 0 and is rejected here.
                if (printableW <= 0 || printableH <= 0) {
                    new Alert(Alert.AlertType.ERROR, "Total dimensions must exceed the sum of bleeds.").showAndWait();
                    return;
                }

                // Every value is sent as a string. The DPI and bleed values are the raw field text
                // rather than the parsed numbers, so ".125" goes to the page exactly as typed.
                Map<String, String> metadata = new HashMap<>();
                // 1. Pass the *printable* dimensions to JS
                metadata.put("widthIn", String.valueOf(printableW)); 
                metadata.put("heightIn", String.valueOf(printableH));
                metadata.put("dpi", dpiField.getText());
                
                // 2. Pass the bleed amounts
                metadata.put("bleedtop", bleedTop.getText());
                metadata.put("bleedright", bleedRight.getText());
                metadata.put("bleedbottom", bleedBottom.getText());
                metadata.put("bleedleft", bleedLeft.getText());
                
                // 3. Pass the book cover flag
                metadata.put("isBookCover", String.valueOf(bookCoverCheckbox.isSelected()));

                // The metadata must be set before createCanvas runs, because createCanvas is
                // called with no arguments.
                jsBridge.callJS("setCanvasMetadata", metadata);
                jsBridge.callJS("createCanvas");
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to create canvas: " + ex.getMessage());
                alert.showAndWait();
            }
        });
        Button showNotes = new Button("Notes");
        showNotes.setOnAction(e -> showNotes());
        // The two fixed labels are static references and do not change with the fields below.
        VBox setupBox = new VBox(10, 
            setupLabel, 
            showNotes, 
        	new Label("Page total: 6.375 × 3.375 in   (trimmed 6.125 × 3.125)"),
        	new Label("Cover total: 6.6875 × 3.375 in  (trimmed 6.4375 × 3.125, spine 0.3125)"),
            sizeRowLabels, 
            sizeRow, 
            bleedLabel, 
            bleedBox, 
            bookCoverCheckbox, 
            createButton
        );
        setupBox.setPadding(new Insets(0, 0, 15, 0));
        setupBox.setStyle("-fx-border-color: #D4C9BC; -fx-border-width: 0 0 1 0; -fx-padding: 0 0 15 0;");

        // Layout Type Section
        Label layoutLabel = new Label("Canvas Layout");
        layoutLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-padding: 10 0 6 0;");
        // updateLayoutSection compares against the exact string "Full template layout"; any other
        // value builds the two-sided layout.
        ComboBox<String> layoutMode = new ComboBox<>(FXCollections.observableArrayList(
            "Full template layout", "Half pages layout"
        ));
        layoutMode.setValue("Full template layout");
        // Switching modes rebuilds the sections from scratch, so any rows and gap values already
        // entered are discarded.
        layoutMode.setOnAction(e -> updateLayoutSection(layoutMode.getValue()));
        layoutSectionContainer.getChildren().clear();
        // Builds the initial single "full" section so the container is not empty before the user
        // picks a mode.
        updateLayoutSection(layoutMode.getValue()); // Initial setup
        Button updateLayoutButton = new Button("Update Layout");
        
        updateLayoutButton.setOnAction(e -> {
            try {
                // buildLayoutJson throws IllegalArgumentException when a row misses required
                // fields; the catch below shows that message in an error alert.
                JsonNode layoutJson = buildLayoutJson(layoutMode.getValue());
                System.out.println("Layout JSON: " + layoutJson.toString()); // Debug output
                // The layout goes over as a JSON string and is applied by the separate
                // updateLayout call, so setLayout must come first.
                jsBridge.callJS("setLayout", objectMapper.writeValueAsString(layoutJson));
                jsBridge.callJS("updateLayout");
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to update layout: " + ex.getMessage());
                alert.showAndWait();
            }
        });
        
        VBox layoutBox = new VBox(12, layoutLabel, layoutMode, layoutSectionContainer, updateLayoutButton);
        layoutBox.setPadding(new Insets(0, 0, 15, 0));
        layoutBox.setStyle("-fx-border-color: #D4C9BC; -fx-border-width: 0 0 1 0; -fx-padding: 0 0 15 0;");
        VBox.setMargin(updateLayoutButton, new Insets(25, 0, 0, 0));

        // Template Options Section
        Label optionsLabel = new Label("Template Options");
        optionsLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-padding: 10 0 6 0;");
        Button flipH = new Button("Flip Horizontally");
        Button flipV = new Button("Flip Vertically");
        Button centerAll = new Button("Center All Content");
        CheckBox centerOnHalfCheck = new CheckBox("Center on page half");
        Button showJson = new Button("Show JSON");
        Button save = new Button("Save");
        Button saveAs = new Button("Save As");

        flipH.setOnAction(e -> jsBridge.callJS("flipLayoutHorizontally"));
        flipV.setOnAction(e -> jsBridge.callJS("flipLayoutVertically"));
        // The checkbox is read at click time, so toggling it changes only later centering calls.
        centerAll.setOnAction(e -> jsBridge.callJS("centerAllContent", centerOnHalfCheck.isSelected()));
        showJson.setOnAction(e -> showCurrentJsonDialog());
        // Save and Save As take no Java-side data; the page works from its own canvas state.
        save.setOnAction(e -> jsBridge.callJS("saveTemplate"));
        saveAs.setOnAction(e -> jsBridge.callJS("saveTemplateAs"));

        HBox flipBox = new HBox(15, flipH, flipV);
        HBox alignBox = new HBox(15, centerAll, centerOnHalfCheck);
        alignBox.setAlignment(Pos.CENTER_LEFT); // Vertically center the alignment row
        HBox debugBox = new HBox(15, showJson);
        HBox saveBox = new HBox(15, save, saveAs);

        VBox optionsBox = new VBox(20, optionsLabel, flipBox, alignBox, debugBox, saveBox);

        // Building this section also registers the bridge selection listener, so canvas selections
        // start updating the fields as soon as the panel exists.
        VBox selectedElementBox = buildSelectedElementSection();

        getChildren().addAll(templatesBox, selectedElementBox, setupBox, layoutBox, optionsBox);

        // Fills the list straight from the controller, without waiting for the page; addTemplates
        // refreshes it again after each successful load.
        populateTemplateList();
    }

    /**
     * Build the "Selected Element" panel. Contains labeled X/Y/W/H numeric fields
     * (in inches) plus an Apply button and a Refresh button. Also subscribes to
     * selection broadcasts from the JSBridge so the fields stay in sync as the
     * selection changes on the canvas.
     */
    private VBox buildSelectedElementSection() {
        // Builds the X/Y/W/H editor and connects it to canvas selection events sent through the
        // bridge.
        Label header = new Label("Selected Element");
        header.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-padding: 10 0 6 0;");

        selInfoLabel = new Label("(nothing selected — click an element on the canvas)");
        selInfoLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #8A8078;");
        selInfoLabel.setWrapText(true);

        selXField = new TextField();
        selXField.setPromptText("X (in)");
        selXField.setPrefWidth(80);

        selYField = new TextField();
        selYField.setPromptText("Y (in)");
        selYField.setPrefWidth(80);

        selWField = new TextField();
        selWField.setPromptText("W (in)");
        selWField.setPrefWidth(80);

        selHField = new TextField();
        selHField.setPromptText("H (in)");
        selHField.setPrefWidth(80);

        HBox xyRow = new HBox(8, new Label("X (in)"), selXField, new Label("Y (in)"), selYField);
        xyRow.setAlignment(Pos.CENTER_LEFT);
        HBox whRow = new HBox(8, new Label("W (in)"), selWField, new Label("H (in)"), selHField);
        whRow.setAlignment(Pos.CENTER_LEFT);

        Button applyBtn = new Button("Apply");
        applyBtn.setOnAction(e -> applySelectedEdit());
        Button refreshBtn = new Button("Refresh");
        refreshBtn.setOnAction(e -> refreshSelectedFromCanvas());

        HBox btnRow = new HBox(8, applyBtn, refreshBtn);

        VBox box = new VBox(8, header, selInfoLabel, xyRow, whRow, btnRow);
        box.setPadding(new Insets(0, 0, 15, 0));
        box.setStyle("-fx-border-color: #D4C9BC; -fx-border-width: 0 0 1 0; -fx-padding: 0 0 15 0;");

        // Wire the JSBridge selection broadcasts into this panel.
        jsBridge.setSelectionListener(this::onJsSelectionChanged);

        // The returned box is placed by buildView directly under the templates section.
        return box;
    }

    /** Called when JS reports a new selection. */
    private void onJsSelectionChanged(String json) {
        // The finally block resets the flag on every exit, including the early return for an empty
        // selection and any parse exception.
        updatingFieldsFromJS = true;
        try {
            // A null or empty payload means nothing is selected, so the label is reset and all
            // four fields are cleared.
            if (json == null || json.isEmpty()) {
                selInfoLabel.setText("(nothing selected — click an element on the canvas)");
                selXField.clear(); selYField.clear(); selWField.clear(); selHField.clear();
                return;
            }
            JsonNode node = objectMapper.readTree(json);
            // path never returns null: a missing key gives an empty string from asText (shown as
            // "?" for type) and 0.0 from asDouble.
            String type = node.path("type").asText();
            if (type.isEmpty()) type = "?";
            String id = node.path("id").asText();
            // Shortens long ids for the label; for example, a 36-character UUID shows its first 12
            // characters followed by "…". Ids of 12 characters or fewer appear unchanged.
            String shortId = id.length() > 12 ? id.substring(0, 12) + "…" : id;
            selInfoLabel.setText(type + (shortId.isEmpty() ? "" : "  " + shortId));

            // The payload carries positions and sizes already in inches under leftIn, topIn,
            // widthIn and heightIn; a missing key shows as 0.0000.
            selXField.setText(formatIn(node.path("leftIn").asDouble()));
            selYField.setText(formatIn(node.path("topIn").asDouble()));
            selWField.setText(formatIn(node.path("widthIn").asDouble()));
            selHField.setText(formatIn(node.path("heightIn").asDouble()));
        } catch (Exception e) {
            // Parse errors are only logged — the selection panel just won't update.
            e.printStackTrace();
        } finally {
            updatingFieldsFromJS = false;
        }
    }

    /** Pull current info from JS and update the panel. */
    private void refreshSelectedFromCanvas() {
        // A null result from the page is treated like an empty string, which clears the panel.
        Object result = jsBridge.callJS("getSelectedObjectInfo");
        onJsSelectionChanged(result == null ? "" : result.toString());
    }

    /** Push manual edits in the X/Y/W/H fields back to JS. */
    private void applySelectedEdit() {
        // Returns without sending anything while onJsSelectionChanged is filling the fields.
        if (updatingFieldsFromJS) return; // ignore echo from JS-driven update
        try {
            // All four fields must parse; one blank field stops the whole update and shows the
            // error below.
            double x = Double.parseDouble(selXField.getText().trim());
            double y = Double.parseDouble(selYField.getText().trim());
            double w = Double.parseDouble(selWField.getText().trim());
            double h = Double.parseDouble(selHField.getText().trim());
            // The four values go to the page in inches, in x, y, w, h order. Only an explicit
            // Boolean false triggers the warning; null or any other result is silently accepted.
            Object ok = jsBridge.callJS("updateSelectedObject", x, y, w, h);
            if (Boolean.FALSE.equals(ok)) {
                new Alert(Alert.AlertType.WARNING,
                    "No selectable design object is currently active. Click an element on the canvas first.").showAndWait();
            }
        } catch (NumberFormatException nfe) {
            new Alert(Alert.AlertType.ERROR, "All four fields must be numeric values in inches.").showAndWait();
        }
    }

    private static String formatIn(double v) {
        // Always four decimals, so 0.5 shows as "0.5000". Locale.ROOT keeps the decimal separator
        // a dot, so parseDouble can read the value back.
        return String.format(Locale.ROOT, "%.4f", v);
    }

    /**
     * Show a modal dialog containing the current canvas JSON (the same JSON that
     * saveTemplate would persist), with copy-to-clipboard support.
     */
    private void showCurrentJsonDialog() {
        // A null result and an empty string both count as an empty canvas.
        Object result = jsBridge.callJS("getCurrentCanvasJSON");
        String json = result == null ? "" : result.toString();
        if (json.isEmpty()) {
            new Alert(Alert.AlertType.INFORMATION, "Canvas is empty or not initialized.").showAndWait();
            return;
        }

        // The text area is read-only, so the Copy button always copies exactly what the page
        // returned.
        TextArea ta = new TextArea(json);
        ta.setEditable(false);
        ta.setWrapText(false);
        ta.setStyle("-fx-font-family: monospace; -fx-font-size: 11px;");
        ta.setPrefRowCount(30);
        ta.setPrefColumnCount(100);

        Button copyBtn = new Button("Copy to Clipboard");
        copyBtn.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(ta.getText());
            Clipboard.getSystemClipboard().setContent(content);
        });

        Button closeBtn = new Button("Close");
        HBox btnRow = new HBox(8, copyBtn, closeBtn);

        VBox content = new VBox(8, new Label("Current canvas JSON (this is what would be saved):"), ta, btnRow);
        content.setPadding(new Insets(10));

        // A new modal stage is created on each click. show() returns immediately, so this method
        // ends while the dialog stays open until Close or the window control.
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Current Layout JSON");
        stage.setScene(new Scene(content, 900, 650));
        // This is wired after the stage exists, because the handler needs the stage reference.
        closeBtn.setOnAction(e -> stage.close());
        stage.show();
    }

    private void populateTemplateList() {
        // Returns early if called before buildView has created the list.
        if (templateListView == null) return;
        // Clears first so Refresh and repeated page loads replace entries instead of appending
        // duplicates.
        templateListView.getItems().clear();
        List<Template> templates = ApplicationController.getInstance().getTemplateList().getTemplates(null);
        System.out.println("[Template Builder] populateTemplateList: " + (templates == null ? "null" : templates.size() + " templates"));
        if (templates == null) return;
        for (Template tpl : templates) {
            // The type shown is taken from the template digest; a missing digest or type gives
            // null, which TemplateListEntry displays as "?".
            String type = (tpl.getDigest() != null && tpl.getDigest().getType() != null)
                ? tpl.getDigest().getType().toString() : null;
            templateListView.getItems().add(new TemplateListEntry(tpl.getId(), type));
        }
    }

    private void loadSelectedTemplate() {
        TemplateListEntry entry = templateListView.getSelectionModel().getSelectedItem();
        if (entry == null) {
            new Alert(Alert.AlertType.INFORMATION, "Select a template from the list first.").showAndWait();
            return;
        }
        // The template is looked up again by id, because the list may be stale; a removed
        // template, or one without layout JSON, gives the error below.
        Template template = ApplicationController.getInstance().getTemplateList().getTemplate(entry.id);
        if (template == null || template.getLayoutJSON() == null) {
            new Alert(Alert.AlertType.ERROR, "Template not found or has no layout JSON: " + entry.id).showAndWait();
            return;
        }
        // The stored layout JSON is passed as-is for the page to rebuild the canvas.
        jsBridge.callJS("loadTemplateForBuilder", template.getLayoutJSON());
    }

    private void showNotes() {
    	// Static HTML reference text, shown in a notification built by NotificationFactory.
    	String templateNotes =
    		"<html><body>"
    	    + "Notes:<br>" + 
    		"To get a full spread for the cover you need to use the percentage dimensions of:<br>" + 
    		"207.898395046127<br>" + 
    		"108.333333333333<br>" + 
    		"<br>" + 
    		"To get an image area with about a 10% border all the way around you need to use:<br>" + 
    		"W% 89 H%80 (width is 2x the height)<br>" + 
    		"<br>" + 
    		"Did most of the image areas at a max of 80% of the height to get a consistent border<br>" + 
    		"Use aspectRatio\":0.66 / 1.4999 for the non square to keep with the consistent image size<br>" + 
    		"<br>" + 
    		"55.38<br>" + 
    		"<br>" + 
    		"59.75 for 2 h or v on a page, almost matches up with 80% width<br>" + 
    		"<br>" + 
    		"IMPORTANT - after a template is saved where the image goes to the edge of the canvas (beyond the bleed layer) you need to go into the template after the save and modify the values so they don't extend to the edge. When they do extend to the edge they are not properly masked by the bleed layers (you see a border around the outside, even when the bleed layers are offset to try and accommodate). For the x/left and y/top it should never be less than 0.001 and the w / h should never be taller than 0.998<br>" + 
    		"<br>" + 
    		"Tip: Try not to use the inverse template right in a row.<br>" + 
    		"</body></html>";

		NotificationFactory
	    .builder()
	    .componentHtml(templateNotes, 700)
	    .show();
    }
    
    /**
     * Always clears first, so the container ends with exactly one section ("full") or two ("left"
     * then "right").
     */
    private void updateLayoutSection(String layoutMode) {
        layoutSectionContainer.getChildren().clear();
        if (layoutMode.equals("Full template layout")) {
            layoutSectionContainer.getChildren().add(buildLayoutSection("Layout Section", "full"));
        } else {
            layoutSectionContainer.getChildren().addAll(
                buildLayoutSection("Left Layout Section", "left"),
                buildLayoutSection("Right Layout Section", "right")
            );
        }
    }

    /**
     * Builds one layout section. Its controls are stored in userData so buildLayoutJson can read
     * them later without keeping fields.
     */
    private VBox buildLayoutSection(String title, String side) {
        Label sectionLabel = new Label(title);
        sectionLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 8 0 4 0;");

        VBox section = new VBox(8);
        VBox elementList = new VBox(5); // This VBox will hold the dynamic areas
        // Each section gets a fresh random id, so rebuilt sections never share an id.
        section.setId(UUID.randomUUID().toString());

        // Buttons to add elements
        Button addImageAreaBtn = new Button("Add Image Area");
        // Each click appends a new row. The row receives elementList so its X button can remove
        // itself from that same list.
        addImageAreaBtn.setOnAction(e -> elementList.getChildren().add(createImageAreaInputRow(elementList)));

        Button addTextAreaBtn = new Button("Add Text Area");
        addTextAreaBtn.setOnAction(e -> elementList.getChildren().add(createTextAreaInputRow(elementList)));

        // Button for independent images
        Button addIndImageBtn = new Button("Add Logo/Image");
        addIndImageBtn.setOnAction(e -> elementList.getChildren().add(createIndependentImageInputRow(elementList)));

        HBox addButtonsBox = new HBox(10, addImageAreaBtn, addTextAreaBtn, addIndImageBtn);

        // Horizontal row for vGap and hGap, placed below the element list
        TextField vGap = new TextField("2");
        vGap.setPromptText("V Gap %");
        vGap.setPrefWidth(60);

        TextField hGap = new TextField("2");
        hGap.setPromptText("H Gap %");
        hGap.setPrefWidth(60);
        
        // Add the columns control here
        TextField colsField = new TextField("1");
        colsField.setPromptText("Cols");
        colsField.setPrefWidth(60);

        HBox layoutParamsBox = new HBox(8, 
            new Label("V Gap%"), vGap, 
            new Label("H Gap%"), hGap,
            new Label("Cols"), colsField
        );
        layoutParamsBox.setAlignment(Pos.CENTER_LEFT);

        section.getChildren().addAll(sectionLabel, addButtonsBox, elementList, layoutParamsBox);
        // The array order elementList, vGap, hGap, side, colsField is the contract read by indexes
        // 0 to 4 in buildLayoutJson; reordering it makes that method skip the section.
        section.setUserData(new Object[]{elementList, vGap, hGap, side, colsField});
        return section;
    }

    /**
     * Creates an input row for an image area.
     * The element can be specified with any two of width, height, and aspect ratio.
     */
    private HBox createImageAreaInputRow(VBox parentList) {
        // All three fields start empty, so the user must fill at least two before Update Layout
        // accepts this row.
        HBox row = new HBox(5);
        row.setAlignment(Pos.CENTER_LEFT);

        TextField widthField = new TextField();
        widthField.setPromptText("W %");
        widthField.setPrefWidth(60);

        TextField heightField = new TextField();
        heightField.setPromptText("H %");
        heightField.setPrefWidth(60);

        TextField arField = new TextField();
        arField.setPromptText("AR");
        arField.setPrefWidth(80);

        Button remove = new Button("X");
        remove.setStyle("-fx-text-fill: red;");
        // Removes this exact row object from its own list, leaving the other rows in place.
        remove.setOnAction(e -> parentList.getChildren().remove(row));

        row.getChildren().addAll(new Label("Area: W%"), widthField, new Label("H%"), heightField, new Label("AR"), arField, remove);
        // The controls are stored as width, height, aspect ratio, which buildLayoutJson reads as
        // indexes 0, 1 and 2.
        row.setUserData(new InputRowData("imageArea", widthField, heightField, arField));
        return row;
    }

    /**
     * Creates an input row for a text area.
     */
    private HBox createTextAreaInputRow(VBox parentList) {
        HBox row = new HBox(5);
        row.setAlignment(Pos.CENTER_LEFT);

        // These defaults (30, 10, font size 3) pass the text-row checks in buildLayoutJson without
        // any edits.
        TextField widthField = new TextField("30");
        widthField.setPromptText("W %");
        widthField.setPrefWidth(60);
        
        TextField heightField = new TextField("10");
        heightField.setPromptText("H %");
        heightField.setPrefWidth(60);

        TextField defaultTextField = new TextField("[Text Here]");
        defaultTextField.setPromptText("Default Text");
        defaultTextField.setPrefWidth(100);
        
        TextField fontSizePctField = new TextField("3");
        fontSizePctField.setPromptText("Font Size % (of H)");
        fontSizePctField.setPrefWidth(60);

        TextField fontFamilyField = new TextField("Arial");
        fontFamilyField.setPromptText("Font Family");
        fontFamilyField.setPrefWidth(80);
        
        Button remove = new Button("X");
        remove.setStyle("-fx-text-fill: red;");
        remove.setOnAction(e -> parentList.getChildren().remove(row));

        row.getChildren().addAll(
            new Label("Text: W%"), widthField, 
            new Label("H%"), heightField,
            new Label("Text"), defaultTextField, 
            new Label("Size%"), fontSizePctField,
            new Label("Font"), fontFamilyField,
            remove
        );
        // The order width, height, text, font size %, font family matches indexes 0 to 4 in the
        // "text" case.
        row.setUserData(new InputRowData("text", widthField, heightField, defaultTextField, fontSizePctField, fontFamilyField));
        return row;
    }
    
    /**
     * Creates an input row for an independent, positionable image.
     */
    private HBox createIndependentImageInputRow(VBox parentList) {
        HBox row = new HBox(5);
        row.setAlignment(Pos.CENTER_LEFT);

        TextField widthField = new TextField("15");
        widthField.setPromptText("W %");
        widthField.setPrefWidth(60);

        TextField heightField = new TextField();
        heightField.setPromptText("H %");
        heightField.setPrefWidth(60);

        // With W at 15 and AR at 1, two size fields are filled by default, so a new row passes
        // validation while H is left empty.
        TextField arField = new TextField("1");
        arField.setPromptText("AR");
        arField.setPrefWidth(80);

        TextField leftPctField = new TextField("10");
        leftPctField.setPromptText("Left %");
        leftPctField.setPrefWidth(60);

        TextField topPctField = new TextField("10");
        topPctField.setPromptText("Top %");
        topPctField.setPrefWidth(60);

        // Add a TextField to specify the image ID
        TextField imageIdField = new TextField("cover-logo");
        imageIdField.setPromptText("Image ID (e.g., logo)");
        imageIdField.setPrefWidth(120);

        Button remove = new Button("X");
        remove.setStyle("-fx-text-fill: red;");
        remove.setOnAction(e -> parentList.getChildren().remove(row));

        row.getChildren().addAll(
            new Label("Logo: W%"), widthField,
            new Label("H%"), heightField,
            new Label("AR"), arField,
            new Label("Left%"), leftPctField,
            new Label("Top%"), topPctField,
            new Label("ID"), imageIdField,
            remove
        );
        // The type string is taken from the bridge enum; the row is only processed if that string
        // equals the "independent-image" case label, and otherwise it falls to the default branch.
        // The controls are at indexes 0 to 5.
        row.setUserData(new InputRowData(CanvasJSBridge.LAYER_TYPE.INDEPENDENT_IMAGE.toString(), widthField, heightField, arField, leftPctField, topPctField, imageIdField));
        return row;
    }

    /**
     * Builds a Jackson ObjectNode from the current UI state, including the
     * "independent-image" type with its required parameters.
     */
    private JsonNode buildLayoutJson(String mode) throws Exception {
        // Produces {mode, sections: [{side, vGap, hGap, columns, elements: [...]}]}, with each
        // section in container order and each element in row order.
        ObjectNode root = objectMapper.createObjectNode();
        root.put("mode", mode);
        ArrayNode sectionsNode = objectMapper.createArrayNode();

        for (Node child : layoutSectionContainer.getChildren()) {
            if (child instanceof VBox) {
                VBox section = (VBox) child;
                // Sections with a missing or short userData array are skipped rather than failing
                // the whole build.
                Object[] userData = (Object[]) section.getUserData();
                if (userData == null || userData.length < 5) continue;

                VBox elementList = (userData[0] instanceof VBox) ? (VBox) userData[0] : null;
                TextField vGapField = (userData[1] instanceof TextField) ? (TextField) userData[1] : null;
                TextField hGapField = (userData[2] instanceof TextField) ? (TextField) userData[2] : null;
                String side = (userData[3] instanceof String) ? (String) userData[3] : "unknown";
                TextField colsField = (userData[4] instanceof TextField) ? (TextField) userData[4] : null;

                // A section is dropped without notice if any of its stored controls has the wrong
                // type.
                if (elementList == null || vGapField == null || hGapField == null || colsField == null) continue;

                ObjectNode sectionJson = objectMapper.createObjectNode();
                sectionJson.put("side", side);
                // vGap, hGap and columns are written as JSON strings exactly as typed, not as
                // numbers.
                sectionJson.put("vGap", vGapField.getText());
                sectionJson.put("hGap", hGapField.getText());
                sectionJson.put("columns", colsField.getText());

                ArrayNode elementsNode = objectMapper.createArrayNode();

                for (Node rowNode : elementList.getChildren()) {
                    if (rowNode instanceof HBox) {
                        HBox hbox = (HBox) rowNode;
                        if (hbox.getUserData() instanceof InputRowData) {
                            InputRowData rowData = (InputRowData) hbox.getUserData();

                            ObjectNode elementJson = objectMapper.createObjectNode();
                            elementJson.put("type", rowData.type);
                            // A fresh UUID is generated on every build, so the same row gets a
                            // different id each time Update Layout is clicked.
                            elementJson.put("id", UUID.randomUUID().toString());

                            switch (rowData.type) {
                                case "imageArea":
                                    TextField wField = rowData.getTextField(0);
                                    TextField hField = rowData.getTextField(1);
                                    TextField arField = rowData.getTextField(2);

                                    // Inside the switch, continue moves on to the next row, so the
                                    // bad row never reaches elementsNode.
                                    if (wField == null || hField == null || arField == null) {
                                        System.err.println("Error: Bad controls for imageArea row");
                                        continue;
                                    }

                                    String wText = wField.getText().trim();
                                    String hText = hField.getText().trim();
                                    String arText = arField.getText().trim();

                                    // Counts the non-blank size fields; for example, W=40, H
                                    // blank, AR=1.5 gives 2 and is accepted, while W=40 alone
                                    // gives 1 and throws.
                                    int filled = (wText.isEmpty() ? 0 : 1) +
                                                 (hText.isEmpty() ? 0 : 1) +
                                                 (arText.isEmpty() ? 0 : 1);

                                    if (filled < 2) {
                                        throw new IllegalArgumentException(
                                            String.format("In '%s' section, image area requires at least two fields (W%%, H%%, AR). Found W='%s', H='%s', AR='%s'",
                                                          side, wText, hText, arText)
                                        );
                                    }

                                    // Blank fields are still written as empty strings, so the page
                                    // always receives all three keys.
                                    elementJson.put("widthPct", wText);
                                    elementJson.put("heightPct", hText);
                                    elementJson.put("aspectRatio", arText);
                                    break;

                                case "text":
                                    wField = rowData.getTextField(0);
                                    hField = rowData.getTextField(1);
                                    TextField defaultTextField = rowData.getTextField(2);
                                    TextField fontSizePctField = rowData.getTextField(3);
                                    TextField fontFamilyField = rowData.getTextField(4);
                                    if (wField == null || hField == null || defaultTextField == null || fontSizePctField == null || fontFamilyField == null) {
                                        System.err.println("Error: Bad controls for text row");
                                        continue;
                                    }

                                    // At least one of W% or H% must be non-blank; for example, W
                                    // blank and H=10 passes.
                                    if (wField.getText().trim().isEmpty() && hField.getText().trim().isEmpty()) {
                                        throw new IllegalArgumentException(String.format("In '%s' section, text area requires W%% or H%%.", side));
                                    }

                                    if (fontSizePctField.getText().trim().isEmpty()) {
                                        throw new IllegalArgumentException(String.format("In '%s' section, text area requires Font Size%%.", side));
                                    }

                                    elementJson.put("widthPct", wField.getText().trim());
                                    elementJson.put("heightPct", hField.getText().trim());
                                    // The default text is not trimmed, unlike the other values, so
                                    // leading and trailing spaces reach the page.
                                    elementJson.put("defaultText", defaultTextField.getText());
                                    elementJson.put("fontSizePct", fontSizePctField.getText().trim());
                                    elementJson.put("fontFamily", fontFamilyField.getText().trim());
                                    break;

                                case "independent-image":
                                    wField = rowData.getTextField(0);
                                    hField = rowData.getTextField(1);
                                    arField = rowData.getTextField(2);
                                    TextField leftPctField = rowData.getTextField(3);
                                    TextField topPctField = rowData.getTextField(4);
                                    TextField imageIdField = rowData.getTextField(5);

                                    // Indexes 0 to 5 follow the order used in
                                    // createIndependentImageInputRow: W, H, AR, Left, Top, ID.
                                    wText = wField.getText().trim();
                                    hText = hField.getText().trim();
                                    arText = arField.getText().trim();
                                    String imageId = imageIdField.getText().trim();

                                    int filledSize = (wText.isEmpty() ? 0 : 1) + (hText.isEmpty() ? 0 : 1) + (arText.isEmpty() ? 0 : 1);

                                    // The same two-of-three rule as image areas applies. The image
                                    // ID and both position percentages must also be non-blank.
                                    if (filledSize < 2) {
                                        throw new IllegalArgumentException(String.format("In '%s' section, independent image requires at least two size fields (W%%, H%%, AR). Found W='%s', H='%s', AR='%s'", side, wText, hText, arText));
                                    }
                                    if (imageId.isEmpty()) {
                                        throw new IllegalArgumentException(String.format("In '%s' section, independent image requires an Image ID.", side));
                                    }

                                    // Must have both left and top percentages to position the image
                                    String leftPctText = leftPctField.getText().trim();
                                    String topPctText = topPctField.getText().trim();
                                    if (leftPctText.isEmpty() || topPctText.isEmpty()) {
                                        throw new IllegalArgumentException(String.format("In '%s' section, independent image requires Left%% and Top%%.", side));
                                    }
                                    
                                    // Put properties into the JSON object
                                    elementJson.put("widthPct", wText);
                                    elementJson.put("heightPct", hText);
                                    elementJson.put("aspectRatio", arText);
                                    // The image ID field is sent under the key targetId.
                                    elementJson.put("targetId", imageId);
                                    elementJson.put("leftPct", leftPctText);
                                    elementJson.put("topPct", topPctText);
                                    break;

                                // An unknown type skips only this row; the rest of the section
                                // still builds.
                                default:
                                    System.err.println("Unknown element type found in layout: " + rowData.type);
                                    continue;
                            }
                            // This is reached only by cases that end in break, so every rejected
                            // row is absent from the output.
                            elementsNode.add(elementJson);
                        }
                    }
                }
                // A section with no valid rows is still emitted, with an empty elements array.
                sectionJson.set("elements", elementsNode);
                sectionsNode.add(sectionJson);
            }
        }
        root.set("sections", sectionsNode);
        // The whole layout is printed pretty-formatted to standard output on every build.
        System.out.println("Generated Layout JSON: " + objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(root));
        return root;
    }

    /**
     * A wrapper class to associate a UI row (HBox) with its corresponding control elements.
     */
    private static class InputRowData {
        /**
         * The type string chosen by each row factory, and the key for the switch in
         * buildLayoutJson.
         */
        final String type;
        /**
         * The row's input controls, in the positional order each factory defines.
         */
        final Node[] controls;

        InputRowData(String type, Node... controls) {
            this.type = type;
            this.controls = controls;
        }

        /**
         * Returns null rather than throwing when the index is past the end or the control there is
         * not a TextField; indexes start at 0.
         */
        TextField getTextField(int index) {
            return (controls != null && index < controls.length && controls[index] instanceof TextField) ? (TextField) controls[index] : null;
        }
        
        /**
         * Follows the same length-and-type check as getTextField, for TextArea controls.
         */
        TextArea getTextArea(int index) {
            return (controls != null && index < controls.length && controls[index] instanceof TextArea) ? (TextArea) controls[index] : null;
        }

        ComboBox<String> getComboBox(int index) {
            // The cast is unchecked, because instanceof can only confirm a ComboBox, not its
            // element type.
            return (controls != null && index < controls.length && controls[index] instanceof ComboBox) ? (ComboBox<String>) controls[index] : null;
        }
        
        /**
         * Follows the same length-and-type check as getTextField, for ColorPicker controls.
         */
        ColorPicker getColorPicker(int index) {
            return (controls != null && index < controls.length && controls[index] instanceof ColorPicker) ? (ColorPicker) controls[index] : null;
        }
    }

    /**
     * The list item model: the template id used for lookup on load, plus an optional type label
     * used only for display.
     */
    private static class TemplateListEntry {
        final String id;
        final String type;

        TemplateListEntry(String id, String type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public String toString() {
            // Ids longer than 8 characters show their first 8 followed by "...", so a UUID id
            // appears as 8 characters, then the type in parentheses.
            String shortId = id.length() > 8 ? id.substring(0, 8) + "..." : id;
            return shortId + "  (" + (type == null ? "?" : type) + ")";
        }
    }
}
