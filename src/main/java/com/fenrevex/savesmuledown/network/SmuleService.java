/*
 * Declares three GET calls whose paths are relative to the client's base URL and whose map entries
 * become query parameters.
 */
package com.fenrevex.savesmuledown.network;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface SmuleService {
    /**
     * encoded = true sends values as given, so offset "20" for user "abc" requests
     * abc/favorites/json?offset=20.
     */
    @GET("{userName}/favorites/json")
    retrofit2.Call<ResponseBody> getFavorites(@Path("userName") String userName, @QueryMap(encoded = true) Map<String, String> headers);

    @GET("{userName}/performances/json")
    retrofit2.Call<ResponseBody> getPerformances(@Path("userName") String userName,@QueryMap(encoded = true) Map<String, String> headers);

    @GET("p/{key}/list_duets")
    retrofit2.Call<ResponseBody> getDuets(@Path("key") String key,@QueryMap(encoded = true) Map<String, String> headers);
}
