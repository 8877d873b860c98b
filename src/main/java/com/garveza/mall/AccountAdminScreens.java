/*
 * Builds the Company staff-access and service-setup screens into a caller-supplied LinearLayout,
 * reading every list from the JSONObject given to render. That object is kept in the data field
 * and read again by rows, choice and both edit dialogs. The Team path lists pending requests and
 * the account directory, each leading to the access dialog; the setup path lists one remembered
 * entity type, leading to the add/edit dialog. Each dialog checks its inputs when the positive
 * button is pressed, then hands a JSON body, an action name and the refresh Runnable to
 * OpsForm.submit. The setup section picker stores its choice in shared preferences and runs
 * refresh.
 */
package com.garveza.mall;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only mutable state is the latest data snapshot; each render call replaces it, and dialogs
 * opened afterwards read whichever snapshot was rendered last.
 */
public final class AccountAdminScreens {
    private final Activity activity;
    /**
     * Run directly when a setup section is picked, and passed to OpsForm.submit after each
     * dialog's checks pass.
     */
    private final Runnable refresh;
    /**
     * Null until render runs, so rows and every method built on it must only be called after
     * render.
     */
    private JSONObject data;

    public AccountAdminScreens(Activity activity, Runnable refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    /**
     * The section value "Team" selects the access screen; any other value, including null, falls
     * through to service setup.
     */
    public void render(LinearLayout content, JSONObject data, String section) {
        this.data = data;
        // The app id of this build is compiled in; only the Company app shows these screens.
        if (!"company".equals("shopping")) {
            Ui.empty(content, "Company access required", "This screen belongs to the Company App.");
            return;
        }
        if ("Team".equals(section)) team(content);
        else setup(content);
    }

    /**
     * Pending requests are counted in one pass and listed in a second; the count drives both the
     * summary line and the empty message after the pending section.
     */
    private void team(LinearLayout content) {
        LinearLayout intro = Ui.card(content);
        Ui.text(intro, "Staff access & approvals", 23, Ui.NAVY, true);
        Ui.gap(intro, 8);
        Ui.text(intro, "Review account requests and assign each team member to the right app and service area. Accounts do not gain staff access merely by registering.", 15, Ui.MUTED, false);
        List<JSONObject> requests = rows("accessRequests");
        List<JSONObject> accounts = rows("accounts");
        int pending = 0;
        for (JSONObject request : requests) if ("pending".equals(request.optString("status"))) pending++;
        Ui.line(intro, "Requests awaiting review", String.valueOf(pending));
        Ui.line(intro, "Registered accounts", String.valueOf(accounts.size()));
        heading(content, "Awaiting approval");
        for (JSONObject request : requests) if ("pending".equals(request.optString("status"))) {
            // A username that matches no account yields an empty JSONObject, so the card falls
            // back to the request's username and editAccess later shows the "Account unavailable"
            // alert.
            JSONObject account = account(request.optString("username"));
            LinearLayout card = Ui.card(content);
            Ui.badge(card, "Requested: " + Ui.pretty(request.optString("role")));
            Ui.text(card, display(account, request.optString("username")), 19, Ui.INK, true);
            Ui.gap(card, 8);
            Ui.line(card, "Username", "@" + request.optString("username"));
            profileSummary(card, account);
            // The requested role is passed as suggestedRole so its checkbox starts checked in the
            // dialog.
            Ui.button(card, "Review account access", true, () -> editAccess(account, request.optString("role")));
        }
        if (pending == 0) Ui.empty(content, "No access requests waiting", "New staff requests appear here after the person registers in their app.");
        heading(content, "Account directory");
        for (JSONObject account : accounts) {
            LinearLayout card = Ui.card(content);
            Ui.text(card, display(account, account.optString("username")), 18, Ui.INK, true);
            Ui.gap(card, 8);
            Ui.line(card, "Username", "@" + account.optString("username"));
            Ui.line(card, "App access", roleNames(account.optJSONArray("roles")));
            // With an empty suggestion, only the roles already stored on the account start
            // checked.
            Ui.button(card, "Manage access & assignments", false, () -> editAccess(account, ""));
        }
        if (accounts.isEmpty()) Ui.empty(content, "No accounts returned", "Refresh your Company session to load the account directory.");
    }

    private void profileSummary(LinearLayout card, JSONObject account) {
        // Keys that are missing or blank give "" from optString and are skipped, so only filled-in
        // fields get a line.
        for (String field : new String[] {"organization", "phone", "email"}) if (!account.optString(field).isEmpty()) Ui.line(card, Ui.pretty(field), account.optString(field));
    }

    /**
     * Opens one dialog that sends the account's full role set, its location ids and any per-role
     * assignment together as a single grantScope request.
     */
    private void editAccess(JSONObject account, String suggestedRole) {
        if (account.optString("username").isEmpty()) { Ui.alert(activity, "Account unavailable", "Refresh the account directory before approving access."); return; }
        LinearLayout form = OpsForm.body(activity);
        Ui.text(form, "@" + account.optString("username"), 21, Ui.NAVY, true);
        profileSummary(form, account);
        Ui.gap(form, 12);
        Ui.text(form, "Select the complete set of apps this person may use. Changing these assignments replaces the account's previous access.", 15, Ui.MUTED, false);
        Map<String, CheckBox> roleBoxes = new LinkedHashMap<>();
        JSONArray current = account.optJSONArray("roles");
        for (String role : new String[] {"shopping", "seller", "delivery", "sorting", "branch", "company"}) {
            CheckBox box = OpsForm.acknowledgment(form, Ui.pretty(role) + " App");
            // For example, stored roles ["shopping"] with suggestedRole "seller" start with both
            // the Shopping and Seller boxes checked.
            box.setChecked(contains(current, role) || role.equals(suggestedRole));
            roleBoxes.put(role, box);
        }
        Ui.gap(form, 16);
        Ui.text(form, "Allowed service locations", 18, Ui.INK, true);
        Ui.text(form, "Staff work only in the checked locations. Company administrators have company-wide access.", 14, Ui.MUTED, false);
        Map<String, CheckBox> locationBoxes = new LinkedHashMap<>();
        // Boxes are keyed by location id, and their order follows the data list; inactive
        // locations are still offered, only labelled as inactive.
        for (JSONObject location : rows("locations")) { CheckBox box = OpsForm.acknowledgment(form, location.optString("name") + (location.optBoolean("active") ? "" : " · inactive")); box.setChecked(contains(account.optJSONArray("locationIds"), location.optString("id"))); locationBoxes.put(location.optString("id"), box); }
        if (locationBoxes.isEmpty()) Ui.text(form, "No service locations exist yet. Create them in Service setup before assigning staff.", 14, Ui.MUTED, false);
        Map<String, Choice> assignments = new LinkedHashMap<>();
        Map<String, LinearLayout> assignmentGroups = new LinkedHashMap<>();
        // role, request key, data list, label
        String[][] staff = new String[][] {{"seller", "sellerId", "sellers", "Assigned seller"}, {"delivery", "riderId", "riders", "Assigned rider"}, {"sorting", "centerId", "centers", "Assigned sorting center"}};
        // Each assignment spinner sits in its own column so the role checkbox can hide or show it.
        // A hidden group keeps its selection, but the save step reads groups only for checked
        // roles.
        for (String[] row : staff) { LinearLayout group = Ui.column(activity); form.addView(group, new LinearLayout.LayoutParams(-1, -2)); assignments.put(row[0], choice(group, row[3], rows(row[2]), account.optString(row[1]), true)); assignmentGroups.put(row[0], group); group.setVisibility(roleBoxes.get(row[0]).isChecked() ? View.VISIBLE : View.GONE); roleBoxes.get(row[0]).setOnCheckedChangeListener((b, checked) -> group.setVisibility(checked ? View.VISIBLE : View.GONE)); }
        CheckBox approve = OpsForm.acknowledgment(form, "I approve this app access and the listed service assignments.");
        TextView error = OpsForm.error(form);
        // The positive button's working handler is attached in the show listener through
        // getButton, so every save press runs the checks below.
        MallDialog dialog = new MallDialog.Builder(activity).setTitle("Account access & assignments").setView(form).setCanceledOnTouchOutside(false).setNegativeButton("Cancel", null).setPositiveButton("Save access", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(action -> {
            try {
                // The checks run in order and the first failure's message goes to the error view;
                // nothing is submitted until all of them pass.
                if (!approve.isChecked()) throw new IllegalArgumentException("Confirm the account's access before saving.");
                JSONArray roles = new JSONArray(); JSONArray locations = new JSONArray();
                for (Map.Entry<String, CheckBox> entry : roleBoxes.entrySet()) if (entry.getValue().isChecked()) roles.put(entry.getKey());
                for (Map.Entry<String, CheckBox> entry : locationBoxes.entrySet()) if (entry.getValue().isChecked()) locations.put(entry.getKey());
                if (roles.length() == 0) throw new IllegalArgumentException("Keep at least one app role. Shopping can be retained when removing staff access.");
                // Branch access needs at least one checked location; other roles may be saved with
                // none.
                if (roleBoxes.get("branch").isChecked() && locations.length() == 0) throw new IllegalArgumentException("Select at least one location for Branch access.");
                JSONObject body = Ui.obj("username", account.optString("username"), "roles", roles, "locationIds", locations);
                // For each checked seller, delivery or sorting role, a record must be chosen and
                // its locationId must be among the checked locations. A rider in L2 with only L1
                // checked is rejected. The chosen id is stored under that row's request key, such
                // as riderId.
                for (String[] row : staff) if (roleBoxes.get(row[0]).isChecked()) { JSONObject selected = assignments.get(row[0]).selected(); if (selected == null) throw new IllegalArgumentException("Choose the " + row[3].toLowerCase(Locale.US) + "."); if (!contains(locations, selected.optString("locationId"))) throw new IllegalArgumentException("Check the service location for " + selected.optString("name") + " before assigning it."); body.put(row[1], selected.optString("id")); }
                // The body holds username, the full roles array and locationIds, plus only the
                // assignment keys of checked roles.
                OpsForm.submit(activity, dialog, form, "grantScope", body, error, refresh);
            } catch (Exception exception) { OpsForm.error(error, exception.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Shows one entity list at a time; which list comes from the company_setup_section preference,
     * and it defaults to locations.
     */
    private void setup(LinearLayout content) {
        LinearLayout intro = Ui.card(content);
        Ui.text(intro, "Set up your service network", 23, Ui.NAVY, true);
        Ui.gap(intro, 8);
        Ui.text(intro, "Create a city or municipality, add its sorting center, then register sellers and riders. Keep a service location inactive until its team, catalog, and fees are ready.", 15, Ui.MUTED, false);
        String[] keys = {"locations", "centers", "sellers", "riders"};
        String[] labels = {"Service locations", "Sorting centers", "Sellers", "Riders"};
        String remembered = activity.getSharedPreferences("symvita_ops", Activity.MODE_PRIVATE).getString("company_setup_section", "locations");
        // A stored key that matches none of the keys leaves selected at 0, which is locations.
        int selected = 0; for (int index = 0; index < keys.length; index++) if (keys[index].equals(remembered)) selected = index;
        String key = keys[selected]; String label = labels[selected];
        // Each picker label carries its current count, for example "Sellers (3)" when the sellers
        // array has three objects.
        String[] options = new String[labels.length]; for (int index = 0; index < labels.length; index++) options[index] = labels[index] + " (" + rows(keys[index]).size() + ")";
        // Picking an item saves its key and calls refresh instead of redrawing here, so the next
        // render reads the new preference.
        Ui.button(content, "Manage: " + options[selected], false, () -> new MallDialog.Builder(activity).setTitle("Service setup").setItems(options, (d, which) -> { activity.getSharedPreferences("symvita_ops", Activity.MODE_PRIVATE).edit().putString("company_setup_section", keys[which]).apply(); refresh.run(); }).setNegativeButton("Cancel", null).show());
        Ui.button(content, "Add " + singular(key), true, () -> editEntity(key, null));
        Ui.gap(content, 16);
        // Location cards show branch and delivery fee. Center cards show their service location;
        // seller and rider cards also show their sorting center. Names are resolved from the
        // stored ids through Ui.name.
        for (JSONObject row : rows(key)) { LinearLayout card = Ui.card(content); Ui.badge(card, row.optBoolean("active") ? "Active" : "Inactive"); Ui.text(card, row.optString("name"), 20, Ui.INK, true); Ui.gap(card, 10); if ("locations".equals(key)) { Ui.line(card, "Branch", row.optString("branch")); Ui.line(card, "Delivery fee", Ui.money(row.optLong("deliveryFee"))); } else { Ui.line(card, "Service location", Ui.name(data, "locations", row.optString("locationId"))); if (!"centers".equals(key)) Ui.line(card, "Sorting center", Ui.name(data, "centers", row.optString("centerId"))); } Ui.button(card, "Edit " + singular(key), false, () -> editEntity(key, row)); }
        if (rows(key).isEmpty()) Ui.empty(content, "No " + label.toLowerCase(Locale.US) + " yet", "Add your real operating details to begin. Nothing is generated automatically.");
    }

    /**
     * A null existing means add. Anything other than a location needs at least one location, and
     * sellers and riders also need at least one sorting center, before the form opens.
     */
    private void editEntity(String key, JSONObject existing) {
        boolean isLocation = "locations".equals(key); boolean isCenter = "centers".equals(key);
        if (!isLocation && rows("locations").isEmpty()) { Ui.alert(activity, "Create a service location first", "Add a real city or municipality before creating its operations team."); return; }
        if (!isLocation && !isCenter && rows("centers").isEmpty()) { Ui.alert(activity, "Create a sorting center first", "Add a sorting center in the service location before registering sellers or riders."); return; }
        // An empty object stands in for a new record, so every optString, optLong and optBoolean
        // read below returns its default.
        JSONObject original = existing == null ? new JSONObject() : existing;
        LinearLayout form = OpsForm.body(activity);
        Ui.text(form, existing == null ? "Enter the real name and operating assignments. Existing records are never moved between locations." : "Update this record's name, activity, and assignments.", 15, Ui.MUTED, false);
        Ui.gap(form, 12);
        EditText name = field(form, Ui.pretty(singular(key)) + " name", original.optString("name"), 100);
        EditText branchField = isLocation ? field(form, "Branch name", original.optString("branch"), 100) : null;
        // A one-element array lets the updateCenters lambda replace the center Choice each time it
        // rebuilds the spinner.
        Choice location = null; Choice[] centerHolder = new Choice[1];
        if (!isLocation) {
            // An existing record keeps its current location.
            List<JSONObject> locationOptions = new ArrayList<>();
            // When editing, only the record's current location is offered, with no placeholder, so
            // the spinner starts on it; when adding, every location follows a placeholder row.
            for (JSONObject item : rows("locations")) { if (existing != null && !original.optString("locationId").equals(item.optString("id"))) continue; locationOptions.add(item); }
            location = choice(form, "Service location", locationOptions, original.optString("locationId"), existing == null);
        }
        LinearLayout centerColumn = Ui.column(activity); form.addView(centerColumn, new LinearLayout.LayoutParams(-1, -2));
        // location is reassigned above, so the lambda and save handler need this effectively-final
        // copy.
        Choice selectedLocation = location;
        // Rebuilds the center spinner from scratch for the chosen location; with the placeholder
        // chosen the option list is empty. It returns before touching selectedLocation for
        // locations and centers, where selectedLocation is null or unused.
        Runnable updateCenters = () -> { centerColumn.removeAllViews(); if (isLocation || isCenter) return; JSONObject chosen = selectedLocation.selected(); List<JSONObject> options = new ArrayList<>(); for (JSONObject item : rows("centers")) if (chosen != null && chosen.optString("id").equals(item.optString("locationId"))) options.add(item); centerHolder[0] = choice(centerColumn, "Sorting center", options, original.optString("centerId"), true); };
        // Changing the location reruns updateCenters, which discards any center picked before.
        if (location != null) location.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> p,View v,int i,long id){updateCenters.run();}@Override public void onNothingSelected(AdapterView<?> p){}});
        // The initial build is needed because locations and centers have no location spinner to
        // trigger it.
        updateCenters.run();
        Switch active = new Switch(activity);
        active.setText(isLocation ? "Open this location for customer orders" : "Active in the service network");
        // New locations start closed (false), while other new records start active.
        Ui.type(active, 15, Ui.INK, true); active.setMinHeight(Ui.dp(activity, 56)); active.setChecked(original.optBoolean("active", !isLocation)); form.addView(active, new LinearLayout.LayoutParams(-1, -2));
        EditText delivery = null, fixed = null, commission = null; Spinner feeMode = null;
        // Stored cents and basis points are shown through amount; for example, commissionBps 1250
        // is shown as "12.50".
        if (isLocation) { Ui.text(form, "New-order fee rules", 18, Ui.INK, true); Ui.gap(form, 8); delivery = Ui.field(form, "Delivery fee (PHP)", amount(original.optLong("deliveryFee")), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); feeMode = spinner(form, new String[] {"Percentage of product subtotal", "Fixed fee per customer order"}, "fixed".equals(original.optString("feeMode")) ? 1 : 0); commission = Ui.field(form, "Commission percentage (0–100)", amount(original.optLong("commissionBps")), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); fixed = Ui.field(form, "Fixed order commission (PHP)", amount(original.optLong("fixedFee")), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); Ui.text(form, "Only the selected commission method applies. Existing orders retain their captured fees.", 14, Ui.MUTED, false); }
        TextView error = OpsForm.error(form); String action = isLocation ? "configureLocation" : isCenter ? "configureCenter" : "sellers".equals(key) ? "configureSeller" : "configureRider";
        MallDialog dialog = new MallDialog.Builder(activity).setTitle((existing == null ? "Add " : "Edit ") + singular(key)).setView(form).setCanceledOnTouchOutside(false).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        // Effectively-final copies of the fee fields so the save handler lambda can read them.
        EditText saveDelivery = delivery, saveFixed = fixed, saveCommission = commission, saveBranch = branchField; Spinner saveMode = feeMode;
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(action2 -> {
            // The id is added only when editing; without an id the body describes a new record.
            try { if (Ui.val(name).isEmpty()) throw new IllegalArgumentException("Enter the name."); JSONObject body = Ui.obj("name", Ui.val(name), "active", active.isChecked()); if (existing != null) body.put("id", original.optString("id"));
                // Percentages are entered like amounts, so Ui.cents yields basis points.
                if (isLocation) { if (Ui.val(saveBranch).isEmpty()) throw new IllegalArgumentException("Enter the branch name."); long deliveryCents = Ui.cents(Ui.val(saveDelivery)); long fixedCents = Ui.cents(Ui.val(saveFixed)); long commissionBps = Ui.cents(Ui.val(saveCommission)); if (deliveryCents < 0 || deliveryCents > 100000000 || fixedCents < 0 || fixedCents > 100000000) throw new IllegalArgumentException("Fees must be between PHP 0 and PHP 1,000,000."); if (commissionBps < 0 || commissionBps > 10000) throw new IllegalArgumentException("Commission percentage must be between 0 and 100."); body.put("branch", Ui.val(saveBranch)).put("deliveryFee", deliveryCents).put("feeMode", saveMode.getSelectedItemPosition() == 1 ? "fixed" : "percentage").put("commissionBps", commissionBps).put("fixedFee", fixedCents); }
                else { JSONObject selectedOption = selectedLocation.selected(); if (selectedOption == null) throw new IllegalArgumentException("Select the service location."); body.put("locationId", selectedOption.optString("id")); if (!isCenter) { Choice saveCenter = centerHolder[0]; JSONObject chosenCenter = saveCenter == null ? null : saveCenter.selected(); if (chosenCenter == null) throw new IllegalArgumentException("Select a sorting center in this location."); body.put("centerId", chosenCenter.optString("id")); } }
                // The action was chosen from the key: configureLocation, configureCenter,
                // configureSeller or configureRider.
                OpsForm.submit(activity, dialog, form, action, body, error, refresh); } catch (Exception exception) { OpsForm.error(error, exception.getMessage()); }
        })); dialog.show();
    }

    /**
     * Spinner position i maps to values[i], with null for the placeholder or the "No available
     * records" row, and Choice.selected returns that null. For a placeholder plus two options
     * where the second option's id matches, selected becomes 2. If no id matches, the first row
     * stays selected. Labels append the record's location name when Ui.name returns one.
     */
    private Choice choice(LinearLayout parent, String label, List<JSONObject> options, String selectedId, boolean includePlaceholder) { Ui.gap(parent, 12); Ui.text(parent, label, 14, Ui.INK, true); List<JSONObject> values = new ArrayList<>(); List<String> labels = new ArrayList<>(); if (includePlaceholder) { values.add(null); labels.add("Choose " + label.toLowerCase(Locale.US)); } int selected = 0; for (JSONObject option : options) { if (option.optString("id").equals(selectedId)) selected = values.size(); values.add(option); String place = Ui.name(data, "locations", option.optString("locationId")); labels.add(option.optString("name") + (place.isEmpty() ? "" : " · " + place)); } if (labels.isEmpty()) { values.add(null); labels.add("No available records"); } Spinner spinner = spinner(parent, labels.toArray(new String[0]), selected); return new Choice(spinner, values); }

    /**
     * Closed and dropdown rows are both restyled to wrap their text and be at least 56dp tall.
     */
    private Spinner spinner(LinearLayout parent, String[] labels, int selected) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View convertView, ViewGroup collapsedParent) { return row(super.getView(position, convertView, collapsedParent)); }
            @Override public View getDropDownView(int position, View convertView, ViewGroup expandedParent) { return row(super.getDropDownView(position, convertView, expandedParent)); }
            // Views that are not TextViews are returned unchanged.
            private View row(View view) { if (view instanceof TextView) { TextView text = (TextView) view; Ui.type(text, 15, Ui.INK, false); text.setSingleLine(false); text.setMinHeight(Ui.dp(activity, 56)); text.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12)); } return view; }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setSelection(selected); spinner.setMinimumHeight(Ui.dp(activity, 56)); spinner.setBackground(Ui.inputBackground(activity));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = Ui.dp(activity, 6); params.bottomMargin = Ui.dp(activity, 12); parent.addView(spinner, params); return spinner;
    }

    /**
     * Input is capped at max characters by a length filter.
     */
    private EditText field(LinearLayout parent, String label, String value, int max) { EditText field = Ui.field(parent, label, value, InputType.TYPE_CLASS_TEXT); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); return field; }
    /**
     * Returns a new list each call. A missing key or non-object entries are skipped, so callers
     * get an empty list, never null.
     */
    private List<JSONObject> rows(String key) { List<JSONObject> result = new ArrayList<>(); JSONArray values = data.optJSONArray(key); if (values != null) for (int i = 0; i < values.length(); i++) { JSONObject value = values.optJSONObject(i); if (value != null) result.add(value); } return result; }
    /**
     * Returns an empty JSONObject when no account matches, and callers test for a blank username.
     */
    private JSONObject account(String username) { for (JSONObject account : rows("accounts")) if (username.equals(account.optString("username"))) return account; return new JSONObject(); }
    /**
     * A null array returns false; entries are compared in their optString form.
     */
    private static boolean contains(JSONArray values, String target) { if (values != null) for (int i = 0; i < values.length(); i++) if (target.equals(values.optString(i))) return true; return false; }
    /**
     * An empty or missing roles array is shown as "Awaiting approval".
     */
    private static String roleNames(JSONArray values) { List<String> names = new ArrayList<>(); if (values != null) for (int i = 0; i < values.length(); i++) names.add(Ui.pretty(values.optString(i))); if (names.isEmpty()) return "Awaiting approval"; return TextUtils.join(", ", names); }
    /**
     * Uses the fallback only when displayName is absent.
     */
    private static String display(JSONObject account, String fallback) { return account.optString("displayName", fallback); }
    /**
     * Any key that is not locations, centers or sellers is named "rider".
     */
    private static String singular(String key) { return "locations".equals(key) ? "service location" : "centers".equals(key) ? "sorting center" : "sellers".equals(key) ? "seller" : "rider"; }
    /**
     * Converts cents to a two-decimal string; 150050 becomes "1500.50".
     */
    private static String amount(long cents) { return String.format(Locale.US, "%.2f", cents / 100.0); }
    private void heading(LinearLayout parent, String value) { Ui.text(parent, value, 20, Ui.INK, true); Ui.gap(parent, 12); }

    /**
     * selected returns null for any position outside values, including a negative position when
     * nothing is selected.
     */
    private static final class Choice { final Spinner spinner; final List<JSONObject> values; Choice(Spinner spinner, List<JSONObject> values) { this.spinner = spinner; this.values = values; } JSONObject selected() { int index = spinner.getSelectedItemPosition(); return index >= 0 && index < values.size() ? values.get(index) : null; } }
}
