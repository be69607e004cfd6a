/*
 * Sets up process-wide logging once: JUL is reset and quieted, Logback is reset and given a
 * daily-rolling file appender and a telemetry appender on the root logger, and System.out and
 * System.err are replaced with streams that feed loggers named STDOUT and STDERR. Because
 * configLogging swaps the global console streams, output printed before it runs never reaches the
 * log file. In dev mode the console streams are teed, so output still reaches the terminal. The
 * file header reuses getVersionInfo, and getBuildDate, which takes a date from the class file's
 * last-modified time. zipLogs packs the log directory into a zip, optionally driving a progress
 * bar.
 */
package com.cyverel.utils;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.cyverel.Launcher;
import com.cyverel.io.LoggerOutputStream;
import com.cyverel.io.PersistenceHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;

import javafx.scene.control.ProgressBar;

import org.apache.commons.io.output.TeeOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputLogger {

	private static final Logger LOGGER = LoggerFactory.getLogger(OutputLogger.class);
	/**
	 * Set before any setup work, so later calls return at once even if the first call throws
	 * partway through.
	 */
	private static boolean isLoggingConfigured = false;

	public static void configLogging() {
		if (isLoggingConfigured) {
			return;
		}
		isLoggingConfigured = true;

		// Captured before redirection; the dev-mode tee below writes to these so console output
		// still reaches the terminal.
		PrintStream origOut = System.out;
		PrintStream origErr = System.err;

		// Reset default JUL handlers
		LogManager.getLogManager().reset();

		// Turns the font-parsing JUL loggers fully off; child loggers inherit OFF unless they set
		// a level of their own.
		java.util.logging.Logger.getLogger("org.apache.fontbox.ttf.CmapSubtable").setLevel(Level.OFF);
		java.util.logging.Logger.getLogger("org.apache.fontbox.ttf").setLevel(Level.OFF);
		java.util.logging.Logger.getLogger("org.apache.fontbox").setLevel(Level.OFF);

		// === Suppress Apache FOP verbose logs ===
		java.util.logging.Logger.getLogger("org.apache.fop").setLevel(Level.WARNING);
		java.util.logging.Logger.getLogger("org.apache.fop.apps.FOUserAgent").setLevel(Level.WARNING);
		// ========================================

		java.util.logging.Logger rootJul = java.util.logging.Logger.getLogger("");
		// The empty name is the JUL root, so every JUL logger without its own level now drops
		// events below WARNING.
		rootJul.setLevel(Level.WARNING);

		// The cast only holds when SLF4J is bound to Logback; with another binding it throws
		// ClassCastException.
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Drops appenders and levels from any earlier or file-based configuration, so only what is
		// built below stays active.
		context.reset(); // Clear previous config

		File logDir = PersistenceHandler.getLogDirectory();
		if (!logDir.exists()) {
			logDir.mkdirs();
		}

		// ------------------------------
		// File Appender: Daily log file
		// ------------------------------
		RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
		fileAppender.setContext(context);
		fileAppender.setFile(new File(logDir, "app.log").getAbsolutePath());
		fileAppender.setAppend(true);
		fileAppender.setImmediateFlush(true);  // Ensure every log is flushed immediately

		// Rolling Policy (Daily Rollover)
		TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
		rollingPolicy.setContext(context);
		// The policy takes its active file from the parent appender, so the link is made before
		// start() is called.
		rollingPolicy.setParent(fileAppender);
		rollingPolicy.setFileNamePattern(new File(logDir, "app.%d{yyyy-MM-dd}.log").getAbsolutePath());
		rollingPolicy.setMaxHistory(30); // Keep logs from last 30 days
		// Archives beyond the history limit are pruned when the policy starts, not only at the
		// next rollover; with the day-granular pattern above, each history period is one daily
		// file.
		rollingPolicy.setCleanHistoryOnStart(true);
		rollingPolicy.start();

		fileAppender.setRollingPolicy(rollingPolicy);

		// Layout and encoder
		PatternLayout layout = new PatternLayout();
		layout.setContext(context);
		layout.setPattern("%date %-5level %logger{36} - %msg%n");

		String userTzId = ZoneId.systemDefault().getId();
		// The text after the comma in %d is a time-zone id, so stamps print in the system zone
		// with a 12-hour clock and AM/PM marker, e.g. zone Europe/Paris yields %d{yyyy-MM-dd
		// hh:mm:ss a z, Europe/Paris}; the zone is fixed when this runs.
		String pattern12hLocalTz =
				"%d{yyyy-MM-dd hh:mm:ss a z, " + userTzId + "} %-5level %logger{36} - %msg%n";

		layout.setPattern(pattern12hLocalTz);
		// The header text is built once here, so its Log Started time is the configuration time,
		// not the time a later file is opened.
		layout.setFileHeader(buildHeaderString());
		// Every Logback component gets the context before start(), and they start in the order
		// layout, encoder, appender because each one wraps the previous one.
		layout.start();

		LayoutWrappingEncoder<ILoggingEvent> fileEncoder = new LayoutWrappingEncoder<>();
		fileEncoder.setContext(context);
		fileEncoder.setLayout(layout);
		fileEncoder.start();

		fileAppender.setEncoder(fileEncoder);
		fileAppender.start();

		// ------------------------------
		// Telemetry Log Appender
		// ------------------------------
		TelemetryLogAppender telemetryAppender = new TelemetryLogAppender();
		telemetryAppender.setContext(context);
		telemetryAppender.setName("TELEMETRY");
		telemetryAppender.start();

		ch.qos.logback.classic.Logger rootLogger = context.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
		rootLogger.addAppender(fileAppender);
		rootLogger.addAppender(telemetryAppender);
		// With the root at INFO, any logger that sets no level of its own drops DEBUG and TRACE
		// events before they reach either appender.
		rootLogger.setLevel(ch.qos.logback.classic.Level.INFO);

		// === Set FOP-specific loggers to WARN to suppress verbose INFO logs ===
		context.getLogger("org.apache.fop").setLevel(ch.qos.logback.classic.Level.WARN);
		context.getLogger("org.apache.fop.apps.FOUserAgent").setLevel(ch.qos.logback.classic.Level.WARN);
		// =============================================================================

		// -------------------------------
		// STDOUT/STDERR loggers
		// -------------------------------
		final org.slf4j.Logger STDOUT_LOG = org.slf4j.LoggerFactory.getLogger("STDOUT");
		final org.slf4j.Logger STDERR_LOG = org.slf4j.LoggerFactory.getLogger("STDERR");

		final ch.qos.logback.classic.Logger STDOUT_LOG_BACK = context.getLogger("STDOUT");
		final ch.qos.logback.classic.Logger STDERR_LOG_BACK = context.getLogger("STDERR");
		STDOUT_LOG_BACK.setLevel(ch.qos.logback.classic.Level.INFO);
		STDERR_LOG_BACK.setLevel(ch.qos.logback.classic.Level.ERROR);


		// Bytes written to the console go through these streams to the STDOUT and STDERR loggers
		// at INFO and ERROR, and from there to the root's file and telemetry appenders.
		OutputStream outStream = new LoggerOutputStream(STDOUT_LOG, ch.qos.logback.classic.Level.INFO, true);
		OutputStream errStream = new LoggerOutputStream(STDERR_LOG, ch.qos.logback.classic.Level.ERROR, true);

		// Redirect, also keeping the original streams in dev mode
		if (Launcher.IS_DEV_MODE) {
			// TeeOutputStream writes each byte to the original console first and then to the
			// logger stream; autoflush is on for both print streams.
			System.setOut(new PrintStream(new TeeOutputStream(origOut, outStream), true));
			System.setErr(new PrintStream(new TeeOutputStream(origErr, errStream), true));
		} else {
			// Outside dev mode, console output no longer reaches the terminal and appears only
			// through the loggers.
			System.setOut(new PrintStream(outStream, true));
			System.setErr(new PrintStream(errStream, true));
		}
	}

	/**
	 * Builds a structured header string for log files.
	 */
	private static String buildHeaderString() {
		StringBuilder sb = new StringBuilder();
		String nl = System.lineSeparator();

		// Use 12-hour format and detect system timezone
		ZoneId userZone = ZoneId.systemDefault();

		// Also passed to getBuildDate, so both header times use the same 12-hour, zone-named
		// format.
		DateTimeFormatter hdrFmt =
				DateTimeFormatter.ofPattern("MMM d, yyyy h:mm:ss a z").withZone(userZone);

		// These JavaFX Prism settings are read from system properties and show Not Set when they
		// are absent.
		String maxVram = System.getProperty("prism.maxvram", "Not Set");
		String targetVram = System.getProperty("prism.targetvram", "Not Set");

		sb.append("************************************************************").append(nl);
		sb.append(" Log Started: ")
				.append(hdrFmt.format(ZonedDateTime.now(userZone)))
				.append(nl);
		sb.append(" Version Info: ")
				.append(getVersionInfo())
				.append(nl);
		sb.append(" Build Date: ")
				.append(getBuildDate(Launcher.class, hdrFmt, userZone))
				.append(nl);

		sb.append("--------------------- System Info --------------------------").append(nl);
		sb.append(" OS: ")
				.append(System.getProperty("os.name"))
				.append(" v")
				.append(System.getProperty("os.version"))
				.append(nl);
		sb.append(" Java Runtime: ")
				.append(System.getProperty("java.runtime.name"))
				.append(" ")
				.append(System.getProperty("java.version"))
				.append(nl);
		sb.append(" Max Memory: ")
				.append(Runtime.getRuntime().maxMemory() / (1024 * 1024))
				.append(" MB")
				.append(nl);
		sb.append(" Prism Max VRAM: ")
				.append(maxVram)
				.append(nl);
		sb.append(" Prism Target VRAM: ")
				.append(targetVram)
				.append(nl);
		sb.append("************************************************************").append(nl).append(nl);

		return sb.toString();
	}

	/**
	 * Extracts version info from the build.properties file.
	 *
	 * @return Version string in the format:
	 *         "Version: ..., Built: ..., Commit: ..., Build#: ..."
	 */
	public static String getVersionInfo() {
		Properties props = new Properties();
		// The leading slash looks the file up at the classpath root; try-with-resources closes the
		// stream on every return path.
		try (InputStream in = OutputLogger.class.getResourceAsStream("/build.properties")) {
			if (in == null) {
				return "build.properties not found";
			}
			props.load(in);
			// Each missing key falls back to N/A on its own, so a partial file still yields the
			// full four-field string.
			String version = props.getProperty("version", "N/A");
			String timestamp = props.getProperty("timestamp", "N/A");
			String commitHash = props.getProperty("commitHash", "N/A");
			String buildNumber = props.getProperty("buildNumber", "N/A");
			return String.format(
					"Version: %s, Built: %s, Commit: %s, Build#: %s",
					version, timestamp, commitHash, buildNumber);
		} catch (Exception e) {
			// Any load failure gives this fixed text, so building the header is never stopped by
			// version info.
			return "Version info not available";
		}
	}

	/**
	 * Determines the build date of the given class.
	 */
	private static String getBuildDate(Class<?> cls, DateTimeFormatter fmt, ZoneId zone) {
		try {
			Date date = getCompileTime(cls);
			// Null means the class resource or its last-modified time was unavailable; exceptions
			// from opening the resource also end in N/A.
			if (date == null) {
				return "N/A";
			}
			Instant inst = Instant.ofEpochMilli(date.getTime());
			return fmt.format(inst.atZone(zone));
		} catch (Exception e) {
			return "N/A";
		}
	}

	/**
	 * Retrieves the compile-time (or last modified) date of the given class.
	 */
	static Date getCompileTime(Class<?> cls) throws IOException {
		// Bootstrap classes have a null loader, so the lookup falls back to the system class
		// loader.
		ClassLoader loader = cls.getClassLoader();
		// The binary name maps to a resource path, e.g. com.cyverel.Launcher becomes
		// com/cyverel/Launcher.class.
		String filename = cls.getName().replace('.', '/') + ".class";
		URL resource = loader != null ? loader.getResource(filename) : ClassLoader.getSystemResource(filename);

		if (resource == null) {
			return null;
		}

		URLConnection connection = resource.openConnection();
		long time = connection.getLastModified();
		// URLConnection reports 0 when the last-modified time is unknown; that case becomes null
		// rather than the epoch.
		return (time != 0L) ? new Date(time) : null;
	}

	public static File zipLogs() {
		// Writes to a fresh temp file and reports no progress.
		return zipLogs(FileUtils.createTempFile("logs", "zip"), null);
	}

	public static File zipLogs(File zipLocation, ProgressBar progressBar) {
		File logDir = PersistenceHandler.getLogDirectory();
		ProgressTracker tracker = null;
		if (progressBar != null) {
			// A tracker is built only when a bar is supplied, with its total taken from the log
			// directory's size; otherwise null is passed on.
			tracker = new ProgressTracker(FileUtils.calculateTotalSize(logDir), progressBar, false);
		}
		try {
			ZipUtils.zipDirectory(logDir, zipLocation, tracker, true);
			return zipLocation;
		} catch (IOException e) {
			// On failure the error is logged and null is returned, so callers must handle a null
			// file.
			LOGGER.error("Failed to zip logs.", e);
			return null;
		}
	}
}
