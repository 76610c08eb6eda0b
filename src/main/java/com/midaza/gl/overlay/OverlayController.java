/*
 * Keeps map overlay views inside a container and moves each one to the screen point of its map
 * coordinate. Cell bookkeeping runs on a private worker thread: addCell, removeCell and clearCells
 * post their list changes there, then post the matching addView or removeView to the main thread.
 * scheduleUpdate queues a single UpdateTask on the worker, which rereads the container rectangle,
 * converts each cell's coordinate through the MapView and posts a visibility and position change
 * to each view. setContainer must be called before addCell or removeCell, and release stops
 * further updates.
 */
package com.midaza.gl.overlay;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.view.MapView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * 覆盖物容器
 */
public class OverlayController implements OverlayHost<ViewGroup> {
    private static String TAG = OverlayController.class.getName();
    private HandlerThread               workerThread;
    private Handler                     workerHandler;
    private ViewGroup                   container;
    private Rect                        bounds;
    private MapView                     mapView;
    private final Handler mainHandler;
    private UpdateTask updateTask;
    /**
     * Cleared by release, after which scheduleUpdate does nothing; volatile so a write made on one
     * thread is seen by scheduleUpdate on another.
     */
    private volatile boolean attached           = false;

    /**
     * Read and changed only inside tasks posted to workerHandler, which keeps all list access on
     * the worker thread. Entries are weak, so a cell held nowhere else can be collected, and
     * UpdateTask then drops its entry.
     */
    private final List<WeakReference<OverlayCell>> cells = new ArrayList<>();

    public OverlayController(MapView mapView) {
        this.mapView = mapView;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.workerThread = new HandlerThread("OverlayControllerThread");
        this.attached = true;
        this.updateTask = new UpdateTask(this);
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        this.workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void scheduleUpdate() {
        if (!attached) {
            return;
        }

        if (container == null) {
            return;
        }

        // Removing a pending copy before posting folds a burst of requests into one run; a run
        // already in progress is not stopped, so the new copy runs after it.
        workerHandler.removeCallbacks(updateTask);
        workerHandler.post(updateTask);
    }

    @Override
    public void release() {
        attached = false;
        try {
            // Quitting the looper discards queued tasks, and later posts to workerHandler are not
            // run.
            workerThread.quit();
        } catch (Exception e) {
        }
    }

    @Override
    public int addCell(final OverlayCell cell) {
        // Only Views can be placed in the container; anything else, including null, gets -1.
        if (!(cell instanceof View)) {
             return -1;
        }
        // Throws IllegalArgumentException if setContainer has not been called. The 0 returned
        // below comes back before the queued work runs, so it does not mean the view is already
        // added.
        checkContainer();

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                final WeakReference<OverlayCell> wrapper = wrapCell(cell);
                // contains calls the new wrapper's equals, so adding the same cell twice only
                // triggers a refresh instead of a second entry and a second addView.
                if (cells.contains(wrapper)) {
                    scheduleUpdate();
                } else {
                    cells.add(wrapper);
                    final View view = (View)cell;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                container.addView(view);
                                // New views start hidden until UpdateTask positions them, so they
                                // are not shown at their default layout position first.
                                view.setVisibility(View.INVISIBLE);
                                scheduleUpdate();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        });
        return 0;
    }

    @Override
    public int removeCell(final OverlayCell cell) {
        if (null == cell) {
            return -1;
        }
        if (!(cell instanceof View)) {
            return -1;
        }
        checkContainer();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                final WeakReference<OverlayCell> wrapper = wrapCell(cell);
                // A cell that was never added, or was already removed, is ignored, and 0 is still
                // returned.
                if (!cells.contains(wrapper)) {
                    return;
                }
                cells.remove(wrapper);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView((View) cell);
                    }
                });
            }
        });
        return 0;
    }

    @Override
    public int clearCells() {
                // Returns 0 at once; the removals run later on the worker thread and then on the
                // main thread.
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cells.size() == 0) {
                            return;
                        }
                        for (Iterator<WeakReference<OverlayCell>> iterator = cells.iterator(); iterator.hasNext();) {
                            final OverlayCell cell = iterator.next().get();
                            if (cell == null) {
                                // A cleared reference is skipped without being removed here; the
                                // next UpdateTask run drops it.
                                continue;
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (cell instanceof View) {
                                        container.removeView((View) cell);
                                    }
                                }
                            });
                            // Removal goes through the iterator; removing from cells directly
                            // inside this loop would make the next call to next throw
                            // ConcurrentModificationException.
                            iterator.remove();
                        }
                }
            });

        return 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the worker thread if the controller is collected without release having been
        // called.
        this.release();
    }

    // 按所引用的覆盖物判断相等的弱引用
    private WeakReference<OverlayCell> wrapCell(OverlayCell cell) {
        // Because equals compares referents, a fresh wrapper built for a cell matches the stored
        // one in contains and remove; a cleared wrapper equals nothing.
        return new WeakReference<OverlayCell>(cell) {
            @Override
            public int hashCode() {
                // Once cleared, it falls back to the reference's own identity hash.
                return get() == null ? super.hashCode() : get().hashCode();
            }

            @Override
            public boolean equals(Object o) {
                if (get() == null) {
                    return false;
                }
                if (!(o instanceof WeakReference)) {
                    return false;
                }
                WeakReference lhs = (WeakReference) o;
                return get().equals(lhs.get());
            }
        };
    }

    @Override
    public void setContainer(ViewGroup container) {
        this.container = container;
        // Replaces any earlier container without moving views already added to it; a null argument
        // throws NullPointerException here.
        this.container.setBackgroundColor(Color.TRANSPARENT);
    }
    private void checkContainer() {
        if (container == null) {
            throw new IllegalArgumentException("Container is null.Try call method<init>.");
        }
    }

    // 在工作线程中按当前楼层与屏幕坐标刷新覆盖物的位置与可见性
    private static class UpdateTask implements Runnable {
        /**
         * Weak, so the task sitting in the worker looper's queue does not keep the controller
         * reachable, which lets finalize call release.
         */
        private WeakReference<OverlayController> controllerRef;

        private UpdateTask(OverlayController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void run() {
            if (controllerRef == null || controllerRef.get() == null) {
                return;
            }
            final OverlayController controller = controllerRef.get();
            if (controller.container == null || controller.mapView == null) {
                return;
            }
            // The container's rectangle is read again on every run, so a layout after the first
            // run or a later size change is followed.
            controller.bounds = new Rect(controller.container.getLeft(), controller.container.getTop(), controller.container.getRight(), controller.container.getBottom());
            Iterator<WeakReference<OverlayCell>> iterator = controller.cells.iterator();
            while (iterator.hasNext()) {
                WeakReference<OverlayCell> ref = iterator.next();
                final OverlayCell cell = ref.get();
                if (null == cell) {
                    iterator.remove();
                    continue;
                }
                final Coordinate geoCoordinate = cell.getGeoCoordinate();
                // A cell with no coordinate is dropped from tracking, but its view is not removed
                // from the container and keeps its last visibility and position.
                if (null == geoCoordinate) {
                    iterator.remove();
                    continue;
                }
                // Shown only when the cell has a floor id that StringUtils matches against the
                // map's current floor; cells with an empty id or on another floor take the else
                // branch and are hidden.
                if (!StringUtils.isEmpty(cell.getFloorId()) && StringUtils.isSameString(controller.mapView.getCurrentFloorId(), cell.getFloorId())) {
                    final Coordinate screen = controller.mapView.worldCoordinate2ScreenCoordinate(geoCoordinate);
                    if (null == screen) {
                        // With no screen point, the view keeps its previous visibility and
                        // position.
                        continue;
                    }
                    if (!(cell instanceof View)) {
                        continue;
                    }
                    final View target = (View) cell;
                    // Rect.contains includes left and top but excludes right and bottom, and the
                    // casts truncate toward zero. With bounds (0, 0, 1080, 1920), a point (540.7,
                    // 1920.2) becomes (540, 1920) and is outside, while (-0.5, 10) becomes (0, 10)
                    // and is inside.
                    final boolean inBounds = controller.bounds.contains((int) screen.x, (int) screen.y);
                    // This runs on the worker thread, so the view change is posted through the
                    // view to the UI thread, using the screen and inBounds values captured in this
                    // run.
                    target.post(new Runnable() {
                        @Override
                        public void run() {
                            if (inBounds) {
                                target.setVisibility(View.VISIBLE);
                                cell.position(new double[]{screen.x, screen.y});
                            } else  {
                                target.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                } else {
                    // The cast holds because addCell stores only cells that are Views.
                    final View view = (View) cell;
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }
    }
}
