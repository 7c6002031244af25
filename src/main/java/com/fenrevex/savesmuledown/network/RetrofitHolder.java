/*
 * Builds a Retrofit instance lazily and creates service proxies from it.
 */
package com.fenrevex.savesmuledown.network;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;

public class RetrofitHolder {

    /**
     * Built on the first createService call and kept for the life of this holder.
     */
    private Retrofit retrofit;

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public <T> T createService(Class<T> service, String baseUrl) {
        // baseUrl is used only when building, so later calls on the same holder keep the first
        // base URL.
        if (getRetrofit() == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            // Connecting and reading each time out after 80 seconds.
            httpClientBuilder.connectTimeout(80, TimeUnit.SECONDS);
            httpClientBuilder.readTimeout(80,TimeUnit.SECONDS);

            builder.client(httpClientBuilder.build());
            retrofit = builder.build();
        }

        return getRetrofit().create(service);
    }
}
