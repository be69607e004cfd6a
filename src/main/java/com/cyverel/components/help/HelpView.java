/*
 * Builds a help panel for one topic and shows it in a window-modal stage sized from its owner
 * window. An overview video sits at the top, with custom play, seek and mute controls. A button
 * fades in a scrollable section with FAQ answers, optional extra video cards and a
 * support-question form. Every video plays through one shared MediaView and the single current
 * MediaPlayer; opening another video replaces that player. Loading and submitting run on daemon
 * threads and hand results back through Platform.runLater. Closing stops playback and shrinks a
 * snapshot of the panel toward the help button that opened it.
 */
package com.cyverel.components.help;

import com.cyverel.components.support.SupportTicketClient;
import com.cyverel.utils.AppUtils;

import java.io.File;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;

/**
 * The main help view displayed inside a standalone modal,
 * anchored to the component's help button.
 *
 * Layout:
 *   Overview Video (always visible)
 *   Control Bar: [FAQ Button] [Enough, lets go!]
 *   Expandable section (accessed via FAQ button):
 *     - FAQ questions as TitledPanes
 *     - "More Videos" header (only if additionalVideos is non-empty)
 *     - Additional video links (only shown on this FAQ view for a given component)
 *     - Question-asking form
 */
public class HelpView extends StackPane {

    /**
     * Share of the owner window's width given to the modal; showModal derives the height from this
     * width.
     */
    private static final double PARENT_WIDTH_RATIO = 0.75;

    /**
     * Lower bound on the video frame's height, used both as its minimum layout height and as the
     * floor on the computed 16:9 height in showModal.
     */
    private static final double MIN_VIDEO_HEIGHT = 200;

    private final HelpTopic topic;
    /**
     * Node whose scene position is the target of the closing animation; it is also used to find
     * the StackPane the snapshot is added to.
     */
    private final Node helpButtonAnchor;
    private final HelpVideoCacheService videoCacheService;
    /**
     * Created only in showModal, so it stays null until the view is shown.
     */
    private Stage window;
    /**
     * Root layout of the panel and the node that closeWithAnimation snapshots.
     */
    private VBox container;
    /**
     * The player currently shown, whether overview or additional video. stopCurrentMedia resets it
     * to null, and the play, seek and mute handlers then do nothing.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Single MediaView reused for every video. It exists only when the topic has an overview
     * video.
     */
    private MediaView cachedPlayerView;

    private ScrollPane faqScrollPane;
    /**
     * Tracks the FAQ toggle state; it flips at the start of each click, not when the fade ends.
     */
    private boolean isExpanded = false;
    /**
     * Set on close or dispose so a video that finishes loading in the background afterwards is
     * thrown away instead of shown.
     */
    private boolean closed = false;

    private Button playPauseBtn;
    private Slider timelineSlider;
    private Button muteBtn;

    /**
     * Builds the whole node tree right away. Nothing is displayed until showModal puts it in a
     * stage.
     */
    public HelpView(HelpTopic topic, Node helpButtonAnchor, HelpVideoCacheService videoCacheService) {
        this.topic = topic;
        this.helpButtonAnchor = helpButtonAnchor;
        this.videoCacheService = videoCacheService;
        buildView();
    }

    private void buildView() {
        container = new VBox(10.0);
        container.setPadding(new Insets(15, 20, 15, 20));

        // A null title falls back to "Help", so the label reads "Help - tips to save you time!".
        String componentName = topic.getTitle() != null ? topic.getTitle() : "Help";
        Label titleLabel = new Label(componentName + " - tips to save you time!");
        titleLabel.getStyleClass().addAll("title-3");

        Node videoNode = buildVideoPlayer();
        VBox.setVgrow(videoNode, Priority.ALWAYS);
        // Decides both the button wording and whether buildExpandableContent adds the "More
        // Videos" grid.
        boolean hasAdditionalVideos = topic.getAdditionalVideos() != null && !topic.getAdditionalVideos().isEmpty();
        String faqLabel = hasAdditionalVideos ? "FAQ & Additional Videos" : "FAQ";
        Button faqBtn = new Button(faqLabel);
        faqBtn.getStyleClass().addAll("accent");
        Button letsGoBtn = new Button("Enough, lets go!");
        letsGoBtn.setOnAction(e -> closeWithAnimation());

        HBox buttonBar = new HBox(10, faqBtn, letsGoBtn);
        buttonBar.setAlignment(Pos.CENTER_LEFT);
        VBox faqContent = new VBox(15);
        // The FAQ content is built once, up front, so toggling only changes visibility and does
        // not rebuild anything.
        buildExpandableContent(faqContent, hasAdditionalVideos);
        faqScrollPane = new ScrollPane(faqContent);
        faqScrollPane.setFitToWidth(true);
        faqScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // The pane starts both invisible and unmanaged, so it takes no layout space until the FAQ
        // button is first clicked.
        faqScrollPane.setVisible(false);
        faqScrollPane.setManaged(false);
        faqScrollPane.setPrefHeight(300);
        faqScrollPane.setMaxHeight(350);
        faqBtn.setOnAction(e -> {
            if (!isExpanded) {
                isExpanded = true;
                faqScrollPane.setVisible(true);
                // Managed is switched on before the fade so layout makes room at once; opacity is
                // reset to 0 so the fade starts from nothing.
                faqScrollPane.setManaged(true);
                faqScrollPane.setOpacity(0);
                FadeTransition fade = new FadeTransition(Duration.millis(250), faqScrollPane);
                fade.setFromValue(0);
                fade.setToValue(1);
                fade.play();

                faqBtn.setText("Hide " + faqLabel);
            } else {
                isExpanded = false;
                FadeTransition fade = new FadeTransition(Duration.millis(150), faqScrollPane);
                fade.setFromValue(1);
                fade.setToValue(0);
                // Unmanaging waits until the fade-out finishes; otherwise the pane would collapse
                // before it had visibly faded.
                fade.setOnFinished(ev -> {
                    faqScrollPane.setVisible(false);
                    faqScrollPane.setManaged(false);
                });
                fade.play();

                faqBtn.setText(faqLabel);
            }
        });

        container.getChildren().addAll(titleLabel, videoNode, buttonBar, faqScrollPane);

        getChildren().add(container);
    }

    /**
     * Chooses one of four video states: no overview at all, a cached file, streaming from the URL
     * while a download runs, or an offline message.
     */
    private Node buildVideoPlayer() {
        VBox videoArea = new VBox();

        StackPane videoFrame = new StackPane();
        videoFrame.setMinHeight(MIN_VIDEO_HEIGHT);
        videoFrame.setStyle("-fx-background-color: #0F1520; -fx-background-radius: 6 6 0 0;");
        videoFrame.setCursor(javafx.scene.Cursor.HAND);
        // Clicking anywhere on the frame toggles playback. The MediaView is mouse-transparent
        // below so that clicks reach this frame.
        videoFrame.setOnMouseClicked(e -> togglePlayPause());
        VBox.setVgrow(videoFrame, Priority.ALWAYS);

        HelpTopic.VideoInfo overview = topic.getOverviewVideo();
        if (overview == null) {
            Label noVideo = new Label("No video available");
            noVideo.setStyle("-fx-text-fill: white;");
            videoFrame.getChildren().add(noVideo);
            videoArea.getChildren().add(videoFrame);
            return videoArea;
        }

        // Cache key for the overview. openAdditionalVideo uses the same topicId prefix with a
        // sanitized title instead of "overview".
        String videoId = topic.getTopicId() + "-overview";

        cachedPlayerView = new MediaView();
        cachedPlayerView.setPreserveRatio(true);
        cachedPlayerView.setMouseTransparent(true);
        
        // Rounded clip with a 12-pixel arc, bound to the frame's size so the corners follow every
        // resize.
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
        clip.setArcWidth(12);
        clip.setArcHeight(12);
        clip.widthProperty().bind(videoFrame.widthProperty());
        clip.heightProperty().bind(videoFrame.heightProperty());
        videoFrame.setClip(clip);

        // MediaView is not resizable, so its fit size is copied from the frame on every change.
        // With preserveRatio set, the video letterboxes inside the frame.
        videoFrame.widthProperty().addListener((obs, oldW, newW) -> cachedPlayerView.setFitWidth(newW.doubleValue()));
        videoFrame.heightProperty().addListener((obs, oldH, newH) -> cachedPlayerView.setFitHeight(newH.doubleValue()));

        HBox controlsBar = buildVideoControls();

        videoArea.getChildren().addAll(videoFrame, controlsBar);

        // A cached copy is played straight from its file URI, with no spinner and no network use.
        if (videoCacheService.isVideoCached(videoId)) {
            File cachedFile = videoCacheService.getCachedVideoFile(videoId);
            Media media = new Media(cachedFile.toURI().toASCIIString());
            mediaPlayer = new MediaPlayer(media);
            cachedPlayerView.setMediaPlayer(mediaPlayer);
            videoFrame.getChildren().add(cachedPlayerView);
            setupMediaPlayer(mediaPlayer);
        } else if (overview.getVideoUrl() != null && !overview.getVideoUrl().isEmpty()) {
            ProgressIndicator spinner = new ProgressIndicator();
            spinner.setMaxSize(48, 48);
            videoFrame.getChildren().addAll(cachedPlayerView, spinner);
            final String videoUrl = overview.getVideoUrl();
            // Media and MediaPlayer are created off the FX thread; only the hand-off to the view
            // runs on it.
            Thread loadThread = new Thread(() -> {
                Media media = new Media(videoUrl);
                MediaPlayer player = new MediaPlayer(media);
                Platform.runLater(() -> {
                    videoFrame.getChildren().remove(spinner);
                    // The loaded player is disposed if the window has closed, or if the view
                    // already holds a player, for example after an additional video was opened
                    // while this one was loading.
                    if (closed || cachedPlayerView.getMediaPlayer() != null) {
                        player.dispose();
                        return;
                    }
                    mediaPlayer = player;
                    cachedPlayerView.setMediaPlayer(mediaPlayer);
                    setupMediaPlayer(mediaPlayer);
                });
            }, "HelpVideoLoad");
            // Daemon thread, so a load still in progress does not keep the JVM running after exit.
            loadThread.setDaemon(true);
            loadThread.start();

            // Starts caching while the stream plays, so later openings of this topic take the
            // cached branch above.
            videoCacheService.downloadInBackground(videoUrl, videoId);
        } else {
            Label noVideo = new Label("Video unavailable offline");
            noVideo.setStyle("-fx-text-fill: white;");
            // The offline message stays visible only while the view has no player, so it
            // disappears if an additional video is opened.
            noVideo.visibleProperty().bind(cachedPlayerView.mediaPlayerProperty().isNull());
            videoFrame.getChildren().addAll(cachedPlayerView, noVideo);
        }

        return videoArea;
    }

    /**
     * Builds the play, seek and mute bar and stores its three controls in fields that
     * setupMediaPlayer and the icon updaters use later.
     */
    private HBox buildVideoControls() {
        // Play/Pause
        FontIcon playIcon = new FontIcon(Material2MZ.PAUSE);
        playIcon.setIconSize(20);
        playPauseBtn = new Button("", playIcon);
        playPauseBtn.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        playPauseBtn.setCursor(javafx.scene.Cursor.HAND);
        playPauseBtn.setOnAction(e -> togglePlayPause());

        // Range 0 to 1 is only a placeholder; setupMediaPlayer sets the maximum to the video's
        // duration in seconds once playback starts.
        timelineSlider = new Slider(0, 1, 0);
        timelineSlider.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(timelineSlider, Priority.ALWAYS);

        // Click and drag seeking — use value change listener when user drags
        timelineSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Seeks only while the user is pressing or dragging. Value changes made by the
            // playback sync listener therefore do not turn back into seeks.
            if (timelineSlider.isPressed() || timelineSlider.isValueChanging()) {
                if (mediaPlayer != null) {
                    mediaPlayer.seek(Duration.seconds(newVal.doubleValue()));
                }
            }
        });

        FontIcon volIcon = new FontIcon(Material2MZ.VOLUME_UP);
        volIcon.setIconSize(20);
        muteBtn = new Button("", volIcon);
        muteBtn.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        muteBtn.setCursor(javafx.scene.Cursor.HAND);
        // Toggles mute on whichever player is current; it does nothing when no player exists.
        muteBtn.setOnAction(e -> {
            if (mediaPlayer != null) {
                mediaPlayer.setMute(!mediaPlayer.isMute());
                updateMuteIcon();
            }
        });

        HBox controls = new HBox(8, playPauseBtn, timelineSlider, muteBtn);
        controls.setAlignment(Pos.CENTER);
        controls.setPadding(new Insets(8, 14, 8, 14));
        controls.setStyle("-fx-background-color: -color-bg-subtle; -fx-background-radius: 0 0 6 6;");
        controls.setMaxHeight(44);

        return controls;
    }

    /**
     * Wires up a MediaPlayer: muted, auto-play on duration known,
     * timeline slider synced with playback.
     */
    private void setupMediaPlayer(MediaPlayer player) {
        if (player == null) return;

        // Every video starts muted, and the mute icon is refreshed at the end to match.
        player.setMute(true);
        timelineSlider.setValue(0);

        // One-element array used as a mutable flag that the lambdas can capture. The onReady
        // handler and the READY status listener can both fire, and the flag makes the seek and
        // play happen only once.
        final boolean[] started = {false};

        Runnable startPlayback = () -> {
            if (started[0]) return;
            started[0] = true;
            try {
                Duration d = player.getTotalDuration();
                // Exceptions while reading the duration are swallowed so playback still starts,
                // leaving the slider range unchanged.
                timelineSlider.setMax(d.toSeconds());
            } catch (Exception e) { /* ignore */ }
            player.seek(Duration.ZERO);
            player.play();
        };

        // Start as soon as we know the duration
        player.setOnReady(startPlayback);
        player.statusProperty().addListener((obs, oldVal, newVal) -> {
            // The icon is refreshed on every status change, so pausing shows the play arrow and
            // playing shows pause.
            updatePlayPauseIcon();
            if (newVal == MediaPlayer.Status.READY) {
                startPlayback.run();
            }
        });

        // Sync timeline as video plays
        player.currentTimeProperty().addListener((obs, oldVal, newVal) -> {
            // Skipped while the user is dragging the slider, so playback progress does not pull
            // the thumb away from under the cursor.
            if (!timelineSlider.isPressed() && !timelineSlider.isValueChanging()) {
                timelineSlider.setValue(newVal.toSeconds());
            }
        });

        updatePlayPauseIcon();
        updateMuteIcon();
    }

    /**
     * Any status other than PLAYING, such as PAUSED, READY or STOPPED, leads to play().
     */
    private void togglePlayPause() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.play();
        }
    }

    private void updatePlayPauseIcon() {
        if (playPauseBtn != null && mediaPlayer != null) {
            boolean playing = mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING;
            FontIcon icon = new FontIcon(playing ? Material2MZ.PAUSE : Material2MZ.PLAY_ARROW);
            icon.setIconSize(20);
            // The graphic change goes through Platform.runLater, so it is applied on the FX
            // application thread no matter which thread called this method.
            Platform.runLater(() -> playPauseBtn.setGraphic(icon));
        }
    }

    private void updateMuteIcon() {
        if (muteBtn != null && mediaPlayer != null) {
            FontIcon icon = new FontIcon(mediaPlayer.isMute() ? Material2MZ.VOLUME_OFF : Material2MZ.VOLUME_UP);
            icon.setIconSize(20);
            Platform.runLater(() -> muteBtn.setGraphic(icon));
        }
    }

    /**
     * Adds content in a fixed order: FAQ panes, then the optional video header and grid, then a
     * separator and the question form. The separator and form are always added, even when there
     * are no FAQs.
     */
    private void buildExpandableContent(VBox section, boolean includeAdditionalVideos) {
        List<HelpTopic.FaqItem> faqs = topic.getFaqItems();
        if (faqs != null && !faqs.isEmpty()) {
            for (HelpTopic.FaqItem faq : faqs) {
                TextFlow answerFlow = new TextFlow(new Text(faq.getAnswer()));
                answerFlow.setPadding(new Insets(5, 10, 10, 10));

                TitledPane tp = new TitledPane(faq.getQuestion(), answerFlow);
                // Every answer starts collapsed; each TitledPane expands on its own.
                tp.setExpanded(false);
                tp.setAnimated(true);
                section.getChildren().add(tp);
            }
        }
        if (includeAdditionalVideos) {
            List<HelpTopic.VideoInfo> additionalVideos = topic.getAdditionalVideos();
            if (additionalVideos != null && !additionalVideos.isEmpty()) {
                Label videosHeader = new Label("More Videos");
                videosHeader.getStyleClass().addAll("title-4");
                videosHeader.setPadding(new Insets(10, 0, 0, 0));
                section.getChildren().add(videosHeader);

                // Cards have a preferred width of 190, so the FlowPane wraps them into rows as
                // wide as the scroll pane allows.
                FlowPane videoGrid = new FlowPane(10, 10);
                videoGrid.setPadding(new Insets(5, 0, 0, 0));

                for (HelpTopic.VideoInfo video : additionalVideos) {
                    VBox videoCard = buildVideoCard(video);
                    videoGrid.getChildren().add(videoCard);
                }

                section.getChildren().add(videoGrid);
            }
        }
        section.getChildren().add(new Separator());

        // Question-asking form
        VBox questionForm = buildQuestionForm();
        section.getChildren().add(questionForm);
    }

    private VBox buildVideoCard(HelpTopic.VideoInfo video) {
        VBox card = new VBox(5);
        card.setPrefWidth(190);
        card.setStyle("-fx-background-color: -color-bg-subtle; -fx-background-radius: 6; -fx-padding: 8;");
        
        Label icon = new Label("", AppUtils.createFontIcon(Material2AL.LIVE_TV));
        icon.setStyle("-fx-font-size: 28;");

        Hyperlink titleLink = new Hyperlink(video.getTitle() != null ? video.getTitle() : "Video");
        titleLink.setWrapText(true);
        titleLink.setOnAction(e -> openAdditionalVideo(video));

        card.getChildren().addAll(icon, titleLink);
        return card;
    }

    /**
     * Swaps the shared view to another video. When the video has no cached copy and no URL,
     * nothing changes and the current video keeps playing, because stopCurrentMedia is called only
     * inside the two branches.
     */
    private void openAdditionalVideo(HelpTopic.VideoInfo video) {
        // Example: topic id "editor" and title "Quick Start #2" become "editor-quick_start__2",
        // because the space and '#' each turn into '_' and the result is lowercased.
        String videoId = topic.getTopicId() + "-" + sanitize(video.getTitle());

        if (videoCacheService.isVideoCached(videoId)) {
            // The old player is stopped and disposed before being replaced, so two videos never
            // play at once.
            stopCurrentMedia();
            File cachedFile = videoCacheService.getCachedVideoFile(videoId);
            Media media = new Media(cachedFile.toURI().toASCIIString());
            mediaPlayer = new MediaPlayer(media);
            if (cachedPlayerView != null) {
                cachedPlayerView.setMediaPlayer(mediaPlayer);
            }
            setupMediaPlayer(mediaPlayer);
        } else if (video.getVideoUrl() != null && !video.getVideoUrl().isEmpty()) {
            stopCurrentMedia();
            Media media = new Media(video.getVideoUrl());
            mediaPlayer = new MediaPlayer(media);
            if (cachedPlayerView != null) {
                cachedPlayerView.setMediaPlayer(mediaPlayer);
            }
            // The stream plays at once while a copy is cached under the same id, so the next click
            // takes the cached branch.
            videoCacheService.downloadInBackground(video.getVideoUrl(), videoId);
            setupMediaPlayer(mediaPlayer);
        }
    }

    private VBox buildQuestionForm() {
        VBox form = new VBox(10);

        Label header = new Label("Have a question not listed?");
        header.getStyleClass().addAll("title-4");
        String prefillEmail = "";
        // Prefills the email from user preferences; any failure or a null value leaves the field
        // empty.
        try { String e = com.cyverel.ApplicationController.getInstance().getUserPreferences().getEmail(); if (e != null) prefillEmail = e; } catch (Exception ignored) {}
        TextField emailField = new TextField(prefillEmail);
        emailField.setPromptText("Your email address");
        emailField.setMaxWidth(Double.MAX_VALUE);
        TextArea questionArea = new TextArea();
        questionArea.setPromptText("Type your question here...");
        questionArea.setPrefRowCount(3);
        questionArea.setWrapText(true);
        questionArea.setMaxWidth(Double.MAX_VALUE);
        Label contextLabel = new Label("Regarding: " + (topic.getTitle() != null ? topic.getTitle() : topic.getTopicId()));
        contextLabel.getStyleClass().add("text-muted");
        Label statusLabel = new Label();
        statusLabel.setWrapText(true);
        Button submitBtn = new Button("Submit Question");
        submitBtn.getStyleClass().addAll("accent");

        submitBtn.setOnAction(e -> {
            String email = emailField.getText() != null ? emailField.getText().trim() : "";
            String question = questionArea.getText() != null ? questionArea.getText().trim() : "";

            // Checks only the trimmed input for emptiness and an '@'. For example, "  a@b " passes
            // as "a@b", while "user" is rejected.
            if (email.isEmpty() || !email.contains("@")) {
                statusLabel.setText("Please enter a valid email address.");
                statusLabel.getStyleClass().setAll("danger");
                return;
            }
            if (question.isEmpty()) {
                statusLabel.setText("Please enter your question.");
                statusLabel.getStyleClass().setAll("danger");
                return;
            }

            // The button stays disabled until the background call reports back, which blocks a
            // second submission while one is in flight.
            submitBtn.setDisable(true);
            statusLabel.setText("Submitting...");
            statusLabel.getStyleClass().setAll("text-muted");

            Thread submitThread = new Thread(() -> {
                try {
                    SupportTicketClient client = new SupportTicketClient();
                    String name = com.cyverel.ApplicationController.getInstance().getUserPreferences().getUsername();
                    String appVersion = AppUtils.getFormattedCompileTime();
                    // Combines os.name and os.version with a space, for example "Linux 6.1".
                    String platform = System.getProperty("os.name") + " " + System.getProperty("os.version");
                    client.sendHelpQuestion(name != null ? name : "", email, question, topic.getTopicId(), appVersion, platform);

                    Platform.runLater(() -> {
                        // Only the question is cleared on success; the email stays for a follow-up
                        // question.
                        statusLabel.setText("Question submitted! We'll get back to you soon.");
                        statusLabel.getStyleClass().setAll("success");
                        questionArea.clear();
                        submitBtn.setDisable(false);
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        statusLabel.setText("Could not submit. Please try again.");
                        statusLabel.getStyleClass().setAll("danger");
                        submitBtn.setDisable(false);
                    });
                }
            }, "HelpQuestionSubmit");
            submitThread.setDaemon(true);
            submitThread.start();
        });

        form.getChildren().addAll(header, emailField, questionArea, contextLabel, submitBtn, statusLabel);
        return form;
    }
    /**
     * Must be called before closing: it creates the window that closeWithAnimation closes.
     */
    public void showModal(Window parent) {
        window = new Stage();
        AppUtils.addIcons(window);
        window.initModality(Modality.WINDOW_MODAL);
        window.initOwner(parent);
        window.setTitle(topic.getTitle() != null ? topic.getTitle() : "Help");

        // Width 1000 gives modalWidth 750, contentWidth 710 and video height 710 × 9/16 = 399.375.
        // Adding 130 for the chrome gives an ideal 529.375, which is capped at 90% of the parent
        // height (720 for a height of 800).
        double modalWidth = parent.getWidth() * PARENT_WIDTH_RATIO;
        double contentWidth = modalWidth - 40; // padding (20px each side)
        double videoHeight = contentWidth * 9.0 / 16.0;
        // Narrow parents hit the floor: width 300 gives 225 − 40 = 185, and 185 × 9/16 ≈ 104 is
        // raised to 200.
        videoHeight = Math.max(videoHeight, MIN_VIDEO_HEIGHT);
        double chromeHeight = 130;
        double idealHeight = videoHeight + chromeHeight;
        double modalHeight = Math.min(idealHeight, parent.getHeight() * 0.90);

        Scene scene = new Scene(this, modalWidth, modalHeight);
        AppUtils.applyAppStyles(scene);
        window.setScene(scene);

        // The default close is consumed so that both the title-bar close and the "Enough" button
        // go through the same animated path.
        window.setOnCloseRequest(e -> {
            e.consume();
            closeWithAnimation();
        });

        window.show();
    }

    private void closeWithAnimation() {
        // Sets the flag before anything else, so a background load finishing now is discarded.
        closed = true;
        stopCurrentMedia();

        WritableImage snapshot = null;

        javafx.scene.layout.StackPane parentStack = null;

        javafx.geometry.Bounds buttonBounds = null;

        // 680 is used as the flyaway width when no window exists.
        double windowWidth = window != null ? window.getWidth() : 680;

        try {
            if (helpButtonAnchor != null && helpButtonAnchor.getScene() != null) {
                // Take pixel snapshot of the modal content
                SnapshotParameters params = new SnapshotParameters();
                // The snapshot is scaled by the screen's output scale so it stays sharp on
                // high-DPI displays. fitWidth below brings it back to the window's logical width.
                double scale = javafx.stage.Screen.getPrimary().getOutputScaleX();
                params.setTransform(javafx.scene.transform.Transform.scale(scale, scale));
                snapshot = container.snapshot(params, null);

                // Nearest enclosing StackPane of the help button
                Node parent = helpButtonAnchor.getParent();
                while (parent != null && !(parent instanceof StackPane))
                    parent = parent.getParent();
                if (parent instanceof StackPane)
                    parentStack = (StackPane) parent;

                // Button's position in scene coordinates
                buttonBounds = helpButtonAnchor.localToScene(helpButtonAnchor.getBoundsInLocal());
            }
        } catch (Exception ignored) {
        }

        // The real window closes at once; only the image copy animates inside the owner's scene.
        window.close();
        if (snapshot != null && parentStack != null && buttonBounds != null) {
            ImageView flyaway = new ImageView(snapshot);
            flyaway.setPreserveRatio(true);
            flyaway.setFitWidth(windowWidth);
            flyaway.setMouseTransparent(true);

            final javafx.scene.layout.StackPane stack = parentStack;
            stack.getChildren().add(flyaway);

            // Target position: center of the help button, in stack-local coords
            // A centered StackPane child's translateX/Y are relative to center
            // So offset from center = buttonCenter - stackCenter
            double targetX = buttonBounds.getCenterX() - stack.getWidth() / 2.0;
            double targetY = buttonBounds.getCenterY() - stack.getHeight() / 2.0;

            ScaleTransition scale = new ScaleTransition(Duration.millis(400), flyaway);
            scale.setToX(0.05);
            scale.setToY(0.05);
            scale.setInterpolator(javafx.animation.Interpolator.EASE_IN);

            TranslateTransition translate = new TranslateTransition(Duration.millis(400), flyaway);
            translate.setToX(targetX);
            translate.setToY(targetY);
            translate.setInterpolator(javafx.animation.Interpolator.EASE_IN);

            // The fade starts after a 200 ms delay and runs 200 ms, so it ends together with the
            // 400 ms shrink and move.
            FadeTransition fade = new FadeTransition(Duration.millis(200), flyaway);
            fade.setDelay(Duration.millis(200));
            fade.setFromValue(1.0);
            fade.setToValue(0.0);

            ParallelTransition parallel = new ParallelTransition(scale, translate, fade);
            // The image is removed from the stack once finished, so it does not remain as an
            // invisible mouse-transparent child.
            parallel.setOnFinished(e -> stack.getChildren().remove(flyaway));
            parallel.play();
        }
    }

    private void stopCurrentMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // dispose releases the player's media resources. Nulling the field turns the play,
            // seek and mute handlers into no-ops until a new player is set.
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
    }

    private String sanitize(String name) {
        if (name == null) return "video";
        // Every character outside letters, digits, '.', '_' and '-' becomes '_' before
        // lowercasing; a null title yields "video".
        return name.replaceAll("[^a-zA-Z0-9._-]", "_").toLowerCase();
    }

    /**
     * Public way to stop playback without the close animation. It also sets the flag that discards
     * a pending background load.
     */
    public void dispose() {
        closed = true;
        stopCurrentMedia();
    }
}
