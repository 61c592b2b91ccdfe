package org.zaldeno.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;

/**
 * Shows a one-time walkthrough over given views. Each prefs key marks one walkthrough as shown,
 * and at least 3000 ms are kept between any two.
 */
public class ShowcaseHelper {

    /**
     * Shared by all calls; canShowShowcase refuses another walkthrough within 3000 ms of this
     * time.
     */
    private static long lastShownTime;

    /**
     * The three arrays are read by the same index, so circleColors and padInDp must be at least as
     * long as targetResourceIds. The context must be an Activity. Any error, including a short
     * array, is only printed.
     */
    public static void showShowcase(Context context, int[] targetResourceIds, int[] circleColors, int[] padInDp, String showcasePrefsKey) {
        try {

            // Time and key are recorded before the sequence is built. A later failure still counts
            // as shown and blocks others for 3 s.
            if (!canShowShowcase(context, showcasePrefsKey))
                return;

            // don't show two or more showcase in the same time or close proximity
            lastShownTime = System.currentTimeMillis();

            //mark as shown
            markShowcaseShown(showcasePrefsKey);

            // show showcase
            e.a.a.a.c_2 sequence = new e.a.a.a.c_2();
            for (int i = 0; i < targetResourceIds.length; ++i) {
                e.a.a.a.b_2.m config = createShowcaseConfig((Activity) context);

                config.i(targetResourceIds[i]);
                config.c(circleColors[i]);
                config.f(padInDp[i]);

                sequence.a(config.a());
            }

            if(sequence.b() > 0)
                sequence.a();

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Same flow with View targets; viewDetails, when given, is attached to every item.
     */
    @Deprecated
    public static void showShowcase(Context context, View[] targets, View viewDetails, int[] circleColors, int[] padInDp, String showcasePrefsKey) {
        try {
            if ((!canShowShowcase(context, showcasePrefsKey)))
                return;

            // don't show two or more showcase in the same time or close proximity
            lastShownTime = System.currentTimeMillis();

            //mark as shown
            markShowcaseShown(showcasePrefsKey);


            // show showcase
            e.a.a.a.c_2 sequence = new e.a.a.a.c_2();


            for (int i = 0; i < targets.length; ++i) {
                e.a.a.a.b_2.m config = createShowcaseConfig((Activity) context);

                config.b(targets[i]);
                config.c(circleColors[i]);
                config.f(padInDp[i]);

                if (viewDetails != null)
                    config.a(viewDetails);

                sequence.a(config.a());
            }

            if(sequence.b() > 0)
                sequence.a();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Boxed variant: a null color or padding throws on unboxing, and the whole walkthrough is
     * skipped although already marked shown.
     */
    public static void showShowcase(Context context, View[] targets, View viewDetails, Integer[] circleColors, Integer[] padInDp, String showcasePrefsKey) {
        try {
            if ((!canShowShowcase(context, showcasePrefsKey)))
                return;

            // don't show two or more showcase in the same time or close proximity
            lastShownTime = System.currentTimeMillis();

            //mark as shown
            markShowcaseShown(showcasePrefsKey);


            // show showcase
            e.a.a.a.c_2 sequence = new e.a.a.a.c_2();


            for (int i = 0; i < targets.length; ++i) {
                e.a.a.a.b_2.m config = createShowcaseConfig((Activity) context);

                config.b(targets[i]);
                config.c(circleColors[i]);
                config.f(padInDp[i]);

                if (viewDetails != null)
                    config.a(viewDetails);

                sequence.a(config.a());
            }

            if(sequence.b() > 0)
                sequence.a();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * False for a non-Activity context, or a finishing or destroyed activity (isDestroyed exists
     * only from API 17). Also false for a key already marked, less than 3000 ms since the last
     * walkthrough, or any exception.
     */
    private static boolean canShowShowcase(Context context, String showcasePrefsKey) {
        try {
            if (!(context instanceof Activity)) {
                AppLogger.logInfo("not an activity send for showcase: " + context);
                return false;
            } else if (((Activity) context).isFinishing()) {
                return false;
            } else if (Build.VERSION.SDK_INT >= 17 && ((Activity) context).isDestroyed()) {
                return false;
            } else if (showcasePrefsKey != null && UserPrefs.getBoolPrefRaw(showcasePrefsKey))   // already showed
                return false;

            else if (AppUtils.millisSince(lastShownTime) < 3000) {  // don't show two or more showcase in the same time or close proximity
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;   //nevermind
        }
        return true;
    }

    /**
     * Settings shared by every item: typefaces come from UserPrefs, text sizes from dimension
     * resources.
     */
    private static e.a.a.a.b_2.m createShowcaseConfig(Activity activity) {
        e.a.a.a.b_2.m config = new e.a.a.a.b_2.m(activity);
        config.a(true);
        config.c(true);
        config.b(true);
        config.b(0);
        config.a(UserPrefs.getTypefaceForWeight(true));
        config.b(UserPrefs.getTypefaceForWeight(false));
        config.d(Color.WHITE);
        config.g(Color.parseColor("#f0f0f0"));
        config.e(R.dimen.fa_large);
        config.h(R.dimen.fa_normal);
        return config;
    }

    /**
     * With a null key nothing is stored, so the walkthrough may show again on a later call once
     * 3000 ms have passed.
     */
    private static void markShowcaseShown(String showcasePrefsKey) {
        if (showcasePrefsKey != null)
            UserPrefs.setPref(showcasePrefsKey, "true");
    }
}
