package com.cyverel.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.AppenderBase;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Logback appender that forwards reconstructed Java stack traces to
 * {@link Telemetry#reportErrorFromLog}.
 *
 * Two emission paths:
 *
 *   1. Primary (structured):
 *      When the logging call passes a Throwable (SLF4J's
 *      `log.error("msg", e)` pattern), Logback populates
 *      ILoggingEvent.getThrowableProxy(). We walk the proxy directly
 *      and emit exception class, message, full trace and top frame
 *      immediately. All paths go through Telemetry.reportErrorFromLog,
 *      so dedupe and scrubbing are shared. Because Logback already
 *      knows where the trace ends, this path doesn't need inactivity
 *      timers.
 *
 *   2. Fallback (text-scan):
 *      When the caller logged a WARN+ message string without a Throwable,
 *      Logback has no proxy to hand us — the trace is just more lines of
 *      text. We reconstruct the trace from lines: header
 *      (class colon message), frames (leading whitespace + "at "),
 *      "... N more", and suppressed / caused-by blocks, all keyed
 *      by thread. A flooding exception becomes a single row per dedupe
 *      window because Telemetry.reportErrorFromLog dedupes on
 *      (exClass, topFrame).
 */
public class TelemetryLogAppender extends AppenderBase<ILoggingEvent> {

    /**
     * The inactivity sweep runs every 500 ms, so a trace with no closing line is emitted roughly
     * 750 to 1250 ms after its last line.
     */
    private static final long FLUSH_INTERVAL_MS = 500;
    private static final long INACTIVITY_THRESHOLD_MS = 750;
    /**
     * Applies to both paths: frames per throwable level in appendProxy and total lines per builder
     * in the text scan.
     */
    private static final int MAX_TRACE_LINES = 200;

    // Precompiled once — Matcher allocation still happens per call but this
    // at least avoids pattern compilation on the hot path.
    private static final Pattern HEADER_RE = Pattern.compile(
            "^((?:[\\w$]+\\.)+[\\w$]+(?:Exception|Error|Throwable))(?::\\s*(.*))?$");
    /**
     * Frames need leading whitespace, so an unindented "at" line ends the current trace instead of
     * extending it.
     */
    private static final Pattern FRAME_RE = Pattern.compile("^\\s+at\\s+.+$");
    private static final Pattern MORE_RE = Pattern.compile("^\\s+\\.\\.\\.\\s+\\d+\\s+more\\s*$");
    private static final Pattern SUPPRESSED_RE = Pattern.compile("^\\s+Suppressed:\\s+.+$");
    private static final Pattern CAUSED_BY_RE = Pattern.compile(
            "^Caused by:\\s+((?:[\\w$]+\\.)+[\\w$]+(?:Exception|Error|Throwable))(?::\\s*(.*))?$");

    /**
     * Keyed by thread name, so interleaved traces from different threads are built separately;
     * threads sharing a name would share a builder.
     */
    private final Map<String, Builder> builders = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduler;

    @Override
    public void start() {
        // Daemon so the sweeper never holds the JVM open.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "telemetry-flush");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        scheduler.scheduleWithFixedDelay(this::sweepInactive,
                FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        // Flush any in-progress traces on JVM shutdown. Work is cheap on
        // the happy path (empty map → no-op).
        Runtime.getRuntime().addShutdownHook(new Thread(this::flushAll, "telemetry-shutdown-flush"));
        super.start();
    }

    @Override
    public void stop() {
        try {
            if (scheduler != null) scheduler.shutdownNow();
        } catch (Throwable ignored) {}
        // Emits any traces still being built so they are not lost when the appender stops.
        flushAll();
        super.stop();
    }

    @Override
    protected void append(ILoggingEvent event) {
        try {
            // Zero-cost when telemetry is off (dev mode, opt-out). Short
            // circuit before doing any parsing work.
            if (!Telemetry.isEnabled()) return;

            // PRIMARY PATH: caller passed a Throwable to SLF4J /
            // Logback. The proxy has fully-structured class + message +
            // stack already; emit directly without text-parsing.
            IThrowableProxy tp = event.getThrowableProxy();
            if (tp != null) {
                emitFromProxy(tp, event.getThreadName());
                return;
            }

            // FALLBACK: text-scan path for WARN+ log messages without an
            // attached throwable. Reconstructs trace from lines.
            int lvl = event.getLevel().toInt();
            // Messages below WARN are never scanned, so a trace logged as INFO text is not
            // reported.
            if (lvl < Level.WARN_INT) return;

            String line = event.getFormattedMessage();
            if (line == null || line.isEmpty()) return;

            String thread = event.getThreadName();
            processLine(thread, line);
        } catch (Throwable ignored) {
            // Never let the appender throw into the logging framework —
            // that would mask the original log record and possibly cause
            // recursive logging.
        }
    }

    /**
     * Emit a structured telemetry row directly from a Logback
     * IThrowableProxy. Preserves full cause chain via
     * appendProxy's recursion so nested causes are visible in the
     * stack_trace field.
     */
    private void emitFromProxy(IThrowableProxy tp, String threadName) {
        StringBuilder trace = new StringBuilder(512);
        appendProxy(trace, tp, /*isCause*/ false);
        String topFrame = "";
        // An empty frame array yields an empty top frame, which Telemetry uses as is in the dedupe
        // key.
        if (tp.getStackTraceElementProxyArray() != null
                && tp.getStackTraceElementProxyArray().length > 0) {
            topFrame = tp.getStackTraceElementProxyArray()[0].getSTEAsString();
        }
        Telemetry.reportErrorFromLog(
                tp.getClassName(),
                tp.getMessage(),
                trace.toString(),
                topFrame,
                threadName,
                "logger-throwable");
    }

    /**
     * Recursive walker — lays the trace out like a printed Java stack
     * trace, including "Caused by: ...". Truncates each level at
     * MAX_TRACE_LINES frames to match the fallback path's cap.
     */
    private void appendProxy(StringBuilder sb, IThrowableProxy tp, boolean isCause) {
        if (sb.length() > 0) sb.append('\n');
        if (isCause) sb.append("Caused by: ");
        sb.append(tp.getClassName());
        if (tp.getMessage() != null) sb.append(": ").append(tp.getMessage());

        StackTraceElementProxy[] frames = tp.getStackTraceElementProxyArray();
        if (frames != null) {
            int limit = Math.min(frames.length, MAX_TRACE_LINES);
            for (int i = 0; i < limit; i++) {
                sb.append("\n\tat ").append(frames[i].getSTEAsString());
            }
            if (frames.length > limit) {
                sb.append("\n\t... ").append(frames.length - limit).append(" more");
            }
        }

        IThrowableProxy cause = tp.getCause();
        if (cause != null) {
            // One level per cause; the depth is limited only by the cause chain's length.
            appendProxy(sb, cause, /*isCause*/ true);
        }
    }

    private void processLine(String thread, String line) {
        Builder b = builders.get(thread);

        // Header line: starts a new trace for this thread.
        Matcher header = HEADER_RE.matcher(line);
        if (header.matches()) {
            // A new header while another builder is in-flight means the
            // previous trace ended. Flush the old one, start a new.
            if (b != null) flushBuilder(b);
            b = new Builder(thread, header.group(1), header.group(2));
            b.appendLine(line);
            builders.put(thread, b);
            return;
        }

        // No active builder and the line isn't a header — ignore.
        if (b == null) return;

        // Continuation patterns keep the trace alive.
        if (FRAME_RE.matcher(line).matches()
                || MORE_RE.matcher(line).matches()
                || SUPPRESSED_RE.matcher(line).matches()) {
            b.appendLine(line);
            // Capture the topmost frame for the dedupe fingerprint.
            if (b.topFrame == null && line.trim().startsWith("at ")) {
                b.topFrame = line.trim().substring(3);
            }
            return;
        }
        // A caused-by line extends the current trace, but its class does not replace the header's
        // class.
        Matcher causedBy = CAUSED_BY_RE.matcher(line);
        if (causedBy.matches()) {
            b.appendLine(line);
            return;
        }

        // Anything else means the trace ended (a new non-trace log line
        // arrived on the same thread). Flush synchronously.
        flushBuilder(b);
    }

    private void sweepInactive() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Builder>> it = builders.entrySet().iterator();
        while (it.hasNext()) {
            Builder b = it.next().getValue();
            // Builders are removed before emitting, so a trace is sent once even if the sweep and
            // a new line race.
            if (now - b.lastLineAtMs > INACTIVITY_THRESHOLD_MS) {
                it.remove();
                emitBuilder(b);
            }
        }
    }

    private void flushAll() {
        Iterator<Map.Entry<String, Builder>> it = builders.entrySet().iterator();
        while (it.hasNext()) {
            Builder b = it.next().getValue();
            it.remove();
            emitBuilder(b);
        }
    }

    private void flushBuilder(Builder b) {
        // Removes only if this exact builder is still mapped, so a newer trace already registered
        // for the thread is kept.
        builders.remove(b.threadName, b);
        emitBuilder(b);
    }

    private void emitBuilder(Builder b) {
        try {
            Telemetry.reportErrorFromLog(
                    b.exClass,
                    b.message,
                    b.trace.toString(),
                    b.topFrame == null ? "" : b.topFrame,
                    b.threadName,
                    "stderr-scan");
        } catch (Throwable ignored) {}
    }

    private static final class Builder {
        final String threadName;
        final String exClass;
        final String message;
        final StringBuilder trace = new StringBuilder(1024);
        String topFrame;
        int lines = 0;
        volatile long lastLineAtMs = System.currentTimeMillis();

        Builder(String threadName, String exClass, String message) {
            this.threadName = threadName;
            this.exClass = exClass;
            this.message = message;
        }

        void appendLine(String line) {
            // Line 200 onwards is dropped; exactly one truncation marker is added when the 201st
            // line arrives.
            if (lines < MAX_TRACE_LINES) {
                if (trace.length() > 0) trace.append('\n');
                trace.append(line);
            } else if (lines == MAX_TRACE_LINES) {
                trace.append("\n...<truncated>");
            }
            lines++;
            // Refreshed even for dropped lines, so a long trace stays alive while lines keep
            // coming.
            lastLineAtMs = System.currentTimeMillis();
        }
    }
}
