/*
 * Checks OrderCancellationQueue's helpers and the JSON shape of PendingOrderCancellations without
 * a test framework. Each check goes through record, which increments the shared passed or failed
 * counter and prints a line; main runs the four groups in order and then exits with status 1 if
 * anything failed. The groups call addIfAbsent, isTerminalCancelFailure and reconcile directly, so
 * no queue file or drain thread is involved, while the round-trip uses a plain Jackson
 * ObjectMapper.
 */
package com.cyverel.components.cart;

import com.cyverel.models.cart.PendingOrderCancellations;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plain-{@code main()} tests for {@link OrderCancellationQueue} + {@link PendingOrderCancellations}
 * (terminal-vs-retry classification, dedupe, attempt-cap give-up reconciliation, and persistence round-trip).
 * Run {@link #main}, eyeball PASS/FAIL, exit code non-zero on failure.
 */
public final class OrderCancellationQueueTests {

    /**
     * Static counters shared by every check through record; main reads them for the summary and
     * the exit code.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        // The groups run in this order; an exception thrown in one skips all the groups after it.
        try {
            dedupe();
            terminalClassification();
            reconcileLogic();
            roundTrip();
        } catch (Throwable t) {
            System.err.println("Fatal error in test runner:");
            t.printStackTrace();
            // An unexpected throw counts as a single failure however many checks it skipped, so
            // the exit code still reports it.
            failed++;
        }

        System.out.println();
        System.out.println("====================================");
        System.out.println(" results: " + passed + " passed, " + failed + " failed");
        System.out.println("====================================");

        // The exit code is 0 only when no check failed, so a build step that runs main can detect
        // failures.
        System.exit(failed == 0 ? 0 : 1);
    }

    // --------------------------------------------------------------------
    // dedupe
    // --------------------------------------------------------------------

    private static void dedupe() {
        System.out.println("\n--- addIfAbsent ---");

        // A fresh mutable list, since addIfAbsent appends to the list it is given.
        List<PendingOrderCancellations.Order> orders = new ArrayList<>();

        record("adds first order", OrderCancellationQueue.addIfAbsent(orders, "5455", "4", "t0"),
                "expected true");
        record("list has 1", orders.size() == 1, "size=" + orders.size());

        record("adds a different order", OrderCancellationQueue.addIfAbsent(orders, "5456", "4", "t1"),
                "expected true");
        record("list has 2", orders.size() == 2, "size=" + orders.size());

        // Same orderId again must NOT create a duplicate.
        record("refuses duplicate id", !OrderCancellationQueue.addIfAbsent(orders, "5455", "4", "t2"),
                "expected false");
        // Dedup matches on orderId alone; the duplicate's timestamp t2 is discarded and the first
        // entry is left as it was.
        record("list still 2 after dup", orders.size() == 2, "size=" + orders.size());
    }

    // --------------------------------------------------------------------
    // isTerminalCancelFailure
    // --------------------------------------------------------------------

    private static void terminalClassification() {
        System.out.println("\n--- isTerminalCancelFailure ---");

        // IllegalArgumentException is terminal whatever its message, before any status parsing.
        terminal("bad input (IllegalArgument) → drop", new IllegalArgumentException("Order ID cannot be null"), true);
        // Each message carries an HTTP status after the API Error prefix; these expectations
        // require 400, 403, 404, 409 and 410 to be terminal, as is any 4xx other than 401, 408 and
        // 429.
        terminal("400 invalid_state (already cancelled/shipped) → drop", io("API Error 400: Bad Request"), true);
        terminal("403 forbidden (wrong account) → drop", io("API Error 403: Forbidden"), true);
        terminal("404 not_found → drop", io("API Error 404: order not found"), true);
        terminal("409 conflict → drop", io("API Error 409: already cancelled"), true);
        terminal("410 gone → drop", io("API Error 410: Gone"), true);

        // The three 4xx codes excluded from the terminal range must be retried, and so must 5xx.
        terminal("401 unauthorized (signature/clock blip) → retry", io("API Error 401: Unauthorized"), false);
        terminal("408 request timeout → retry", io("API Error 408: Request Timeout"), false);
        terminal("429 too many requests → retry", io("API Error 429: Too Many Requests"), false);
        terminal("500 server error → retry", io("API Error 500: Internal Server Error"), false);
        terminal("503 unavailable → retry", io("API Error 503: Service Unavailable"), false);
        // These expect a message with no status to be retried, the same outcome as an offline
        // failure.
        terminal("unparseable message (no HTTP marker) → retry", io("something unexpected"), false);
        terminal("offline / no message → retry", io("Connection refused"), false);
    }

    // --------------------------------------------------------------------
    // reconcile (drain bookkeeping: removal, attempt counting, give-up cap)
    // --------------------------------------------------------------------

    private static void reconcileLogic() {
        System.out.println("\n--- reconcile ---");

        // R: attempted and successfully removed → dropped, attempts NOT incremented.
        // P: attempted, failed, under cap → stays, attempts incremented.
        // F: a FRESH order enqueued mid-drain (NOT in attempted) → stays UNTOUCHED (no phantom
        //    attempt, not dropped).
        // C: attempted, failed, already at the cap → gives up, dropped.
        PendingOrderCancellations.Order removed = order("R", 0);
        // With maxAttempts 5, P goes from 2 to 3 and survives since 3 < 5; C goes from 4 to 5 and
        // 5 >= 5 sends it to gaveUp; R is in toRemove, so it is dropped before any increment.
        PendingOrderCancellations.Order pending = order("P", 2);
        PendingOrderCancellations.Order fresh = order("F", 0);
        PendingOrderCancellations.Order atCap = order("C", 4);

        // F is left out of attempted to model an order enqueued while the drain ran; reconcile
        // must keep it with attempts still at 0.
        Set<String> attempted = new HashSet<>(Arrays.asList("R", "P", "C")); // F was not attempted this drain
        Set<String> toRemove = new HashSet<>(Arrays.asList("R"));
        List<PendingOrderCancellations.Order> gaveUp = new ArrayList<>();

        // reconcile builds its own survivors list and changes only the attempt counts on the order
        // objects, which is why the checks read pending and fresh directly.
        List<PendingOrderCancellations.Order> survivors = OrderCancellationQueue.reconcile(
                new ArrayList<>(Arrays.asList(removed, pending, fresh, atCap)), attempted, toRemove, 5, gaveUp);

        List<String> ids = new ArrayList<>();
        for (PendingOrderCancellations.Order o : survivors) ids.add(o.getOrderId());

        record("removed order dropped", !ids.contains("R"), "survivors=" + ids);
        record("attempted+pending survives", ids.contains("P"), "survivors=" + ids);
        record("attempted+pending attempts incremented 2->3", pending.getAttempts() == 3,
                "attempts=" + pending.getAttempts());
        record("fresh (not attempted) survives", ids.contains("F"), "survivors=" + ids);
        record("fresh attempts NOT incremented (phantom-attempt regression)", fresh.getAttempts() == 0,
                "attempts=" + fresh.getAttempts());
        // gaveUp must hold exactly C, since drain logs and reports every entry in that list.
        record("at-cap order dropped + reported as gaveUp", !ids.contains("C") && gaveUp.size() == 1
                && "C".equals(gaveUp.get(0).getOrderId()), "survivors=" + ids + " gaveUp=" + gaveUp.size());
    }

    /**
     * reconcile reads only the id and attempts, so every order shares user 4 and timestamp t.
     */
    private static PendingOrderCancellations.Order order(String id, int attempts) {
        PendingOrderCancellations.Order o = new PendingOrderCancellations.Order(id, "4", "t");
        o.setAttempts(attempts);
        return o;
    }

    // --------------------------------------------------------------------
    // PendingOrderCancellations persistence round-trip
    // --------------------------------------------------------------------

    private static void roundTrip() throws IOException {
        System.out.println("\n--- PendingOrderCancellations round-trip ---");

        // An ObjectMapper with default settings, so the model classes alone decide how they map to
        // JSON.
        ObjectMapper mapper = new ObjectMapper();
        PendingOrderCancellations queue = new PendingOrderCancellations();
        List<PendingOrderCancellations.Order> orders = new ArrayList<>();
        PendingOrderCancellations.Order o = new PendingOrderCancellations.Order(
                "5455", "4", "2026-06-27T00:00:00Z");
        o.setAttempts(3);
        orders.add(o);
        queue.setOrders(orders);

        // Writes the queue to JSON and reads it back; every order field, including attempts, must
        // match afterwards.
        String json = mapper.writeValueAsString(queue);
        PendingOrderCancellations back = mapper.readValue(json, PendingOrderCancellations.class);

        record("one order preserved", back.getOrders().size() == 1, "size=" + back.getOrders().size());
        PendingOrderCancellations.Order r = back.getOrders().get(0);
        record("orderId preserved", "5455".equals(r.getOrderId()), "orderId=" + r.getOrderId());
        record("userId preserved", "4".equals(r.getUserId()), "userId=" + r.getUserId());
        record("enqueuedAt preserved", "2026-06-27T00:00:00Z".equals(r.getEnqueuedAt()),
                "enqueuedAt=" + r.getEnqueuedAt());
        record("attempts preserved", r.getAttempts() == 3, "attempts=" + r.getAttempts());

        // Forward-compat: unknown fields are ignored rather than breaking the load.
        String futureJson = "{\"orders\":[{\"orderId\":\"9\",\"userId\":\"4\",\"futureField\":true}],\"extra\":1}";
        // By default a plain ObjectMapper fails on unknown properties, so this passes only if the
        // model classes are set to ignore them; the JSON also omits enqueuedAt and attempts.
        PendingOrderCancellations fwd = mapper.readValue(futureJson, PendingOrderCancellations.class);
        record("tolerates unknown fields", fwd.getOrders().size() == 1
                && "9".equals(fwd.getOrders().get(0).getOrderId()), "size=" + fwd.getOrders().size());
    }

    // --------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------

    private static IOException io(String message) {
        // For anything other than IllegalArgumentException, isTerminalCancelFailure reads only the
        // message, so an IOException with the chosen text is enough.
        return new IOException(message);
    }

    /**
     * Compares the classification with the expected flag and records both values when they differ.
     */
    private static void terminal(String name, Exception e, boolean expected) {
        boolean actual = OrderCancellationQueue.isTerminalCancelFailure(e);
        record(name, actual == expected, "expected=" + expected + " actual=" + actual);
    }

    /**
     * A failing check also prints its detail text; a passing check prints only its name.
     */
    private static void record(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name + " — " + detail);
        }
    }
}
