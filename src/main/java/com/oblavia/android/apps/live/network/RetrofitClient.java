/*
 * Builds one process-wide Retrofit instance at class load, using an OkHttp client that runs
 * AuthInterceptor and a default Gson converter, and hands it out through getRetrofit.
 */
package com.oblavia.android.apps.live.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitClient {
    public static final RetrofitClient instance = new RetrofitClient();
    /**
     * Static fields initialize in textual order, so instance already exists when createRetrofit is
     * called here; placing this line above instance would make the call fail with
     * NullPointerException.
     */
    private static final Retrofit retrofit = instance.createRetrofit();

    private RetrofitClient() {
    }

    public final Retrofit getRetrofit() {
        return retrofit;
    }

    private final Gson createGson() {
        Gson gson = new GsonBuilder().create();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(gson, "GsonBuilder().create()");
        return gson;
    }

    private final OkHttpClient createOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Every request made through this Retrofit instance passes through AuthInterceptor before
        // it is sent.
        builder.addInterceptor(AuthInterceptor.instance);
        return builder.build();
    }

    private final Retrofit createRetrofit() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(createOkHttpClient());
        // Retrofit requires the base URL to end in a slash; relative paths in service interfaces
        // resolve against it.
        builder.baseUrl("https://graph.service.example/");
        builder.addConverterFactory(GsonConverterFactory.create(createGson()));
        Retrofit retrofit2 = builder.build();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(retrofit2, "Retrofit.Builder()\n     \u2026()))\n            .build()");
        return retrofit2;
    }
}
