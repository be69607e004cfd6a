/*
 * Models a gift note product that holds a message, QR code text, font styling and a design asset,
 * and reports each edit as a property-change event. The design asset's own events are re-fired
 * through this note's change support, so anyone listening to the note also hears design changes.
 * The factory reads the default message from a bundled resource, builds the note and saves it to
 * the project before returning it. The no-argument constructor used for deserialization does not
 * create a design asset or price, and does not enable notifications.
 */
package com.cyverel.models.product;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.project.Project;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

public class GiftNote extends Product {

    /**
     * These strings are the event names listeners match on; setMessage fires GIFT_NOTE_MESSAGE and
     * setQrCode fires GIFT_NOTE_QR.
     */
    public static final String GIFT_NOTE_MESSAGE = "gift-note-message";
    public static final String GIFT_NOTE_QR = "gift-note-qr";
    public static final String GIFT_NOTE_FONT = "gift-note-font";
    public static final String GIFT_NOTE_FONT_SIZE = "gift-note-font-size";
    public static final String GIFT_NOTE_FONT_COLOR = "gift-note-font-color";
    public static final String GIFT_NOTE_DESIGN_FILE_NAME = "note-design.json";
    /**
     * Resource paths resolved through PersistenceHandler; factory reads GIFT_NOTE_DEFAULT_MESSAGE
     * to seed a new note's text.
     */
    public static final String GIFT_NOTE_DEFAULT_MESSAGE = "html/gift-note/assets/defaults/note-message.txt";
    public static final String GIFT_NOTE_DEFAULT_DESIGN = "html/gift-note/assets/defaults/note-design.json";
    public static final String GIFT_NOTE_FONT_STYLING = "gift-note-font-styling";

    public static String DEFAULT_NAME = "Gift Note";
    public static String DEFAULT_DESCRIPTION = "Be Thoughtful, and add a personal touch.";
    public static BigDecimal DEFAULT_PRICE = new BigDecimal(0);
    public static String DEFAULT_FONT = "Georgia";
    public static String DEFAULT_FONT_SIZE = "18px";
    public static String DEFAULT_FONT_COLOR = "#000000";

    private String message;
    private String qrCode;
    private GiftNoteAsset design;
    private String fontStyling;

    GiftNote(String message) {
        super("Thoughtful", "Be Thoughtful. Add a personal touch.");
        this.message = message;
        // Notifications are switched on before the design asset is attached, so every setter fires
        // its event from the moment the note is built.
        notifyListeners = true;
        design = new GiftNoteAsset(Asset.AssetType.LAYOUT, GiftNote.GIFT_NOTE_DESIGN_FILE_NAME);
        // The forwarding listener re-fires each asset event unchanged (same name, old value and
        // new value) from the note, so note listeners see design edits without subscribing to the
        // asset.
        design.addPropertyChangeListenerOnce(pce -> pcs.firePropertyChange(pce.getPropertyName(), pce.getOldValue(), pce.getNewValue()));
        price = new FlatPrice(DEFAULT_PRICE);
    }

    // required for deserialization
    GiftNote() {}

    public void setMessage(String message) {
        String oldMessage = this.message;
        this.message = message;
        if(notifyListeners) {
            pcs.firePropertyChange(GiftNote.GIFT_NOTE_MESSAGE, oldMessage, message);
        }
    }

    public GiftNoteAsset getDesignAsset() {
        return this.design;
    }

    public void setDesignAsset(GiftNoteAsset design) {
        // The forwarding listener is added only when a different asset is passed in; setting the
        // same instance again adds nothing.
        if(this.design != design) {
            design.addPropertyChangeListenerOnce(pce -> pcs.firePropertyChange(pce.getPropertyName(), pce.getOldValue(), pce.getNewValue()));
        }
        this.design = design;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        String oldQRCode = this.qrCode;
        this.qrCode = qrCode;
        if(notifyListeners) {
            pcs.firePropertyChange(GiftNote.GIFT_NOTE_QR, oldQRCode, qrCode);
        }
    }


    public String getFontStyling() {
        return this.fontStyling;
    }

    public void setFontStyling(String styling) {
        String oldFontStyling = this.fontStyling;
        this.fontStyling = styling;
        if(notifyListeners) {
            pcs.firePropertyChange(GiftNote.GIFT_NOTE_FONT_STYLING, oldFontStyling, fontStyling);
        }
    }

    public String getMessage() {
        return message;
    }

    @Override
    @JsonIgnore
    public String getEcommerceId() {
        // Every gift note reports this same catalog id, whatever its content.
        return String.valueOf(2407);
    }

    @Override
    @JsonIgnore
    public ProductType getType() {
        return ProductType.GIFT_NOTE;
    }

    @Override
    @JsonIgnore
    public String getProductVersion() {
        return "1.0";
    }

    public static GiftNote factory(Project project) {
        // The message is loaded before construction so the note is created with its text, and it
        // is saved before returning so the caller receives a persisted note.
        String message = PersistenceHandler.getResourceContent(GiftNote.GIFT_NOTE_DEFAULT_MESSAGE);
        GiftNote gn = new GiftNote(message);
        PersistenceHandler.saveProduct(project, gn);
        return gn;
    }
}
