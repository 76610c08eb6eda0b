/*
 * Implements IBitmapLoader over two execution paths. URL, resource, path and icon-with-text loads
 * are posted to the main thread and handed to a Glide request manager, whose targets pass the
 * bitmap or a wrapped error to the CallBack. Text loads run on a private HandlerThread that reads
 * a BitmapLruCache and delivers from that thread. onPause and onResume gate both paths: Glide
 * requests are paused and resumed, and the paused flag with its lock holds text deliveries until
 * resume wakes them. cancelAll and onDestroy drop queued work on both handlers and empty the
 * cache.
 */
package com.midaza.gl.plugin.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.midaza.gl.cache.BitmapLruCache;
import com.midaza.gl.cache.CacheKey;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.glide.transform.TextBitmapTransformation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * description : 使用Glide加载位图
 */

public class GlideBitmapLoader implements IBitmapLoader {
    private BitmapLruCache cache;
    private final Context context;
    /**
     * Built from the application context, so Glide ties it to no activity lifecycle; pausing,
     * resuming and teardown happen only through this class's lifecycle methods.
     */
    private RequestManager requestManager;
    /**
     * Every Glide load is started through this handler, so clearing its queue drops loads that
     * were posted but not yet started.
     */
    private final Handler mainHandler;
    private final Handler loadHandler;
    // 用于线程等待
    private final Object lock = new Object();
    /**
     * Set by onPause and cleared by onResume; only text deliveries read it, while Glide loads are
     * paused through the request manager.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final HandlerThread loadThread;

    public GlideBitmapLoader(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        cache = new BitmapLruCache(context, 3000);
        requestManager = Glide.with(context.getApplicationContext());
        loadThread = new HandlerThread("asyncLoadThread");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        loadThread.start();
        loadHandler = new Handler(loadThread.getLooper());
    }

    /**
     * The target asks Glide for a dstWidth by dstHeight bitmap, preferring ARGB_8888, and a
     * failure reaches the callback as an IllegalArgumentException naming the URL.
     */
    @Override
    public void loadWithUrl(final String url, final int dstWidth,  final int dstHeight, final CallBack callBack) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                requestManager.asBitmap()
                        .apply(RequestOptions.formatOf(DecodeFormat.PREFER_ARGB_8888))
                        .load(url)

                        .into(new SimpleTarget<Bitmap>(dstWidth,dstHeight) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                callBack.onLoadSuccess(bitmap);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                callBack.onLoadError(new IllegalArgumentException("Glide load error:" + url));
                            }
                        });
            }
        });

    }

    /**
     * Runs on the load thread, so for text the callback is invoked there, not on the main thread.
     * The cache key is built from the text, the TEXT type and the whole option.
     */
    @Override
    public void loadWithText(final TextOption textOption, final CallBack callBack) {
        loadHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = cache.get(new CacheKey(textOption.text, CacheKey.CacheType.TEXT, null, textOption));
                // The cache lookup is already done here. While paused, only delivery is held back:
                // the thread blocks on lock until onResume clears the flag and calls notifyAll.
                if (paused.get()) {
                    // The paused check repeats inside the lock, so a resume landing between the
                    // first check and the wait is seen and no wakeup is lost. If the wait is
                    // interrupted the loop ends and the bitmap is delivered while still paused.
                    // The callback runs holding lock, so a concurrent onResume waits for it to
                    // return.
                    synchronized (lock) {
                        try {
                            while (paused.get()) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        callBack.onLoadSuccess(bitmap);
                    }
                } else {
                    callBack.onLoadSuccess(bitmap);
                }
            }
        });
    }

    /**
     * Unlike loadWithUrl, no size is given to the target; loadWithPath follows the same flow with
     * the path as the model. Errors carry the resource id in the message.
     */
    @Override
    public void loadWithResource(final int resId, final CallBack callBack) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                requestManager.asBitmap().load(resId).into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        callBack.onLoadSuccess(bitmap);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        callBack.onLoadError(new IllegalArgumentException("Glide load error:" + resId));
                    }
                });
            }
        });
    }

    @Override
    public void loadWithPath(final String path, final CallBack callBack) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                requestManager.asBitmap()
                        .load(path)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                callBack.onLoadSuccess(bitmap);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                callBack.onLoadError(new IllegalArgumentException("Glide load error:" + path));
                            }
                        });
            }
        });

    }

    /**
     * Loads the image at url and passes it through a TextBitmapTransformation built from the
     * stretch flag and the text option before the width by height result reaches the callback.
     */
    @Override
    public void loadIconText(final TextOption textOption, final String url, final boolean isStrechableImage,final int width, final int height, final CallBack callBack) {
        postToMain(new Runnable() {
            public void run() {
                GlideBitmapLoader.this.requestManager.asBitmap()
                        .load(url)
                        .apply(RequestOptions.bitmapTransform(new TextBitmapTransformation(isStrechableImage,textOption)))
                        .into(new SimpleTarget<Bitmap>(width, height) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                callBack.onLoadSuccess(bitmap);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                callBack.onLoadError(new IllegalArgumentException("Glide load error:" + url));
                            }
                        });
            }
        });
    }

    /**
     * Delegates unchanged to loadIconText; the url is handed to Glide as the model either way.
     */
    @Override
    public void loadIconTextFromFile(TextOption textOption, String url, boolean isStrechableImage,int width, int height, CallBack callBack) {
        this.loadIconText(textOption, url,isStrechableImage ,width, height, callBack);
    }


    @Override
    public void onDestroy() {
        // The text thread ends and drops its queued loads. The cache is emptied, not dropped, so a
        // load still running or a later cancelAll finds it.
        loadThread.quit();
        cache.evictAll();
        mainHandler.removeCallbacksAndMessages(null);
        Glide.get(context).clearMemory();
        // Exceptions from the request manager teardown are swallowed so they do not escape
        // onDestroy.
        try {
            requestManager.onDestroy();
        } catch (Exception e) {

        }
    }

    /**
     * Resumes Glide first, then clears the flag and calls notifyAll while holding lock, the
     * monitor text loads wait on; notifyAll outside that monitor would throw
     * IllegalMonitorStateException.
     */
    @Override
    public void onResume() {
        requestManager.resumeRequests();
        synchronized (lock) {
            try {
                paused.compareAndSet(true, false);
                lock.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the flag is set, without the lock: a text load already past its check delivers anyway,
     * and later ones block in loadWithText until onResume.
     */
    @Override
    public void onPause() {
        requestManager.pauseRequests();
        paused.compareAndSet(false, true);
    }

    @Override
    public void onLowMemory() {
        Glide.get(context).clearMemory();
    }

    /**
     * Removes queued Glide starts and queued text loads and empties the cache; Glide requests
     * already started and a text load already running or waiting are not stopped.
     */
    @Override
    public void cancelAll() {
        mainHandler.removeCallbacksAndMessages(null);
        cache.evictAll();
        loadHandler.removeCallbacksAndMessages(null);
    }

    private void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
