/*
 * Callback on the main thread once map initialization completes.
 */
package com.midaza.gl.view.event;

/**
 * 地图初始化完成回调，在主线程调用
 */
public interface OnInitEvent {

    void onInitializeCompleted();
}
