package com.cyverel.components.flippad;

import atlantafx.base.controls.Card;

import com.cyverel.models.product.FlipPad;
import com.cyverel.utils.AppUtils;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * First step of the Notepad Pad wizard. Presents the user with two large
 * selectable "Flip Pad" and "Photo Pad" cards.
 *
 * <p>Selection is navigation itself: choosing a card sets the product mode
 * and advances the wizard. Selected state is derived from the model on show,
 * so it survives "Back" navigation.</p>
 */
public class ProductTypeSelectionView extends VBox implements WizardView {

	private static final int CARD_WIDTH = 300;
	private static final int CARD_BODY_HEIGHT = 160;
	private final FlipPadController controller;
	private final Card flipCard;
	private final Card photoCard;

	/**
	 * This flag is set only by a card click, and it is never cleared in this class.
	 */
	private boolean userSelected = false;

	public ProductTypeSelectionView(FlipPadController controller, Runnable onSelect) {
		this.controller = controller;
		setSpacing(30);
		setAlignment(Pos.CENTER);
		getStyleClass().add("view-container");

		Label prompt = new Label("What would you like to create?");
		prompt.getStyleClass().add("title-4");

		// The mode is set before onSelect runs, so the next wizard step sees the chosen product.
		// false means Flip Pad.
		this.flipCard = buildOptionCard("Flip Pad", "Create from Video", () -> {
			// Set product mode before navigating
			this.userSelected = true;
			controller.setProductMode(false);
			onSelect.run();
		});

		this.photoCard = buildOptionCard("Photo Pad", "Create from Photo", () -> {

			// Set product mode before navigating
			this.userSelected = true;
			controller.setProductMode(true);
			onSelect.run();
		});

		HBox cards = new HBox(20, this.flipCard, this.photoCard);
		cards.setAlignment(Pos.CENTER);

		getChildren().addAll(prompt, cards);
	}

	/** Sync the selected state of both cards from the current controller/model. */
	private void refreshSelection() {
		FlipPad model = controller.getModel();

		// A card counts as selected if this session confirmed it, or the model already
		// has media (i.e. the same product was previously chosen, e.g. after Back).
		boolean committed = userSelected
				|| model.getVideoPath() != null
				|| model.getPhotoPath() != null;

		boolean isPhotoPad = model.isPhotoPad();

		setSelected(this.flipCard, committed && !isPhotoPad);
		setSelected(this.photoCard, committed && isPhotoPad);
	}

	/** Toggle the selectable-card highlight class on a card. */
	private static void setSelected(Card card, boolean selected) {
		if (selected) {
			// The class is added only if it is missing, so that repeated refreshes do not add
			// duplicate style entries.
			if (!card.getStyleClass().contains("selectable-card-selected")) {
				card.getStyleClass().add("selectable-card-selected");
			}
		} else {
			card.getStyleClass().remove("selectable-card-selected");
		}
	}

	private Card buildOptionCard(String title, String subtitle, Runnable onSelect) {
		Card card = new Card();
		card.setMinWidth(CARD_WIDTH);
		card.setMaxWidth(CARD_WIDTH);

		Label lblTitle = new Label(title);
		lblTitle.setStyle("-fx-font-size: 1.3em; -fx-font-weight: bold;");
		Label lblSub = new Label(subtitle);
		lblSub.setStyle("-fx-text-fill: #8A8078;");

		VBox text = new VBox(8, lblTitle, lblSub);
		text.setAlignment(Pos.CENTER);

		StackPane body = new StackPane(text);
		body.setMinHeight(CARD_BODY_HEIGHT);
		body.setPrefHeight(CARD_BODY_HEIGHT);
		card.setBody(body);

		AppUtils.makeSelectableCard(card, AppUtils.CardHover.TINT, onSelect);

		return card;
	}

	@Override
	public Node getViewNode() {
		return this;
	}

	@Override
	public String getTitle() {
		// This step returns an empty title.
		return "";
	}

	@Override
	public void onShow() {
		refreshSelection();
	}

	@Override
	public void onHide() {
	}
}
