package com.cyverel.utils;

import java.util.regex.Pattern;

/**
 * Utility to redact personally identifiable or environment-specific
 * information from diagnostic text.
 *
 * What gets redacted:
 *   - Home directory paths (Windows {@code C:\Users\<name>}, macOS
 *     {@code /Users/<name>}, Linux {@code /home/<name>}) — replaced
 *     with {@code <user>}.
 *   - Email addresses (best-effort regex; matches the common shape,
 *     not RFC-complete) — replaced with {@code <email>}.
 *   - JWT tokens — replaced with {@code <jwt>}.
 *   - Bearer tokens — replaced with {@code Bearer <token>}.
 *
 * What is *not* redacted:
 *   - Filenames and file paths outside the user home (project
 *     locations, custom save/load directories).
 *   - Hostnames or IP addresses.
 *   - Session-shaped cookie values other than JWTs.
 */
public final class Scrubber {

    private Scrubber() { /* utility class */ }

    // Windows: "C:\Users\<name>\..." or "C:/Users/<name>/..."
    private static final Pattern WIN_USER_HOME =
            Pattern.compile("(?i)([A-Z]:[\\\\/])Users([\\\\/])[^\\\\/\\r\\n\"'<>|:*?]+");

    // macOS: "/Users/<name>/..."
    private static final Pattern MAC_USER_HOME =
            Pattern.compile("/Users/[^/\\r\\n\"'<>|:*?]+");

    // Linux: "/home/<name>/..."
    private static final Pattern LINUX_USER_HOME =
            Pattern.compile("/home/[^/\\r\\n\"'<>|:*?]+");

    // Best-effort email match — RFC-correct emails are far messier than
    // this, but the data we're scrubbing doesn't need RFC parity.
    private static final Pattern EMAIL =
            Pattern.compile("[\\w.+-]+@[\\w-]+\\.[\\w.-]+");

    // JWT: three base64url chunks separated by dots, first chunk starts with eyJ.
    private static final Pattern JWT =
            Pattern.compile("eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

    // "Authorization: Bearer <token>" and bare "Bearer <token>" forms.
    // Stripped wholesale because the token after "Bearer " may not match
    // JWT shape.
    private static final Pattern BEARER =
            Pattern.compile("(?i)bearer\\s+[A-Za-z0-9._\\-+/=]+");

    /**
     * Apply all redactions to {@code input} and return the sanitized text.
     * Null or empty input is returned unchanged.
     */
    public static String scrub(String input) {
        // Each pattern is applied once, left to right, in the order below. Later passes see the
        // output of earlier ones.
        if (input == null || input.isEmpty()) return input;

        String s = input;

        // The replacement must be quoted: the captured separators may be
        // backslashes, which appendReplacement treats as escape sequences.
        // Windows path: keep drive and separators, swap the username token only.
        s = WIN_USER_HOME.matcher(s).replaceAll(mr ->
                java.util.regex.Matcher.quoteReplacement(mr.group(1) + "Users" + mr.group(2) + "<user>"));
        // Runs after the Windows pass, which has already replaced the name after "Users\" or
        // "Users/", so a rewritten Windows path is matched again here and only resolves back to
        // the same "<user>" text.
        s = MAC_USER_HOME.matcher(s).replaceAll("/Users/<user>");
        s = LINUX_USER_HOME.matcher(s).replaceAll("/home/<user>");
        // Runs after the path passes and before JWT and Bearer. A dotted token never contains '@',
        // so the email pattern cannot consume part of a JWT.
        s = EMAIL.matcher(s).replaceAll("<email>");
        // Must run before BEARER: a "Bearer eyJ..." header first becomes "Bearer <jwt>", and the
        // Bearer pass then turns that into "Bearer <token>", because '<' stops its character class
        // after zero token characters.
        s = JWT.matcher(s).replaceAll("<jwt>");
        // The replacement always writes "Bearer" with that casing, so "bearer" or "BEARER" in the
        // input comes out normalized.
        s = BEARER.matcher(s).replaceAll("Bearer <token>");

        return s;
    }

    // URL query parameters whose values get redacted. Matches both
    // ?param= and &param= forms, any casing, value runs until '&', '#',
    // or whitespace.
    private static final Pattern URL_SECRET_PARAM =
            Pattern.compile(
                    "(?i)([?&](?:token|prefill_email|email|password|secret|access_token|auth_token|api_key)=)" +
                            "[^&#\\s]*");

    /**
     * Strip known-sensitive query parameters from a URL string. Runs
     * independently of {@link #scrub} — can be called on URLs specifically,
     * or on whole blobs that happen to contain URLs.
     *
     * Preserves the parameter name; replaces its value with {@code <redacted>}.
     * Leaves unrelated parameters untouched.
     */
    public static String redactUrlSecrets(String input) {
        if (input == null || input.isEmpty()) return input;
        // "$1" re-inserts the "?name=" or "&name=" prefix captured by group 1. An empty value such
        // as "?token=&x=1" still matches and becomes "?token=<redacted>&x=1".
        return URL_SECRET_PARAM.matcher(input).replaceAll("$1<redacted>");
    }
}
