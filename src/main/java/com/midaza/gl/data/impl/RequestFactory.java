/*
 * Builds the OkHttp requests for the data classes and passes every URL through
 * MapEngine.serviceUrl. GETs send headers such as the app key and accept a cached reply up to 12
 * hours old, or up to 12 hours stale. JSON POSTs use the same rule with 5 minutes.
 */
package com.midaza.gl.data.impl;

import com.midaza.gl.MapEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

class RequestFactory {

    static Request buildGetRequestWithAppKey(String url, String appKey){
        HashMap<String, String> headers = new HashMap<>();
        headers.put("APPKEY", appKey);
        return buildGetRequest(url, headers);
    }

    static Request buildGetRequest(String url, HashMap<String, String> headers) {
        CacheControl.Builder builder = new CacheControl.Builder();
        builder.maxAge( 12, TimeUnit.HOURS );
        builder.maxStale( 12, TimeUnit.HOURS );
        CacheControl cacheControl = builder.build();
        Request.Builder requestBuilder = new Request.Builder().get().url(MapEngine.serviceUrl(url)).cacheControl(cacheControl);
        // A null or empty map adds no headers; addHeader appends, so each map entry gives exactly
        // one header line.
        if (null != headers && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return requestBuilder.build();
    }

    static Request buildPostRequest(String url, RequestBody body) {
        CacheControl.Builder builder = new CacheControl.Builder();
        builder.maxAge( 5, TimeUnit.MINUTES );
        builder.maxStale( 5, TimeUnit.MINUTES );
        CacheControl cacheControl = builder.build();
        return new Request.Builder()
                .post(body)
                .url(MapEngine.serviceUrl(url))
                .cacheControl(cacheControl)
                .build();
    }

    static RequestBody buildJsonBody(String json) {
        // The media type names no charset, so OkHttp encodes the string as UTF-8 and adds that
        // charset to the content type.
        return RequestBody.create(MediaType.parse("application/json"), json);
    }
}
