/*
 * Describes a renderable annotation exposing its screen bounds, pinned flag and visibility.
 */
package com.midaza.gl.layer;

import android.graphics.RectF;

/**
 * @describe 图层上的标注
 */
public interface Label extends Renderable {
    RectF getBounds();

    boolean isPinned();

    void setVisible(boolean visible);

    boolean isVisible();
}
