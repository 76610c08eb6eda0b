package com.midaza.gl.data;

import com.midaza.gl.model.Feature;

import java.util.List;

/**
 * <p>POI 搜索</p>
 */
public interface IPoiSearcher {

    /**
     * @param bdId     建筑物ID
     * @param keyword  关键字
     * @param callback 结果回调
     */
    void searchPoi(String bdId, String keyword, CallBack<List<Feature>> callback);

    /**
     * 取消搜索
     */
    void cancel();
}
