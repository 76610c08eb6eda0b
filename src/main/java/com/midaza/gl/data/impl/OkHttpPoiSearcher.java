/*
 * Searches points of interest in a building by POSTing a JSON body with the building id and
 * keyword, then turns the returned JSON array into Feature objects. Requests run on the shared
 * OkHttp client, every outcome is posted to the main thread, and calls in flight are tracked so
 * cancel can stop them and drop queued results. Any non-200 reply, missing or empty body, or
 * failure to read the array reaches the caller as serviceBodyNull.
 */
package com.midaza.gl.data.impl;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.midaza.gl.MapEngine;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IPoiSearcher;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.model.Feature;
import com.midaza.gl.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class OkHttpPoiSearcher implements IPoiSearcher {

    private OkHttpClient client;
    private List<Call> calls = new CopyOnWriteArrayList<>();
    private Handler mainHandler;

    public OkHttpPoiSearcher() {
        this.client		= HttpClientFactory.getClient();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void searchPoi(String bdId, String keyword, final CallBack<List<Feature>> callback) {
        // values are quoted as JSON strings so that quotes or backslashes in them cannot break the body
        String params = "{\"bdId\":%s,\"keyword\":%s}";
        // For bdId b1 and keyword cafe the body is {"bdId":"b1","keyword":"cafe"}.
        String json = String.format(params, JSONObject.quote(bdId), JSONObject.quote(keyword));
        Request request = RequestFactory.buildPostRequest("https://search.mapservice.example/poi", RequestFactory.buildJsonBody(json));

        final Call call = client.newCall(request);
        calls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
            	calls.remove(call);
            	System.out.println(1);
            	mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						callback.onFailure(e);
					}
				});
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                calls.remove(call);
                try {
                    // Only a 200 with a body is parsed; any other reply is closed and thrown into
                    // the catch below, so every failure on this path is reported as
                    // serviceBodyNull and the underlying exception is not passed on.
                    if (200 == response.code() && null != response.body()) {
                        String body = response.body().string();

                        if (StringUtils.isEmpty(body)) {
                            throw DataException.serviceBodyNull();
                        }

                        final List<Feature> features = parseFeatures(body);
                        mainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								callback.onResponse(features);
							}
						});

                    } else {
                    	response.close();
                    	throw DataException.serviceBodyNull();
                    }
                } catch (Exception e) {
                	mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							callback.onFailure(DataException.serviceBodyNull());
						}
					});
                }
            }
        });
    }

    /**
     * Drops queued main-thread results first, then cancels the tracked calls that are not yet
     * cancelled; entries leave the list as each call's own callback runs.
     */
    @Override
    public void cancel() {
    	mainHandler.removeCallbacksAndMessages(null);
        for (Call call : calls) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * An empty string throws before parsing, and a body that is not a JSON array, or an element
     * that is not an object, fails the whole parse. An object that parseFeature rejects is
     * skipped, so a partly bad reply still yields the good features in their order.
     */
    private List<Feature> parseFeatures(String json) throws Exception {
        if (StringUtils.isEmpty(json)) {
            throw new NullPointerException("json is null .");
        }

        List<Feature> features = new ArrayList<>();

        JSONArray features_json = new JSONArray(json);
        for (int i = 0; i < features_json.length(); i++) {
            JSONObject json_feature = features_json.getJSONObject(i);

            try {
                Feature feature = parseFeature(json_feature);
                features.add(feature);
            } catch (Exception ex) {
                continue;
            }
        }

        return features;
    }

    /**
     * Walks every key as matched by isSameString: shape is read as GeoJSON into the geometry,
     * categoryId is kept only as the property categoryid, and featureId becomes the id. Every
     * other key is copied unchanged, and flId is also stored under planar_graph, so
     * {"flId":"f2","name":"A"} gives properties planar_graph=f2, flId=f2, name=A.
     */
    private Feature parseFeature(JSONObject json) throws Exception {

        Feature feature = new Feature();

        Iterator<String> keys = json.keys();
        HashMap<String, Object> properties = new HashMap<>();

        while(keys.hasNext()) {
            String key = keys.next();

            if (StringUtils.isSameString("shape", key)) {
                String shape = json.getString(key);
                feature.setGeometry(MapEngine.GEO_JSON_READER.read(shape));
                continue;
            }

            if (StringUtils.isSameString("categoryId", key)) {
                properties.put("categoryid", json.getString(key));
                continue;
            }

            if (StringUtils.isSameString("featureId", key)) {
                feature.setId(json.getString(key));
                continue;
            }

            if (StringUtils.isSameString("flId", key)) {
                properties.put("planar_graph", json.getString(key));
            }

            properties.put(key, json.get(key));
        }

        feature.setProperties(properties);

        return feature;
    }

}
