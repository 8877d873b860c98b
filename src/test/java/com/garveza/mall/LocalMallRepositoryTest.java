/*
 * Exercises LocalMallRepository through execute(action, request) with the action names the app
 * uses, and checks outcomes by reading snapshot() back as JSON. The helpers build a request from
 * alternating keys and values, look up orders and products in a fresh snapshot, and place a
 * standard Cebu checkout under a given client key. Refused requests surface as
 * IllegalArgumentException. Each test signs in or out itself, because carts, order ownership,
 * password changes and profile edits depend on the current session.
 */
package com.garveza.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the shopping jobs rest on, in the local demo. */
@RunWith(RobolectricTestRunner.class)
public class LocalMallRepositoryTest {
    private final LocalMallRepository repository = new LocalMallRepository(RuntimeEnvironment.getApplication());

    private JSONObject run(String action, Object... request) { return repository.execute(action, Ui.obj(request)); }

    /**
     * Each helper rereads snapshot(), so it sees the state left by the last action.
     */
    private JSONObject order(String id) { return Ui.find(repository.snapshot().optJSONArray("orders"), id); }

    private int stock(String id) { return Ui.find(repository.snapshot().optJSONArray("products"), id).optInt("stock"); }

    /**
     * Places the Cebu cart with a valid name, address and phone and no pin, and returns the order
     * id. Reusing a client key lets a retry get the first order back instead of placing a second.
     */
    private String checkout(String clientKey) {
        return run("checkout", "locationId", "cebu", "deliveryLocationId", "cebu", "clientKey", clientKey, "customer", "Demo Customer",
                "address", "12 Mango Ave", "phone", "09171234567").optString("id");
    }

    @Test public void checkoutTotalsSplitTheCommissionAcrossSellersAndKeyRetriesPlaceOnce() {
        run("login", "username", "demo", "password", "demo12345");
        run("addCart", "locationId", "cebu", "productId", "cebu-rice", "delta", 2);
        run("addCart", "locationId", "cebu", "productId", "cebu-soap", "delta", 1);
        // The first argument of assertThrows is only the failure message shown if nothing is
        // thrown; it does not check the exception's text. An expected total of 100 does not match
        // the computed total, so the checkout is refused.
        assertThrows("Prices or delivery fees changed. Review your cart again.", IllegalArgumentException.class, () ->
                run("checkout", "locationId", "cebu", "deliveryLocationId", "cebu", "clientKey", "k1", "customer", "Demo",
                        "address", "12 Mango Ave", "phone", "09171234567", "expectedTotal", 100));
        String id = checkout("k1");
        JSONObject order = order(id);
        // Amounts are in hundredths of a peso. Two rice at 6200 plus one soap at 9500 give 21900,
        // and the 4900 delivery fee brings the total to 26800.
        assertEquals(21900, order.optLong("subtotal"));
        // Commission is 8% of the subtotal: 21900 × 0.08 = 1752.
        assertEquals(1752, order.optLong("commission"));
        assertEquals(26800, order.optLong("total"));
        JSONArray sellers = order.optJSONArray("sellerTotals");
        // Each seller's commission is taken on that seller's own items. 8% of 12400 is 992 and 8%
        // of 9500 is 760, which add up to the order's 1752.
        assertEquals(992, sellers.optJSONObject(0).optLong("commission"));
        assertEquals(760, sellers.optJSONObject(1).optLong("commission"));
        // Seller commissions plus the sellers' net, 1752 + 20148, must give back the 21900
        // subtotal.
        assertEquals(1752 + 20148, sellers.optJSONObject(0).optLong("commission") + sellers.optJSONObject(1).optLong("commission") + order.optLong("sellerNet"));
        // Retrying with key k1 returns the first order's id, and the count stays at 25, so the
        // retry placed nothing new. The checkout also emptied the Cebu cart.
        assertEquals(id, checkout("k1"));
        assertEquals(25, repository.snapshot().optJSONArray("orders").length());
        assertEquals(0, repository.snapshot().optJSONObject("carts").optJSONObject("cebu").length());
    }

    @Test public void checkoutRefusesBadContactsHalfPinsAndAnEmptyCart() {
        run("login", "username", "demo", "password", "demo12345");
        // An empty cart is refused.
        assertThrows(IllegalArgumentException.class, () -> checkout("empty"));
        run("addCart", "locationId", "cebu", "productId", "cebu-rice", "delta", 1);
        // Each refusal breaks one rule in an otherwise valid request: a phone with no digits, a
        // latitude without a longitude, and a delivery location other than the cart's.
        assertThrows(IllegalArgumentException.class, () -> run("checkout", "locationId", "cebu", "deliveryLocationId", "cebu", "clientKey", "k",
                "customer", "Demo", "address", "12 Mango Ave", "phone", "call me"));
        assertThrows(IllegalArgumentException.class, () -> run("checkout", "locationId", "cebu", "deliveryLocationId", "cebu", "clientKey", "k",
                "customer", "Demo", "address", "12 Mango Ave", "phone", "09171234567", "latitude", 10.3));
        assertThrows(IllegalArgumentException.class, () -> run("checkout", "locationId", "cebu", "deliveryLocationId", "mandaue", "clientKey", "k",
                "customer", "Demo", "address", "12 Mango Ave", "phone", "09171234567"));
    }

    @Test public void stockIsReservedAtCheckoutAndReturnedOnCancel() {
        run("login", "username", "demo", "password", "demo12345");
        int before = stock("cebu-coffee");
        run("addCart", "locationId", "cebu", "productId", "cebu-coffee", "delta", 3);
        String id = checkout("k2");
        // Checkout takes the three units out of stock at once, and cancelling puts them back.
        assertEquals(before - 3, stock("cebu-coffee"));
        run("cancelOrder", "orderId", id);
        assertEquals(before, stock("cebu-coffee"));
        assertEquals("cancelled", order(id).optString("status"));
        // A second cancel of the same order is refused, and so is cancelling seeded order
        // SM-01003. Once signed out, cancelling SM-01001 is refused as well.
        assertThrows(IllegalArgumentException.class, () -> run("cancelOrder", "orderId", id));
        assertThrows(IllegalArgumentException.class, () -> run("cancelOrder", "orderId", "SM-01003"));
        run("logout");
        assertThrows(IllegalArgumentException.class, () -> run("cancelOrder", "orderId", "SM-01001"));
    }

    @Test public void cartChangesStayWithinStockAndLocation() {
        // A delta of 21 is refused while 20 is accepted below, so 20 is the most this Cebu line
        // can hold. Also refused are a zero change, a product from another location, and a
        // decrease on a line that holds nothing.
        assertThrows(IllegalArgumentException.class, () -> run("addCart", "locationId", "cebu", "productId", "cebu-bag", "delta", 21));
        assertThrows(IllegalArgumentException.class, () -> run("addCart", "locationId", "cebu", "productId", "cebu-bag", "delta", 0));
        assertThrows(IllegalArgumentException.class, () -> run("addCart", "locationId", "mandaue", "productId", "cebu-bag", "delta", 1));
        assertThrows(IllegalArgumentException.class, () -> run("addCart", "locationId", "cebu", "productId", "cebu-bag", "delta", -1));
        run("addCart", "locationId", "cebu", "productId", "cebu-bag", "delta", 20);
        assertEquals(20, repository.snapshot().optJSONObject("carts").optJSONObject("cebu").optInt("cebu-bag"));
    }

    @Test public void theGuestCartMergesIntoTheUsersCartAtSignIn() {
        run("login", "username", "demo", "password", "demo12345");
        run("addCart", "locationId", "cebu", "productId", "cebu-rice", "delta", 2);
        run("logout");
        // Signing out hides the signed-in user's cart, so the guest starts with no carts.
        assertEquals(0, repository.snapshot().optJSONObject("carts").length());
        run("addCart", "locationId", "cebu", "productId", "cebu-rice", "delta", 3);
        run("addCart", "locationId", "mandaue", "productId", "mandaue-soap", "delta", 1);
        // Signing in adds the guest's quantities to the user's saved ones, 2 + 3 = 5 rice in Cebu,
        // and keeps the Mandaue line. The reply carries a notice saying so.
        JSONObject reply = run("login", "username", "demo", "password", "demo12345");
        assertTrue(reply.optString("cartNotice").startsWith("Your guest selections were combined"));
        JSONObject carts = repository.snapshot().optJSONObject("carts");
        assertEquals(5, carts.optJSONObject("cebu").optInt("cebu-rice"));
        assertEquals(1, carts.optJSONObject("mandaue").optInt("mandaue-soap"));
        run("logout");
        assertEquals(0, repository.snapshot().optJSONObject("carts").length());
        // With no guest selections to merge, the notice is empty.
        assertTrue(run("login", "username", "demo", "password", "demo12345").optString("cartNotice").isEmpty());
    }

    @Test public void profileDetailsAndPasswordChangesNeedTheSignedInAccount() {
        // Profile changes need a signed-in account.
        assertThrows(IllegalArgumentException.class, () -> run("updateProfile", "displayName", "Nobody"));
        // Registering also signs the new account in, so the session holds its profile at once.
        run("register", "username", "ana", "password", "ana-secret-1", "displayName", "Ana Cruz", "phone", "0917 123 4567",
                "email", "ana@example.com", "address", "", "organization", "");
        JSONObject session = repository.snapshot().optJSONObject("session");
        assertEquals("ana@example.com", session.optJSONObject("profile").optString("email"));
        // The snapshot text holds no passwordHash field.
        assertTrue(!repository.snapshot().toString().contains("passwordHash"));
        // A blank name paired with a one-digit phone is refused.
        assertThrows(IllegalArgumentException.class, () -> run("updateProfile", "displayName", " ", "phone", "1"));
        run("updateProfile", "displayName", "Ana Reyes", "phone", "", "email", "ana@example.com", "address", "12 Mango Ave", "organization", "");
        session = repository.snapshot().optJSONObject("session");
        assertEquals("Ana Reyes", session.optString("displayName"));
        assertEquals("12 Mango Ave", session.optJSONObject("profile").optString("address"));
        // A password change needs the correct current password and a new password that is long
        // enough.
        assertThrows(IllegalArgumentException.class, () -> run("changePassword", "currentPassword", "wrong-secret", "newPassword", "ana-secret-2"));
        assertThrows(IllegalArgumentException.class, () -> run("changePassword", "currentPassword", "ana-secret-1", "newPassword", "short"));
        run("logout");
        run("login", "username", "ana", "password", "ana-secret-1");
        run("changePassword", "currentPassword", "ana-secret-1", "newPassword", "ana-secret-2");
        run("logout");
        // While signed out, a password change is refused. After the change, only the new password
        // signs in.
        assertThrows(IllegalArgumentException.class, () -> run("changePassword", "currentPassword", "ana-secret-2", "newPassword", "ana-secret-3"));
        assertThrows(IllegalArgumentException.class, () -> run("login", "username", "ana", "password", "ana-secret-1"));
        run("login", "username", "ana", "password", "ana-secret-2");
        // A new repository on the same application reads the saved session, which shows the
        // profile change and the sign-in were stored.
        assertEquals("Ana Reyes", new LocalMallRepository(RuntimeEnvironment.getApplication()).snapshot().optJSONObject("session").optString("displayName"));
    }
}
