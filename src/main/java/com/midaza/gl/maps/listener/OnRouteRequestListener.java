package com.midaza.gl.maps.listener;

import com.midaza.gl.navigation.listener.OnNavigateRequestListener;

/**
 * 路径请求结果回调，与OnNavigateRequestListener相同的两个方法
 */
public interface OnRouteRequestListener extends OnNavigateRequestListener {
}
