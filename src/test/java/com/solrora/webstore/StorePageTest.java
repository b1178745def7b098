/*
 * Tests the store page the plugin prints for a joined player. It covers the catalogue shown,
 * category filtering, paging, and what adding a product does. Each line of the page is printed as
 * a control's text, entries, value or binding. addButton finds a product's row on a printed page
 * and gives the selector of that row's add button. CartPageTest also uses addButton, PAGE_END and
 * shop. shop returns a server that is connected to the sample store and has one player joined.
 */
package com.solrora.webstore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorePageTest {

    /**
     * The close button's binding is the last line of a printed page, so awaiting it means the
     * whole page is in the output.
     */
    static final String PAGE_END = "bind Activating #CloseButton {Action=CLOSE}";
    private Server server;

    @AfterEach
    void stop() {
        server.stop();
    }

    /** The add-to-cart button of this product on the page printed in out. */
    static String addButton(String out, String productName) {
        // The newline after the name rules out matches on a longer name that starts the same way.
        // For example, a row "#ProductList[3] #ProductNameLbl.Text = RUBY PACK" gives
        // "#ProductList[3] #AddToCartBtn".
        Matcher m = Pattern.compile("#ProductList\\[(\\d+)] #ProductNameLbl.Text = " + productName + "\n").matcher(out);
        // Fails the test when the product is not on the page, for example when it sits on another
        // page or in a filtered-out category.
        assertTrue(m.find(), productName + " is not on the page");
        return "#ProductList[" + m.group(1) + "] #AddToCartBtn";
    }

    static Server shop() throws Exception {
        Server server = Server.connected(store -> { });
        server.type("join Steve");
        return server;
    }

    @Test
    void storePageShowsTheVisibleCatalogueAndAddsToCart() throws Exception {
        server = shop();
        String page = server.type("Steve /shop").await(PAGE_END);
        // These cover the header labels and three price formats: a discount shown as a percentage,
        // a monthly price and a price for a number of months.
        for (String shown : new String[]{"#TitleLabel.Text = DEMO STORE", "#CartItemCountLabel.Text = 0 ITEM",
                "#CartPreviewLabel.Text = YOUR CART IS EMPTY", "#PageInfoLabel.Text = Page 1 / 1", "= VIP RANK\n",
                "= 20.00 EUR (-20%)", "= 4.99 EUR / month", "= 12.99 EUR / 3 months"}) {
            assertTrue(page.contains(shown), shown);
        }
        // Hidden, sold-out and retired products must not be listed, and the page must print
        // without an error.
        for (String left : new String[]{"HIDDEN CRATE", "SOLD OUT CAPE", "RETIRED HAT", "[page ERROR]"}) {
            assertFalse(page.contains(left), left);
        }
        page = server.type("Steve click " + addButton(page, "VIP RANK")).await(PAGE_END);
        assertTrue(page.contains("#CartItemCountLabel.Text = 1 ITEM") && page.contains("#CartPreviewLabel.Text = VIP RANK"));
    }

    @Test
    void dropdownListsVisibleCategoriesAndChoosingOneFilters() throws Exception {
        server = shop();
        // Entries are label=value pairs. A subcategory's label is indented by two spaces under its
        // parent, and ALL comes first.
        assertTrue(server.type("Steve /shop").await(PAGE_END).contains("#CategoryDropdown.Entries = "
                + "['ALL'=ALL, 'RANKS'=RANKS, '  VIP'=VIP, 'ITEMS'=ITEMS, '  GEMS'=GEMS, 'SUPPORTER'=SUPPORTER]"));
        String page = server.type("Steve select #CategoryDropdown RANKS").await(PAGE_END);
        // Choosing a parent category also lists the products of its subcategories.
        assertTrue(page.contains("= LEGEND RANK") && page.contains("= MVP RANK"), "a parent shows its subcategories' products");
        assertFalse(page.contains("= RUBY PACK"));
        page = server.type("Steve select #CategoryDropdown VIP").await(PAGE_END);
        assertTrue(page.contains("#CategoryDropdown.Value = VIP") && page.contains("= VIP RANK"));
        assertFalse(page.contains("= LEGEND RANK"));
    }

    @Test
    void pagesHold28ProductsAndPrevAfterNextOnTheLastPageGoesBack() throws Exception {
        server = Server.connected(store -> {
            JsonArray products = store.getAsJsonArray("products");
            // Adds 20 products at 1.00 with no other fields. This pushes the visible catalogue
            // past one page of 28 rows.
            for (int id = 100; id < 120; id++) {
                JsonObject p = new JsonObject();
                p.addProperty("id", id);
                p.addProperty("name", "Extra " + id);
                p.addProperty("price", 1.0);
                products.add(p);
            }
        });
        server.type("join Steve");
        String page = server.type("Steve /shop").await(PAGE_END);
        // Page 1 holds rows 0 to 27, which is 28 products, and row 28 is not printed.
        assertTrue(page.contains("Page 1 / 2") && page.contains("#ProductList[27]") && !page.contains("#ProductList[28]"));
        assertTrue(server.type("Steve click #NextPageButton").await(PAGE_END).contains("Page 2 / 2"));
        // Next on the last page stays on page 2 instead of going past it, so one Prev then returns
        // to page 1.
        assertTrue(server.type("Steve click #NextPageButton").await(PAGE_END).contains("Page 2 / 2"));
        assertTrue(server.type("Steve click #PrevPageButton").await(PAGE_END).contains("Page 1 / 2"));
    }

    @Test
    void addToCartFollowsTheCheckoutAnswer() throws Exception {
        server = shop();
        String page = server.type("Steve /shop").await(PAGE_END);
        // CUSTOM PET needs extra information, so the page closes and the player gets a link to its
        // item page.
        String out = server.type("Steve click " + addButton(page, "CUSTOM PET")).await(">>> CLICK HERE TO SEE <<<");
        assertTrue(out.contains("[page Steve] closed") && out.contains("This product requires additional information."));
        assertTrue(out.contains("[link: https://demo.solrora.com/item/custom-pet?playername=Steve]"));

        page = server.type("Steve /shop").await(PAGE_END);
        // A subscription product is not put in the cart. An order is created straight away, and
        // the player gets a checkout link showing the monthly price.
        out = server.type("Steve click " + addButton(page, "MONTHLY SUPPORTER")).await(">>> CLICK HERE TO PAY <<<");
        assertTrue(out.contains("[page Steve] closed") && out.contains("ORDER CREATED! Total: 4.99 EUR / month"));
        assertTrue(out.contains("[link: https://demo.solrora.com/checkout?cart=8:1&playername=Steve]"));

        page = server.type("Steve /shop").await(PAGE_END);
        String button = addButton(page, "STARTER KIT");
        page = server.type("Steve click " + button).await(PAGE_END);
        // A product with no quantity choice is added once, and its add button is then disabled.
        assertTrue(page.contains("1 ITEM") && page.contains(button + ".Disabled = true"), "no quantity choice: added once");
    }

    @Test
    void emptyCatalogueSaysTheShopIsUnavailable() throws Exception {
        // With no products, /shop replies with a chat message instead of a page.
        server = Server.connected(store -> store.add("products", new JsonArray()));
        server.type("join Steve");
        server.type("Steve /shop").await("[to Steve] Shop unavailable, please try again.");
    }
}
