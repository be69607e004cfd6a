/*
 * Holds a gift note's design asset type and path, and announces design edits as property-change
 * events instead of storing the design. A GiftNote attaches a listener that re-fires these events
 * from the note itself.
 */
package com.cyverel.models.product;

public class GiftNoteAsset extends Asset {

    public static final String GIFT_NOTE_DESIGN = "gift-note-design";
    public static final String GIFT_NOTE_FONT_STYLING = "gift-note-font-styling";

    private String path;

    public GiftNoteAsset(Asset.AssetType type, String path) {
        this.assetType = type;
        this.path = path;
    }

    // required for deserialization
    public GiftNoteAsset() {}

    public void designUpdated(String json) {
        // The old value is passed as null, so the event carries only the new design JSON.
        pcs.firePropertyChange(GiftNoteAsset.GIFT_NOTE_DESIGN, null, json);
    }

    public void designUpdated(String json, String fontStyling) {
        pcs.firePropertyChange(GiftNoteAsset.GIFT_NOTE_DESIGN, null, json);
        // The font styling event is fired only when styling is given; its name matches
        // GiftNote.GIFT_NOTE_FONT_STYLING, so after forwarding it looks the same as
        // setFontStyling's event.
        if(fontStyling != null) {
            pcs.firePropertyChange(GiftNoteAsset.GIFT_NOTE_FONT_STYLING, null, fontStyling);
        }
    }
    
    @Override
    public Asset.AssetType getAssetType() {
        return this.assetType;
    }

    public void setAssetType(Asset.AssetType assetType) {
        this.assetType = assetType;
    }

    @Override
    public String getPath() {
        return path;
    }


}
