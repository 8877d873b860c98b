/*
 * Builds the operations workspaces for the seller, delivery, sorting, branch and company roles
 * inside a supplied LinearLayout, reading one repository snapshot per render. render stores that
 * snapshot, the role, the selected location and, for sellers, the resolved store id in fields that
 * every helper reads, so the helpers only make sense after render has set them. Orders move
 * through statuses (placed, ready, received, packed, dispatched, delivered) and, once delivered,
 * through COD custody values (rider, sorting, company). Each screen lists the orders at its stage
 * and opens a confirmation dialog that submits a named action through OpsForm and then runs the
 * refresh callback. Queue filter choices are kept in SharedPreferences per role, location, store
 * and tab, and nextAction buttons write a filter there before switching tabs.
 */
package com.garveza.mall;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances keep the collaborators given at construction and overwrite the snapshot fields on each
 * render, so one object can be reused across tabs and role switches.
 */
public final class OpsScreens {
    private final Activity activity;
    private final MallRepository repository;
    private final SharedPreferences preferences;
    /**
     * Run after successful submissions and whenever a queue filter changes, so the host can
     * rebuild the screen from a new snapshot.
     */
    private final Runnable refresh;
    /**
     * Receives an order id; used by every "View items and history", statement and settlement
     * button.
     */
    private final Consumer<String> openOrder;
    private final Runnable openMap;
    /**
     * May be null. Then nextAction draws no button, and the company "Back to overview" button does
     * nothing when tapped.
     */
    private final Consumer<String> openTab;
    /**
     * Both are replaced at the start of each render; location is the entry of the "locations"
     * array whose id matches the selected location.
     */
    private JSONObject data, location;
    /**
     * sellerId stays empty for every role except seller, and filterKey only adds it to the
     * preference key for sellers.
     */
    private String currentRole, sellerId, locationId;

    /**
     * Passes a null openTab, so screens built this way show no tab-switching buttons.
     */
    public OpsScreens(Activity activity, MallRepository repository, Runnable refresh, Consumer<String> openOrder, Runnable openMap) {
        this(activity, repository, refresh, openOrder, openMap, null);
    }

    public OpsScreens(Activity activity, MallRepository repository, Runnable refresh, Consumer<String> openOrder, Runnable openMap, Consumer<String> openTab) {
        this.activity = activity;
        this.repository = repository;
        this.refresh = refresh;
        this.openOrder = openOrder;
        this.openMap = openMap;
        this.openTab = openTab;
        // Private preference file that holds only the saved queue filter keys written by
        // selectFilter and nextAction.
        preferences = activity.getSharedPreferences("symvita_ops", Activity.MODE_PRIVATE);
    }

    /**
     * The "shopping" role gets only an unavailable notice. Any other unknown role gets the title
     * and subtitle but no body, since none of the role branches match.
     */
    public void render(LinearLayout root, String role, String tab, String selectedLocation) {
        if (!"shopping".equals(role)) {
            // A fresh snapshot is taken on every render, so counts and totals reflect the
            // repository at the moment the tab is drawn.
            data = repository.snapshot();
            currentRole = role;
            // Cleared before sellerPicker runs so a store resolved in an earlier render cannot
            // carry over into another role or location.
            sellerId = "";
            locationId = selectedLocation;
            location = Ui.find(data.optJSONArray("locations"), locationId);
            // On the "Overview" tab the title is the prettified role plus " workspace"; any other
            // tab uses the tab name itself as the title.
            Ui.title(root, "Overview".equals(tab) ? Ui.pretty(role) + " workspace" : tab);
            Ui.subtitle(root, location.optString("name", "Selected service location") + " · Connected operations");
            if ("seller".equals(role)) {
                sellerPicker(root);
                // sellerPicker empties sellerId when no valid store is found in this location, and
                // then no seller tab is drawn at all.
                if (sellerId.isEmpty()) {
                    Ui.empty(root, "No assigned store in this location", "Select your store's service location. Company can review your seller assignment if it is missing.");
                    return;
                }
                // Unrecognised tab names fall through to the role's overview, and the same holds
                // for each role branch below.
                if ("Products".equals(tab)) products(root);
                else if ("Orders".equals(tab)) sellerOrders(root);
                else if ("Earnings".equals(tab)) earnings(root);
                else sellerOverview(root);
            } else if ("delivery".equals(role)) {
                if ("Tasks".equals(tab)) deliveryTasks(root);
                else if ("Cash".equals(tab)) deliveryCash(root);
                else if ("Map".equals(tab)) map(root);
                else deliveryOverview(root);
            } else if ("sorting".equals(role)) {
                if ("Inbound".equals(tab)) inbound(root);
                else if ("Dispatch".equals(tab)) dispatch(root);
                else if ("Cash".equals(tab)) sortingCash(root);
                else sortingOverview(root);
            } else if ("branch".equals(role)) {
                if ("Assignments".equals(tab)) assignments(root);
                else if ("Orders".equals(tab)) branchOrders(root);
                else if ("Map".equals(tab)) map(root);
                else branchOverview(root);
            } else if ("company".equals(role)) {
                // Team and Setup share one admin screen, which receives the tab name to choose
                // what to draw; a back button follows it because these tabs have no overview
                // cards.
                if ("Team".equals(tab) || "Setup".equals(tab)) {
                    new AccountAdminScreens(activity, refresh).render(root, data, tab);
                    Ui.button(root, "Back to overview", false, () -> {
                        if (openTab != null) openTab.accept("Overview");
                    });
                }
                else if ("Fees".equals(tab)) fees(root);
                else if ("Collections".equals(tab)) collections(root);
                else if ("Payouts".equals(tab)) payouts(root);
                else if ("Referrals".equals(tab)) new ReferralAdminScreens(activity, repository, refresh, openOrder).render(root, data, locationId);
                else companyOverview(root);
            }
        } else Ui.empty(root, "Workspace unavailable", "Use the separately installed app for this team's work.");
    }

    /**
     * Resolves the seller's store. It takes the session's sellerId first, and falls back to the
     * only local seller when exactly one exists. For example, no session id and two local sellers
     * leave the id empty, so render shows the "No assigned store" message.
     */
    private void sellerPicker(LinearLayout root) {
        List<JSONObject> sellers = local("sellers");
        JSONObject session = data.optJSONObject("session");
        sellerId = session == null ? "" : session.optString("sellerId");
        // The single-seller fallback applies only when the session gives no id; a session id is
        // never replaced here.
        if (sellerId.isEmpty()&&sellers.size()==1) sellerId = sellers.get(0).optString("id");
        JSONObject seller = Ui.find(data.optJSONArray("sellers"), sellerId);
        // A seller that is not found (an empty object) or that belongs to another location clears
        // the id, so another area's store is never shown here.
        if (seller.length() == 0||!locationId.equals(seller.optString("locationId"))) { sellerId = ""; return; }
        LinearLayout store = Ui.card(root);
        Ui.badge(store, "Your assigned store");
        Ui.text(store, seller.optString("name"), 20, Ui.NAVY, true);
        Ui.gap(store, 6);
        Ui.text(store, "Products and preparation are limited to this store by your account permissions.", 14, Ui.MUTED, false);
    }

    /**
     * Counts for the seller dashboard come from the same seller-scoped lists that the Products and
     * Orders tabs use.
     */
    private void sellerOverview(LinearLayout root) {
        List<JSONObject> products = sellerProducts();
        List<JSONObject> orders = sellerOrderList();
        long active=0, low=0, waiting=0;
        // A product with no "active" field counts as active. Low stock means five units or fewer
        // and also counts hidden products.
        for (JSONObject product: products) { if (product.optBoolean("active", true)) active++; if (product.optInt("stock")<=5) low++; }
        // Same rule as needsPreparation: the order is still placed and this seller's share is not
        // "ready".
        for (JSONObject order: orders) if ("placed".equals(order.optString("status"))&&!"ready".equals(sellerShare(order).optString("status"))) waiting++;
        summary(root, "Your local storefront", "Keep stock current and prepare orders before their sorting handover.", "Active products", String.valueOf(active), "Awaiting preparation", String.valueOf(waiting));
        section(root, "What to do next");
        nextAction(root, "Prepare customer orders", waiting + " order(s) need your store's confirmation. Check the items before handing them over.", "Open preparation queue", "Orders", "needs-preparation");
        // Opens Products on the low-stock filter only when some product is low; otherwise it
        // resets the saved filter to "all".
        nextAction(root, "Keep your catalog ready", low + " product(s) have five or fewer units. Update stock, prices, and visibility.", "Manage products", "Products", low > 0 ? "low-stock" : "all");
        nextAction(root, "Follow your earnings", "Review deductions, company receipts, and recorded payouts for your store.", "View earnings", "Earnings", null);
    }

    /**
     * The add button sits above the empty-state check so a new seller can still create the first
     * product.
     */
    private void products(LinearLayout root) {
        Ui.button(root, "+ Add product", true, () -> editProduct(null));
        Ui.gap(root, 16);
        List<JSONObject> products = sellerProducts();
        // Returns before the filter spinner is drawn, so an empty catalog shows one message and no
        // filter.
        if (products.isEmpty()) { Ui.empty(root, "Build your catalog", "Add a product with a price and available stock. It will appear only in this service location."); return; }
        // The keys given to these filters are what gets saved in preferences; "low-stock" must
        // match the key written by sellerOverview.
        products = selectFilter(root, "Products", products,
                filter("all", "All products", product -> true),
                filter("low-stock", "Low stock", product -> product.optInt("stock") <= 5),
                filter("visible", "Visible in shop", product -> product.optBoolean("active", true)),
                filter("hidden", "Hidden products", product -> !product.optBoolean("active", true)));
        // Shown when a saved filter matches nothing even though the catalog has products.
        if (products.isEmpty()) Ui.empty(root, "No products in this view", "Choose All products to see the rest of your catalog.");
        for (JSONObject product: products) {
            LinearLayout card = Ui.card(root);
            Ui.badge(card, product.optBoolean("active", true) ? "Visible in local catalog" : "Hidden from shopping");
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(product.optString("name") + " product photo");
            // -1 is MATCH_PARENT, so the photo spans the card width at a fixed 164dp height, and
            // CENTER_CROP fills it.
            card.addView(image, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 164)));
            // The image is filled in by ProductImages using the repository; this screen only sets
            // up the view.
            ProductImages.bind(image, product, repository);
            Ui.gap(card, 12);
            Ui.text(card, product.optString("name"), 19, Ui.INK, true);
            // The description is only drawn when non-empty and is cut to three lines with an
            // ellipsis.
            if (!product.optString("description").isEmpty()) { Ui.gap(card, 6); TextView d=Ui.text(card, product.optString("description"), 14, Ui.MUTED, false); d.setMaxLines(3); d.setEllipsize(TextUtils.TruncateAt.END); }
            Ui.gap(card, 8);
            // The unit label falls back to "item" when the product has none.
            Ui.line(card, "Price / " + product.optString("unit", "item"), Ui.money(product.optLong("price")));
            Ui.line(card, "Available stock", String.valueOf(product.optInt("stock")));
            Ui.line(card, "Category", product.optString("category", "General"));
            Ui.button(card, "Edit product", false, () -> editProduct(product));
        }
    }

    private void editProduct(JSONObject existing) {
        // The cast means this screen must be hosted by a MallActivity; any other Activity throws
        // ClassCastException when Add or Edit is tapped.
        ProductEditor.show((MallActivity) activity, repository, existing, sellerId, locationId, refresh);
    }

    /**
     * Lists only orders in which this store has a positive gross amount (see sellerOrderList),
     * with filters for the seller's own preparation state.
     */
    private void sellerOrders(LinearLayout root) {
        notice(root, "Your seller sub-orders", "Confirm only your store's items. A customer order becomes ready for pickup after every seller has confirmed preparation.");
        showOrders(root,
                selectFilter(root, "Orders", sellerOrderList(),
                        filter("all", "All orders", order -> true),
                        filter("needs-preparation", "Needs preparation", this::needsPreparation),
                        filter("prepared", "Your items prepared", order -> "ready".equals(sellerShare(order).optString("status")) && !isClosed(order)),
                        statusFilter("delivered"),
                        statusFilter("cancelled")),
                "seller", 0);
    }

    /**
     * Splits non-cancelled orders into three totals by this seller's net. For example, net 900
     * with payoutStatus "paid" goes to paid; with codStatus "company" it goes to payable; anything
     * else goes to pending.
     */
    private void earnings(LinearLayout root) {
        List<JSONObject> orders = sellerOrderList();
        long pending=0, payable=0, paid=0;
        for (JSONObject order: orders) {
            // Cancelled orders are left out of every total, but the card loop below still lists
            // them with a net of 0.
            if ("cancelled".equals(order.optString("status"))) continue;
            // sellerNet reads the seller's share in sellerTotals and is 0 when the order has no
            // share for this store.
            long net = sellerNet(order);
            if ("paid".equals(order.optString("payoutStatus"))) paid += net;
            else if ("company".equals(order.optString("codStatus"))) payable += net;
            else pending += net;
        }
        summary(root, "Seller earnings", "Proceeds after the commission captured at checkout. Delivery charges are excluded.", "Pending funds", Ui.money(pending), "Eligible / reconciled", Ui.money(payable));
        Ui.metric(root, "Recorded payouts", Ui.money(paid));
        // Every seller order is listed here, including cancelled ones, in snapshot order rather
        // than newest first.
        for (JSONObject order: orders) {
            LinearLayout card=Ui.card(root);
            Ui.text(card,order.optString("id"),16,Ui.INK,true);Ui.gap(card,10);
            Ui.line(card,"Your product proceeds",Ui.money(sellerGross(order)));
            Ui.line(card,"Your net proceeds",Ui.money("cancelled".equals(order.optString("status")) ? 0 : sellerNet(order)));
            Ui.line(card,"Payout",payoutLabel(order));
            Ui.button(card,"View order statement",false,() -> openOrder.accept(order.optString("id")));
        }
        // Checked after the loop because an empty list adds no cards.
        if (orders.isEmpty()) Ui.empty(root, "No earnings yet", "Your order proceeds and payouts will appear here after customers place local orders.");
    }

    private void deliveryOverview(LinearLayout root) {
        // Both counts come from count(), which covers every order in the selected location with
        // that status.
        summary(root, "Your delivery route", "Sorting assigns prepared packages to your rider account. Confirm delivery after the customer receives the order and pays COD.", "Assigned deliveries", String.valueOf(count("dispatched")), "Delivered", String.valueOf(count("delivered")));
        section(root, "What to do next");
        nextAction(root, "Complete assigned deliveries", count("dispatched") + " order(s) are assigned to you and on the way.", "Open assigned tasks", "Tasks", "dispatched");
        // Sum of the totals of delivered orders whose COD custody is still "rider".
        nextAction(root, "Hand over collected cash", Ui.money(sum(cashOrders("rider"), "total")) + " is recorded with you. Sorting staff count and acknowledge receipt.", "View cash to hand over", "Cash", null);
    }

    /**
     * Only dispatched and delivered orders are listed; showOrders adds the delivery confirmation
     * button to dispatched ones.
     */
    private void deliveryTasks(LinearLayout root) {
        notice(root, "Assigned deliveries", "Sorting records dispatch and assigns a rider. Confirm delivery here only after receiving payment and completing the customer handover.");
        showOrders(root,
                selectFilter(root, "Tasks", ordersWith("dispatched", "delivered"),
                        filter("all", "All assigned orders", order -> true),
                        statusFilter("dispatched"),
                        statusFilter("delivered")),
                "delivery", 0);
    }

    /**
     * Display only: there is no button here, because riders record nothing. The receipt is
     * recorded from sortingCash through the "remitRider" action.
     */
    private void deliveryCash(LinearLayout root) {
        List<JSONObject> orders = cashOrders("rider");
        Ui.metric(root, "Cash held by riders", Ui.money(sum(orders, "total")));
        notice(root, "Hand cash to sorting staff", "Count the full COD amount with the sorting receiver. Only the Sorting App records its receipt. Balances reflect the latest server records for your assigned deliveries.");
        if (!orders.isEmpty()) section(root, orders.size() + " cash handover(s) awaiting sorting receipt");
        for (JSONObject order: orders) { LinearLayout card=orderCard(root,order); Ui.line(card,"Amount to hand over",Ui.money(order.optLong("total"))); Ui.line(card,"Receiving team",centerName(order)); Ui.text(card,"Sorting staff must count and acknowledge this cash. Delivery cannot record receipt on their behalf.",15,Ui.MUTED,false); }
        if (orders.isEmpty()) Ui.empty(root, "No rider cash outstanding", "COD from confirmed deliveries appears here until the sorting center acknowledges remittance.");
    }

    /**
     * Expected arrivals are orders in "ready" status and awaiting packing are orders in
     * "received"; both counts cover the whole location.
     */
    private void sortingOverview(LinearLayout root) {
        summary(root, "Receive, verify, pack", "Keep every seller sub-order together with its customer order. Dispatch only after the package is complete.", "Expected arrivals", String.valueOf(count("ready")), "Awaiting packing", String.valueOf(count("received")));
        section(root, "What to do next");
        nextAction(root, "Receive and check orders", count("ready") + " order(s) await arrival. Verify every seller's items before receiving.", "Open receiving queue", "Inbound", "ready");
        nextAction(root, "Pack complete orders", count("received") + " order(s) are received and need packing. " + count("packed") + " are ready for a rider.", "Open packing queue", "Inbound", "received");
        // Shows both custody stages at once: cash still with riders and cash already held by
        // sorting.
        nextAction(root, "Receive and reconcile cash", Ui.money(sum(cashOrders("rider"),"total")) + " awaits sorting receipt; " + Ui.money(sum(cashOrders("sorting"),"total")) + " is at sorting awaiting company acknowledgment.", "Open sorting cash", "Cash", null);
    }

    /**
     * Covers the two sorting steps before packing is done: "ready" orders get the arrival button
     * and "received" orders get the packing button in showOrders.
     */
    private void inbound(LinearLayout root) {
        notice(root, "Receive with a count", "Confirm the seller, quantities, and condition against the order. Only complete orders can move to packing.");
        showOrders(root,
                selectFilter(root, "Inbound", ordersWith("ready", "received"),
                        filter("all", "All inbound orders", order -> true),
                        statusFilter("ready"),
                        statusFilter("received")),
                "sorting", 0);
    }

    /**
     * "packed" orders get the rider assignment button; "dispatched" ones are listed only so their
     * progress can be followed.
     */
    private void dispatch(LinearLayout root) {
        notice(root, "Dispatch control", "Assign a packed order to an active rider at this sorting center. The Delivery App then confirms the assigned customer delivery.");
        showOrders(root,
                selectFilter(root, "Dispatch", ordersWith("packed", "dispatched"),
                        filter("all", "All dispatch orders", order -> true),
                        statusFilter("packed"),
                        statusFilter("dispatched")),
                "sorting", 0);
    }

    /**
     * Incoming is cash still with riders and outgoing is cash already at sorting; only incoming
     * rows get a button, since the company records its own receipt in collections.
     */
    private void sortingCash(LinearLayout root) {
        List<JSONObject> incoming=cashOrders("rider"), outgoing=cashOrders("sorting");
        summary(root,"Sorting cash custody","Receive counted COD from riders, then hand the full amount to company finance. Only Company records its own receipt.","Awaiting sorting receipt",Ui.money(sum(incoming,"total")),"Held by sorting",Ui.money(sum(outgoing,"total")));
        notice(root,"Count before confirming","Record sorting receipt only after receiving and counting the rider's full COD amount. This records a receipt in the shared ledger and does not transfer money.");
        section(root,"Rider cash to receive ("+incoming.size()+")");
        // Each button captures its own order, so the dialog shows and submits that order's total.
        for(JSONObject order:incoming){ LinearLayout card=orderCard(root,order); Ui.line(card,"Expected cash from rider",Ui.money(order.optLong("total"))); Ui.button(card,"Acknowledge sorting receipt",true,() -> confirmCash("remitRider",order,"Acknowledge sorting receipt?","Confirm sorting staff received and counted "+Ui.money(order.optLong("total"))+" from the delivery rider for this order. This records a receipt; it does not transfer funds.")); }
        if(incoming.isEmpty()) Ui.empty(root,"No rider cash awaiting receipt","COD held by riders appears here after customer delivery is recorded.");
        section(root,"Cash for company handover ("+outgoing.size()+")");
        for(JSONObject order:outgoing){ LinearLayout card=orderCard(root,order); Ui.line(card,"Amount to hand over",Ui.money(order.optLong("total"))); Ui.line(card,"Receiving team","Company finance"); Ui.text(card,"Company finance must count and acknowledge this cash in the Company App. Sorting cannot record receipt on its behalf.",15,Ui.MUTED,false); }
        if(outgoing.isEmpty()) Ui.empty(root,"No sorting cash awaiting company receipt","Cash acknowledged by sorting appears here for the company handover.");
    }

    /**
     * The title falls back to "Local branch" when the location has no branch name.
     */
    private void branchOverview(LinearLayout root) {
        summary(root,location.optString("branch","Local branch"),"Coordinate the sellers, sorting centers, and riders serving this locality.","Local sellers",String.valueOf(local("sellers").size()),"Local riders",String.valueOf(local("riders").size()));
        section(root,"What to do next");
        nextAction(root,"Keep the local network connected",local("centers").size()+" sorting center(s) serve this area. Review seller and rider assignments.","Manage assignments","Assignments",null);
        // Open orders are those in the five stages before delivery; delivered, cancelled and any
        // other status are not counted.
        nextAction(root,"Follow orders in progress",ordersWith("placed","ready","received","packed","dispatched").size()+" open order(s). Find the stage and team responsible for the next step.","Track local orders","Orders","active");
        nextAction(root,"View the service area","Explore the selected locality on the map. Reference pins show the service area; live rider tracking is not connected.","Open service area","Map",null);
    }

    /**
     * Lists the local centers and then the seller and rider rows, each with a button that opens
     * editAssignment.
     */
    private void assignments(LinearLayout root) {
        notice(root, "Within this locality only", "Connect sellers and riders to a local sorting center. Cross-city assignments are blocked.");
        section(root, "Sorting centers");
        for (JSONObject center: local("centers")) {
            LinearLayout card = Ui.card(root);
            Ui.text(card, center.optString("name"), 18, Ui.INK, true);
            Ui.gap(card, 8);
            // A center without an address shows the location name instead.
            Ui.text(card, center.optString("address", location.optString("name")), 15, Ui.MUTED, false);
        }
        section(root, "Seller assignments");
        assignmentRows(root, "sellers", "assignSeller");
        section(root, "Rider assignments");
        assignmentRows(root, "riders", "assignRider");
    }

    /**
     * collection selects both the rows and the wording of the empty message, for example "No local
     * riders"; action is the submit action name passed through to editAssignment.
     */
    private void assignmentRows(LinearLayout root, String collection, String action) {
        List<JSONObject> rows = local(collection);
        for (JSONObject row : rows) {
            LinearLayout card = Ui.card(root);
            Ui.text(card, row.optString("name"), 17, Ui.INK, true);
            Ui.gap(card, 8);
            Ui.text(card, "Sorting: " + Ui.name(data, "centers", row.optString("centerId")), 15, Ui.MUTED, false);
            Ui.button(card, "Change sorting center", false, () -> editAssignment(row, action));
        }
        if (rows.isEmpty()) Ui.empty(root, "No local " + collection, "There are no " + collection + " registered for this service location.");
    }

    /**
     * Only centers in the selected location are offered, which keeps assignments inside this
     * locality on this screen.
     */
    private void editAssignment(JSONObject row, String action) {
        List<JSONObject> centers = local("centers");
        if (centers.isEmpty()) {
            // Stops before building the dialog because a spinner with no entries would leave
            // nothing to select.
            Ui.alert(activity, "No sorting center", "This locality needs a registered sorting center before assignments can be made.");
            return;
        }
        LinearLayout form = form();
        Ui.text(form, row.optString("name"), 18, Ui.INK, true);
        Ui.gap(form, 12);
        Ui.text(form, "Sorting center in " + location.optString("name"), 14, Ui.MUTED, true);
        List<String> names = new ArrayList<>();
        int initial = 0;
        // Preselects the row's current center. If none matches, index 0 stays selected, so saving
        // without a change assigns the first center.
        for (int i=0;i<centers.size();i++) { names.add(centers.get(i).optString("name")); if (centers.get(i).optString("id").equals(row.optString("centerId"))) initial=i; }
        Spinner center = spinner(form, names, initial);
        TextView error = error(form);
        // The builder gets a null Save listener; the real handler is attached in the show
        // listener, once getButton returns the button view.
        MallDialog dialog = new MallDialog.Builder(activity)
                .setTitle("Update local assignment").setCanceledOnTouchOutside(false).setView(form)
                .setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The spinner's position indexes centers directly, because names was built from
            // centers in the same order.
            JSONObject body = Ui.obj("id", row.optString("id"), "locationId", locationId, "centerId", centers.get(center.getSelectedItemPosition()).optString("id"));
            OpsForm.submit(activity, dialog, form, action, body, error, refresh);
        }));
        dialog.show();
    }

    /**
     * Branch users see every local order; the "active" filter excludes delivered and cancelled
     * orders.
     */
    private void branchOrders(LinearLayout root) {
        notice(root,"Follow the next handover","Review the team responsible at each stage. Seller, sorting, and delivery workspaces record the handovers.");
        showOrders(root,
                selectFilter(root, "Orders", local("orders"),
                        filter("all", "All orders", order -> true),
                        filter("active", "In progress", order -> !isClosed(order)),
                        statusFilter("placed"),
                        statusFilter("ready"),
                        statusFilter("received"),
                        statusFilter("packed"),
                        statusFilter("dispatched"),
                        statusFilter("delivered"),
                        statusFilter("cancelled")),
                "branch", 0);
    }

    /**
     * Counts access requests with status "pending"; a missing array or a null entry adds nothing.
     */
    private void companyOverview(LinearLayout root) {
        JSONArray accounts=data.optJSONArray("accessRequests"); int accountPending=0; for(int index=0;accounts!=null&&index<accounts.length();index++) { JSONObject account=accounts.optJSONObject(index); if(account!=null&&"pending".equals(account.optString("status"))) accountPending++; }
        nextAction(root,"Build your service network","Create and maintain service locations, sorting centers, sellers, and riders.","Open service setup","Setup",null);
        nextAction(root,"Approve and assign your team",accountPending+" account request(s) await review. Control app access and each person's service assignments.","Manage team access","Team",null);
        // An empty location object means no location was selected or found. In that case only the
        // company-wide actions and a notice are shown, and the method returns.
        if (location.length() == 0) {
            // The notice depends on whether any location exists yet: none at all prompts creating
            // one, otherwise it prompts choosing one.
            if (data.optJSONArray("locations") == null || data.optJSONArray("locations").length() == 0) notice(root,"Start with your real service area","Create a city or municipality in Service setup, then add the sorting center and team. Keep it inactive until the catalog and fees are ready.");
            else notice(root,"Open a local workspace","Tap Choose service location above to review an area's fees, collections and payouts. Team and service setup are available for the whole company.");
            return;
        }
        long delivered=0, revenue=0;
        // Only delivered orders count. For example, subtotal 1000, commission 100 and deliveryFee
        // 50 add 1000 to product value and 150 to fees.
        for (JSONObject order: ordersWith("delivered")) { delivered += order.optLong("subtotal"); revenue += order.optLong("commission") + order.optLong("deliveryFee"); }
        summary(root, "Local business control", "Review this city's fees, collections, and settlement records. Seller proceeds are tracked separately from company fees.", "Delivered product value", Ui.money(delivered), "Fees on delivered orders", Ui.money(revenue));
        section(root, "What to do next");
        nextAction(root, "Acknowledge company collections", Ui.money(sum(cashOrders("sorting"), "total")) + " is recorded with sorting centers. Verify receipt before settlement.", "Review collections", "Collections", null);
        // eligiblePayouts applies the same rule as the Payable list in payouts: delivered, company
        // custody, not yet paid.
        nextAction(root, "Settle eligible seller proceeds", eligiblePayouts().size() + " order(s) have delivered items and company-reconciled COD.", "Review seller payouts", "Payouts", null);
        nextAction(root, "Manage sponsor commissions", "Configure fixed peso amounts for levels 1–10, paid once per completed order. Review upline payouts separately from seller proceeds.", "Open sponsor commissions", "Referrals", null);
        nextAction(root, "Manage this area's rates", "Review delivery fees and seller commission. Saved changes apply to new orders.", "Configure local fees", "Fees", null);
        Ui.text(root, "Fees are revenue, not profit. Rider pay, packing, and other costs are not deducted in this view.", 14, Ui.MUTED, false);
    }

    /**
     * Without a selected location there are no fees to show, so only a prompt is drawn.
     */
    private void fees(LinearLayout root) {
        if (location.length() == 0) { Ui.empty(root, "Choose a service location", "Create a location in Service setup, then select it to configure fees."); return; }
        // feeMode defaults to percentage. Commission is shown from basis points, for example 1250
        // shows as "12.50%"; fixed mode shows fixedFee as money.
        String mode=location.optString("feeMode","percentage"); LinearLayout card=Ui.card(root); Ui.badge(card,"Applies to new local orders"); Ui.text(card,location.optString("name")+" fees",20,Ui.INK,true); Ui.gap(card,14); Ui.line(card,"Customer delivery fee",Ui.money(location.optLong("deliveryFee"))); Ui.line(card,"Commission method","fixed".equals(mode) ? "Fixed per customer order" : "Percentage of products"); Ui.line(card,"Commission","fixed".equals(mode) ? Ui.money(location.optLong("fixedFee")) : percent(location.optInt("commissionBps"))+"%"); Ui.text(card,"Percentage applies to the product subtotal. A fixed order commission is charged once per customer checkout and allocated across sellers. Existing orders retain their saved fees.",15,Ui.MUTED,false); Ui.button(card,"Edit local fees",true,this::editFees);
    }

    /**
     * Fields are prefilled from stored cents and basis points, for example deliveryFee 4500
     * becomes "45.00".
     */
    private void editFees() {
        LinearLayout form=form(); Ui.text(form,"New orders in "+location.optString("name")+" use these rates.",15,Ui.MUTED,false); Ui.gap(form,14);
        EditText delivery=Ui.field(form,"Delivery fee (PHP)",amount(location.optLong("deliveryFee")),android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Ui.text(form,"Seller commission method",14,Ui.MUTED,true);
        // Spinner position 1 means fixed and 0 means percentage; the same mapping is used when the
        // body is built on save.
        Spinner mode=spinner(form,Arrays.asList("Percentage of product subtotal","Fixed fee per customer order"),"fixed".equals(location.optString("feeMode"))?1:0);
        EditText percentage=Ui.field(form,"Percentage rate (0–100)",percent(location.optInt("commissionBps")),android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText fixed=Ui.field(form,"Fixed order commission (PHP)",amount(location.optLong("fixedFee")),android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); Ui.text(form,"Only the selected commission method applies. Delivery is paid by the customer; commission is deducted from seller proceeds.",15,Ui.MUTED,false);
        TextView error=error(form);
        MallDialog dialog=new MallDialog.Builder(activity).setTitle("Configure local fees").setCanceledOnTouchOutside(false).setView(Ui.scroll(activity,form)).setNegativeButton("Cancel",null).setPositiveButton("Save rates",null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                // Parsing errors thrown here are caught below and shown in the form, so the dialog
                // stays open.
                long deliveryCents=Ui.cents(Ui.val(delivery)), fixedCents=Ui.cents(Ui.val(fixed));
                // The percentage is parsed with two decimals, so its cents value is the rate in basis points.
                long bps=Ui.cents(Ui.val(percentage));
                // 100,000,000 cents is the PHP 1,000,000 ceiling in the message.
                if(deliveryCents<0||deliveryCents>100_000_000||fixedCents<0||fixedCents>100_000_000) throw new IllegalArgumentException("Fees must be from PHP 0 to PHP 1,000,000.");
                // 10,000 basis points is 100%. For example, entering 12.5 gives 1250.
                if(bps<0||bps>10_000) throw new IllegalArgumentException("Percentage must be from 0 to 100.");
                // Both the percentage and the fixed amount are sent whatever the mode; feeMode
                // tells which one applies.
                JSONObject body=Ui.obj("locationId",locationId,"deliveryFee",deliveryCents,"feeMode",mode.getSelectedItemPosition()==1?"fixed":"percentage","commissionBps",(int)bps,"fixedFee",fixedCents);
                OpsForm.submit(activity,dialog,form,"saveFees",body,error,refresh);
            } catch(Exception e) { showError(error, message(e)); }
        }));
        dialog.show();
    }

    /**
     * Custody totals come from delivered orders only, grouped by codStatus: rider, sorting and
     * company.
     */
    private void collections(LinearLayout root) {
        summary(root,"COD custody","The order remains separate from its cash status. Company receipt must be recorded before a seller payout.","With riders",Ui.money(sum(cashOrders("rider"),"total")),"With sorting",Ui.money(sum(cashOrders("sorting"),"total")));
        Ui.metric(root,"Company receipts recorded",Ui.money(sum(cashOrders("company"),"total")));
        // Only cash held by sorting can be acknowledged here, because the sorting receipt must
        // already be recorded.
        List<JSONObject> orders = cashOrders("sorting");
        section(root,"Sorting remittances to acknowledge ("+orders.size()+")");
        for(JSONObject order:orders){ LinearLayout card=orderCard(root,order); Ui.line(card,"Expected receipt",Ui.money(order.optLong("total"))); Ui.button(card,"Acknowledge company receipt",true,() -> confirmCash("remitCenter",order,"Acknowledge company receipt?","Confirm company finance received "+Ui.money(order.optLong("total"))+" for this order. This records a receipt; it does not transfer funds.")); }
        if(orders.isEmpty()) Ui.empty(root,"No sorting remittances pending","Rider collections must first be acknowledged by a sorting center.");
    }

    /**
     * Only delivered orders are considered. "paid" is checked before codStatus, so a paid order
     * never shows up again as payable.
     */
    private void payouts(LinearLayout root) {
        List<JSONObject> payable=new ArrayList<>(),paid=new ArrayList<>();
        for(JSONObject order:ordersWith("delivered")) { if("paid".equals(order.optString("payoutStatus"))) paid.add(order); else if("company".equals(order.optString("codStatus"))) payable.add(order); }
        // Totals use the order-level sellerNet, which covers every seller in the order.
        summary(root,"Seller settlement","Payable amounts use the fees captured at checkout. Record a completed external payment without sending a bank or wallet payment.","Eligible seller proceeds",Ui.money(sum(payable,"sellerNet")),"Recorded as paid",Ui.money(sum(paid,"sellerNet")));
        // The confirmation dialog lists each seller's share from sellerTotals before the total is
        // recorded.
        for(JSONObject order:payable){ LinearLayout card=orderCard(root,order); Ui.line(card,"Seller proceeds",Ui.money(order.optLong("sellerNet"))); Ui.line(card,"Company commission",Ui.money(order.optLong("commission"))); Ui.button(card,"Record seller payout",true,() -> confirmCash("paySeller",order,"Record seller payout?","Record "+Ui.money(order.optLong("sellerNet"))+" as paid to the sellers in this order. All seller shares will be marked paid. No actual payment is sent.")); }
        if(payable.isEmpty()) Ui.empty(root,"No payouts eligible","Delivered orders become eligible after company COD receipt is recorded. Paid orders remain in the shared order history.");
        // Paid orders only get a section when at least one exists, each linking to its order
        // record.
        if(!paid.isEmpty()) { section(root,"Recorded payouts"); for(JSONObject order:paid){ LinearLayout card=Ui.card(root); Ui.badge(card,"Payout recorded"); Ui.line(card,order.optString("id"),Ui.money(order.optLong("sellerNet"))); Ui.button(card,"View settlement record",false,() -> openOrder.accept(order.optString("id"))); } }
    }

    /**
     * Counts and the location name come from the snapshot; the map itself opens through the
     * openMap callback.
     */
    private void map(LinearLayout root) {
        LinearLayout card=Ui.card(root); Ui.badge(card,"OpenStreetMap"); Ui.text(card,"Your local network",22,Ui.INK,true); Ui.gap(card,10);
        Ui.text(card,"Explore sellers and sorting centers within "+location.optString("name")+". The map opens with this service location selected.",15,Ui.MUTED,false); Ui.button(card,"Open service map",true,openMap);
        Ui.gap(card,12); Ui.line(card,"Local sellers",String.valueOf(local("sellers").size())); Ui.line(card,"Sorting centers",String.valueOf(local("centers").size())); Ui.text(card,"Map data © OpenStreetMap contributors. An internet connection is needed for map tiles.",14,Ui.MUTED,false);
    }

    // Newest orders first; a limit of 0 shows every order.
    private void showOrders(LinearLayout root, List<JSONObject> orders, String role, int limit) {
        // Each card gets the role's next-step text, and at most one action button chosen by role
        // and status: the seller confirms own items on placed orders; sorting receives ready
        // orders, packs received ones and dispatches packed ones with a rider; delivery confirms
        // dispatched orders with proof. Every caller here passes a limit of 0.
        int shown=0; for (int index=orders.size()-1; index>=0; index--) { JSONObject order=orders.get(index); LinearLayout card=orderCard(root,order); String status=order.optString("status"); Ui.gap(card,10); Ui.text(card,nextStep(order,role),15,Ui.NAVY,false); if("seller".equals(role)) { JSONObject share=sellerShare(order); Ui.gap(card,10); Ui.line(card,"Your items","ready".equals(share.optString("status"))?"Prepared":Ui.pretty(share.optString("status","pending"))); Ui.line(card,"Your product proceeds",Ui.money(sellerGross(order))); if("placed".equals(status)&&!"ready".equals(share.optString("status"))) Ui.button(card,"Confirm my items prepared",true,() -> confirmStep(order,"advanceSeller","Confirm prepared items","Check your store's quantities and condition before handover.",Ui.obj("orderId",order.optString("id"),"sellerId",sellerId),false,false)); } else if("sorting".equals(role)&&"ready".equals(status)) { Ui.button(card,"Acknowledge arrival at sorting",true,() -> confirmStep(order,"advanceOrder","Receive complete order","Count every seller's items and check their condition before receiving this order.",stepArgs(order),false,false)); } else if("sorting".equals(role)&&"received".equals(status)) { Ui.button(card,"Confirm checked and packed",true,() -> confirmStep(order,"advanceOrder","Package ready for dispatch","Confirm the complete order is checked, sealed, and labeled for the customer.",stepArgs(order),false,false)); } else if("sorting".equals(role)&&"packed".equals(status)) { Ui.button(card,"Assign rider & dispatch",true,() -> confirmStep(order,"advanceOrder","Dispatch customer order","Choose the rider accepting this package. Dispatch makes it visible in that rider's Delivery App.",stepArgs(order),false,true)); } else if("delivery".equals(role)&&"dispatched".equals(status)) { Ui.button(card,"Confirm delivery & COD",true,() -> confirmStep(order,"advanceOrder","Complete customer delivery","Confirm the customer received every item and paid the full COD amount. Record who received the order and the handover details.",stepArgs(order),true,false)); } shown++; if(limit>0&&shown>=limit) break; }
        // shown counts cards drawn, so an empty list, or a filter that matches nothing, shows the
        // clear-queue message.
        if(shown==0) Ui.empty(root,"Queue is clear","No orders match this view. Choose another filter to check other stages, or return when new orders and handovers arrive.");
    }

    /**
     * For sellers the label reads "Your items total", but the amount is still the order's total
     * field. Cancelled orders override the COD label.
     */
    private LinearLayout orderCard(LinearLayout root,JSONObject order) {
        LinearLayout card=Ui.card(root); Ui.statusBadge(card,order.optString("status")); Ui.text(card,order.optString("id"),18,Ui.INK,true); Ui.gap(card,8); if(!order.optString("customer").isEmpty()) { Ui.text(card,order.optString("customer"),15,Ui.INK,true); Ui.gap(card,5); } if(!order.optString("address").isEmpty()) Ui.text(card,order.optString("address"),15,Ui.MUTED,false); Ui.gap(card,12); Ui.line(card,"seller".equals(currentRole)?"Your items total":"Customer total",Ui.money(order.optLong("total"))); Ui.line(card,"COD status","cancelled".equals(order.optString("status"))?"Not collected · cancelled":cashLabel(order.optString("codStatus"))); Ui.line(card,"Sorting center",centerName(order)); Ui.button(card,"View items and history",false,() -> openOrder.accept(order.optString("id"))); return card;
    }

    /**
     * expectedStatus carries the status seen when the card was drawn, together with the order id.
     */
    private JSONObject stepArgs(JSONObject order) { return Ui.obj("orderId",order.optString("id"),"expectedStatus",order.optString("status")); }

    /**
     * requiresProof adds the COD line, a handover text field and a different acknowledgment;
     * requiresRider adds a rider spinner. The args object is built fresh by each button tap.
     */
    private void confirmStep(JSONObject order, String action, String title, String hint, JSONObject args, boolean requiresProof, boolean requiresRider) {
        LinearLayout form=OpsForm.body(activity); Ui.line(form,"Order",order.optString("id")); Ui.line(form,"Sorting center",centerName(order)); if(!order.optString("customer").isEmpty()) Ui.line(form,"Customer",order.optString("customer")); if(requiresProof) Ui.line(form,"COD received",Ui.money(order.optLong("total"))); Ui.gap(form,12); Ui.text(form,hint,15,Ui.MUTED,false); Ui.gap(form,14);
        // Riders must be active (missing means active) and tied to the order's center. Dispatch
        // stops with an alert before any dialog opens when none qualify.
        List<JSONObject> riders=new ArrayList<>(); for(JSONObject rider:local("riders")) if(rider.optBoolean("active",true)&&order.optString("centerId").equals(rider.optString("centerId"))) riders.add(rider); if(requiresRider&&riders.isEmpty()) { Ui.alert(activity,"No active rider assigned","An active rider must be connected to this sorting center before dispatch. Ask Branch or Company to update the assignments."); return; }
        // The first qualifying rider is preselected; its index maps back into riders on save.
        Spinner rider=null; if(requiresRider) { List<String> names=new ArrayList<>(); for(JSONObject row:riders) names.add(row.optString("name")); Ui.text(form,"Receiving rider",14,Ui.INK,true); rider=spinner(form,names,0); }
        // Handover details are capped at 300 characters and shown over at least two lines.
        EditText proof = requiresProof ? Ui.field(form,"Delivery handover details","",android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) : null; if(proof!=null){ proof.setMinLines(2); proof.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)}); }
        CheckBox ack=OpsForm.acknowledgment(form,requiresProof?"I confirm customer receipt and full COD collection.":"I have checked the details and completed this handover.");
        TextView error=OpsForm.error(form);
        // Copied into effectively final locals so the click lambda can capture them.
        EditText proofInput=proof; Spinner selectedRider=rider;
        MallDialog dialog=new MallDialog.Builder(activity).setTitle(title).setView(form).setCanceledOnTouchOutside(false).setNegativeButton("Cancel",null).setPositiveButton(requiresRider?"Assign & dispatch":"Confirm",null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The acknowledgment is checked before the proof text, so an unticked box is reported
            // first.
            if(!ack.isChecked()) { OpsForm.error(error,"Confirm the completed handover before saving."); return; }
            if(proofInput!=null&&Ui.val(proofInput).isEmpty()) { OpsForm.error(error,"Enter the customer handover details."); return; }
            // Proof and rider are added to args in place; pressing Save again overwrites the same
            // keys. On success a toast is shown before refresh runs.
            try { if(requiresProof) args.put("acknowledged",true).put("deliveryProof",Ui.val(proofInput)); if(selectedRider!=null) args.put("riderId",riders.get(selectedRider.getSelectedItemPosition()).optString("id")); OpsForm.submit(activity,dialog,form,action,args,error,() -> { Toast.makeText(activity,"Order updated.",Toast.LENGTH_SHORT).show(); refresh.run(); }); }
            catch(Exception e) { OpsForm.error(error,message(e)); }
        }));
        dialog.show();
    }

    /**
     * Serves three actions: "remitRider" (sorting receives from a rider), "remitCenter" (company
     * receives from sorting) and "paySeller" (a payout recorded as paid).
     */
    private void confirmCash(String action, JSONObject order, String title,String hint) {
        // Payouts list each seller's net with names from the snapshot; receipts show the direction
        // of the handover and the order total.
        LinearLayout form=OpsForm.body(activity); Ui.line(form,"Order",order.optString("id")); boolean paySeller="paySeller".equals(action); if(paySeller) { JSONArray totals=order.optJSONArray("sellerTotals"); if(totals!=null) for(int i=0;i<totals.length();i++) { JSONObject r=totals.optJSONObject(i); if(r!=null) Ui.line(form,Ui.name(data,"sellers",r.optString("sellerId")),Ui.money(r.optLong("sellerNet"))); } Ui.line(form,"Total external payout",Ui.money(order.optLong("sellerNet"))); } else { Ui.line(form,"From","remitRider".equals(action) ? "Delivery rider" : centerName(order)); Ui.line(form,"To","remitRider".equals(action) ? centerName(order) : "Company finance"); Ui.line(form,"Amount received",Ui.money(order.optLong("total"))); }
        // The reference is required and capped at 120 characters; its field label depends on the
        // action.
        Ui.gap(form,12); Ui.text(form,hint,15,Ui.MUTED,false); Ui.gap(form,12); EditText reference=Ui.field(form,paySeller ? "External payout reference" : "Cash receipt reference","",android.text.InputType.TYPE_CLASS_TEXT); reference.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        CheckBox ack=OpsForm.acknowledgment(form,paySeller ? "The listed sellers have received the full external payment." : "I received and counted the full cash amount shown above.");
        TextView error=OpsForm.error(form); MallDialog dialog=new MallDialog.Builder(activity).setTitle(title).setView(form).setCanceledOnTouchOutside(false).setNegativeButton("Cancel",null).setPositiveButton(paySeller ? "Record payout" : "Record receipt",null).create();
        // Saving needs a reference and the ticked box. The key is payoutReference for payouts and
        // reference otherwise; only receipts also send amount, the order total.
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> { if(Ui.val(reference).isEmpty()||!ack.isChecked()) { OpsForm.error(error,"Enter the reference and confirm the completed transaction."); return; } JSONObject body=Ui.obj("orderId",order.optString("id"),"acknowledged",true,paySeller?"payoutReference":"reference",Ui.val(reference)); if(!paySeller) try{body.put("amount",order.optLong("total"));}catch(Exception ignoredAmount){} OpsForm.submit(activity,dialog,form,action,body,error,refresh); })); dialog.show();
    }

    /**
     * Base query for every list: rows of a snapshot collection whose locationId equals the
     * selected location. A missing array or a null entry gives nothing.
     */
    private List<JSONObject> local(String collection){List<JSONObject> rows=new ArrayList<>();JSONArray source=data.optJSONArray(collection);for(int i=0;source!=null&&i<source.length();i++){JSONObject row=source.optJSONObject(i);if(row!=null&&locationId.equals(row.optString("locationId")))rows.add(row);}return rows;}
    /**
     * Local products whose sellerId matches the resolved store.
     */
    private List<JSONObject> sellerProducts(){List<JSONObject> rows=new ArrayList<>();for(JSONObject row:local("products"))if(sellerId.equals(row.optString("sellerId")))rows.add(row);return rows;}
    /**
     * An order counts as this seller's when sellerGross is above zero, so an order with a
     * zero-value share is left out.
     */
    private List<JSONObject> sellerOrderList(){List<JSONObject> rows=new ArrayList<>();for(JSONObject row:local("orders"))if(sellerGross(row)>0)rows.add(row);return rows;}
    // Uses the seller's saved share when present, otherwise sums the seller's own items.
    private long sellerGross(JSONObject order){ JSONObject share=sellerShare(order); if(share.has("subtotal")) return share.optLong("subtotal"); JSONArray items=order.optJSONArray("items"); long amount=0; if(items==null) return 0; for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item!=null&&sellerId.equals(item.optString("sellerId")))amount+=item.has("subtotal")?item.optLong("subtotal"):item.optLong("price")*item.optLong("quantity",item.optLong("qty",1));}return amount;}
    /**
     * Returns 0 when the order has no share for this seller.
     */
    private long sellerNet(JSONObject order){ return sellerShare(order).optLong("sellerNet"); }
    /**
     * Returns the first entry matching sellerId, or a new empty object, so callers can read fields
     * with opt defaults without null checks.
     */
    private JSONObject sellerShare(JSONObject order){ JSONArray totals=order.optJSONArray("sellerTotals"); if(totals!=null)for(int i=0;i<totals.length();i++){JSONObject total=totals.optJSONObject(i);if(total!=null&&sellerId.equals(total.optString("sellerId")))return total;} return new JSONObject(); }
    /**
     * Local orders whose status is any of the given values, kept in snapshot order.
     */
    private List<JSONObject> ordersWith(String... statuses){List<JSONObject> rows=new ArrayList<>();List<String>match=Arrays.asList(statuses);for(JSONObject order:local("orders"))if(match.contains(order.optString("status")))rows.add(order);return rows;}
    /**
     * Custody lists cover delivered orders only, matched on the exact codStatus value.
     */
    private List<JSONObject> cashOrders(String custody){List<JSONObject> rows=new ArrayList<>();for(JSONObject order:ordersWith("delivered"))if(custody.equals(order.optString("codStatus")))rows.add(order);return rows;}
    /**
     * An order is eligible when it is delivered, its COD is with the company and its payout is not
     * yet recorded as paid.
     */
    private List<JSONObject> eligiblePayouts(){List<JSONObject> rows=new ArrayList<>();for(JSONObject order:ordersWith("delivered"))if("company".equals(order.optString("codStatus"))&&!"paid".equals(order.optString("payoutStatus")))rows.add(order);return rows;}
    /**
     * Delivered and cancelled are the two closed states used by the filters.
     */
    private boolean isClosed(JSONObject order){return "delivered".equals(order.optString("status"))||"cancelled".equals(order.optString("status"));}
    /**
     * The seller still has to act: the order is placed and this store's share is not "ready". It
     * is used by the filter, the dashboard count and nextStep.
     */
    private boolean needsPreparation(JSONObject order){return "placed".equals(order.optString("status"))&&!"ready".equals(sellerShare(order).optString("status"));}
    /**
     * The order's centerId wins; otherwise the location's "center" field is used. An empty name
     * shows a generic label.
     */
    private String centerName(JSONObject order){String id=order.optString("centerId",location.optString("center"));String name=Ui.name(data,"centers",id);return name.isEmpty()?"Local sorting center":name;}
    /**
     * The order of checks matters: cancelled comes first, then the seller's own pending
     * preparation before the generic placed text. Delivered orders are then described by custody,
     * then payout.
     */
    private String nextStep(JSONObject order,String role){String status=order.optString("status");if("cancelled".equals(status))return "This order is cancelled. No further preparation or handover is required.";if("seller".equals(role)&&needsPreparation(order))return "Your next step: check and prepare your store's items, then confirm below.";if("placed".equals(status))return "Waiting for every seller to confirm preparation. Prepared stores do not need to confirm again.";if("ready".equals(status))return("sorting".equals(role)?"Your next step: receive every seller's items at "+centerName(order)+", check quantities, then acknowledge arrival.":"Next: bring all prepared items to "+centerName(order)+". Sorting staff check the items and record arrival in the Sorting App.");if("received".equals(status))return "Next: sorting staff check, consolidate, and seal the complete customer order.";if("packed".equals(status))return "Next: Sorting assigns a rider and records dispatch of the sealed package.";if("dispatched".equals(status))return "Next: deliver to the customer and collect "+Ui.money(order.optLong("total"))+" COD before confirming.";if("delivered".equals(status)){if("rider".equals(order.optString("codStatus")))return"Delivered. Next: rider hands over COD to sorting staff for acknowledgment.";if("sorting".equals(order.optString("codStatus")))return"Delivered. Next: company finance acknowledges the sorting center's remittance.";if("paid".equals(order.optString("payoutStatus")))return"Complete: company receipt and seller payout are recorded.";return"Delivered and company receipt recorded. Seller payout can be reviewed in Company Payouts.";}return"Open the items and history to review the latest recorded step.";}
    // Stores the queue filter for the target tab before switching to it.
    private void nextAction(LinearLayout root,String title,String body,String actionLabel,String targetTab,String queueFilter){LinearLayout card=Ui.card(root);Ui.text(card,title,19,Ui.INK,true);Ui.gap(card,8);Ui.text(card,body,15,Ui.MUTED,false);if(openTab!=null)Ui.button(card,actionLabel,true,() -> {if(queueFilter!=null)preferences.edit().putString(filterKey(targetTab),queueFilter).apply();openTab.accept(targetTab);});}
    /**
     * key is what is saved in preferences; label is shown in the spinner with a count.
     */
    private QueueFilter filter(String key,String label,Predicate<JSONObject> matches){return new QueueFilter(key,label,matches);}
    /**
     * The filter key is the status itself, which is why nextAction can pass status names such as
     * "ready" or "dispatched".
     */
    private QueueFilter statusFilter(String status){return filter(status,Ui.statusLabel(status),order->status.equals(order.optString("status")));}
    /**
     * For example, role sorting in location L1 on Inbound gives "queue_sorting_L1_Inbound"; seller
     * S9 gives "queue_seller_L1_S9_Orders".
     */
    private String filterKey(String tab){return "queue_"+currentRole+"_"+locationId+"_"+("seller".equals(currentRole)?sellerId+"_":"")+tab;}
    /**
     * A saved key that matches no filter selects the first filter. Each label shows how many rows
     * match. The listener only saves and refreshes when the choice differs from the active filter,
     * so the spinner's callback for the preselected position does not trigger a refresh loop.
     */
    private List<JSONObject> selectFilter(LinearLayout root,String tab,List<JSONObject> rows,QueueFilter... filters){String key=filterKey(tab),saved=preferences.getString(key,"all");List<String>labels=new ArrayList<>();int selected=0;for(int i=0;i<filters.length;i++){QueueFilter filter=filters[i];int count=0;for(JSONObject row:rows)if(filter.accepts.test(row))count++;labels.add(filter.label+" ("+count+")");if(filter.key.equals(saved))selected=i;}QueueFilter active=filters[selected];Ui.text(root,"Show",14,Ui.MUTED,true);Spinner spinner=spinner(root,labels,selected);spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?>parent,View view,int position,long id){String chosen=filters[position].key;if(!chosen.equals(active.key)){preferences.edit().putString(key,chosen).apply();refresh.run();}}@Override public void onNothingSelected(AdapterView<?>parent){}});List<JSONObject>filtered=new ArrayList<>();for(JSONObject row:rows)if(active.accepts.test(row))filtered.add(row);Ui.text(root,filtered.size()+" of "+rows.size()+" "+("Products".equals(tab)?"products":"orders")+" · "+active.label,14,Ui.MUTED,false);Ui.gap(root,14);return filtered;}
    /**
     * amount and percent both divide by 100 with two decimals, for example 4500 gives "45.00". Any
     * custody value not listed, including empty, is labelled as still to collect.
     */
    private int count(String status){return ordersWith(status).size();}private long sum(List<JSONObject> source,String key){long total=0;for(JSONObject row:source)total+=row.optLong(key);return total;}private String amount(long cents){return String.format(Locale.US,"%.2f",cents/100.0);}private String percent(int bps){return String.format(Locale.US,"%.2f",bps/100.0);}private String cashLabel(String status){return"rider".equals(status)?"Collected · with rider":"sorting".equals(status)?"Received · with sorting":"company".equals(status)?"Reconciled · with company":"To collect at delivery";}private String payoutLabel(JSONObject order){return"cancelled".equals(order.optString("status"))?"Cancelled · no payout":"paid".equals(order.optString("payoutStatus"))?"Recorded as paid":"company".equals(order.optString("codStatus"))?"Eligible for payout":"Waiting for company collection";}
    /**
     * Falls back to a generic prompt when the exception has no message.
     */
    private String message(Exception error){return error.getMessage()==null?"Please check the details and try again.":error.getMessage();}

    /**
     * Error text uses a polite live region so changes are announced. showError posts the scroll
     * request so it runs after layout, when the view's size is known.
     */
    private LinearLayout form(){LinearLayout form=Ui.column(activity);form.setPadding(Ui.dp(activity,24),Ui.dp(activity,8),Ui.dp(activity,24),Ui.dp(activity,12));return form;}private TextView error(LinearLayout form){Ui.gap(form,8);TextView error=Ui.text(form,"",14,0xFFA8251A,false);error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);return error;}private void showError(TextView error,String message){error.setText(message);error.post(() -> error.requestRectangleOnScreen(new Rect(0,0,error.getWidth(),error.getHeight()),false));}private int integer(EditText field,String label,int min,int max){try{int value=Integer.parseInt(Ui.val(field));if(value<min||value>max)throw new Exception();return value;}catch(Exception ignored){throw new IllegalArgumentException(label+" must be a whole number from "+min+" to "+max+".");}}
    /**
     * The spinner takes a generated id so a preceding TextView can be set as its label. Options
     * wrap instead of ellipsizing, at least 56dp tall. Only the closed view shows the tinted
     * arrow. Section headings are marked as accessibility headings on API 28 and up, where that
     * call exists.
     */
    private Spinner spinner(LinearLayout form,List<String>values,int selected){Spinner spinner=new Spinner(activity,Spinner.MODE_DROPDOWN);spinner.setId(View.generateViewId());if(form.getChildCount()>0){View label=form.getChildAt(form.getChildCount()-1);if(label instanceof TextView)label.setLabelFor(spinner.getId());}ArrayAdapter<String>items=new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,values){@Override public View getView(int position,View convertView,ViewGroup parent){TextView view=(TextView)super.getView(position,convertView,parent);styleOption(view,false);return view;}@Override public View getDropDownView(int position,View convertView,ViewGroup parent){TextView view=(TextView)super.getDropDownView(position,convertView,parent);styleOption(view,true);return view;}private void styleOption(TextView view,boolean dropDown){Ui.type(view,15,Ui.INK,!dropDown);view.setSingleLine(false);view.setMaxLines(Integer.MAX_VALUE);view.setEllipsize(null);view.setMinHeight(Ui.dp(activity,56));view.setGravity(android.view.Gravity.CENTER_VERTICAL);view.setPadding(Ui.dp(activity,14),Ui.dp(activity,12),Ui.dp(activity,14),Ui.dp(activity,12));if(!dropDown){view.setCompoundDrawablesWithIntrinsicBounds(0,0,android.R.drawable.arrow_down_float,0);view.setCompoundDrawablePadding(Ui.dp(activity,8));if(view.getCompoundDrawables()[2]!=null)view.getCompoundDrawables()[2].setTint(Ui.BLUE);}else{view.setCompoundDrawables(null,null,null,null);}}};items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);spinner.setAdapter(items);spinner.setSelection(selected);spinner.setMinimumHeight(Ui.dp(activity,56));spinner.setBackground(Ui.inputBackground(activity));spinner.setPopupBackgroundDrawable(Ui.bg(activity,Ui.WHITE,16));spinner.setPadding(0,0,0,0);LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2);layout.topMargin=Ui.dp(activity,6);layout.bottomMargin=Ui.dp(activity,16);form.addView(spinner,layout);return spinner;}private void section(LinearLayout root,String title){TextView heading=Ui.text(root,title,20,Ui.INK,true);if(Build.VERSION.SDK_INT>=28)heading.setAccessibilityHeading(true);Ui.gap(root,12);}private void notice(LinearLayout root,String title,String body){LinearLayout card=Ui.card(root);card.setBackground(Ui.bg(activity,0xFFEAF3FF,18));Ui.text(card,title,16,Ui.NAVY,true);Ui.gap(card,8);Ui.text(card,body,15,Ui.MUTED,false);}
    /**
     * The badge shows the location name in upper case with Locale.US, so the result does not
     * depend on the device locale.
     */
    private void summary(LinearLayout root,String title,String body,String firstLabel,String firstValue,String secondLabel,String secondValue){LinearLayout card=Ui.card(root);Ui.badge(card,"SYMVITA · "+location.optString("name").toUpperCase(Locale.US));Ui.text(card,title,24,Ui.NAVY,true);Ui.gap(card,10);Ui.text(card,body,15,Ui.MUTED,false);Ui.gap(card,20);Ui.line(card,firstLabel,firstValue);Ui.line(card,secondLabel,secondValue);}

    /**
     * Immutable pairing of a saved key and a display label with the predicate used for both
     * counting and filtering.
     */
    private static final class QueueFilter {final String key,label;final Predicate<JSONObject>accepts;QueueFilter(String key,String label,Predicate<JSONObject>accepts){this.key=key;this.label=label;this.accepts=accepts;}}
}
