/*
 * Factory handing out an IBitmapLoader built for the given Context.
 */
package com.midaza.gl.plugin;

import android.content.Context;

/**
 * description : 位图加载器的提供者
 */
public interface IBitmapLoaderProvider {

    IBitmapLoader createBitmapLoader(Context context);
}
