/*
 * Repeatedly adds step to an integer shown in a TextView while a view is held down. ACTION_DOWN
 * starts a worker thread that runs this object. Each pass posts an update to the UI thread and
 * then sleeps, shortening the pause when acceleration is on. ACTION_UP or ACTION_CANCEL sets
 * released, which ends the loop. A new press replaces worker, so a thread left from an earlier
 * press also stops once it is no longer the current worker.
 */
package org.zaldeno.ebookpal.activity;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class StepRepeatTouchListener implements View.OnTouchListener, Runnable
{
    private volatile boolean released = true;
    private volatile Thread worker;
    private int min, max;
    private int delay;
    private final int step;
    private boolean accelerate;
    private final TextView valueView;
    private OnValueChangedListener listener;
    private Activity activity;

    public StepRepeatTouchListener(Activity activity, TextView valueView, int step, int minimum, int maximum, boolean acc, OnValueChangedListener listener) {
        this.activity = activity;
        this.valueView = valueView;
        this.step = step;
        this.min = minimum;
        this.max = maximum;
        this.accelerate = acc;
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent event)
    {
        switch(event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                released = true;
                break;
            case MotionEvent.ACTION_DOWN :
                delay = 140;
                released = false;
                startRepeating();
                break;
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    @Override
    public void run() {
        int delay = this.delay;
        // Comparing with worker makes an older thread stop after a newer press has started another
        // one.
        while (!released && Thread.currentThread() == worker) {
            if (!released && Thread.currentThread() == worker) {
                activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // valueView must hold a decimal integer, or Integer.parseInt throws. A
                            // step that would leave [min, max] is skipped. For example, with max
                            // 10, step 3 and value 9, the result 12 is out of range, so the value
                            // stays at 9 and the listener is not called.
                            int value = Integer.parseInt(valueView.getText().toString());
                            if (value + step >= min && value + step <= max) {
                                value = value + step;
                                valueView.setText(String.valueOf(value));

                                if (listener != null) {
                                    listener.onValueChanged(value);
                                }
                            }
                        }
                });
            }

            try {
                Thread.sleep(delay);
                // With acceleration, the pauses run 140, 135, and so on down to 15 ms, then stay
                // at 15 ms.
                if (accelerate && delay > 15) {
                    delay -= 5;
                }
            } catch(InterruptedException ex) {
            }
        }
    }

    private void startRepeating() {
        worker = new Thread(this);
        worker.start();
    }

    public interface OnValueChangedListener
    {
        public void onValueChanged(int newValue);
    }
}
