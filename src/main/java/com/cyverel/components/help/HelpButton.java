/*
 * Builds a flat round button that shows only a help icon and a tooltip; its action hands the topic
 * id to the shared HelpSystem.
 */
package com.cyverel.components.help;

import com.cyverel.utils.AppUtils;

import atlantafx.base.theme.Styles;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import org.kordamp.ikonli.material2.Material2AL;

/**
 * Round "?" button that opens the help for its topic.
 */
public class HelpButton extends Button {

    public HelpButton(String topicId) {
        super(null, AppUtils.createFontIcon(Material2AL.HELP_OUTLINE));
        getStyleClass().addAll(Styles.BUTTON_CIRCLE, Styles.FLAT);
        setTooltip(new Tooltip("Help"));
        // Passes itself as the anchor. HelpSystem shows nothing when no topic has this id.
        setOnAction(e -> HelpSystem.getInstance().showHelp(topicId, this));
    }
}
