/*
 * Runs the Build Box Checkout button in this JVM against a local backend from StandIns.start, with
 * user.home in a temp folder. After choosing the gift note and USB box it answers the two
 * pre-checkout prompts, fills the sign-in form in the checkout page, and reads the page text. Each
 * step polls with a 30-second limit, and the product ids read beforehand are looked for in the
 * final page.
 */
package com.cyverel.components.cart;

import com.cyverel.components.project.ProjectController;
import com.cyverel.io.ApiClient;
import com.cyverel.models.product.BoxTypes;
import com.cyverel.models.product.Product;
import com.cyverel.models.project.Project;
import com.cyverel.utils.UserPreferences;

import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

/**
 * The Build Box "Checkout" button against the backend stand-in: the pre-checkout questions (an
 * unfinished USB drive, an unfinished note taken out of the cart), the sign-in page handing the
 * token to the app, and the checkout page listing the cart.
 */
public final class CheckoutStandInTests {

    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) throws Exception {
        // Set before any preferences are created, so the stored token and project files stay in
        // the temp folder.
        System.setProperty("user.home", Files.createTempDirectory("checkout-home").toString());
        StandIns s = StandIns.start(false);
        try {
            Platform.startup(() -> {});
            UserPreferences prefs = StandIns.appPreferences();
            // The token getter is handed over rather than a value, so the token saved after
            // sign-in is what later calls read.
            ApiClient.initialize(s.endpoint(), prefs::getAuthToken);
            ProjectController pc = StandIns.openProject(Project.factory("Checkout harness"));
            StandIns.fx(() -> { pc.setBoxType(BoxTypes.GIFTNOTE_USB); return null; });
            // Captured now so the final page can be searched for each product's id.
            String usbId = pc.getProduct(Product.ProductType.USB).getEcommerceId();
            String noteId = pc.getProduct(Product.ProductType.GIFT_NOTE).getEcommerceId();

            StandIns.press("Checkout");
            // The check takes a true return from press as the prompt having appeared.
            check("an unfinished USB drive asks for files", StandIns.press("Continue Without Files"));
            check("an unfinished note is offered for removal", StandIns.press("Continue Without Note"));

            WebEngine engine = StandIns.checkoutPage();
            StandIns.waitFor(() -> text(engine).contains("Sign in"), 30);
            // Fills the email field and clicks the page's first button.
            StandIns.fx(() -> engine.executeScript(
                    "document.getElementById('email').value = 'ann@example.com'; document.querySelector('button').click()"));
            check("signing in stores the account's token", StandIns.waitFor(() -> prefs.getAuthToken() != null, 30));
            // The note's id must be missing because "Continue Without Note" took it out of the
            // cart.
            check("the checkout page lists the cart without the note", StandIns.waitFor(() -> text(engine).contains("ann@example.com"), 30)
                    && text(engine).contains(usbId) && !text(engine).contains(noteId));
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            s.stop();
        }
        System.out.println("CheckoutStandInTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static String text(WebEngine engine) {
        try {
            // Returns empty text before a document loads or if the script fails, so the wait loops
            // keep polling.
            return StandIns.fx(() -> engine.getDocument() == null ? ""
                    : String.valueOf(engine.executeScript("document.body ? document.body.innerText : ''")));
        } catch (Exception e) {
            return "";
        }
    }

    private static void check(String name, boolean ok) {
        if (ok) passed++; else failed++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
    }
}
