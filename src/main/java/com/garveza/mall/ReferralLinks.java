/*
 * Validates sponsor codes and converts them to and from invite links. normalize trims a code,
 * matches it against the SV- pattern and upper-cases it, and returns an empty string on any
 * failure. build and parse both go through normalize, so every code they produce or accept has
 * that form.
 */
package com.garveza.mall;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Pattern;

/** Builds and parses invite links carrying a sponsor code. */
public final class ReferralLinks {
    /**
     * SV- in either case, then 3 to 24 letters, digits or underscores.
     */
    private static final Pattern CODE =
            Pattern.compile("[sS][vV]-[A-Za-z0-9_]{3,24}");
    private static final int MAX_LINK_LENGTH = 256;

    private ReferralLinks() {
    }

    public static String normalize(String value) {
        // Length is checked before trimming, so a valid code padded past 64 characters is
        // rejected.
        if (value == null || value.length() > 64) {
            return "";
        }
        String code = value.trim();
        return CODE.matcher(code).matches()
                ? code.toUpperCase(Locale.ROOT)
                : "";
    }

    public static Uri build(String code) {
        String sponsor = normalize(code);
        if (sponsor.isEmpty()) {
            throw new IllegalArgumentException("Enter a valid Symvita invite code.");
        }
        return new Uri.Builder()
                .scheme("https")
                .authority("www.invite-host.example")
                .path("/invite")
                .appendQueryParameter("code", sponsor)
                .build();
    }

    /**
     * Accepts only short hierarchical links with no fragment, on the https invite path or the
     * custom scheme's invite authority. Anything else yields an empty string.
     */
    public static String parse(Uri data) {
        if (data == null || data.toString().length() > MAX_LINK_LENGTH
                || !data.isHierarchical() || data.getEncodedFragment() != null) {
            return "";
        }
        try {
            String authority = data.getEncodedAuthority();
            String path = data.getEncodedPath();
            boolean https = "https".equalsIgnoreCase(data.getScheme())
                    && ("www.invite-host.example".equalsIgnoreCase(authority)
                            || "invite-host.example".equalsIgnoreCase(authority))
                    && ("/invite".equals(path) || "/invite/".equals(path));
            boolean app = "symvita".equalsIgnoreCase(data.getScheme())
                    && "invite".equalsIgnoreCase(authority)
                    && (path == null || path.isEmpty());
            if (!https && !app) {
                return "";
            }
            String query = data.getEncodedQuery();
            // The query must be a single code parameter; extra or repeated parameters are
            // rejected.
            if (query == null || !query.startsWith("code=")
                    || query.indexOf('&') >= 0) {
                return "";
            }
            return normalize(data.getQueryParameter("code"));
        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
            return "";
        }
    }
}
