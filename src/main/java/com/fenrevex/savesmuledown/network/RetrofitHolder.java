package com.fenrevex.savesmuledown.network;

import e.d0;

import h.u;

import java.util.concurrent.TimeUnit;

public class RetrofitHolder {

    private u retrofit;

    public u getRetrofit() {
        return retrofit;
    }

    public <T> T createService(Class<T> service, String baseUrl) {
        // Built only on the first call for this instance; later calls ignore baseUrl and reuse the
        // first one.
        if (getRetrofit() == null) {
            u.b_2 builder = new u.b_2();
            builder.a(baseUrl);
            builder.a(h.z.a.a.a());
            d0.b_2 httpClientBuilder = new d0.b_2();
            httpClientBuilder.a(80, TimeUnit.SECONDS);
            httpClientBuilder.b(80,TimeUnit.SECONDS);

            builder.a(httpClientBuilder.a());
            retrofit = builder.a();
        }

        return getRetrofit().a(service);
    }
}
