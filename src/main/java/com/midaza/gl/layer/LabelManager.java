/*
 * Keeps a lock-guarded list of labels, sorted so pinned labels come first, and hides labels that
 * would overlap others on screen. addLabel re-sorts on every insert, so layout walks pinned labels
 * before unpinned ones and lets them claim space first. Each layout pass starts from an empty set
 * of claimed rectangles, keeps each label whose bounds touch none of them, and hides the rest.
 */
package com.midaza.gl.layer;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LabelManager {
    private ArrayList<Label> labels = new ArrayList<Label>();
    /**
     * Every public method takes this lock, so adds, removes and layout passes never interleave on
     * the list.
     */
    private Lock lock = new ReentrantLock();

    public void addLabel(Label labelToAdd) {
        lock.lock();
        try {
            labels.add(labelToAdd);
            Collections.sort(labels, ORDER_COMPARATOR);
        } finally {
            lock.unlock();
        }
    }

    public void removeLabel(Label labelToRemove) {
        lock.lock();
        try {
            labels.remove(labelToRemove);
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try {
            labels.clear();
        } finally {
            lock.unlock();
        }

    }

    /**
     * Hides visible labels whose bounds overlap an already placed label
     */
    public void layout() {

        lock.lock();
        try {
            HashMap<Label, RectF> drawnRectangles = new HashMap<Label, RectF>();
            // Labels that are already hidden are skipped and remain hidden; layout never makes
            // them visible again.
            for (Label label : labels) {
                if (!label.isVisible()) {
                    continue;
                }

                RectF screenRect = label.getBounds();

                if (null == screenRect) {
                    // no bounds: hide the label
                    label.setVisible(false);
                    continue;
                }

                // The first visible label with bounds is always kept, since nothing has been
                // placed yet.
                if (drawnRectangles.size() == 0) {
                    // Pin if the label is the first
                    drawnRectangles.put(label, screenRect);
                    label.setVisible(true);
                    continue;
                }

                boolean hasOverlap = false;
                for (RectF drawnRect : drawnRectangles.values()) {
                    // RectF.intersects uses strict comparisons, so rectangles that only share an
                    // edge do not overlap: (0,0,10,10) and (10,0,20,10) both stay visible, while
                    // (5,5,15,15) against (0,0,10,10) is hidden.
                    if (RectF.intersects(screenRect, drawnRect)) {
                        hasOverlap = true;
                        break;
                    }
                }
                if (!hasOverlap) {
                    // pin the label and save the occupied area.
                    drawnRectangles.put(label, screenRect);
                }
                label.setVisible(!hasOverlap);
            }
            // Sorting again keeps the order stable for drawing after the pass.
            Collections.sort(labels, ORDER_COMPARATOR);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Pinned labels drawn first
     */
    public static final Comparator<Label> ORDER_COMPARATOR = new Comparator<Label>() {
        @Override
        public int compare(Label lhs, Label rhs) {
            // A pinned label sorts before an unpinned one; labels with the same pinned flag are
            // ordered by ascending draw mode, and subtracting the small GL mode constants cannot
            // overflow.
            if (lhs.isPinned() != rhs.isPinned()) {
                return lhs.isPinned() ? -1 : 1;
            }
            return lhs.getDrawMode() - rhs.getDrawMode();
        }
    };
}
