package org.zaldeno.evillage;

import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.layout;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.talroro.play.PlaybackService;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.DictTests;

import stubs.billing.StoreBillingService;

/**
 * Helpers of the reader and listening tests: the catalog synced from the server stand-in, idling
 * the main looper, waiting in a bounded loop for the app's threads, and the texts a screen shows.
 */
public class ReaderTests {
    public static ServerStandIn server;

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /**
     * Points the app at the stand-in and syncs its series list. Services left running by an
     * earlier test are stopped and the player released first (as a fresh process has none); every
     * audio file plays as 15 s of sound on the MediaPlayer shadow.
     */
    public static void syncCatalog() throws Exception {
        stopServices();
        PlaybackService.releasePlayer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        server = ServerStandIn.forApp();
        if (!SyncClient.syncTranscriptSerieses(true)) {
            throw new AssertionError("series sync failed");
        }
    }

    public static TranscriptSeries series(long id) {
        return TranscriptSeriesRepository.findById(id);
    }

    /** The series' chapters, fetched from the stand-in when missing. */
    public static List<Transcript> chapters(TranscriptSeries s) {
        List<TranscriptSeries> list = new ArrayList<>();
        list.add(s);
        SyncClient.downloadTranscriptSeries(list, (Long) null);
        return TranscriptCatalog.findPublishedPage(s.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true);
    }

    /** The store's billing stand-in bound for the app (it owns nothing), with the server's config loaded. */
    public static StoreBillingService store() {
        StoreBillingService store = StoreBillingService.install(RuntimeEnvironment.getApplication());
        SyncClient.ConfigHolder.refreshConfig(true, false);
        return store;
    }

    /** The user buys premium in the store screen a premium prompt opened (the test records the purchase). */
    public static void buyPremium(StoreBillingService store, Intent storeScreen) throws InterruptedException {
        InAppActivity shop = Robolectric.buildActivity(InAppActivity.class, storeScreen).setup().get();
        ViewPager pages = shop.findViewById(R.id.pager);
        waitFor(() -> { layout(shop.getWindow().getDecorView()); return pages.getChildCount() > 0; });
        pages.getChildAt(0).findViewById(R.id.btnStartPurchaseFlow).performClick();
        idle();
        shadowOf(shop).callOnActivityResult(10001, Activity.RESULT_OK, store.recordPurchase(PremiumSkus.premiumSku.getSku()));
        idle();
    }

    /** A chapter's audio, downloaded by the app's download service from the stand-in. */
    public static File downloadAudio(Transcript t) throws InterruptedException {
        BookDownloadService.startDownload(RuntimeEnvironment.getApplication(), ServerUrls.getAudioUrl(t.getAudioName()), false, t, null);
        File f = FileStorage.getTranscriptAudioFile(t);
        waitFor(() -> f.exists() && f.length() == t.getAudioSize());
        return f;
    }

    public static Intent intent(Class<?> screen, TranscriptSeries s, Transcript t) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.putExtra("transcriptSeries", s);
        if (t != null) {
            i.putExtra("transcript", t);
        }
        return i;
    }

    /**
     * As a device does: every intent the app started reaches the one running instance of its
     * service (created on first use), and a stopped service is destroyed.
     */
    @SuppressWarnings("unchecked")
    public static void deliverServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent i;
        while ((i = app.getNextStartedService()) != null) {
            if (i.getComponent() == null) {
                continue; // another app's service
            }
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                try {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, c);
            }
            c.withIntent(i).startCommand(0, ++startId);
        }
        while ((i = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
    }

    /** The running instance of a service, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : type.cast(c.get());
    }

    public static void stopServices() {
        for (ServiceController<? extends Service> c : services.values()) {
            try {
                c.destroy();
            } catch (Throwable ignored) {
                // a service of an earlier test's application
            }
        }
        services.clear();
    }

    /**
     * After a test that played: its services are stopped and the player released (its progress
     * thread would otherwise go on broadcasting into the next tests, unlike a process that ends).
     */
    public static void stopPlayer() {
        stopServices();
        PlaybackService.stopUpdateThread(null);
        PlaybackService.releasePlayer();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (its clock moving on) until the condition holds; an assertion failing in it counts as not yet. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 50);
    }

    /** As waitFor, with the main looper's clock moving on by the given step each round (0: it stands still). */
    public static void waitFor(BooleanSupplier condition, long stepMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            deliverServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            AssertionError last = null;
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (AssertionError e) {
                last = e;
            } catch (NullPointerException e) {
                // a view looked for is not laid out yet
                last = new AssertionError(e);
            }
            if (System.currentTimeMillis() > end) {
                throw last != null ? last : new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The texts of every row of a list, laid out tall enough to make all its rows. */
    public static List<String> rows(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        idle();
        return DictTests.texts(list).lines().map(String::trim).collect(Collectors.toList());
    }

    /** The first shown text view under a view whose text holds the given text, or null. */
    public static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a word of a laid-out text view, as a finger does: at a point the layout maps into the word. */
    public static void tapWord(TextView v, String word) {
        Layout layout = v.getLayout();
        int start = v.getText().toString().indexOf(word);
        int line = layout.getLineForOffset(start);
        float x = 0;
        while (x < v.getWidth() && (layout.getOffsetForHorizontal(line, x) < start || layout.getOffsetForHorizontal(line, x) >= start + word.length())) {
            x++;
        }
        x += v.getTotalPaddingLeft();
        float y = v.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The windows on screen (activity, dialogs, popups), topmost last. */
    public static List<View> windows() {
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** Taps the view showing exactly that text in the topmost window that shows it. */
    public static void clickText(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            layout(roots.get(i));
            View v = findExact(roots.get(i), text);
            while (v != null && !v.isClickable()) {
                v = (View) v.getParent();
            }
            if (v != null) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    private static View findExact(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findExact(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row (direct child) of a list that shows the text, waiting a little while rows are being bound. */
    public static View rowOf(ViewGroup list, String text) {
        for (int attempt = 0; attempt < 40; attempt++) {
            rows(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (findText(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        throw new AssertionError("no row shows " + text);
    }
}
