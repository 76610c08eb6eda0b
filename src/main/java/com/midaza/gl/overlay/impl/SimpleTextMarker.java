/*
 * Text marker that implements OverlayCell the same way as the image marker, with chainable setters
 * for coordinate, floor id, text and click listener.
 */
package com.midaza.gl.overlay.impl;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.overlay.OverlayCell;

public class SimpleTextMarker extends TextView implements OverlayCell {
    private Coordinate  coordinate;
    private String     floorId = "";

    public SimpleTextMarker(Context context) {
        // Defaults to coordinate (0, 0), so unlike a null coordinate the marker stays tracked by
        // UpdateTask.
        this(context, new Coordinate(0.0, 0.0), "");
    }

    public SimpleTextMarker(Context context, Coordinate coordinate,  String floorId) {
        super(context);
        this.floorId = floorId;
        this.coordinate = coordinate;
    }

    public SimpleTextMarker coordinate(Coordinate coordinate) {
        this.coordinate = coordinate;
        return this;
    }

    public SimpleTextMarker floorId(String id) {
        this.floorId = id;
        return this;
    }

    public SimpleTextMarker text(String text) {
        setText(text);
        return this;
    }

    public SimpleTextMarker click(View.OnClickListener listener) {
        setOnClickListener(listener);
        return this;
    }

    @Override
    public Coordinate getGeoCoordinate() {
        return this.coordinate;
    }


    @Override
    public void position(double[] screen) {
       if (screen != null) {
                // getWidth() / 2 is integer division, so a 91 pixel wide view is shifted by 45,
                // not 45.5. A null array leaves the view where it is.
                setX((float) (screen[0] - getWidth() / 2));
                setY((float) (screen[1] - getHeight()));
       }
    }

    @Override
    public String getFloorId() {
        return this.floorId;
    }
}
