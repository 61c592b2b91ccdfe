package org.zaldeno.utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import java.util.function.BooleanSupplier;

/**
 * Small helpers of the dictionary and grammar tests: idling the main looper and waiting, in a
 * bounded loop, for the app's background threads.
 */
public class DictTests {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 20000);
    }

    /**
     * Runs the main looper until the condition holds: the app's threads work meanwhile and its
     * delayed main-thread work comes due, the looper's clock moving on 100 ms a round.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The text of every shown TextView under v, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                sb.append(((TextView) v).getText()).append('\n');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** Puts a downloaded dictionary ("kfa" or "oxford") where DicListActivity installs it. */
    public static void installDic(String name) throws Exception {
        File f = "kfa".equals(name) ? FileStorage.getKfaDir() : FileStorage.getOxfordDir();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(org.zaldeno.stubs.dict.DictionaryFiles.servedDic(name));
        }
    }

    /**
     * The user bought premium in the store (the billing stand-in) and the app's own market check
     * found it, as on the dashboard.
     */
    public static void buyPremium(android.app.Activity activity) throws Exception {
        stubs.billing.StoreBillingService.install(org.robolectric.RuntimeEnvironment.getApplication())
                .recordPurchase(org.zaldeno.hermes.util.PremiumSkus.premiumSku.getSku());
        new BillingChecker().checkMarketPurchases(activity);
        waitFor(org.zaldeno.hermes.util.PremiumSkus::hasPremium, 5000);
    }

    /** Measures and lays out a view so that adapter views make their rows. */
    public static void layout(View v) {
        layout(v, 1920);
    }

    /** The same, with room for height pixels of rows. */
    public static void layout(View v, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, height);
        idle();
    }
}
