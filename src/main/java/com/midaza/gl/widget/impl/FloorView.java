/*
 * Shows floors as a vertical list of square, round-cornered buttons and highlights the one whose
 * id matches the floor last passed to refresh. setFloorModels copies the floors into the list the
 * adapter reads and resizes the ListView to show at most five rows. Whenever the adapter is
 * notified, getView rebuilds each row's text and highlight from that list and from currentFloorId.
 * A tap reports the previously current id and the tapped id to the listener, but does not itself
 * move the highlight; the highlight changes only when refresh receives a new id.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.util.DisplayUtils;
import com.midaza.gl.widget.IFloorView;

import java.util.ArrayList;
import java.util.List;

public class FloorView extends LinearLayout implements IFloorView {

    private Context context;
    /**
     * This list is owned here and read by the adapter. setFloorModels replaces its contents in
     * place, so the adapter keeps a valid reference.
     */
    private List<FloorDataModel> floorModels = new ArrayList<>();
    private ListView listView;
    private FloorAdapter adapter = null;
    private OnItemClickListener itemClickListener = null;
    /**
     * Compared with each row's floor id to choose the highlighted row, and passed as the previous
     * id when a row is clicked.
     */
    private String currentFloorId = "";
    private int selectedColor = Color.parseColor("#5898fa");
    /**
     * Pixel sizes set in init. Each row is itemSize square, and rows are separated by
     * dividerHeight.
     */
    private int itemSize, dividerHeight;

    public FloorView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FloorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FloorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }


    private void init() {
        itemSize = DisplayUtils.dpToPx(context, 32);
        dividerHeight = DisplayUtils.dpToPx(context, 0.5f);
        listView = new ListView(context);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDividerHeight(dividerHeight);
        adapter = new FloorAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (itemClickListener != null) {
                    // Stays empty when the position maps to no model, so the listener still fires,
                    // with an empty tapped id.
                    String currentFloorId = "";
                    if (adapter != null) {
                        FloorDataModel floorDataModel = adapter.getItem(position);
                        if (floorDataModel != null) {
                            currentFloorId = floorDataModel.getFloorId();
                        }
                    }
                    // Passes the field, not the local variable, as the previous floor. Tapping the
                    // current floor therefore gives two equal ids.
                    itemClickListener.onItemClick(FloorView.this.currentFloorId, currentFloorId);
                }
            }
        });
        this.addView(listView);

    }

    @Override
    public void setFloorModels(List<FloorDataModel> floorDataModelList) {
        // Copies the entries, so later changes to the caller's list do not alter the rows. The
        // argument must not be null.
        floorModels.clear();
        floorModels.addAll(floorDataModelList);
        if (listView != null) {
            // Posted to the ListView's queue, so the new size is applied later on the UI thread.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // The height fits at most five rows, and the list scrolls for more. With
                    // itemSize 64 and dividerHeight 1, three floors give 3*64 + 2*1 = 194, and
                    // eight floors are capped at 5*64 + 4*1 = 324. No floors give a height of 0,
                    // and the max call keeps the divider count from going negative.
                    int size = floorModels.size() > 5 ? 5 : floorModels.size();
                    int height = itemSize * size + Math.max(size - 1, 0) * dividerHeight;
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemSize, height);
                    listView.setLayoutParams(layoutParams);
                }
            });
        }
        // Rebinds the visible rows right away, while the resize above happens later.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void refresh(String currentFloorId) {
        // Only the id is stored here. Notifying the adapter makes getView recompute every row's
        // highlight against it.
        this.currentFloorId = currentFloorId;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setEnable(Boolean b) {
        setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private class FloorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return floorModels.size();
        }

        @Override
        public FloorDataModel getItem(int position) {
            // Out-of-range positions return null instead of throwing; both getView and the click
            // handler check for this.
            return position >= 0 && position < floorModels.size() ? (floorModels.get(position)) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomTextView floorItemView = null;
            // Reuses a recycled row when one is offered. Every row comes from this method, so
            // convertView is always a CustomTextView.
            if (convertView == null) {
                floorItemView = new CustomTextView(context);
            } else {
                floorItemView = (CustomTextView) convertView;
            }
            FloorDataModel floorDataModel = getItem(position);
            if (floorDataModel != null) {
                floorItemView.setText(floorDataModel.getNameEn());
                // Each row's floor id must be non-null, since equals is called on it.
                floorItemView.setHighlighted(floorDataModel.getFloorId().equals(currentFloorId));
            }
            return floorItemView;
        }

        @Nullable
        @Override
        public CharSequence[] getAutofillOptions() {
            return new CharSequence[0];
        }
    }

    private class CustomTextView extends TextView {
        private Paint paint = null;
        /**
         * The constructor replaces this with 3 dp, so the 10 is only the field default.
         */
        private float cornerRadius = 10;
        private int backgroundColor = Color.WHITE;

        public CustomTextView(Context context) {
            super(context);
            // Uses AbsListView.LayoutParams, the type ListView expects for its rows, sized
            // itemSize square.
            this.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            this.setGravity(Gravity.CENTER);
            cornerRadius = DisplayUtils.dpToPx(context, 3);
            initPaint();
        }

        private void initPaint() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(Color.WHITE);
        }

        void setHighlighted(boolean isHighlighted) {
            // Highlighted rows get selectedColor with white text; other rows get a white
            // background with black text. The new background is painted on the next onDraw.
            backgroundColor = isHighlighted ? selectedColor : Color.WHITE;
            setTextColor(isHighlighted ? Color.WHITE : Color.BLACK);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Paints a rounded-rectangle background: a circle at each corner, a full-width middle
            // band, and top and bottom strips between the corners. For example, with a 64x64 row
            // and radius 6, the band spans y 6 to 58 and the strips span x 6 to 58.
            int height = getHeight();
            int width = getWidth();
            //背景画布配色
            paint.setColor(backgroundColor);
            //四个圆角
            canvas.drawCircle(cornerRadius, cornerRadius, cornerRadius, paint);
            canvas.drawCircle(width - cornerRadius, cornerRadius, cornerRadius, paint);
            canvas.drawCircle(width - cornerRadius, height - cornerRadius, cornerRadius, paint);
            canvas.drawCircle(cornerRadius, height - cornerRadius, cornerRadius, paint);

            //矩形
            canvas.drawRect(0, cornerRadius, width, height - cornerRadius, paint);
            canvas.drawRect(cornerRadius, 0, width - cornerRadius, cornerRadius, paint);
            canvas.drawRect(cornerRadius, height - cornerRadius, width - cornerRadius, height, paint);

            // Runs after the background is painted, so the text appears on top of it.
            super.onDraw(canvas);
        }
    }
}
