/*
 * A Navigator variant that only overrides the log tag. navigate runs just the base floor-id
 * validation, so valid input produces neither a route nor a success callback.
 */
package com.midaza.gl.navigation.route;

class LocalNavigator extends Navigator {

    public LocalNavigator(String key) {
        super(key);
        tag = "LocalRouteOperate";
    }

    @Override
    public void navigate(double startX, double startY, String startFloorId,
                         double endX, double endY, String endFloorId) {
        super.navigate(startX, startY, startFloorId, endX, endY, endFloorId);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

}
