/*
 * Turns touch events into a drag by averaging the pointer positions into a focus point and
 * forwarding begin, move and end calls to one listener. onTouchEvent refreshes the focus before
 * every callback, so getFocusX and getFocusY read the value that callback is about. The boolean
 * from onMoveBegin decides whether the drag runs, while the result of onMove is ignored.
 */
package com.midaza.gl.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 拖动手势识别。焦点是按下的手指的平均位置（屏幕px）。
 * 第一根手指按下时开始，每次移动回调onMove，最后一根手指抬起或取消时结束。
 * 手指数变化时焦点会跳变，所以先结束再以新焦点重新开始；开始被拒绝时，之后每次移动再尝试开始。
 */
public class MoveGestureDetector {

    public interface OnMoveListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    private final OnMoveListener listener;
    /**
     * True only after onMoveBegin returned true; onMoveEnd is sent only in that state, so an end
     * never comes without an accepted begin.
     */
    private boolean inProgress = false;
    private float focusX;
    private float focusY;

    public MoveGestureDetector(Context context, OnMoveListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateFocus(event, -1);
                inProgress = listener.onMoveBegin(this);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                updateFocus(event, -1);
                // A refused drag is not restarted here; the next ACTION_MOVE offers onMoveBegin
                // again.
                restart();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer is still in the event and does not count.
                updateFocus(event, event.getActionIndex());
                restart();
                break;
            case MotionEvent.ACTION_MOVE:
                updateFocus(event, -1);
                if (inProgress) {
                    listener.onMove(this);
                } else {
                    inProgress = listener.onMoveBegin(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onMoveEnd(this);
                }
                inProgress = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** 焦点x坐标，屏幕px */
    public float getFocusX() {
        return focusX;
    }

    /** 焦点y坐标，屏幕px */
    public float getFocusY() {
        return focusY;
    }

    private void restart() {
        if (inProgress) {
            listener.onMoveEnd(this);
            inProgress = listener.onMoveBegin(this);
        }
    }

    /**
     * skipIndex drops one pointer from the mean; for pointers at (100, 200) and (300, 400) with
     * index 0 lifting, the focus becomes (300, 400).
     */
    private void updateFocus(MotionEvent event, int skipIndex) {
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        // With no counted pointer the previous focus is kept instead of dividing by zero.
        if (count > 0) {
            focusX = sumX / count;
            focusY = sumY / count;
        }
    }
}
