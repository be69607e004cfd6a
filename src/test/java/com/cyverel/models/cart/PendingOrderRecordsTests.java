package com.cyverel.models.cart;

import com.cyverel.io.JsonUtils;

/**
 * Defaults of the order records read from older or empty files: a product entry without file
 * paths, and a cancellation queue without orders, which the queue then appends to.
 */
public final class PendingOrderRecordsTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        try {
            PendingOrderUpload legacy = JsonUtils.fromJson(
                    "{\"orderId\":\"O\",\"products\":[{\"productId\":\"b\"}]}", PendingOrderUpload.class);
            check("R1 product without filePaths loads an empty list",
                    legacy.getProducts().get(0).getFilePaths().isEmpty());

            PendingOrderCancellations queue = JsonUtils.fromJson("{}", PendingOrderCancellations.class);
            queue.getOrders().add(new PendingOrderCancellations.Order("1", "4", "t"));
            check("R2 queue without orders loads a list that takes new orders", queue.getOrders().size() == 1);
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        }
        System.out.println("PendingOrderRecordsTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
