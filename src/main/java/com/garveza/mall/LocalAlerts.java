/*
 * Wraps another MallRepository so that order actions also produce stored inbox alerts and, when
 * allowed, Android notifications. Each public method holds LocalMallRepository.STORAGE_LOCK, so
 * the before and after snapshots, the inbox read and the inbox write for one action happen
 * together. execute delegates first, then compares the affected order before and after, builds an
 * alert keyed against duplicates, saves it under "inbox" in SharedPreferences and only then posts
 * a notification. Alert failures do not undo the delegated change; they appear as an
 * "alertWarning" text on the result and on later snapshots.
 */
package com.garveza.mall;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalAlerts implements MallRepository {
    private static final String CHANNEL = "symvita-orders";
    private final Context context;
    private final MallRepository inner;
    private final SharedPreferences prefs;
    /**
     * Latest alert-side failure text, shown through snapshot until a later successful inbox or
     * setting save clears it.
     */
    private String lastWarning;

    public LocalAlerts(Context context, MallRepository inner) {
        this(context, inner, context.getSharedPreferences("mall-alerts", Context.MODE_PRIVATE));
    }

    /**
     * Takes the preferences directly; keeps the application context rather than the caller's. A
     * failed channel creation becomes a warning instead of failing construction.
     */
    LocalAlerts(Context context, MallRepository inner, SharedPreferences prefs) {
        this.context = context.getApplicationContext();
        this.inner = inner;
        this.prefs = prefs;
        try {
            manager().createNotificationChannel(new NotificationChannel(
                CHANNEL, "Order and business updates", NotificationManager.IMPORTANCE_DEFAULT));
        } catch (RuntimeException channelFailure) {
            lastWarning = "Android notifications are unavailable. Your local orders still work.";
        }
    }

    /**
     * Adds any pending warning to the inner snapshot; a failed put is ignored and the snapshot is
     * returned as is.
     */
    @Override public JSONObject snapshot() {
        synchronized (LocalMallRepository.STORAGE_LOCK) {
        JSONObject value = inner.snapshot();
        if (lastWarning != null) {
            try { value.put("alertWarning", lastWarning); } catch (JSONException ignored) { }
        }
        return value;
        }
    }

    @Override public JSONObject execute(String action, JSONObject payload) {
        synchronized (LocalMallRepository.STORAGE_LOCK) {
        if (payload == null) payload = new JSONObject();
        JSONObject before;
        // A failed earlier snapshot is tolerated; the order is then compared against an empty
        // object, so any order found afterwards counts as changed.
        try { before = inner.snapshot(); } catch (RuntimeException ignored) { before = null; }
        // Outside the try below, so failures of the delegated action reach the caller unchanged.
        JSONObject result = inner.execute(action, payload);
        try {
            // A demo reset empties the inbox and cancels posted notifications instead of adding an
            // alert.
            if ("resetDemo".equals(action)) {
                if (!saveInbox(new JSONArray())) {
                    warning(result, "Demo data was reset, but the inbox could not be cleared. Check device storage.");
                }
                try { manager().cancelAll(); } catch (RuntimeException cancelFailure) { }
                return result;
            }
            String message = message(action);
            if (message == null) return result;
            // Checkout takes the new order id from the result; other actions read "orderId" from
            // the payload.
            String orderId = "checkout".equals(action) ? result.optString("id") : payload.optString("orderId");
            if (orderId.isEmpty()) return result;
            JSONObject after = findOrder(inner.snapshot(), orderId);
            if (after.length() == 0) return result;
            JSONObject priorOrder = before == null ? new JSONObject() : findOrder(before, orderId);
            // Serialized JSON is compared, so an action that left the order identical, such as a
            // rejected advance, adds no alert.
            if (after.toString().equals(priorOrder.toString())) return result;
            // These two actions report the order's new status in place of the generic text.
            if ("advanceSeller".equals(action)) message = "Seller preparation updated. Order: "
                        + after.optString("status") + ".";
            else if ("advanceOrder".equals(action))
                message = "Order is now " + after.optString("status") + ".";
            JSONArray history = after.optJSONArray("history");
            // The history length ties the key to one step, for example "A1:advanceOrder:3" when
            // history holds three entries; a key already in the inbox means this step was alerted
            // and is skipped.
            String eventKey = orderId + ":" + action + ":"
                + (history == null ? 0 : history.length());
            JSONArray inbox = readLocked();
            for (int i = 0; i < inbox.length(); i++) {
                if (eventKey.equals(inbox.getJSONObject(i).optString("eventKey"))) return result;
            }
            // "internal" marks the payment actions, which visible hides from the shopping role.
            JSONObject alert = new JSONObject()
                .put("id", UUID.randomUUID().toString()).put("eventKey", eventKey)
                .put("orderId", orderId).put("username", after.optString("username"))
                .put("locationId", after.optString("locationId"))
                .put("title", orderId).put("body", message)
                .put("time", new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH).format(new Date()))
                .put("read", false)
                .put("internal", "remitRider".equals(action) || "remitCenter".equals(action)
                    || "paySeller".equals(action));
            inbox.put(alert);
            // The notification is posted only once the alert is stored, so every notification has
            // an inbox entry behind it.
            if (saveInbox(inbox)) post(alert);
            else warning(result,
                "Your change was saved, but its inbox alert could not be saved. Check device storage.");
        } catch (JSONException | RuntimeException alertFailure) {
            // Catches JSON and runtime failures anywhere in alert building; the delegated change
            // stays saved and the caller receives a warning.
            warning(result, "Your change was saved. Its optional alert is unavailable; check the order for its latest status.");
        }
        return result;
        }
    }

    /**
     * Returns null for actions, including unknown ones, that should produce no alert.
     */
    private static String message(String action) {
        if (action == null) return null;
        switch (action) {
            case "checkout": return "Order placed. Your local sellers can now prepare the items.";
            case "advanceSeller": return "Seller preparation updated.";
            case "advanceOrder": return "Order status updated.";
            case "cancelOrder": return "Order cancelled. Reserved stock has been released.";
            case "remitRider": return "Demo COD acknowledged at the sorting center.";
            case "remitCenter": return "Demo COD recorded with the company.";
            case "paySeller": return "Demo seller payout recorded.";
            default: return null;
        }
    }

    /**
     * Returns an empty object rather than null when the order is absent, which callers test with
     * length() == 0.
     */
    private static JSONObject findOrder(JSONObject snapshot, String orderId) {
        JSONArray orders = snapshot.optJSONArray("orders");
        if (orders != null) for (int i = 0; i < orders.length(); i++) {
            JSONObject candidate = orders.optJSONObject(i);
            if (candidate != null && orderId.equals(candidate.optString("id"))) return candidate;
        }
        return new JSONObject();
    }

    private void warning(JSONObject result, String message) {
        lastWarning = message;
        try { result.put("alertWarning", message); } catch (JSONException ignored) { }
    }

    private boolean saveInbox(JSONArray inbox) {
        // Keeps only the newest 150 alerts.
        JSONArray bounded = new JSONArray();
        // With 152 entries the loop starts at index 2 and copies indexes 2 to 151, dropping the
        // two oldest.
        for (int i = Math.max(0, inbox.length() - 150); i < inbox.length(); i++) bounded.put(inbox.opt(i));
        boolean saved = LocalMallRepository.writePreference(prefs, "inbox", bounded.toString());
        // A successful write clears any earlier warning, including one from an unreadable inbox.
        if (saved) lastWarning = null;
        return saved;
    }

    public JSONArray read() {
        synchronized (LocalMallRepository.STORAGE_LOCK) {
            return readLocked();
        }
    }

    /**
     * Callers must already hold the storage lock. An unparseable inbox yields an empty array, and
     * entries that are not objects are dropped, so the next save overwrites the stored data with a
     * clean list.
     */
    private JSONArray readLocked() {
        JSONArray copy = new JSONArray();
        try {
            JSONArray stored = new JSONArray(prefs.getString("inbox", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject alert = stored.optJSONObject(i);
                if (alert != null) copy.put(alert);
            }
        } catch (RuntimeException | JSONException corruptInbox) {
            lastWarning = "The local inbox could not be read. Your orders remain available.";
        }
        return copy;
    }

    /**
     * Returns alerts newest first. The location must match exactly; the shopping role also needs a
     * nonempty matching username and never sees internal alerts, while other roles see every alert
     * at the location.
     */
    public JSONArray visible(String role, String username, String locationId) {
        synchronized (LocalMallRepository.STORAGE_LOCK) {
            JSONArray alerts = new JSONArray();
            JSONArray inbox = readLocked();
            for (int i = inbox.length() - 1; i >= 0; i--) {
                JSONObject alert = inbox.optJSONObject(i);
                if (!alert.optString("locationId").equals(locationId)) continue;
                if ("shopping".equals(role) && (username == null || username.isEmpty()
                        || !alert.optString("username").equals(username) || alert.optBoolean("internal"))) continue;
                alerts.put(alert);
            }
            return alerts;
        }
    }

    /**
     * Marks every unread entry with this id. Returns true when nothing needed changing, including
     * an unknown id, and false only when the save fails.
     */
    public boolean markRead(String id) {
        synchronized (LocalMallRepository.STORAGE_LOCK) {
            JSONArray inbox = readLocked();
            boolean changed = false;
            for (int i = 0; i < inbox.length(); i++) {
                JSONObject alert = inbox.optJSONObject(i);
                if (alert.optString("id").equals(id) && !alert.optBoolean("read")) {
                    try { alert.put("read", true); changed = true; } catch (JSONException ignored) { }
                }
            }
            if (!changed) return true;
            if (saveInbox(inbox)) return true;
            lastWarning = "The alert could not be marked read. Check device storage and retry.";
            return false;
        }
    }

    /**
     * True only when the in-app preference, which defaults to false, and the system setting are
     * both on; a manager failure counts as off.
     */
    public boolean enabled() {
        synchronized (LocalMallRepository.STORAGE_LOCK) {
            try {
                return prefs.getBoolean("enabled", false) && manager().areNotificationsEnabled();
            } catch (RuntimeException managerFailure) {
                return false;
            }
        }
    }

    /**
     * Clears the warning after a successful save; turning alerts off also cancels notifications
     * already shown.
     */
    public boolean setEnabled(boolean enabled) {
        synchronized (LocalMallRepository.STORAGE_LOCK) {
            if (!LocalMallRepository.writePreference(prefs, "enabled", enabled)) {
                lastWarning = "The notification setting could not be saved. Check device storage and retry.";
                return false;
            }
            lastWarning = null;
            if (!enabled) try { manager().cancelAll(); } catch (RuntimeException ignored) { }
            return true;
        }
    }

    private NotificationManager manager() {
        return context.getSystemService(NotificationManager.class);
    }

    private void post(JSONObject alert) {
        // Honor the system notification setting as well as the in-app preference.
        if (!enabled()) return;
        // From API 33 posting needs the runtime POST_NOTIFICATIONS grant; without it the alert
        // stays only in the inbox.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        Intent open = new Intent(context, MallActivity.class)
            .putExtra("showAlerts", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means all alerts share one PendingIntent, which
        // is fine because its extras never differ.
        PendingIntent pending = PendingIntent.getActivity(context, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Symvita \u00b7 Demo update")
            .setContentText(alert.optString("title") + " \u00b7 " + alert.optString("body"))
            .setStyle(new Notification.BigTextStyle().bigText(alert.optString("body")))
            .setContentIntent(pending).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).build();
        // The id derives from the alert's random UUID, so distinct alerts normally get separate
        // notifications; a hash collision replaces the older one.
        manager().notify(alert.optString("id").hashCode(), notification);
    }
}
