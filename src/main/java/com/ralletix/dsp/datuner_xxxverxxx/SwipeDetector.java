package com.ralletix.dsp.datuner_xxxverxxx;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Looks at how screen swipes are done, and fires
 * events based on how swiping is done.
 */
public class SwipeDetector implements View.OnTouchListener {
    /**
     * Named by direction: LR is left to right, TB is top to bottom.
     */
    public enum SwipeAction { LR, RL, TB, BT, None };

    // Implement this interface to listen to Swipe events that happen
    public interface SwipeDetectorAction {
        void onSwipe(float xDown, float xUp, float yDown, float yUp, SwipeAction swipe);
    }

    private float minDistanceX, minDistanceY;
    private float downX, downY, upX, upY;
    /**
     * Weak reference, so the detector does not keep its listener alive. The initial empty
     * reference means no event is fired.
     */
    WeakReference<SwipeDetectorAction> listener = new WeakReference<>(null);

    public SwipeDetector() {
        super();

        // Set some defaults
        minDistanceX = 100;
        minDistanceY = 100;
    }

    // Sets the minimum swipe distance (in pixels) for a swipe action
    public void setThresholds(float inMinDistanceX, float inMinDistanceY) {
        minDistanceX = inMinDistanceX;
        minDistanceY = inMinDistanceY;
    }

    public void setListener(SwipeDetectorAction action) {
        listener = new WeakReference<>(action);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean bResult = false;
        SwipeAction swipe = SwipeAction.None;
        try {
            // performClick runs once per gesture, on the up event, and its result is what onTouch
            // returns.
            if (event.getAction() == MotionEvent.ACTION_UP) bResult = v.performClick();
        }
        catch  (Exception ex) { }

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
            } break;

            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are down minus up, so a negative deltaX means the finger moved right
                // (LR).
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // Horizontal swipe detection
                if (Math.abs(deltaX) >= minDistanceX) {
                    swipe = (deltaX < 0) ? SwipeAction.LR : swipe;
                    swipe = (deltaX > 0) ? SwipeAction.RL : swipe;
                }

                // Vertical swipe detection
                else if (Math.abs(deltaY) >= minDistanceY) {
                    swipe = (deltaY < 0) ? SwipeAction.TB : swipe;
                    swipe = (deltaY > 0) ? SwipeAction.BT : swipe;
                }

            } break;
        }

        // Fire the event if a swipe action was detected
        if (swipe != SwipeAction.None) {
            SwipeDetectorAction sa = listener.get();
            if (sa != null)
                sa.onSwipe(downX, upX, downY, upY, swipe);
        }

        return bResult;
    }
}
