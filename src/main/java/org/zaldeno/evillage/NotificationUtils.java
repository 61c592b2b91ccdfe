/*
 * Shows and hides three kinds of in-layout messages: a notification banner with text, an optional
 * icon and an optional dismiss button; a retry bar whose tap hides it and runs a callback; and
 * text views that fade in, then fade out after a delay. Views are found by fixed ids under the
 * given parent, activity window or fragment view, so each layout must contain them. The retry
 * helpers post their work through the activity's or fragment's run-on-UI-thread methods, while the
 * banner and toast helpers touch views directly and so belong on the UI thread. showToastOnHandler
 * keeps its pending fade-out in a static field so each call can cancel the previous one.
 */
package org.zaldeno.evillage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;

public abstract class NotificationUtils {

    /**
     * Holds the fade-out last scheduled by showToastOnHandler so the next call can cancel it. Only
     * the newest message's timer then runs. Removal uses the handler passed to that next call, and
     * the field is shared by all callers because it is static.
     */
    private static java.lang.Runnable pendingToast = null;

    /**
     * Returns null when the view tree has no retry bar, so callers that set visibility on the
     * result need a layout that contains it.
     */
    private static View findRetryView(View parent){
        return parent.findViewById(R.id.linRetry);
    }
    /**
     * Does nothing when the layout has no banner. A null parent throws inside the try and is only
     * printed.
     */
    public static void hideNotification(View parent) {
        try {
            View linNotif = parent.findViewById(R.id.linNotif);
            if (linNotif != null) {
                linNotif.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The null check runs on the caller's thread; the lookup and hiding run on the UI thread.
     */
    public static void hideRetry(Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findRetryView(activity.getWindow().getDecorView()).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same as hideRetry, but posts through the fragment's runOnUiThread2 and searches the
     * fragment's root view.
     */
    public static void hideRetryFragment(BaseFragment fragment) {
        fragment.runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                findRetryView(fragment.getView()).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Skipped when the activity is null or finishing. The click listener is replaced on every
     * call, so only the latest onRetry runs. The bar is hidden before onRetry, so a callback that
     * calls showRetry again leaves it visible.
     */
    public static void showRetry(Activity activity, final Runnable onRetry) {
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findRetryView(activity.getWindow().getDecorView()).setVisibility(View.VISIBLE);
                findRetryView(activity.getWindow().getDecorView()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideRetry(activity);
                        onRetry.run();
                    }
                });
            }
        });
    }

    /**
     * Fragment version of showRetry; it has no finishing check and hides the bar before running
     * onRetry in the same way.
     */
    public static void showRetryFragment(final BaseFragment fragment, final Runnable onRetry) {
        fragment.runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                findRetryView(fragment.getView()).setVisibility(View.VISIBLE);
                findRetryView(fragment.getView()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideRetryFragment(fragment);
                        onRetry.run();
                    }
                });
            }
        });
    }

    /**
     * Resolves the string through the parent's context, then shows it with no icon and no dismiss
     * callback.
     */
    public static void showNotificationFromResource(View parent, int stringRes, boolean showDismiss) {
        showNotification(parent, parent.getContext().getString(stringRes), showDismiss, null);
    }

    /**
     * Passes -1 as the icon, which hides the image view.
     */
    @Deprecated
    public static void showNotification(View parent, String message, boolean showDismiss, Runnable onDismiss) {
        showNotificationWithIcon(parent, message, showDismiss, onDismiss, -1);
    }
    /**
     * Makes the banner visible and fills it in. An iconRes above zero shows that drawable; zero or
     * below hides the image view. A layout without the image view skips the icon step. Any
     * exception, such as a missing banner or text view, is logged and printed, and the banner
     * stays as far as it got.
     */
    public static void showNotificationWithIcon(View parent, String message, boolean showDismiss, Runnable onDismiss, int iconRes) {
        try {
            final View notif = parent.findViewById(R.id.linNotif);
            notif.setVisibility(View.VISIBLE);
            TextView notifTextView = (TextView) notif.findViewById(R.id.textNotif);
            ImageView notifImageView = notif.findViewById(R.id.imgSimpleMsgBig);
            if (notifImageView != null) {
                if (iconRes > 0) {
                    notifImageView.setImageResource(iconRes);
                    notifImageView.setVisibility(View.VISIBLE);
                } else {
                    notifImageView.setVisibility(View.GONE);
                }
            }

            notifTextView.setText(message);
            notifTextView.setGravity(Gravity.CENTER);
            notifTextView.requestLayout();

            View btnDismiss = notif.findViewById(R.id.btnDismissNotif);

            // When dismissable, both the button and a tap anywhere on the banner fade it out and
            // then run onDismiss if one was given.
            if (showDismiss) {
                final View.OnClickListener dismissClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.fadeInOrOut(notif.getContext(), notif, false);
                        if (onDismiss != null) onDismiss.run();
                    }
                };
                btnDismiss.setVisibility(View.VISIBLE);
                btnDismiss.setOnClickListener(dismissClickListener);
                notif.setOnClickListener(dismissClickListener);
            } else {
                btnDismiss.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Sets the text and fades in parent, or the text view itself when parent is null. It then
     * schedules the fade-out after length milliseconds. new Handler() binds to the calling
     * thread's looper, so the caller must be on a looper thread, normally the UI thread. Each call
     * schedules its own fade-out and none are cancelled.
     */
    public static void showToast(View parent, final TextView textView, String message, int length) {
        if (textView != null) {
            textView.setText(message);
            final View backgroundToFadeIn = parent != null ? parent : textView;

            final Runnable toastRunnable = new Runnable() {
                @Override
                public void run() {
                    AppUtils.fadeInOrOut(textView.getContext(), backgroundToFadeIn, false);
                }
            };

            AppUtils.fadeInOrOut(textView.getContext(), backgroundToFadeIn, true);

            Handler handler = new Handler();
            handler.postDelayed(toastRunnable, length);

        } else {
            AppLogger.logInfo("warning: null TextView sent for decorator showMyToast");
        }
    }
    /**
     * Works like showToast with the text view as the faded view, and a tap on the text also fades
     * it out early.
     */
    @Deprecated
    public static void showToastDeprecated(final TextView textView, String message, int length) {
        if (textView != null) {
            textView.setText(message);
            final Runnable toastRunnable = new Runnable() {
                @Override
                public void run() {
                    AppUtils.fadeInOrOut(textView.getContext(), textView, false);
                }
            };

            AppUtils.fadeInOrOut(textView.getContext(), textView, true);

            Handler handler = new Handler();
            handler.postDelayed(toastRunnable, length);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.fadeInOrOut(textView.getContext(), textView, false);
                }
            });
        } else {
            AppLogger.logInfo("warning: null TextView sent for decorator showMyToast");
        }
    }

    /**
     * Unlike the other toast helpers, uses the caller's handler and first cancels the previous
     * pending fade-out, so a new message stays for its full length. For example, with length 2000
     * and a second call at 1500 ms, the text stays until 3500 ms. Any Throwable is printed and
     * ignored.
     */
    public static void showToastOnHandler(Handler handler, final TextView textView, String message, int length) {
        try {
            // Cancelling comes before the null check, so even a call with a null text view stops
            // the old timer.
            if (pendingToast != null) handler.removeCallbacks(pendingToast);
            if (textView != null) {
                textView.setText(message);
                pendingToast = new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.fadeInOrOut(textView.getContext(), textView, false);
                    }
                };

                AppUtils.fadeInOrOut(textView.getContext(), textView, true);

                handler.postDelayed(pendingToast, length);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.fadeInOrOut(textView.getContext(), textView, false);
                    }
                });
            } else {
                AppLogger.logInfo("warning: null TextView sent for decorator showMyToast");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
