/*
 * Drives MallActivity through Screen, which finds views by their text, clicks them and types into
 * fields, then checks what is shown or what the local demo saved. Each test starts a fresh
 * activity and walks one job: shop and location choice, accounts and referrals, invite links, the
 * seller, delivery, sorting, branch and company workspaces, the service map and profile edits.
 * Steps that save in the background are awaited with waitFor or waitUntil before the next click.
 * Stored state is read back through Screen.snapshot and Screen.order.
 */
package com.garveza.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The jobs of the shopping start and the team workspaces, clicked through MallActivity. */
@RunWith(RobolectricTestRunner.class)
public class MallActivityTest {
    @Test public void startOpensTheShopOfTheFirstLocation() {
        Screen screen = Screen.start();
        assertTrue(screen.shows("Cebu City"));
        assertTrue(screen.shows("Premium white rice"));
        assertTrue(screen.shows("Everyday woven tote"));
        // Family rice pack belongs to the Mandaue shop, as the next test shows, so it must not
        // appear while Cebu is chosen.
        assertFalse(screen.shows("Family rice pack"));
    }

    @Test public void choosingAServiceLocationShowsItsShop() {
        Screen screen = Screen.start();
        screen.click("Choose service location").click("Mandaue City");
        assertTrue(screen.shows("Family rice pack"));
        assertFalse(screen.shows("Premium white rice"));
        // The location chooser can also be reached from the Account tab, and the choice carries
        // over to the Shop tab.
        screen.tab("Account").click("Choose service location").click("Consolacion");
        assertTrue(screen.shows("Consolacion"));
        screen.tab("Shop");
        assertTrue(screen.shows("Local milled rice"));
    }

    @Test public void accountCreateSignInAndSignOut() {
        Screen screen = Screen.start();
        // A guest cart item is added first, so creating the account later merges it and brings up
        // the combined-selections notice.
        screen.click("Add to cart");
        Screen.waitUntil(() -> screen.shows("In your cart"));
        screen.tab("Account").click("Create an account").type("Full name", "Ana Cruz").type("Username", "Ana_C")
                .type("Password", "ana-secret-1").type("Confirm password", "ana-secret-2").click("Create account");
        // Mismatched passwords are caught on the form and shown as the error of the confirm field.
        assertEquals("Passwords do not match. Enter the same password again.", screen.fieldError("Confirm password"));
        screen.type("Confirm password", "ana-secret-1").type("Sponsor code (optional)", "sv-demo").click("Create account");
        screen.waitFor("Your guest selections were combined").click("OK");
        // The mixed-case username is shown lower-cased, and the lower-case sponsor code recorded
        // the demo account as sponsor.
        assertTrue(screen.shows("@ana_c"));
        assertEquals("demo", screen.snapshot().optJSONObject("referrals").optString("sponsor"));
        // The second Sign out click searches the topmost dialog first, so it presses the
        // confirming button with the same label.
        screen.click("Sign out").click("Sign out");
        screen.waitFor("Sign in with username");
        screen.click("Sign in with username").type("Username", "ana_c").click("Sign in");
        // An empty password shows up as the error of the password field.
        assertEquals("Enter your password.", screen.fieldError("Password"));
        screen.type("Password", "wrong-password").click("Sign in").waitFor("Incorrect username or password");
        screen.type("Password", "ana-secret-1").click("Sign in").waitFor("@ana_c");
        assertTrue(screen.shows("Ana Cruz"));
    }

    @Test public void referralsShowTheCodeAndCopyIt() {
        Screen screen = Screen.start();
        screen.tab("Referrals");
        assertTrue(screen.shows("Your invite code is waiting"));
        screen.signIn("demo", "demo12345").click("My referral network");
        assertTrue(screen.shows("SV-DEMO"));
        assertTrue(screen.shows("Level 1"));
        screen.click("Copy link");
        ClipboardManager clipboard = (ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link carries the code in upper case.
        assertEquals("https://www.invite-host.example/invite?code=SV-DEMO", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen.click("Share invite");
        // Sharing goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen.activity).getNextStartedActivity().getAction());
    }

    @Test public void inviteLinkOpensCreateAccountWithTheSponsorCode() {
        // An invite link in the app's own scheme opens account creation with the code filled in,
        // upper-cased.
        Screen screen = Screen.start(new Intent(Intent.ACTION_VIEW, Uri.parse("symvita://invite?code=sv-demo")));
        assertTrue(screen.shows("Create your account"));
        assertEquals("SV-DEMO", screen.field("Sponsor code (optional)").getText().toString());
        screen.click("Cancel").tab("Shop");
        // A web invite link on the invite host fills in the code too. The same path on another
        // host opens no dialog and leaves the shop showing.
        screen.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite-host.example/invite?code=SV-ANA")));
        assertEquals("SV-ANA", screen.field("Sponsor code (optional)").getText().toString());
        screen.click("Cancel").tab("Shop");
        screen.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/invite?code=SV-ANA")));
        assertFalse(screen.dialogShowing());
        assertTrue(screen.shows("Add to cart"));
    }

    @Test public void guideOpensFromAccount() {
        Screen screen = Screen.start();
        screen.tab("Account").click("Read the English guide");
        assertTrue(screen.shows("Symvita Shopping guide"));
        assertTrue(screen.shows("cash-on-delivery order"));
    }

    @Test public void sellerWithoutAStoreSeesTheEmptyStateAndARestartReopensItsProductDraft() {
        Screen screen = Screen.start();
        screen.signIn("demo", "demo12345").click("Seller");
        assertTrue(screen.shows("No assigned store in this location"));
        screen.tab("Products");
        assertTrue(screen.shows("No assigned store in this location"));
        // The draft key joins username, seller id, location id and product id, matching the stored
        // draft's fields, and activeEditor names the draft to reopen. commit writes synchronously,
        // so the fresh activity started next can read it.
        String key = "draft_demo_seller-cebu-1_cebu_cebu-rice";
        screen.activity.getSharedPreferences("product-drafts", Context.MODE_PRIVATE).edit().putString("activeEditor", key)
                .putString(key, Ui.obj("username", "demo", "sellerId", "seller-cebu-1", "locationId", "cebu", "id", "cebu-rice", "name", "Rice, 5 kg").toString()).commit();
        assertEquals("Rice, 5 kg", Screen.start().field("Product name").getText().toString());
    }

    @Test public void deliveryConfirmsDeliveryAndCod() {
        Screen screen = Screen.start();
        // The first Confirm, without the checkbox, and the second, without handover details, are
        // each refused with a prompt; only the third saves.
        screen.click("Delivery").tab("Tasks").click("Confirm delivery & COD").click("Confirm");
        assertTrue(screen.shows("Confirm the completed handover before saving."));
        screen.click("I confirm customer receipt and full COD collection.").click("Confirm");
        assertTrue(screen.shows("Enter the customer handover details."));
        screen.type("Delivery handover details", "Handed to Bea at the gate").click("Confirm");
        Screen.waitUntil(() -> !screen.dialogShowing());
        // The order becomes delivered and its codStatus becomes rider.
        assertEquals("delivered", screen.order("SM-01005").optString("status"));
        assertEquals("rider", screen.order("SM-01005").optString("codStatus"));
    }

    @Test public void sortingReceivesPacksDispatchesAndAcknowledgesCash() {
        Screen screen = Screen.start();
        screen.click("Sorting").tab("Inbound").click("Acknowledge arrival at sorting")
                .click("I have checked the details and completed this handover.").click("Confirm");
        // Handover actions finish in the background, so the test waits for the stored status
        // before moving on.
        Screen.waitUntil(() -> "received".equals(screen.order("SM-01002").optString("status")));
        screen.waitFor("Confirm checked and packed");
        screen.tab("Dispatch").click("Assign rider & dispatch").click("I have checked the details and completed this handover.").click("Assign & dispatch");
        Screen.waitUntil(() -> "dispatched".equals(screen.order("SM-01004").optString("status")));
        // Dispatch records the assigned rider on the order.
        assertEquals("rider-cebu", screen.order("SM-01004").optString("riderId"));
        screen.waitFor("Dispatch control").tab("Cash").click("Acknowledge sorting receipt")
                .click("I received and counted the full cash amount shown above.").click("Record receipt");
        // Recording a receipt without a reference is refused; with SORT-1 it sets codStatus to
        // sorting.
        assertTrue(screen.shows("Enter the reference and confirm the completed transaction."));
        screen.type("Cash receipt reference", "SORT-1").click("Record receipt");
        Screen.waitUntil(() -> "sorting".equals(screen.order("SM-01006").optString("codStatus")));
    }

    @Test public void branchChangesAnAssignmentAndOpensOrders() {
        Screen screen = Screen.start();
        screen.click("Branch").tab("Assignments").click("Change sorting center").click("Save");
        Screen.waitUntil(() -> !screen.dialogShowing());
        // Saving the dialog without changing the choice still shows the assigned sorting center.
        assertTrue(screen.shows("Sorting: Cebu Central Sorting"));
        screen.tab("Orders").click("View items and history");
        assertTrue(screen.shows("SM-01008"));
        assertTrue(screen.shows("Cebu roasted coffee × 1"));
        assertTrue(screen.shows("Order placed · stock reserved"));
        // The branch order detail lists items and history but offers no delivery pin.
        assertFalse(screen.shows("View delivery pin"));
    }

    @Test public void companyEditsFeesAcknowledgesReceiptAndRecordsPayout() {
        Screen screen = Screen.start();
        // A non-numeric fee is refused with a format error; 55.50 is accepted and shown as ₱55.50.
        screen.click("Company").tab("Fees").click("Edit local fees").type("Delivery fee (PHP)", "abc").click("Save rates");
        assertTrue(screen.shows("Enter a valid amount with up to two decimal places."));
        screen.type("Delivery fee (PHP)", "55.50").click("Save rates");
        screen.waitFor("₱55.50");
        screen.tab("Collections").click("Acknowledge company receipt").type("Cash receipt reference", "CO-1")
                .click("I received and counted the full cash amount shown above.").click("Record receipt");
        Screen.waitUntil(() -> "company".equals(screen.order("SM-01007").optString("codStatus")));
        screen.waitFor("Company receipts recorded").tab("Payouts").click("Record seller payout").type("External payout reference", "PAY-1")
                .click("The listed sellers have received the full external payment.").click("Record payout");
        // The company receipt sets codStatus to company, and the payout sets payoutStatus to paid
        // for SM-01007.
        Screen.waitUntil(() -> "paid".equals(screen.order("SM-01007").optString("payoutStatus")));
        screen.waitFor("Recorded payouts").tab("Referrals");
        assertTrue(screen.shows("Sponsor commissions"));
        screen.tab("Team");
        // The Team tab of the company workspace asks for company access, and its back button
        // returns to the overview.
        assertTrue(screen.shows("Company access required"));
        screen.click("Back to overview");
        assertTrue(screen.shows("Local business control"));
    }

    @Test public void nextActionOpensTheTabWithItsQueueFilter() {
        Screen screen = Screen.start();
        screen.click("Sorting").click("Open receiving queue");
        // Each next-action button opens its tab filtered to one status, so the count reads 1 of 2
        // with the filter named.
        assertTrue(screen.shows("1 of 2 orders · Ready for pickup"));
        screen.tab("Overview").click("Open packing queue");
        assertTrue(screen.shows("1 of 2 orders · At sorting center"));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void serviceMapZoomsMovesAndCloses() {
        Screen screen = Screen.start();
        screen.click("Delivery").tab("Map").click("Open service map");
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("cebu", started.getStringExtra("locationId"));
        Screen map = new Screen(Robolectric.buildActivity(MapActivity.class, started).setup().get());
        assertTrue(map.shows("Cebu City · OpenStreetMap"));
        // Robolectric's native graphics sets up its decoder on first use, and two tile workers that
        // reach that first use together can hang the test JVM; one decode here sets it up first.
        BitmapFactory.decodeFile(new File(map.activity.getFilesDir(), "maps/first-use.png").getPath());
        // Drawing starts the tile loads. They fail in the test, so the unavailable notice shows,
        // and Retry followed by a redraw fails the same way.
        map.draw();
        map.waitFor("Map tiles unavailable");
        map.click("Retry").draw();
        map.waitFor("Map tiles unavailable");
        map.click("+");
        // One press of + brings the shown zoom to 7.
        assertTrue(map.shows("Zoom 7"));
        map.type("Latitude", "10.3157").type("Longitude", "123.8854").click("Go");
        // Go recenters the map on the typed coordinates, shown to six decimals.
        assertTrue(map.shows("Center: 10.315700, 123.885400"));
        // A latitude of 95 is outside −90 to 90, so the map refuses it with a dialog; OK closes it
        // and Back finishes the activity.
        map.type("Latitude", "95").click("Go");
        assertTrue(map.shows("Check coordinates"));
        map.click("OK").click("Back");
        assertTrue(map.activity.isFinishing());
    }

    @Test public void editProfileAndChangePassword() {
        Screen screen = Screen.start();
        screen.signIn("demo", "demo12345").click("Edit profile").type("Full name", "Demo Buyer").type("Phone (optional)", "0917 555 0000")
                .type("Address (optional)", "12 Mango Ave").click("Save changes");
        screen.waitFor("Demo Buyer");
        assertTrue(screen.shows("0917 555 0000"));
        // The profile count rises with the details just filled in.
        assertTrue(screen.shows("3 of 4 profile details added"));
        screen.click("Change password").type("Current password", "demo12345").type("New password", "new-secret-99")
                .type("Confirm new password", "new-secret-99").click("Save password");
        Screen.waitUntil(() -> !screen.dialogShowing());
        screen.click("Sign out").click("Sign out").waitFor("Sign in with username");
        // After the change, the old password is refused and only the new one signs in.
        screen.signIn("demo", "demo12345");
        assertTrue(screen.shows("Incorrect username or password"));
        screen.type("Password", "new-secret-99").click("Sign in").waitFor("Demo Buyer");
    }
}
