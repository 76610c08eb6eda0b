/*
 * Declares the bitmap loading contract: a URL with a target size, a text option, a resource id, a
 * file path, or an icon URL combined with text, each reporting its bitmap or failure through a
 * CallBack. Lifecycle hooks pause, resume, trim memory, cancel or release the loader.
 */
package com.midaza.gl.plugin;

import android.graphics.Bitmap;

import com.midaza.gl.cache.TextOption;

/**
 * description : 位图加载接口
 */


public interface IBitmapLoader {
    void loadWithUrl(String url, int dstWidth,  int dstHeight, CallBack callBack);

    void loadWithText(TextOption textOption, CallBack callBack);

    void loadWithResource(int resId, CallBack callBack);

    void loadWithPath(String path, CallBack callBack);

    void loadIconText(TextOption textOption, String url, boolean isStrechableImage,int width, int height, CallBack callBack);

    void loadIconTextFromFile(TextOption textOption, String url, boolean isStrechableImage,int width, int height, CallBack callBack);

    void onDestroy();

    void onResume();

    void onPause();

    void onLowMemory();

    void cancelAll();

    interface CallBack {
        void onLoadSuccess(Bitmap bitmap);

        void onLoadError(Exception e);
    }
}
