package com.midaza.gl.maps.marker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.overlay.impl.SimpleImageMarker;
import com.midaza.gl.util.BitmapDecoder;

/**
 * 定位点覆盖物，以图片中心对准坐标点。floorId初始为空，第一次update前不显示。
 * animTo在主线程逐帧插值移动，每帧回调onAnimFrame。
 */
public class SimpleLocationMarker extends SimpleImageMarker {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The running animation. Frames of an animator that is no longer this one are ignored.
     */
    private volatile ValueAnimator animator = null;
    private OnLocationMarkAnimListener animListener = null;

    public SimpleLocationMarker(Context context) {
        // A point on no floor: the overlay controller keeps the marker hidden until update() and
        // does not drop it, as it drops cells without a point.
        super(context, new Coordinate(0, 0), "");
        // Default image: a plain placeholder, a solid blue triangle pointing to the top (bearing 0).
        setImageBitmap(BitmapDecoder.decodeBitmap("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAA0klEQVR42u3QyQmAUBAEUTMyRRM2BsWrIP5t1pqGDqDettVqtVrNZvtxXs8LgByPRUADvONxCGiAr3gMAhrgLz49AhqgNT4tAhqgNz4dAhpgND4NAhpgNj48AhpgVXxYBDTA6vhwCGgAqfgwCGgA6Xj3CGgArXi3CGgA7Xh3CGgAq3g3CGgA63hzBDSAl3gzBDSAt3h1BDSA13g1BDSA93hxBDRAlHgxBDRAtPjlCGiAqPHLENAA0eOnEdAAWeKHEdAA2eK7EdAAWeObEfAAtRprN1/ciDk0sH9sAAAAAElFTkSuQmCC"));
    }

    public void setOnLocationMarkAnimListener(OnLocationMarkAnimListener listener) {
        this.animListener = listener;
    }

    /**
     * 立即设置楼层与位置，并停止正在进行的动画
     */
    public void update(String floorId, Coordinate coordinate) {
        stopAnim();
        floorId(floorId);
        coordinate(coordinate);
    }

    /**
     * 从当前位置匀速移动到target，楼层不变
     */
    public void animTo(final Coordinate target, long duration) {
        stopAnim();
        final Coordinate from = getGeoCoordinate();
        final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation != animator) return;
                float fraction = animation.getAnimatedFraction();
                Coordinate current = new Coordinate(from.x + (target.x - from.x) * fraction, from.y + (target.y - from.y) * fraction);
                coordinate(current);
                if (null != animListener) animListener.onAnimFrame(current);
            }
        });
        animator = anim;
        // An animator needs a Looper thread, and updateLocation may come from any thread.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (anim == animator) anim.start();
            }
        });
    }

    @Override
    public void position(double[] screen) {
        setX((float) screen[0] - getWidth() / 2.0f);
        setY((float) screen[1] - getHeight() / 2.0f);
    }

    private void stopAnim() {
        final ValueAnimator running = animator;
        animator = null;
        if (null != running) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    running.cancel();
                }
            });
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public interface OnLocationMarkAnimListener {
        /**
         * 动画每一帧回调（主线程）
         * @param coordinate 当前插值位置
         */
        void onAnimFrame(Coordinate coordinate);
    }
}
