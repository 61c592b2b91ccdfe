package org.zaldeno.evillage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.hermes.activity.GuideActivity;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

/**
 * The home area's small test helpers. The catalog is installed from the server stand-in the way
 * the first run does it (GuideActivity's install; its own test covers that path).
 */
public class HomeTests {
    public static ServerStandIn installCatalog() throws Exception {
        ServerStandIn server = ServerStandIn.forApp();
        if (GuideActivity.isInstallNeeded()) {
            Robolectric.buildActivity(GuideActivity.class).setup();
            // done when the guide moves on to the dashboard
            DictTests.waitFor(() -> {
                Intent next = nextStarted();
                return next != null && next.getComponent().getClassName().equals(DashboardActivityClassic.class.getName());
            });
        }
        return server;
    }

    /** The first shown TextView under root whose text (or first line) is text, or null. */
    public static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && (((TextView) root).getText().toString() + "\n").startsWith(text + "\n")) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The first shown view of the given type under root that shows text. */
    public static <T extends View> T withText(View root, String text, Class<T> type) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root)) {
            return withText(root, text) != null ? type.cast(root) : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = withText(((ViewGroup) root).getChildAt(i), text, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Clicks v, or its nearest ancestor that handles clicks. */
    public static void tap(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        DictTests.idle();
    }

    /** Drags the list's row item leftwards across most of the list, as a finger swipes it away. */
    public static void swipeLeft(RecyclerView list, View item) {
        int[] at = new int[2];
        item.getLocationInWindow(at);
        int[] origin = new int[2];
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + item.getWidth() * 0.9f;
        float y = at[1] - origin[1] + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
    }

    /** Presses the positive button of the dialog shown now (waiting for it to show). */
    public static void confirm() throws InterruptedException {
        DictTests.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        DictTests.idle();
    }

    /** The nearest ancestor of v (or v) of the given type. */
    public static <T> T ancestor(View v, Class<T> type) {
        while (v != null && !type.isInstance(v)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return type.cast(v);
    }

    /** The activity intent started last (null if none), after idling; the older ones are dropped. */
    public static Intent nextStarted() {
        DictTests.idle();
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the queue returns the newest first
        }
        return last;
    }

    /** Lays out root until a TextView showing text appears under it (the app's threads run meanwhile). */
    public static TextView waitText(View root, String text) throws InterruptedException {
        TextView[] found = new TextView[1];
        DictTests.waitFor(() -> {
            DictTests.layout(root);
            return (found[0] = withText(root, text)) != null;
        });
        return found[0];
    }
}
