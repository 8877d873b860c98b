/*
 * Checks which repository actions record an alert and who each alert reaches. Actions go through
 * LocalAlerts.execute, and results are read back with read() for all alerts or visible(team,
 * username, location) for one viewer.
 */
package com.garveza.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which alerts are recorded, and who sees them. */
@RunWith(RobolectricTestRunner.class)
public class LocalAlertsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both objects share the application context. Robolectric gives each test a fresh application,
     * so alerts saved in one test do not reach the next.
     */
    private final LocalAlerts alerts = new LocalAlerts(context, new LocalMallRepository(context));

    @Test public void anActionThatChangesNothingRecordsNoSecondAlert() {
        alerts.execute("advanceOrder", Ui.obj("orderId", "SM-01002", "expectedStatus", "ready"));
        assertEquals(1, alerts.read().length());
        // Repeating the call throws, because the order is no longer in the expected ready status.
        // The count staying at 1 shows that a refused action records nothing.
        assertThrows(IllegalArgumentException.class, () -> alerts.execute("advanceOrder", Ui.obj("orderId", "SM-01002", "expectedStatus", "ready")));
        // A cart change records no alert, so the count is still 1 afterwards.
        alerts.execute("addCart", Ui.obj("locationId", "cebu", "productId", "cebu-rice", "delta", 1));
        assertEquals(1, alerts.read().length());
        assertEquals("Order is now received.", alerts.read().optJSONObject(0).optString("body"));
    }

    @Test public void internalAlertsAreForTeamsAndShoppersSeeOnlyTheirOwn() {
        alerts.execute("remitRider", Ui.obj("orderId", "SM-01006"));
        alerts.execute("advanceOrder", Ui.obj("orderId", "SM-01003"));
        // Both alerts, from the cash remittance and from the order advance, reach the sorting team
        // in Cebu, and none reach a team in another location.
        assertEquals(2, alerts.visible("sorting", "", "cebu").length());
        assertEquals(0, alerts.visible("sorting", "", "mandaue").length());
        JSONArray shopper = alerts.visible("shopping", "demo", "cebu");
        assertEquals(1, shopper.length());
        assertEquals("SM-01003", shopper.optJSONObject(0).optString("orderId"));
        // A shopper sees only alerts on their own orders, so a blank or a different username gets
        // none.
        assertEquals(0, alerts.visible("shopping", "", "cebu").length());
        assertEquals(0, alerts.visible("shopping", "ana", "cebu").length());
        alerts.execute("resetDemo", Ui.obj());
        assertEquals(0, alerts.read().length());
    }
}
