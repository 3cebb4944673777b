/*
 * Feeds every touch to a gesture detector. Its fling callback picks the larger of the horizontal
 * and vertical travel and calls the matching swipe method, which subclasses override to act.
 */
package in.dortarix.godel.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import in.dortarix.godel.ui.DortarixBrowserFragment;

/**
 * Reads flings on a view as swipes in four directions; the view still gets its touches unless a
 * swipe handler returns true.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Both limits are in pixels: a swipe needs more than 100 px of travel and more than 100 px per
     * second of speed along its axis.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector detector;

    public OnSwipeTouchListener(DortarixBrowserFragment fragment) {
        detector = new GestureDetector(fragment.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // The dominant axis decides alone. A fling with dx 150, dy 40 and 300 px/s across
                // is a right swipe; with dx -80 it is too short and returns false.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                        return dx > 0 ? onSwipeRight() : onSwipeLeft();
                    }
                } else if (Math.abs(dy) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                    return dy > 0 ? onSwipeDown() : onSwipeUp();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns whether the detector handled the event; for a fling, that is the swipe method's
        // result.
        return detector.onTouchEvent(event);
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeUp() {
        return false;
    }

    public boolean onSwipeDown() {
        return false;
    }
}
