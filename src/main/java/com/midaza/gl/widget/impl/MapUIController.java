/*
 * Keeps one MapView and at most one of each map widget. Each call is forwarded to the matching
 * widget and ignored while that widget is unset. The widgets read map state themselves:
 * updateRotate and updateScale pass the bound MapView rather than their numeric argument. A
 * compass or scale view therefore sees nothing of the map until bindMapView has run and an update
 * arrives.
 */
package com.midaza.gl.widget.impl;

import android.graphics.Bitmap;

import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.ICompassView;
import com.midaza.gl.widget.IFloorView;
import com.midaza.gl.widget.IMapUIController;
import com.midaza.gl.widget.IScaleView;
import com.midaza.gl.widget.IZoomView;

public class MapUIController implements IMapUIController {

    private MapView mapView = null;
    private ICompassView compassView = null;
    private IScaleView scaleView = null;
    private IZoomView zoomView = null;
    private IFloorView floorView = null;


    @Override
    public void bindMapView(MapView mapView) {
        this.mapView = mapView;
        if (zoomView != null) {
            zoomView.onAttachMapView(mapView);
        }
    }


    @Override
    public void enableCompass(boolean enable) {
        if (compassView != null) {
            compassView.setEnable(enable);
        }
    }

    @Override
    public void enableScaleView(boolean enable) {
        if (scaleView != null) {
            scaleView.setEnable(enable);
        }
    }

    @Override
    public void enableZoomView(boolean enable) {
        if (zoomView != null) {
            zoomView.setEnable(enable);
        }
    }

    @Override
    public void enableFloorView(Boolean enable) {
        if (floorView != null) {
            floorView.setEnable(enable);
        }
    }

    @Override
    public void setCompassImage(Bitmap compassBitmap) {
        if (compassView != null) {
            compassView.setCompassImage(compassBitmap);
        }
    }

    @Override
    public void updateRotate(double rotate) {
        // The rotate value is not passed on, because the compass reads the angle from the map
        // itself.
        if (compassView != null) {
            compassView.refresh(mapView);
        }
    }

    @Override
    public void updateScale(double scale) {
        if (scaleView != null) {
            scaleView.refresh(mapView);
        }
    }

    @Override
    public void updateCurrentFloor(String currentFloorId) {
        if (floorView != null) {
            floorView.refresh(currentFloorId);
        }
    }

    @Override
    public void setCompassView(ICompassView compassView) {
        this.compassView = compassView;
    }


    @Override
    public void setScaleView(IScaleView scaleView) {
        this.scaleView = scaleView;
    }


    @Override
    public void setZoomView(IZoomView zoomView) {
        // Attaches right away with the current map, which is null if bindMapView has not run yet;
        // bindMapView attaches it again later. The argument must not be null.
        this.zoomView = zoomView;
        this.zoomView.onAttachMapView(mapView);
    }

    /**
     * Returns the stored floor view, or null before setFloorView has been called.
     */
    public IFloorView getFloorView() {
        return floorView;
    }

    @Override
    public void setFloorView(IFloorView floorView) {
        this.floorView = floorView;
    }
}
