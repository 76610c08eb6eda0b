/*
 * Wraps an IBitmapLoader so that text, remote images or icon-plus-text labels become BitmapTexture
 * instances. Every success callback moves to the GL thread through runOnGlThread before calling
 * create, because the texture upload issues GL calls. Errors go straight to the TextureCallback
 * without that move. Text and icon-text bitmaps are created at scale 0.5 and URL images at 1.0.
 * loadIconText falls back to a plain URL load when there are no text options, and to text-only
 * loading when the icon fails or has no size.
 */
package com.midaza.gl.render.texture;

import android.content.Context;
import android.graphics.Bitmap;

import com.midaza.gl.GLContext;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.plugin.IBitmapLoader;

/**
 * 纹理加载器
 */
public final class TextureLoader {

    /**
     * Does all bitmap fetching and rendering; this class only adapts its callbacks into textures.
     */
    private IBitmapLoader loader;

    public TextureLoader(Context context, IBitmapLoader loader) {
        this.loader = loader;
    }

    /**
     * 加载文字
     *
     * @param glContext 上下文
     * @param option    文字选项
     * @param callback  纹理callback
     * @param anchorX   位置偏移: [0,1], 0 表示左下角，1 表示右上角
     * @param anchorY   位置偏移: [0,1], 0 表示左下角，1 表示右上角
     */
    public void loadText(final GLContext glContext, final Coordinate position, TextOption option, final TextureCallback callback, final float anchorX, final float anchorY) {
        // The resulting bitmap is created at scale 0.5, so the quad is sized from half its pixel
        // dimensions.
        loader.loadWithText(option, new IBitmapLoader.CallBack() {

            @Override
            public void onLoadSuccess(final Bitmap bitmap) {
                glContext.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        BitmapTexture texture = BitmapTexture.create(glContext, position, bitmap, 0.5f, anchorX, anchorY);
                        callback.onSuccess(texture);
                    }
                });
            }

            @Override
            public void onLoadError(Exception e) {
                // Reported on whatever thread the loader uses, with no GL-thread move.
                callback.onError(e);
            }
        });
    }

    /**
     * load online texture with url
     *
     * @param width     网络图片default size比较大，这里加载时指定一个合理的尺寸
     * @param height    网络图片default size比较大，这里加载时指定一个合理的尺寸
     * @param callback  texture callback
     * @param anchorX   位置偏移: [0,1], 0 表示左下角，1 表示右上角
     * @param anchorY   位置偏移: [0,1], 0 表示左下角，1 表示右上角
     */
    public void loadUrl(final GLContext glContext, String url, int width, int height, final Coordinate position, final TextureCallback callback, final float anchorX, final float anchorY) {
        // width and height are passed to the loader as the requested size; create then uses the
        // bitmap's actual size at scale 1.
        loader.loadWithUrl(url, width, height, new IBitmapLoader.CallBack() {

            @Override
            public void onLoadSuccess(final Bitmap bitmap) {
                glContext.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        BitmapTexture texture = BitmapTexture.create(glContext, position, bitmap, 1.0f, anchorX, anchorY);
                        callback.onSuccess(texture);
                    }
                });
            }

            @Override
            public void onLoadError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * 加载带文字和图标的Texture
     *
     * @param glContext 上下文
     * @param url       图标地址
     * @param option    文字样式
     * @param callback  绘制回调
     * @param anchorX   位置偏移: [0,1], 0 表示左下角，1 表示右上角
     * @param anchorY   位置偏移: [0,1], 0 表示左下角，1 表示右上角
     */
    public void loadIconText(final GLContext glContext, final Coordinate position, String url, int width, int height, final boolean isRound, final TextOption option, final TextureCallback callback, final float anchorX, final float anchorY) {
        // Without text options this becomes a plain URL load, which needs a positive width and
        // height; otherwise the callback gets an IllegalArgumentException at once.
        if (option == null) {
            if (width > 0 && height > 0) {
                loadUrl(glContext, url, width, height, position, callback, anchorX, anchorY);
            } else {
                callback.onError(new IllegalArgumentException("icon width or height is less than zero."));
            }
            return;
        }
        if (width > 0 && height > 0) {
            // The icon is requested at twice the given size and created at scale 0.5; for example,
            // 40x40 asks for 80x80 and yields a quad sized as 40x40 pixels.
            loader.loadIconText(option, url, isRound, (int) (width * 2.f), (int) (height * 2.f), new IBitmapLoader.CallBack() {
                @Override
                public void onLoadSuccess(final Bitmap bitmap) {
                    glContext.runOnGlThread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapTexture texture = BitmapTexture.create(glContext, position, bitmap, 0.5f, anchorX, anchorY);
                            callback.onSuccess(texture);
                        }
                    });
                }

                @Override
                public void onLoadError(Exception e) {
                    // An icon-text failure is retried as text only, so callback.onError is reached
                    // only if that also fails.
                    loadText(glContext, position, option, callback, anchorX, anchorY);
                }
            });
        } else {
            // With no usable icon size, only the text is loaded.
            loadText(glContext, position, option, callback, anchorX, anchorY);
        }
    }

    /**
     * onSuccess runs on the GL thread; onError may come from the loader's thread or directly from
     * loadIconText.
     */
    public interface TextureCallback {
        void onSuccess(BaseTexture texture);

        void onError(Throwable e);
    }

}
