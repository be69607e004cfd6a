package com.cyverel.utils;

import com.cyverel.ApplicationController;
import com.cyverel.Launcher;
import com.cyverel.io.ApiClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Thin telemetry client: in-memory queue, background drain via ApiClient POST.
 * Call sites use funnelStep, appOpened, reportError, flushFunnelOnShutdown.
 * Users can opt out via UserPreferences (telemetryEnabled); nothing is sent if IS_DEV_MODE.
 */
public final class Telemetry {

    /**
     * Bounded so a stalled or slow sender cannot grow memory; once full, further events are
     * dropped by enqueue rather than blocking the caller.
     */
    private static final int QUEUE_CAPACITY = 200;
    /**
     * Five minutes, in milliseconds (5 * 60 * 1000 = 300000); the same error fingerprint is sent
     * at most once per window.
     */
    private static final long ERROR_DEDUPE_WINDOW_MS = 5 * 60 * 1000L;
    /**
     * Character cap on the scrubbed stack trace; longer traces keep the first 16000 characters
     * plus a truncation marker.
     */
    private static final int MAX_STACK_LEN = 16_000;
    private static final int MAX_MESSAGE_LEN = 2_000;
    // Cap on in-memory funnel-step buffer. A buggy caller in a tight loop
    // would otherwise grow the list until the digest drain runs.
    private static final int MAX_FUNNEL_EVENTS = 500;
    // Hard timeout for the shutdown-flush join() in flushFunnelOnShutdown(),
    // so shutdown is not blocked noticeably.
    private static final long SHUTDOWN_FLUSH_TIMEOUT_MS = 2_000;
    // Heartbeat stamps between gates. Anything longer than this since the
    // last stamp is excluded from the active-time accumulator (treated as pause/resume).
    private static final long IDLE_THRESHOLD_MS = 60 * 1000L;

    private static final String ENDPOINT_APP_OPENED = "/ao";
    private static final String ENDPOINT_ERROR = "/er";
    private static final String ENDPOINT_FUNNEL = "/fs";

    /**
     * Generated once per JVM, so every event from one run shares a session id and a restart starts
     * a new one.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();
    private static final BlockingQueue<Event> QUEUE = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private static final Map<String, Long> RECENT_ERRORS = new ConcurrentHashMap<>();
    private static volatile boolean workerStarted = false;

    /**
     * Guarded by synchronizing on itself; funnelStep, drainFunnelToPayload and resetForTest all
     * take that lock before touching it.
     */
    private static final List<Map<String, Object>> FUNNEL_BUFFER = new ArrayList<>();

    // Per-step active-time accumulator. recordActivity() increments this when
    // the user signal lands and we're within IDLE_THRESHOLD_MS of the last
    // signal. funnelStep() emits the accumulated time on the closed step
    // and resets the counter, so each step's dwell is bounded by user attention.
    private static volatile long lastStepAtMillis = -1;
    /**
     * Only read and written under the FUNNEL_BUFFER lock, so the non-atomic increment in
     * funnelStep does not lose counts.
     */
    private static volatile int funnelEventsDropped = 0;
    // Last activity stamp — distinct from lastStepAtMillis: this fires on every
    // activity stamp, so active time accrues chunk-by-chunk within a step.
    private static volatile long lastActivityMillis = -1;
    /**
     * Atomic because recordActivity adds from any thread while funnelStep reads and zeroes it in
     * one getAndSet step.
     */
    private static final java.util.concurrent.atomic.AtomicLong ACTIVE_MILLIS_IN_STEP
            = new java.util.concurrent.atomic.AtomicLong(0L);

    // Test seams: prefsSupplier and devModeOverride can be swapped by tests;
    // testMode disables the background worker so drainQueueForTest can inspect
    // the queue synchronously. prefsSupplier is also the source of identity
    // fields in baseIdentityPayload.
    private static final Supplier<UserPreferences> DEFAULT_PREFS_SUPPLIER =
            () -> {
                // The controller may not exist yet early in startup; returning null makes
                // isEnabled and hasAnyIdentifier report false instead of throwing.
                ApplicationController ctrl = ApplicationController.getInstance();
                return ctrl == null ? null : ctrl.getUserPreferences();
            };
    static volatile Supplier<UserPreferences> prefsSupplierForTest = DEFAULT_PREFS_SUPPLIER;
    static volatile Boolean devModeOverrideForTest = null;
    static volatile boolean testMode = false;

    private Telemetry() {
    }

    public static boolean isEnabled() {
        // A non-null test override takes precedence over the real dev-mode flag; dev mode disables
        // everything regardless of preferences.
        boolean devMode = devModeOverrideForTest != null ? devModeOverrideForTest : Launcher.IS_DEV_MODE;
        if (devMode) return false;
        UserPreferences prefs = prefsSupplierForTest.get();
        if (prefs == null) return false;
        return prefs.isTelemetryEnabled();
    }

    /**
     * Cheap check that appOpened, flushFunnel, flushFunnelOnShutdown and the
     * error reporters gate on: at least one identifier (user id, download id
     * or email) must be populated, so sent payloads carry identity.
     */
    private static boolean hasAnyIdentifier() {
        // Any failure while reading preferences is treated as having no identity, so callers skip
        // sending instead of propagating the error.
        try {
            UserPreferences prefs = prefsSupplierForTest.get();
            if (prefs == null) return false;
            return notBlank(prefs.getUserId())
                    || notBlank(prefs.getDownloadId())
                    || notBlank(prefs.getEmail());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    /** Fired when the user is genuinely at the app. Enqueues an app_opened
     *  event with the first-launch flag. */
    public static void appOpened() {
        // Both gates are checked before building the payload, because baseIdentityPayload
        // dereferences preferences without a null check.
        if (!isEnabled() || !hasAnyIdentifier()) return;
        try {
            Map<String, Object> payload = baseIdentityPayload();
            payload.put("event", "app_opened");
            payload.put("is_first_launch", AppUtils.isFirstLaunch());
            enqueue(new Event(ENDPOINT_APP_OPENED, payload));
        } catch (Throwable ignored) {}
    }

    /**
     * Stamp user activity. Adds the gap since the last stamp to the active-time
     * accumulator if it's within IDLE_THRESHOLD_MS — gaps larger than that are
     * treated as pause/resume and excluded.
     */
    public static void recordActivity() {
        final long now = System.currentTimeMillis();
        final long last = lastActivityMillis;
        // The stamp is always updated, even when the gap is discarded, so the next gap is measured
        // from this call.
        lastActivityMillis = now;
        // Before the first stamp there is no interval to measure; the -1 initial value also lands
        // here.
        if (last <= 0) return;
        final long gap = now - last;
        // A backwards clock gives a gap of zero or less and is skipped; gaps of 60000 ms or more
        // count as idle, e.g. a 90000 ms gap adds nothing.
        if (gap <= 0 || gap >= IDLE_THRESHOLD_MS) return;
        ACTIVE_MILLIS_IN_STEP.addAndGet(gap);
    }

    /**
     * Append a funnel step. Buffered in memory until the funnel is flushed.
     * Does not block. Drops past MAX_FUNNEL_EVENTS.
     */
    public static void funnelStep(String step) {
        funnelStep(step, null);
    }

    /**
     * Same as funnelStep(step) but lets the caller attach additional
     * dimensions to the entry. They land in the funnel_digest payload;
     * reserved keys are not overwritten. Soft-fails: any exception drops the call.
     *
     * Also stamps the active-time accumulator: at each new step we record
     * the user-active time accrued since the previous step
     * (`dwell_ms_in_previous_step`), so dwell is bounded by user attention
     * rather than wall-clock.
     */
    public static void funnelStep(String step, Map<String, Object> dims) {
        // Unlike the flush paths, no identity check here: steps are buffered while identity is
        // missing and only need it when drained.
        if (!isEnabled()) return;
        try {
            long now = System.currentTimeMillis();
            // Read and reset together so active time accrued after this point belongs to the step
            // being opened.
            long activeDwell = ACTIVE_MILLIS_IN_STEP.getAndSet(0L);
            Map<String, Object> entry = new HashMap<>();
            entry.put("step", step);
            entry.put("client_timestamp", Instant.now().toString());
            // The first step of the run has no previous step, so no dwell field is written for it.
            if (lastStepAtMillis > 0) {
                entry.put("dwell_ms_in_previous_step", activeDwell);
            }
            if (dims != null && !dims.isEmpty()) {
                for (Map.Entry<String, Object> e : dims.entrySet()) {
                    // Caller dimensions cannot overwrite these reserved keys; any other key,
                    // including one already present, is taken as given.
                    if ("step".equals(e.getKey())
                            || "client_timestamp".equals(e.getKey())
                            || "dwell_ms_in_previous_step".equals(e.getKey())) {
                        continue;
                    }
                    entry.put(e.getKey(), e.getValue());
                }
            }
            // Updated before the capacity check, so a dropped step still closes the previous
            // step's dwell.
            lastStepAtMillis = now;
            synchronized (FUNNEL_BUFFER) {
                // Past 500 buffered steps new entries are discarded and only counted; the count is
                // reported as events_dropped on the next drain.
                if (FUNNEL_BUFFER.size() >= MAX_FUNNEL_EVENTS) {
                    funnelEventsDropped++;
                    return;
                }
                FUNNEL_BUFFER.add(entry);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Drain the in-memory funnel buffer (if non-empty) into a single funnel_digest
     * payload and enqueue it. Safe to call multiple times — the buffer is empty
     * after first drain, so repeat calls are no-ops.
     */
    public static void flushFunnel(String reason) {
        if (!isEnabled() || !hasAnyIdentifier()) return;
        // Returns null for an empty buffer, so repeated flushes with nothing buffered enqueue
        // nothing.
        Map<String, Object> payload = drainFunnelToPayload(reason);
        if (payload == null) return;
        try {
            enqueue(new Event(ENDPOINT_FUNNEL, payload));
        } catch (Throwable ignored) {}
    }

    /**
     * Synchronous flush on JVM shutdown. Builds the digest payload from
     * whatever's in FUNNEL_BUFFER, then sends it inline on a short-lived thread
     * with a hard timeout. Best-effort; anything that fails is dropped silently.
     */
    public static void flushFunnelOnShutdown() {
        if (!isEnabled() || !hasAnyIdentifier()) return;
        // Draining happens on the calling thread so the buffer is emptied even if the send thread
        // times out.
        Map<String, Object> payload = drainFunnelToPayload("shutdown");
        if (payload == null) return;

        Thread t = new Thread(() -> {
            try {
                Consumer<EventSnapshot> sink = sinkOverrideForTest;
                if (sink != null) {
                    sink.accept(new EventSnapshot(ENDPOINT_FUNNEL, payload));
                } else {
                    ApiClient.sendPostUnauth(ENDPOINT_FUNNEL, payload);
                }
            } catch (Throwable ignored) {}
        }, "telemetry-shutdown-flush");
        // Daemon so an unfinished send cannot keep the JVM alive after the join gives up.
        t.setDaemon(true);
        t.start();
        try {
            // Waits at most 2000 ms; if the POST has not finished, shutdown continues and the
            // digest may be lost.
            t.join(SHUTDOWN_FLUSH_TIMEOUT_MS);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the shutdown caller still sees it.
            Thread.currentThread().interrupt();
        }
    }

    private static Map<String, Object> drainFunnelToPayload(String reason) {
        List<Map<String, Object>> snapshot;
        int dropped;
        synchronized (FUNNEL_BUFFER) {
            if (FUNNEL_BUFFER.isEmpty()) return null;
            // Copied under the lock and sent outside it, so funnelStep callers are not blocked
            // while the payload is built.
            snapshot = new ArrayList<>(FUNNEL_BUFFER);
            dropped = funnelEventsDropped;
            FUNNEL_BUFFER.clear();
            // Reset together with the buffer so each drop count is reported exactly once,
            // alongside the steps it accompanied.
            funnelEventsDropped = 0;
        }
        try {
            Map<String, Object> payload = baseIdentityPayload();
            payload.put("event", "funnel_digest");
            payload.put("reason", reason == null ? "" : reason);
            payload.put("events", snapshot);
            if (dropped > 0) payload.put("events_dropped", dropped);
            return payload;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Report an error / throwable. Dedupe: same (class, top frame) within
     * ERROR_DEDUPE_WINDOW_MS is suppressed. Fires to /er with a scrubbed stack
     * trace truncated to MAX_STACK_LEN.
     */
    public static void reportError(Throwable t, String context) {
        if (!isEnabled() || t == null || !hasAnyIdentifier()) return;
        try {
            String exClass = t.getClass().getName();
            String topFrame = topFrameOf(t);
            // Messages are left out of the key, so the same exception at the same frame with
            // different messages is deduplicated as one.
            String fingerprint = exClass + "|" + topFrame;
            if (recentlySent(fingerprint)) return;

            Map<String, Object> payload = baseIdentityPayload();
            payload.put("event", "error");
            payload.put("context", context == null ? "" : context);
            payload.put("exception_class", exClass);
            payload.put("message", truncate(Scrubber.scrub(safeMessage(t)), MAX_MESSAGE_LEN));
            payload.put("stack_trace", truncate(Scrubber.scrub(stackToString(t)), MAX_STACK_LEN));
            payload.put("thread_name", Thread.currentThread().getName());
            enqueue(new Event(ENDPOINT_ERROR, payload));
        } catch (Throwable ignored) {}
    }

    /**
     * Entry point used by the TelemetryLogAppender, which reconstructs
     * Java stack traces from log records and calls through here when a
     * trace is ready. Message and trace are scrubbed here.
     * Same dedupe semantics as reportError(Throwable) — keyed on
     *   (exClass, topFrame), so a flood of identical traces produces 1 row
     *   per dedupe window.
     */
    public static void reportErrorFromLog(String exClass, String message, String fullTrace,
                                          String topFrame, String threadName, String context) {
        if (!isEnabled() || !hasAnyIdentifier()) return;
        try {
            // A null or empty class name cannot form a useful fingerprint, so the call is ignored.
            if (exClass == null || exClass.isEmpty()) return;
            // A null top frame becomes an empty string, so all traces of one class with no frame
            // share a single fingerprint.
            String fingerprint = exClass + "|" + (topFrame == null ? "" : topFrame);
            if (recentlySent(fingerprint)) return;

            Map<String, Object> payload = baseIdentityPayload();
            payload.put("event", "error");
            payload.put("context", context == null ? "stderr-scan" : context);
            payload.put("exception_class", exClass);
            payload.put("message", truncate(Scrubber.scrub(message == null ? "" : message), MAX_MESSAGE_LEN));
            payload.put("stack_trace", truncate(Scrubber.scrub(fullTrace == null ? "" : fullTrace), MAX_STACK_LEN));
            payload.put("thread_name", threadName == null ? "" : threadName);
            enqueue(new Event(ENDPOINT_ERROR, payload));
        } catch (Throwable ignored) {}
    }

    private static Map<String, Object> baseIdentityPayload() {
        Map<String, Object> p = new HashMap<>();
        UserPreferences prefs = prefsSupplierForTest.get();
        p.put("user_id", prefs.getUserId());
        p.put("download_id", prefs.getDownloadId());
        p.put("email", prefs.getEmail());
        p.put("session_id", SESSION_ID);
        p.put("client_timestamp", Instant.now().toString());
        p.put("app_version", AppUtils.getFormattedCompileTime());
        p.put("os_name", System.getProperty("os.name"));
        p.put("os_version", System.getProperty("os.version"));
        p.put("java_version", System.getProperty("java.version"));
        return p;
    }

    private static boolean recentlySent(String fingerprint) {
        long now = System.currentTimeMillis();
        Long last = RECENT_ERRORS.get(fingerprint);
        // A repeat within the window is suppressed without refreshing the stamp, so a steady flood
        // is reported once every five minutes.
        if (last != null && (now - last) < ERROR_DEDUPE_WINDOW_MS) return true;
        RECENT_ERRORS.put(fingerprint, now);
        // Keep the map bounded — once it grows past 256 entries, drop every
        // entry older than the dedupe window.
        if (RECENT_ERRORS.size() > 256) {
            // Pruning runs only after the map exceeds 256 entries, so up to 256 stale fingerprints
            // can sit unpruned.
            RECENT_ERRORS.entrySet().removeIf(e -> (now - e.getValue()) > ERROR_DEDUPE_WINDOW_MS);
        }
        return false;
    }

    private static String topFrameOf(Throwable t) {
        StackTraceElement[] frames = t.getStackTrace();
        // A throwable can have an empty stack trace; the empty frame string then becomes part of
        // the fingerprint.
        return (frames != null && frames.length > 0) ? frames[0].toString() : "";
    }

    private static String safeMessage(Throwable t) {
        try {
            // getMessage can be overridden and throw; any failure becomes an empty message.
            String m = t.getMessage();
            return m == null ? "" : m;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String stackToString(Throwable t) {
        try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
            t.printStackTrace(pw);
            return sw.toString();
        } catch (Throwable ignored) {
            return t.getClass().getName();
        }
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // The marker is appended after the cut, so the result can be longer than max by the
        // marker's length.
        return s.length() <= max ? s : s.substring(0, max) + "...<truncated>";
    }

    private static void enqueue(Event e) {
        ensureWorker();
        // Events are sent in enqueue order by a single worker thread.
        QUEUE.offer(e); // offer() drops on full, without retry
    }

    /**
     * Synchronized so concurrent first calls start exactly one worker; in test mode none is
     * started and events stay queued.
     */
    private static synchronized void ensureWorker() {
        if (workerStarted) return;
        if (testMode) return; // tests drain the queue manually via drainQueueForTest()
        Thread worker = new Thread(Telemetry::workerLoop, "telemetry-worker");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
        workerStarted = true;
    }

    /** Snapshot payload for tests — normalises to an endpoint + payload map
     *  so the test can assert on the exact fields without needing to deal
     *  with ApiClient internals. */
    static final class EventSnapshot {
        final String endpoint;
        final Map<String, Object> payload;
        EventSnapshot(String endpoint, Map<String, Object> payload) {
            this.endpoint = endpoint;
            this.payload = payload;
        }
        String endpoint() { return endpoint; }
        Map<String, Object> payload() { return payload; }
    }

    /** TEST-ONLY: drain the in-memory queue without going through ApiClient.
     *  Returns snapshots in enqueue order. Production code MUST NOT call this. */
    static java.util.List<EventSnapshot> drainQueueForTest() {
        java.util.List<EventSnapshot> out = new java.util.ArrayList<>();
        Event e;
        while ((e = QUEUE.poll()) != null) {
            out.add(new EventSnapshot(e.endpoint, e.payload));
        }
        return out;
    }

    /** TEST-ONLY: reset every static-or-volatile field the tests mutate.
     *  Production code MUST NOT call this. */
    static void resetForTest() {
        QUEUE.clear();
        RECENT_ERRORS.clear();
        synchronized (FUNNEL_BUFFER) { FUNNEL_BUFFER.clear(); }
        lastStepAtMillis = -1;
        funnelEventsDropped = 0;
        lastActivityMillis = -1;
        ACTIVE_MILLIS_IN_STEP.set(0L);
        prefsSupplierForTest = DEFAULT_PREFS_SUPPLIER;
        devModeOverrideForTest = null;
        testMode = false;
        sinkOverrideForTest = null;
    }

    /** TEST-ONLY: optional sink override. When set, the worker loop and the
     *  shutdown flush call this instead of ApiClient.sendPostUnauth. Lets tests
     *  assert on the payload without spinning up a mock HTTP server. */
    static volatile Consumer<EventSnapshot> sinkOverrideForTest = null;

    private static void workerLoop() {
        while (true) {
            Event e;
            try {
                // A timed poll instead of take() keeps the loop responsive to interrupts while
                // idle.
                e = QUEUE.poll(10, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
            // Times out with nothing queued; the worker runs for the life of the JVM as a daemon.
            if (e == null) continue;
            try {
                Consumer<EventSnapshot> sink = sinkOverrideForTest;
                if (sink != null) {
                    sink.accept(new EventSnapshot(e.endpoint, e.payload));
                    // With a sink installed the real HTTP send is skipped entirely.
                    continue;
                }
                ApiClient.sendPostUnauth(e.endpoint, e.payload);
            } catch (Throwable ignored) {}
        }
    }

    private static final class Event {
        final String endpoint;
        final Map<String, Object> payload;
        Event(String endpoint, Map<String, Object> payload) {
            this.endpoint = endpoint;
            this.payload = payload;
        }
    }
}
