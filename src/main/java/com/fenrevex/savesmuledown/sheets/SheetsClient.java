package com.fenrevex.savesmuledown.sheets;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class SheetsClient {
    /** The sheet service's address; a run may point it at a local stand-in server. */
    public static String baseUrl = "https://sheets.googleapis.com/";

    public static Retrofit getService() {
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build();
    }
}
