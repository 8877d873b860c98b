/*
 * Implements MallRepository entirely on the device by keeping the whole marketplace (accounts,
 * catalogue, carts, orders and referral data) as one JSON document, stored as a string in
 * SharedPreferences under STATE_KEY. The constructor, snapshot and execute all take STORAGE_LOCK
 * and reload the stored text if it changed since it was last read. snapshot then returns a
 * filtered deep copy, while execute runs one named action against a deep copy, persists that copy
 * and adopts it only if the write commits. Each load re-runs validateStoredState, which checks
 * cross-references, totals and referral ledger entries; a failed load keeps the previous in-memory
 * state and blocks every action except resetDemo. Orders move through seller readiness, delivery
 * stages, COD remittance and seller payout, and referral commissions are accrued from a sponsor
 * chain frozen at checkout.
 */
package com.garveza.mall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-only repository backed by SharedPreferences. Stored data is revalidated
 * whenever the saved record changes, so tampered local data fails closed. Passwords
 * use 120,000 rounds of Android's platform PBKDF2-HMAC-SHA256 with 128-bit per-user salts.
 */
public final class LocalMallRepository implements MallRepository {
    /**
     * Single preference key holding the entire JSON state; refreshLocked compares its raw text
     * with loadedText to decide whether to re-parse.
     */
    private static final String STATE_KEY = "state-v1";
    /**
     * PBKDF2 iteration count for new and changed passwords; stored accounts may carry any count
     * from 100,000 to 1,000,000, and verifies reads the count back per account.
     */
    private static final int HASH_ROUNDS = 120_000;
    /**
     * Upper bound for money fields, which are whole centavos, so 100,000,000 is 1,000,000.00 in
     * the currency.
     */
    private static final long MAX_MONEY = 100_000_000L;
    /**
     * Per-line cart and order quantity cap; beginSession clamps merged guest quantities to it and
     * addCart rejects going above it.
     */
    private static final int MAX_QUANTITY = 999;
    /** Optional profile details and the longest text the profile form allows for each. */
    private static final String[] PROFILE = {"phone", "email", "address", "organization"};
    /**
     * Indexed in step with PROFILE: phone allows 32 characters, email 254, address 300 and
     * organization 160.
     */
    private static final int[] PROFILE_LIMITS = {32, 254, 300, 160};
    /**
     * Static and package-visible, so every instance in the process serialises through the same
     * monitor; the constructor, snapshot and execute all take it before touching preferences or
     * state.
     */
    static final Object STORAGE_LOCK = new Object();
    /**
     * Delivery stages in order; advance moves by index, treats index 0 as needing seller
     * readiness, index 4 as dispatch needing a rider and index 5 as delivery that puts COD with
     * the rider.
     */
    private static final String[] STAGES = {"placed", "ready", "received", "packed", "dispatched", "delivered"};
    /**
     * Event labels parallel to STAGES by index; makeOrder logs entry 0, advanceSeller entry 1 and
     * advance the entry of the stage just reached.
     */
    private static final String[] STAGE_LABELS = {
        "Order placed · stock reserved",
        "Seller items ready for handover",
        "Sorting center received and checked items",
        "Order consolidated and packed",
        "Package handed to delivery rider",
        "Delivered · COD collected by rider"
    };

    private final SharedPreferences preferences;
    /**
     * Last state that passed validation or was written successfully; actions edit deep copies of
     * it and it is replaced as a whole.
     */
    private JSONObject state;
    /**
     * Raw text behind state, or the text whose load failed; null if nothing could be read or
     * seeded.
     */
    private String loadedText;
    /**
     * False until refreshLocked first runs, so the unchanged-text shortcut cannot apply to the
     * first load.
     */
    private boolean loaded;
    /**
     * User-facing message while the stored record cannot be read, validated or seeded; while it is
     * set, snapshot adds it to its result and execute refuses every action except resetDemo.
     */
    private String storageError;

    /**
     * Opens a private SharedPreferences file through the application context and delegates to the
     * preferences constructor.
     */
    public LocalMallRepository(Context context) {
        this(context.getApplicationContext().getSharedPreferences("symvita_local_demo", Context.MODE_PRIVATE));
    }

    /**
     * Takes the preferences directly and loads or seeds the state at once under STORAGE_LOCK, so a
     * bad stored record is reported through storageError from the first call.
     */
    LocalMallRepository(SharedPreferences preferences) {
        this.preferences = preferences;
        synchronized (STORAGE_LOCK) { refreshLocked(); }
    }

    /**
     * Brings state in line with the stored record: a missing record is seeded and written, and a
     * changed record is parsed, given referral defaults and fully validated. Any failure keeps the
     * current state and records storageError instead of throwing. Callers must hold STORAGE_LOCK.
     */
    private void refreshLocked() {
        String text = null;
        try {
            text = preferences.getString(STATE_KEY, null);
            // Skips parsing and validation when the text matches what was last loaded or written;
            // while storageError is set this never short-circuits, so each call retries the stored
            // record.
            if (loaded && storageError == null && Objects.equals(text, loadedText)) return;
            if (text == null) {
                JSONObject seeded = seed();
                String seededText = seeded.toString();
                // A fresh install gets the seeded state written before it is adopted; if the write
                // fails, the catch below still shows seeded data but flags storageError.
                if (!writePreference(preferences, STATE_KEY, seededText)) {
                    throw invalid("Demo data could not be saved.");
                }
                state = seeded;
                text = seededText;
            } else {
                JSONObject stored = new JSONObject(text);
                // Defaults are added before validation so a record without referralPlan or
                // referralLedger, or with a unit-basis plan, can still pass validateReferralPlan;
                // the additions stay in memory until the next successful action writes them.
                ensureReferralDefaults(stored);
                validateStoredState(stored);
                // Assigned only after validateStoredState returns, so a rejected record never
                // replaces the previous state.
                state = stored;
            }
            storageError = null;
        } catch (Exception error) {
            // With no prior state, falls back to an in-memory seed so snapshot still has something
            // to show; nothing is written, so the stored record stays as it was.
            if (state == null) {
                try { state = seed(); } catch (JSONException impossible) {
                    throw new IllegalStateException(impossible);
                }
            }
            storageError = "Saved demo data could not be read or saved. Free device storage, then use Reset demo data to explicitly replace it. Displayed data has not overwritten the saved record.";
        }
        // Recorded even after a failure; because the shortcut also requires storageError to be
        // null, a failed record is re-read on every call.
        loadedText = text;
        loaded = true;
    }

    @Override
    public JSONObject snapshot() {
        synchronized (STORAGE_LOCK) {
            // Reloading first makes changes written by another instance sharing these preferences
            // visible.
            refreshLocked();
            return snapshotLocked();
        }
    }

    /**
     * Builds the client view from a deep copy. The active owner's carts replace userCarts;
     * accounts, checkout keys, the order counter and each order's clientKey are removed; referral
     * summaries and storage status are added. Example: with no session the _guest carts become
     * carts and referrals is JSON null.
     */
    private JSONObject snapshotLocked() {
        try {
            JSONObject copy = copy(state);
            JSONObject session = copy.optJSONObject("session");
            JSONObject carts = copy.getJSONObject("userCarts");
            JSONObject activeCarts = session == null ? carts.optJSONObject("_guest")
                : carts.optJSONObject(session.getString("username"));
            // The signed-in account's profile details go out with the session; salt and hash stay.
            if (session != null) {
                // Read from state rather than the copy, because the copy's accounts are removed
                // below; the profile therefore carries the display name and the four PROFILE
                // fields only, never salt or hash.
                JSONObject account = accountByUsername(state, session.getString("username"));
                JSONObject profile = new JSONObject().put("displayName", account.getString("displayName"));
                for (String key : PROFILE) profile.put(key, account.optString(key));
                session.put("profile", profile);
            }
            // A user or guest with no carts yet gets an empty object rather than null.
            copy.put("carts", activeCarts == null ? new JSONObject() : copy(activeCarts));
            copy.remove("userCarts");
            copy.remove("accounts");
            copy.remove("checkoutKeys");
            copy.remove("orderSequence");
            copy.put("referrals", session == null
                ? JSONObject.NULL : referralSummary(state, session.getString("username")));
            // Company-wide totals over the whole ledger, whoever is signed in.
            copy.put("referralFinancials", referralFinancials(state.getJSONArray("referralLedger")));
            JSONArray orders = copy.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                // clientKey is the caller's checkout retry token; checkout keeps the mapping in
                // checkoutKeys and the key itself is left out of what clients see.
                orders.getJSONObject(i).remove("clientKey");
            }
            copy.put("demoOnly", true).put("currency", "PHP");
            // Lets the UI show why actions are refused while the saved record is unusable.
            if (storageError != null) copy.put("storageError", storageError);
            return copy;
        } catch (JSONException error) {
            // A JSON error here means the in-memory state itself lacks required structure, so it
            // is reported as an unchecked failure rather than a user message.
            throw new IllegalStateException("Cannot read demo data", error);
        }
    }

    @Override
    public JSONObject execute(String action, JSONObject rawRequest) {
        synchronized (STORAGE_LOCK) {
            // Reloading before running means actions apply to the latest stored record and
            // storageError reflects it.
            refreshLocked();
            return executeLocked(action, rawRequest);
        }
    }

    /**
     * Runs one action as a transaction: it mutates a deep copy, persists the copy's text, and only
     * after the commit adopts it as state, so any thrown error leaves state, loadedText and the
     * stored record untouched. JSON lookup failures and arithmetic overflow become
     * IllegalArgumentException with user-facing text; other runtime exceptions, such as hashing
     * being unavailable, propagate unchanged.
     */
    private JSONObject executeLocked(String action, JSONObject rawRequest) {
        // While the record is unusable, only a reset may overwrite it.
        if (storageError != null && !"resetDemo".equals(action)) {
            throw new IllegalArgumentException(storageError);
        }
        // A null request behaves as an empty object, so actions that need fields fail with the
        // missing-information message.
        JSONObject request = rawRequest == null ? new JSONObject() : rawRequest;
        try {
            JSONObject working = copy(state);
            JSONObject response = new JSONObject().put("ok", true);
            // A null action maps to the empty string so it reaches the unknown-operation branch
            // instead of the switch throwing NullPointerException.
            switch (action == null ? "" : action) {
                case "register" -> register(working, request);
                case "login" -> login(working, request);
                case "logout" -> working.put("session", JSONObject.NULL);
                case "updateProfile" -> updateProfile(working, request);
                case "changePassword" -> changePassword(working, request);
                case "addCart" -> addCart(working, request);
                // checkout and saveProduct return the id of the order or product, which the
                // response carries as id.
                case "checkout" -> response.put("id", checkout(working, request));
                case "cancelOrder" -> cancel(working, request);
                case "advanceSeller" -> advanceSeller(working, request);
                case "advanceOrder" -> advance(working, request);
                // COD moves in two hops, rider to sorting center and then sorting center to
                // company; remit enforces that order through codStatus.
                case "remitRider" -> remit(working, request, "rider", "sorting");
                case "remitCenter" -> remit(working, request, "sorting", "company");
                case "paySeller" -> paySeller(working, request);
                case "payReferralCommission" -> payReferralCommission(working, request);
                case "saveProduct" -> response.put("id", saveProduct(working, request));
                case "saveReferralPlan" -> saveReferralPlan(working, request);
                case "saveFees" -> saveFees(working, request);
                case "assignRider" -> assign(working, request, "riders");
                case "assignSeller" -> assign(working, request, "sellers");
                // Reset reseeds the catalogue, orders and referral data; when the stored record
                // was readable, registered accounts and the current session carry over, but after
                // a storage error the seeded accounts replace them.
                case "resetDemo" -> {
                    JSONObject seeded = seed();
                    if (storageError == null) {
                        seeded.put("accounts", working.getJSONArray("accounts"));
                        seeded.put("session", working.opt("session"));
                    }
                    working = seeded;
                }
                default -> throw invalid("Unknown demo operation: " + action);
            }
            // _cartNotice is a transient marker set by beginSession; it is moved into the response
            // and stripped so it is never persisted.
            if (working.has("_cartNotice")) {
                response.put("cartNotice", working.getString("_cartNotice"));
                working.remove("_cartNotice");
            }
            String newText = working.toString();
            // Persisting happens before state changes; writePreference puts the previous stored
            // value back when the commit fails, so memory and storage stay in step.
            if (!writePreference(preferences, STATE_KEY, newText)) {
                throw invalid("Could not save this change. Check available device storage and retry.");
            }
            // Adopting the written copy and marking it current also clears any storage error after
            // a successful reset.
            state = working;
            loadedText = newText;
            loaded = true;
            storageError = null;
            return response;
        } catch (JSONException error) {
            // Most such errors come from getString, getLong and similar lookups on missing or
            // mistyped request fields; the library message is appended to name the field.
            throw invalid("Some required information is missing or invalid. " + error.getMessage());
        } catch (ArithmeticException error) {
            throw invalid("The requested amount is too large.");
        }
    }

    /**
     * Commits one preference value synchronously and reports success. On a false commit or a
     * runtime failure it re-commits the value read beforehand, removing the key if there was none,
     * and returns false. Example: writing new state text when storage is full returns false with
     * the old text put back.
     */
    static boolean writePreference(SharedPreferences preferences, String key, Object value) {
        try {
            // Read through getAll so the previous value can be restored whatever its type.
            Object previous = preferences.getAll().get(key);
            try {
                if (putPreference(preferences.edit(), key, value).commit()) return true;
            } catch (RuntimeException writeError) {
                // Fall through and restore the previous value.
            }
            // Best-effort restore; its own result is ignored, and a failure here falls to the
            // outer catch.
            putPreference(preferences.edit(), key, previous).commit();
            return false;
        } catch (RuntimeException storageError) {
            return false;
        }
    }

    /**
     * Stages a value on an editor by its runtime type; null removes the key and a Set is copied
     * into a new HashSet assumed to hold Strings. Any other type throws IllegalArgumentException,
     * which writePreference treats like a failed write.
     */
    private static android.content.SharedPreferences.Editor putPreference(
        android.content.SharedPreferences.Editor editor, String key, Object value) {
        if (value == null) return editor.remove(key);
        if (value instanceof String) return editor.putString(key, (String) value);
        if (value instanceof Boolean) return editor.putBoolean(key, (Boolean) value);
        if (value instanceof Integer) return editor.putInt(key, (Integer) value);
        if (value instanceof Long) return editor.putLong(key, (Long) value);
        if (value instanceof Float) return editor.putFloat(key, (Float) value);
        if (value instanceof Set) return editor.putStringSet(key, new HashSet<>((Set<String>) value));
        throw invalid("Unsupported local preference value.");
    }

    /**
     * Creates an account with a fresh salted hash, stores optional profile details and an optional
     * sponsor found by referral code, then signs the new user in and merges guest carts. Usernames
     * are compared after username() lowercases them, so registering Demo collides with demo.
     */
    private static void register(JSONObject working, JSONObject request) throws JSONException {
        String username = username(request);
        String displayName = requiredText(request, "displayName", 80);
        String password = password(request);
        JSONArray accounts = working.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (username.equals(accounts.getJSONObject(i).getString("username"))) {
                throw invalid("That username is already registered on this device.");
            }
        }
        JSONObject account = account(username, displayName, password);
        putProfile(account, request);
        // An absent or JSON-null referralCode means no sponsor; a non-string value is rejected
        // rather than coerced.
        if (request.has("referralCode") && !request.isNull("referralCode")) {
            if (!(request.get("referralCode") instanceof String)) {
                throw invalid("Enter a valid referral code.");
            }
            // Codes match case-insensitively: " sv-demo " becomes SV-DEMO, which referralCode
            // produces for username demo.
            String code = request.getString("referralCode").trim().toUpperCase(Locale.US);
            if (!code.isEmpty()) {
                // The new account is appended only later, so its own code would otherwise fail
                // below as not found; this check gives the clearer message.
                if (code.equals(referralCode(username))) {
                    throw invalid("You cannot use your own referral code.");
                }
                String referrer = null;
                // Only existing accounts are searched; register is the only place that sets
                // referrerUsername, so a sponsor never changes afterwards.
                for (int i = 0; i < accounts.length(); i++) {
                    String candidate = accounts.getJSONObject(i).getString("username");
                    if (code.equals(referralCode(candidate))) {
                        referrer = candidate;
                        break;
                    }
                }
                if (referrer == null) {
                    throw invalid("Referral code was not found in this installed demo app. Check the code or leave it blank.");
                }
                account.put("referrerUsername", referrer);
            }
        }
        accounts.put(account);
        // Signing in right away moves any guest cart into the new account's carts.
        beginSession(working, username, displayName);
    }

    /** Missing or blank optional details are kept as "". */
    private static void putProfile(JSONObject account, JSONObject request) throws JSONException {
        for (int i = 0; i < PROFILE.length; i++) {
            // isNull treats a missing key like JSON null, so both become an empty string.
            Object value = request.isNull(PROFILE[i]) ? "" : request.get(PROFILE[i]);
            if (!(value instanceof String)) throw invalid("Enter a valid " + PROFILE[i] + ".");
            String text = ((String) value).trim();
            if (text.length() > PROFILE_LIMITS[i]) throw invalid(PROFILE[i] + " must contain at most " + PROFILE_LIMITS[i] + " characters.");
            account.put(PROFILE[i], text);
        }
    }

    /**
     * Resolves the session's username to its account object inside the given state, so callers
     * edit that state's copy directly.
     */
    private static JSONObject signedInAccount(JSONObject state) throws JSONException {
        JSONObject session = state.optJSONObject("session");
        if (session == null) throw invalid("Sign in with your username to change your account.");
        return accountByUsername(state, session.getString("username"));
    }

    /**
     * Updates the display name and all profile fields of the signed-in account, and mirrors the
     * name into the session so snapshot shows it without signing in again. displayName is
     * validated before putProfile runs.
     */
    private static void updateProfile(JSONObject state, JSONObject request) throws JSONException {
        JSONObject account = signedInAccount(state);
        String displayName = requiredText(request, "displayName", 80);
        putProfile(account, request);
        account.put("displayName", displayName);
        state.getJSONObject("session").put("displayName", displayName);
    }

    /** The current password verifies as login verifies it; the new one gets a new salt and hash. */
    private static void changePassword(JSONObject state, JSONObject request) throws JSONException {
        JSONObject account = signedInAccount(state);
        // A non-string currentPassword is reported as incorrect, while a missing one throws
        // JSONException and gets the missing-information message.
        if (!(request.get("currentPassword") instanceof String) || !verifies(account, request.getString("currentPassword"))) {
            throw invalid("Your current password is incorrect.");
        }
        // newPassword passes through the same 8–128 character rule as registration by being
        // wrapped under the password key.
        JSONObject renewed = account(account.getString("username"), account.getString("displayName"),
            password(new JSONObject().put("password", request.get("newPassword"))));
        // Only salt, hashRounds and passwordHash are copied from the freshly built account, so
        // hashRounds becomes HASH_ROUNDS even for accounts stored with another count.
        for (String key : new String[] {"salt", "hashRounds", "passwordHash"}) account.put(key, renewed.get(key));
    }

    /**
     * Derives the code from the username, so it needs no storage and is unique because usernames
     * are; for example ana_1 gives SV-ANA_1.
     */
    private static String referralCode(String username) {
        return "SV-" + username.toUpperCase(Locale.US);
    }

    /**
     * Builds the signed-in user's referral dashboard: direct invitees with their status, per-level
     * counts and money for levels 1–10, and totals from ledger entries where the user is
     * beneficiary. A member is qualified once any of their orders is delivered, and counts toward
     * rewardsQualified only once a delivered order's COD has reached the company.
     */
    private static JSONObject referralSummary(JSONObject state, String username)
        throws JSONException {
        Set<String> qualifiedBuyers = new HashSet<>();
        Set<String> qualifiedRewardHolders = new HashSet<>();
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if ("delivered".equals(order.optString("status"))) {
                qualifiedBuyers.add(order.getString("username"));
            }
            if ("delivered".equals(order.optString("status"))
                && "company".equals(order.optString("codStatus"))) {
                qualifiedRewardHolders.add(order.getString("username"));
            }
        }
        JSONArray members = new JSONArray();
        int qualified = 0;
        int rewardsQualified = 0;
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            // Only direct invitees, whose referrerUsername is this user, are listed as members.
            if (!username.equals(account.optString("referrerUsername"))) continue;
            String member = account.getString("username");
            boolean active = qualifiedBuyers.contains(member);
            if (active) qualified++;
            if (qualifiedRewardHolders.contains(member)) rewardsQualified++;
            members.put(new JSONObject().put("username", member)
                .put("status", active ? "qualified" : "joined"));
        }
        JSONArray entries = new JSONArray();
        JSONArray ledger = state.getJSONArray("referralLedger");
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject entry = ledger.getJSONObject(i);
            if (username.equals(entry.getString("beneficiaryUsername"))) {
                entries.put(copy(entry));
            }
        }
        // Ledger entries were copied above, so the summary shares no objects with state.
        JSONObject financials = referralFinancials(entries);
        JSONObject plan = state.getJSONObject("referralPlan");
        JSONArray levels = new JSONArray();
        int[] levelMembers = new int[10];
        int[] levelQualified = new int[10];
        int[] levelRewards = new int[10];
        // Counts indirect members by walking every account's sponsor chain, where chain index 0 is
        // level 1. Example: if c was referred by b and b by a, then a's level 1 counts b and level
        // 2 counts c.
        for (int i = 0; i < accounts.length(); i++) {
            String member = accounts.getJSONObject(i).getString("username");
            JSONArray chain = sponsorChain(state, member);
            for (int level = 0; level < chain.length(); level++) {
                if (!username.equals(chain.getJSONObject(level).getString("username"))) continue;
                levelMembers[level]++;
                if (qualifiedBuyers.contains(member)) levelQualified[level]++;
                if (qualifiedRewardHolders.contains(member)) levelRewards[level]++;
            }
        }
        // rate shows the current plan's amount for each level, while earned, paid and payable come
        // from entries already recorded under each order's frozen rate.
        for (int level = 1; level <= 10; level++) {
            JSONArray levelEntries = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).getInt("level") == level) levelEntries.put(entries.getJSONObject(i));
            }
            JSONObject levelFinancials = referralFinancials(levelEntries);
            levels.put(new JSONObject().put("level", level)
                .put("members", levelMembers[level - 1])
                .put("qualified", levelQualified[level - 1])
                .put("rewardsQualified", levelRewards[level - 1])
                .put("rate", plan.getJSONArray("amounts").getLong(level - 1))
                .put("earned", levelFinancials.getLong("earned"))
                .put("paid", levelFinancials.getLong("paid"))
                .put("payable", levelFinancials.getLong("payable")));
        }
        // sponsor is the user's own referrer, or JSON null for accounts registered without a code.
        JSONObject account = accountByUsername(state, username);
        return new JSONObject()
            .put("code", referralCode(username))
            .put("invited", members.length())
            .put("qualified", qualified)
            .put("rewardsQualified", rewardsQualified)
            .put("members", members)
            .put("rewardsEnabled", plan.getBoolean("enabled"))
            .put("sponsor", account.has("referrerUsername")
                ? account.getString("referrerUsername") : JSONObject.NULL)
            .put("plan", copy(plan))
            .put("levels", levels)
            .put("entries", entries)
            .put("earned", financials.getLong("earned"))
            .put("paid", financials.getLong("paid"))
            .put("payable", financials.getLong("payable"));
    }

    /**
     * Fills in referral data a stored state may lack: a disabled plan with ten zero amounts and an
     * empty ledger. A plan on the unit basis is switched to order and disabled with a notice, so
     * it stays off until saved again through saveReferralPlan; existing orders keep their frozen
     * snapshots, which validateFrozenReferralPolicy accepts on either basis.
     */
    private static void ensureReferralDefaults(JSONObject state) throws JSONException {
        if (!state.has("referralPlan")) {
            JSONArray zeroAmounts = new JSONArray();
            for (int i = 0; i < 10; i++) zeroAmounts.put(0L);
            state.put("referralPlan", new JSONObject().put("enabled", false)
                .put("basis", "order").put("amounts", zeroAmounts).put("updatedAt", ""));
        }
        JSONObject plan = state.getJSONObject("referralPlan");
        if ("unit".equals(plan.optString("basis"))) {
            plan.put("basis", "order").put("enabled", false)
                .put("migrationNotice", "The previous per-unit draft was disabled. Review fixed amounts per completed order before enabling.");
        }
        if (!state.has("referralLedger")) state.put("referralLedger", new JSONArray());
    }

    /**
     * Linear search on the exact username; a miss throws IllegalArgumentException with the sponsor
     * message, whichever caller asked.
     */
    private static JSONObject accountByUsername(JSONObject state, String username)
        throws JSONException {
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (username.equals(account.getString("username"))) return account;
        }
        throw invalid("The sponsor account is unavailable in this local demo.");
    }

    /**
     * Walks referrerUsername links upward from username for at most ten levels, returning username
     * and level entries with level 1 for the direct sponsor. A sponsor seen before, including the
     * starting user, throws, and a sponsor naming no account throws through accountByUsername.
     * Example: if a's referrer is b and b's is c, the chain is b at 1 and c at 2.
     */
    private static JSONArray sponsorChain(JSONObject state, String username)
        throws JSONException {
        JSONArray chain = new JSONArray();
        Set<String> seen = new HashSet<>();
        seen.add(username);
        String current = username;
        // Levels beyond ten are not followed, matching the ten plan amounts.
        for (int level = 1; level <= 10; level++) {
            JSONObject account = accountByUsername(state, current);
            String sponsor = account.optString("referrerUsername", "");
            if (sponsor.isEmpty()) break;
            if (!seen.add(sponsor)) {
                throw invalid("A circular sponsorship was detected. The local data needs review.");
            }
            accountByUsername(state, sponsor);
            chain.put(new JSONObject().put("username", sponsor).put("level", level));
            current = sponsor;
        }
        return chain;
    }

    /**
     * Sums entry amounts into earned and the paid subset into paid, and reports payable as the
     * difference. Example: entries of 500 eligible and 200 paid give earned 700, paid 200 and
     * payable 500. Overflow throws ArithmeticException.
     */
    private static JSONObject referralFinancials(JSONArray entries) throws JSONException {
        long earned = 0;
        long paid = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            earned = Math.addExact(earned, entry.getLong("amount"));
            if ("paid".equals(entry.getString("status"))) {
                paid = Math.addExact(paid, entry.getLong("amount"));
            }
        }
        return new JSONObject().put("earned", earned).put("paid", paid)
            .put("payable", earned - paid);
    }

    /**
     * Checks a plan's shape: enabled must be a real Boolean, basis must be order, and amounts must
     * hold exactly ten whole centavo values from 0 to MAX_MONEY. Each amount is wrapped in a
     * one-key object only to reuse integer()'s type and range checks.
     */
    private static void validateReferralPlan(JSONObject plan) throws JSONException {
        if (!(plan.get("enabled") instanceof Boolean)) {
            throw invalid("Choose whether the referral plan is enabled.");
        }
        if (!"order".equals(plan.getString("basis"))) {
            throw invalid("Referral earnings use one fixed amount per level, once per completed order.");
        }
        JSONArray amounts = plan.getJSONArray("amounts");
        if (amounts.length() != 10) {
            throw invalid("Enter exactly ten fixed referral amounts, for levels 1–10.");
        }
        for (int i = 0; i < 10; i++) {
            integer(new JSONObject().put("amount", amounts.get(i)), "amount", 0, MAX_MONEY);
        }
    }

    /**
     * Validates the request as a plan, then stores a new plan built from its known fields only,
     * stamping updatedAt and fundedBy, so any migrationNotice is dropped. Orders already placed
     * keep the snapshot taken at their checkout.
     */
    private static void saveReferralPlan(JSONObject state, JSONObject request) throws JSONException {
        validateReferralPlan(request);
        state.put("referralPlan", new JSONObject()
            .put("enabled", request.getBoolean("enabled"))
            .put("basis", request.getString("basis"))
            .put("amounts", new JSONArray(request.getJSONArray("amounts").toString()))
            .put("updatedAt", now())
            .put("fundedBy", "company"));
    }

    /**
     * Freezes the current plan and the buyer's sponsor chain into the order at checkout with units
     * 1, recording as total the sum of the chain's level amounts when the plan is enabled.
     * Example: amounts starting 500 and 200 with a two-level chain give total 700; a disabled plan
     * gives 0. Actual commissions stay 0 until COD reaches the company.
     */
    private static void captureReferralPlan(JSONObject state, JSONObject order) throws JSONException {
        JSONObject snapshot = copy(state.getJSONObject("referralPlan"));
        validateReferralPlan(snapshot);
        JSONArray chain = sponsorChain(state, order.getString("username"));
        long projected = 0;
        if (snapshot.getBoolean("enabled")) {
            for (int i = 0; i < chain.length(); i++) {
                long reward = snapshot.getJSONArray("amounts").getLong(i);
                projected = Math.addExact(projected, Math.multiplyExact(reward, 1));
            }
        }
        snapshot.put("chain", chain).put("units", 1L)
            .put("total", projected);
        // companyNetAfterReferrals starts equal to the commission and is reduced by
        // accrueReferralCommissions.
        order.put("referralSnapshot", snapshot).put("referralCommissionTotal", 0L)
            .put("companyNetAfterReferrals", order.getLong("commission"));
    }

    /**
     * Called when COD reaches the company: re-validates the order's frozen policy, then adds one
     * eligible ledger entry per chain level with a non-zero amount, using ids REF-<order>-L<level>
     * so each level is recorded once. The order's totals are updated from the amounts. Example:
     * commission 1256 with level amounts 500 and 200 gives referralCommissionTotal 700 and net
     * 556.
     */
    private static void accrueReferralCommissions(JSONObject state, JSONObject order)
        throws JSONException {
        validateFrozenReferralPolicy(state, order);
        JSONObject snapshot = order.optJSONObject("referralSnapshot");
        if (snapshot == null || !snapshot.optBoolean("enabled")) return;
        JSONArray chain = snapshot.getJSONArray("chain");
        JSONArray ledger = state.getJSONArray("referralLedger");
        long accrued = 0;
        for (int i = 0; i < chain.length(); i++) {
            JSONObject slot = chain.getJSONObject(i);
            int level = slot.getInt("level");
            String beneficiary = slot.getString("username");
            // The frozen-policy check already keeps the buyer out of the chain; this repeats it at
            // the point where money is recorded.
            if (beneficiary.equals(order.getString("username"))) {
                throw invalid("An order cannot earn a self-referral commission.");
            }
            long rate = snapshot.getJSONArray("amounts").getLong(level - 1);
            long amount = Math.multiplyExact(rate, snapshot.getLong("units"));
            // Zero-amount levels create no entry and add nothing, which validateStoredState relies
            // on because stored entry amounts must be at least 1.
            if (amount == 0) continue;
            String entryId = "REF-" + order.getString("id") + "-L" + level;
            boolean duplicate = false;
            for (int j = 0; j < ledger.length(); j++) {
                if (entryId.equals(ledger.getJSONObject(j).getString("id"))) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                ledger.put(new JSONObject().put("id", entryId)
                    .put("orderId", order.getString("id"))
                    .put("locationId", order.getString("locationId"))
                    .put("sourceUsername", order.getString("username"))
                    .put("beneficiaryUsername", beneficiary)
                    .put("level", level)
                    .put("rate", rate)
                    .put("basis", snapshot.getString("basis"))
                    .put("units", snapshot.getLong("units"))
                    .put("amount", amount)
                    .put("status", "eligible")
                    .put("createdAt", now())
                    .put("demoOnly", true));
            }
            // Counted even when the entry already existed, so the order total reflects the whole
            // frozen chain.
            accrued = Math.addExact(accrued, amount);
        }
        order.put("referralCommissionTotal", accrued)
            .put("companyNetAfterReferrals", order.getLong("commission") - accrued);
        if (accrued > 0) event(order, "Fixed unilevel commissions recorded · funded by company, seller proceeds unchanged");
    }

    /**
     * Checks a stored order's referral snapshot against the rules and against the buyer's current
     * sponsor chain; orders without a snapshot pass. On the unit basis units must equal the sum of
     * item quantities, so quantities 2 and 3 require 5; on the order basis units must be 1. total
     * must equal the sum of amount × units over the chain's levels when enabled, and 0 when
     * disabled.
     */
    private static void validateFrozenReferralPolicy(JSONObject state, JSONObject order)
        throws JSONException {
        if (!order.has("referralSnapshot")) return;
        JSONObject snapshot = order.getJSONObject("referralSnapshot");
        if (!(snapshot.get("enabled") instanceof Boolean)) {
            throw invalid("Invalid frozen referral activation.");
        }
        if (!Arrays.asList("order", "unit").contains(snapshot.getString("basis"))) {
            throw invalid("Invalid frozen referral basis.");
        }
        JSONArray amounts = snapshot.getJSONArray("amounts");
        if (amounts.length() != 10) throw invalid("Frozen referral policy must contain ten fixed amounts.");
        for (int i = 0; i < 10; i++) {
            integer(new JSONObject().put("rate", amounts.get(i)), "rate", 0, MAX_MONEY);
        }
        long expectedUnits = 1;
        if ("unit".equals(snapshot.getString("basis"))) {
            expectedUnits = 0;
            JSONArray items = order.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                expectedUnits = Math.addExact(expectedUnits,
                    integer(items.getJSONObject(i), "quantity", 1, MAX_QUANTITY));
            }
        }
        long units = integer(snapshot, "units", 1, Long.MAX_VALUE);
        if (units != expectedUnits) throw invalid("Frozen referral billing quantity does not match its order basis.");
        JSONArray chain = snapshot.getJSONArray("chain");
        JSONArray expectedChain = sponsorChain(state, order.getString("username"));
        // The frozen chain must have the same length as the chain computed now, tying the snapshot
        // to the registered sponsorship.
        if (chain.length() > 10 || chain.length() != expectedChain.length()) {
            throw invalid("Invalid frozen sponsor chain length.");
        }
        Set<String> sponsors = new HashSet<>();
        // Putting the buyer in the set first makes a self-referral slot fail the uniqueness check.
        sponsors.add(order.getString("username"));
        long projected = 0;
        for (int i = 0; i < chain.length(); i++) {
            JSONObject slot = chain.getJSONObject(i);
            String sponsor = requiredText(slot, "username", 24);
            if (!sponsors.add(sponsor) || integer(slot, "level", 1, 10) != i + 1
                || !sponsor.equals(expectedChain.getJSONObject(i).getString("username"))) {
                throw invalid("Frozen sponsors must match the registered chain, once each at their correct level.");
            }
            if (snapshot.getBoolean("enabled")) {
                long reward = amounts.getLong(i);
                projected = Math.addExact(projected,
                    Math.multiplyExact(reward, units));
            }
        }
        // The recomputed projection must match exactly, and the minimum of 0 forbids a negative
        // stored total.
        if (integer(snapshot, "total", 0, Long.MAX_VALUE) != projected) {
            throw invalid("Invalid frozen referral total.");
        }
    }

    /**
     * Marks one ledger entry paid once its order is delivered with COD at the company; the status
     * moves from eligible to paid, so a repeat call fails. The reference is DEMO-REF- plus the
     * first eight characters of a random UUID in upper case.
     */
    private static void payReferralCommission(JSONObject state, JSONObject request)
        throws JSONException {
        JSONObject entry = byId(state.getJSONArray("referralLedger"),
            requiredText(request, "entryId", 100), "Referral commission");
        JSONObject order = byId(state.getJSONArray("orders"), entry.getString("orderId"), "Order");
        if (!"eligible".equals(entry.getString("status")) || !"delivered".equals(order.getString("status"))
            || !"company".equals(order.getString("codStatus"))) {
            throw invalid("This referral commission is not eligible, or was already paid.");
        }
        entry.put("status", "paid").put("paidAt", now())
            .put("payoutReference", "DEMO-REF-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US));
    }

    /**
     * Normalises the username as registration does, checks the password against the stored salt
     * and rounds, and begins a session that also merges any guest cart. An unknown username and a
     * wrong password end in the same message.
     */
    private static void login(JSONObject state, JSONObject request) throws JSONException {
        String username = username(request);
        String password = password(request);
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (!username.equals(account.getString("username"))) continue;
            if (verifies(account, password)) {
                beginSession(state, username, account.getString("displayName"));
                return;
            }
            break;
        }
        throw invalid("Incorrect username or password. Accounts are local to this app in demo mode.");
    }

    /**
     * Recomputes PBKDF2 with the account's own salt and hashRounds and compares the result with
     * the stored 32-byte hash.
     */
    private static boolean verifies(JSONObject account, String password) throws JSONException {
        byte[] salt = Base64.decode(account.getString("salt"), Base64.NO_WRAP);
        byte[] expected = Base64.decode(account.getString("passwordHash"), Base64.NO_WRAP);
        return MessageDigest.isEqual(expected, hash(password, salt, account.getInt("hashRounds")));
    }

    /**
     * Replaces the session and folds every guest cart line into the user's cart for the same
     * location, adding quantities and clamping each to MAX_QUANTITY, then deletes the guest carts.
     * Example: 600 saved plus 500 from the guest becomes 999 and the notice mentions the limit.
     * Stock and availability are not rechecked here; checkout rechecks both.
     */
    private static void beginSession(JSONObject state, String username, String displayName) throws JSONException {
        state.put("session", new JSONObject().put("username", username).put("displayName", displayName));
        JSONObject carts = state.getJSONObject("userCarts");
        JSONObject guest = carts.optJSONObject("_guest");
        JSONObject user = carts.optJSONObject(username);
        if (user == null) {
            user = new JSONObject();
            carts.put(username, user);
        }
        boolean merged = false;
        boolean capped = false;
        if (guest != null) {
            Iterator<String> locations = guest.keys();
            while (locations.hasNext()) {
                String locationId = locations.next();
                JSONObject guestLocation = guest.getJSONObject(locationId);
                JSONObject userLocation = user.optJSONObject(locationId);
                if (userLocation == null) {
                    userLocation = new JSONObject();
                    user.put(locationId, userLocation);
                }
                Iterator<String> products = guestLocation.keys();
                while (products.hasNext()) {
                    String productId = products.next();
                    long quantity = (long) userLocation.optInt(productId) + guestLocation.getInt(productId);
                    if (quantity > MAX_QUANTITY) capped = true;
                    userLocation.put(productId, Math.min(quantity, MAX_QUANTITY));
                    merged = true;
                }
            }
        }
        // Guest carts are removed even when nothing merged, so signing out later starts with an
        // empty guest cart.
        carts.remove("_guest");
        if (merged) {
            state.put("_cartNotice", "Your guest selections were combined with your saved local carts."
                + (capped ? " Quantities above 999 were limited to 999 per item." : " Review quantities before checkout."));
        }
    }

    /**
     * Changes one product's quantity by delta in the current owner's cart for a location, and the
     * product must belong to that location. Example: a line of 5 with stock 6 rejects delta +2 (7
     * is above 6) but accepts -2 (leaving 3), and -5 removes the line.
     */
    private static void addCart(JSONObject state, JSONObject request) throws JSONException {
        String locationId = requiredText(request, "locationId", 80);
        byId(state.getJSONArray("locations"), locationId, "Service location");
        JSONObject product = byId(state.getJSONArray("products"), requiredText(request, "productId", 100), "Product");
        if (!locationId.equals(product.getString("locationId"))) {
            throw invalid("Products from another service location need a separate local cart.");
        }
        long delta = integer(request, "delta", -MAX_QUANTITY, MAX_QUANTITY);
        if (delta == 0) throw invalid("Choose a quantity to add or remove.");
        JSONObject cart = cart(state, locationId, true);
        String productId = product.getString("id");
        // The cast is exact because delta lies within ±999.
        int next = cart.optInt(productId) + (int) delta;
        if (next < 0) throw invalid("The cart cannot contain a negative quantity.");
        if (next == 0) {
            cart.remove(productId);
            return;
        }
        if (next > MAX_QUANTITY) throw invalid("A cart line may contain at most 999 units.");
        // Availability and stock are checked only when increasing, so a customer can always reduce
        // a line, even for an inactive product or a line above current stock.
        if (delta > 0 && !product.optBoolean("active", true)) throw invalid("This product is unavailable.");
        if (delta > 0 && next > product.getInt("stock")) throw invalid("There is not enough available stock.");
        cart.put(productId, next);
    }

    /**
     * Places an order for the signed-in user from their cart at one location, after validating
     * delivery details, stock, seller coverage and that all sellers share one sorting center. A
     * clientKey seen before for this user returns the earlier order id without creating another,
     * so retries do not duplicate orders. On success stock is reserved by decrementing it, the
     * order counter advances and the location cart is emptied.
     */
    private static String checkout(JSONObject state, JSONObject request) throws JSONException {
        JSONObject session = state.optJSONObject("session");
        if (session == null) throw invalid("Sign in with your username before placing an order.");
        String locationId = requiredText(request, "locationId", 80);
        JSONObject location = byId(state.getJSONArray("locations"), locationId, "Service location");
        String clientKey = requiredText(request, "clientKey", 120);
        String username = session.getString("username");
        // Scoped by username so two users may use the same client key independently.
        String scopedClientKey = username + ':' + clientKey;
        JSONObject clientKeys = state.getJSONObject("checkoutKeys");
        // A repeat with the same key at the same location returns the existing id even if the cart
        // has changed since.
        if (clientKeys.has(scopedClientKey)) {
            JSONObject existing = byId(state.getJSONArray("orders"),
                clientKeys.getString(scopedClientKey), "Order");
            if (!locationId.equals(existing.getString("locationId"))) {
                throw invalid("This checkout reference was already used in a different service location.");
            }
            return existing.getString("id");
        }
        if (!locationId.equals(requiredText(request, "deliveryLocationId", 80))) {
            throw invalid("Delivery must stay within the selected city or municipality.");
        }
        String customer = requiredText(request, "customer", 100);
        String address = requiredText(request, "address", 300);
        String phone = requiredText(request, "phone", 32);
        // Only these characters, 7 to 32 long, and at least seven digits; "(((( ))))" passes the
        // first test but has no digits and fails the second.
        if (!phone.matches("[+0-9() .-]{7,32}") || phone.replaceAll("[^0-9]", "").length() < 7) {
            throw invalid("Enter a valid delivery contact number. Your login remains your username.");
        }
        boolean hasLatitude = request.has("latitude") && !request.isNull("latitude");
        boolean hasLongitude = request.has("longitude") && !request.isNull("longitude");
        // The delivery pin is optional but must be complete.
        if (hasLatitude != hasLongitude) {
            throw invalid("Provide both latitude and longitude for the delivery pin.");
        }
        double latitude = 0;
        double longitude = 0;
        if (hasLatitude) {
            Object latitudeValue = request.get("latitude");
            Object longitudeValue = request.get("longitude");
            if (!(latitudeValue instanceof Number) || !(longitudeValue instanceof Number)) {
                throw invalid("The delivery pin must contain valid numeric coordinates.");
            }
            latitude = ((Number) latitudeValue).doubleValue();
            longitude = ((Number) longitudeValue).doubleValue();
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                throw invalid("The delivery pin is outside the valid coordinate range.");
            }
        }
        JSONObject cart = cart(state, locationId, false);
        if (cart == null || cart.length() == 0) throw invalid("Your local cart is empty.");
        JSONArray items = new JSONArray();
        String sortingCenterId = null;
        Iterator<String> productIds = cart.keys();
        while (productIds.hasNext()) {
            String productId = productIds.next();
            JSONObject product = byId(state.getJSONArray("products"), productId, "Product");
            // getBoolean requires the active flag to exist; validateStoredState makes sure stored
            // products carry it.
            if (!product.getBoolean("active") || !locationId.equals(product.getString("locationId"))) {
                throw invalid("A cart product is no longer available in this service location.");
            }
            // Read through integer() so a cart quantity outside 1–999 fails here too.
            int quantity = (int) integer(cart, productId, 1, MAX_QUANTITY);
            if (product.getInt("stock") < quantity) {
                throw invalid("Not enough stock for " + product.getString("name") + ". Please adjust your cart.");
            }
            JSONObject seller = byId(state.getJSONArray("sellers"), product.getString("sellerId"), "Seller");
            if (!locationId.equals(seller.getString("locationId"))) {
                throw invalid("Seller coverage is invalid.");
            }
            // The first seller fixes the sorting center and later sellers must match it, so one
            // order passes through one center.
            if (sortingCenterId == null) sortingCenterId = seller.getString("centerId");
            else if (!sortingCenterId.equals(seller.getString("centerId"))) {
                throw invalid("This demo consolidates one order through one sorting center. Use separate orders.");
            }
            items.put(line(product, quantity));
        }
        // Example: orderSequence 1024 gives id SM-01025; the counter itself is bumped only after
        // every check passes.
        String orderId = String.format(Locale.US, "SM-%05d", Math.addExact(state.getInt("orderSequence"), 1));
        JSONObject order = makeOrder(orderId, location, items, username, customer, address, phone);
        // expectedTotal is optional; when given it must equal subtotal plus delivery fee, so the
        // customer pays the amount they saw.
        if (request.has("expectedTotal")
            && integer(request, "expectedTotal", 0, Long.MAX_VALUE) != order.getLong("total")) {
            throw invalid("Prices or delivery fees changed. Review your cart again.");
        }
        // Must follow makeOrder because the snapshot uses the order's username and commission.
        captureReferralPlan(state, order);
        // The sellers' sorting center replaces the location's default center that makeOrder set.
        order.put("centerId", sortingCenterId).put("clientKey", clientKey);
        if (hasLatitude) {
            order.put("latitude", latitude).put("longitude", longitude)
                .put("locationVerification", "Customer-selected service area; map pin is not boundary-verified in this demo");
        }
        // Decrementing only after every line was checked keeps each stock at or above zero.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject product = byId(state.getJSONArray("products"), item.getString("productId"), "Product");
            product.put("stock", product.getInt("stock") - item.getInt("quantity"));
        }
        state.put("orderSequence", Math.addExact(state.getInt("orderSequence"), 1));
        state.getJSONArray("orders").put(order);
        clientKeys.put(scopedClientKey, orderId);
        // The location's cart map is created if needed and then replaced with an empty object,
        // emptying that cart.
        cart(state, locationId, true);
        currentCarts(state, true).put(locationId, new JSONObject());
        return orderId;
    }

    /**
     * Lets the signed-in customer cancel their own order while it is placed or ready; reserved
     * stock is returned, cash and payout statuses close and every seller total is marked
     * cancelled.
     */
    private static void cancel(JSONObject state, JSONObject request) throws JSONException {
        JSONObject order = order(state, request);
        JSONObject session = state.optJSONObject("session");
        if (session == null || !session.getString("username").equals(order.getString("username"))) {
            throw invalid("Sign in as the customer who placed this order to cancel it.");
        }
        String status = order.getString("status");
        if (!"placed".equals(status) && !"ready".equals(status)) {
            throw invalid("Cancellation is available only before the sorting center receives the items.");
        }
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject product = byId(state.getJSONArray("products"), item.getString("productId"), "Product");
            product.put("stock", Math.addExact(product.getInt("stock"), item.getInt("quantity")));
        }
        order.put("status", "cancelled").put("codStatus", "not_applicable")
            .put("payoutStatus", "cancelled").put("cancelledAt", now());
        JSONArray totals = order.getJSONArray("sellerTotals");
        for (int i = 0; i < totals.length(); i++) {
            totals.getJSONObject(i).put("payoutStatus", "cancelled");
        }
        event(order, "Order cancelled · reserved stock returned");
    }

    /**
     * Marks one seller's part of a placed order ready; when every seller total is ready the order
     * itself becomes ready and logs STAGE_LABELS[1]. A seller cannot be marked twice, and a seller
     * with no items in the order is rejected.
     */
    private static void advanceSeller(JSONObject state, JSONObject request) throws JSONException {
        JSONObject order = order(state, request);
        if (!"placed".equals(order.getString("status"))) {
            throw invalid("Seller preparation is already complete or the order is closed.");
        }
        String sellerId = requiredText(request, "sellerId", 80);
        JSONArray totals = order.getJSONArray("sellerTotals");
        JSONObject target = null;
        for (int i = 0; i < totals.length(); i++) {
            JSONObject total = totals.getJSONObject(i);
            if (sellerId.equals(total.getString("sellerId"))) target = total;
        }
        if (target == null) throw invalid("This seller has no items in this order.");
        if ("ready".equals(target.getString("status"))) {
            throw invalid("This seller already marked their items ready.");
        }
        target.put("status", "ready").put("readyAt", now());
        event(order, byId(state.getJSONArray("sellers"), sellerId, "Seller").getString("name")
            + " marked their items ready for handover");
        boolean allReady = true;
        for (int i = 0; i < totals.length(); i++) {
            if (!"ready".equals(totals.getJSONObject(i).getString("status"))) allReady = false;
        }
        if (allReady) {
            order.put("status", "ready");
            event(order, STAGE_LABELS[1]);
        }
    }

    /**
     * Moves an order one stage along STAGES. If expectedStatus is sent it must match, which
     * rejects a stale repeat. From placed the sellers must use advanceSeller, and delivered or
     * cancelled orders cannot move. Example: packed (index 3) becomes dispatched (index 4), which
     * requires a rider assigned to the order's location and center.
     */
    private static void advance(JSONObject state, JSONObject request) throws JSONException {
        JSONObject order = order(state, request);
        if (request.has("expectedStatus")
            && !order.getString("status").equals(request.getString("expectedStatus"))) {
            throw invalid("The order has already changed. Refresh it before continuing.");
        }
        int current = Arrays.asList(STAGES).indexOf(order.getString("status"));
        if (current < 0 || current >= STAGES.length - 1) {
            throw invalid("This order cannot move to another delivery stage.");
        }
        if (current == 0) {
            throw invalid("Each seller must mark their own items ready before the order can proceed.");
        }
        int next = current + 1;
        order.put("status", STAGES[next]);
        if (next == 4) {
            JSONArray riders = state.getJSONArray("riders");
            String riderId = null;
            // The first matching rider wins; riders must be assigned to the same center the order
            // uses.
            for (int i = 0; i < riders.length(); i++) {
                JSONObject rider = riders.getJSONObject(i);
                if (order.getString("locationId").equals(rider.getString("locationId"))
                    && order.getString("centerId").equals(rider.getString("centerId"))) {
                    riderId = rider.getString("id");
                    break;
                }
            }
            if (riderId == null) throw invalid("Assign a local rider to this sorting center before dispatch.");
            order.put("riderId", riderId);
        }
        // On delivery the rider holds the cash, which remit later hands on.
        if (next == 5) order.put("codStatus", "rider").put("deliveredAt", now());
        event(order, STAGE_LABELS[next]);
    }

    /**
     * Moves COD from holder from to holder to for a delivered order, logging a transfer of the
     * full total including the delivery fee. When the company receives it, the order and every
     * seller total become eligible for payout and referral commissions are accrued. Example:
     * called with rider and sorting on an order whose COD is with the rider, it sets codStatus to
     * sorting.
     */
    private static void remit(JSONObject state, JSONObject request, String from, String to)
        throws JSONException {
        JSONObject order = order(state, request);
        if (!"delivered".equals(order.getString("status")) || !from.equals(order.getString("codStatus"))) {
            throw invalid("COD is not currently held by " + from + " for this delivered order.");
        }
        order.put("codStatus", to);
        JSONObject transfer = new JSONObject().put("id", UUID.randomUUID().toString())
            .put("from", from).put("to", to).put("amount", order.getLong("total"))
            .put("time", now()).put("acknowledged", true).put("demoOnly", true);
        order.getJSONArray("cashTransfers").put(transfer);
        if ("company".equals(to)) {
            order.put("payoutStatus", "eligible");
            JSONArray totals = order.getJSONArray("sellerTotals");
            for (int i = 0; i < totals.length(); i++) {
                totals.getJSONObject(i).put("payoutStatus", "eligible");
            }
        }
        event(order, "Demo acknowledgment: COD remitted from " + from + " to " + to);
        // Runs after the remittance event is logged, so any commission event follows it in
        // history.
        if ("company".equals(to)) accrueReferralCommissions(state, order);
    }

    /**
     * Records a simulated payout once the company holds the COD; the order and every seller total
     * become paid with one shared timestamp, and the eligible-to-paid change blocks a second
     * payout.
     */
    private static void paySeller(JSONObject state, JSONObject request) throws JSONException {
        JSONObject order = order(state, request);
        if (!"delivered".equals(order.getString("status")) || !"company".equals(order.getString("codStatus"))
            || !"eligible".equals(order.getString("payoutStatus"))) {
            throw invalid("Payout requires a delivered order and company-reconciled COD, and may be recorded only once.");
        }
        String timestamp = now();
        order.put("payoutStatus", "paid").put("paidAt", timestamp)
            .put("payoutReference", "DEMO-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US));
        JSONArray totals = order.getJSONArray("sellerTotals");
        for (int i = 0; i < totals.length(); i++) {
            totals.getJSONObject(i).put("payoutStatus", "paid").put("paidAt", timestamp);
        }
        event(order, "Demo seller payout recorded · no real funds transferred");
    }

    /**
     * Creates a product when id is empty or absent, or updates an existing one in place; either
     * way every field is rewritten from the request. Existing products cannot change seller or
     * location, and the seller must serve the location. Unknown art values fall back to bag and
     * active defaults to true.
     */
    private static String saveProduct(JSONObject state, JSONObject request) throws JSONException {
        String id = request.optString("id", "").trim();
        String locationId = requiredText(request, "locationId", 80);
        byId(state.getJSONArray("locations"), locationId, "Service location");
        String sellerId = requiredText(request, "sellerId", 80);
        JSONObject seller = byId(state.getJSONArray("sellers"), sellerId, "Seller");
        if (!locationId.equals(seller.getString("locationId"))) {
            throw invalid("The seller must belong to this service location.");
        }
        String name = requiredText(request, "name", 100);
        String category = requiredText(request, "category", 60);
        String unit = requiredText(request, "unit", 40);
        String art = request.optString("art", "bag").trim();
        if (!Arrays.asList("rice", "coffee", "soap", "eggs", "bread", "bag", "fish",
            "vegetables", "fruit", "milk").contains(art)) art = "bag";
        long price = integer(request, "price", 1, MAX_MONEY);
        // The cast is exact because the range ends at 1,000,000.
        int stock = (int) integer(request, "stock", 0, 1_000_000);
        JSONArray products = state.getJSONArray("products");
        JSONObject target;
        if (id.isEmpty()) {
            id = "product-" + UUID.randomUUID().toString();
            target = new JSONObject().put("id", id);
            products.put(target);
        } else {
            target = byId(products, id, "Product");
            if (!locationId.equals(target.getString("locationId")) || !sellerId.equals(target.getString("sellerId"))) {
                throw invalid("An existing product cannot be moved to another seller or locality.");
            }
        }
        target.put("name", name).put("sellerId", sellerId).put("locationId", locationId)
            .put("category", category).put("price", price).put("stock", stock).put("unit", unit)
            .put("art", art).put("active", request.optBoolean("active", true));
        return id;
    }

    /**
     * Stores all three fee settings for a location whatever mode is chosen; only orders created
     * afterwards use them, because each order keeps its own feeSnapshot and totals. commissionBps
     * is in basis points, so 800 means 8 percent.
     */
    private static void saveFees(JSONObject state, JSONObject request) throws JSONException {
        JSONObject location = byId(state.getJSONArray("locations"), requiredText(request, "locationId", 80), "Service location");
        String feeMode = requiredText(request, "feeMode", 20);
        if (!"percentage".equals(feeMode) && !"fixed".equals(feeMode)) {
            throw invalid("Choose percentage or fixed per-order commission.");
        }
        long deliveryFee = integer(request, "deliveryFee", 0, MAX_MONEY);
        int commissionBps = (int) integer(request, "commissionBps", 0, 10_000);
        long fixedFee = integer(request, "fixedFee", 0, MAX_MONEY);
        location.put("deliveryFee", deliveryFee).put("feeMode", feeMode)
            .put("commissionBps", commissionBps).put("fixedFee", fixedFee)
            .put("feesUpdatedAt", now());
    }

    /**
     * Points a rider or seller, chosen by arrayName, at a sorting center in the same location.
     * Existing orders keep their centerId, and advance matches riders against it at dispatch.
     */
    private static void assign(JSONObject state, JSONObject request, String arrayName) throws JSONException {
        JSONObject target = byId(state.getJSONArray(arrayName), requiredText(request, "id", 80), "Assignment");
        JSONObject center = byId(state.getJSONArray("centers"), requiredText(request, "centerId", 80), "Sorting center");
        if (!target.getString("locationId").equals(center.getString("locationId"))) {
            throw invalid("Assignments must stay within the same city or municipality.");
        }
        target.put("centerId", center.getString("id"));
    }

    /**
     * Builds an order from priced lines: sums subtotals overall and per seller in first-seen
     * order, computes the commission, allocates it across sellers so the shares add up exactly,
     * and records totals, fees and the first history event. Status, COD and payout start as
     * placed, pending and pending.
     */
    private static JSONObject makeOrder(String id, JSONObject location, JSONArray items,
                                        String username, String customer, String address,
                                        String phone) throws JSONException {
        Map<String, Long> sellerSubtotals = new LinkedHashMap<>();
        long subtotal = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long lineSubtotal = item.getLong("subtotal");
            subtotal = Math.addExact(subtotal, lineSubtotal);
            String sellerId = item.getString("sellerId");
            sellerSubtotals.put(sellerId, Math.addExact(sellerSubtotals.getOrDefault(sellerId, 0L), lineSubtotal));
        }
        String feeMode = location.getString("feeMode");
        // Percentage mode rounds half up to the centavo, so subtotal 6257 at 800 bps is 500.56 and
        // is stored as 501; fixed mode charges fixedFee once per order.
        long commissionTotal = "percentage".equals(feeMode)
            ? roundedShare(subtotal, location.getInt("commissionBps"), 10_000)
            : location.getLong("fixedFee");
        // Rejecting this keeps sellerNet from going negative when a fixed fee exceeds a small
        // order.
        if (commissionTotal > subtotal) {
            throw invalid("The configured fixed order fee exceeds the product subtotal. Add items or ask the branch to review its fees.");
        }
        JSONArray sellerTotals = new JSONArray();
        long remainingSubtotal = subtotal;
        long remainingCommission = commissionTotal;
        Iterator<Map.Entry<String, Long>> entries = sellerSubtotals.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Long> entry = entries.next();
            long sellerSubtotal = entry.getValue();
            // Each seller gets its proportional share of what remains, and the seller whose
            // subtotal equals the remainder, the last one, takes all remaining commission.
            // Example: fixed fee 1500 over sellers with 6200 and 9500 gives 592, then 908.
            long commission = sellerSubtotal == remainingSubtotal
                ? remainingCommission
                : Math.min(remainingCommission, roundedShare(remainingCommission, sellerSubtotal, remainingSubtotal));
            remainingCommission -= commission;
            remainingSubtotal -= sellerSubtotal;
            sellerTotals.put(new JSONObject().put("sellerId", entry.getKey())
                .put("subtotal", sellerSubtotal).put("commission", commission)
                .put("sellerNet", sellerSubtotal - commission)
                .put("payoutStatus", "pending").put("status", "pending"));
        }
        String timestamp = now();
        long deliveryFee = location.getLong("deliveryFee");
        // Freezes the location's fee settings at order time, so later saveFees calls leave this
        // order's record unchanged.
        JSONObject feeSnapshot = new JSONObject()
            .put("feeMode", feeMode)
            .put("deliveryFee", deliveryFee)
            .put("commissionBps", location.getInt("commissionBps"))
            .put("fixedFee", location.getLong("fixedFee"))
            .put("basis", "product subtotal; fixed fee once per customer order")
            .put("rounding", "nearest centavo, half up; allocated across sellers by product value");
        // total adds the delivery fee to the subtotal and is the COD amount later remitted;
        // commission is charged on products only.
        JSONObject order = new JSONObject()
            .put("id", id).put("locationId", location.getString("id"))
            .put("centerId", location.getString("center"))
            .put("username", username)
            .put("customer", customer).put("address", address).put("phone", phone)
            .put("deliveryLocationId", location.getString("id")).put("items", items)
            .put("subtotal", subtotal).put("deliveryFee", deliveryFee)
            .put("commission", commissionTotal).put("sellerNet", subtotal - commissionTotal)
            .put("total", Math.addExact(subtotal, deliveryFee)).put("status", "placed")
            .put("createdAt", timestamp).put("updatedAt", timestamp).put("history", new JSONArray())
            .put("codStatus", "pending").put("payoutStatus", "pending").put("paymentMethod", "COD")
            .put("sellerTotals", sellerTotals).put("feeSnapshot", feeSnapshot).put("cashTransfers", new JSONArray()).put("demoOnly", true);
        event(order, STAGE_LABELS[0]);
        return order;
    }

    /**
     * Copies name, seller, unit and price from the product so the order keeps the price at the
     * time of purchase; subtotal is price × quantity, with overflow throwing.
     */
    private static JSONObject line(JSONObject product, int quantity) throws JSONException {
        long price = product.getLong("price");
        return new JSONObject().put("productId", product.getString("id"))
            .put("name", product.getString("name")).put("sellerId", product.getString("sellerId"))
            .put("quantity", quantity).put("price", price)
            .put("subtotal", Math.multiplyExact(price, quantity))
            .put("unit", product.getString("unit"));
    }

    /**
     * Computes value × numerator / denominator rounded half up for non-negative inputs, using
     * BigInteger so the product cannot overflow. Example: 6257 × 800 = 5,005,600, plus 5,000 and
     * divided by 10,000 gives 501. A zero or negative denominator is rejected, and a result
     * outside long raises ArithmeticException, which execute reports as too large.
     */
    private static long roundedShare(long value, long numerator, long denominator) {
        if (denominator <= 0) throw invalid("Cannot allocate a fee to an empty order.");
        BigInteger quotient = BigInteger.valueOf(value).multiply(BigInteger.valueOf(numerator))
            .add(BigInteger.valueOf(denominator).divide(BigInteger.valueOf(2)))
            .divide(BigInteger.valueOf(denominator));
        if (quotient.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0
            || quotient.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
            throw new ArithmeticException("Fee allocation is outside the supported range");
        }
        return quotient.longValue();
    }

    /**
     * Looks up the order named by the request's orderId.
     */
    private static JSONObject order(JSONObject state, JSONObject request) throws JSONException {
        return byId(state.getJSONArray("orders"), requiredText(request, "orderId", 80), "Order");
    }

    /**
     * Returns the first element whose id equals the given id; a miss throws "<label> was not
     * found."
     */
    private static JSONObject byId(JSONArray values, String id, String label) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            if (id.equals(value.getString("id"))) return value;
        }
        throw invalid(label + " was not found.");
    }

    /**
     * Returns the per-location carts of the signed-in user, or of the _guest key when signed out;
     * with create false it may return null.
     */
    private static JSONObject currentCarts(JSONObject state, boolean create) throws JSONException {
        JSONObject session = state.optJSONObject("session");
        String key = session == null ? "_guest" : session.getString("username");
        JSONObject carts = state.getJSONObject("userCarts");
        JSONObject selected = carts.optJSONObject(key);
        if (selected == null && create) {
            selected = new JSONObject();
            carts.put(key, selected);
        }
        return selected;
    }

    /**
     * Returns one location's cart inside currentCarts, creating both levels only when create is
     * true; checkout passes false so an empty or missing cart is detected without adding one.
     */
    private static JSONObject cart(JSONObject state, String locationId, boolean create)
        throws JSONException {
        JSONObject carts = currentCarts(state, create);
        if (carts == null) return null;
        JSONObject cart = carts.optJSONObject(locationId);
        if (cart == null && create) {
            cart = new JSONObject();
            carts.put(locationId, cart);
        }
        return cart;
    }

    /**
     * Appends a timestamped label to the order history and sets updatedAt to the same instant.
     */
    private static void event(JSONObject order, String label) throws JSONException {
        String time = now();
        order.getJSONArray("history").put(new JSONObject().put("label", label).put("time", time));
        order.put("updatedAt", time);
    }

    /**
     * UTC ISO-8601 timestamp with milliseconds; a new SimpleDateFormat is built per call because
     * that class is not thread-safe.
     */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Deep copy by serialising and re-parsing, so edits on the copy never reach the original.
     */
    private static JSONObject copy(JSONObject value) throws JSONException {
        return new JSONObject(value.toString());
    }

    /**
     * Returns rather than throws, so callers write throw invalid(...) and the compiler sees the
     * throw.
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * Requires a String value, trims it and enforces 1 to maximum characters. A missing key throws
     * JSONException from get, and a number or boolean is rejected rather than converted.
     */
    private static String requiredText(JSONObject request, String key, int maximum) throws JSONException {
        Object value = request.get(key);
        if (!(value instanceof String)) throw invalid("Enter a valid " + key + ".");
        String text = ((String) value).trim();
        if (text.isEmpty() || text.length() > maximum) {
            throw invalid(key + " must contain 1–" + maximum + " characters.");
        }
        return text;
    }

    /**
     * Accepts only integral boxed types, so 5.0 or the string "5" are rejected, then checks the
     * inclusive range and returns the value widened to long.
     */
    private static long integer(JSONObject source, String key, long minimum, long maximum) throws JSONException {
        Object raw = source.get(key);
        if (!(raw instanceof Byte) && !(raw instanceof Short)
            && !(raw instanceof Integer) && !(raw instanceof Long)) {
            throw invalid(key + " must be a whole number (money uses centavos).");
        }
        long value = ((Number) raw).longValue();
        if (value < minimum || value > maximum) throw invalid(key + " must be between " + minimum + " and " + maximum + ".");
        return value;
    }

    /**
     * Lowercases before the pattern check, so Demo_1 becomes demo_1. The reserved guest cart key
     * also fits the pattern, hence the explicit exclusion.
     */
    private static String username(JSONObject request) throws JSONException {
        String username = requiredText(request, "username", 24).toLowerCase(Locale.US);
        if (!username.matches("[a-z0-9_]{3,24}") || "_guest".equals(username)) {
            throw invalid("Use 3–24 letters, numbers or underscores for your username.");
        }
        return username;
    }

    /**
     * Not trimmed, so spaces count toward the 8–128 character limit.
     */
    private static String password(JSONObject request) throws JSONException {
        Object value = request.get("password");
        if (!(value instanceof String)) throw invalid("Enter a password.");
        String password = (String) value;
        if (password.length() < 8 || password.length() > 128) {
            throw invalid("Use a password with 8–128 characters.");
        }
        return password;
    }

    /**
     * Builds an account with a fresh 16-byte SecureRandom salt and a 256-bit PBKDF2 hash, both
     * Base64 without line wraps, plus the round count used.
     */
    private static JSONObject account(String username, String displayName, String password) throws JSONException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return new JSONObject().put("username", username).put("displayName", displayName)
            .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).put("hashRounds", HASH_ROUNDS)
            .put("passwordHash", Base64.encodeToString(hash(password, salt, HASH_ROUNDS), Base64.NO_WRAP));
    }

    /**
     * Derives a 32-byte PBKDF2-HMAC-SHA256 key; the spec's copy of the password characters is
     * cleared in finally. Any provider failure becomes IllegalStateException, which execute does
     * not translate.
     */
    private static byte[] hash(String password, byte[] salt, int rounds) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, rounds, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception error) {
            throw new IllegalStateException("Device password hashing unavailable", error);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Rejects a loaded state unless it is internally consistent: version, unique ids, accounts and
     * credentials, acyclic sponsorship, referral plan, session, fee settings, local assignments,
     * carts, order arithmetic and stage combinations, frozen referral policies and each ledger
     * entry. It throws on the first problem, and refreshLocked turns that into storageError.
     */
    private static void validateStoredState(JSONObject state) throws JSONException {
        if (state.getInt("version") != 1) throw invalid("Unsupported demo data version.");
        for (String collection : new String[] {"locations", "sellers", "riders", "centers", "products", "orders"}) {
            JSONArray values = state.getJSONArray(collection);
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < values.length(); i++) {
                String id = requiredText(values.getJSONObject(i), "id", 100);
                if (!ids.add(id)) throw invalid("Duplicate " + collection + " identifier.");
            }
        }
        // Fetched only to make sure both maps exist as objects.
        state.getJSONObject("userCarts");
        state.getJSONObject("checkoutKeys");
        integer(state, "orderSequence", 0, Integer.MAX_VALUE);
        // session must be present, as either JSON null or an object.
        if (!state.has("session") || (!state.isNull("session") && state.optJSONObject("session") == null)) {
            throw invalid("Invalid session.");
        }
        // An empty location or account list counts as incomplete.
        if (state.getJSONArray("locations").length() == 0 || state.getJSONArray("accounts").length() == 0) {
            throw invalid("Incomplete demo state.");
        }
        Set<String> usernames = new HashSet<>();
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            // Re-running username() on stored data enforces the same pattern, and comparing with
            // the raw value requires stored names to be lowercase already.
            String username = username(account);
            if (!username.equals(account.getString("username")) || !usernames.add(username)) {
                throw invalid("Invalid account identity.");
            }
            requiredText(account, "displayName", 80);
            // Matches what account() produces: a 16-byte salt and a 32-byte hash.
            integer(account, "hashRounds", 100_000, 1_000_000);
            if (Base64.decode(account.getString("salt"), Base64.NO_WRAP).length != 16
                || Base64.decode(account.getString("passwordHash"), Base64.NO_WRAP).length != 32) {
                throw invalid("Invalid account credentials.");
            }
        }
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            String sponsor = account.optString("referrerUsername", "");
            // A sponsor must be an existing, different account.
            if (!sponsor.isEmpty() && (!usernames.contains(sponsor) || sponsor.equals(account.getString("username")))) {
                throw invalid("Invalid account sponsor.");
            }
        }
        // Follows each chain upward; chain catches a repeat within one walk, and checkedSponsors
        // stops a walk at names already shown to end without a loop. Example: a referred by b and
        // b by a throws, while a referred by b and b unreferred visits b only once.
        Set<String> checkedSponsors = new HashSet<>();
        for (String username : usernames) {
            Set<String> chain = new HashSet<>();
            String current = username;
            while (!current.isEmpty() && !checkedSponsors.contains(current)) {
                if (!chain.add(current)) throw invalid("Circular account sponsorship.");
                current = accountByUsername(state, current).optString("referrerUsername", "");
            }
            checkedSponsors.addAll(chain);
        }
        // Runs after ensureReferralDefaults, so a migrated plan already has the order basis.
        validateReferralPlan(state.getJSONObject("referralPlan"));
        JSONObject storedSession = state.optJSONObject("session");
        // A stored session must name an existing account and carry a display name.
        if (storedSession != null && (!usernames.contains(storedSession.getString("username"))
            || storedSession.optString("displayName").isEmpty())) {
            throw invalid("Invalid signed-in account.");
        }
        JSONArray locations = state.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            requiredText(location, "name", 100);
            requiredText(location, "branch", 100);
            integer(location, "deliveryFee", 0, MAX_MONEY);
            integer(location, "fixedFee", 0, MAX_MONEY);
            integer(location, "commissionBps", 0, 10_000);
            if (!Arrays.asList("fixed", "percentage").contains(location.getString("feeMode"))) {
                throw invalid("Invalid fee mode.");
            }
            // Each location's default center must exist and belong to that location.
            JSONObject center = byId(state.getJSONArray("centers"), location.getString("center"), "Sorting center");
            if (!location.getString("id").equals(center.getString("locationId"))) {
                throw invalid("Invalid center coverage.");
            }
        }
        for (String collection : new String[] {"centers", "sellers", "riders", "products"}) {
            JSONArray values = state.getJSONArray(collection);
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                requiredText(value, "name", 100);
                String locationId = value.getString("locationId");
                byId(locations, locationId, "Service location");
                // Sellers and riders must use a center in their own location; products must use a
                // seller in theirs and carry a valid price, stock, text fields and a Boolean
                // active flag.
                if ("sellers".equals(collection) || "riders".equals(collection)) {
                    JSONObject center = byId(state.getJSONArray("centers"), value.getString("centerId"), "Sorting center");
                    if (!locationId.equals(center.getString("locationId"))) throw invalid("Invalid local assignment.");
                } else if ("products".equals(collection)) {
                    JSONObject seller = byId(state.getJSONArray("sellers"), value.getString("sellerId"), "Seller");
                    if (!locationId.equals(seller.getString("locationId"))) throw invalid("Invalid seller coverage.");
                    integer(value, "price", 1, MAX_MONEY);
                    integer(value, "stock", 0, Integer.MAX_VALUE);
                    requiredText(value, "category", 60);
                    requiredText(value, "unit", 40);
                    if (!(value.get("active") instanceof Boolean)) throw invalid("Invalid product availability.");
                }
            }
        }
        // Cart owners must be _guest or a known user, and each line must be a product of the same
        // location with 1–999 units.
        JSONObject carts = state.getJSONObject("userCarts");
        Iterator<String> accountsKeys = carts.keys();
        while (accountsKeys.hasNext()) {
            String accountKey = accountsKeys.next();
            if (!"_guest".equals(accountKey) && !usernames.contains(accountKey)) {
                throw invalid("Invalid cart owner.");
            }
            JSONObject accountCarts = carts.getJSONObject(accountKey);
            Iterator<String> locationKeys = accountCarts.keys();
            while (locationKeys.hasNext()) {
                String locationId = locationKeys.next();
                byId(locations, locationId, "Service location");
                JSONObject cart = accountCarts.getJSONObject(locationId);
                Iterator<String> products = cart.keys();
                while (products.hasNext()) {
                    String productId = products.next();
                    JSONObject product = byId(state.getJSONArray("products"), productId, "Product");
                    if (!locationId.equals(product.getString("locationId"))) throw invalid("Invalid local cart item.");
                    integer(cart, productId, 1, MAX_QUANTITY);
                }
            }
        }
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            String locationId = order.getString("locationId");
            byId(locations, locationId, "Service location");
            if (!usernames.contains(order.getString("username"))) throw invalid("Invalid order customer.");
            String status = order.getString("status");
            // cancelled is a terminal status kept outside STAGES.
            if (!Arrays.asList(STAGES).contains(status) && !"cancelled".equals(status)) {
                throw invalid("Invalid order stage.");
            }
            JSONArray items = order.getJSONArray("items");
            if (items.length() == 0) throw invalid("Empty order.");
            long subtotal = 0;
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                JSONObject product = byId(state.getJSONArray("products"), item.getString("productId"), "Product");
                if (!locationId.equals(product.getString("locationId"))
                    || !product.getString("sellerId").equals(item.getString("sellerId"))) {
                    throw invalid("Invalid order item coverage.");
                }
                // Recomputes each line from price and quantity, so 6200 × 2 must equal a stored
                // subtotal of 12400, and the sum must equal the order subtotal.
                long lineSubtotal = Math.multiplyExact(integer(item, "price", 1, MAX_MONEY),
                    integer(item, "quantity", 1, MAX_QUANTITY));
                if (lineSubtotal != integer(item, "subtotal", 0, Long.MAX_VALUE)) throw invalid("Invalid line amount.");
                subtotal = Math.addExact(subtotal, lineSubtotal);
            }
            // commission may not exceed the recomputed subtotal, matching the check in makeOrder.
            long commission = integer(order, "commission", 0, subtotal);
            long deliveryFee = integer(order, "deliveryFee", 0, MAX_MONEY);
            if (subtotal != integer(order, "subtotal", 1, Long.MAX_VALUE)
                || subtotal - commission != integer(order, "sellerNet", 0, Long.MAX_VALUE)
                || Math.addExact(subtotal, deliveryFee) != integer(order, "total", 1, Long.MAX_VALUE)) {
                throw invalid("Invalid order totals.");
            }
            for (String arrayName : new String[] {"history", "sellerTotals", "cashTransfers"}) {
                JSONArray array = order.getJSONArray(arrayName);
                // getJSONObject throws for any element that is not an object.
                for (int j = 0; j < array.length(); j++) array.getJSONObject(j);
            }
            String cashStatus = order.getString("codStatus");
            String payoutStatus = order.getString("payoutStatus");
            // Allowed pairs: cancelled needs not_applicable and cancelled; delivered needs COD
            // with the company and payout eligible or paid, or COD with rider or sorting and
            // payout pending; every earlier stage needs both pending.
            boolean validStage = "cancelled".equals(status)
                ? "not_applicable".equals(cashStatus) && "cancelled".equals(payoutStatus)
                : "delivered".equals(status)
                ? ("company".equals(cashStatus) && Arrays.asList("eligible", "paid").contains(payoutStatus))
                || (Arrays.asList("rider", "sorting").contains(cashStatus) && "pending".equals(payoutStatus))
                : "pending".equals(cashStatus) && "pending".equals(payoutStatus);
            if (!validStage) throw invalid("Invalid cash or payout stage.");
            validateFrozenReferralPolicy(state, order);
        }
        // Each earning must come from a delivered, company-reconciled order by the same buyer and
        // location, and agree with that order's frozen snapshot on level, beneficiary, rate, units
        // and basis.
        JSONArray ledger = state.getJSONArray("referralLedger");
        Set<String> entryIds = new HashSet<>();
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject entry = ledger.getJSONObject(i);
            if (!entryIds.add(requiredText(entry, "id", 100))) throw invalid("Duplicate referral earning.");
            String source = entry.getString("sourceUsername");
            String beneficiary = entry.getString("beneficiaryUsername");
            if (!usernames.contains(source) || !usernames.contains(beneficiary)
                || source.equals(beneficiary)) {
                throw invalid("Invalid referral beneficiary.");
            }
            int level = (int) integer(entry, "level", 1, 10);
            long rate = integer(entry, "rate", 0, MAX_MONEY);
            long units = integer(entry, "units", 1, Long.MAX_VALUE);
            // amount must be at least 1 and equal rate × units, so rate 500 with units 1 must give
            // 500.
            if (integer(entry, "amount", 1, Long.MAX_VALUE) != Math.multiplyExact(rate, units)) {
                throw invalid("Invalid referral amount.");
            }
            if (!Arrays.asList("eligible", "paid").contains(entry.getString("status"))) {
                throw invalid("Invalid referral payout stage.");
            }
            JSONObject sourceOrder = byId(orders, entry.getString("orderId"), "Order");
            if (!"delivered".equals(sourceOrder.getString("status"))
                || !"company".equals(sourceOrder.getString("codStatus"))
                || !source.equals(sourceOrder.getString("username"))
                || !entry.getString("locationId").equals(sourceOrder.getString("locationId"))) {
                throw invalid("Unreconciled referral earning.");
            }
            // getJSONObject fails when the order has no snapshot, which rejects ledger entries for
            // orders placed without one.
            JSONObject snapshot = sourceOrder.getJSONObject("referralSnapshot");
            JSONArray chain = snapshot.getJSONArray("chain");
            if (!snapshot.getBoolean("enabled") || chain.length() < level
                || !beneficiary.equals(chain.getJSONObject(level - 1).getString("username"))
                || rate != snapshot.getJSONArray("amounts").getLong(level - 1)
                || units != snapshot.getLong("units")
                || !entry.getString("basis").equals(snapshot.getString("basis"))) {
                throw invalid("Referral earning differs from its confirmed order policy.");
            }
        }
    }

    /**
     * Builds the initial demo state: one demo account, three locations each with a center, two
     * sellers and a rider, four products per location and eight sample orders per location. The
     * sample orders go through the same advanceSeller, advance and remit code as live actions, so
     * the result passes validateStoredState.
     */
    private static JSONObject seed() throws JSONException {
        JSONObject state = new JSONObject().put("version", 1).put("demoOnly", true)
            .put("currency", "PHP").put("session", JSONObject.NULL)
            .put("userCarts", new JSONObject()).put("checkoutKeys", new JSONObject())
            .put("orderSequence", 1000)
            .put("accounts", new JSONArray().put(account("demo", "Demo Customer", "demo12345")))
            .put("orders", new JSONArray());
        // Adds the disabled referral plan and the empty ledger.
        ensureReferralDefaults(state);
        JSONArray locations = new JSONArray();
        JSONArray centers = new JSONArray();
        JSONArray sellers = new JSONArray();
        JSONArray riders = new JSONArray();
        // Each row gives id, name, branch and center name; centers are keyed center-<id>.
        String[][] rows = {
            {"cebu", "Cebu City", "Cebu Central Branch", "Cebu Central Sorting"},
            {"mandaue", "Mandaue City", "Mandaue Branch", "Mandaue Sorting Center"},
            {"consolacion", "Consolacion", "Consolacion Branch", "Consolacion Sorting Center"}
        };
        String[][] sellerNames = {
            {"Sugbo Daily Goods", "Cebu Home & Pantry"},
            {"Mandaue Market Finds", "Mandaue Neighborhood Store"},
            {"Lacion Local Goods", "Consolacion Home Store"}
        };
        String[] riderNames = {"Marco · Cebu Rider", "Ana · Mandaue Rider", "Jun · Consolacion Rider"};
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i];
            String centerId = "center-" + row[0];
            // Fees are in centavos: delivery fees of 4900, 3900 and 4500, an 800 bps commission,
            // and a 1500 fixed fee that applies only if the mode is switched to fixed.
            locations.put(new JSONObject().put("id", row[0]).put("name", row[1]).put("branch", row[2])
                .put("center", centerId).put("kind", i == 2 ? "Municipality" : "City")
                .put("deliveryFee", i == 0 ? 4900L : i == 1 ? 3900L : 4500L).put("commissionBps", 800)
                .put("fixedFee", 1500L).put("feeMode", "percentage"));
            centers.put(new JSONObject().put("id", centerId).put("name", row[3]).put("locationId", row[0]));
            for (int sellerIndex = 0; sellerIndex < 2; sellerIndex++) {
                sellers.put(new JSONObject().put("id", "seller-" + row[0] + "-" + (sellerIndex + 1))
                    .put("name", sellerNames[i][sellerIndex]).put("locationId", row[0])
                    .put("centerId", centerId));
            }
            riders.put(new JSONObject().put("id", "rider-" + row[0]).put("name", riderNames[i])
                .put("locationId", row[0]).put("centerId", centerId));
        }
        state.put("locations", locations).put("centers", centers).put("sellers", sellers).put("riders", riders);
        JSONArray products = new JSONArray();
        // Products follow the sellerId pattern seller-<location>-<n>, matching the sellers created
        // above.
        products.put(product("cebu-rice", "Premium white rice", "cebu", 1, "Pantry", 6200, 80, "1 kg", "rice"));
        products.put(product("cebu-coffee", "Cebu roasted coffee", "cebu", 1, "Pantry", 18500, 36, "250 g", "coffee"));
        products.put(product("cebu-soap", "Gentle hand soap", "cebu", 2, "Home", 9500, 45, "250 ml", "soap"));
        products.put(product("cebu-bag", "Everyday woven tote", "cebu", 2, "Lifestyle", 24900, 24, "1 piece", "bag"));
        products.put(product("mandaue-rice", "Family rice pack", "mandaue", 1, "Pantry", 29500, 65, "5 kg", "rice"));
        products.put(product("mandaue-coffee", "Neighborhood coffee blend", "mandaue", 1, "Pantry", 16500, 40, "250 g", "coffee"));
        products.put(product("mandaue-soap", "Citrus dish soap", "mandaue", 2, "Home", 7900, 52, "500 ml", "soap"));
        products.put(product("mandaue-bag", "Market day carry bag", "mandaue", 2, "Lifestyle", 12900, 32, "1 piece", "bag"));
        products.put(product("consolacion-rice", "Local milled rice", "consolacion", 1, "Pantry", 5900, 100, "1 kg", "rice"));
        products.put(product("consolacion-coffee", "Morning ground coffee", "consolacion", 1, "Pantry", 15500, 44, "250 g", "coffee"));
        products.put(product("consolacion-soap", "Refill hand wash", "consolacion", 2, "Home", 8500, 48, "500 ml", "soap"));
        products.put(product("consolacion-bag", "Reusable grocery tote", "consolacion", 2, "Lifestyle", 14900, 30, "1 piece", "bag"));
        state.put("products", products);

        String[] customers = {"Bea Santos", "Carlo Reyes", "Diana Cruz", "Enzo Lim",
            "Faye Tan", "Gio Ramos", "Hana Uy", "Ivan Flores"};
        for (int location = 0; location < 3; location++) {
            JSONObject locationValue = locations.getJSONObject(location);
            for (int order = 0; order < 8; order++) {
                int base = location * 4;
                // Each sample pairs a product of seller 1 with one of seller 2, alternating
                // between each seller's two products, and takes one unit of stock from each.
                JSONObject first = products.getJSONObject(base + order % 2);
                JSONObject second = products.getJSONObject(base + 2 + order % 2);
                JSONArray items = new JSONArray().put(line(first, 1)).put(line(second, 1));
                first.put("stock", first.getInt("stock") - 1);
                second.put("stock", second.getInt("stock") - 1);
                // The sequence starts at 1000, so sample ids run from SM-01001 to SM-01024.
                state.put("orderSequence", state.getInt("orderSequence") + 1);
                JSONObject sample = makeOrder(String.format(Locale.US, "SM-%05d", state.getInt("orderSequence")),
                    locationValue, items, "demo", customers[order], "Sample address · "
                    + locationValue.getString("name"), "09170000000");
                state.getJSONArray("orders").put(sample);
                JSONObject target = new JSONObject().put("orderId", sample.getString("id"));
                // Orders after the first get both sellers marked ready, which moves them to ready;
                // order 0 stays placed.
                if (order > 0) {
                    advanceSeller(state, new JSONObject().put("orderId", sample.getString("id"))
                        .put("sellerId", first.getString("sellerId")));
                    advanceSeller(state, new JSONObject().put("orderId", sample.getString("id"))
                        .put("sellerId", second.getString("sellerId")));
                }
                // Further stages by index: 2 reaches received, 3 packed, 4 dispatched, and 5 to 7
                // delivered; index 6 then has COD at the sorting center and index 7 at the
                // company, making it payout eligible.
                for (int step = 1; step < Math.min(order, 5); step++) advance(state, target);
                if (order >= 6) remit(state, target, "rider", "sorting");
                // Sample orders carry no referralSnapshot, so this remittance accrues no
                // commissions.
                if (order >= 7) remit(state, target, "sorting", "company");
                sample.put("seeded", true);
            }
        }
        return state;
    }

    /**
     * Builds an active product whose sellerId follows the seller-<location>-<number> pattern.
     */
    private static JSONObject product(String id, String name, String locationId, int sellerNumber,
                                      String category, long price, int stock, String unit,
                                      String art) throws JSONException {
        return new JSONObject().put("id", id).put("name", name)
            .put("sellerId", "seller-" + locationId + "-" + sellerNumber)
            .put("locationId", locationId).put("category", category).put("price", price)
            .put("stock", stock).put("unit", unit).put("art", art).put("active", true);
    }
}
