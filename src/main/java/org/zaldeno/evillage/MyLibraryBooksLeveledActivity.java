/*
 * Shows the user's library as two swipeable tabs, bookmarked series and archived series, each
 * backed by a SeriesesFragment. The selected tab is kept in preference p117: onPageChanged writes
 * it, getDefaultPageIndex reads it with the archive tab (1) as default, and an "index" intent
 * extra overwrites it before the base onCreate runs. onResume asks every SeriesesFragment held by
 * the fragment manager to refresh if the library changed.
 */
package org.zaldeno.evillage;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import org.zaldeno.ebookpal.util.UserPrefs;

public class MyLibraryBooksLeveledActivity extends BaseTabbedActivity {

    @Override
    protected PagerAdapter createPagerAdapter() {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible tab's fragment reach the
        // resumed state; the state adapter can destroy off-screen fragments and keep their saved
        // state.
        return new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            String[] titles = new String[]{getString(R.string.bookmarked_books), getString(R.string.archive)};

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public Fragment getItem(int position) {

                // Positions follow titles: 0 is bookmarked and 1 is the archive, and getCount
                // limits the pager to these two.
                switch (position) {

                    case 0:

                            return SeriesesFragment.newInstance(position, SeriesesFragment.Type.BOOKMARKED, null,null,false);

                    case 1:

                            return SeriesesFragment.newInstance(position, SeriesesFragment.Type.ARCHIVED, null,null,false);

                    default:
                        return null;
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };
    }

    @Override
    protected int getDefaultPageIndex() {
        return UserPrefs.getIntPrefOr("p117", 1);
    }

    @Override
    protected int getSelectedItemId() {
        return R.drawable.ic_view_module_grey;
    }

    @Override
    protected int getTitleResId() {
        return R.string.my_library;
    }

    @Override
    protected void onPageChanged() {
        UserPrefs.setIntPref("p117", viewPager.getCurrentItem());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getIntent().getExtras() != null && getIntent().hasExtra("index")) {
            // Written before super.onCreate, so getDefaultPageIndex returns the requested tab; a
            // missing int falls back to 0.
            UserPrefs.setIntPref("p117", getIntent().getIntExtra("index", 0));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if(isFinishing()) return;

            // Fragments are found through the fragment manager, so only those the pager holds at
            // the time are refreshed.
            List<Fragment> allFrags = getSupportFragmentManager().getFragments();
            if(allFrags == null) return;

            for(Fragment frag : allFrags) {
                if(frag != null && frag instanceof SeriesesFragment) {
                    ((SeriesesFragment)frag).refreshIfLibraryChanged();
                }
            }

        } catch (Exception e) {
            // Errors while refreshing are printed and otherwise ignored, so resuming carries on.
            e.printStackTrace();
        }
    }
}
