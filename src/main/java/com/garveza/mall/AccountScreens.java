/*
 * Builds the account screen and the dialogs for signing in, registering, editing a profile,
 * changing a password and signing out. Screens are built in code into a given LinearLayout from
 * the "session" object of a response. Every server action goes through dispatch, which hands the
 * payload to the host's submit callback and delivers a single reply on the UI thread. A shared
 * in-flight flag stops a second request from starting while one is pending, whether it comes from
 * a dialog Form or an inline button. After a successful action the host hears about it through
 * onAccountChanged.
 */
package com.garveza.mall;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is tied to a single Activity and host. Its requestInFlight flag is shared by every
 * dialog and inline button it creates.
 */
public final class AccountScreens {
    /**
     * Text colour used only by the inline and form error labels.
     */
    private static final int ERROR = 0xffb42318;
    private static final int MUTED = Ui.MUTED;
    private static final int SYMVITA = Ui.BLUE;
    private static final int INK = Ui.NAVY;
    private final Activity activity;
    private final Callbacks host;
    private final String role = "shopping";
    /**
     * Set by dispatch and cleared on the UI thread when the first reply settles. Send and
     * submitInline refuse to start while it is true.
     */
    private boolean requestInFlight;

    /**
     * The host carries out each action and reports the result back. Only submit and
     * onAccountChanged must be implemented.
     */
    public interface Callbacks {
        /**
         * The implementation should call exactly one of onSuccess or onError. Extra calls are
         * ignored, and a RuntimeException thrown here is reported through onError.
         */
        void submit(String action, JSONObject payload, Consumer<JSONObject> onSuccess, Consumer<String> onError);
        void onAccountChanged(String action, JSONObject account);
        /**
         * The default of false puts the screens in local demo mode, which changes the badges,
         * access defaults and the mode note.
         */
        default boolean isLive() { return false; }
        default void openReferrals() {}
        default void openServiceLocation() {}
        default void openGuide() {}
    }

    /**
     * Both arguments are required because every screen builds views from the activity and sends
     * its actions through the host.
     */
    public AccountScreens(Activity activity, Callbacks host) {
        if (activity == null || host == null) throw new IllegalArgumentException("An activity and account callbacks are required.");
        this.activity = activity;
        this.host = host;
    }

    /**
     * The page is built from top to bottom. It shows the welcome card when signed out, or the
     * profile, access, completion, referral and settings cards when signed in, and then always
     * ends with the getting-started card and the mode note.
     */
    public void render(LinearLayout body, JSONObject response) {
        // A null response or a missing "session" object is treated the same as being signed out.
        JSONObject user = response == null ? null : response.optJSONObject("session");
        Ui.title(body, "Your account");
        Ui.subtitle(body, shopping() ? "Your local shopping, all under one username." : "Your profile for the " + appName() + " app.");
        // A session whose username is empty also counts as signed out, so a partial session never
        // reaches renderProfile.
        if (user == null || user.optString("username").isEmpty()) renderWelcome(body);
        else {
            renderProfile(body, user);
            if (!shopping()) renderAccess(body, user);
            renderCompletion(body, user);
            if (shopping()) {
                LinearLayout network = Ui.card(body);
                heading(network, "Your referral network", 20);
                Ui.gap(network, 8);
                Ui.text(network, "Share your sponsor code and follow your network and recorded commissions.", 14, MUTED, false);
                Ui.button(network, "My referral network", false, host::openReferrals);
            }
            LinearLayout settings = Ui.card(body);
            heading(settings, "Account settings", 20);
            Ui.gap(settings, 8);
            Ui.text(settings, "Your username stays the same when you edit your profile.", 14, MUTED, false);
            Ui.button(settings, "Change password", false, this::showChangePassword);
            Ui.button(settings, "Sign out", false, this::showSignOut);
        }
        LinearLayout getStarted = Ui.card(body);
        heading(getStarted, "Get started with " + appName(), 20);
        Ui.gap(getStarted, 10);
        Ui.text(getStarted, gettingStarted(), 14, MUTED, false);
        Ui.button(getStarted, "Choose service location", false, host::openServiceLocation);
        Ui.button(getStarted, "Read the English guide", false, host::openGuide);
        Ui.text(body, modeNote(), 13, MUTED, false);
    }

    private void renderWelcome(LinearLayout body) {
        LinearLayout card = hero(body);
        Ui.badge(card, appName() + " account");
        heading(card, shopping() ? "Make local shopping yours." : "Your work. Your account.", 25);
        Ui.gap(card, 10);
        Ui.text(card, shopping() ? "Sign in to place orders, save your details, and keep track of your local purchases." : "Use your own username to sign in, keep your contact details current, and access your assigned workspace.", 15, MUTED, false);
        Ui.gap(card, 8);
        Ui.button(card, "Sign in with username", true, () -> showAuth(false, ""));
        Ui.button(card, "Create an account", false, () -> showAuth(true, ""));
        // This staff approval note appears only outside shopping mode when the host reports a live
        // connection.
        if (!shopping() && host.isLive()) { Ui.gap(card, 10); Ui.text(card, "New staff accounts request access. Company approval and an assignment are required before business tools become available.", 13, MUTED, false); }
    }

    /**
     * The avatar shows initials from the display name and falls back to the username when no name
     * is set. Empty contact rows show "Not added", while organization and address rows are left
     * out entirely when blank.
     */
    private void renderProfile(LinearLayout body, JSONObject user) {
        LinearLayout card = hero(body);
        Ui.badge(card, host.isLive() ? appName() + " account" : "Local demo account");
        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.TOP);
        TextView mark = new TextView(activity);
        String fullName = profile(user, "displayName");
        if (fullName.isEmpty()) fullName = user.optString("username");
        mark.setText(initials(fullName));
        Ui.type(mark, 22, SYMVITA, true);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(Ui.bg(activity, Ui.WHITE, 20));
        // The initials only repeat the name shown beside them, so screen readers skip them.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(mark, new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout text = Ui.column(activity);
        text.setPadding(dp(14), dp(2), 0, 0);
        heading(text, fullName, 23);
        Ui.gap(text, 6);
        Ui.text(text, "@" + user.optString("username"), 15, SYMVITA, true).setTextIsSelectable(true);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        Ui.gap(card, 20);
        detail(card, "Phone", profile(user, "phone"));
        detail(card, "Email", profile(user, "email"));
        if (!profile(user, "organization").isEmpty()) detail(card, organizationLabel(), profile(user, "organization"));
        if (!profile(user, "address").isEmpty()) detail(card, "Address", profile(user, "address"));
        Ui.button(card, "Edit profile", true, () -> showEdit(user));
    }

    private void renderAccess(LinearLayout body, JSONObject user) {
        // If the session has no accessStatus, a live host treats it as "not_requested" and the
        // demo treats it as "approved". Any value other than "pending" or "approved" falls through
        // to the request card.
        String access = user.optString("accessStatus", host.isLive() ? "not_requested" : "approved");
        LinearLayout card = Ui.card(body);
        Ui.badge(card, "Workspace access");
        if ("pending".equals(access)) {
            heading(card, "Your access request is pending", 20);
            Ui.gap(card, 8);
            Ui.text(card, "You can update your profile while the company reviews your " + appName() + " access and service-area assignment.", 14, MUTED, false);
        } else if ("approved".equals(access)) {
            heading(card, host.isLive() ? appName() + " access approved" : "Your local workspace is ready", 20);
            Ui.gap(card, 8);
            Ui.text(card, host.isLive() ? "Your available business tools follow the roles and assignments approved for this account." : "Use this app's sample tools on this device. Local account registration does not grant access to the live system.", 14, MUTED, false);
        } else {
            heading(card, "Request your workspace access", 20);
            Ui.gap(card, 8);
            Ui.text(card, "Your account is signed in. Request company approval to use the " + appName() + " business tools.", 14, MUTED, false);
            TextView error = errorLabel(card);
            // The button starts with an empty action and gets its real listener on the next line,
            // because the lambda needs a reference to the button itself.
            Button request = Ui.button(card, "Request " + appName() + " access", true, () -> {});
            request.setOnClickListener(ignored -> submitInline("requestAccess", Ui.obj(), request, error, "Sending request…"));
        }
    }

    /**
     * Counts how many expected profile keys have a non-blank value. Shopping mode checks four keys
     * and skips organization. For example, a name, phone and email with no address gives "3 of 4",
     * the bar fills three of four steps, and the Complete profile button appears.
     */
    private void renderCompletion(LinearLayout body, JSONObject user) {
        String[] fields = shopping() ? new String[] {"displayName","phone","email","address"} : new String[] {"displayName","phone","email","address","organization"};
        int complete = 0;
        for (String key : fields) if (!profile(user, key).isEmpty()) complete++;
        LinearLayout card = Ui.card(body);
        heading(card, complete == fields.length ? "Your profile is up to date" : "A few useful details", 20);
        Ui.gap(card, 8);
        Ui.text(card, complete + " of " + fields.length + " profile details added", 14, MUTED, false);
        // Uses the horizontal style so setMax and setProgress draw a bar rather than a spinner.
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(fields.length); progress.setProgress(complete);
        progress.setProgressTintList(ColorStateList.valueOf(SYMVITA));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
        progress.setContentDescription(complete + " of " + fields.length + " profile details added. Contact details are optional.");
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(8));
        progressParams.topMargin = dp(12); progressParams.bottomMargin = dp(12); card.addView(progress, progressParams);
        Ui.text(card, shopping() ? "Contact details are optional. Your profile address does not replace the delivery address you review at checkout." : "Contact and organization details are optional. They help identify your account; they do not change your role or assignment.", 13, MUTED, false);
        if (complete < fields.length) Ui.button(card, "Complete profile", false, () -> showEdit(user));
    }

    /**
     * Builds the sign-in or registration dialog. Creating mode adds the name, confirmation,
     * contact and either organization or sponsor fields. The neutral button opens the other mode
     * through a fresh call and passes along the original referral code.
     */
    public MallDialog showAuth(boolean creating, String referralCode) {
        Form form = new Form();
        Ui.badge(form.body, appName() + " app");
        Ui.text(form.body, creating ? "Create a username you can keep. Contact details can be updated later." : "Use your username and password to continue.", 15, MUTED, false);
        Ui.gap(form.body, 20);
        // Fields that are not used in the current mode stay null, and the submit checks test
        // creating or null before reading them.
        EditText name = creating ? form.field("Full name", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80) : null;
        EditText username = form.field("Username", "", 0x91, 24); username.setAutofillHints("username");
        EditText password = form.password("Password");
        EditText confirm = creating ? form.password("Confirm password") : null;
        form.passwordVisibility();
        if (creating) {
            Ui.text(form.body, "Username: 3–24 letters, numbers or underscores. Password: at least 10 characters.", 13, MUTED, false);
            Ui.gap(form.body, 18);
        }
        EditText phone = creating ? form.field("Phone (optional)", "", InputType.TYPE_CLASS_PHONE, 32) : null;
        EditText email = creating ? form.field("Email (optional)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254) : null;
        EditText organization = creating && !shopping() ? form.field(organizationLabel() + " (optional)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 160) : null;
        // The code passed in is normalized before it is shown. It is limited to 27 characters and
        // shown in capitals.
        EditText referral = creating && shopping() ? form.field("Sponsor code (optional)", ReferralLinks.normalize(referralCode), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 27) : null;
        if (referral != null) { Ui.text(form.body, "Your sponsor is set at signup. You can leave the code blank.", 13, MUTED, false); Ui.gap(form.body, 14); }
        if (creating && !shopping() && host.isLive()) { Ui.text(form.body, "Creating an account requests " + appName() + " access. The company must approve the request and assign your workspace.", 13, MUTED, false); Ui.gap(form.body, 14); }
        Ui.text(form.body, modeNote(), 13, MUTED, false);
        // Build must run after every field is added, because it appends the error label below them
        // and makes the last field submit on Done.
        form.build(creating ? "Create your account" : "Welcome back", creating ? "Create account" : "Sign in", creating ? "Sign in instead" : "Create account", () -> showAuth(!creating, referralCode));
        // Checks run in order and stop at the first problem, which gets the field error and focus.
        // The order is name, username, password, confirmation, phone and email, then sponsor code.
        form.submit = () -> { form.clearError(); if (creating && !required(form, name, "Enter your full name.")) return;
            // Allows 3 to 24 ASCII letters, digits or underscores. For example, "ab" and
            // "shop-fan" fail, while "Shop_Fan" passes.
            String user = Ui.val(username); if (!user.matches("[A-Za-z0-9_]{3,24}")) { form.invalid(username, "Use 3–24 letters, numbers or underscores."); return; }
            // Sign-in only requires a non-empty password. Registration also enforces the length
            // rules from passwordProblem.
            String secret = password.getText().toString(); if (creating ? !validNewPassword(secret) : secret.isEmpty()) { form.invalid(password, creating ? passwordProblem(secret) : "Enter your password."); return; }
            if (creating && !secret.equals(confirm.getText().toString())) { form.invalid(confirm, "Passwords do not match. Enter the same password again."); return; }
            if (creating && (!validPhone(form, phone) || !validEmail(form, email))) return;
            // A sponsor code that was typed but normalizes to empty is rejected. A blank code is
            // allowed.
            if (referral != null && !Ui.val(referral).isEmpty() && ReferralLinks.normalize(Ui.val(referral)).isEmpty()) { form.invalid(referral, "Enter a sponsor code such as SV-USERNAME, or leave it blank."); return; }
            // The username is lowercased with Locale.US so that "Shop_Fan" is sent as "shop_fan"
            // whatever the device locale is.
            JSONObject payload = Ui.obj("username", user.toLowerCase(Locale.US), "password", secret);
            // Registration always sends an empty address, and sends an empty organization when
            // that field is absent in shopping mode.
            if (creating) { payload = Ui.obj("username", user.toLowerCase(Locale.US), "password", secret, "displayName", Ui.val(name), "phone", Ui.val(phone), "email", Ui.val(email), "address", "", "organization", organization == null ? "" : Ui.val(organization));
                if (referral != null) put(payload, "referralCode", Ui.val(referral)); }
            form.send(creating ? "register" : "login", payload, creating ? "Creating account…" : "Signing in…"); };
        form.show(); return form.dialog;
    }

    /**
     * Prefills each field from profile() and allows edits to everything except the username. Save
     * runs only when the name is present and the phone and email pass their checks.
     */
    public MallDialog showEdit(JSONObject user) {
        Form form = new Form(); Ui.badge(form.body, "Your profile");
        Ui.text(form.body, "@" + user.optString("username"), 18, SYMVITA, true).setTextIsSelectable(true);
        Ui.gap(form.body, 8); Ui.text(form.body, "Your username cannot be changed. The other details below belong to your profile.", 14, MUTED, false);
        Ui.gap(form.body, 20);
        EditText name = form.field("Full name", profile(user, "displayName"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80);
        EditText phone = form.field("Phone (optional)", profile(user, "phone"), InputType.TYPE_CLASS_PHONE, 32);
        EditText email = form.field("Email (optional)", profile(user, "email"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254);
        EditText address = form.field("Address (optional)", profile(user, "address"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 300);
        EditText organization = form.field(organizationLabel() + " (optional)", profile(user, "organization"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 160);
        Ui.text(form.body, shopping() ? "Review your delivery address separately when you place an order." : "Editing a profile does not change your workspace access or service-area assignment.", 13, MUTED, false);
        // The && chain stops at the first failing check, so only one field is marked at a time.
        form.build("Edit profile", "Save changes", null, null); form.submit = () -> { form.clearError(); if (required(form, name, "Enter your full name.") && validPhone(form, phone) && validEmail(form, email)) form.send("updateProfile", Ui.obj("displayName", Ui.val(name), "phone", Ui.val(phone), "email", Ui.val(email), "address", Ui.val(address), "organization", Ui.val(organization)), "Saving changes…"); };
        form.show(); return form.dialog;
    }

    /**
     * The current password is sent with the new one. Validation requires a current password, a new
     * one that meets the length rules and differs from the current one, and a matching
     * confirmation.
     */
    public MallDialog showChangePassword() {
        Form form = new Form();
        Ui.text(form.body, "Enter your current password, then choose a new one with at least 10 characters.", 15, MUTED, false);
        Ui.gap(form.body, 20);
        EditText current = form.password("Current password");
        EditText next = form.password("New password");
        EditText confirm = form.password("Confirm new password");
        form.passwordVisibility();
        form.build("Change password", "Save password", null, null);
        form.submit = () -> { form.clearError(); String currentText = current.getText().toString(); String nextText = next.getText().toString();
            if (currentText.isEmpty()) { form.invalid(current, "Enter your current password."); return; }
            if (!validNewPassword(nextText)) { form.invalid(next, passwordProblem(nextText)); return; }
            // The comparison runs after the length check, so a short new password reports the
            // length problem first.
            if (nextText.equals(currentText)) { form.invalid(next, "Choose a password different from your current one."); return; }
            if (!nextText.equals(confirm.getText().toString())) { form.invalid(confirm, "Passwords do not match. Enter the new password again."); return; }
            form.send("changePassword", Ui.obj("currentPassword", currentText, "newPassword", nextText), "Saving password…"); };
        form.show(); return form.dialog;
    }

    /**
     * There are no fields, so no error label or Done action is wired to an input. Submit simply
     * sends "logout" with an empty payload.
     */
    private void showSignOut() {
        Form form = new Form();
        Ui.text(form.body, "You can sign back in with your username. Your account and profile will remain available.", 15, MUTED, false);
        form.build("Sign out of " + appName() + "?", "Sign out", null, null);
        form.submit = () -> form.send("logout", Ui.obj(), "Signing out…");
        form.show();
    }

    /**
     * Runs an action from a plain button on the page instead of a dialog, using the button's own
     * text as the busy indicator.
     */
    private void submitInline(String action, JSONObject payload, Button button, TextView error, String busyText) {
        // Shares the in-flight guard with the dialog forms, so this button cannot overlap a dialog
        // request.
        if (requestInFlight) { showError(error, "Please wait for your previous request to finish."); return; }
        // The label is saved so it can be restored when either outcome arrives.
        CharSequence original = button.getText(); error.setVisibility(View.GONE); button.setEnabled(false); button.setText(busyText);
        // The button is re-enabled either way. A failure is shown only if the button is still on
        // screen, because the page may have been rebuilt in the meantime.
        dispatch(action, payload,
          reply -> { button.setEnabled(true); button.setText(original); host.onAccountChanged(action, reply); },
          message -> { button.setEnabled(true); button.setText(original); if (button.isAttachedToWindow()) showError(error, message); });
    }

    /**
     * Wraps the caller's callbacks so that only the first reply counts and it always runs on the
     * UI thread. Replies are dropped once the activity is finishing or destroyed.
     */
    private void dispatch(String action, JSONObject payload, Consumer<JSONObject> success, Consumer<String> failure) {
        // This flag is set before submit is called, so a synchronous reply inside submit still
        // clears it afterwards on the UI thread.
        requestInFlight = true;
        // Only the first reply is delivered; later success or failure callbacks are ignored.
        AtomicBoolean settled = new AtomicBoolean();
        Consumer<JSONObject> settleSuccess = reply -> { if (!settled.compareAndSet(false, true)) return;
            // The flag is cleared before the usable check, so a reply that arrives after the
            // activity closes does not leave requests blocked. A null reply becomes an empty
            // object.
            activity.runOnUiThread(() -> { requestInFlight = false; if (usable()) success.accept(reply == null ? new JSONObject() : reply); }); };
        Consumer<String> settleFailure = message -> { if (!settled.compareAndSet(false, true)) return;
            // A null or blank message is replaced with a generic retry prompt.
            activity.runOnUiThread(() -> { requestInFlight = false; if (usable()) failure.accept(message == null || message.trim().isEmpty() ? "Unable to save. Please try again." : message); }); };
        // An exception thrown synchronously by the host becomes a normal failure. Its message may
        // be null, which falls back to the generic text.
        try { host.submit(action, payload, settleSuccess, settleFailure); }
        catch (RuntimeException failed) { settleFailure.accept(failed.getMessage()); }
    }

    /**
     * Checks the value from Ui.val and marks the field when it is empty.
     */
    private boolean required(Form form, EditText input, String problem) { if (!Ui.val(input).isEmpty()) return true; form.invalid(input, problem); return false; }
    /**
     * Blank is accepted. Otherwise 7 to 32 characters from the allowed set are required, with at
     * least 7 digits among them. For example, "123-4567" has 7 digits and passes, while "(12)
     * 34-5" has 5 digits and fails.
     */
    private boolean validPhone(Form form, EditText input) { String value = Ui.val(input); if (value.isEmpty() || (value.matches("[+0-9() .-]{7,32}") && value.replaceAll("[^0-9]", "").length() >= 7)) return true; form.invalid(input, "Enter a valid contact phone, or leave it blank."); return false; }
    /**
     * Blank is accepted. Otherwise the whole value must match the platform's email pattern.
     */
    private boolean validEmail(Form form, EditText input) { String value = Ui.val(input); if (value.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(value).matches()) return true; form.invalid(input, "Enter a valid email address, or leave it blank."); return false; }
    /**
     * Starts hidden. The polite live region lets screen readers announce the message when
     * showError sets it.
     */
    private TextView errorLabel(LinearLayout parent) { TextView error = Ui.text(parent, "", 14, ERROR, false); error.setPadding(0, dp(12), 0, dp(6)); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); error.setVisibility(View.GONE); return error; }
    private void showError(TextView label, String message) { label.setText(message); label.setVisibility(View.VISIBLE); reveal(label); }
    /**
     * The scroll is posted so it runs after layout gives the view a size. It is skipped if the
     * view was detached or the activity closed by then.
     */
    private void reveal(View target) { target.post(() -> { if (usable() && target.isAttachedToWindow()) target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), false); }); }
    /**
     * A card with a diagonal two-colour gradient, rounded corners and a thin border, which
     * replaces the default card background.
     */
    private LinearLayout hero(LinearLayout body) { LinearLayout card = Ui.card(body); GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xffeaf5ff,0xfff4fbef}); bg.setCornerRadius(dp(22)); bg.setStroke(dp(1), 0xffd5e8f2); card.setBackground(bg); return card; }
    private void detail(LinearLayout parent, String label, String value) { Ui.line(parent, label, value.isEmpty() ? "Not added" : value); }
    /**
     * Marking a heading for accessibility needs API level 28, so older devices get plain bold
     * text.
     */
    private TextView heading(LinearLayout parent, String text, int sp) { TextView heading = Ui.text(parent, text, sp, INK, true); if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true); return heading; }
    /**
     * Looks in the nested "profile" object first and then at the top level, using only String
     * values and trimming them. For example, a numeric profile phone is skipped in favour of a
     * top-level string phone, and if neither is a string the result is "".
     */
    private String profile(JSONObject user, String key) { JSONObject profile = user.optJSONObject("profile"); if (profile != null && profile.opt(key) instanceof String) return profile.optString(key).trim(); if (user.opt(key) instanceof String) return user.optString(key).trim(); return ""; }
    /**
     * Converts the checked JSONException from put into an unchecked one, so it can be used inside
     * the submit lambdas.
     */
    private static void put(JSONObject object, String key, String value) { try { object.put(key, value); } catch (JSONException impossible) { throw new IllegalArgumentException("Invalid account details.", impossible); } }
    /**
     * Takes the first code point of the first and last words and uppercases them. For example, "jo
     * van dyke" gives "JD" and "ana" gives "A", while blank input gives "S". Counting code points
     * keeps a surrogate pair from being split.
     */
    private String initials(String value) { String[] words = value.trim().split("\\s+"); if (words.length == 0 || words[0].isEmpty()) return "S"; String first = words[0].substring(0, words[0].offsetByCodePoints(0,1)); String last = words.length > 1 ? words[words.length - 1] : ""; return (first + (last.isEmpty() ? "" : last.substring(0, last.offsetByCodePoints(0,1)))).toUpperCase(Locale.US); }
    /**
     * Length is counted in code points and size in UTF-8 bytes. For example, ten emoji count as 10
     * characters and pass the minimum, but eighteen emoji use 72 bytes and nineteen use 76, which
     * is rejected. An empty result means the password is valid.
     */
    private String passwordProblem(String value) { if (value.codePointCount(0, value.length()) < 10) return "Use at least 10 characters."; if (value.getBytes(StandardCharsets.UTF_8).length > 72) return "This password is too long. Use fewer characters."; return ""; }
    private boolean validNewPassword(String value) { return passwordProblem(value).isEmpty(); }
    private boolean shopping() { return "shopping".equals("shopping"); }
    /**
     * Guards every dialog show and every delayed UI callback against an activity that is closing.
     */
    private boolean usable() { return !activity.isFinishing() && !activity.isDestroyed(); }
    private String appName() { return Ui.pretty("shopping"); }
    private String organizationLabel() { return "Organization"; }
    /**
     * The text differs between live and demo modes and is shown on both the page and the sign-in
     * dialog.
     */
    private String modeNote() { return host.isLive() ? "This account connects to the Symvita service. Keep your password private." : "Local demo: accounts and profiles stay in this installed app. They do not sync to the website or other apps yet."; }
    private String gettingStarted() { return "Choose your city, municipality, or branch. Browse local sellers, then review your delivery details when you order."; }
    private int nameInput() { return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS; }
    private int dp(int value) { return Ui.dp(activity, value); }

    /**
     * A dialog form whose call order matters. Fields are added first, then build, then submit is
     * assigned, then show. Send manages the busy state, the shared in-flight flag and closing the
     * dialog on success.
     */
    private final class Form {
        /**
         * The inputs list holds everything that is disabled while busy, including the
         * show-password checkbox. The fields list holds text inputs whose errors are cleared, and
         * its last entry gets the Done action. The passwords list holds the inputs that are masked
         * and wiped.
         */
        final LinearLayout body = Ui.column(activity); final List<View> inputs = new ArrayList<>(); final List<EditText> passwords = new ArrayList<>(); final List<EditText> fields = new ArrayList<>();
        /**
         * The submit action is assigned after build. Busy blocks resubmission, neutral actions and
         * clearError while a request is pending.
         */
        MallDialog dialog; TextView error; String actionLabel; Runnable submit; boolean busy;
        Form() { body.setPadding(dp(24), dp(8), dp(24), dp(12)); }
        /**
         * The length filter replaces any filters the input had and truncates typing or prefilled
         * text at the limit.
         */
        EditText field(String hint, String initial, int type, int limit) { EditText input = Ui.field(body, hint, initial, type); input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)}); inputs.add(input); fields.add(input); return input; }
        /**
         * Turning off state saving keeps typed passwords out of the saved instance state. Each
         * password is also registered as a normal field.
         */
        EditText password(String hint) { EditText input = field(hint, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128); input.setSaveEnabled(false); input.setAutofillHints("password"); passwords.add(input); return input; }
        /**
         * Toggles masking on every password input at once. The cursor is restored and clamped to
         * the text length, because changing the transformation can reset the selection.
         */
        void passwordVisibility() { CheckBox show = new CheckBox(activity); show.setText(passwords.size() == 1 ? "Show password" : "Show passwords"); Ui.type(show, 14, SYMVITA, true); show.setMinHeight(dp(48)); show.setPadding(0, dp(6), dp(12), dp(6)); show.setButtonTintList(ColorStateList.valueOf(SYMVITA)); show.setOnCheckedChangeListener((button, visible) -> { for (EditText input : passwords) { int selection = input.getSelectionStart(); input.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance()); if (selection >= 0) input.setSelection(Math.min(selection, input.length())); } }); body.addView(show, new LinearLayout.LayoutParams(-1, -2)); Ui.gap(body, 10); inputs.add(show); }
        void build(String title, String action, String neutral, Runnable neutralAction) {
            // The error label is created here, so it sits below every field added before build.
            error = errorLabel(body);
            MallDialog.Builder builder = new MallDialog.Builder(activity).setTitle(title).setView(body).setCanceledOnTouchOutside(false).setNegativeButton("Cancel", null).setPositiveButton(action, null);
            // The neutral button does nothing while a request is busy.
            if (neutral != null) builder.setNeutralButton(neutral, (ignored, ignoredWhich) -> { if (!busy && neutralAction != null) neutralAction.run(); });
            dialog = builder.create(); actionLabel = action;
            // After the dialog is shown, the form's own listener replaces the positive button's
            // click handling, so a tap runs submit only when the form is not busy.
            dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> { if (!busy && submit != null) submit.run(); }));
            // Pressing Done on the last text field submits the same way the positive button does.
            // Other editor actions are passed on.
            if (!fields.isEmpty()) { EditText last = fields.get(fields.size() - 1); last.setImeOptions(EditorInfo.IME_ACTION_DONE); last.setOnEditorActionListener((view, imeAction, event) -> { if (imeAction != EditorInfo.IME_ACTION_DONE) return false; if (!busy && submit != null) submit.run(); return true; }); }
        }
        /**
         * Shows nothing if the activity is already closing.
         */
        void show() { if (usable()) dialog.show(); }
        /**
         * Returns early while busy so a pending request's state is not wiped. Otherwise it hides
         * the form error and clears each field's inline error.
         */
        void clearError() { if (busy) return; error.setText(""); error.setVisibility(View.GONE); for (EditText input : fields) input.setError(null); }
        /**
         * Focuses the offending field and scrolls it into view so the message is visible.
         */
        void invalid(EditText input, String message) { input.setError(message); input.requestFocus(); reveal(input); }
        /**
         * The negative button reads "Close" while busy. The neutral button may not exist, so it is
         * null-checked.
         */
        void setBusy(boolean value, String busyText) { busy = value; for (View input : inputs) input.setEnabled(!value); Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE); positive.setEnabled(!value); positive.setText(value ? busyText : actionLabel); Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL); if (neutral != null) neutral.setEnabled(!value); dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(value ? "Close" : "Cancel"); }
        /**
         * Starts only if the dialog is showing, idle, and no other request is in flight. On
         * success it restores the form, closes the dialog, wipes the passwords and then notifies
         * the host. On failure it restores the form and shows the message if the dialog is still
         * open.
         */
        void send(String action, JSONObject payload, String busyText) { if (busy || !dialog.isShowing()) return; if (requestInFlight) { showError(error, "Please wait for your previous request to finish."); return; } clearError(); setBusy(true, busyText); dispatch(action, payload, reply -> { setBusy(false, busyText); if (dialog.isShowing()) dialog.dismiss(); for (EditText input : passwords) input.setText(""); host.onAccountChanged(action, reply); }, message -> { setBusy(false, busyText); if (dialog.isShowing()) showError(error, message); }); }
    }
}
