package com.fenrevex.savesmuledown.utils;

public final class AppConfig {
    // The texts a pasted link is checked for.
    public static String smuleUrl = "smule.com";
    public static String linkUrl = "https://link.smule.com";
    /** The site's address; a run may point it at a local stand-in server. */
    public static String smuleWebUrl = "https://www.smule.com";

    public static final String languageKey = "language";

    // The four parts of the sheet service's key, joined in this order. The real key is not known.
    public static final String apiKeyA = "sheet-";
    public static final String apiKeyB = "key-";
    public static final String apiKeyC = "not-";
    public static final String apiKeyD = "set";

    public static String developerUrl() {
        return "https://play.google.com/store/apps/developer?id=Fenrevex";
    }
}
