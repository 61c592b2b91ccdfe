/*
 * Shows the words of a transcript passed as the serializable "transcript" extra, using a ViewPager
 * with a tab strip. Page 0 is always a TranscriptWordsFragment, and page 1, a VocabFragment,
 * exists only when the transcript has vocab. The selected tab is saved in UserPrefs on each change
 * and restored on the next opening. The tab strip is hidden when there is only one page.
 */
package org.zaldeno.ebookpal.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.screens.TranscriptWordsFragment;
import org.zaldeno.evillage.screens.VocabFragment;
import org.zaldeno.hermes.json.model.Transcript;

public class TranscriptWordsFragmentActivity extends AppBaseActivity implements
														AdapterView.OnItemClickListener, View.OnClickListener {

		
	private Transcript transcript;
	private ViewPager pager;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		// The transcript is read before super.onCreate. The intent must carry extras with
		// "transcript", because the adapter's getCount dereferences it.
		transcript = (Transcript )bundle.getSerializable("transcript");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transcript_words_fragment_activity);
		
		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(R.string.words);
		
		View linTitleMenu = findViewById(R.id.linTitleMenu);
		linTitleMenu.setVisibility(View.GONE);
				
		setupPager();
		
	}

	private void setupPager(){
			
		pager = (ViewPager)findViewById(R.id.pager);
		
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            // Holds two titles to match the largest page count. The second title is reached only
            // when getCount returns 2.
            String[] titles = {
            		getString(R.string.my_words),
            		getString(R.string.server_words)
            };

            @Override
            public int getCount() {
                // A transcript without vocab gives 1, so only the "my words" page exists and the
                // tabs get hidden.
                return transcript.getHasVocab()?2:1;
            }
            
            @Override
            public Fragment getItem(int pos) {
            	switch (pos) {
				case 0:
					return TranscriptWordsFragment.newInstance(pos, transcript);
				case 1:
					return VocabFragment.newInstance(1, transcript, null);

				default:
					// Not reached, since the count is at most 2.
					return null;
				}
           }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
                        
        };

        pager.setVisibility(View.VISIBLE);
        // With at most two pages, a limit of 2 keeps both pages created while switching.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        		
		// The saved index may be 1 when only one page exists. ViewPager clamps it to the last
		// valid page.
		pager.setCurrentItem(UserPrefs.getIntPref("PREFS_LAST_WORD_FRAGMENT_INDEX"));
        // Bind the tabs to the ViewPager
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        tabs.setVisibility(View.VISIBLE);
        
		tabs.setTypeface(UserPrefs.getIranSansTypeface(false), 0);
		// The strip was just made visible; this decides its final state from the page count.
		if(adapter.getCount()>1){
			tabs.setVisibility(View.VISIBLE);
		}else {
            tabs.setVisibility(View.GONE);
        }

        // Page changes are listened to through the tab strip, which relays them from the pager it
        // was bound to above.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
				UserPrefs.setIntPref("PREFS_LAST_WORD_FRAGMENT_INDEX", position);
			}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });        
      
	}

	@Override
	public void onClick(View v) {
		
		   v.getId();

	}

}
