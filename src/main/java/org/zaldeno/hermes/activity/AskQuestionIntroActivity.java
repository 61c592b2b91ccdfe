/*
 * Shows a four-page intro pager whose pages come from parallel arrays of images, titles and
 * colors. The step strip and the ViewPager keep each other in step: tapping a strip step moves the
 * pager, and page changes reported through ColorAnimationView move the strip and recolor the root
 * view. scheduleAutoAdvance posts a task that moves to the next page every 12 seconds, wrapping to
 * the first, and re-posts itself until the activity is finishing.
 */
package org.zaldeno.hermes.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Date;

import app.guide.IntroFragment;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.util.ColorAnimationView;
import org.zaldeno.hermes.util.StepPagerStrip;

public class AskQuestionIntroActivity extends AppBaseActivity {

    private IntroPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private StepPagerStrip stepStrip;


    /**
     * The page count comes from this array: the adapter and the strip both use its length, and
     * guideTitles is read at the same index, so both arrays must keep the same length.
     */
    private static final int[] guideImages = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4};




    private static final int[] guideTitles = {R.string.guide_1, R.string.guide_2, R.string.guide_3, R.string.guide_4};
    /**
     * Read by page position in onPageSelected and getItem; with four pages only positions 0 to 3
     * are used.
     */
    private static final int[] pageColors = {Color.parseColor("#ff0000"), Color.parseColor("#ff099d"), Color.parseColor("#ff5500"), Color.parseColor("#0055ff"), Color.parseColor("#ffff00"), Color.parseColor("#665599")};

    private Handler handler;

    /**
     * Wraps from the last page to the first: with four pages, item 3 gives next 4, which is above
     * 3, so it becomes 0. Each run schedules the next one while the activity is not finishing.
     */
    Runnable autoAdvanceTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.logInfo(""+ new Date());
            if (!isFinishing()) {
                int next = viewPager.getCurrentItem() + 1;
                if (next > viewPager.getAdapter().getCount() - 1) {
                    next = 0;
                }
                viewPager.setCurrentItem(next);
                scheduleAutoAdvance();
            }
        }
    };

    /**
     * handler is created only at the end of onCreate, so this must not be called before that
     * point.
     */
    private void scheduleAutoAdvance() {
        if (!isFinishing()) {
            handler.postDelayed(autoAdvanceTask, 12000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.ask_question_intro_activity);
        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);


        stepStrip = (StepPagerStrip) findViewById(R.id.strip);
        stepStrip.setPageCount(guideImages.length);

        stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int index) {



                // A strip index past the last page is clamped to it, so index 5 with four pages
                // becomes 3.
                index = Math.min(pagerAdapter.getCount() - 1, index);



                if (viewPager.getCurrentItem() != index) {
                    viewPager.setCurrentItem(index);
                }
            }
        });

        ColorAnimationView animationView = (ColorAnimationView) findViewById(R.id.ColorAnimationView);
        animationView.bindPager(viewPager, guideImages.length);

        // Page changes are observed through ColorAnimationView, which was bound to the pager just
        // above, not through the pager itself.
        animationView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                stepStrip.setCurrentPage(position);
                findViewById(R.id.root).setBackgroundColor(pageColors[position]);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        viewPager.setCurrentItem(0);

        // Created after the listeners, so anything that posts to handler has to wait until
        // onCreate has got this far.
        handler = new Handler();


    }


    public class IntroPagerAdapter extends FragmentStatePagerAdapter {
        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the image, title and color that share its index.
            return IntroFragment.newInstance(guideImages[position], guideTitles[position], pageColors[position]);
        }
    }

}
