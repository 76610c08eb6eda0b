package com.midaza.gl.data.impl;

import com.midaza.gl.data.IDataSource;

/**
 * <p>数据源基类</p>
 * Common base of the data sources in this package.
 */
public abstract class BaseDataSource implements IDataSource {

    protected BaseDataSource() {
    }
}
