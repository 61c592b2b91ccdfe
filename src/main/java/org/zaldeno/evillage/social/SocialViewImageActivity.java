/*
 * Full-screen image viewer opened through openImageOnClick, which passes the URL and the
 * legacy-loader flag as extras. It uses two views: zoomageViewDummy, a CircleRectView placeholder
 * for a circle-reveal shared-element transition, and the zoomable zoomageView. With the
 * circleAnimation extra on Lollipop or later, the placeholder shows first and is swapped for the
 * zoomable view when the enter transition ends or on the first touch. Without it, the zoomable
 * view shows at once. Back handling also depends on that extra.
 */
package org.zaldeno.evillage.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialImageLoader;
import org.zaldeno.hermes.views.CircleRectView;
import org.zaldeno.hermes.views.CircleRevealTransition;
import org.zaldeno.utils.AppUtils;

@Deprecated
public class SocialViewImageActivity extends AppCompatActivity {

    /**
     * Set on the first back press outside circle mode so later presses are ignored.
     */
    private boolean finishing = false;

    /**
     * From an Activity context the viewer opens with the clicked view as the shared element named
     * "imgTheme"; other contexts start it plainly. The intent built here has no circleAnimation
     * extra.
     */
    public static View.OnClickListener openImageOnClick(final Context context, final String url,
                                                        final ImageView dummyImageView,
                                                        final boolean useLegacyLoader) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SocialViewImageActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("legacyImageLoader", useLegacyLoader);

                if (context instanceof Activity) {
                    AppUtils.startActivityWithSharedElement((Activity) context, intent, view,
                            "imgTheme");
                } else {
                    context.startActivity(intent);
                }
            }
        };
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // on the first touch, swap the placeholder for the zoomable image
        if (findViewById(R.id.zoomageViewDummy).getVisibility() == View.VISIBLE) {
            findViewById(R.id.zoomageViewDummy).setVisibility(View.GONE);
            findViewById(R.id.zoomageView).setVisibility(View.VISIBLE);
            findViewById(R.id.zoomageView).postInvalidate();
        }
        // The touch is still dispatched normally after the swap.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // In circle mode the activity finishes with a fade-out instead of the default back
        // handling.
        if (getIntent().hasExtra("circleAnimation")) {
            finish();
            overridePendingTransition(0, R.anim.fade_out);
            return;
        } else {
            if (finishing) {
                return;
            }
            finishing = true;
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_view_image_activity);

        final String url = getIntent().getStringExtra("url");
        final boolean useLegacyLoader = getIntent().getBooleanExtra("legacyImageLoader", false);

        // Both conditions are needed: the transition API requires Lollipop, and the circle extra
        // selects this mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getIntent().hasExtra("circleAnimation")) {
            Transition transition = new CircleRevealTransition();
            transition.setDuration(300);

            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // The flag makes the swap happen only once, whether it comes from here or from
                    // nothing having been swapped yet.
                    if (!enterAnimationPending) {
                        return;
                    }
                    enterAnimationPending = false;
                    // Posted to the UI thread before the views are changed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.zoomageViewDummy).setVisibility(View.GONE);
                            findViewById(R.id.zoomageView).setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                }
            });

            getWindow().setSharedElementEnterTransition(transition);
            // The exit uses the same 300 ms circle reveal.
            getWindow().setSharedElementExitTransition(new CircleRevealTransition().setDuration(300));
            // Sets the placeholder's circle radius only when the caller supplied one.
            if (getIntent().hasExtra("civ_radius")) {
                ((CircleRectView) findViewById(R.id.zoomageViewDummy)).setCircleRadius(
                        getIntent().getIntExtra("civ_radius", AppUtils.dpToPx(5.0f)));
            }

            // The placeholder gets the image too, so the transition has content to reveal.
            SocialImageLoader.loadImage((ImageView) findViewById(R.id.zoomageViewDummy), url,
                    useLegacyLoader);
        } else {

            findViewById(R.id.zoomageViewDummy).setVisibility(View.GONE);
            findViewById(R.id.zoomageView).setVisibility(View.VISIBLE);
        }

        // The zoomable view loads the image in both modes.
        SocialImageLoader.loadImage((ImageView) findViewById(R.id.zoomageView), url,
                useLegacyLoader);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses a light status bar unless night mode is active.
        AppUtils.prepareActivity(this);
        AppUtils.setLightStatusBar(getWindow().getDecorView(), this,
                !UserPrefs.isNightModeActive());
    }

    /**
     * True until the first transition end; onTransitionEnd checks and clears it.
     */
    boolean enterAnimationPending = true;
}
