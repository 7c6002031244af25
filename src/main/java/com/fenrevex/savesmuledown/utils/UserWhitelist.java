package com.fenrevex.savesmuledown.utils;

import android.content.Context;

import com.fenrevex.savesmuledown.R;

import java.util.Arrays;

/**
 * Names whose recordings the app refuses to fetch.
 */
public final class UserWhitelist {
    public static boolean isWhitelisted(Context context, String text) {
        return Arrays.asList(context.getResources().getStringArray(R.array.whitelist)).contains(text);
    }
}
