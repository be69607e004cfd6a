/*
 * Holds a Jackson-mapped queue of orders whose cancellation is still outstanding. Each entry
 * carries the ids needed to resend the cancellation and a count of tries. Each Order keeps its ids
 * and enqueue time fixed after construction, and only its attempts count can change later.
 */
package com.cyverel.models.cart;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders whose cancellation has not reached the server yet; the queue is retried until each
 * succeeds or is given up.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PendingOrderCancellations {

    /**
     * Starts empty, so a new queue, or a file without an orders field, still has a list to add to.
     */
    private List<Order> orders = new ArrayList<>();

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Order {
        private final String orderId;
        private final String userId;
        private final String enqueuedAt;
        private int attempts;

        /**
         * Jackson builds each Order through this constructor and matches every parameter to its
         * JSON property; a property absent from the input arrives as null.
         */
        @JsonCreator
        public Order(@JsonProperty("orderId") String orderId,
                     @JsonProperty("userId") String userId,
                     @JsonProperty("enqueuedAt") String enqueuedAt) {
            this.orderId = orderId;
            this.userId = userId;
            this.enqueuedAt = enqueuedAt;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getUserId() {
            return userId;
        }

        public String getEnqueuedAt() {
            return enqueuedAt;
        }

        public int getAttempts() {
            return attempts;
        }

        public void setAttempts(int attempts) {
            this.attempts = attempts;
        }
    }
}
