/*
 * Drives the cart page through console lines, the way a player would, and checks what the plugin
 * prints back. Each test starts a connected server with one joined player through
 * StorePageTest.shop. cartWith builds a cart from the store page and returns the printed cart
 * page. The first test covers quantity changes, checkout and the empty-cart reply. The second
 * makes a product unavailable in the store data, then tests remove, clear and back.
 */
package com.solrora.webstore;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static com.solrora.webstore.StorePageTest.PAGE_END;
import static com.solrora.webstore.StorePageTest.addButton;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CartPageTest {

    /**
     * Set by each test and stopped after it, so every test gets a fresh server folder.
     */
    private Server server;

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Adds these products from the store page, then opens the cart page. */
    private String cartWith(String... productNames) {
        // Awaiting PAGE_END makes sure the whole page has been printed before its button rows are
        // searched.
        String page = server.type("Steve /shop").await(PAGE_END);
        for (String name : productNames) {
            // Each click reprints the store page, so the next product's button row is looked up on
            // the newest page.
            page = server.type("Steve click " + addButton(page, name)).await(PAGE_END);
        }
        return server.type("Steve click #ViewCartButton").await(PAGE_END);
    }

    @Test
    void cartPageChangesQuantitiesAndChecksOut() throws Exception {
        server = StorePageTest.shop();
        String cart = cartWith("VIP RANK", "STARTER KIT");
        // The two lines cost 15.00 together, and the steps below show VIP RANK costs 10.00 and
        // STARTER KIT 5.00.
        assertTrue(cart.contains("#CartList[0] #ItemNameLbl.Text = VIP RANK") && cart.contains("TOTAL: 15.00 EUR"));
        // STARTER KIT has no plus button in its row, so its quantity cannot change.
        assertFalse(cart.contains("#CartList[1] #IncreaseBtn"), "no quantity choice: a fixed row");

        cart = server.type("Steve click #CartList[0] #IncreaseBtn").await(PAGE_END);
        // Row 0 at quantity 2 is 2 × 10.00 = 20.00, and 20.00 + 5.00 gives the 25.00 total.
        assertTrue(cart.contains("#CartList[0] #ItemQtyLbl.Text = 2") && cart.contains("#CartList[0] #ItemPriceLbl.Text = 20.00 EUR")
                && cart.contains("TOTAL: 25.00 EUR"));
        // The first minus brings the quantity back to 1, so the total returns to 10.00 + 5.00 =
        // 15.00.
        server.type("Steve click #CartList[0] #DecreaseBtn").await("TOTAL: 15.00 EUR");
        cart = server.type("Steve click #CartList[0] #DecreaseBtn").await(PAGE_END);
        assertTrue(cart.contains("#CartList[0] #ItemNameLbl.Text = STARTER KIT") && cart.contains("TOTAL: 5.00 EUR"), "- at 1 removes the line");

        String out = server.type("Steve click #CheckoutButton").await(">>> CLICK HERE TO PAY <<<");
        // The checkout link names only the line that is left, at quantity 1.
        assertTrue(out.contains("ORDER CREATED! Total: 5.00 EUR") && out.contains("checkout?cart=6:1&playername=Steve"));
        // A successful checkout empties the cart, so the store page counts 0 items.
        assertTrue(server.type("Steve /shop").await(PAGE_END).contains("#CartItemCountLabel.Text = 0 ITEM"), "emptied");
        server.type("Steve click #ViewCartButton").await(PAGE_END);
        server.type("Steve click #CheckoutButton").await("[to Steve] Your cart is empty!");
        server.type("Steve click #CloseButton").await("[page Steve] closed");
    }

    @Test
    void unavailableProductKeepsTheCartAndRemoveClearAndBackWork() throws Exception {
        server = StorePageTest.shop();
        cartWith("VIP RANK", "RUBY PACK", "EMERALD PACK");
        JsonObject store = Server.storeData();
        // The first product in the served data now needs extra information. The file is rewritten
        // in place, so the next checkout request sees it.
        store.getAsJsonArray("products").get(0).getAsJsonObject().addProperty("needs_info", true);
        Files.writeString(Server.STORE_DATA, store.toString());
        // The failed checkout leaves all three lines in place, which the remove step below relies
        // on.
        server.type("Steve click #CheckoutButton").await("One or more products in your cart are unavailable.");

        String cart = server.type("Steve click #CartList[0] #RemoveBtn").await(PAGE_END);
        // Removing row 0 moves RUBY PACK up to row 0, and the two packs left add up to 6.00.
        assertTrue(cart.contains("#CartList[0] #ItemNameLbl.Text = RUBY PACK") && cart.contains("TOTAL: 6.00 EUR"));
        cart = server.type("Steve click #ClearButton").await(PAGE_END);
        // Once cleared, the list shows the empty-cart message and the total drops to zero.
        assertTrue(cart.contains("append SolroRa/EmptyCartMessage.ui to #CartList") && cart.contains("TOTAL: 0.00 EUR"));
        assertTrue(server.type("Steve click #BackButton").await(PAGE_END).contains("SolroRaStorePage"));
    }
}
