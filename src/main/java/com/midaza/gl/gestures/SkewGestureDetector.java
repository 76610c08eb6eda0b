/*
 * Recognizes a vertical two-finger drag and reports the change of the fingers' mean y to one
 * listener. A pointer down or up ends any gesture and, when exactly two pointers remain, stores
 * their start positions; the first move that takes both past touchSlop decides once between
 * accepting and rejecting, and later moves report deltas. rejected holds that decision until the
 * next pointer change, since end() clears it.
 */
package com.midaza.gl.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 双指上下拖动（倾斜）手势识别。只在恰好两根手指、左右并排、同向竖直移动超过触摸阈值时开始；
 * 其他两指动作（缩放、旋转）在超过阈值时即被排除，直到手指数再次变化。
 * 倾斜量是两指平均y坐标自上次回调以来的变化，单位px，向下为正。
 */
public class SkewGestureDetector {

    public interface OnSkewListener {
        boolean onSkew(SkewGestureDetector detector);

        boolean onSkewBegin(SkewGestureDetector detector);

        void onSkewEnd(SkewGestureDetector detector);
    }

    private final OnSkewListener listener;
    /**
     * System touch slop in scaled pixels, the distance each finger must travel before the shape is
     * judged.
     */
    private final float touchSlop;
    private boolean tracking = false;
    private boolean rejected = false;
    private boolean inProgress = false;
    private float startX0, startY0, startX1, startY1;
    private float prevY;
    private float skewDelta;

    public SkewGestureDetector(Context context, OnSkewListener listener) {
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                end();
                int skipIndex = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                int remaining = event.getPointerCount() - (skipIndex < 0 ? 0 : 1);
                if (remaining == 2) {
                    // Picks the two pointers that stay: skipIndex -1 gives 0 and 1, 0 gives 1 and
                    // 2, 1 gives 0 and 2, 2 gives 0 and 1.
                    int first = skipIndex == 0 ? 1 : 0;
                    int second = skipIndex >= 0 && skipIndex <= 1 ? 2 : 1;
                    startX0 = event.getX(first);
                    startY0 = event.getY(first);
                    startX1 = event.getX(second);
                    startY1 = event.getY(second);
                    tracking = true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!tracking || rejected || event.getPointerCount() != 2) {
                    break;
                }
                float meanY = (event.getY(0) + event.getY(1)) / 2;
                if (!inProgress) {
                    float dx0 = event.getX(0) - startX0;
                    float dy0 = event.getY(0) - startY0;
                    float dx1 = event.getX(1) - startX1;
                    float dy1 = event.getY(1) - startY1;
                    // Undecided until both fingers have left the touch slop.
                    if (Math.hypot(dx0, dy0) < touchSlop || Math.hypot(dx1, dy1) < touchSlop) {
                        break;
                    }
                    // Fingers count as side by side when their start gap is wider than tall, e.g.
                    // (100, 500) and (300, 520) give 20 < 200.
                    boolean sideBySide = Math.abs(startY1 - startY0) < Math.abs(startX1 - startX0);
                    boolean sameDirection = dy0 * dy1 > 0;
                    // Each finger must move more than twice as far vertically as horizontally: dy
                    // 30 with dx 10 passes, dx 20 fails.
                    boolean vertical = Math.abs(dy0) > 2 * Math.abs(dx0) && Math.abs(dy1) > 2 * Math.abs(dx1);
                    if (!(sideBySide && sameDirection && vertical) || !listener.onSkewBegin(this)) {
                        rejected = true;
                        break;
                    }
                    inProgress = true;
                    // The baseline is the accept point, so the slop already travelled is never
                    // reported.
                    prevY = meanY;
                    skewDelta = 0;
                    break;
                }
                // A mean y going from 500 to 512 reports 12, downward.
                skewDelta = meanY - prevY;
                prevY = meanY;
                listener.onSkew(this);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                end();
                break;
            default:
                break;
        }
        return true;
    }

    /** 两指平均y坐标自上次回调以来的变化，单位px，向下为正 */
    public float getSkewDelta() {
        return skewDelta;
    }

    private void end() {
        if (inProgress) {
            listener.onSkewEnd(this);
        }
        inProgress = false;
        tracking = false;
        rejected = false;
        skewDelta = 0;
    }
}
