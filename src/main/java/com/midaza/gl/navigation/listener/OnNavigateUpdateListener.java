/*
 * Callbacks for navigation progress: an updated NaviInfo, a mock position node, and pause and
 * resume events.
 */
package com.midaza.gl.navigation.listener;

import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;

public interface OnNavigateUpdateListener {
    void onNavigateUpdate(NaviInfo info);

    void onMockPosition(NodeInfo node);
    void onPauseNavi();
    void onResumeNavi();
}
