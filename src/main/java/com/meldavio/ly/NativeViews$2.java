package com.meldavio.ly;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch feedback that shrinks the view while pressed and restores it on release or cancel.
 */
class NativeViews$2 implements View.OnTouchListener {
        final float val$scale;

        NativeViews$2(float scale) {
            this.val$scale = scale;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Action 0 is ACTION_DOWN; 1 and 3 below are ACTION_UP and ACTION_CANCEL.
            if (motionEvent.getAction() == 0) {
                view.animate().scaleX(this.val$scale).scaleY(this.val$scale).setDuration(85L).start();
            } else {
                if (motionEvent.getAction() != 1) {
                    if (motionEvent.getAction() != 3) {
                        return false;
                    }
                }
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(210L).start();
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return false;
        }
    }
