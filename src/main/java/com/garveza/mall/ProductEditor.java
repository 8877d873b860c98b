/*
 * Edits one product as a draft dialog that is written to the "product-drafts" SharedPreferences
 * whenever a field, the switch or the photo list changes, so text, photo order and picked photos
 * survive the dialog or the activity going away. show and restore build an editor for a draft key
 * and open it. picked and uploadNext upload pending photo URIs one at a time into the draft's
 * images. save checks the form and submits a saveProduct command, and saveSucceeded, saveFailed
 * and finishSaved then keep or clear the stored draft. Static collections keyed by the draft key
 * record the editor now showing each draft and which keys have an upload, a save or a failed
 * write, so callbacks that finish after an editor is replaced act on the newest one.
 */
package com.garveza.mall;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances come only from show and restore through the private constructor, and each one is bound
 * to a single draft key for its whole life.
 */
public final class ProductEditor {
    /**
     * Shown inline in the form when an editor is visible, and as a long toast on the application
     * context when none is.
     */
    private static final String STORAGE_MESSAGE = "This device could not save your draft. Keep this form open and retry before leaving the app.";
    /**
     * Maps each draft key to the editor last opened for it; open replaces the entry, and upload
     * and save callbacks look it up so their results reach the current editor rather than the one
     * that started the work.
     */
    private static final Map<String,ProductEditor> OPEN = new HashMap<>();
    /**
     * Draft keys with a photo upload in flight; being static, a recreated editor for the same key
     * sees the flag and does not start a second upload.
     */
    private static final Set<String> UPLOADING = new HashSet<>();
    /**
     * Draft keys with a saveProduct command in flight; open reads this to restore the busy state,
     * and save refuses to submit again while the key is present.
     */
    private static final Set<String> SAVING = new HashSet<>();
    /**
     * Draft keys whose last write to preferences failed; a later successful commit for the key
     * removes it, and while it is present renderGallery makes the dialog non-cancelable.
     */
    private static final Set<String> STORAGE_FAILED = new HashSet<>();

    private final MallActivity activity;
    private final MallRepository repository;
    private final Runnable refresh;
    private final SharedPreferences preferences;
    private final String key;
    private final String username;
    private final String sellerId;
    private final String locationId;
    /**
     * Working copy of the draft; upload and save callbacks may swap in a fresher copy read back
     * from preferences.
     */
    private JSONObject draft;
    private MallDialog dialog;
    private LinearLayout body;
    private EditText name;
    private EditText category;
    private EditText price;
    private EditText stock;
    private EditText unit;
    private EditText description;
    private Switch active;
    private LinearLayout gallery;
    private Button addImages;
    private Button retryImages;
    private Button clearPending;
    private TextView error;
    /**
     * Per-instance copy of whether this key is in SAVING, read by the UI state code and reset by
     * the save callbacks.
     */
    private boolean saving;
    /**
     * True while open builds the form, so text watchers fired by loading saved values into the
     * first fields return early instead of persisting before the later fields and the switch
     * exist.
     */
    private boolean building;

    private ProductEditor(MallActivity activity, MallRepository repository,
            Runnable refresh, JSONObject draft, String key) {
        this.activity = activity;
        this.repository = repository;
        this.refresh = refresh;
        this.draft = draft;
        this.key = key;
        // Same file name as the static entry points use, so instances and static helpers read and
        // write the same drafts.
        preferences = activity.getSharedPreferences("product-drafts",
                Activity.MODE_PRIVATE);
        // Identity fields are fixed at construction; save sends these seller and location values
        // rather than anything the form can change.
        username = draft.optString("username");
        sellerId = draft.optString("sellerId");
        locationId = draft.optString("locationId");
    }

    public static void show(MallActivity activity, MallRepository repository,
            JSONObject product, String selectedSellerId, String selectedLoc, Runnable refresh) {
        // The user name is part of the draft key and is checked again by restore, so editing
        // without a session is refused.
        String user = sessionUser(repository);
        if (user.isEmpty()) {
            Ui.alert(activity, "Sign in required",
                    "Sign in to your assigned Seller account before editing products.");
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(
                "product-drafts", Activity.MODE_PRIVATE);
        // The key combines user, seller, location and product id; for example user "ana", seller
        // "s1", location "l1" and a new product give "draft_ana_s1_l1_new", so all new-product
        // drafts in one seller context share a key.
        String editorKey = "draft_" + user + "_" + selectedSellerId + "_"
                + selectedLoc + "_" + (product == null ? "new"
                        : product.optString("id"));
        // A stored draft takes priority over the passed product, so reopening resumes unsaved
        // edits instead of reloading server values.
        JSONObject draft = read(prefs, editorKey);
        if (draft.length() == 0) {
            // A new product gets a random id once, stored in the draft so retries after an
            // interrupted save reuse it; expectedVersion is 0 for new products and the product's
            // version, defaulting to 1, otherwise. Price becomes two-decimal text through amount,
            // and stock becomes plain text.
            draft = Ui.obj("username", user, "sellerId", selectedSellerId,
                    "locationId", selectedLoc, "id", product == null
                            ? "product-" + UUID.randomUUID() : product.optString("id"),
                    "newProduct", product == null, "expectedVersion", product == null
                            ? 0L : product.optLong("version", 1L),
                    "name", product == null ? "" : product.optString("name"),
                    "category", product == null ? "" : product.optString("category"),
                    "price", product == null ? "" : amount(product.optLong("price")),
                    "stock", product == null ? "0" : String.valueOf(product.optInt("stock")),
                    "unit", product == null ? "item" : product.optString("unit", "item"),
                    "description", product == null ? "" : product.optString("description"),
                    "active", product == null || product.optBoolean("active"),
                    "images", product == null ? new JSONArray() : product.optJSONArray("images"),
                    "pendingUris", new JSONArray());
        }
        new ProductEditor(activity, repository, refresh, draft, editorKey).open();
    }

    /**
     * Reopens the draft named by "activeEditor", but only for the seller role, for the same
     * signed-in user, and when that seller is still in the snapshot at the draft's location.
     */
    public static void restore(MallActivity activity, MallRepository repository,
            Runnable refresh) {
        if (!"seller".equals(activity.role())) return;
        SharedPreferences prefs = activity.getSharedPreferences(
                "product-drafts", Activity.MODE_PRIVATE);
        String activeKey = prefs.getString("activeEditor", "");
        JSONObject draft = read(prefs, activeKey);
        if (activeKey.isEmpty() || draft.length() == 0
                || !sessionUser(repository).equals(draft.optString("username"))) return;
        JSONObject seller = Ui.find(repository.snapshot().optJSONArray("sellers"),
                draft.optString("sellerId"));
        // An empty seller means the draft's seller is not in the current snapshot; in that case,
        // or when its location has changed, the draft stays stored but is not shown.
        if (seller.length() == 0
                || !draft.optString("locationId").equals(seller.optString("locationId"))) return;
        // Skips when an editor for this key is already showing in this activity, so a repeated
        // restore does not stack a second dialog.
        ProductEditor current = OPEN.get(activeKey);
        if (current != null && current.activity == activity && current.dialog != null
                && current.dialog.isShowing()) return;
        new ProductEditor(activity, repository, refresh, draft, activeKey).open();
    }

    /**
     * Routes picked photo URIs to the live editor for the active draft when it belongs to this
     * activity; otherwise the URIs are appended straight into the stored draft and uploaded when
     * that draft next opens.
     */
    public static void receivePicked(MallActivity activity, List<Uri> uris) {
        SharedPreferences prefs = activity.getSharedPreferences(
                "product-drafts", Activity.MODE_PRIVATE);
        ProductEditor current = OPEN.get(prefs.getString("activeEditor", ""));
        if (current != null && current.activity == activity && current.alive()) {
            current.picked(uris);
            return;
        }
        String activeKey = prefs.getString("activeEditor", "");
        JSONObject draft = read(prefs, activeKey);
        if (draft.length() == 0) return;
        appendUris(draft, uris);
        // commit writes synchronously and returns false on failure, which is recorded so the next
        // open shows the storage warning.
        if (!prefs.edit().putString(activeKey, draft.toString()).commit()) {
            STORAGE_FAILED.add(activeKey);
            toast(activity, STORAGE_MESSAGE);
        }
    }

    /**
     * Registering in OPEN before anything else lets pending callbacks find this instance, and the
     * replaced editor's dialog is dismissed so it stops showing.
     */
    private void open() {
        ProductEditor previous = OPEN.put(key, this);
        if (previous != null && previous.dialog != null
                && previous.dialog.isShowing()) previous.dialog.dismiss();
        // Restores the busy state when a save for this key started in an earlier instance and has
        // not reported back yet.
        saving = SAVING.contains(key);
        // If the snapshot already holds exactly what the pending save sent, the save is marked
        // confirmed and the form only offers clearing the draft.
        if (!saving && savedProductMatches(draft, Ui.find(
                repository.snapshot().optJSONArray("products"), draft.optString("id")))) {
            try { draft.put("saveConfirmed", true); } catch (Exception ignored) { }
        }
        building = true;
        body = OpsForm.body(activity);
        Ui.text(body, "Keep product details current. The first photo is the cover shoppers see.",
                15, Ui.MUTED, false);
        Ui.gap(body, 16);
        name = field("Product name", "name", InputType.TYPE_CLASS_TEXT, 100);
        category = field("Category", "category", InputType.TYPE_CLASS_TEXT, 60);
        price = field("Price (PHP)", "price", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL, 15);
        stock = field("Available stock", "stock", InputType.TYPE_CLASS_NUMBER, 7);
        unit = field("Selling unit", "unit", InputType.TYPE_CLASS_TEXT, 40);
        description = field("Product description", "description",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 3000);
        description.setMinLines(4);
        description.setGravity(Gravity.TOP);
        active = new Switch(activity);
        active.setText("Available for customers to order");
        Ui.type(active, 15, Ui.INK, true);
        active.setMinHeight(Ui.dp(activity, 56));
        active.setChecked(draft.optBoolean("active", true));
        body.addView(active);
        // The switch persists on each change, like the text fields.
        active.setOnCheckedChangeListener((button, checked) -> persist());
        Ui.gap(body, 20);
        Ui.text(body, "Product photos", 20, Ui.INK, true);
        Ui.gap(body, 6);
        Ui.text(body, "Add up to 6 photos. Uploads are saved to your account; they become product photos when you save.", 14, Ui.MUTED, false);
        gallery = Ui.column(activity);
        body.addView(gallery, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Persisting first stores the draft and activeEditor, so picks that arrive after the
        // activity is recreated can still be routed by receivePicked.
        addImages = Ui.button(body, "Add photos", false, () -> {
            if (persist()) activity.pickProductImages(this::picked);
        });
        // Clearing uploadError before persisting also lets a later open start pending uploads on
        // its own again.
        retryImages = Ui.button(body, "Retry pending photo upload", false, () -> {
            draft.remove("uploadError");
            if (persist()) uploadNext();
        });
        // Drops only the picked photos that are not uploaded yet; photos already in images stay.
        clearPending = Ui.button(body, "Clear pending photo selection", false, () -> {
            try {
                draft.put("pendingUris", new JSONArray());
                draft.remove("uploadError");
            } catch (Exception ignored) { }
            persist();
            renderGallery();
        });
        Ui.button(body, "Discard this product draft", false, () -> {
            // Discarding is refused while an upload for this key is in flight.
            if (UPLOADING.contains(key)) {
                OpsForm.error(error, "Wait for the current photo upload to finish before discarding.");
                return;
            }
            new MallDialog.Builder(activity).setTitle("Discard unsaved changes?")
                    .setMessage("Your saved product stays unchanged. The text and photo selection in this draft will be discarded.")
                    .setNegativeButton("Keep editing", null)
                    .setPositiveButton("Discard draft", (disposed, which) -> {
                        // The editor closes only when the removal commit succeeded; otherwise
                        // removeStoredDraft writes the draft back and shows the storage warning.
                        if (removeStoredDraft()) {
                            dialog.dismiss();
                            refresh.run();
                        }
                    }).show();
        });
        error = OpsForm.error(body);
        // The three buttons get their real click handlers in the show listener, where the buttons
        // exist, and those handlers dismiss the dialog only when their checks pass.
        dialog = new MallDialog.Builder(activity)
                .setTitle(draft.optBoolean("newProduct") ? "Add product" : "Edit product")
                .setView(body).setCanceledOnTouchOutside(false)
                .setNegativeButton("Keep draft", null)
                .setNeutralButton("Save & add another", null)
                .setPositiveButton("Save product", null).create();
        dialog.setOnShowListener(shown -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(button -> save(false));
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setOnClickListener(button -> save(true));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setOnClickListener(button -> {
                        if (closeDraft()) dialog.dismiss();
                    });
            OpsForm.busy(dialog, body, saving);
            renderGallery();
        });
        // When the draft cannot be closed (a save is running or storage failed), the dialog is
        // shown again on the next frame and put back into OPEN, because its dismiss listener has
        // removed it by then.
        dialog.setOnCancelListener(cancelled -> {
            if (closeDraft()) return;
            body.post(() -> {
                if (alive()) {
                    OPEN.put(key, this);
                    dialog.show();
                    storageFailed();
                }
            });
        });
        // Removes the entry only if it still points here, so a newer editor for the same key stays
        // registered.
        dialog.setOnDismissListener(ignored -> {
            if (OPEN.get(key) == this) OPEN.remove(key);
        });
        building = false;
        // This first real persist writes the whole form and marks this key as activeEditor.
        boolean persisted = persist();
        dialog.show();
        // The server already accepted this save; only the local draft still needs clearing.
        if (draft.optBoolean("saveConfirmed")) {
            finishSaved(false);
            return;
        }
        if (!draft.optString("saveError").isEmpty()) {
            OpsForm.error(error, draft.optString("saveError"));
        } else if (!saving && draft.optJSONObject("pendingSave") != null) {
            OpsForm.error(error, "A previous save was interrupted. Your draft keeps the same product ID and original version. Retry to check the result; a newer server version will not be overwritten.");
        }
        if (!draft.optString("uploadError").isEmpty()) {
            OpsForm.error(error, draft.optString("uploadError"));
        }
        // A storage failure blocks automatic uploads; otherwise pending photos start uploading
        // unless an upload error is waiting for the user to retry.
        if (!persisted || STORAGE_FAILED.contains(key)) storageFailed();
        else if (draft.optString("uploadError").isEmpty()) uploadNext();
    }

    /**
     * Caps input length with a LengthFilter (for example, stock accepts at most 7 characters) and
     * persists the whole form on every text change.
     */
    private EditText field(String label, String fieldKey,
            int type, int maxLength) {
        EditText field = Ui.field(body, label,
                draft.optString(fieldKey), type);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start,
                    int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start,
                    int before, int count) { persist(); }
            @Override public void afterTextChanged(Editable text) { }
        });
        return field;
    }

    /**
     * Copies every form value into the draft, then commits the draft and activeEditor together;
     * commit is used instead of apply so a failed write is known at once and reported as false.
     * During building it returns true without writing. After a successful write the dialog is
     * cancelable again unless a save is running.
     */
    private boolean persist() {
        if (building) return true;
        try {
            draft.put("name", Ui.val(name)).put("category", Ui.val(category))
                    .put("price", Ui.val(price)).put("stock", Ui.val(stock))
                    .put("unit", Ui.val(unit)).put("description", Ui.val(description))
                    .put("active", active.isChecked());
            if (!preferences.edit().putString(key, draft.toString())
                    .putString("activeEditor", key).commit()) {
                storageFailed();
                return false;
            }
            STORAGE_FAILED.remove(key);
            if (dialog != null) dialog.setCancelable(!saving);
            return true;
        } catch (Exception ignored) {
            storageFailed();
            return false;
        }
    }

    private boolean alive() {
        // False once the activity is finishing or destroyed; dialogs and inline errors are then
        // skipped in favour of toasts.
        return !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Records the failure for the key, then shows it inline and locks cancel when the form can
     * display it, or falls back to a toast.
     */
    private void storageFailed() {
        STORAGE_FAILED.add(key);
        if (alive() && error != null) {
            OpsForm.error(error, STORAGE_MESSAGE);
            if (dialog != null) dialog.setCancelable(false);
        } else {
            toast(activity, STORAGE_MESSAGE);
        }
    }

    private static void toast(MallActivity activity, String message) {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Leaves the stored draft in place but removes activeEditor when it points here, so restore
     * will not reopen it on its own. Returns false while saving or when a write fails, which keeps
     * the dialog open; a draft whose save is already confirmed is cleared through finishSaved
     * instead.
     */
    private boolean closeDraft() {
        if (saving) return false;
        if (draft.optBoolean("saveConfirmed")) return finishSaved(false);
        if (!persist()) return false;
        if (key.equals(preferences.getString("activeEditor", ""))) {
            if (!preferences.edit().remove("activeEditor").commit()) {
                persist();
                storageFailed();
                return false;
            }
        }
        if (OPEN.get(key) == this) OPEN.remove(key);
        return true;
    }

    /**
     * Deletes the draft, plus activeEditor only when it names this key, in one commit. If that
     * commit fails, the draft and pointer are written back with apply and the storage failure is
     * reported. The return value says whether the removal committed.
     */
    private boolean removeStoredDraft() {
        boolean wasActive = key.equals(preferences.getString("activeEditor", ""));
        SharedPreferences.Editor removal = preferences.edit().remove(key);
        if (wasActive) removal.remove("activeEditor");
        if (!removal.commit()) {
            SharedPreferences.Editor restore = preferences.edit()
                    .putString(key, draft.toString());
            if (wasActive) restore.putString("activeEditor", key);
            restore.apply();
            storageFailed();
            return false;
        }
        STORAGE_FAILED.remove(key);
        return true;
    }

    private void picked(List<Uri> uris) {
        // An empty or null pick, for example when the picker is cancelled, changes nothing.
        if (uris == null || uris.isEmpty()) return;
        ProductEditor current = OPEN.get(key);
        // Forwards to the editor that now owns the key, so picks that reach a replaced instance
        // still land in the visible form.
        if (current != null && current != this) {
            current.picked(uris);
            return;
        }
        // With the activity gone, the URIs are stored through receivePicked instead of this
        // instance's UI.
        if (!alive()) {
            receivePicked(activity, uris);
            return;
        }
        appendUris(draft, uris);
        boolean persisted = persist();
        renderGallery();
        if (persisted) uploadNext();
    }

    /**
     * Caps uploaded plus pending photos at 6 and skips null URIs. For example, with 4 images and 1
     * pending, picking 3 URIs adds one (1+4 is below 6) and then stops (2+4 reaches 6), leaving 2
     * pending.
     */
    private static void appendUris(JSONObject draft, List<Uri> uris) {
        JSONArray pending = draft.optJSONArray("pendingUris");
        if (pending == null) pending = new JSONArray();
        JSONArray images = draft.optJSONArray("images");
        int current = images == null ? 0 : images.length();
        for (Uri uri : uris) {
            if (pending.length() + current >= 6) break;
            if (uri != null) pending.put(uri.toString());
        }
        try { draft.put("pendingUris", pending); } catch (Exception ignored) { }
    }

    /**
     * Uploads only the first pending URI; the success callback calls uploadNext again, so uploads
     * run one after another. It does nothing while an upload or save is running, after a confirmed
     * save, or when the form cannot be persisted first.
     */
    private void uploadNext() {
        if (UPLOADING.contains(key) || SAVING.contains(key)
                || draft.optBoolean("saveConfirmed") || !persist()) return;
        JSONArray pending = draft.optJSONArray("pendingUris");
        if (pending == null || pending.length() == 0) { renderGallery(); return; }
        String uri = pending.optString(0);
        UPLOADING.add(key);
        renderGallery();
        try {
            // The callback rereads the stored draft instead of using this.draft because the editor
            // may have been replaced or edited while the upload ran; an empty read means the draft
            // was discarded and the result is dropped.
            activity.uploadProductImage(Uri.parse(uri), image -> {
                JSONObject latest = read(preferences, key);
                if (latest.length() == 0) {
                    UPLOADING.remove(key);
                    return;
                }
                JSONArray images = latest.optJSONArray("images");
                if (images == null) images = new JSONArray();
                // An uploaded image without an id could not be sent in the save payload, so it is
                // treated as a failed upload.
                if (image.optString("id").isEmpty()) {
                    uploadFailed("The server did not return a photo ID. Try uploading again.");
                    return;
                }
                // An image past the sixth is not added, but its URI is still taken off the pending
                // list below.
                if (images.length() < 6) images.put(image);
                JSONArray nextPending = latest.optJSONArray("pendingUris");
                JSONArray remaining = new JSONArray();
                if (nextPending != null) {
                    boolean removed = false;
                    for (int index = 0; index < nextPending.length(); index++) {
                        String value = nextPending.optString(index);
                        // Only the first matching entry is removed, so a URI picked twice stays
                        // pending once more.
                        if (!removed && uri.equals(value)) { removed = true; continue; }
                        remaining.put(value);
                    }
                }
                try {
                    latest.put("images", images).put("pendingUris", remaining);
                    latest.remove("uploadError");
                } catch (Exception ignored) { }
                boolean persisted = preferences.edit().putString(key,
                        latest.toString()).commit();
                UPLOADING.remove(key);
                ProductEditor currentEditor = OPEN.get(key);
                // The result goes to whichever editor now owns the key; the upload chain continues
                // only after the updated draft has been committed.
                if (currentEditor != null) {
                    currentEditor.draft = latest;
                    currentEditor.renderGallery();
                    if (persisted) {
                        STORAGE_FAILED.remove(key);
                        currentEditor.uploadNext();
                    } else {
                        currentEditor.storageFailed();
                    }
                } else if (!persisted) {
                    STORAGE_FAILED.add(key);
                    toast(activity, STORAGE_MESSAGE);
                }
            }, this::uploadFailed);
        } catch (Exception error) {
            uploadFailed(error.getMessage());
        }
    }

    /**
     * Stores the error in the draft so it survives reopening and shows it on the live editor.
     * Because open does not start uploads while uploadError is set, this stops the chain until
     * Retry or Clear is used.
     */
    private void uploadFailed(String message) {
        UPLOADING.remove(key);
        ProductEditor current = OPEN.get(key);
        String text = message == null
                ? "Photo upload failed. Retry or clear the pending selection." : message;
        JSONObject latest = read(preferences, key);
        if (latest.length() > 0) {
            try { latest.put("uploadError", text); } catch (Exception ignored) { }
            if (!preferences.edit().putString(key, latest.toString()).commit()) {
                STORAGE_FAILED.add(key);
                toast(activity, STORAGE_MESSAGE);
            }
        }
        if (current != null && current.alive()) {
            if (latest.length() > 0) current.draft = latest;
            current.renderGallery();
            OpsForm.error(current.error, text);
        }
    }

    /**
     * Rebuilds the photo list and every button state from the draft and the static flags. After a
     * confirmed save ("durable") all editing is frozen and the positive button becomes "Clear
     * saved draft". Saving stays blocked while photos are uploading or still pending.
     */
    private void renderGallery() {
        if (gallery == null || activity.isDestroyed()) return;
        gallery.removeAllViews();
        JSONArray images = draft.optJSONArray("images");
        if (images == null) images = new JSONArray();
        boolean working = UPLOADING.contains(key);
        boolean durable = draft.optBoolean("saveConfirmed");
        JSONArray pending = draft.optJSONArray("pendingUris");
        int pendingCount = pending == null ? 0 : pending.length();
        Ui.gap(gallery, 12);
        // For example, two uploaded images during an upload give "2 of 6 photos · Uploading…".
        Ui.text(gallery, images.length() + " of 6 photos" + (working ? " · Uploading…" : ""),
                15, Ui.NAVY, true);
        for (int index = 0; index < images.length(); index++) {
            JSONObject image = images.optJSONObject(index);
            if (image == null) continue;
            final int position = index;
            LinearLayout card = Ui.card(gallery);
            Ui.text(card, index == 0 ? "Cover photo" : "Photo " + (index + 1), 15, Ui.INK, true);
            Ui.gap(card, 8);
            ImageView preview = new ImageView(activity);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setContentDescription(index == 0 ? "Product cover photo"
                    : "Product photo " + (index + 1));
            card.addView(preview, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 160)));
            ProductImages.bindUrl(preview, image.optString("url"), repository);
            LinearLayout actions = new LinearLayout(activity);
            card.addView(actions, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            galleryButton(actions, "Make cover", () -> move(position, 0),
                    index > 0 && !working && !saving && !durable);
            galleryButton(actions, "Move earlier", () -> move(position, position - 1),
                    index > 0 && !working && !saving && !durable);
            galleryButton(actions, "Remove", () -> remove(position),
                    !working && !saving && !durable);
        }
        // Adding is disabled once uploaded plus pending photos reach 6, matching the cap in
        // appendUris.
        addImages.setEnabled(!working && !saving && !durable
                && images.length() + pendingCount < 6);
        retryImages.setVisibility(pendingCount > 0 && !working ? View.VISIBLE : View.GONE);
        clearPending.setVisibility(pendingCount > 0 && !working ? View.VISIBLE : View.GONE);
        // The dialog buttons exist only after show, so they are updated only once the positive
        // button is non-null. The positive button stays usable after a confirmed save so the draft
        // can still be cleared; the neutral one does not.
        if (dialog != null && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(!working && !saving && pendingCount == 0);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setEnabled(!working && !saving && !durable && pendingCount == 0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setText(durable ? "Clear saved draft" : "Save product");
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setText(durable ? "Close" : "Keep draft");
            if (durable) OpsForm.enabled(body, false);
            if (STORAGE_FAILED.contains(key)) dialog.setCancelable(false);
        }
    }

    private void galleryButton(LinearLayout row, String label, Runnable action,
            boolean isEnabled) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        Ui.type(button, 13, Ui.BLUE, true);
        button.setMinHeight(Ui.dp(activity, 52));
        button.setBackground(Ui.bg(activity, 0xffeaf3ff, 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.topMargin = Ui.dp(activity, 8);
        params.setMarginEnd(Ui.dp(activity, 4));
        row.addView(button, params);
        button.setEnabled(isEnabled);
        button.setOnClickListener(view -> action.run());
    }

    /**
     * Moves one image to a new position; for example images [A, B, C] with move(2, 0) remove C to
     * get [A, B], then insert it at 0 to get [C, A, B], making C the cover.
     */
    private void move(int index, int target) {
        JSONArray array = draft.optJSONArray("images");
        if (array == null || target < 0) return;
        List<JSONObject> values = new ArrayList<>();
        for (int position = 0; position < array.length(); position++) {
            values.add(array.optJSONObject(position));
        }
        values.add(target, values.remove(index));
        putImages(new JSONArray(values));
    }

    /**
     * Builds a new array without the given position, then stores and redraws it through putImages.
     */
    private void remove(int index) {
        JSONArray images = draft.optJSONArray("images");
        JSONArray resulting = new JSONArray();
        if (images == null) return;
        for (int position = 0; position < images.length(); position++) {
            if (position != index) resulting.put(images.opt(position));
        }
        putImages(resulting);
    }

    /**
     * Every reorder or removal is persisted right away and the gallery is redrawn from the updated
     * draft.
     */
    private void putImages(JSONArray images) {
        try { draft.put("images", images); } catch (Exception ignored) { }
        persist();
        renderGallery();
    }

    /**
     * Checks the form and builds the payload, then stores it as pendingSave and persists before
     * submitting. If the result is lost, a reopened draft can compare pendingSave with the server
     * snapshot through savedProductMatches.
     */
    private void save(boolean addAnother) {
        if (SAVING.contains(key) || UPLOADING.contains(key)) return;
        if (draft.optBoolean("saveConfirmed")) {
            finishSaved(addAnother);
            return;
        }
        if (!persist()) return;
        try {
            JSONArray pending = draft.optJSONArray("pendingUris");
            // Pending photos have no server ids yet, so they would be left out of the image list;
            // saving waits until they are uploaded or cleared.
            if (pending != null && pending.length() > 0) throw new IllegalArgumentException(
                    "Finish or clear the pending photo uploads before saving.");
            if (Ui.val(name).isEmpty() || Ui.val(category).isEmpty()
                    || Ui.val(unit).isEmpty()) {
                throw new IllegalArgumentException("Enter a product name, category, and selling unit.");
            }
            // The upper bound of 100_000_000 is what the message calls PHP 1,000,000, so the value
            // is in hundredths; amount(100_000_000) gives "1000000.00".
            long price = Ui.cents(Ui.val(this.price));
            if (price <= 0 || price > 100_000_000)
                throw new IllegalArgumentException("Price must be above zero and at most PHP 1,000,000.");
            int availableStock;
            try { availableStock = Integer.parseInt(Ui.val(stock)); }
            catch (Exception rejected) {
                throw new IllegalArgumentException("Enter a whole-number stock quantity.");
            }
            if (availableStock < 0 || availableStock > 1_000_000)
                throw new IllegalArgumentException("Stock must be between 0 and 1,000,000.");
            JSONArray imageIds = new JSONArray();
            JSONArray images = draft.optJSONArray("images");
            if (images != null) {
                for (int index = 0; index < images.length(); index++)
                    imageIds.put(images.getJSONObject(index).getString("id"));
            }
            JSONObject payload = Ui.obj("id", draft.optString("id"), "sellerId", sellerId,
                    "locationId", locationId, "name", Ui.val(name), "category", Ui.val(category),
                    "price", price, "stock", availableStock, "unit", Ui.val(unit),
                    "description", Ui.val(description), "active", active.isChecked(),
                    "images", imageIds);
            // New products have expectedVersion 0 and send none; edits send the version they
            // started from.
            if (draft.optLong("expectedVersion") > 0)
                payload.put("expectedVersion", draft.optLong("expectedVersion"));
            draft.put("pendingSave", payload);
            draft.remove("saveError");
            // If pendingSave cannot be stored, nothing is submitted, so a save the device could
            // not record never reaches the server.
            if (!persist()) return;
            error.setText("");
            saving = true;
            SAVING.add(key);
            OpsForm.busy(dialog, body, saving);
            activity.submitCommand("saveProduct", payload,
                    result -> saveSucceeded(addAnother), failure -> saveFailed(failure));
        } catch (Exception failure) {
            // Exceptions after SAVING was set go through saveFailed so the busy flags are reset;
            // earlier ones are validation messages shown inline.
            if (SAVING.contains(key)) saveFailed(failure.getMessage());
            else OpsForm.error(error, failure.getMessage());
        }
    }

    /**
     * Marks the stored copy confirmed and drops pendingSave and saveError. When an editor is
     * registered for the key it finishes the save; otherwise the draft is cleared here with only a
     * toast.
     */
    private void saveSucceeded(boolean addAnother) {
        SAVING.remove(key);
        saving = false;
        JSONObject latest = read(preferences, key);
        if (latest.length() == 0) latest = draft;
        try {
            latest.put("saveConfirmed", true);
            latest.remove("pendingSave");
            latest.remove("saveError");
        } catch (Exception ignored) { }
        ProductEditor current = OPEN.get(key);
        if (current != null) {
            current.draft = latest;
            current.saving = false;
            current.finishSaved(addAnother);
            return;
        }
        draft = latest;
        // The confirmed draft is written before removal, so if removal fails a reopened draft is
        // already marked confirmed and only offers clearing, never a second submit.
        if (preferences.edit().putString(key, latest.toString()).commit() && removeStoredDraft()) {
            toast(activity, "Product saved.");
        } else {
            STORAGE_FAILED.add(key);
            toast(activity, "Product saved on the server. This device could not clear "
                    + "the saved draft; reopen Products to finish.");
        }
    }

    /**
     * Writes the draft, then removes it from storage. On success it dismisses the dialog,
     * refreshes, and for "Save & add another" opens a blank editor for the same seller and
     * location. On failure it returns false and leaves a confirmed draft whose form only retries
     * the clearing.
     */
    private boolean finishSaved(boolean addAnother) {
        saving = false;
        if (preferences.edit().putString(key, draft.toString()).commit() && removeStoredDraft()) {
            if (OPEN.get(key) == this) OPEN.remove(key);
            if (alive()) {
                dialog.dismiss();
                refresh.run();
                toast(activity, "Product saved.");
                if (addAnother) show(activity, repository, null, sellerId, locationId, refresh);
            }
            return true;
        }
        STORAGE_FAILED.add(key);
        if (alive()) {
            OpsForm.busy(dialog, body, false);
            renderGallery();
            OpsForm.error(error, "Product saved on the server. This device could not clear "
                    + "the saved draft. Retry Clear saved draft; the product will not be submitted again.");
        } else {
            toast(activity, "Product saved on the server. This device could not clear "
                    + "the saved draft; reopen Products to finish.");
        }
        return false;
    }

    /**
     * First checks whether the snapshot shows the save applied despite the error; a matching
     * product is handled as success. Otherwise the error is stored in the draft and shown on the
     * live editor, or reported by toast when no editor is registered.
     */
    private void saveFailed(String message) {
        JSONObject latest = read(preferences, key);
        if (latest.length() == 0) latest = draft;
        if (savedProductMatches(latest, Ui.find(repository.snapshot()
                .optJSONArray("products"), latest.optString("id")))) {
            saveSucceeded(false);
            return;
        }
        SAVING.remove(key);
        saving = false;
        String text = message == null
                ? "Unable to confirm the save. Your product draft is kept." : message;
        try { latest.put("saveError", text); } catch (Exception ignored) { }
        boolean persisted = preferences.edit().putString(key, latest.toString()).commit();
        ProductEditor current = OPEN.get(key);
        if (current != null) {
            current.draft = latest;
            current.saving = false;
            if (current.alive()) {
                OpsForm.busy(current.dialog, current.body, false);
                current.renderGallery();
                OpsForm.error(current.error, text);
                if (!persisted) current.storageFailed();
            }
        } else {
            if (!persisted) STORAGE_FAILED.add(key);
            toast(activity, persisted
                    ? "Product save needs attention. Your draft is kept; reopen Products."
                    : STORAGE_MESSAGE);
        }
    }

    /**
     * True only when pendingSave exists, the server product has the same id with version exactly
     * expectedVersion+1, and every sent field matches both the server product and the current
     * draft, including photo ids in the same order. For example, expectedVersion 3 needs server
     * version 4, and a new product (0) needs version 1. Any draft edit after the submit makes it
     * false.
     */
    static boolean savedProductMatches(JSONObject draft, JSONObject product) {
        JSONObject payload = draft.optJSONObject("pendingSave");
        if (payload == null || product == null || product.length() == 0
                || !draft.optString("id").equals(product.optString("id"))
                || product.optLong("version") != draft.optLong("expectedVersion") + 1) return false;
        for (String field : new String[]{"sellerId", "locationId", "name", "category",
                "unit", "description"}) {
            if (!payload.optString(field).equals(product.optString(field))
                    || !payload.optString(field).equals(draft.optString(field))) return false;
        }
        if (payload.optLong("price") != product.optLong("price")
                || payload.optLong("stock") != product.optLong("stock")
                || payload.optBoolean("active") != product.optBoolean("active")
                || payload.optBoolean("active") != draft.optBoolean("active")) return false;
        try {
            // Price and stock are kept in the draft as text, so they are parsed before comparing;
            // text that does not parse counts as a mismatch rather than an error.
            if (payload.optLong("price") != Ui.cents(draft.optString("price"))
                    || payload.optLong("stock") != Long.parseLong(draft.optString("stock"))) return false;
        } catch (Exception ignored) {
            return false;
        }
        JSONArray expected = payload.optJSONArray("images");
        JSONArray server = product.optJSONArray("images");
        JSONArray editor = draft.optJSONArray("images");
        JSONArray pending = draft.optJSONArray("pendingUris");
        // Photos picked after the submit count as a later edit, so the draft is not treated as
        // saved.
        if (pending != null && pending.length() > 0) return false;
        int count = expected == null ? 0 : expected.length();
        if (count != (server == null ? 0 : server.length())
                || count != (editor == null ? 0 : editor.length())) return false;
        for (int index = 0; index < count; index++) {
            if (server.optJSONObject(index) == null
                    || editor.optJSONObject(index) == null
                    || !expected.optString(index).equals(server.optJSONObject(index).optString("id"))
                    || !expected.optString(index).equals(editor.optJSONObject(index).optString("id"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty string when the snapshot has no session object, which callers treat as signed out.
     */
    private static String sessionUser(MallRepository repository) {
        JSONObject session = repository.snapshot().optJSONObject("session");
        return session == null ? "" : session.optString("username");
    }

    /**
     * A missing key yields "{}" and unparsable text yields an empty object, so callers test
     * length() == 0 for "no draft".
     */
    private static JSONObject read(SharedPreferences preferences, String key) {
        try { return new JSONObject(preferences.getString(key, "{}")); }
        catch (Exception invalid) { return new JSONObject(); }
    }

    /**
     * For example 12345 becomes "123.45"; Locale.US keeps a dot as the decimal separator whatever
     * the device locale.
     */
    private static String amount(long cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }
}
