/*
 * One callback taking the exception of a failed map data request.
 */
package com.midaza.gl.maps.listener;

import com.midaza.gl.util.Logger;

/**
 * 地图数据请求失败回调。DEFAULT只记录日志，保证监听不为null
 */
public interface OnMidazaErrorListener {

    OnMidazaErrorListener DEFAULT = new OnMidazaErrorListener() {
        @Override
        public void onRequestMapDataFailure(Exception e) {
            // Only logs; the failure goes no further.
            Logger.log("Midaza", "onRequestMapDataFailure: " + e);
        }
    };

    void onRequestMapDataFailure(Exception e);
}
