/*
 * Abstract rule tied to one layer name and a list of property names. Subclasses implement
 * visibility, which decides from the given property values whether a symbol is shown.
 */
package com.midaza.gl.option;

import android.support.annotation.NonNull;

/**
 * 符号以不同的样式展示规则
 */
public abstract class SymbolRenderRule {

    /**
     * 规定哪一层（或者哪些分类的图层）的渲染要符合这里设定的规则
     */
    @NonNull
    private String layerName;

    /**
     * 根据这里的设置，渲染不同的样式
     */
    @NonNull
    private String[] propertyName;

    public SymbolRenderRule(@NonNull String layerName, @NonNull String[] propertyName) {
        this.layerName = layerName;
        this.propertyName = propertyName;
    }

    /**
     * 返回对应该属性设置下的可见性
     */
    public abstract boolean visibility(String[] props);

    @NonNull
    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(@NonNull String layerName) {
        this.layerName = layerName;
    }

    @NonNull
    public String[] getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(@NonNull String[] propertyName) {
        this.propertyName = propertyName;
    }
}
