/*
 * Asks the server to cancel one order for an account. Both IDs are checked for being non-blank
 * before anything is sent, and the POST goes through ApiClient. The call returns normally only
 * when the parsed JSON reply holds a success value that is Boolean true. Any other reply becomes
 * an IOException naming the order and account.
 */
package com.cyverel.utils;

import com.cyverel.io.ApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OrderUtils {

    public static void cancelOrder(String orderId, String accountId) throws IOException {
        if (orderId == null || orderId.trim().isEmpty()) {
            throw new IllegalArgumentException("Order ID cannot be null or empty");
        }
        if (accountId == null || accountId.trim().isEmpty()) {
            throw new IllegalArgumentException("Account ID cannot be null or empty");
        }

        Map<String, Object> payload = new HashMap<>();
        payload.put("order_id", orderId);
        payload.put("account_id", accountId);

        String endPoint = "/cancel-order";
        String response = ApiClient.sendPost(endPoint, payload);

        // Parse JSON and check success
        Map<String, Object> responseMap = ApiClient.parseJsonResponse(response);
        // A missing success key, a non-Boolean value or false all fall through to the error below.
        if (responseMap.containsKey("success")) {
            Object successValue = responseMap.get("success");
            if (successValue instanceof Boolean && (boolean) successValue) {
                // Success — nothing to do
                return;
            }
        }

        // Use the message field, if present, for better error details
        String errorMsg = responseMap.containsKey("message") ?
                (String) responseMap.get("message") :
                "Server returned unsuccessful response";

        // The reply's message field supplies the error text when present. Otherwise a generic text
        // is used.
        throw new IOException(String.format("Order cancellation failed for order %s (account %s): %s",
                orderId, accountId, errorMsg));
    }
}
