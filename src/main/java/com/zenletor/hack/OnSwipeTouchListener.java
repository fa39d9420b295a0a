/*
 * Detects a leftward swipe on a view. onTouch hands each event to a GestureDetector, whose inner
 * GestureListener claims every gesture at its down event and calls the outer onSwipeLeft when a
 * fling qualifies. onSwipeLeft does nothing here unless a subclass overrides it.
 */
package com.zenletor.hack;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx) {
        this.gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {

    }

    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        private GestureListener() {
            super();
        }

        @Override
        public boolean onDown(MotionEvent e) {

            // Returning true from onDown keeps the gesture, so its move and up events arrive and a
            // fling can be seen.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // A fling counts only if it is more horizontal than vertical and both its distance and
            // X speed exceed 100. For example, moving from x 300 to 150 while y changes by 40, at
            // speed above 100, gives distanceX -150 and fires onSwipeLeft.
            if (Math.abs(distanceX) > Math.abs(distanceY) && (Math.abs(distanceX) > (float) this.SWIPE_DISTANCE_THRESHOLD) && (Math.abs(velocityX) > (float) this.SWIPE_VELOCITY_THRESHOLD)) {
                if (distanceX < 0.0F) {
                    OnSwipeTouchListener.this.onSwipeLeft();
                    return true;
                }
            }
            return false;
        }
    }

}
