/*
 * Follows one touch sequence at a time in a few fields, which ACTION_DOWN resets, so handleTouch
 * must get every event of the view in order. The press time and the finger positions recorded at
 * the first press and at the second finger are the reference points for the timeout and slop
 * checks.
 */
package com.dalnono.drawingview;

import android.view.MotionEvent;

/**
 * Sees every touch event before the view handles it. Its one gesture is a quick two-finger tap:
 * a second finger lands, and one of the two lifts within TAP_TIMEOUT_MS of the first press
 * without either moving more than TAP_SLOP_PX. The lift that ends the tap is claimed, and
 * onGesture is called. Every other event is left to the view.
 */
public abstract class GestureListener {
    /**
     * Both limits are measured from the first press: time in milliseconds, and movement in pixels
     * on each axis.
     */
    static final long TAP_TIMEOUT_MS = 300;
    static final float TAP_SLOP_PX = 30;

    private long downTime;
    private final float[] downX = new float[2];
    private final float[] downY = new float[2];
    /**
     * True while the touches since the first press can still become a two-finger tap.
     */
    private boolean possibleTap;
    private boolean twoFingers;

    public abstract void onGesture();

    /**
     * Returns true for the event that completes the gesture, after calling onGesture.
     */
    public boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                possibleTap = true;
                twoFingers = false;
                record(event, 0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger, or a second finger after the tap was already ruled out, ends the
                // chance of a tap.
                if (event.getPointerCount() == 2 && possibleTap) {
                    // Moves before this event were checked already, so both start here.
                    twoFingers = true;
                    record(event, 0);
                    record(event, 1);
                } else {
                    possibleTap = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the first two pointers are compared, since only two start points are
                // stored.
                for (int i = 0; i < Math.min(2, event.getPointerCount()); i++) {
                    if (Math.abs(event.getX(i) - downX[i]) > TAP_SLOP_PX
                            || Math.abs(event.getY(i) - downY[i]) > TAP_SLOP_PX) {
                        possibleTap = false;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Example: a first press at 1000 ms and a lift at 1250 ms give 250, within 300, so
                // this is a tap; a lift at 1350 ms is not.
                boolean tap = possibleTap && twoFingers && event.getPointerCount() == 2
                        && event.getEventTime() - downTime <= TAP_TIMEOUT_MS;
                // Cleared on every lift, so the other finger's later lift cannot report a second
                // tap.
                possibleTap = false;
                if (tap) {
                    onGesture();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                possibleTap = false;
                break;
        }
        return false;
    }

    private void record(MotionEvent event, int index) {
        downX[index] = event.getX(index);
        downY[index] = event.getY(index);
    }
}
