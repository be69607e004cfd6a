/*
 * Runs as a standalone program that drives OrderCancellationQueue and OrderUploadManager against a
 * spawned backend, records each result through check into the passed and failed counters, and
 * exits non-zero on any failure. ApiClient is first pointed at the port reserved for B2, which
 * start(false) leaves without a process, so the first cancel fails. It is then re-initialised
 * against the real endpoint before the drain. The helpers queued and sent poll the queue file and
 * the backend's request log, and every check waits through StandIns.waitFor.
 */
package com.cyverel.components.cart;

import com.cyverel.io.ApiClient;
import com.cyverel.io.PersistenceHandler;
import com.cyverel.models.cart.PendingOrderCancellations;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Cancels orders against the backend stand-in: a cancel queued while the backend is unreachable
 * stays in pending-cancellations.json and reaches /cancel-order on the drain made at the next
 * start; abandoning a project's pending order record cancels that order.
 */
public final class OrderCancelStandInTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        // Set before StandIns.start and before any app class runs, so each run begins with an
        // empty home folder.
        System.setProperty("user.home", Files.createTempDirectory("order-cancel-home").toString());
        StandIns s = StandIns.start(false);
        try {
            File queue = new File(PersistenceHandler.getAppDataDirectory(), "pending-cancellations.json");

            // Offline: the backend address answers nothing.
            ApiClient.initialize("http://127.0.0.1:" + s.b2Port + "/wp-json/client-gifting/v1", () -> null);
            // Order 9300 for account 7; the wait below accepts it only once the file shows
            // attempts == 1, meaning one send failed and the entry was kept.
            OrderCancellationQueue.enqueue("9300", "7");
            check("an offline cancel stays queued after its failed attempt",
                    StandIns.waitFor(() -> queued(queue).stream().anyMatch(o -> o.getOrderId().equals("9300") && o.getAttempts() == 1), 60));

            // Next start: the client is set up again and the queue drained, as ApplicationController does.
            ApiClient.initialize(s.endpoint(), () -> null);
            // The drain is asynchronous, so the checks poll the request log for up to 30 s and
            // then the queue file for up to 10 s.
            OrderCancellationQueue.drainAsync();
            check("the queued cancel reaches /cancel-order", StandIns.waitFor(() -> sent(s, "9300"), 30));
            check("and leaves the queue", StandIns.waitFor(() -> queued(queue).isEmpty(), 10));

            // A rendering record for project proj-cancel gives abandonForEdit a pending order,
            // 9301, to cancel.
            OrderUploadManager.saveRecord(OrderUploadManager.buildRenderingRecord("9301", "7", "Harness project", "proj-cancel"));
            OrderUploadManager.abandonForEdit("proj-cancel");
            check("abandoning a pending order cancels it", StandIns.waitFor(() -> sent(s, "9301"), 30));
            // Checked without waiting, because the cancel was already seen in the log.
            check("and clears its record", !OrderUploadManager.hasInFlightUpload("proj-cancel"));
        } catch (Throwable t) {
            // Any exception counts as one failure, so the summary and exit code still show it.
            t.printStackTrace();
            failed++;
        } finally {
            s.stop();
        }
        System.out.println("OrderCancelStandInTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * Re-reads the file on each poll; a missing or unreadable file yields an empty list, so a
     * deleted queue file also passes the isEmpty check.
     */
    private static List<PendingOrderCancellations.Order> queued(File queue) {
        try {
            return new ObjectMapper().readValue(queue, PendingOrderCancellations.class).getOrders();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Substring match on the compact JSON line, for example "order_id":"9300" with account 7; any
     * read error counts as not sent.
     */
    private static boolean sent(StandIns s, String orderId) {
        try {
            return s.requests("/cancel-order").stream()
                    .anyMatch(l -> l.contains("\"order_id\":\"" + orderId + "\"") && l.contains("\"account_id\":\"7\""));
        } catch (Exception e) {
            return false;
        }
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
