/*
 * Robolectric tests that drive IDataSource and OkHttpPoiSearcher against MapServiceStub over HTTP.
 * Each test starts the stub, starts MapEngine with the matching key, points the service host at
 * the stub and clears the memory cache; teardown stops the stub and clears the host. Requests
 * answer asynchronously through a CallBack, so run polls the main looper until a Result is marked
 * done. await turns a reported failure into a thrown exception, and assertFailure checks the class
 * and message of the error.
 */
package com.midaza.gl.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midaza.gl.MapEngine;
import com.midaza.gl.data.impl.OkHttpPoiSearcher;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.stub.MapServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;

/**
 * The data source and the POI searcher as an app gets them (MapEngine.start, setServiceHost,
 * createDataSource), against a fresh map-service stand-in on its own port per test, so the shared
 * OkHttp disk cache never answers one test with another's response.
 */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    /**
     * Must match the key given to MapServiceStub; the failure test restarts MapEngine with another
     * key to get appKeyError.
     */
    private static final String KEY = "test-key";

    private MapServiceStub stub;

    @Before
    public void setUp() throws Exception {
        // Started first because setServiceHost below needs its base URL.
        stub = new MapServiceStub(KEY).start();
        MapEngine.start(RuntimeEnvironment.getApplication(), KEY);
        MapEngine.setServiceHost(stub.getBaseUrl());
        // The memory cache lives in MapEngine and is shared across data sources, so without
        // clearing it a test could be answered with objects parsed in an earlier test.
        MapEngine.clearMemoryCache();
    }

    @After
    public void tearDown() {
        stub.stop();
        // With the host back to null, serviceUrl returns URLs unchanged, as the last test checks.
        MapEngine.setServiceHost(null);
    }

    @Test
    public void floorsByBuildingAndPlanarGraph() throws Exception {
        IDataSource source = MapEngine.createDataSource();

        List<FloorDataModel> floors = await(cb -> source.requestFloorWithBuilding("B00001", cb));
        assertEquals(2, floors.size());
        // Index 1 is the default floor F01 with seq 1, while index 0 carries altitude 5.0, so the
        // list keeps the order the data source yields.
        FloorDataModel f1 = floors.get(1);
        assertEquals("B00001F01", f1.getFloorId());
        assertEquals("B00001", f1.getBuildingId());
        assertEquals("M00001", f1.getMapId());
        assertEquals(1, f1.getSeq());
        assertTrue(f1.isDefaultFloor());
        assertEquals(5.0, floors.get(0).getAltitude(), 0);

        PlanarGraph graph = await(cb -> source.requestPlanarGraph("B00001F01", cb));
        assertEquals("B00001F01", graph.getFloorId());
        // The planar graph groups features into named collections, here frame, area and facility.
        assertEquals(1, graph.getFeatureCollectionByName("frame").getFeatures().size());
        FeatureCollection area = graph.getFeatureCollectionByName("area");
        Feature cafe = area.getFeatures().get(0);
        assertEquals("B00001F01001", cafe.getId());
        assertEquals("Cafe Aroma", cafe.getDisplay());
        assertEquals("13001000", cafe.getStringProperty("categoryid"));
        // JTS computes the area from the parsed polygon, so this checks that geometry was decoded
        // from the response, not a stored field.
        assertEquals(360.0, cafe.getGeometry().getArea(), 1e-6);
        assertTrue(graph.getFeatureCollectionByName("facility").getFeatures().get(0).getGeometry()
                instanceof com.vividsolutions.jts.geom.Point);
    }

    @Test
    public void secondRequestIsServedFromMemoryCache() throws Exception {
        IDataSource source = MapEngine.createDataSource();
        PlanarGraph first = await(cb -> source.requestPlanarGraph("B00001F02", cb));
        List<FloorDataModel> floors = await(cb -> source.requestFloorWithBuilding("B00001", cb));
        // With the server gone, the requests below can succeed only from OkHttp's disk cache or
        // MapEngine's memory cache.
        stub.stop();

        // A new data source shares MapEngine's memory cache; the disk cache would parse a new object.
        IDataSource other = MapEngine.createDataSource();
        PlanarGraph again = await(cb -> other.requestPlanarGraph("B00001F02", cb));
        List<FloorDataModel> floorsAgain = await(cb -> other.requestFloorWithBuilding("B00001", cb));
        // Identity rather than equality is what tells the two cache layers apart.
        assertSame(first, again);
        assertSame(floors, floorsAgain);
    }

    @Test
    public void wrongKeyEmptyIdAndUnknownIdsFail() throws Exception {
        IDataSource source = MapEngine.createDataSource();
        // X00009 is unknown to the stub; the floor request reports serviceBodyNull while the
        // planar-graph request reports dataFormatError.
        assertFailure(DataException.serviceBodyNull(), cb -> source.requestFloorWithBuilding("X00009", cb));
        assertFailure(DataException.dataFormatError(), cb -> source.requestPlanarGraph("X00009F01", cb));
        // Invalid ids fail with IllegalArgumentException, and assertFailure compares messages, so
        // the exact text is part of the behaviour tested.
        assertFailure(new IllegalArgumentException("buildingId error"), cb -> source.requestFloorWithBuilding("", cb));
        assertFailure(new IllegalArgumentException("floorId error"), cb -> source.requestPlanarGraph(null, cb));

        // Restarting MapEngine with a key the stub rejects; data sources created afterwards fail
        // with appKeyError for all three request types.
        MapEngine.start(RuntimeEnvironment.getApplication(), "wrong-key");
        IDataSource wrong = MapEngine.createDataSource();
        assertFailure(DataException.appKeyError(), cb -> wrong.requestFloorWithBuilding("B00001", cb));
        assertFailure(DataException.appKeyError(), cb -> wrong.requestPlanarGraph("B00001F01", cb));
        assertFailure(DataException.appKeyError(), cb -> wrong.requestFloorWithMap("M00001", cb));
    }

    @Test
    public void poiSearchByKeyword() throws Exception {
        // The keyword matches two POIs in no fixed order, so the cafe is picked by id and the
        // other one checked by display name.
        List<Feature> found = await(cb -> new OkHttpPoiSearcher().searchPoi("B00001", "Cafe", cb));
        assertEquals(2, found.size());
        Feature cafe = found.get(0).getId().equals("B00001F01001") ? found.get(0) : found.get(1);
        assertEquals("Tea Cafe", (found.get(0) == cafe ? found.get(1) : found.get(0)).getDisplay());
        assertEquals("B00001F01001", cafe.getId());
        assertEquals("Cafe Aroma", cafe.getDisplay());
        assertEquals("13001000", cafe.getStringProperty("categoryid"));
        assertEquals("B00001F01", cafe.getFloorId());
        assertEquals(360.0, cafe.getGeometry().getArea(), 1e-6);

        // A keyword with no match gives an empty list rather than a failure, since await would
        // throw on failure and asserts non-null data; the explicit type argument fixes the
        // lambda's callback type inside size().
        assertEquals(0, this.<List<Feature>>await(cb -> new OkHttpPoiSearcher().searchPoi("B00001", "no such shop", cb)).size());
    }

    @Test
    public void serviceUrlReplacesSchemeAndHostOnlyWhenSet() {
        // No request is sent here; serviceUrl only rewrites the string.
        String navi = "https://routeapi.example/navi?from_x=1.0&to_floor=B00001F02";
        MapEngine.setServiceHost(null);
        assertEquals(navi, MapEngine.serviceUrl(navi));

        // Once a host is set, scheme and host are replaced and path and query kept, whatever the
        // original host was.
        MapEngine.setServiceHost("http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080/navi?from_x=1.0&to_floor=B00001F02", MapEngine.serviceUrl(navi));
        assertEquals("http://127.0.0.1:8080/floor/bybuilding/B00001?coordinateType=2",
                MapEngine.serviceUrl("https://apisdk.mapservice.example/floor/bybuilding/B00001?coordinateType=2"));
    }

    /**
     * Holds one callback's outcome; done is volatile so the polling loop in run sees a write made
     * from any thread.
     */
    private static class Result<T> implements CallBack<T> {
        volatile boolean done;
        T data;
        Exception error;

        @Override
        public void onResponse(T data) {
            // A wrong thread throws here before done is set, so the outcome is never recorded.
            assertTrue("callback off the main thread", Looper.myLooper() == Looper.getMainLooper());
            this.data = data;
            done = true;
        }

        @Override
        public void onFailure(Exception e) {
            error = e;
            done = true;
        }
    }

    /**
     * Sends the request, then alternately idles the main looper, which delivers callbacks posted
     * to it, and sleeps 5 ms so HTTP threads can answer; gives up after 10 s.
     */
    private <T> Result<T> run(Consumer<CallBack<T>> request) throws InterruptedException {
        Result<T> result = new Result<>();
        request.accept(result);
        long deadline = System.currentTimeMillis() + 10000;
        while (!result.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no callback within 10 s", result.done);
        return result;
    }

    private <T> T await(Consumer<CallBack<T>> request) throws Exception {
        Result<T> result = run(request);
        // Rethrowing makes the test fail with the reported cause instead of a null-data assertion.
        if (result.error != null) {
            throw result.error;
        }
        assertNotNull(result.data);
        return result.data;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void assertFailure(Exception expected, Consumer<CallBack> request) throws Exception {
        Exception error = run((Consumer) request).error;
        if (error == null) {
            fail("expected " + expected);
        }
        // Exceptions have no value equality, so class and message are compared; the expected
        // instance exists only to supply these two values.
        assertEquals(expected.getClass(), error.getClass());
        assertEquals(expected.getMessage(), error.getMessage());
    }
}
