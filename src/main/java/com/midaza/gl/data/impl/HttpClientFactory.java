/*
 * Holds one OkHttp client for the process, built on the first getClient call with 10-second
 * connect and read timeouts and a 30 MiB HTTP cache (1024 * 1024 * 30 bytes) in a nagrandCache
 * folder under external storage.
 */
package com.midaza.gl.data.impl;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class HttpClientFactory {

    private OkHttpClient client;

    private static final String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nagrandCache";

    private HttpClientFactory() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Cache cache = new Cache(new File(CACHE_DIR), 1024 * 1024 * 30);
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .cache(cache);
        client = builder.build();
    }

    private static HttpClientFactory getInstance() {
        return Holder.instance;
    }

    /**
     * The JVM initializes this nested class once, on first access and thread-safely, so no locking
     * is needed.
     */
    private static class Holder {
        private static HttpClientFactory instance = new HttpClientFactory();
    }

    public static OkHttpClient getClient() {
    	return getInstance().client;
    }

}
