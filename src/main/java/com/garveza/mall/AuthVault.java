package com.garveza.mall;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Keeps the live service's sign-in credentials in the app's private preferences. */
final class AuthVault {
    private static final String KEY = "credentials";
    private final SharedPreferences preferences;

    AuthVault(Context context) {
        preferences = context.getSharedPreferences("symvita_auth", Context.MODE_PRIVATE);
    }

    /** The saved credentials, or an empty object when none are saved or they cannot be read. */
    JSONObject read() {
        try { return new JSONObject(preferences.getString(KEY, "{}")); }
        catch (Exception unreadable) { return new JSONObject(); }
    }

    /** Throws when the write does not commit, so the caller keeps the session for this visit only. */
    void save(JSONObject credentials) {
        if (!LocalMallRepository.writePreference(preferences, KEY, credentials.toString())) {
            throw new IllegalStateException("Credentials could not be saved.");
        }
    }

    void clear() { preferences.edit().remove(KEY).commit(); }
}
