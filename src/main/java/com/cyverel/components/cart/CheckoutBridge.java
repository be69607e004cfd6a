/*
 * Receives checkout-page callbacks through a JSBridge on the given view's engine and forwards
 * login credentials and order completion to the CheckoutController.
 */
package com.cyverel.components.cart;

import com.cyverel.components.js.JSBridge;

import javafx.scene.web.WebView;

public class CheckoutBridge extends JSBridge
{
    private CheckoutController controller;

    public CheckoutBridge(WebView webView, CheckoutController controller)
    {
        super(webView.getEngine());
        this.controller = controller;
    }

    public void setJwtToken(String userId, String token)
    {
        // A null or empty token is ignored, so the controller keeps whatever credentials it
        // already had.
        if (token != null && !token.isEmpty())
        {
            controller.updateUserCreds(userId, token);
        }
    }

    public void checkoutComplete(String userId, String orderId)
    {
        System.out.println("Checkout complete for user: " + userId + ", order ID: " + orderId);
        controller.checkoutComplete(userId, orderId);
    }
}
