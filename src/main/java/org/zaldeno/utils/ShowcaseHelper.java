package org.zaldeno.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetSequence;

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
     * The three arrays are read by the same index, so titleResourceIds and descriptionResourceIds
     * must be at least as long as targetResourceIds. The context must be an Activity. Any error,
     * including a short array, is only printed.
     */
    public static void showShowcase(Context context, int[] targetResourceIds, int[] titleResourceIds, int[] descriptionResourceIds, String showcasePrefsKey) {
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
            MaterialTapTargetSequence sequence = new MaterialTapTargetSequence();
            for (int i = 0; i < targetResourceIds.length; ++i) {
                MaterialTapTargetPrompt.Builder config = createShowcaseConfig((Activity) context);

                config.setTarget(targetResourceIds[i]);
                config.setPrimaryText(titleResourceIds[i]);
                config.setSecondaryText(descriptionResourceIds[i]);

                sequence.addPrompt(config.create());
            }

            if(sequence.size() > 0)
                sequence.show();

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Same flow with View targets; clipView, when given, is attached to every item.
     */
    @Deprecated
    public static void showShowcase(Context context, View[] targets, View clipView, int[] titleResourceIds, int[] descriptionResourceIds, String showcasePrefsKey) {
        try {
            if ((!canShowShowcase(context, showcasePrefsKey)))
                return;

            // don't show two or more showcase in the same time or close proximity
            lastShownTime = System.currentTimeMillis();

            //mark as shown
            markShowcaseShown(showcasePrefsKey);


            // show showcase
            MaterialTapTargetSequence sequence = new MaterialTapTargetSequence();


            for (int i = 0; i < targets.length; ++i) {
                MaterialTapTargetPrompt.Builder config = createShowcaseConfig((Activity) context);

                config.setTarget(targets[i]);
                config.setPrimaryText(titleResourceIds[i]);
                config.setSecondaryText(descriptionResourceIds[i]);

                if (clipView != null)
                    config.setClipToView(clipView);

                sequence.addPrompt(config.create());
            }

            if(sequence.size() > 0)
                sequence.show();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Boxed variant: a null title or description id throws on unboxing, and the whole walkthrough
     * is skipped although already marked shown.
     */
    public static void showShowcase(Context context, View[] targets, View clipView, Integer[] titleResourceIds, Integer[] descriptionResourceIds, String showcasePrefsKey) {
        try {
            if ((!canShowShowcase(context, showcasePrefsKey)))
                return;

            // don't show two or more showcase in the same time or close proximity
            lastShownTime = System.currentTimeMillis();

            //mark as shown
            markShowcaseShown(showcasePrefsKey);


            // show showcase
            MaterialTapTargetSequence sequence = new MaterialTapTargetSequence();


            for (int i = 0; i < targets.length; ++i) {
                MaterialTapTargetPrompt.Builder config = createShowcaseConfig((Activity) context);

                config.setTarget(targets[i]);
                config.setPrimaryText(titleResourceIds[i]);
                config.setSecondaryText(descriptionResourceIds[i]);

                if (clipView != null)
                    config.setClipToView(clipView);

                sequence.addPrompt(config.create());
            }

            if(sequence.size() > 0)
                sequence.show();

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
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) context).isDestroyed()) {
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
    private static MaterialTapTargetPrompt.Builder createShowcaseConfig(Activity activity) {
        MaterialTapTargetPrompt.Builder config = new MaterialTapTargetPrompt.Builder(activity);
        config.setAutoDismiss(true);
        config.setCaptureTouchEventOutsidePrompt(true);
        config.setAutoFinish(true);
        config.setFocalColour(Color.TRANSPARENT);
        config.setPrimaryTextTypeface(UserPrefs.getTypefaceForWeight(true));
        config.setSecondaryTextTypeface(UserPrefs.getTypefaceForWeight(false));
        config.setPrimaryTextColour(Color.WHITE);
        config.setSecondaryTextColour(Color.parseColor("#f0f0f0"));
        config.setPrimaryTextSize(R.dimen.fa_large);
        config.setSecondaryTextSize(R.dimen.fa_normal);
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
