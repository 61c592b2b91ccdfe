/*
 * Drives one activity at a time. Each started intent is built into the current activity, any
 * permission it has just asked for is granted, and the main looper is idled. The loop stops when
 * nothing new was started and an unfinished DashboardActivityClassic leaves the looper idle, or
 * when two minutes have passed. The final decor view is then drawn to a PNG and its visible texts
 * are written out.
 */
package org.zaldeno.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.zaldeno.evillage.DashboardActivityClassic;
import org.zaldeno.stubs.server.ServerStandIn;

/**
 * The start command (README): runs the app on Robolectric as a device would, against the server
 * stand-in. It launches the activity the manifest declares as MAIN/LAUNCHER, follows every activity
 * the app starts (a user granting the permissions asked for), lets the first run install from the
 * stand-in until the dashboard stays up, then writes target/start/screen.png and screen.txt (the
 * visible texts). Not a test of the suite: run it with `mvn -B -ntp test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ServerStandIn.forApp();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity that resolves for MAIN/LAUNCHER in the app's package; get(0)
        // throws if the manifest declares none.
        String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Intent next = new Intent(launch).setClassName(app, launcher);
        Activity current = null;
        // The deadline bounds a first run that never reaches the dashboard; on timeout, whatever
        // activity is current gets captured.
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            // next is null on passes where nothing new was started, so the same activity keeps
            // being pumped.
            if (next != null) {
                // The class named in the intent is loaded reflectively and built with that same
                // intent, so its extras reach the activity.
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                System.out.println("start: " + current.getClass().getName());
            }
            grantAskedPermissions(current);
            shadowOf(Looper.getMainLooper()).idle();
            // The real sleep gives background threads time to post their results to the main
            // looper before the next check.
            Thread.sleep(100);
            // getNextStartedActivity consumes the intent, so each started activity is built
            // exactly once.
            next = shadowOf(app).getNextStartedActivity();
            // All four conditions must hold on the same pass. A dashboard that is finishing, or
            // that still has queued work, keeps the loop running.
            if (next == null && current instanceof DashboardActivityClassic && !current.isFinishing() && settled(current)) {
                break;
            }
        }
        File dir = new File("target/start");
        dir.mkdirs();
        View root = current.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; for w360dp-h640dp at xhdpi (2x) that is
        // 720 x 1280 px. NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        // One text per line, joined with newlines and ended with one, written as UTF-8.
        Files.write(new File(dir, "screen.txt").toPath(), String.join("\n", texts).concat("\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("start: " + current.getClass().getName() + " shown, " + texts.size() + " texts, screenshot in " + dir.getAbsolutePath());
    }

    /** The dashboard has settled once the main looper has nothing left to run soon. */
    private static boolean settled(Activity activity) {
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * The last request already answered, compared by reference.
     */
    private Object lastRequest;

    private void grantAskedPermissions(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Robolectric keeps returning the last request, so a request seen on an earlier pass is
        // skipped and not answered twice.
        if (request == null || request == lastRequest) {
            return;
        }
        lastRequest = request;
        // Every requested permission is granted in the shadow application before the callback, and
        // each result slot is filled with PERMISSION_GRANTED to match.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false for any view inside a hidden parent, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped and the rest are trimmed; the list follows depth-first child
            // order.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
