/*
 * Tracks a processed count against a total and mirrors the fraction onto a JavaFX progress
 * indicator. The first bytesProcessed or setProgress call lazily starts a single-thread scheduler
 * that computes the fraction every 50 ms and posts it to the FX thread. done stops the scheduler
 * and posts one last update. The counts are volatile because worker threads write them while the
 * scheduler thread reads them.
 */
package com.cyverel.utils;

import com.cyverel.components.TextProgressBar;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;

public class ProgressTracker {

	private static final int UPDATE_INTERVAL_MS = 50;

	private volatile long total;
	private volatile long processed;

	private final ProgressIndicator progressBar;
	private boolean autoUpdateText = false;

	private ScheduledExecutorService scheduler;
	private Runnable updateProgressTask;

	private boolean started = false;

	private String progressTextSuffix = null;
	private boolean useFileAttributesForLabels = false;

	public ProgressTracker(long total) {
		this.total = total;
		this.progressBar = new ProgressBar();
	}

	public ProgressTracker(long total, ProgressIndicator progressBar, boolean autoUpdateText) {
		this.total = total;
		if (progressBar == null) {
			this.progressBar = new ProgressBar();
		} else {
			this.progressBar = progressBar;
		}
		// Text labels are written only when the indicator is a TextProgressBar, whatever the
		// caller asked for.
		this.autoUpdateText = autoUpdateText && this.progressBar instanceof TextProgressBar;
	}

	private void init() {
		processed = 0;
		updateSuffix(); // ensures progressTextSuffix is set
		updateProgressTask = this::updateUI;
		scheduler = Executors.newScheduledThreadPool(1);
		scheduler.scheduleAtFixedRate(updateProgressTask, 0, UPDATE_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	private void updateUI() {
		// A zero total shows 0, and overshoot is clamped, e.g. 150 of 100 displays as 1.0.
		double progress = (total == 0) ? 0 : (double) processed / total;
		if (progress > 1.0) {
			progress = 1.0;
		}
		final double finalProgress = progress;

		Platform.runLater(() -> {
			progressBar.setProgress(finalProgress);
			if (autoUpdateText && progressBar instanceof TextProgressBar textProgressBar) {
				// processed is read again when the FX task runs, so the label can be slightly
				// ahead of the bar's fraction.
				textProgressBar.setProgressText(formatProgress(processed) + progressTextSuffix);
			}
			progressBar.requestLayout();
		});
	}

	public void setTotal(long total) {
		this.total = total;
		updateSuffix(); // recalculate suffix when total changes
	}

	public void useFileAttributesForLabels(boolean useFileAttributes) {
		this.useFileAttributesForLabels = useFileAttributes;
		updateSuffix(); // refresh suffix after format change
	}

	private void updateSuffix() {
		// With file attributes on, a total of 2048 gives " of 2.0 KB"; with them off it gives " of
		// 2048".
		progressTextSuffix = " of " + formatProgress(total);
	}

	public synchronized void bytesProcessed(long bytes) {
		checkStarted();
		processed += bytes;
	}

	public synchronized void setProgress(long progress) {
		checkStarted();
		processed = progress;
	}

	public synchronized long getProcessed() {
		return processed;
	}

	/**
	 * Because start-up is lazy, the scheduler is created and processed is reset to 0 only on the
	 * first progress call.
	 */
	private void checkStarted() {
		if (!started) {
			init();
			started = true;
		}
	}

	private String formatProgress(long size) {
		if (!useFileAttributesForLabels) {
			return String.valueOf(size);
		}
		final long KB = 1024;
		final long MB = KB * 1024;
		final long GB = MB * 1024;

		if (size < KB) {
			return size + " B";
		} else if (size < MB) {
			return String.format("%.1f KB", size / (double) KB);
		} else if (size < GB) {
			return String.format("%.1f MB", size / (double) MB);
		} else {
			return String.format("%.2f GB", size / (double) GB);
		}
	}

	public synchronized void done() {
		if (scheduler != null && !scheduler.isShutdown()) {
			// shutdownNow stops further ticks, and the direct updateUI call then posts the final
			// value, even if tracking never started.
			scheduler.shutdownNow();
		}
		updateUI(); // final UI update on JavaFX thread
	}

	public ProgressIndicator getProgressBar() {
		return progressBar;
	}

}
