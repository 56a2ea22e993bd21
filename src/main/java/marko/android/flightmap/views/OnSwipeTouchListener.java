/*
 * Turns fling gestures on a view into one of four direction callbacks, which do nothing here and
 * are meant to be overridden. Every touch goes to a GestureDetector. onFling takes the axis with
 * the larger travel and fires a callback only when both the distance and the speed along that axis
 * exceed 5.
 */
package marko.android.flightmap.views;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Odchytavani gest
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning false leaves the touch unconsumed, so the view keeps its own touch handling.
        return false;
    }


    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Move more than x to left/right
         */
        private static final int SWIPE_THRESHOLD = 5;
        private static final int SWIPE_VELOCITY_THRESHOLD = 5;

        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector reports a later fling only if onDown returns true.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float distanceTop = 0;
            float distanceLeft = 0;


            try {
                distanceTop = e2.getY() - e1.getY();
                distanceLeft = e2.getX() - e1.getX();

                //Left || Right
                if (Math.abs(distanceLeft) > Math.abs(distanceTop)) {

                    // Example: travel dx -40 and dy 10 is horizontal, and 40 > 5, so a negative dx
                    // calls onSwipeLeft as long as the x speed is also above 5.
                    if (Math.abs(distanceLeft) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (distanceLeft > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                }
                //Top || Bottom
                else {
                    // Equal horizontal and vertical travel also ends up in this vertical branch.
                    if (Math.abs(distanceTop) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (distanceTop > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                    }
                }
            } catch (Exception exception) {
                // An exception while reading the events is logged, and the fling fires no
                // callback.
                exception.printStackTrace();
            }
            return false;
        }
    }
}
