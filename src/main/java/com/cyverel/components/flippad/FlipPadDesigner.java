/*
 * Runs a JavaFX step-by-step designer for a flip pad. It slides between reusable step views inside
 * a clipped content area and rebuilds a bottom navigation bar for each view. The constructor
 * builds every view and then picks a starting step from the model's saved state, filling the
 * `history` stack so that `back()` can unwind it. `next()` routes forward by comparing
 * `currentView` against the step fields by reference, and `back()` pops `history` with special
 * cases for the end-time screen and the two cover faces. The cover is created in a later
 * `Platform.runLater` pulse, so the cover methods depend on that having run. `showWizardDialog`
 * wraps the pane in an application-modal stage whose close request is routed through the
 * controller.
 */
package com.cyverel.components.flippad;

import com.cyverel.components.help.HelpButton;
import com.cyverel.components.help.HelpSystem;
import com.cyverel.components.project.ProjectController;
import com.cyverel.components.project.ProjectView;
import com.cyverel.models.product.FlipPad;
import com.cyverel.utils.AppUtils;
import com.cyverel.utils.Telemetry;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Stack;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.material2.Material2AL;

public class FlipPadDesigner extends StackPane {

    /**
     * Slide length shared by every timeline here (`animateNavigation`, `hideCoverAndShowView`,
     * `showCoverFront`).
     */
    private static final Duration ANIM_DURATION = Duration.millis(600);
    /**
     * Holds the last result of `controller.cancel` from the window close handler and is set back
     * to false by the Save & Close button; `showWizardDialog` returns it.
     */
    private boolean cancel = false;
    private FlipPadController controller;

    private BorderPane mainLayout = new BorderPane();
    /**
     * Holds the node of the visible step, plus the outgoing node while a slide runs; its clip is
     * set up in `buildLayout`.
     */
    private StackPane contentArea = new StackPane();
    private Label titleLabel;
    private HelpButton helpButton;

    /**
     * Each step view is built once in `buildLayout` and reused; `next`, `back` and `updateNavBar`
     * identify the active step by reference comparison with these fields.
     */
    private ProductTypeSelectionView step0View;    // Product type selection
    private ChooseVideoView step1View;
    private StartTimeView step2View;
    private PreviewOptionsView step3View;
    private EndTimeView endTimeView;
    private ChoosePhotoView photoStep1View;
    private CropPhotoView photoStep2View;
    private PhotoPreviewView photoStep3View;
    /**
     * Assigned inside `Platform.runLater` in `buildLayout`, so it stays null until that queued
     * task runs; `isCoverShowing` and the cover methods dereference it.
     */
    private FlipPadCover coverView;

    /**
     * Views left behind, newest on top; `navigateTo` never pushes on entering or leaving
     * `endTimeView`, and the constructor preloads it when resuming mid-wizard.
     */
    private Stack<WizardView> history = new Stack<>();
    /**
     * Changed at the start of a transition rather than its end, and not changed while the cover is
     * shown, so it still names the preview step behind the cover.
     */
    private WizardView currentView;
    private HBox navBar;
    /**
     * One player shared by the controller, `ChooseVideoView`, `StartTimeView`, `EndTimeView` and
     * `VideoControls`.
     */
    private VideoDisplay videoDisplay;
    
    public FlipPadDesigner(FlipPad flipPadModel, ProjectController projectController) {
        // Enforce a valid frame rate through the controller when playback pauses
        Runnable onPause = () -> controller.enforceValidateFrameRate();

        // The `onPause` lambda reads the `controller` field each time it runs, so it can be handed
        // to `VideoDisplay` before `controller` is assigned just below.
        videoDisplay = new VideoDisplay(onPause);
        controller = new FlipPadController(flipPadModel, this, videoDisplay, projectController);

        // Must follow controller creation because every step view receives the controller, and
        // must precede `setInitialView` because it creates `titleLabel` and `navBar`.
        buildLayout(flipPadModel, projectController);

        boolean hasVideo = flipPadModel.getVideoPath() != null;
        boolean hasPhoto = flipPadModel.getPhotoPath() != null;
        boolean isPhotoPad = flipPadModel.usesPhotos();
        boolean framesReady = controller.areFramesReady();

        // Resume logic, for example: a video pad with a video and ready frames gets history
        // `[step0, step1, step2]` and opens on `step3`; a photo pad with a photo but unready
        // frames gets `[step0]` and opens on `photoStep1`; otherwise it starts at `step0` with
        // empty history.
        if (isPhotoPad && hasPhoto) {
            history.push(step0View);
            if (framesReady) {
                // Frames ready — jump straight to preview
                history.push(photoStep1View);
                history.push(photoStep2View);
                setInitialView(photoStep3View);
            } else {
                // Frames not ready yet — resume at photo step 1
                setInitialView(photoStep1View);
            }
        } else if (framesReady && hasVideo) {
            history.push(step0View);
            history.push(step1View);
            history.push(step2View);
            setInitialView(step3View);
        } else if (hasVideo) {
            history.push(step0View);
            history.push(step1View);
            setInitialView(step2View);
        } else {
            setInitialView(step0View);
        }
    }

    private void buildLayout(FlipPad flipPadModel, ProjectController projectController) {
        mainLayout.setPadding(new Insets(0, 25, 15, 25));

        titleLabel = new Label();
        titleLabel.getStyleClass().addAll("title-5");
        titleLabel.setPadding(new Insets(25, 0, 20, 0));
        mainLayout.setTop(titleLabel);

        contentArea.setAlignment(Pos.TOP_LEFT);

        // The clip follows `contentArea`'s size so that nodes translated by plus or minus the full
        // width during a slide are not drawn outside the content area.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(contentArea.widthProperty());
        clip.heightProperty().bind(contentArea.heightProperty());
        contentArea.setClip(clip);
        mainLayout.setCenter(contentArea);

        // Create dependencies for views
        VideoControls videoControls = new VideoControls(videoDisplay);

        // Create Steps
        step0View = new ProductTypeSelectionView(controller, this::next);
        step1View = new ChooseVideoView(this, controller, videoDisplay);
        step2View = new StartTimeView(videoDisplay, videoControls, controller);
        photoStep1View = new ChoosePhotoView(controller);
        photoStep2View = new CropPhotoView(controller);
        photoStep3View = new PhotoPreviewView(controller);
        step3View = new PreviewOptionsView(this, controller);
        endTimeView = new EndTimeView(videoDisplay, controller);
        
        // Cover construction is deferred to a later pulse, so `coverView` is null until then;
        // while its crop dialog is open the nav bar is disabled so Back, Next and Finish cannot
        // run underneath it.
        Platform.runLater(() -> {
            coverView = new FlipPadCover(flipPadModel, projectController.getProjectPathResolver());
            coverView.addCoverNavListener(nextPage -> { /* handled in showCoverBack method */ });
            coverView.addCropDialogListener(isOpen -> {
                navBar.setDisable(isOpen);
            });
        });

        // Its buttons are cleared and rebuilt by `updateNavBar` or `updateNavBarForCover` on every
        // view change.
        navBar = new HBox(15);
        navBar.setAlignment(Pos.BOTTOM_RIGHT);
        navBar.setPadding(new Insets(25, 0, 10, 10));
        mainLayout.setBottom(navBar);

        getChildren().add(mainLayout);

        // Added after `mainLayout` so it sits on top in the `StackPane`; the same `"flip-pad"` key
        // is passed to `showHelpIfFirstUse` in `showWizardDialog`.
        helpButton = new HelpButton("flip-pad");
        StackPane.setAlignment(helpButton, Pos.TOP_RIGHT);
        StackPane.setMargin(helpButton, new Insets(8, 8, 0, 0));
        getChildren().add(helpButton);
    }

    public BorderPane getMainLayout() {
        return mainLayout;
    }

    /**
     * On the video chooser a selected asset advances the wizard at once; elsewhere the bar is only
     * rebuilt so the Next button's enabled state reflects the new selection.
     */
    public void onAssetSelected() {
        if (currentView == step1View) {
            next();
        } else {
            updateNavBar();
        }
    }

    public void refreshNavBar() {
        updateNavBar();
    }

    /**
     * Places the first view directly with no slide and no history push, but still fires `onShow`
     * and records the funnel step like an animated move.
     */
    private void setInitialView(WizardView view) {
        currentView = view;
        contentArea.getChildren().add(view.getViewNode());
        titleLabel.setText(view.getTitle());
        view.onShow();
        updateNavBar();
        recordFunnelStep(view);
    }

    /**
     * Leaves `history` untouched (callers manage it); calls `onHide` on the old view, then
     * `onShow` on the new one, before the slide starts.
     */
    private void animateNavigation(WizardView nextView, boolean isForward) {
        recordFunnelStep(nextView);
        Node currentViewNode = currentView.getViewNode();
        Node nextViewNode = nextView.getViewNode();

        titleLabel.setText(nextView.getTitle());

        if (currentView != null) {
            currentView.onHide();
        }
        nextView.onShow();

        final double width = contentArea.getWidth();
        // For a content width of 1000 moving forward, the new node starts at x = 1000 and slides
        // to 0 while the old node goes from 0 to -1000, both over `ANIM_DURATION`.
        nextViewNode.setTranslateX(isForward ? width : -width);

        // A reused view's node may still be a child, for example when its removal was skipped in a
        // previous `onFinished`, so it is only added when absent.
        if (!contentArea.getChildren().contains(nextViewNode)) {
            contentArea.getChildren().add(nextViewNode);
        }

        Timeline timeline = new Timeline();
        KeyValue kvCurrent = new KeyValue(currentViewNode.translateXProperty(), isForward ? -width : width, Interpolator.EASE_BOTH);
        KeyValue kvNext = new KeyValue(nextViewNode.translateXProperty(), 0, Interpolator.EASE_BOTH);

        timeline.getKeyFrames().add(new KeyFrame(ANIM_DURATION, kvCurrent, kvNext));
        // Compares against `currentView` as it is when the slide ends, so if a later navigation
        // made the old node current again it is kept rather than removed.
        timeline.setOnFinished(e -> {
            if (currentViewNode != currentView.getViewNode()) {
                contentArea.getChildren().remove(currentViewNode);
                currentViewNode.setTranslateX(0);
            }
            updateNavBar();
        });

        // Updated before the slide ends, so a click on Back or Next during the animation acts from
        // the new view; the nav bar itself is only rebuilt when the slide finishes.
        currentView = nextView;
        mainLayout.setLeft(null);
        timeline.play();
    }

    private void navigateTo(WizardView view, boolean isForward) {
        // The `contains` check keeps each view in the stack once; for example, history `[step0,
        // step1]` going from `step2` to `step3` becomes `[step0, step1, step2]`, and the end-time
        // screen is never recorded as either side.
        if (!history.contains(currentView) && view != endTimeView && currentView != endTimeView) {
            history.push(currentView);
        }
        animateNavigation(view, isForward);
    }

    public void next() {
        // The product-type step routes to the photo or video branch; both branches end at the
        // cover, whose face navigation is handled by `updateNavBarForCover` instead of here.
        if (currentView == step0View) {
            // Product type has been chosen — route to the appropriate first asset step.
            if (controller.getModel().isPhotoPad()) {
                navigateTo(photoStep1View, true);
            } else {
                navigateTo(step1View, true);
            }
        } else if (currentView == photoStep1View) {
            navigateTo(photoStep2View, true);
        } else if (currentView == photoStep2View) {
            navigateTo(photoStep3View, true);
        } else if (currentView == photoStep3View) {
            // `currentView` stays on the preview step while the cover is shown, which is how
            // `back` later picks the view to return to.
            showCoverFront(true);
        } else if (currentView == step1View) {
            navigateTo(step2View, true);
            // Seeks after navigating so the start-time step opens on the stored start time.
            videoDisplay.seekToSecond(controller.getStartTime().toSeconds());
        } else if (currentView == step2View) {
            navigateTo(step3View, true);
        } else if (currentView == step3View) {
            showCoverFront(true);
        }
    }

    public void back() {
        if (currentView == endTimeView) {
            // Leaving the end-time screen turns seek mode and the end-time preview flag off,
            // returns the player to the start time, and goes to `step3` directly, since the
            // end-time screen bypasses history.
            getVideoDisplay().setSeekMode(false);
            controller.setPreviewingEndTime(false);
            getVideoDisplay().seekToSecond(controller.getStartTime().toSeconds());
            navigateTo(step3View, false);
            return;
        }

        if (isCoverShowing()) {
            // The cover face is identified by the title text that `showCoverBack` sets, so
            // changing that string also changes which branch runs here.
            if (titleLabel.getText().equals("Back Cover Logo")) {
                showCoverFrontQuick();
            } else {
                if (currentView == photoStep3View) {
                    // Coming back from Front Cover -> Final Preview
                    hideCoverAndShowView(photoStep3View);
                } else {
                    // Coming back from Front Cover -> Video Preview
                    hideCoverAndShowStep3();
                }
            }
        } else {
            if (!history.isEmpty()) {
                // The photo preview always goes back to the crop step
                if (currentView == photoStep3View) {
                    animateNavigation(photoStep2View, false);
                    return;
                }

                WizardView previous = history.pop();
                // The popped entry can equal the current view after a constructor resume or the
                // `photoStep3` shortcut; it is skipped so Back always moves somewhere.
                if (previous == currentView && !history.isEmpty()) {
                    previous = history.pop();
                }
            
                animateNavigation(previous, false);
            }
        }
    }

    /**
     * Slides the cover out to the right and the target view in from the left; `onHide` is not
     * called on the cover, and `currentView` is reassigned before the slide starts.
     */
    private void hideCoverAndShowView(WizardView targetView) {
        currentView = targetView;
        Node nextNode = targetView.getViewNode();
        Node currentNode = coverView; // Use type Node to support both FlipPadCover and WizardView nodes

        titleLabel.setText(targetView.getTitle());
        targetView.onShow();

        final double width = contentArea.getWidth();
        nextNode.setTranslateX(-width);

        if (!contentArea.getChildren().contains(nextNode)) {
            contentArea.getChildren().add(nextNode);
        }

        Timeline timeline = new Timeline();
        KeyValue kvCurrent = new KeyValue(currentNode.translateXProperty(), width, Interpolator.EASE_BOTH);
        KeyValue kvNext = new KeyValue(nextNode.translateXProperty(), 0, Interpolator.EASE_BOTH);

        timeline.getKeyFrames().add(new KeyFrame(ANIM_DURATION, kvCurrent, kvNext));
        timeline.setOnFinished(e -> {
            contentArea.getChildren().remove(currentNode);
            
            // Hidden after removal so the cover only shows again when `showCoverFront` sets it
            // visible.
            if (currentNode instanceof FlipPadCover) {
                currentNode.setVisible(false); // Hide cover
            }
            
            // Resets the translation so the node sits at zero if it is added again.
            currentNode.setTranslateX(0);
            updateNavBar();
        });
        timeline.play();
    }

    private void hideCoverAndShowStep3() {
        hideCoverAndShowView(step3View);
    }

    /**
     * Records the view's class name as the sub-step of the {@code design_step} funnel step.
     */
    private void recordFunnelStep(WizardView view) {
        // Skips a null view; the sub-step is the view's simple class name, for example
        // `"StartTimeView"`.
        if (view == null) return;
        String subStep = view.getClass().getSimpleName();
        Telemetry.funnelStep("design_step", Map.of(
                "product_type", "FLIP_PAD",
                "sub_step", subStep));
    }

    // --- Cover Navigation ---

    private void showCoverFront(boolean forward) {
        // `currentView` is kept as the preview step while the cover shows; only its `onHide` runs.
        Telemetry.funnelStep("design_step", Map.of(
                "product_type", "FLIP_PAD",
                "sub_step", "CoverFront"));
        if (currentView != null) {
            currentView.onHide();
        }

        Node nextNode = coverView;
        // The outgoing node is the current view's node if it is still a child, otherwise the first
        // child, or null when the area is empty.
        Node currentNode = (currentView != null && contentArea.getChildren().contains(currentView.getViewNode()))
                ? currentView.getViewNode()
                : (contentArea.getChildren().isEmpty() ? null : contentArea.getChildren().get(0));

        titleLabel.setText("Front Cover Design");
        mainLayout.setLeft(null);

        coverView.showCoverFront(true);
        coverView.setVisible(true);

        final double width = contentArea.getWidth();
        nextNode.setTranslateX(forward ? width : -width);

        if (!contentArea.getChildren().contains(nextNode)) {
            contentArea.getChildren().add(nextNode);
        }

        Timeline timeline = new Timeline();
        // The outgoing node is animated only if it exists and is not the cover itself; both key
        // frames share `ANIM_DURATION`, so the two nodes move together.
        if (currentNode != null && currentNode != nextNode) {
            KeyValue kvCurrent = new KeyValue(currentNode.translateXProperty(), forward ? -width : width, Interpolator.EASE_BOTH);
            timeline.getKeyFrames().add(new KeyFrame(ANIM_DURATION, kvCurrent));
        }

        KeyValue kvNext = new KeyValue(nextNode.translateXProperty(), 0, Interpolator.EASE_BOTH);
        timeline.getKeyFrames().add(new KeyFrame(ANIM_DURATION, kvNext));

        final Node nodeToRemove = currentNode;
        // Once the slide ends, the nav bar switches to the front-face buttons and the cover
        // recomputes its canvas offsets now that it sits at its final position.
        timeline.setOnFinished(e -> {
            if (nodeToRemove != null && nodeToRemove != nextNode) {
                contentArea.getChildren().remove(nodeToRemove);
                nodeToRemove.setTranslateX(0);
            }
            updateNavBarForCover(true);
            coverView.refreshCanvasOffsets();
        });
        timeline.play();
    }

    /**
     * Swaps the cover to its back face in place with no slide; the title text set here is what
     * `back` checks to recognise the back face.
     */
    private void showCoverBack() {
        Telemetry.funnelStep("design_step", Map.of(
                "product_type", "FLIP_PAD",
                "sub_step", "CoverBack"));
        titleLabel.setText("Back Cover Logo");
        coverView.showCoverBack(true);
        updateNavBarForCover(false);
    }

    /**
     * Returns from the back face to the front face in place, repeating the bookkeeping that
     * `showCoverFront` does after its slide.
     */
    private void showCoverFrontQuick() {
        Telemetry.funnelStep("design_step", Map.of(
                "product_type", "FLIP_PAD",
                "sub_step", "CoverFront"));
        titleLabel.setText("Front Cover Design");
        mainLayout.setLeft(null);
        coverView.showCoverFront(true);
        updateNavBarForCover(true);
        coverView.refreshCanvasOffsets();
    }

    /**
     * Re-runs `onShow` so the preview rebuilds, but only while it is the visible step.
     */
    public void refreshPreview() {
        if (currentView == step3View) {
            step3View.onShow();
        }
    }

    /**
     * Seek mode and the preview flag are set before navigating; `navigateTo` records no history
     * for the end-time screen, and `back` reverses both flags.
     */
    public void showEndTimeScreen() {
        // Enter Seek Mode
        getVideoDisplay().setSeekMode(true);
        controller.setPreviewingEndTime(true);
        navigateTo(endTimeView, true);
    }

    /**
     * True from when `showCoverFront` adds the cover until the slide in `hideCoverAndShowView`
     * finishes and removes it.
     */
    private boolean isCoverShowing() {
        return contentArea.getChildren().contains(coverView);
    }

    private void updateNavBar() {
        navBar.getChildren().clear();

        // The end-time screen gets its own centred bar: Save and Return keeps the new end time,
        // while Cancel first calls `revertEndTimeChange` and then leaves the same way.
        if (currentView == endTimeView) {
            navBar.setAlignment(Pos.CENTER);
            Button doneBtn = new Button("Save and Return");
            AppUtils.setLooksDefault(doneBtn, true);
            doneBtn.setOnAction(e -> {
                back();
            });
            navBar.getChildren().add(doneBtn);

            Button cancelBtn = new Button("Cancel");
            AppUtils.setLooksDefault(cancelBtn, false);
            cancelBtn.setOnAction(e -> {
                controller.revertEndTimeChange();
                back();
            });
            navBar.getChildren().add(cancelBtn);
            return;
        }

        navBar.setAlignment(Pos.BOTTOM_RIGHT);

        // Save and Close Button
        Button saveClose = new Button("Save & Close");
        // Clears `cancel` before saving so a save is not reported as a cancel.
        saveClose.setOnAction(e -> {
            cancel = false;
            controller.saveAndClose((Stage) getScene().getWindow());
        });
        navBar.getChildren().add(saveClose);

        // Separator
        navBar.getChildren().add(new Separator(Orientation.VERTICAL));

        // Back Button - Show on all steps except start
        if (currentView != step0View) {
            Button back = AppUtils.createIkonButton("Back", Material2AL.ARROW_BACK);
            back.setOnAction(e -> {
                back();
            });
            navBar.getChildren().add(back);
        }

        Button next = AppUtils.createIkonButton("Next", Material2AL.ARROW_FORWARD);
        AppUtils.setLooksDefault(next, true);
        next.setContentDisplay(ContentDisplay.RIGHT);
        next.setOnAction(e -> {
            next();
        });

        // Next is disabled on the video chooser until a video path exists, and on the photo
        // chooser until at least one photo is present; other steps always enable it.
        if (currentView == step0View) {
            navBar.getChildren().add(next);
        } else if (currentView == step1View) {
            next.setDisable(controller.getVideoPath() == null);
            navBar.getChildren().add(next);
        } else if (currentView == step2View) {
            navBar.getChildren().add(next);
        } else if (currentView == step3View) {
            navBar.getChildren().add(next);
        } else if (currentView == photoStep1View) {
            next.setDisable(controller.getModel().getPhotoCount() == 0);
            navBar.getChildren().add(next);
        } else if (currentView == photoStep2View) {
            navBar.getChildren().add(next);
        } else if (currentView == photoStep3View) {
            navBar.getChildren().add(next);
        }
    }

    /**
     * Back is always offered; the front face's Next flips to the back face, and the back face
     * replaces Next with Finish, which hands the window's stage to `controller.finished`.
     */
    private void updateNavBarForCover(boolean isFront) {
        navBar.getChildren().clear();
        navBar.setAlignment(Pos.BOTTOM_RIGHT);

        Button saveClose = new Button("Save & Close");
        saveClose.setOnAction(e -> {
            controller.saveAndClose((Stage) getScene().getWindow());
        });
        navBar.getChildren().add(saveClose);

        navBar.getChildren().add(new Separator(Orientation.VERTICAL));

        Button back = AppUtils.createIkonButton("Back", Material2AL.ARROW_BACK);
        back.setOnAction(e -> {
            back();
        });
        navBar.getChildren().add(back);

        if (isFront) {
            Button next = AppUtils.createIkonButton("Next", Material2AL.ARROW_FORWARD);
            AppUtils.setLooksDefault(next, true);
            next.setContentDisplay(ContentDisplay.RIGHT);
            next.setOnAction(e -> {
                showCoverBack();
            });
            navBar.getChildren().add(next);
        } else {
            Button finish = new Button("Finish");
            AppUtils.setLooksDefault(finish, true);
            finish.setOnAction(e -> {
                controller.finished((Stage) getScene().getWindow());
            });
            navBar.getChildren().add(finish);
        }
    }

    public WizardView getCurrentView() {
        return currentView;
    }
    
    /**
     * Opens the designer in its own application-modal stage owned by `owner`.
     */
    public boolean showWizardDialog(Window owner) {
        Stage window = new Stage();
        AppUtils.addIcons(window);
        window.initOwner(owner);
        window.initModality(Modality.APPLICATION_MODAL);
        // A close request first dismisses an open crop overlay and keeps the window; otherwise the
        // window stays open whenever `controller.cancel` returns true.
        window.setOnCloseRequest(event -> {
            // Hijack for cropping state
            if (controller.isCroppingShowing()) {
                controller.hideCropping();
                event.consume();
            } else {
                cancel = controller.cancel(window);
                if (cancel) event.consume();
            }
        });

        // The requested size is 1275 by `ProjectView.MIN_HEIGHT` as returned by
        // `AppUtils.getMaxWindowDimensions`; the minimum width is 1040, or that returned width if
        // it is smaller.
        Dimension dim = AppUtils.getMaxWindowDimensions(1275, ProjectView.MIN_HEIGHT);
        Scene scene = new Scene(this, dim.getWidth(), dim.getHeight());
        AppUtils.applyAppStyles(scene);
        window.setScene(scene);
        window.setMinWidth(Math.min(1040, dim.getWidth()));
        window.show();
        // Queued after `show` so the first-use help check runs once the window is up.
        Platform.runLater(() -> HelpSystem.getInstance().showHelpIfFirstUse("flip-pad", helpButton));
        return cancel;
    }

    // Getters for other components
    public VideoDisplay getVideoDisplay() {
        return videoDisplay;
    }

    public FlipPadCover getCoverView() {
        return coverView;
    }

    // Delegate listener methods
    public void addPropertyChangeListenerOnce(PropertyChangeListener l) {
        controller.addPropertyChangeListenerOnce(l);
    }

    public void addPropertyChangeListenerOnce(String n, PropertyChangeListener l) {
        controller.addPropertyChangeListenerOnce(n, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        controller.removePropertyChangeListener(l);
    }
}
