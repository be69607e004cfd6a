package com.cyverel.components.flippad;

import com.cyverel.models.product.FlipPad;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

/**
 * The private "brain" of the VideoDisplay component.
 * It handles all frame-accurate media control and logic, keeping the 
 * VideoDisplay component itself clean.
 */
class VideoDisplayController {
	
	public static final List<String> VIDEO_EXTENSIONS = Arrays.asList(
		      ".mp4", ".avi", ".mkv", ".mov", ".wmv", ".flv", ".webm", ".vob", ".ogv", ".mpeg");
	
	/**
	 * Number of frames reserved at the end of a video so the final
	 * extractable frame is at least this far in from EOF.
	 */
	private static final int REQUIRED_FRAME_BUFFER = 52;
	
	/**
	 * Retry-on-load configuration: how many times a load is attempted and how
	 * long to wait between attempts.
	 */
	private static final int MAX_LOAD_ATTEMPTS = 10;
	private static final Duration LOAD_RETRY_DELAY = Duration.millis(400);
			
	/**
	 * Token identifying the CURRENT load session (one setVideo() + its retries).
	 * The first attempt of setVideo() creates a fresh token and clearVideo() resets it;
	 * async callbacks and pending retry timers from a PREVIOUS session see a different
	 * token and abandon themselves.
	 */
	private Object loadToken;
	
	// Core components
	private MediaPlayer mediaPlayer;
	private MediaView mediaView; 
	private double duration;
	
	// Listeners and Data
	private List<VideoDisplay.TimeListener> timeEventListeners = new ArrayList<>();
	private List<VideoDisplay.MediaLoadedListener> mediaLoadedListeners = new ArrayList<>();
	private List<VideoDisplay.OnPlayListener> playEventListeners = new ArrayList<>();
	private VideoDisplay.VideoMediaInfo videoMediaInfo;  
	private VideoDisplay videoDisplay;	// Reference to the UI component
	private File videoFile;  
	
	// --- Frame & Time State ---
	private Duration currentVirtualTime = Duration.ZERO;
	private Task<File> currentExtractionTask;  // Handles async frame extraction
	
	// --- Interaction State Flags ---
	private boolean isScrubbing = false;
	
	private boolean isChainActive = false;
	private double chainDeltaFrames = 0;
	private boolean isEndTimeMode = false;

    public VideoDisplayController(VideoDisplay videoDisplay, MediaView mediaView, Runnable onPauseAction) {
        this.videoDisplay = videoDisplay;
        this.mediaView = mediaView;
    }
    
    public void setMedia(File videoFile) {
        this.videoMediaInfo = null;    
        setVideo(videoFile, 0, null);
    }
  
    public void loadExistingVideo(File videoFile, double fps, int rot, FlipPad pad) {
      	this.videoMediaInfo = new VideoDisplay.VideoMediaInfo();
        this.videoMediaInfo.frameRate = fps;
        this.videoMediaInfo.rotateValue = rot;
        this.videoMediaInfo.videoPath = videoFile;
    	setVideo(videoFile, 0, pad);
    }  
    
    public File getVideoFile() {
    	return this.videoFile;
    }

    /**
     * One load attempt.
     *
     * <p>Checks that the file is readable, then creates the MediaPlayer. A sync
     * {@code MediaException} from creating the {@code Media}, or an async error
     * surfaced via {@code mediaPlayer.OnError} before the player became ready,
     * goes through the bounded retry in {@link #retryOrFailLoad}.</p>
     */
	private void setVideo(File videoFile, int attempt, FlipPad flipPad) {
		// The previous player is released and any running extraction is cancelled before a new one
		// is created, so two players never stay attached to the same view.
		dispose();
		// A fresh token is made only on the first attempt, so retries share their session's token
		// while a new setVideo call from outside invalidates every pending retry and callback of
		// the previous one.
		if(attempt == 0) loadToken = new Object();
		
		if (!isFileReady(videoFile)) { 
	            notifyLoadFailed(videoFile, VideoDisplay.MediaLoadedListener.ErrorCode.LOAD_ERROR);
	            return;
		    }
   
		this.videoFile = videoFile;
		// The token is captured now so the error handler and the retry timer can later tell
		// whether this session is still the live one.
		final Object attemptToken = loadToken;
		
		System.out.println(String.format("[VideoLoad] attempt %d/%d for %s",
                attempt + 1, MAX_LOAD_ATTEMPTS, videoFile.getName()));

		try {
            mediaPlayer = new MediaPlayer(new Media(videoFile.toURI().toASCIIString()));
        } catch (MediaException e) {
            // Sync open failed; retry or give up.
            System.out.println(String.format("[VideoLoad] sync MediaException on attempt %d: %s", attempt + 1, e.getMessage()));
            retryOrFailLoad(videoFile, attempt, flipPad, attemptToken);
            return;
		}
		         
        mediaPlayer.setMute(true);
        
        // Set once this attempt's player is ready, so later errors are not treated as open errors.
        boolean[] loadSucceeded = { false };

        mediaPlayer.setOnReady(() -> {
	            loadSucceeded[0] = true; // Engine confirmed valid.
	            System.out.println(String.format("[VideoLoad] succeeded on attempt %d for %s", attempt + 1, videoFile.getName()));
	            
	            duration = mediaPlayer.getTotalDuration().toSeconds();
            
	            Platform.runLater(() -> {
	                // --- Derive orientation / rotation / frame rate ---
	                if (videoMediaInfo == null) {
	                    videoMediaInfo = VideoDisplay.VideoMediaInfo.factory(flipPad, videoFile);	              
	                    videoMediaInfo.duration = (float) this.duration;
	                					
	                    // Determine Rotation (portrait/landscape normalization)
		                int w = mediaPlayer.getMedia().getWidth();
		        		int h = mediaPlayer.getMedia().getHeight();
		        	
		        		// A vertical video whose frames report landscape size, or the reverse,
		        		// gets a rotation of 90; otherwise a rotation of -1 becomes 0 and any
		        		// other known value is kept.
		        		if ((videoMediaInfo.isVertical && w > h) || (!videoMediaInfo.isVertical && h > w)) {
		        		    videoMediaInfo.rotateValue = 90;
		        		} else if (videoMediaInfo.rotateValue == -1) {
		        		    videoMediaInfo.rotateValue = 0; // Default to 0 if no metadata found
		        		}
	                }
	                
	                // Apply Bindings and reset state
	                videoDisplay.updateViewBindings(mediaPlayer, videoMediaInfo);
	                videoDisplay.showStaticFrame(null);
	                this.currentVirtualTime = Duration.ZERO;
	                // Showing frame zero makes sure an extracted still appears as soon as the
	                // media loads, since playback itself is never used.
	                extractAndShowFrame(Duration.ZERO, null);  
		           
	                // Notify all listeners that media is fully loaded.
		            notifyMediaLoaded();	
	            });
           
        });

        mediaPlayer.setOnError(() -> {
        	MediaException err = mediaPlayer.getError();
            String errMsg = (err != null) ? String.valueOf(err.getType()) + ": " + err.getMessage() : "(no detail)";
            // Marshal to the FX thread like the rest of the async handling (we retry / notify UI).
            Platform.runLater(() -> {
                // Once the player has reported ready, an error is reported as FORMAT_ERROR and
                // never retried, because retrying would rebuild a player that had already opened.
                if (loadSucceeded[0]) {
                   
                	// Media loaded, but a later decode/play error occurred. Never retry an already-loaded player;
                	// report a FORMAT_ERROR instead.
                	System.out.println(String.format("[VideoLoad] post-load playback error on attempt %d: %s", attempt + 1, errMsg));
                	mediaLoadedListeners.forEach(listener -> listener.mediaLoadFailed(videoFile, VideoDisplay.MediaLoadedListener.ErrorCode.FORMAT_ERROR));
                } else {
                	// Async OPEN error
                    System.out.println(String.format("[VideoLoad] async error on attempt %d: %s", attempt + 1, errMsg));
                    retryOrFailLoad(videoFile, attempt, flipPad, attemptToken);
                }
            });
        });
        
        mediaView.setMediaPlayer(mediaPlayer);        
        
    }

    /**
     * Shared failure path (sync MediaException + async OnError): retry after a
     * short delay, then give up and escalate to the UI via the FORMAT_ERROR listener.
     */
    private void retryOrFailLoad(File videoFile, int attempt, FlipPad flipPad, Object attemptToken) {
        // Retries are checked against the token twice, once here and once when the timer fires,
        // because clearVideo or a new load can happen during the 400 ms wait.
        if (attemptToken != loadToken) {
            System.out.println(String.format("[VideoLoad] abandoning stale attempt %d (newer load started)", attempt + 1));
            return; // A newer load superseded this one — don't touch it.
        }
        // With 10 attempts, the last retry is scheduled from attempt index 8; index 9 gives up, so
        // at most about 3.6 s is spent waiting between attempts.
        if (attempt + 1 < MAX_LOAD_ATTEMPTS) {
            System.out.println(String.format("[VideoLoad] scheduling retry in %dms (next: attempt %d/%d)", (long) LOAD_RETRY_DELAY.toMillis(), attempt + 2, MAX_LOAD_ATTEMPTS));
            PauseTransition retry = new PauseTransition(LOAD_RETRY_DELAY);
            retry.setOnFinished(e -> {
                if (attemptToken == loadToken) setVideo(videoFile, attempt + 1, flipPad);
            });
            retry.play();
        } else {
            System.out.println(String.format("[VideoLoad] giving up after %d attempts for %s", MAX_LOAD_ATTEMPTS, videoFile.getName()));
            notifyLoadFailed(videoFile, VideoDisplay.MediaLoadedListener.ErrorCode.FORMAT_ERROR);
        }
    }

    /** Notify listeners the load is abandoned — but only for the still-live session. */
    private void notifyLoadFailed(File videoFile, VideoDisplay.MediaLoadedListener.ErrorCode errorCode) {
        // The token is read when the failure is raised, not when it runs, so a failure queued
        // before a newer load began is dropped.
        final Object attemptToken = loadToken;
        Platform.runLater(() -> {
            if (attemptToken != loadToken) return; // A newer load already replaced this one.
            mediaLoadedListeners.forEach(listener -> listener.mediaLoadFailed(videoFile, errorCode));
        });
    }

    /**
     * Sets the seek mode to either end-time or frame-count-from-end.
     * When true, seek positions are clamped only against the true video duration.
     * When false (default), positions are clamped REQUIRED_FRAME_BUFFER frames from the end.
     */
    public void setSeekMode(boolean isEndTimeMode) {
    	this.isEndTimeMode = isEndTimeMode;
    }
    
    
    // =================================================================================
    // 4. CLEANUP
    // =================================================================================
    
    /**
     * Disposes of the media player and cancels any running tasks.
     * NOTE: This does not reset the controller's state; use clearVideo() for that.
     */
	public void dispose() {
		if (mediaPlayer != null) {		
			mediaPlayer.dispose();
		}
		if(currentExtractionTask != null)
		{
			currentExtractionTask.cancel();
		}	
	}
	
	/**
	 * Stops and releases the current video and resets all state variables.
	 */
	public void clearVideo() {
		// Invalidate any in-flight / pending open-retry so it can't touch the UI.
		loadToken = null;
	    if (mediaPlayer != null) {	
    
	    	mediaPlayer.stop();
	        mediaPlayer.dispose();
	        mediaPlayer = null;
	    }
	    
	    if(currentExtractionTask != null)
		{
	    	currentExtractionTask.cancel();
	    	currentExtractionTask = null;
		}
	    
	    // Reset MediaView
	    mediaView.setMediaPlayer(null);
	    
	    // Reset all state variables
	    videoFile = null;
	    videoMediaInfo = null;
	    duration = 0.0;
	    currentVirtualTime = Duration.ZERO;
	}

	// =================================================================================
    // 1. CORE ARCHITECTURAL HELPERS
    // =================================================================================

    /**
     * Clamps a target time based on the current mode.
     * <p>
     * By default, positions are clamped {@value #REQUIRED_FRAME_BUFFER} frames
     * from the end so that frame extraction always has room to grab a real frame.
     */
    private Duration clampTime(Duration target) {
        // Before a player has reported ready, duration is 0, so every seek goes to zero.
        if (duration <= 0) {
            return Duration.ZERO;
        }
        if (target.lessThan(Duration.ZERO)) {
            return Duration.ZERO;
        }

        Duration maxTime;
        if (isEndTimeMode) {
            maxTime = Duration.seconds(duration);
        } else {
            // Default: back off REQUIRED_FRAME_BUFFER frames from the end
            double fps = (videoMediaInfo != null && videoMediaInfo.frameRate > 0)
                ? videoMediaInfo.frameRate : 30.0;
            // Example: at 30 fps the buffer is 52 / 30 ≈ 1.73 s, so for a 10 s video the latest
            // reachable time is about 8.27 s.
            double secondsBuffer = REQUIRED_FRAME_BUFFER / fps;
            maxTime = Duration.seconds(duration - secondsBuffer);
        }
        
        // For videos shorter than the buffer, the upper limit would be negative; it is pinned to
        // zero so every target clamps to the start.
        if (maxTime.lessThan(Duration.ZERO)) {
            maxTime = Duration.ZERO;
        }
        
        if (target.greaterThan(maxTime)) {
            return maxTime;
        }
        return target;
    }

    /**
     * THE CHAIN REACTION: Kicks off the self-clocking timeline accumulation loop.
     */
    public void beginChainReaction(double deltaFrames) {
        // Repeated begin calls are ignored while a chain runs, so only one extraction loop exists
        // at a time.
        if (isChainActive) return;
        isChainActive = true;
        chainDeltaFrames = deltaFrames;
        processChainLink();
    }

    public void stopChainReaction() {
        isChainActive = false;
        chainDeltaFrames = 0.0;
    }

    /**
     * THE SINGLE STEP: Moves the timeline by the given number of frames and shows that frame.
     */
    public void singleStep(int direction) {
    	calculateAndExtract(direction, null);
    }

    /**
     * The Core Loop: each step is queued only after the previous frame extraction succeeded.
     */
    private void processChainLink() {
        if (!isChainActive) return;

        // The next step is queued only from the success callback, so the chain moves at the speed
        // of extraction; a failed or cancelled extraction ends the chain without clearing
        // isChainActive.
        calculateAndExtract(chainDeltaFrames, () -> {
            if (isChainActive) {
                // The previous frame was extracted and shown; queue the next one.
            	processChainLink();
            }
        });
    }

    private void calculateAndExtract(double deltaFrames, Runnable onSuccess) {
    	double fps = (videoMediaInfo != null && videoMediaInfo.frameRate > 0)
    	        ? videoMediaInfo.frameRate : 30.0;
        double secondsToAdd = deltaFrames / fps;
        
        Duration proposedTime = currentVirtualTime.add(Duration.seconds(secondsToAdd));
        Duration clampedTime = clampTime(proposedTime);
       
        // The virtual time moves before the frame is extracted, so fast repeated steps build on
        // each other even when earlier extractions are cancelled.
        currentVirtualTime = clampedTime;
        extractAndShowFrame(clampedTime, onSuccess);
    }

    // =================================================================================
    // 2. SLIDER SCRUBBING (Absolute Coordinate System)
    // =================================================================================

    public void beginSliderScrub() {
        isScrubbing = true;    
        stopChainReaction(); 
    }

    /**
     * Translates a percentage (0.0 to 1.0) into a precise timeline location.
     * Completely decoupled from the physical pixel width of the UI slider!
     */
    public void scrubToPercent(double percent) {
        // Scrub positions are ignored unless beginSliderScrub was called, which also stops any
        // running chain.
        if (!isScrubbing) return;
        
        percent = Math.max(0.0, Math.min(1.0, percent));
        Duration proposedTime = Duration.seconds(duration * percent);
        Duration clampedTime = clampTime(proposedTime);
        
        currentVirtualTime = clampedTime;
        extractAndShowFrame(clampedTime, null);
    }

    public void endSliderScrub() {
        isScrubbing = false;
        
        // Force a final sync so the display settles on the exact frame
        currentVirtualTime = clampTime(currentVirtualTime);
        extractAndShowFrame(currentVirtualTime, null);
    }

    // =================================================================================
    // 3. EXTRACTION PIPELINE & EXTRACTION (Mechanical)
    // =================================================================================

    /**
     * Kicks off an asynchronous background task to extract the frame via VideoUtils
     * and shows the result as a static frame on the VideoDisplay.
     */
    private void extractAndShowFrame(Duration targetTime, Runnable onSuccess) {
        // Only the newest request is kept; cancelling the older task keeps a stale frame from
        // replacing a newer one.
        if (currentExtractionTask != null && !currentExtractionTask.isDone()) {
            currentExtractionTask.cancel();
        }
        
        // Listeners are told the new time at once, before the frame is ready or even if extraction
        // fails.
        notifyTimeChanged(targetTime);
        
        currentExtractionTask = new Task<File>() {
            @Override
            protected File call() throws Exception {
                return VideoUtils.extractFrameAtTime(videoFile, targetTime, 0);
            }
            
            @Override
            protected void succeeded() {
                File frameFile = getValue();
                if (frameFile != null) {
                    Image img = new Image(frameFile.toURI().toString());
                    videoDisplay.showStaticFrame(img);
                } 
                // onSuccess runs even if no frame file came back, so a chain keeps going past a
                // null result.
                if (onSuccess != null) onSuccess.run();
            }

            @Override 
            protected void failed() { }
            
			@Override
			protected void cancelled() {
			}
        };
        
        // Each extraction runs on its own new thread; the results come back through Task callbacks
        // on the FX thread.
        new Thread(currentExtractionTask).start();
    }

    // =================================================================================
    // 4. UI PROVIDER & DRAG DROP
    // =================================================================================

    public boolean isSupportedVideoDrag(DragEvent event) {
        Dragboard db = event.getDragboard();
        return db.getFiles().stream().anyMatch(file ->
            VIDEO_EXTENSIONS.stream().anyMatch(ext -> file.getName().toLowerCase().endsWith(ext)));
    }

    public void handleDragOver(DragEvent event) {
        if (isSupportedVideoDrag(event)) {
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
        event.consume();
    }

    public void handleDragDropped(DragEvent event, Label dropLabel) {
       
    	Dragboard db = event.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
            // Only the first file with a video extension is loaded; the remaining files are
            // ignored.
            for (File file : db.getFiles()) {
                if (VIDEO_EXTENSIONS.stream().anyMatch(ext -> file.getName().toLowerCase().endsWith(ext))) {
                    setMedia(file);
                    dropLabel.setVisible(false);
                    success = true;
                    break;
                }
            }
        }
        event.setDropCompleted(success);
        event.consume();
        
    }

   
    // =================================================================================
    // 5. BASIC PLAYBACK CONTROLS
    // =================================================================================

    // --- Helpers ---
    private void notifyTimeChanged(Duration time) {
    	timeEventListeners.forEach(l -> l.timeChanged(time));
    }
    
  
    private void notifyMediaLoaded() {
    	mediaLoadedListeners.forEach(listener -> listener.mediaLoaded(videoMediaInfo));
    }


    // --- Getters and Listener Management ---
    public double getDuration() { return duration; }
    public Duration getCurrentTime() { return currentVirtualTime; }
    public void addMediaLoadedListener(VideoDisplay.MediaLoadedListener listener) { mediaLoadedListeners.add(listener); }
    public void removeMediaLoadedListener(VideoDisplay.MediaLoadedListener listener) { mediaLoadedListeners.remove(listener); }
    public void addTimeListener(VideoDisplay.TimeListener listener) { timeEventListeners.add(listener); }
    public void removeTimeListener(VideoDisplay.TimeListener listener) { timeEventListeners.remove(listener); }
    public void addPlayEventListener(VideoDisplay.OnPlayListener listener) { playEventListeners.add(listener); }
    public void removePlayEventListener(VideoDisplay.OnPlayListener listener) { playEventListeners.remove(listener); }

    // --- Basic Controls ---
    public boolean togglePlay() { return false; } // Playback is not supported; navigation is frame-by-frame.
    public boolean isPlaying() { return false; }
    /**
     * This throws if no player exists, for example after clearVideo.
     */
    public void pauseVideo() { mediaPlayer.pause(); }
    
    public void seekToSecond(double time) {
		this.currentVirtualTime = clampTime(Duration.seconds(time));
        extractAndShowFrame(currentVirtualTime, null);
    	
    }
    
    public void seekByPercent(double percent) {
    	// scrubToPercent does nothing unless a scrub is active, so one is marked active here and
    	// endSliderScrub then settles on the requested time.
    	isScrubbing = true;
    	scrubToPercent(percent);
    	endSliderScrub();
    }

    /**
     * Seconds are turned into frames with the known frame rate, or 30 if none is known, and
     * calculateAndExtract divides by the same rate again; a frame rate of 0 falls back to 30 there
     * instead.
     */
    public void fastForwardVideo(double s) { calculateAndExtract(s * (videoMediaInfo != null ? videoMediaInfo.frameRate : 30.0), null); }
    public void rewindVideo(double s) { calculateAndExtract(-s * (videoMediaInfo != null ? videoMediaInfo.frameRate : 30.0), null); }
    
    public void stepBackFrame() { singleStep(-1); }
    public void stepForwardFrame() { singleStep(1); }
	  
	/**
     * Verifies the file is physically present and can be opened.
     * Checked at the start of every setVideo() attempt.
     */
    private boolean isFileReady(File f) {
        // Tries 10 times to see if the file becomes accessible
        for (int i = 0; i < 10; i++) {
            // An empty file or a file that is not readable is checked again straight away without
            // sleeping; only a failed open or read waits 50 ms, so this check blocks for at most
            // about 0.5 s.
            if (f.exists() && f.canRead() && f.length() > 0) {
                try (FileInputStream in = new FileInputStream(f)) {
                    // Reading one byte shows that the file can really be opened, not only that it
                    // exists.
                    in.read(); // Attempt to read the first byte to verify file lock is gone
                    return true; 
                } catch (IOException ex) {
                    try { Thread.sleep(50); } catch (InterruptedException ignored) {} 
                }
            }
        }
        return false; 
    }

}
