package com.cyverel.io;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * An {@link OutputStream} that redirects what it receives into SLF4J at a configurable level.
 *
 * <p>Output is line-buffered: each completed line becomes one log message.</p>
 *
 * <ul>
 *   <li>All interaction with this stream is {@code synchronized} for a consistent buffer state.</li>
 *   <li>Trailing whitespace is stripped before logging; leading indentation stays.</li>
 *   <li>Lines are split on both {@code \n} and {@code \r\n}; stray {@code \r} characters are dropped.</li>
 * </ul>
 */
public class LoggerOutputStream extends OutputStream {

    // ── Captured configuration ────────────────────────────────────────────────
    private final Logger logger;
    private final Level level;
    private final boolean autoFlushOnNewline;
    private final Charset charset;

    // Mutable runtime state
    private final StringBuilder buffer = new StringBuilder(256);

    /**
     * Convenience constructor: line-buffered output with UTF-8 decoding.
     *
     * @param logger SLF4J {@link Logger} to write to (non-null)
     * @param level  Desired level; determines which logger method is called (non-null)
     */
    public LoggerOutputStream(Logger logger, Level level) {
        this(logger, level, true, StandardCharsets.UTF_8);
    }

    /**
     * Constructor with explicit autoflush setting and default UTF-8 decoding.
     *
     * @param logger             SLF4J {@link Logger} to write to (non-null)
     * @param level              Desired level (non-null)
     * @param autoFlushOnNewline When true, array writes emit complete lines immediately (no
     *                           newline is forwarded). When false, array writes only buffer and
     *                           {@link #flush()} emits whatever is currently buffered.
     */
    public LoggerOutputStream(Logger logger, Level level, boolean autoFlushOnNewline) {
        this(logger, level, autoFlushOnNewline, StandardCharsets.UTF_8);
    }

    /**
     * Full constructor.
     *
     * @param logger             SLF4J {@link Logger} to write to (non-null)
     * @param level              Desired level (non-null)
     * @param autoFlushOnNewline When true, array writes emit complete lines immediately (no
     *                           newline is forwarded). When false, array writes only buffer and
     *                           {@link #flush()} emits whatever is currently buffered.
     * @param charset            Character set used to decode bytes to text (non-null)
     */
    public LoggerOutputStream(Logger logger,
                              Level level,
                              boolean autoFlushOnNewline,
                              Charset charset) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.level = Objects.requireNonNull(level, "level");
        this.autoFlushOnNewline = autoFlushOnNewline;
        this.charset = Objects.requireNonNull(charset, "charset");
    }

    // ── OutputStream contract ────────────────────────────────────────────────

    /**
     * Appends one byte to the current buffered line. Emits the buffered line when a newline is
     * encountered.
     *
     * <p>We ignore {@code \r} entirely to make CRLF/LF robust without any "pending CR" state.</p>
     *
     * @param b the byte to write (0–255)
     * @throws IOException on write failure
     */
    @Override
    public synchronized void write(int b) throws IOException {
        // Each byte is taken as one char, which is right only for ASCII; multi-byte UTF-8 sent one
        // byte at a time is not decoded with charset.
        char c = (char) (b & 0xFF);

        // Emit a line on '\n' (covers both \n and CRLF because CR is ignored).
        if (c == '\n') {
            // Single-byte writes always emit on '\n', whatever autoFlushOnNewline says.
            emitBuffer(/*isLineTerminator*/ true);
            return;
        }

        // Ignore any standalone '\r' to handle CRLF and CR uniformly.
        if (c == '\r') {
            return;
        }

        buffer.append(c);
    }

    /**
     * Appends a sub-range of {@code b} decoded using the configured {@link #charset}.
     *
     * <p>When {@link #autoFlushOnNewline} is set, the text is split on {@code \n} or
     * {@code \r\n} and each completed line is logged.</p>
     *
     * @param b   source bytes
     * @param off start offset
     * @param len count
     * @throws IOException              on write failure
     * @throws IndexOutOfBoundsException if {@code off+len} is out of range
     * @throws NullPointerException     if {@code b} is null
     */
    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException("b");
        }
        // off + len can overflow int for very large values and go negative, so it passes this
        // check; new String then throws.
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }

        // Decode this chunk to a String once.
        String s = new String(b, off, len, charset);
        if (s.isEmpty()) {
            return;
        }

        // With autoflush off, '\n' is kept in the buffer, so flush() logs several lines as one
        // multi-line message.
        if (autoFlushOnNewline && s.indexOf('\n') >= 0) {

            // Split on LF or CRLF, keeping trailing empty fragments.
            String[] parts = s.split("\\r?\\n", -1);

            // Append first fragment.
            buffer.append(parts[0]);

            // If there are more fragments, we have at least one newline.
            if (parts.length > 1) {
                // Emit the completed line.
                emitBuffer(false);

                // Log any intermediate full lines (exclude last which is the new partial).
                for (int i = 1; i < parts.length - 1; i++) {
                    // Middle lines are logged directly, skipping the buffer; blank ones are logged
                    // as empty messages, unlike emitBuffer which drops them.
                    log(parts[i].stripTrailing());
                }
                // Start the new buffer with the last fragment.
                buffer.setLength(0);
                buffer.append(parts[parts.length - 1]);
            }

        } else {
            // No newline handling (or no newline present): just append, dropping CR.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\r') {
                    buffer.append(c);
                }
            }
        }
    }

    /**
     * Forces emission of currently buffered content (even without a newline).
     *
     * @throws IOException never thrown; signature matches {@link OutputStream}
     */
    @Override
    public synchronized void flush() throws IOException {
        emitBuffer(false);
    }

    /**
     * Flushes pending content. No external resources are held by this stream.
     *
     * @throws IOException never thrown; signature matches {@link OutputStream}
     */
    @Override
    public synchronized void close() throws IOException {
        emitBuffer(false);
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private void emitBuffer(boolean stripTrailingNewlineArtifacts) {
        // An empty buffer logs nothing, so repeated flush() or close() calls are harmless.
        if (buffer.length() == 0) {
            return; // Nothing to emit.
        }

        int end = buffer.length();

        // If triggered by a newline event, ensure the message never contains trailing CR/LF.
        if (stripTrailingNewlineArtifacts && end > 0) {
            // Only a '\n' left in the buffer by a non-autoflush array write can be trailing here;
            // write(int) never stores '\r' or '\n'.
            while (end > 0) {
                char last = buffer.charAt(end - 1);
                if (last == '\n' || last == '\r') {
                    end--;
                } else {
                    break;
                }
            }
        }

        // Strip trailing delimiters if requested, then trailing whitespace; leading indentation
        // ("\tat ..." stack frames) is kept for TelemetryLogAppender.
        String line = buffer.substring(0, end).stripTrailing();

        // Reset the buffer for the next line.
        buffer.delete(0, buffer.length());

        // Ship the payload to SLF4J. Avoid emitting an empty message.
        if (!line.isEmpty()) {
            log(line);
        }
    }

    /**
     * levelInt values that match no constant, e.g. ALL or OFF, fall back to info.
     */
    private void log(String msg) {
        // Map the logback level to SLF4J calls.
        switch (level.levelInt) {
            case Level.TRACE_INT:
                logger.trace(msg);
                break;
            case Level.DEBUG_INT:
                logger.debug(msg);
                break;
            case Level.INFO_INT:
                logger.info(msg);
                break;
            case Level.WARN_INT:
                logger.warn(msg);
                break;
            case Level.ERROR_INT:
                logger.error(msg);
                break;
            default:
                logger.info(msg);
        }
    }

}
