package com.midaza.gl.data;

import com.midaza.gl.data.impl.ApiDataSource;

/**
 * <p>数据源工厂</p>
 */
public interface IDataSourceFactory {

    /**
     * @param appKey 数据服务密钥
     * @param cache  数据缓存器，null 时不缓存
     * @return 数据源
     */
    static IDataSource createDataSource(String appKey, IDataSourceCache cache) {
        return new ApiDataSource(appKey, cache);
    }
}
