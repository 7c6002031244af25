package com.fenrevex.savesmuledown.sheets;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The values of the more-apps sheet: rows of link, name and icon.
 */
public interface SheetsApi {
    @GET("v4/spreadsheets/moreApps/values/A:C")
    Call<JsonObject> getValues(@Query("key") String key);
}
