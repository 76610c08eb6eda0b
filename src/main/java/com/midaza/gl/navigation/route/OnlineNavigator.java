/*
 * Requests an indoor route over HTTP and turns the JSON answer into a list of PartInfo segments.
 * navigate validates the input, builds a cached GET request and enqueues it. The OkHttp callback
 * checks the status code and passes the body to parseResponse. parseResponse reads the features,
 * buildParts maps each one to a segment, and computeActions fills in the remaining distance and
 * the next manoeuvre before callbackSuccess posts the list. Failures at each step go through
 * callbackError, which posts to the main thread. destroy cancels the pending call.
 */
package com.midaza.gl.navigation.route;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.midaza.gl.MapEngine;
import com.midaza.gl.model.Feature;
import com.midaza.gl.navigation.entity.ActionState;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OnlineNavigator extends Navigator {

    /**
     * The response cache sits in a folder under the external storage root, and this path is
     * resolved once, when the class loads.
     */
    private static final String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nagrandCache";

    private OkHttpClient client = null;
    private Call call = null;

    public OnlineNavigator(String key) {
        super(key);
        tag = "OnLineRouteOperate";

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The disk cache is limited to 30 × 1024 × 1024 = 31,457,280 bytes.
        Cache cache = new Cache(new File(CACHE_DIR), 30 * 1024 * 1024);
        builder.connectTimeout(10, TimeUnit.SECONDS)
               .readTimeout(10, TimeUnit.SECONDS)
               .cache(cache);
        client = builder.build();
    }

    @Override
    public void navigate(double startX, double startY, String startFloorId,
                         double endX, double endY, String endFloorId) {
        super.navigate(startX, startY, startFloorId, endX, endY, endFloorId);
        // super.navigate has already reported any empty floor id to the callback, so this check
        // only stops the request from being sent.
        if (TextUtils.isEmpty(startFloorId) || TextUtils.isEmpty(endFloorId)) {
            return;
        }

        // Locale.CHINA makes %f print a dot decimal with six digits, for example 12.5 becomes
        // "12.500000". The floor ids are URL-encoded so that reserved characters cannot break the
        // query.
        String url = String.format(Locale.CHINA,
                "https://routeapi.example/navi?from_x=%f&from_y=%f&from_floor=%s&to_x=%f&to_y=%f&to_floor=%s",
                startX, startY, URLEncoder.encode(startFloorId), endX, endY, URLEncoder.encode(endFloorId));
        // The latest call is kept in the field so that destroy can cancel it.
        call = client.newCall(buildRequest(url));
        // Both callback methods run on an OkHttp worker thread. Results reach the listener only
        // through callbackSuccess or callbackError, which post to the main looper.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Timeouts, connection errors and cancellation all report INTERNET_ERROR. After
                // destroy the handler is null, so post drops this report.
                callbackError(NavigateException.INTERNET_ERROR);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                switch (code) {
                    case 200:
                        if (response.body() == null) {
                            callbackError(NavigateException.NO_ROUTE_ERROR);
                            return;
                        }
                        // string() reads the whole body, and parsing and segment building then run
                        // on this worker thread.
                        parseResponse(response.body().string());
                        break;
                    // Only 200 and 500 are told apart, so any other status, such as 404, reports
                    // UNKNOWN_ERROR.
                    case 500:
                        callbackError(NavigateException.SERVER_ERROR);
                        break;
                    default:
                        callbackError(NavigateException.UNKNOWN_ERROR);
                        break;
                }
                response.close();
            }
        });
    }

    /**
     * 构建在线请求
     * @param url 请求地址
     * @return {@link Request}
     */
    private Request buildRequest(String url) {
        // An identical URL is served from the disk cache if the cached answer is up to five
        // minutes old, and is accepted up to five minutes stale.
        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        cacheBuilder.maxAge(5, TimeUnit.MINUTES).maxStale(5, TimeUnit.MINUTES);
        CacheControl cacheControl = cacheBuilder.build();
        return new Request.Builder()
                .get()
                .url(MapEngine.serviceUrl(url))
                .addHeader("APPKEY", appKey)
                .cacheControl(cacheControl)
                .build();
    }

    /**
     * 解析请求返回结果
     * @param string 返回的string
     */
    private void parseResponse(String string) {

        if (TextUtils.isEmpty(string)) {
            callbackError(NavigateException.NO_ROUTE_ERROR);
            return;
        }

        try {
            List<Feature> features = new ArrayList<>();
            // The body must be an object with a "features" array. A missing key or malformed JSON
            // throws, which is caught below as ANALYTIC_ROUTE_ERROR.
            JSONArray array = new JSONObject(string).getJSONArray("features");
            for (int i = 0; i < array.length(); i++) {
                Feature feature = Feature.fromJson(array.optJSONObject(i));
                // Entries for which Feature.fromJson returns null are skipped, not reported.
                if (feature != null) {
                    features.add(feature);
                }
            }

            // If every feature was dropped, this is treated the same as an empty body.
            if (features.isEmpty()) {
                callbackError(NavigateException.NO_ROUTE_ERROR);
            } else {
                buildParts(features);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackError(NavigateException.ANALYTIC_ROUTE_ERROR);
        }
    }

    /**
     * 解析后的数据建模
     * @param features 解析后的{@link Feature}list
     */
    private void buildParts(List<Feature> features) {
        // The first bad feature reports ROUTE_ERROR and throws away every part built so far, so
        // the listener gets either the whole list or one error.
        List<PartInfo> parts = new ArrayList<>();
        int index = 0;
        String pre_floor_id = "";
        for (Feature f : features) {
            if (f == null) {
                callbackError(NavigateException.ROUTE_ERROR);
                return;
            }
            Geometry geo = f.getGeometry();
            // Only a LineString counts as a segment, and any other geometry aborts the whole
            // route.
            if (geo == null || !geo.getGeometryType().equals("LineString")) {
                callbackError(NavigateException.ROUTE_ERROR);
                return;
            }
            PartInfo partInfo = new PartInfo();
            partInfo.setIndex(index);
            String floorId = f.getStringProperty("floor");
            if (!TextUtils.isEmpty(floorId)) {
                // If the "floor" property is empty, the part keeps whatever floor id PartInfo
                // starts with.
                partInfo.setFloorId(floorId);
            }
            Coordinate[] coordinates = geo.getCoordinates();
            // A segment needs at least two vertices. Only the first and last become the start and
            // end nodes, and the vertices in between are not kept.
            if (coordinates == null || coordinates.length < 2) {
                callbackError(NavigateException.ROUTE_ERROR);
                return;
            } else {
                int size = coordinates.length - 1;
                // The three-argument NodeInfo sets z to 0 and computes the node's
                // longitude/latitude from x and y at once.
                partInfo.setStartNode(new NodeInfo(partInfo.getFloorId(), coordinates[0].x, coordinates[0].y));
                partInfo.setEndNode(new NodeInfo(partInfo.getFloorId(), coordinates[size].x, coordinates[size].y));
            }

            String altitude = f.getStringProperty("altitude");
            if (!TextUtils.isEmpty(altitude)) {
                try {
                    // calcFloor uses 5 m storeys. For example, 7.5 m gives floor(1.5) + 1 = 2, −3
                    // m gives ceil(−0.6) = 0, and −7 m gives ceil(−1.4) = −1. An unparsable
                    // altitude leaves the floor height unset.
                    int floor = calcFloor(Double.parseDouble(altitude));
                    partInfo.setFloorHeight(floor);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            String category = f.getStringProperty("category");
            if (!TextUtils.isEmpty(category)) {
                try {
                    long cateId = Long.parseLong(category);
                    // The first part's category marks where it starts. For a later part, the same
                    // floor as the previous part means the category marks its end, and a floor
                    // change, including an empty floor property, marks its start.
                    if (index == 0) {
                        partInfo.setStartCategoryId(cateId);
                    } else {
                        if (pre_floor_id.equals(floorId)) {
                            partInfo.setEndCategoryId(cateId);
                        } else {
                            partInfo.setStartCategoryId(cateId);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            pre_floor_id = partInfo.getFloorId();
            parts.add(partInfo);
            index++;
        }
        // Actions must be computed before the list is posted, so that listeners see the filled-in
        // distances and next actions.
        computeActions(parts);
        callbackSuccess(parts);
    }

    /**
     * 计算行为状态
     * @param partInfos 路径规划段数据对象list
     */
    private void computeActions(List<PartInfo> partInfos) {
        // The loop walks backwards so that the next part's distance is ready when it is added. For
        // lengths 10, 20 and 30, the distances come out as 50, 30 and 0.
        for (int i = partInfos.size() - 1; i >= 0; i--) {
            PartInfo partInfo = partInfos.get(i);
            if (partInfo != null) {
                if (i + 1 >= partInfos.size()) {
                    // The last part has nothing after it, so it gets zero remaining distance and
                    // ARRIVE.
                    partInfo.setDistance(0.0);
                    partInfo.setNextAction(ActionState.ACTION_ARRIVE);
                } else {
                    PartInfo nextPart = partInfos.get(i + 1);
                    partInfo.setDistance(nextPart.getLength() + nextPart.getDistance());
                    if (nextPart.getFloorId().equals(partInfo.getFloorId())) {
                        // The turn is folded into the range −180 to 180. For example, a next angle
                        // of 10 and a current angle of 350 give −340, then +20, which is
                        // FRONT_RIGHT.
                        float diffAngle = nextPart.getAngle() - partInfo.getAngle();
                        if (diffAngle > 180) {
                            diffAngle -= 360;
                        } else if (diffAngle < -180) {
                            diffAngle += 360;
                        }
                        // The bands are: within ±5 straight, up to ±80 a slight turn, up to ±100 a
                        // full turn, up to ±175 a sharp turn, and beyond that a U-turn. Positive
                        // angles are right turns and negative angles are left turns.
                        if (diffAngle >= -5 && diffAngle <= 5) {
                            partInfo.setNextAction(ActionState.ACTION_STRAIGHT);
                        } else if (diffAngle > 5 && diffAngle <= 80) {
                            partInfo.setNextAction(ActionState.ACTION_FRONT_RIGHT);
                        } else if (diffAngle > 80 && diffAngle <= 100) {
                            partInfo.setNextAction(ActionState.ACTION_TURN_RIGHT);
                        } else if (diffAngle > 100 && diffAngle <= 175) {
                            partInfo.setNextAction(ActionState.ACTION_BACK_RIGHT);
                        } else if ((diffAngle > 175 && diffAngle <= 180) || (diffAngle < -175 && diffAngle >= -180)) {
                            partInfo.setNextAction(ActionState.ACTION_TURN_BACK);
                        } else if (diffAngle < -100 && diffAngle >= -175) {
                            partInfo.setNextAction(ActionState.ACTION_BACK_LEFT);
                        } else if (diffAngle < -80 && diffAngle >= -100) {
                            partInfo.setNextAction(ActionState.ACTION_TURN_LEFT);
                        } else if (diffAngle < -5 && diffAngle >= -80) {
                            partInfo.setNextAction(ActionState.ACTION_FRONT_LEFT);
                        }
                    } else {
                        // When the floor changes, a higher next floor height means UPSTAIRS. An
                        // equal or lower height means DOWNSTAIRS.
                        if (nextPart.getFloorHeight() > partInfo.getFloorHeight()) {
                            partInfo.setNextAction(ActionState.ACTION_UPSTAIRS);
                        } else {
                            partInfo.setNextAction(ActionState.ACTION_DOWNSTAIRS);
                        }
                    }
                }
            }

        }
    }

    @Override
    public void destroy() {
        // The base clears the callback and handler first, so the onFailure caused by cancelling
        // below posts nothing.
        super.destroy();
        if (call != null) {
            call.cancel();
            call = null;
        }
        // The client reference is released together with the call.
        client = null;
    }
}
