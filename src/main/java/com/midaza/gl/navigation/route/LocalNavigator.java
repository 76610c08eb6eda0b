package com.midaza.gl.navigation.route;

/**
 * Planner that only runs the shared parameter check; it sets its own log tag.
 */
class LocalNavigator extends Navigator {

    public LocalNavigator(String key) {
        super(key);
        tag = "LocalRouteOperate";
    }

    @Override
    public void navigate(double startLng, double startLat, String startFloorId,
                         double endLng, double endLat, String endFloorId) {
        super.navigate(startLng, startLat, startFloorId, endLng, endLat, endFloorId);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

}
