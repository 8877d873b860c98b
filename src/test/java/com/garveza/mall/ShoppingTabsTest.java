/*
 * Clicks through the shopper tabs of MallActivity with Screen: shop, cart, checkout with a map
 * pin, orders, alerts with device notifications, and the demo reset after stored data fails to
 * load. Steps that save run in the background, so the tests wait for the text they produce before
 * going on. Stored carts, orders and products are read back through the snapshot. The checkout
 * test also builds the pin-picking MapActivity from the intent the cart started and hands its
 * result back by hand.
 */
package com.garveza.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shopping tabs, clicked through MallActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTabsTest {
    @Test public void shopAddsProductsToTheCart() {
        Screen screen = Screen.start();
        screen.click("Add to cart");
        screen.waitFor("In your cart");
        screen.click("Choose service location").click("Mandaue City").click("Add to cart");
        screen.waitFor("In your cart");
        JSONObject carts = screen.snapshot().optJSONObject("carts");
        // Carts are kept per location, so each shop holds its own line.
        assertEquals(1, carts.optJSONObject("cebu").optInt("cebu-rice"));
        assertEquals(1, carts.optJSONObject("mandaue").optInt("mandaue-rice"));
    }

    @Test public void cartChangesQuantitiesAndTotals() {
        Screen screen = Screen.start();
        screen.tab("Cart");
        assertTrue(screen.shows("Your cart is empty"));
        screen.tab("Shop").click("Add to cart");
        screen.waitFor("In your cart").tab("Cart");
        screen.click("+");
        // Two rice at ₱62.00 make ₱124.00, and adding the ₱49.00 delivery fee gives ₱173.00.
        screen.waitFor("2 × ₱62.00");
        assertTrue(screen.shows("₱124.00"));
        assertTrue(screen.shows("₱49.00"));
        assertTrue(screen.shows("₱173.00"));
        screen.click("-");
        // Removing the last unit empties the cart.
        screen.waitFor("1 × ₱62.00").click("-");
        screen.waitFor("Your cart is empty");
    }

    @Test public void checkoutWithAPinPlacesACodOrder() {
        Screen screen = Screen.start();
        screen.click("Add to cart");
        screen.waitFor("In your cart").tab("Cart").type("Delivery address", "12 Mango Ave").type("Contact phone", "0917 123 4567").click("Place COD order");
        // A guest is asked to sign in before an order is placed.
        screen.waitFor("Sign in with your username before placing an order.");
        // OK closes the dialog left open after sign-in. Clearing the address then makes checkout
        // fail on its length rule.
        screen.signIn("demo", "demo12345").click("OK").tab("Cart").type("Delivery address", "").click("Place COD order");
        screen.waitFor("address must contain 1–300 characters.");
        // The name field is filled in from the signed-in profile.
        assertEquals("Demo Customer", screen.field("Full name").getText().toString());
        screen.type("Delivery address", "12 Mango Ave").click("Choose delivery pin");
        // Pin picking is started for a result with pick set. Robolectric does not run the started
        // activity, so the test builds the map from that intent and feeds its result back itself.
        Intent pick = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("pick", false));
        Screen map = new Screen(Robolectric.buildActivity(MapActivity.class, pick).setup().get());
        map.type("Latitude", "10.3157").type("Longitude", "123.8854").click("Go").click("Save pin");
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(map.activity).getResultIntent());
        Screen.settle();
        // The chosen pin shows to five decimals, and the typed address survives the return from
        // the map.
        assertTrue(screen.shows("10.31570, 123.88540"));
        assertEquals("12 Mango Ave", screen.field("Delivery address").getText().toString());
        // The new order takes the next id after the 24 already stored.
        screen.click("Place COD order").waitFor("SM-01025");
        JSONObject order = screen.order("SM-01025");
        // One rice at 6200 plus the 4900 delivery fee gives 11100, in hundredths of a peso.
        assertEquals(11100, order.optLong("total"));
        assertEquals("0917 123 4567", order.optString("phone"));
        assertEquals(10.3157, order.optDouble("latitude"), 1e-9);
        screen.click("View items and history").click("View delivery pin");
        Intent pinned = shadowOf(screen.activity).getNextStartedActivity();
        // Viewing the pin opens the map with the order's coordinates as extras.
        assertEquals(123.8854, pinned.getDoubleExtra("destinationLongitude", 0), 1e-9);
    }

    @Test public void ordersListsTheUsersOrdersAndCancels() {
        Screen screen = Screen.start();
        screen.tab("Orders");
        assertTrue(screen.shows("Sign in to see your orders"));
        screen.click("Sign in").type("Username", "demo").type("Password", "demo12345").click("Sign in");
        screen.waitFor("SM-01024");
        assertTrue(screen.shows("Preparing items"));
        screen.click("Cancel order").click("Confirm");
        // The first Cancel order button belongs to SM-01018. Cancelling returns its reserved
        // coffee, bringing Consolacion stock to 41.
        Screen.waitUntil(() -> "cancelled".equals(screen.order("SM-01018").optString("status")));
        screen.waitFor("Cancelled");
        assertEquals(41, Ui.find(screen.snapshot().optJSONArray("products"), "consolacion-coffee").optInt("stock"));
    }

    @Test public void alertsListMarkReadAndNotificationOpensAlerts() {
        Screen screen = Screen.start();
        // Granting the notification permission lets the cancellation post a device notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        screen.signIn("demo", "demo12345").click("Choose service location").click("Consolacion").tab("Alerts");
        assertTrue(screen.shows("No alerts yet"));
        // Turns on order notifications for this device.
        screen.click("Order notifications on this device");
        screen.tab("Orders").click("Cancel order").click("Confirm");
        Screen.waitUntil(() -> "cancelled".equals(screen.order("SM-01018").optString("status")));
        screen.tab("Alerts");
        assertTrue(screen.shows("Order cancelled. Reserved stock has been released."));
        assertTrue(screen.shows("New"));
        screen.click("Mark as read");
        assertFalse(screen.shows("New"));
        screen.click("View order");
        assertTrue(screen.shows("Order cancelled · reserved stock returned"));
        NotificationManager manager = (NotificationManager) screen.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        // Starts a fresh activity from the intent saved in the notification's pending intent.
        // After Close, the alert actions and the notification switch must both show.
        Screen opened = Screen.start(shadowOf(posted.contentIntent).getSavedIntent());
        opened.click("Close");
        assertTrue(opened.shows("Mark as read") || opened.shows("View order"));
        assertTrue(opened.shows("Order notifications on this device"));
    }

    @Test public void resetDemoDataAndTheStorageErrorNotice() {
        // Unparseable JSON under the stored state key makes loading fail. The storage notice
        // shows, and cart changes are refused until the demo data is reset.
        RuntimeEnvironment.getApplication().getSharedPreferences("symvita_local_demo", Context.MODE_PRIVATE).edit().putString("state-v1", "{broken").commit();
        Screen screen = Screen.start();
        assertTrue(screen.shows("Saved demo data could not be read or saved."));
        screen.click("Add to cart");
        screen.waitFor("Cart not updated").click("OK").tab("Account").click("Reset demo data").click("Confirm");
        Screen.waitUntil(() -> !screen.shows("Saved demo data could not be read"));
        screen.tab("Shop").click("Add to cart");
        screen.waitFor("In your cart");
    }
}
