/*
 * Connects one app role to a remote HTTPS JSON service, caching a snapshot of business records and
 * a bearer-token session kept in AuthVault. Background callers use refresh, execute or uploadJpeg,
 * all of which go through request and open; accepted responses replace the cached snapshot, and
 * responses carrying a token replace the credentials. snapshot hands out a copy of the cache with
 * loading, error and sync-time fields added. A 401 on an authenticated call, a logout or a failed
 * logout clears the session and resets the cache to the empty shape. Network methods refuse to run
 * on the main looper.
 */
package com.garveza.mall;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteMallRepository implements MallRepository {

    /**
     * Unchecked, so it reaches callers through the same rethrow paths as other runtime errors, and
     * it can be caught as IllegalArgumentException; status is the HTTP status and code is the
     * server's error code.
     */
    public static final class ApiException extends IllegalArgumentException {
        public final int status;
        public final String code;

        ApiException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes, the most a JSON response body may hold before read
     * rejects it.
     */
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;

    private static RemoteMallRepository instance;

    /**
     * Lazy singleton: the first call fixes the base URL and the "shopping" role, and later calls
     * ignore their context; the application context is kept rather than the caller's.
     */
    public static synchronized RemoteMallRepository get(Context context) {
        if (instance == null) {
            String url = "https://www.shop.example/api/v1";
            instance = new RemoteMallRepository(context.getApplicationContext(), url, "shopping");
        }
        return instance;
    }

    private final String base;
    private final String role;
    /**
     * Tasks submitted here run one at a time, in submission order, on a single background thread.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final AtomicBoolean mutationBusy = new AtomicBoolean();
    private final AuthVault vault;

    /**
     * Holds token, expiresAt in epoch seconds, and role; it is replaced as a whole and never
     * changed in place, so other threads always read a complete object.
     */
    private volatile JSONObject credentials;
    private volatile JSONObject cached = empty();
    private volatile boolean loading;
    private volatile String lastError = "";
    private volatile long lastSync;

    RemoteMallRepository(Context context, String baseUrl, String role) {
        // Strips trailing slashes so that base + "/" + path has one separator, e.g. ".../v1//"
        // becomes ".../v1".
        this.base = baseUrl.replaceAll("/+$", "");
        this.role = role;
        this.vault = new AuthVault(context);
        credentials = vault.read();
        // Stored credentials from another role are dropped; optString gives "" for a missing role,
        // so credentials with no role are dropped too.
        if (!role.equals(credentials.optString("role"))) credentials = new JSONObject();
    }

    public String baseUrl() { return base; }
    /**
     * expiresAt is compared in seconds; a missing or zero expiry, or an empty token, counts as no
     * session.
     */
    public boolean hasSession() { return !credentials.optString("token").isEmpty() && credentials.optLong("expiresAt") > System.currentTimeMillis() / 1000; }
    public String token() { return hasSession() ? credentials.optString("token") : ""; }
    public boolean busy() { return mutationBusy.get(); }
    public boolean loading() { return loading; }
    /**
     * Lets callers show loading before a worker task starts; refresh also sets it and clears it in
     * its finally block.
     */
    public void setLoading(boolean value) { loading = value; }
    public String error() { return lastError; }

    @Override
    public JSONObject snapshot() {
        // Callers get a copy, so changing the result never touches the cache; the status keys are
        // written onto that copy on each call.
        JSONObject value = copy(cached);
        try {
            value.put("demoOnly", false).put("appRole", role).put("loading", loading)
                    .put("connectionError", lastError).put("lastSyncedAt", lastSync);
        } catch (Exception ignored) { }
        return value;
    }

    public void refresh() {
        requireWorker();
        loading = true;
        try {
            // Without a live session the public shopping snapshot is requested, whatever the role.
            String scope = hasSession() ? role : "shopping";
            JSONObject response = request("GET", "snapshot?role=" + scope, null, "application/json", true).getJSONObject("result");
            acceptSnapshot(response);
            lastError = "";
        } catch (Exception error) {
            // The message is kept so snapshot can report it, then rethrown; checked exceptions are
            // wrapped in IllegalStateException.
            lastError = message(error);
            throw error instanceof RuntimeException ? (RuntimeException) error : new IllegalStateException(lastError);
        } finally {
            loading = false;
        }
    }

    @Override
    public JSONObject execute(String command, JSONObject args) {
        requireWorker();
        // Rejected locally, before any network call.
        if ("resetDemo".equals(command)) throw new IllegalArgumentException("Live business records cannot be reset from the app.");
        try {
            JSONObject payload = new JSONObject().put("command", command).put("role", role);
            payload.put("args", args == null ? new JSONObject() : args);
            // login and register go out without an Authorization header even when a token is held.
            boolean authenticated = !"login".equals(command) && !"register".equals(command);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            JSONObject response = request("POST", "command", body, "application/json", authenticated);
            String warning = "";
            // A token in the response replaces the session; if the vault cannot save it, the
            // session lives only in memory, and the warning becomes lastError only when the
            // response also carries a snapshot.
            if (response.has("token")) {
                credentials = new JSONObject().put("token", response.getString("token"))
                        .put("expiresAt", response.getLong("expiresAt")).put("role", role);
                try {
                    vault.save(credentials);
                } catch (Exception storageError) {
                    warning = "Signed in for this visit. Secure storage is unavailable; sign in again after closing the app.";
                }
            }
            if ("logout".equals(command)) {
                clearSession();
                // Reloads the public snapshot right after clearing the session; if this refresh
                // fails, its error stays in lastError and the server's logout result is returned.
                try { refresh(); } catch (RuntimeException refreshFailed) { }
            } else if (response.optJSONObject("snapshot") != null) {
                acceptSnapshot(response.getJSONObject("snapshot"));
                // An empty warning here also clears any earlier error.
                lastError = warning;
            }
            JSONObject result = response.optJSONObject("result");
            return result == null ? new JSONObject() : result;
        } catch (Exception error) {
            // A failed logout still ends the local session and reports that the server did not
            // confirm revocation.
            if ("logout".equals(command)) {
                clearSession();
                return Ui.obj("loggedOut", true, "serverRevoked", false);
            }
            throw error instanceof RuntimeException ? (RuntimeException) error : new IllegalStateException(message(error));
        }
    }

    public JSONObject uploadJpeg(byte[] image) {
        requireWorker();
        if (!"seller".equals(role)) throw new IllegalArgumentException("Product photo upload belongs to Seller.");
        // Empty images and images over 2,097,152 bytes are refused before any upload.
        if (image == null || image.length == 0 || image.length > 2 * 1024 * 1024) {
            throw new IllegalArgumentException("Choose a photo smaller than 2 MB after resizing.");
        }
        try {
            JSONObject response = request("POST", "media?role=seller", image, "image/jpeg", true);
            return response.getJSONObject("result");
        } catch (Exception error) {
            throw error instanceof RuntimeException ? (RuntimeException) error : new IllegalStateException(message(error));
        }
    }

    public byte[] imageBytes(String relativePath) {
        try {
            URL apiBase = new URL(base + "/");
            // A relative path resolves against base + "/", so with base path "/api/v1" the
            // required prefix is "/api/v1/media/"; "media/a.jpg" passes, while "../x" or an
            // absolute URL to another host fails. An explicit default port differs from the
            // implicit -1 and is also refused.
            URL resource = new URL(apiBase, relativePath);
            // Only photos under the service's own media path may be fetched.
            if (!resource.getProtocol().equals(apiBase.getProtocol()) ||
                    !resource.getHost().equals(apiBase.getHost()) ||
                    resource.getPort() != apiBase.getPort() ||
                    !resource.getPath().startsWith(apiBase.getPath() + "media/")) {
                throw new IllegalArgumentException("Invalid product photo address.");
            }
            // Sends the bearer token when a session exists.
            HttpURLConnection connection = open(resource, "GET", true);
            try {
                if (connection.getResponseCode() != 200) throw new IllegalStateException("Photo unavailable.");
                String type = connection.getContentType();
                if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/jpeg")) {
                    throw new IllegalStateException("Invalid photo format.");
                }
                return read(connection.getInputStream(), 2 * 1024 * 1024);
            } finally {
                connection.disconnect();
            }
        } catch (Exception error) {
            // Every failure here, including the invalid-address rejection above, reaches the
            // caller with the same message.
            throw new IllegalStateException("Photo unavailable.");
        }
    }

    private JSONObject request(
            String method,
            String path,
            byte[] body,
            String contentType,
            boolean authenticated
    ) throws Exception {
        HttpURLConnection connection = open(new URL(base + "/" + path), method, authenticated);
        try {
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Fixed-length streaming sends a Content-Length header and writes the body without
                // buffering it all in the connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            // open turns off redirect following, so any 3xx status is reported as an error.
            if (status >= 300 && status < 400) {
                throw new IllegalStateException("The service address changed. Please update the app.");
            }
            // For statuses of 400 and up the body is in the error stream, because getInputStream
            // throws for them.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) throw new IllegalStateException("The service could not respond. Try again.");
            JSONObject response;
            try { response = new JSONObject(new String(read(input, MAX_RESPONSE_BYTES), StandardCharsets.UTF_8)); }
            catch (Exception malformed) { throw new IllegalStateException("The service returned an unreadable response. Please try again."); }
            // A 2xx body whose "ok" is missing or false also counts as failure.
            if (status >= 400 || !response.optBoolean("ok")) {
                // The session is cleared only for calls that could have sent the token.
                if (status == 401 && authenticated) clearSession();
                JSONObject error = response.optJSONObject("error");
                String serverMessage = error == null ? "The request could not be completed." : error.optString("message", "Please try again.");
                if (status == 429) {
                    String retryAfter = connection.getHeaderField("Retry-After");
                    // Only a one-to-six-digit seconds value is used; "30" appends " Try again in
                    // 30 seconds.", and the HTTP-date form is ignored.
                    if (retryAfter != null && retryAfter.matches("[0-9]{1,6}")) {
                        serverMessage = serverMessage + " Try again in " + retryAfter + " seconds.";
                    }
                }
                // Without an error object the code is "request_failed"; an error object without a
                // code gives "".
                throw new ApiException(status, error == null ? "request_failed" : error.optString("code"), serverMessage);
            }
            return response;
        } catch (SocketTimeoutException error) {
            throw new IllegalStateException("The connection timed out. Check your connection and try again.");
        } catch (IOException error) {
            throw new IllegalStateException("Cannot reach Symvita Mall. Check your internet connection and try again.");
        } finally {
            // Runs only after the body has been fully read or an exception has been thrown.
            connection.disconnect();
        }
    }

    private HttpURLConnection open(URL url, String method, boolean authenticated) throws Exception {
        // Any non-https URL is refused before a connection opens.
        if (!"https".equals(url.getProtocol())) throw new IllegalStateException("A secure service connection is required.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        // 15 s to connect and 20 s for each blocking read, not for the whole response.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "GarveZa/0.25.0 (" + role + ")");
        // token() is empty once the session expires, so expired tokens are never sent.
        if (authenticated && !token().isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token());
        return connection;
    }

    private void acceptSnapshot(JSONObject snapshot) {
        // Stores a copy so later changes to the response object cannot reach the cache.
        cached = copy(snapshot);
        lastSync = System.currentTimeMillis();
    }

    private void clearSession() {
        credentials = new JSONObject();
        vault.clear();
        cached = empty();
        lastError = "";
    }

    /**
     * The shape callers see before any sync or after sign-out: session and referrals null, carts
     * an empty object, and each listed collection an empty array.
     */
    private static JSONObject empty() {
        try {
            JSONObject value = new JSONObject()
                    .put("demoOnly", false).put("session", JSONObject.NULL).put("referrals", JSONObject.NULL)
                    .put("carts", new JSONObject());
            for (String key : new String[]{"locations", "products", "sellers", "riders", "centers",
                    "orders", "referralLedger", "accessRequests", "accounts"}) {
                value.put(key, new JSONArray());
            }
            return value;
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Reads the whole stream, up to {@code maximum} bytes, and closes it. */
    static byte[] read(InputStream input, int maximum) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) != -1) {
                // Checked before writing, so exactly maximum bytes is allowed: with a maximum of
                // 2,097,152, a 2,097,152-byte body passes and one more byte fails.
                if (output.size() + read > maximum) throw new IllegalStateException("The service response is too large.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static JSONObject copy(JSONObject value) {
        // A serialize-and-parse round trip, so nested objects and arrays are fully copied.
        try { return new JSONObject(value.toString()); }
        catch (Exception error) { throw new IllegalStateException("Cannot read the current account state."); }
    }

    private static void requireWorker() {
        // Threads with no looper get null here and pass; only the main thread is refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Network actions must run in the background.");
        }
    }

    private static String message(Exception error) {
        // Exceptions with a null message get a generic retry prompt.
        return error.getMessage() == null ? "Please try again." : error.getMessage();
    }
}
