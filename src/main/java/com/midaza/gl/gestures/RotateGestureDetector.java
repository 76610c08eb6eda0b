/*
 * Tracks the angle of the line through two pointers and reports its change per event to one
 * listener through begin, rotate and end calls. Pointer down and up events re-measure the baseline
 * angle, move events compute the wrapped difference and expose it through getRotationDelta, and
 * end() clears all state. tracking says a baseline exists, inProgress says the listener accepted
 * the gesture; a refused begin is offered again on each later move.
 */
package com.midaza.gl.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 双指旋转手势识别。第二根手指按下时开始，少于两根手指时结束。
 * 旋转量是两指连线的角度自上次回调以来的变化，单位度，屏幕上逆时针为正。
 */
public class RotateGestureDetector {

    public interface OnRotateListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateListener listener;
    private boolean tracking = false;
    private boolean inProgress = false;
    private float prevAngle;
    private float rotationDelta;

    public RotateGestureDetector(Context context, OnRotateListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                int skipIndex = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                // Counts the pointers left after this event, e.g. three pointers with one lifting
                // leave two, so the rotation continues on the new pair.
                int remaining = event.getPointerCount() - (skipIndex < 0 ? 0 : 1);
                if (remaining < 2) {
                    end();
                    break;
                }
                // The pair of pointers may change, so the angle is measured afresh.
                prevAngle = angle(event, skipIndex);
                // A begin callback fired below reads zero rotation rather than a stale delta.
                rotationDelta = 0;
                tracking = true;
                if (!inProgress) {
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!tracking || event.getPointerCount() < 2) {
                    break;
                }
                float angle = angle(event, -1);
                // Screen y grows downward, so a counter-clockwise twist lowers the angle.
                float delta = prevAngle - angle;
                // Wraps the change into (-180, 180]: prevAngle 170 and angle -170 give 340,
                // reduced to -20, a 20-degree turn across the seam of atan2.
                if (delta > 180) {
                    delta -= 360;
                } else if (delta <= -180) {
                    delta += 360;
                }
                rotationDelta = delta;
                prevAngle = angle;
                if (inProgress) {
                    listener.onRotate(this);
                } else {
                    inProgress = listener.onRotateBegin(this);
                }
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

    /** 自上次回调以来的旋转角度，单位度，屏幕上逆时针为正 */
    public float getRotationDelta() {
        return rotationDelta;
    }

    /**
     * Sends onRotateEnd only for an accepted gesture, then clears state so moves are ignored until
     * a pointer down leaves two or more pointers.
     */
    private void end() {
        if (inProgress) {
            listener.onRotateEnd(this);
        }
        inProgress = false;
        tracking = false;
        rotationDelta = 0;
    }

    /** Angle in degrees of the line from the first to the second pointer that is not skipped. */
    private static float angle(MotionEvent event, int skipIndex) {
        // Callers reach this only with at least two counted pointers, so second is always found;
        // the atan2 result lies in [-180, 180] degrees.
        int first = -1;
        int second = -1;
        for (int i = 0; i < event.getPointerCount() && second < 0; i++) {
            if (i == skipIndex) {
                continue;
            }
            if (first < 0) {
                first = i;
            } else {
                second = i;
            }
        }
        return (float) Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first),
                event.getX(second) - event.getX(first)));
    }
}
