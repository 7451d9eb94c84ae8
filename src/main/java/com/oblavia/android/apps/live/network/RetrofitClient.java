package com.oblavia.android.apps.live.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import m.c0;

import o.u;

public final class RetrofitClient {
    public static final RetrofitClient instance = new RetrofitClient();
    /**
     * Must stay declared after instance. Static fields initialize in textual order, and this one
     * calls createRetrofit on instance.
     */
    private static final u retrofit = instance.createRetrofit();

    private RetrofitClient() {
    }

    public final u getRetrofit() {
        return retrofit;
    }

    private final Gson createGson() {
        Gson gson = new GsonBuilder().create();
        l.y.c.h.d(gson, "GsonBuilder().create()");
        return gson;
    }

    private final c0 createOkHttpClient() {
        c0.a builder = new c0.a();
        // Every request sent through this shared client passes through AuthInterceptor.
        builder.a(AuthInterceptor.instance);
        return builder.b();
    }

    private final u createRetrofit() {
        u.b builder = new u.b();
        builder.f(createOkHttpClient());
        builder.b("https://graph.service.example/");
        builder.a(o.z.a.a.f(createGson()));
        u retrofit2 = builder.d();
        l.y.c.h.d(retrofit2, "Retrofit.Builder()\n     \u2026()))\n            .build()");
        return retrofit2;
    }
}
