package com.cyverel.utils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Decides whether a captured network / console line looks like an
 * intercepted or injected resource load.
 *
 * <h2>Why this isn't a simple "contains eum"</h2>
 * A naive check would false-positive on ordinary paths like
 * {@code /museum-collection}. The patterns here are all anchored to the URL
 * <em>authority</em> (the part after the {@code ://}):
 * <ul>
 *   <li>is there a label-bounded {@code eum} hostname component
 *       ({@code eum.akamai.net}, {@code a.eum.x.com}, {@code eum-rum.x.net}),
 *       rather than {@code eum}/{@code museum} living inside an unrelated word; or</li>
 *   <li>is there an underscore in the host (the userinfo part is exempt);
 *       or</li>
 *   <li>is the host a bare IPv4 literal ({@code http://203.0.113.5/…}),
 *       unless the line mentions loopback; or</li>
 *   <li>does the line mention a {@code results.txt} resource, or an
 *       {@code akamai} / {@code akstat} / {@code akam.net} hostname.</li>
 * </ul>
 *
 * Side-effect-free — see {@link NetworkInterferenceDetectorTests} for
 * example inputs.
 */
public final class NetworkInterferenceDetector {

    private NetworkInterferenceDetector() {
        // Static utility — not meant to be instantiated.
    }

    // ---------------------------------------------------------------------
    // URL authority pattern pieces
    // ---------------------------------------------------------------------

    /** Optional {@code user:pass@} userinfo segment. */
    private static final String USERINFO = "(?:[^/?#\\s]*@)?";

    /** A character that can appear in a URL authority (including userinfo). */
    private static final String AUTHORITY = "[^/?#\\s]";

    /** A character that can appear in the host[:port] part (no {@code @}). */
    private static final String HOST = "[^/?#@\\s]";

    // ---------------------------------------------------------------------
    // Detection patterns
    // ---------------------------------------------------------------------

    /**
     * An underscore in the host part of the authority — <em>except</em> in
     * the userinfo segment, so a credentialed URL like
     * {@code https://user_name@example.com/x} does not match.
     */
    private static final Pattern UNDERSCORE_AUTHORITY = Pattern.compile(
            "https?://" + USERINFO + HOST + "*_" + HOST + "*" + "(?![^/?#\\s]*@)");

    /**
     * {@code eum} as a full dot- or dash-separated hostname label
     * ({@code eum.akamai.net}, {@code x.eum.y.com}, {@code eum-rum.z.net}),
     * optionally spanning a leading sub-label. A mere substring ("museum",
     * {@code /eum-rum-docs} in the <em>path</em> rather than the host)
     * does <em>not</em> match.
     */
    private static final Pattern EUM_AUTHORITY = Pattern.compile(
            "https?://(?:" + AUTHORITY + "*[.-])?eum[.-]");

    /**
     * A bare IPv4-literal host, optionally after userinfo; the trailing
     * {@code (?![\d.])} keeps e.g. {@code 203.0.113.5.example.com}
     * (a numeric-looking hostname) from matching.
     */
    private static final Pattern IP_AUTHORITY = Pattern.compile(
            "https?://" + "(?:[^/@\\s]*@)?\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(?![\\d.])");

    /**
     * Returns {@code true} if {@code text} (a URL, a console line, a load
     * error message — whatever) matches any known shape of intercepted
     * traffic. Case-insensitive. {@code null}/empty → {@code false}.
     */
    public static boolean looksLikeInterceptedResource(String text) {
        if (text == null || text.isEmpty()) return false;
        // The patterns and literals are all lowercase, so one lowercasing makes the whole check
        // case-insensitive. Locale.ROOT keeps the result independent of the default locale.
        String s = text.toLowerCase(Locale.ROOT);

        // These substring checks look at the whole line, not just the URL authority.
        if (s.contains("results.txt")) return true;
        if (s.contains("akamai") || s.contains("akstat") || s.contains("akam.net")) return true;
        // The lookahead rejects a match when an '@' still follows in the authority, which means
        // the underscore sat in the userinfo.
        if (UNDERSCORE_AUTHORITY.matcher(s).find()) return true;
        // eum must come straight after "//" or after a '.' or '-', so "museum.example.com" does
        // not match.
        if (EUM_AUTHORITY.matcher(s).find()) return true;

        // Lines mentioning loopback are never flagged by the IP-literal check.
        if (s.contains("127.0.0.1") || s.contains("//localhost")) return false;
        if (IP_AUTHORITY.matcher(s).find()) return true;

        return false;
    }

}
