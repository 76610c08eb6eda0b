/*
 * Completion callback fired once per loaded layer; NONE is a shared do-nothing instance.
 */
package com.midaza.gl.render.listener;

/**
 * 图层加载回调：图层的所有批次构建完成后调用一次（在任务线程上）
 */
public interface LayerLoadListener {

    /**
     * 不做任何事的回调
     */
    LayerLoadListener NONE = new LayerLoadListener() {
        @Override
        public void onLoadCompleted() {
        }
    };

    void onLoadCompleted();
}
