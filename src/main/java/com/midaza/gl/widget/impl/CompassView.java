/*
 * Draws a compass image that turns with the map's current rotation, and when tapped animates the
 * map back to rotation 0. The MapView arrives only through refresh, which stores it and requests a
 * redraw. onDraw then reads the angle straight from that map on each frame, so nothing is drawn
 * until refresh has run at least once. The image starts as a built-in bitmap decoded during
 * construction and can be swapped by setCompassImage, which also records the source rectangle used
 * when drawing. Redraws are requested through postInvalidate, which Android allows from any
 * thread.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.util.BitmapDecoder;
import com.midaza.gl.view.MapView;
import com.midaza.gl.widget.ICompassView;

public class CompassView extends View implements ICompassView {
    /**
     * Set only by refresh. While it is null, onDraw draws nothing and resetRotate returns without
     * acting.
     */
    private MapView mapView = null;
    private Bitmap compassBitmap;
    /**
     * Source area of compassBitmap. It stays null for the built-in image, and a null source
     * rectangle makes drawBitmap use the whole bitmap.
     */
    private Rect bitmapRect;
    /**
     * Reused on every draw instead of allocating a new RectF per frame. onDraw resets it to the
     * full view bounds each time.
     */
    private RectF destRect;
    private Paint paint = new Paint();
    /**
     * Bound to the main looper, so the delayed repaint in resetRotate runs on the UI thread
     * whichever thread created the view.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public CompassView(Context context) {
        super(context);
        initView();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Shared by all three constructors, so every creation path gets the click handler and the
     * default image.
     */
    private void initView() {
        // Needed so that super.onTouchEvent treats a tap as a click and fires the listener below.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetRotate();
            }
        });
        destRect = new RectF();
        // 默认指南针图片（Base64 编码的 PNG）
        compassBitmap = BitmapDecoder.decodeBitmap("iVBORw0KGgoAAAANSUhEUgAAAGwAAABsCAYAAACPZlfNAAAABHNCSVQICAgIfAhkiAAADOhJREFUeJztnVtsFNcZx38zu15f1viy3l1sAwGMCYEAJqASIAkJhFZp7lGkSGnaokqV+hBVlWhfaHpRWyWhbaRWfWnVh6pKUlVRG6nBUGiDcUwSSLgEnDg2Jti1TX2315ibL3uZPpzd9Xq9992ZndPkJ628s56Z/Tx/f+d855zvnKMgH5WAG3AAFcHjYqAk+FMBrMFzfYAG3AKmgj+vBl8eYDj4XhqUfBuQBCuwHLgNWAYsAQpz/B3TwABwBegDehFCmxIzClYCrAPWACuAAoO/3wv0ABeBDoRXmgazCGYB7gDuAuoANb/mhPED3cB5oDN4nFfyLVgpcDewGbDn2ZZk3ATOAqeD7/NCvgSrAO4DGpgLEGTBB7QC75KHgMVowUqAB4AtiGJQZvzAOeAdDKznjBLMgij6dgJFBn2nUUwDJ4APgIDeX2aEYEuAx4HFBnxXPhkCDiKaCLqhp2AWYDewQ+fvMRMB4CTQjE4RpV4P0gk8DdTodH+zMwC8CYzn+sZ6VPxrgecQkeDnlUXAJmCUHIuWS8EURBH4MPKF6npgBdYjnktvrm6aK8GswFPAVj4/9VUqKIjutUrgM0RHdFbkQjAb8DVE398XxKYaWIrom8wq9M9WsCLg64ge9S9IjAPhbe1kEUFmI5gNIdayLO6Rc1RV5Tcb1m3Z466qPjbmGdK0rEuhXFKOGCr6lAw9LVPBLIhI0HSe9dLaNRv31dc9sd3hWGPRtLHmMc9ovm2KogLRmfApGdRpmQxjKMATwMoMrtWdHU5H2K6dLmddPm1JwCrEM0w7QMtEsN3AxgyuM4TV9pIloff1pXPvTchGREd4WqQr2Drg3nS/xChqiops7sJCZ+h4sa3QVWWzGT1inQ47EQO3KZOOYC4ydGOjeKLGXatE2KcqivrIYnd1Pm1KggI8CVSlekGqglkRfYO5ToDJKXdXVNZGf3av02HmYhFE0+hpUgwAUxXsQUTjz9RsKFu0QJz1ZWULRDQhtcCuVE5MRbBlwLaszDGIFaUlC8RZZS82u4eF2EEKTpFMMAvwGCaut0KssdtLKgsKFowQVNlsjhXFxTKMcqvAIyR51skE247IsjU9D9csjulJCvBYrVuGYhFEaXZXohMSCVaKyGySgu2V5XFF2eYwfeARyR5EslJMEgm2C5NHhZGsjRFwhH9XapfFw2Ausywm8QSrRIyYSsOKkvi9Givtdpk8DEQaYMwR+3iC7USivMHtDkdFicUStxgps1oXNZSVLTLSpiyxEKc6iiVYOSbuK4zFnsXOpEXeV6vdsnnZJkRuyDxiCXY3EnkXwNby8qRibE0QlJgUC/Cl6A+jBbMiWd0FUG9PHlSsKS2VzcMgRkp7tGBrSRBSmhGrqirL7cVJBVteUlyrqmaZxZQydqJ686P/goSNNjOy21nlLFRVW7Lzii2WovsrKx1G2JRjNkceRApWikgSkYo9LmfKRd0ed5WMxeJKIubORQq2DvPMfEyZTRWpBxN3lVfIFniA0GRt5EEIKfMKV9sX9tDHPXeRdA3oEGFtQoLZMGEGVDJKrVZLbXFRyuN0y4qLq4us8kUeREzODxm/HAnz4R9yuxZbFSXlNmOBqhR8xeV26WmTThQQdKhIwaTjfldV2nXSLqdDxnoMRAJqWDBTZe+mysbysrTrpIbysqV62GIAy0AIpiJyCqSjPkEPfTxWpdArYlJqAUVFJOmbOXcvJouLimzuQpsz+ZnzqS0qdFfabNLV14ixyUoVSVIAonm02l2jKkr6qc7mz1VMhNuK8DDp+G7dyu0LPly+AmXzFnAF/wdHRtA+Ogt98ydA7qtfcc/rV/77hhF25pgqK2J0WSr21det3lBWenv4gyVLUb79HZRNC7tClb3fQjt/Du2Pf4ChQQAaysvv2H/76jUvX/qs0zCjc0NFaMETabxslb24+I2tW/YWqKqod+9cj/qzF1Fuuy3uNUpNLcoDu9A6OmBMzD7a5qio+8uV/o8mfT7TLrUXg5sqkg2n/Hr9uh0lFksxAC436g9/DPYU1hUrXYS6/wVwijilxGIpeWXDnQuLVXNjVxGreEqBTVWVPW5XuNxTvrEXStJYBK6sHOW5b4YPv+yu2mxVVdMnyUZQrCLR2k9P11bX2i0WoVB5Bcq9O9O+h7LzAagQ1XaZ1Vr6eI1LpoixWEWiPsRtjsrww1U2bIT0o3pQVZT168OH91Q4ZFoDS5FKMKetcK78c2XRh+ue08hZbCvNxiaDsUk11DDj989FdIEslrvweufeBxRTLTOQDBUTryAdzeD01PXwwchI5jcanbt2YHr6eoIzzcasVIJ9ePVa+ElrrRfAn4HpPh9a2yfhw3fHPIM5Mc4gVGAm30akyj+HR0YmvN5JAG7dRGs+nvY9tOYmuHEDAM+sd+Lo2JjZ1vFIxJSKydZlT4QvENCODA+fDR1rr78K42Op32B8DO21P4cPDw8NnQtkUxcazy0VscWFNPygrfP0Va/3GgCTVwn8/CepiebxiHOviyrrqtc7+f22i6f1tFUHblkQ6QHSrBx60+fzj3u9g4/W1jQomqYwOYl24h2orES5bfnCtlkggNbSjParl2B4GABNVbXnW9v+esozMWH8X5AV/1EQ01oezLcl6fLej154anvHJxvxRyyMVulAadgE1cH29eAg2setMOGZO8di5eQd6y7c9+LLbxlrcU542wrI9l8GwJ8GBs/t+OkvNmq/fQU8QUEmPGjvJAhEqpwo39vH7w/88mz8k0yNR0GscPN8vi1JF5fLVTA0NLRfnZlRtMZ/oB17e177ah4OB8pDD6M89iT+goJAVVXVy5OTk9I0ZyL4nRWxiLAPibqoAEZHR73Dw8OjNTU1buWZZ1GeeRa6u9B6e0QQ4vOLeq1uFayqh2D+6MCVK8OSijULTFgRCy0OImGq2+XLl/tramrmclLqVgmBEl+j60YAOjIIaKG+xL58WpIpra2taT/81tbWfj1sMYA+mEsklVKwEydOpP3wm5ubZfWweYL1YILNzNLlyJEjI740cjK8Xq/36NGjWfQa5w0fwbXvQ4LNIKGX3bhxw9/f3z+c6vl9fX2Ds7OzUg2nBOlFBB3z5ofJlvIFQGdnZ8rF4qVLl2Stvy6F3kQK1k4Odi4wmgsXLqRcJ509e1bG+ktDrMANzBfsGhIWi8eOHUvZa5qammQUrAe4ETqIThE4b6gpOaC5uXl8ZmYm6Zje1NTUVEtLiyfZeSZknibRgn2K2CJQGnw+n9bb25vUc3p6emT0rilEVRUmWjAvEnpZZ2dnUjE6OjpkDDjOE5XCEStrypDNN3PJmTNnkoohYcDhBz6M/jCWYJNERCUycPTo0aRiNDY2yuZhnyC0mEe8vMQWJPKyM2fOTF6/fj3u7uWTk5PX2trabsT7vQkJILYaXkA8wcaAj3UzRwd6enrielB3d7dsxeEFIGZEmyjz9zgiCJGC9vb2uKK0t7fLVBxOI559TBIJdg14L+fm6MTp06fjinLq1CmZPOw4EQ3laJLl1r+PDnsR68Hhw4djiqJpGo2NjbIINggkzDdJJpgPaESCPsbOzs5bHo/navTnY2Nj4319fTJ0BmjAIZIEe6nMXukhiepmobu7e0Gx2NXVJUv99QGQ1NZUpxv9G7Hrt6lpa2tb8Ae3tbXJUBz2A8dSOTFVwbzAm5g8ajx58uQCcTJJIzCYKeBvpDjin86EviFEGWtaDh48OBgIBML1bSAQCBw6dGgonzYlQQPeAhbUvfFIdwZmKzH6t8zC8PDw7MjISHhmxMDAwMjExISZcxDfBy6mc0EmU2b/hYnTCSKDjK6uLjPXX51AU7oXZSJYAPg7cCWDa3WnpaWlO/S+qanpcj5tSUAv4hmm3VzKZlGRImAvJpuqpKoqBw4caPD7/dr+/fvN2B/aD7xGhgPF2a4CU4LY4l7W1aqNZgAhVsaTKLPdFMcLtCFWy5RmgbE80UcWnhUiF7sY+REDng5AplVljKQDeINgMmg25GrbKQ0RntqQcBaMzpxE9MfmJBU+1/uEdSG6sOqRbL6ZDkwjeody2m7VY2O3UUQRsIwYO8x9ThgAXkWHpo9eO/FNIXpFiggu363T95gNDeFRb6LT+idGPMiViN3W/9+jyHHgIMFpQXph1H9+AXBP8CXdGvlJmEWkUpzEgHW7jC6qyoHdwAYk3KssigAis+w4Iv/FEPJVtzgRu4HLuMlcANHubEGkAxpKvoOBSmAb0ID51x6eRuQLfkAa41e5Jt+ChbABdyI26FyKeezSEKH5RwivyvuIu1keTCTlCPHWINpyRheZAYRIFxHtybx5UyzMKFgkRYjtBFcgPK+G3Lcd/Yh8wL7gqwcTz5Ezu2DRWBABixuoAioQHlkSfNkQ2zZFMoMIvW8FX5OIBdHGgZHgT2mWvPgf3949RIIxnucAAAAASUVORK5CYII=\n");
        paint.setAntiAlias(true);

        // Requests a first draw, which still paints nothing until a MapView has been supplied.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing until refresh has supplied a map.
        if (mapView == null || compassBitmap == null) {
            return;
        }
        double rotate = mapView.getRotate();
        canvas.save();
        // Turns the canvas by the map rotation, in degrees, around the view centre. For example, a
        // 200x200 view with rotation 45 pivots at (100, 100). getWidth()/2 is integer division, so
        // an odd width of 101 pivots at 50.
        canvas.rotate((float) rotate, getWidth() / 2, getHeight() / 2);
        // The image is stretched to the full view size, so a bitmap whose aspect ratio differs
        // from the view's appears distorted.
        destRect.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(compassBitmap, bitmapRect, destRect, paint);
        // Restores the unrotated canvas so the rotation does not carry over to anything drawn
        // after this view.
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Super's return value is kept so the view still reports the touch as handled while
        // clickable. Super also performs the click on ACTION_UP, once per tap.
        boolean ret = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public void refresh(MapView mapView) {
        // Keeps the map for later draws and for resetRotate. The angle is not cached here; onDraw
        // reads it from the map.
        this.mapView = mapView;
        postInvalidate();
    }

    @Override
    public void setEnable(boolean enable) {
        // Uses GONE rather than INVISIBLE, so a disabled compass also gives up its layout space.
        setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCompassImage(Bitmap compassBitmap) {
        // Requires a non-null bitmap, since its size is read right away to build the source
        // rectangle that onDraw uses.
        this.compassBitmap = compassBitmap;
        bitmapRect = new Rect(0, 0, this.compassBitmap.getWidth(), this.compassBitmap.getHeight());
        postInvalidate();
    }

    /**
     * Called by the click listener. It animates the camera to rotation 0, and 100 ms later
     * repaints once using whatever rotation the map reports at that moment. Later calls to refresh
     * repaint again.
     */
    public void resetRotate() {
        if (mapView == null) {
            return;
        }
        mapView.animateCamera(CameraUpdateFactory.rotation(0.0));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postInvalidate();
            }
        }, 100);
    }
}
