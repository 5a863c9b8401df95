/*
 * Hands out one shared Retrofit client for KTV_Interface. It is built over OkHttp with
 * Common.TIMEOUT, in milliseconds, as both connect and read timeout, with Gson for bodies and
 * RxJava call adapters. The client is cached together with the URL it was built for, and is
 * rebuilt when BASE_URL has been reassigned since.
 */
package io.tm.k.stream.network;

import io.tm.k.stream.common.Common;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the data API client. BASE_URL is a setting, like Common.PLAYSTORE_URL; it must end with
 * "/" because the paths in KTV_Interface are relative.
 */
public class KTV_RestfulAdapter {
    public static String BASE_URL = "http://127.0.0.1:8080/";

    private static KTV_Interface service;
    private static String serviceUrl;

    public static synchronized KTV_Interface getInterface() {
        // synchronized keeps two threads from building clients at once. Comparing against
        // serviceUrl means a new BASE_URL takes effect on the next call; clients handed out
        // earlier keep the old URL.
        if (service == null || !BASE_URL.equals(serviceUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(Common.TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(Common.TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();
            service = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(KTV_Interface.class);
            serviceUrl = BASE_URL;
        }
        return service;
    }
}
