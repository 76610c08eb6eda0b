/*
 * Draws a map scale bar: a horizontal line with end ticks and a label giving its length in metres.
 * setMinTitle picks the base distance. Each refresh asks MapUtil how many pixels that distance
 * covers on the given MapView, then steps up a fixed 1-2-5 table of metre values until the bar
 * reaches a third of the view's width. onDraw only reads the resulting pixelLength and
 * displayValue, so until a refresh has run the bar has zero length.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;

import com.midaza.gl.view.MapUtil;
import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.IScaleView;

import java.util.ArrayList;
import java.util.List;

public class ScaleView extends View implements IScaleView {

    private static final String TAG = ScaleView.class.getSimpleName();

    /**
     * Base distance in metres that is measured on the map; setMinTitle keeps it to 1, 2, 5 or 10.
     */
    private int scaleDistance = 1;

    /**
     * 宿主地图的视角和distance对应的长度(像素)
     */
    private float pixelLength;
    /**
     * Pixel width of all three lines, and also the left inset of the bar.
     */
    private float strokeWidth = 3;
    private Paint paint;
    /**
     * Ascending metre values from 1 to 5,000,000; refresh finds displayValue here by value and
     * moves to the next entry.
     */
    private List<Integer> scaleSteps = new ArrayList<>();
    /**
     * Only selects which warning text refresh logs when the bar is wider than the view.
     */
    private boolean firstRun = true;


    public ScaleView(Context context) {
        super(context);
        initView();
    }


    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return super.getContextMenuInfo();
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Metres written in the label; it starts as scaleDistance and refresh may raise it to a larger
     * step.
     */
    private int displayValue = 1;

    /**
     * Called by every constructor, so the step table and paint exist before refresh or onDraw use
     * them.
     */
    private void initView() {
        //米为单位算的(真实世界)
        scaleSteps.add(1);
        scaleSteps.add(2);
        scaleSteps.add(5);
        scaleSteps.add(10);
        scaleSteps.add(20);
        scaleSteps.add(50);
        scaleSteps.add(100);
        scaleSteps.add(200);
        scaleSteps.add(500);
        scaleSteps.add(1000);//1公里
        scaleSteps.add(2000);
        scaleSteps.add(5000);
        scaleSteps.add(10000);
        scaleSteps.add(20000);
        scaleSteps.add(50000);
        scaleSteps.add(100000);
        scaleSteps.add(200000);
        scaleSteps.add(500000);
        scaleSteps.add(1000000);
        scaleSteps.add(2000000);
        scaleSteps.add(5000000);
        paint = new Paint();
        paint.setAntiAlias(true);
        setClickable(false);
    }


    //设置完他,比例尺就知道当前比例是多少
    public void setMinTitle(int minTitle) {
        // Takes the largest candidate not above minTitle, e.g. 7 gives 5 and 30 gives 10; a value
        // below 1 leaves scaleDistance as it was.
        int[] scales = new int[]{1, 2, 5, 10};
        for (int i = 0; i < scales.length; i++) {
            if (minTitle >= scales[i]) {
                this.scaleDistance = scales[i];
                continue;
            }
            break;
        }
        if(scaleDistance < 1){
            scaleDistance = 1;
        }
        // The label shows the base distance until the next refresh scales it up.
        displayValue = scaleDistance;
    }

    @Override
    public void setEnable(boolean enable) {
        // GONE also makes refresh return without doing any work.
        setVisibility(enable ? VISIBLE : GONE);
    }


    @Override
    public void refresh(final MapView mapView) {
        // A hidden view is not updated at all, so showing it again needs another refresh.
        if (getVisibility() != VISIBLE) {
            return;
        }

        // Posted to the view's message queue, so the measurement and field updates run on the UI
        // thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (mapView == null) {
                    return;
                }
                //获取这个距离在地图上的实际长度
                //scaleDistance就是真实的距离,没有做过什么转化

                float pixelLength = MapUtil.getPixelLengthFromRealDistance(mapView, scaleDistance);
                if (firstRun) {
                    // On the first refresh the warning includes both the bar length and the view
                    // width.
                    if (pixelLength > getWidth()) {
                        Log.w(TAG, String.format("MinTitle给的太大,比例尺要显示的长度为:%f大于你所给的比例尺控件的宽度:%d", pixelLength, getWidth()));
                    }
                    firstRun = false;
                } else {
                    if (pixelLength > getWidth()) {
                        Log.w(TAG, "你应该把比例尺的宽度调宽一点,或者把单位长度设置小一些,因为你的单位长度的比例尺对应的屏幕坐标比比例尺控件的长度长");

                    }
                }
                // Stored before the loop, which then grows this field rather than the local value.
                ScaleView.this.pixelLength = pixelLength;


                // Each refresh restarts from the base distance, so zooming in can make the label
                // smaller again.
                displayValue = scaleDistance;

                //不短于控件宽度的1/3
                while (ScaleView.this.pixelLength < getWidth() / 3) {
                    // Pixels grow linearly with metres. Example: width 300, base 1 m at 20 px,
                    // target 100 (integer division); 2 m gives 40, 5 m gives 100, and the loop
                    // stops with the label at 5 m.
                    float pixelsPerMetre = pixelLength / (float) scaleDistance;
                    int indexOfScaleSteps = scaleSteps.indexOf((Object) displayValue);
                    // The largest step is kept, even when its bar is still shorter.
                    if (indexOfScaleSteps >= 20) {
                        break;
                    }
                    // The new length comes from the fixed pixels-per-metre rate, not from another
                    // MapUtil call.
                    displayValue = scaleSteps.get(indexOfScaleSteps + 1);
                    ScaleView.this.pixelLength = displayValue * pixelsPerMetre;
                }
                // Schedules onDraw with the new pixelLength and displayValue.
                ScaleView.this.postInvalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //画3条线
        drawScaleLines(canvas);
        //画文字提示
        drawLabel(canvas);
    }

    private void drawScaleLines(Canvas canvas) {
        paint.setStrokeWidth(strokeWidth);
        // The bar runs at 90% of the height; the ticks at both ends span 70% to 92.5% of the
        // height.
        canvas.drawLine(strokeWidth, 0.9f * getHeight(), pixelLength, 0.9f * getHeight(), paint);
        canvas.drawLine(strokeWidth, 0.7f * getHeight(), strokeWidth, 0.925f * getHeight(), paint);
        canvas.drawLine(pixelLength, 0.7f * getHeight(), pixelLength, 0.925f * getHeight(), paint);
    }

    private void drawLabel(Canvas canvas) {

        paint.setStrokeWidth(0);
        // Text size is a quarter of the view height, divided as integers before becoming a float.
        paint.setTextSize(getHeight() / 4);
        String valueString = displayValue + "米";
        // calculate label width
        float labelWidth = paint.measureText(valueString);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        // Centres the label over the bar; a label wider than the bar is placed at 0 instead.
        float x = (pixelLength - labelWidth) / 2;
        if (labelWidth > pixelLength) {
            x = 0;
        }

        // ascent is negative, so subtracting it puts the top of the text near a third of the
        // height.
        float y = getHeight() / 3 - fontMetrics.ascent;

        canvas.drawText(valueString, x, y, paint);
    }
}
