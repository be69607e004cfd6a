package com.cyverel.components.cart;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.cart.PendingOrderCancellations;
import com.cyverel.utils.OrderUtils;
import com.cyverel.utils.Telemetry;

import java.io.File;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Durable retry queue for order cancellations, so that a cancel which fails is retried later
 * and a card hold isn't left sitting on the customer's card.
 *
 * <p>Persists {@code pending-cancellations.json} in the app data directory via
 * {@link PersistenceHandler}. Each entry records who the order belongs to (userId) and when it was
 * queued. Enqueueing an order id that is already queued is a no-op, so an order occupies exactly
 * one queue slot.
 *
 * <p>A drain runs on a single background thread and retries each entry until it succeeds, at which
 * point the entry is removed. A terminal failure (a non-retryable 4xx or a malformed order) drops
 * the entry so a bad order can't block the queue forever; {@link #drain} also caps total attempts
 * (see {@link #MAX_ATTEMPTS}) so a pathological entry is bounded and reported for manual cleanup.
 */
public final class OrderCancellationQueue {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrderCancellationQueue.class);

    private static final String FILE_NAME = "pending-cancellations.json";

    /** Guards load/save so two concurrent enqueues/drains don't lose an entry. */
    private static final Object QUEUE_LOCK = new Object();

    /* Single daemon thread that runs drains one at a time. */
    private static final ExecutorService DRAIN_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "order-cancellation-drain");
        t.setDaemon(true);
        return t;
    });

    private OrderCancellationQueue() {}

    private static File queueFile() {
        return new File(PersistenceHandler.getAppDataDirectory(), FILE_NAME);
    }

    /**
     * Enqueue an order cancellation and kick off a drain. Idempotent on {@code orderId}: if that
     * order is already queued this is a no-op (no duplicate).
     *
     * @param orderId order id to cancel; a blank id is ignored
     * @param userId  account that made the order. Must be non-blank, or the cancel is dropped and
     *     the unresolved state is logged and reported to telemetry instead.
     */
    public static void enqueue(String orderId, String userId) {
        if (orderId == null || orderId.isBlank()) {
            return;
        }
        if (userId == null || userId.isBlank()) {
            // Without the account id the cancel can't be performed; surface it instead of swallowing silently.
            LOGGER.error("Cannot queue cancellation for order {} — missing user/account id; card hold may still be held", orderId);
            Telemetry.reportError(
                    new IllegalStateException("Cannot cancel order " + orderId + " — missing user/account id; card hold may still be held"),
                    "order_cancel_no_user");
            return;
        }
        // Load, add and save stay under one lock so a concurrent drain can't overwrite the file
        // with a list that lacks this entry.
        synchronized (QUEUE_LOCK) {
            PendingOrderCancellations queue = load();
            if (addIfAbsent(queue.getOrders(), orderId, userId, nowIso())) {
                save(queue);
                LOGGER.info("Enqueued order {} for cancellation", orderId);
            }
        }
        // A drain is started even for a duplicate, so calling enqueue again also retries queued
        // orders.
        drainAsync();
    }

    /** Kick off a background drain of the queue. Safe to call often. */
    public static void drainAsync() {
        // The single-thread executor runs drains one after another, so two drains never reconcile
        // at the same time.
        DRAIN_EXECUTOR.execute(OrderCancellationQueue::drain);
    }

    /** Synchronously attempt every queued cancellation once; keep the ones that failed for retry. */
    static void drain() {
        List<PendingOrderCancellations.Order> snapshot;
        synchronized (QUEUE_LOCK) {
            // The copy is taken under the lock so the network calls below run without holding it
            // and don't block enqueue.
            snapshot = new ArrayList<>(load().getOrders());
        }
        if (snapshot.isEmpty()) {
            return;
        }

        // Attempt each queued cancellation outside the persistence lock.
        Set<String> attempted = new HashSet<>();
        Set<String> toRemove = new HashSet<>();
        for (PendingOrderCancellations.Order order : snapshot) {
            // Each order is marked attempted before the call, so one that fails still gets its
            // attempt counted.
            attempted.add(order.getOrderId());
            if (attemptCancel(order)) {
                toRemove.add(order.getOrderId());
            }
        }

        // Re-load and reconcile so an order enqueued during the drain is preserved.
        synchronized (QUEUE_LOCK) {
            // The file is re-read instead of the snapshot being saved, so orders enqueued during
            // the calls survive.
            PendingOrderCancellations queue = load();
            List<PendingOrderCancellations.Order> gaveUp = new ArrayList<>();
            List<PendingOrderCancellations.Order> survivors = reconcile(queue.getOrders(), attempted, toRemove, MAX_ATTEMPTS, gaveUp);
            for (PendingOrderCancellations.Order g : gaveUp) {
                LOGGER.error("Giving up on cancelling order {} after {} attempts — card hold may still be held; manual cancellation needed", g.getOrderId(), g.getAttempts());
                Telemetry.reportError(
                        new IllegalStateException("Order cancellation gave up after " + g.getAttempts()
                                + " attempts (order " + g.getOrderId() + "); card hold may still be held"),
                        "order_cancel_giveup");
            }
            queue.setOrders(survivors);
            save(queue);
        }
    }

    /**
     * Reconcile the queued orders after a drain attempt round: drop orders that are to be removed
     * ({@code toRemove}) or that reached {@code maxAttempts} (added to {@code gaveUp}), and bump
     * {@code attempts} only for orders that were actually attempted ({@code attempted}). Orders
     * enqueued while the drain was in flight (present but NOT in {@code attempted}) are left
     * untouched — their attempts are NOT incremented and they are NOT dropped. Returns a new list
     * of the surviving orders; attempt counts are updated on the order objects themselves.
     */
    static List<PendingOrderCancellations.Order> reconcile(List<PendingOrderCancellations.Order> current,
            Set<String> attempted, Set<String> toRemove, int maxAttempts, List<PendingOrderCancellations.Order> gaveUp) {
        List<PendingOrderCancellations.Order> survivors = new ArrayList<>();
        for (PendingOrderCancellations.Order order : current) {
            // Removal comes before the attempted check, so a cancelled order is dropped without
            // its count being bumped.
            if (toRemove.contains(order.getOrderId())) {
                continue; // cancelled (or treated as terminal) — drop it
            }
            if (!attempted.contains(order.getOrderId())) {
                survivors.add(order); // enqueued during the drain — leave untouched, not counted, not dropped
                continue;
            }
            // The count goes up first, so with a cap of 5 an order at 4 attempts reaches 5 here
            // and is given up.
            order.setAttempts(order.getAttempts() + 1);
            if (order.getAttempts() >= maxAttempts) {
                gaveUp.add(order); // recorded for logging/telemetry; dropped
                continue;
            }
            survivors.add(order);
        }
        return survivors;
    }

    /**
     * Try to cancel one order.
     *
     * @return {@code true} if the entry should be removed from the queue (cancelled, terminally
     *     rejected, or malformed); {@code false} to keep it and retry later.
     */
    private static boolean attemptCancel(PendingOrderCancellations.Order order) {
        try {
            OrderUtils.cancelOrder(order.getOrderId(), order.getUserId());
            LOGGER.info("Cancelled order {} (hold released)", order.getOrderId());
            return true;
        } catch (Exception e) {
            boolean terminal = isTerminalCancelFailure(e);
            LOGGER.warn("Cancellation of order {} failed ({})", order.getOrderId(),
                    terminal ? "terminal — dropping" : "will retry", e);
            return terminal;
        }
    }

    /**
     * Decide whether a cancel failure is unrecoverable for this entry (so it should be dropped
     * rather than retried forever).
     */
    static boolean isTerminalCancelFailure(Exception e) {
        // Checked before status parsing, so an argument error is dropped whatever its message
        // says.
        if (e instanceof IllegalArgumentException) {
            return true; // malformed input — will never succeed
        }

        int status = OrderFileUploader.parseApiErrorStatus(e.getMessage());
        // 401, 408 and 429 are treated as passing conditions and retried, though they fall in the
        // 4xx range.
        if (status == 401 || status == 408 || status == 429) {
            return false;
        }
        // Other 4xx is terminal; anything else is retried.
        return status >= 400 && status < 500;
    }

    /**
     * Add an entry for {@code orderId} only if it isn't already queued. Pure (no I/O / clock) so it
     * can be unit-tested directly.
     *
     * @return {@code true} if a new entry was added, {@code false} if it was a duplicate (no-op).
     */
    static boolean addIfAbsent(List<PendingOrderCancellations.Order> orders, String orderId, String userId, String enqueuedAt) {
        for (PendingOrderCancellations.Order o : orders) {
            // Only the order id is compared, so the same order under another user id is still a
            // duplicate.
            if (orderId.equals(o.getOrderId())) {
                return false;
            }
        }
        orders.add(new PendingOrderCancellations.Order(orderId, userId, enqueuedAt));
        return true;
    }

    private static String nowIso() {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now());
    }

    /**
     * Backstop on the total drain attempts per queued cancellation. Terminal classification
     * ({@link #isTerminalCancelFailure}) handles unrecoverable rejections; this is the safety net for
     * anything that is retryable yet never succeeds, so such an entry can't loop forever.
     */
    static final int MAX_ATTEMPTS = 100;

    private static PendingOrderCancellations load() {
        PendingOrderCancellations queue =
                PersistenceHandler.loadModel(queueFile(), PendingOrderCancellations.class);
        // A missing or unreadable file is treated as an empty queue.
        return (queue != null) ? queue : new PendingOrderCancellations();
    }

    private static void save(PendingOrderCancellations queue) {
        PersistenceHandler.saveModel(queue, queueFile());
    }
}
