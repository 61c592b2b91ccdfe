/*
 * Shows a short guide whose page images and titles arrive as int-array extras named "images" and
 * "titles", with a step strip and a Next button. Next moves one page forward and closes the screen
 * on the last page, since loopPages is false. Page changes come through ColorAnimationView; they
 * move the strip, mark that the last page was reached and relabel the button. The content fades in
 * 300 ms after creation.
 */
package org.zaldeno.hermes.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.guide.SmallGuideFragment;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.util.ColorAnimationView;
import org.zaldeno.hermes.util.StepPagerStrip;
import org.zaldeno.utils.AppUtils;

public class SmallGuideActivity extends AppBaseActivity implements View.OnClickListener {

    private SmallGuidePagerAdapter pagerAdapter;

    private Handler handler;


    /**
     * Must be supplied in the intent: the page count, the strip and the color animation all take
     * their size from this array.
     */
    private int[] images;


    /**
     * Read at the same index as images, so it needs at least as many entries as images.
     */
    private int[] titles;

    private StepPagerStrip stepStrip;

    private ViewPager viewPager;
    private boolean loopPages = false;

    private TextView nextButton;



    private boolean reachedLastPage;

    /**
     * With looping off, Next on the last page closes the screen: with three pages, item 2 is not
     * below 2, so finish is called. With looping on, it wraps to 0 instead.
     */
    private void goToNextPage() {
        if(loopPages) {
            int next = viewPager.getCurrentItem() + 1;
            if (next > viewPager.getAdapter().getCount() - 1) {
                next = 0;
            }
            viewPager.setCurrentItem(next);
        } else {
            if(viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                finish();
            }
        }
    }

    /**
     * The last page shows a grey close label, matching goToNextPage, which finishes there; every
     * other page shows Next in the menu color.
     */
    private void updateButtonLabel() {
        if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
            nextButton.setTextColor(getResources().getColor(R.color.text_color_grey));
            nextButton.setText(R.string.close);
        } else {
            nextButton.setText(R.string.next);
            nextButton.setTextColor(getResources().getColor(R.color.bg_menu));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Replaces the default exit transition with a slide-down animation.
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View v) {
        // Next advances or closes through goToNextPage; the close button finishes directly.
        switch(v.getId()) {
            case R.id.btnNext:
                goToNextPage();
                break;
            case R.id.btnClose:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getBooleanExtra("closableFromStart", true);

        // A missing extra leaves these null, and the first use of images.length in onCreate then
        // fails.
        images = getIntent().getIntArrayExtra("images");
        titles = getIntent().getIntArrayExtra("titles");

        setContentView(R.layout.small_guide_activity);
        nextButton = (TextView) findViewById(R.id.btnNext);
        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new SmallGuidePagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        stepStrip = (StepPagerStrip) findViewById(R.id.strip);
        stepStrip.setPageCount(images.length);

        stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int index) {
                index = Math.min(pagerAdapter.getCount() - 1, index);

                if (viewPager.getCurrentItem() != index) {
                    viewPager.setCurrentItem(index);
                }
            }
        });

        ColorAnimationView animationView = (ColorAnimationView) findViewById(R.id.ColorAnimationView);
        animationView.bindPager(viewPager, images.length);

        animationView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                stepStrip.setCurrentPage(position);
                // reachedLastPage is set once the last page is selected and never reset
                // afterwards.
                if(viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                    reachedLastPage = true;
                }
                updateButtonLabel();
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(0);
        handler = new Handler();

        nextButton.setOnClickListener(this);

        // Sets the label once for the first page, because no page-selected event is reported for
        // the initial position.
        updateButtonLabel();

        // The fade-in is delayed by 300 ms after onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.fadeInOrOut(SmallGuideActivity.this, findViewById(R.id.linContent), true);
            }
        }, 300);

    }


    public class SmallGuidePagerAdapter extends FragmentStatePagerAdapter {
        public SmallGuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the image and title at the same position.
            return SmallGuideFragment.newInstance(images[position], titles[position]);
        }
    }

}
