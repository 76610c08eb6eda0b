/*
 * Builds a vertical zoom control: a button that calls zoomIn on the attached MapView, a thin
 * divider, and a button that calls zoomOut, all created in code from embedded image data.
 * onAttachMapView stores the map the buttons act on, and clicks made before that do nothing.
 * onDraw paints a rounded panel behind the children, first in the border colour and then as a
 * white inset, so the border shows as a ring of borderWidth around the buttons. setEnable shows or
 * hides the whole control.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midaza.gl.util.BitmapDecoder;
import com.midaza.gl.util.DisplayUtils;
import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.IZoomView;

/*
 *   缩放控件
 */


public class ZoomView extends LinearLayout implements IZoomView {

    /**
     * Set only by onAttachMapView, and null until then.
     */
    private MapView mapView;
    /**
     * Shared by both drawing passes in onDraw, which switches its colour between them; initPaint
     * creates it before anything draws.
     */
    private Paint paint = null;

    /**
     * 圆角半径
     */
    private float cornerRadius = 10;

    /**
     * 边框的宽度
     */
    private float borderWidth = 5;

    /**
     * 边框颜色
     */
    private int borderColor = 0x00FFFFFF;


    public ZoomView(Context context) {
        super(context);
        initViews(context);
    }

    public ZoomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ZoomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        initPaint();
        // These pixel values replace the field defaults, so the panel's corners and border scale
        // with screen density.
        cornerRadius = DisplayUtils.dpToPx(context, 3);
        borderWidth = DisplayUtils.dpToPx(context, 1);
        borderColor = Color.parseColor("#55939192");
        // Each button is a 32 dp square; the divider is 24 dp wide and 1 dp high, and the
        // horizontal gravity centres it under the buttons.
        int buttonSize = DisplayUtils.dpToPx(context, 32);
        int lineWidth = DisplayUtils.dpToPx(context, 24);
        int lineHeight = DisplayUtils.dpToPx(context, 1);
        LayoutParams layoutParams = new LayoutParams(buttonSize, LayoutParams.WRAP_CONTENT);
        // Fixes the control's width to one button and lets its height follow the three children.
        setLayoutParams(layoutParams);
        // A clickable container consumes touches that land on it but miss a button, so those
        // touches don't reach views behind it.
        setClickable(true);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Giving the layout a background makes Android call its onDraw, which a LinearLayout
        // without a background normally skips.
        setBackgroundColor(Color.TRANSPARENT);
        ImageView zoomInImageView = new ImageView(context);
        zoomInImageView.setLayoutParams(new ViewGroup.LayoutParams(buttonSize, buttonSize));
        // The string is handed to BitmapDecoder, and the resulting bitmap becomes the top button's
        // image.
        zoomInImageView.setImageBitmap(BitmapDecoder.decodeBitmap("iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAACNklEQVR42u3cTY4SQRiA4VmrJ5qVKxOVFXSTsavoYstJ4AqiF8I1Ri+iO0b7a1hMkGmNDDGR50kqmfQsSBdv+Evqu7kBAAAAAAAAAAAAAAAAAAAAAAAAAAAAeDqj0ejZZJJvq6akWJO7fBvX7Ay/9bKuX4ybsqhT2XTr+2FtxrksXs1mz+0QgybN7E0XzHaa57tu/TisXVyL/9khBtWpXcarzoN4+hXXqtyu7BDDAeXyvovl/kRA99PUru0Qg6a5fDiO50FEH+0QAkJACAgBgYAQEAJCQCAgBISAEBACEhACQkAICAEJCAEhIASEgEBACIhhcR69Sul1nfIyDv3tn+DLrTrNvzwaUJ5/vfjj9wcb22Uco45z+go4Q0zEqGPQQVO23RP77dSJ0f9txT3u77X9HPduKsgZYqxKt4mbo0EH17J2ce+xB0r4SzGb59Sgg2tZce+Td21WgoAE9M/ewlL5dLVvYal7C8vews77EJ1jWlj3gfIaP0RnH6LPFl9l4ytt1bSrKrXr+C3msiu+qj/+Nf7Sjx/3GPca92yknh8SEZCAEBACQkAIyA4hIASEgBAQCAgBISAEBAJCQAgIASEgASEgBISAEJCAEBAXtp/P8+sJ2P5amq/tEMMBpXZ5aqBDXKtyu7JDDOqPUaeyPRrosOvPqt/lt3aIQXEefRxT0VLZxKvOYW3GuSyMnOOPxESMGC0Ts3n61f1tSgYAAAAAAAAAAAAAAAAAAAAAAAAAAADwxH4CRTtxho/C7FAAAAAASUVORK5CYII="));//zoomIn
        zoomInImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until a map is attached.
                if (mapView != null) {
                    mapView.zoomIn();
                }
            }
        });

        addView(zoomInImageView);
        View horizontalLineView = new View(context);
        horizontalLineView.setLayoutParams(new ViewGroup.LayoutParams(lineWidth, lineHeight));
        horizontalLineView.setBackgroundColor(Color.parseColor("#98c4c6cc"));
        addView(horizontalLineView);

        ImageView zoomOutImageView = new ImageView(context);
        zoomOutImageView.setLayoutParams(new ViewGroup.LayoutParams(buttonSize, buttonSize));
        // Built the same way as the top button, but its click calls zoomOut.
        zoomOutImageView.setImageBitmap(BitmapDecoder.decodeBitmap("iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAABBUlEQVR42u3YTU7DMBAG0B6hHIqy6CYScRa2Ext6pLKDa9HLUIkm/Ih9ukCV35PmAJY+e2a82QAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA3Jiu67YhjTHkchxyeW2p+lRelrPv9/FOElYKOd+HNL2HVD6GXD9bqq8zp+n0GMcHSVgboDjW+TaeWwvPX5Vzn6cnSVhpSPW53fD8vESxHCRBgATof1pYnVtYbbiFVS3sGvMmshtSObU6RAdD9HWWFbaPJX2vtOWtpfpd45evDEkAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAG7NBYcOAjaIqJVMAAAAAElFTkSuQmCC"));
        zoomOutImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null) {
                    mapView.zoomOut();
                }
            }
        });
        addView(zoomOutImageView);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn after onDraw returns, so the panel painted here stays underneath the
        // buttons and the divider.
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // First pass: four discs of cornerRadius at the corners and four strips of borderWidth
        // along the edges form the outer rounded outline.
        paint.setColor(borderColor);
        //左上角圆角
        canvas.drawCircle(cornerRadius, cornerRadius, cornerRadius, paint);

        //右上角圆角
        canvas.drawCircle(width - cornerRadius, cornerRadius, cornerRadius, paint);

        //右下角圆角
        canvas.drawCircle(width - cornerRadius, height - cornerRadius, cornerRadius, paint);

        //左下角圆角
        canvas.drawCircle(cornerRadius, height - cornerRadius, cornerRadius, paint);


        //上中间
        canvas.drawRect(cornerRadius, 0, width - cornerRadius, 0 + borderWidth, paint);
        //下中间
        canvas.drawRect(cornerRadius, height - borderWidth, width - cornerRadius, height, paint);
        //左中间
        canvas.drawRect(0, cornerRadius, borderWidth, height - cornerRadius, paint);
        //右中间
        canvas.drawRect(width - borderWidth, cornerRadius, width, height - cornerRadius, paint);


        // Second pass paints white over the inside, leaving only borderWidth of the border colour
        // visible; the inner radius cornerRadius - borderWidth assumes cornerRadius is at least
        // borderWidth. Example: with cornerRadius 6 and borderWidth 2, the white discs have radius
        // 4 and the middle rectangle covers x from 2 to width-2 and y from 6 to height-6.
        paint.setColor(Color.WHITE);
        //左上角圆角
        canvas.drawCircle(cornerRadius, cornerRadius, cornerRadius - borderWidth, paint);

        //右上角圆角
        canvas.drawCircle(width - cornerRadius, cornerRadius, cornerRadius - borderWidth, paint);

        //右下角圆角
        canvas.drawCircle(width - cornerRadius, height - cornerRadius, cornerRadius - borderWidth, paint);

        //左下角圆角
        canvas.drawCircle(cornerRadius, height - cornerRadius, cornerRadius - borderWidth, paint);

        //中间
        canvas.drawRect(0 + borderWidth, 0 + borderWidth + (cornerRadius - borderWidth), width - borderWidth, height - (borderWidth + (cornerRadius - borderWidth)), paint);
        //上中间
        canvas.drawRect(0 + borderWidth + (cornerRadius - borderWidth), 0 + borderWidth, width - borderWidth - (cornerRadius - borderWidth), 0 + borderWidth + (cornerRadius - borderWidth), paint);
        //下中间
        canvas.drawRect(0 + borderWidth + (cornerRadius - borderWidth), height - borderWidth - (cornerRadius - borderWidth), width - borderWidth - (cornerRadius - borderWidth), height - borderWidth, paint);

    }

    @Override
    public void onAttachMapView(MapView mapView) {
        // Replaces any earlier map; passing null makes the buttons do nothing again.
        this.mapView = mapView;
    }

    @Override
    public void setEnable(boolean enable) {
        // GONE also frees the control's layout space, unlike INVISIBLE.
        setVisibility(enable ? VISIBLE : GONE);
    }
}
