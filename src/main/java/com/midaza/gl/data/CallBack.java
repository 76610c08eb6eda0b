package com.midaza.gl.data;

/**
 * <p>异步结果回调</p>
 * Delivers one asynchronous result. The data sources and the POI searcher call it on the main
 * thread.
 *
 * @param <T> 结果类型
 */
public interface CallBack<T> {

    void onResponse(T data);

    void onFailure(Exception e);
}
