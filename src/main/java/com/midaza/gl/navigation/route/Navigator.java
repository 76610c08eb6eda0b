package com.midaza.gl.navigation.route;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.midaza.gl.util.Logger;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;

import java.util.List;

/**
 * Base for route planners. Results reach the callback on the main thread; subclasses report
 * through callbackSuccess and callbackError.
 */
public abstract class Navigator {

    protected String tag = "BaseRouteOperate";
    protected final String appKey;
    private NavigateCallback callback = null;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whatever thread produced
     * the result.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface NavigateCallback {

        /**
         * 路径规划异常监听
         * @param e {@link NavigateException}
         */
        void onError(NavigateException e);

        /**
         * 路径规划成功后回调函数
         * @param partInfos 路径规划段数据对象
         */
        void onSuccess(List<PartInfo> partInfos);

    }

    public Navigator(String key) {
        appKey = key;
    }

    public void setCallback(NavigateCallback callback) {
        this.callback = callback;
    }

    /**
     * 回调成功消息
     * @param partInfos 路径规划段数据对象
     */
    protected void callbackSuccess(final List<PartInfo> partInfos) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(partInfos);
                }
            }
        });
    }

    /**
     * 回调异常信息
     * @param errCode 错误代码
     */
    protected void callbackError(final int errCode) {
        final NavigateException e = new NavigateException(errCode);
        Logger.logError(tag, e.getMsg());
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 路径规划函数
     * @param startX 起点x坐标
     * @param startY 起点y坐标
     * @param startFloorId 起点楼层id
     * @param endX 终点x坐标
     * @param endY 终点y坐标
     * @param endFloorId 终点楼层id
     */
    public void navigate(double startX, double startY, String startFloorId,
                         double endX, double endY, String endFloorId) {
        // The base returns here on invalid input. Code after the super call in a subclass still
        // runs, so a subclass checks the floor ids again before it goes on.
        if (!validateParams(startX, startY, startFloorId, endX, endY, endFloorId)) {
            return;
        }
    }

    /**
     * 参数校验
     * @param startX 起点x坐标
     * @param startY 起点y坐标
     * @param startFloorId 起点楼层id
     * @param endX 终点x坐标
     * @param endY 终点y坐标
     * @param endFloorId 终点楼层id
     * @return true:校验通过 false:校验不通过
     */
    private boolean validateParams(double startX, double startY, String startFloorId,
                                   double endX, double endY, String endFloorId) {
        // Only the first failing check is reported: an empty start floor id gives code 1 and hides
        // an empty end floor id (code 2).
        NavigateException e = null;
        if (TextUtils.isEmpty(startFloorId)) {
            e = new NavigateException(NavigateException.FROM_FLOOR_ERROR);
        }
        if (e == null && TextUtils.isEmpty(endFloorId)) {
            e = new NavigateException(NavigateException.TO_FLOOR_ERROR);
        }
        if (e != null) {
            Logger.logError(tag, e.getMsg());
            // Unlike callbackError, this runs the callback directly on the caller's thread,
            // without posting.
            if (callback != null) {
                callback.onError(e);
            }
            return false;
        }
        return true;
    }

    /**
     * 经过线高度转成楼层
     * @param height 高度 单位:m
     * @return 楼层
     */
    protected int calcFloor(double height) {
        int floor;
        if (height >= 0) {
            floor = (int) Math.floor(height / 5) + 1;
        } else {
            floor = (int) Math.ceil(height / 5);
        }
        return floor;
    }

    /**
     * 销毁
     */
    public void destroy() {
        // Clears the callback first so nothing already queued can reach it. Later posts are
        // ignored because the handler is null.
        callback = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    private void post(Runnable runnable) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

}
