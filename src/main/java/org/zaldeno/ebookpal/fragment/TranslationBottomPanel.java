/*
 * Shows translations for a selected word as a bottom panel that slides up and is dismissed by
 * scrolling or by an animation. newInstance packs the word groups and selected word into arguments
 * and keeps the dismiss listener. onViewCreated then finds the views, reads the arguments and
 * starts loadWords. On a single worker thread, loadWords builds one view per word, with a Google
 * Translate view added when that preference is on. The views are then attached on the UI thread,
 * followed by adjustPanelLayout. That method sizes spacers above and below the pages and sets the
 * scroll position. The scroll listener dismisses the panel when it is scrolled back to the top.
 */
package org.zaldeno.ebookpal.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.comp.TView;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.views.NotifyingScrollView;
import org.zaldeno.hermes.views.NotifyingTScrollView;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.WordViewBuilder;

public class TranslationBottomPanel extends BaseFragment{

    /**
     * Pixel sizes computed once, when the class is loaded. They are used for the top spacer height
     * and for the initial scroll position.
     */
    private final static int topOffset=AppUtils.dpToPx(80);
    /**
     * Read through App.me during class initialization, so the application instance must exist
     * before this class is first touched.
     */
    private final static int translationHeight=(int) App.me.getResources().getDimension(R.dimen.translation_height);
    private final static int paddingOffset=AppUtils.dpToPx(20);
    /**
     * Each inner list is one group, and the first word of each group is drawn with separators.
     */
    ArrayList<ArrayList<Word>> wordGroups;

    private LinearLayout wrapperLayout;
    private NotifyingTScrollView scrollView;
    protected WordViewBuilder layoutFactory;
    private TView.DismissListener dismissListener;
    private String selectedWord;
    private View topSpacer;
    protected ViewGroup pagesContainer;
    private View bottomSpacer;
    private ViewGroup translationView;

    private void dismiss(){
        if(dismissListener!=null){
            dismissListener.onDismiss();
        }
    }
    /**
     * Set when dismissal starts so that later scroll events are ignored; it is never reset.
     */
    private boolean dismissing=false;

    private  NotifyingScrollView.ScrollChangeListener scrollListener=new NotifyingScrollView.ScrollChangeListener() {
        // Starts at 0, so the first arrival at the top gives a huge delta and only bounces back to
        // 5 dp.
        public long lastScrollTime;

        @Override
        public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {


            if(dismissing){
                return;
            }

            // y of 0 means fully scrolled back to the start. Two arrivals 300 ms apart dismiss the
            // panel. Arrivals under 50 ms or over 2 s apart just bounce.
            if(y == 0 ){
                long delta=System.currentTimeMillis()-lastScrollTime;
                lastScrollTime= System.currentTimeMillis();
                // reaching the top twice in quick succession dismisses; otherwise bounce back a little
                if(delta>50 && delta<2000) {
                    dismissing = true;
                    dismiss();
                }
                else{
                    // Moving 5 dp away from 0 lets the next return to the top fire this listener
                    // again.
                    TranslationBottomPanel.this.scrollView.smoothScrollTo(0,AppUtils.dpToPx(5));
                }
            }
        }



    };

    /**
     * Reads pagesContainer's laid-out height, so it is run after the word views were added. It
     * does nothing once the view is gone.
     */
    private void adjustPanelLayout() {

        if(getView()!=null){

            LinearLayout.LayoutParams spacerParamsTop = (LinearLayout.LayoutParams)topSpacer.getLayoutParams();
            LinearLayout.LayoutParams spacerParamsBottom = (LinearLayout.LayoutParams)bottomSpacer.getLayoutParams();

            // Both branches give the top spacer the same height. The screen-height check below
            // sets the bottom spacer again, so that check alone decides its final height.
            if(pagesContainer.getHeight()>translationHeight){
                spacerParamsTop.height = AppUtils.getScreenHeight() - topOffset;
                spacerParamsBottom.height = Math.max(0,AppUtils.getScreenHeight() - translationHeight);
            }
            else{
                spacerParamsTop.height= AppUtils.getScreenHeight() -topOffset;
                spacerParamsBottom.height = Math.max(0,AppUtils.getScreenHeight() - pagesContainer.getHeight() - paddingOffset);
            }
            // Example: a 2000 px screen, 600 px of pages and a 60 px paddingOffset give a bottom
            // spacer of 2000 - 600 - 60 = 1340. Pages taller than the screen get the screen height
            // minus translationHeight instead. Math.max keeps the result from going negative.
            if(pagesContainer.getHeight()>AppUtils.getScreenHeight()){
                spacerParamsBottom.height = Math.max(0,AppUtils.getScreenHeight() - translationHeight);

            }
            else{
                spacerParamsBottom.height = Math.max(0,AppUtils.getScreenHeight() - pagesContainer.getHeight() - paddingOffset);
            }

            topSpacer.setLayoutParams(spacerParamsTop);
            bottomSpacer.setLayoutParams(spacerParamsBottom);


            // Deferred with post so the scroll runs on a later UI-thread step, after the new
            // spacer sizes are requested.
            pagesContainer.post(new Runnable() {
                @Override
                public void run() {

                    if(pagesContainer.getHeight()>AppUtils.getScreenHeight()) {
                        scrollView.scrollTo(0, translationHeight-topOffset);
                    }
                    else{
                        // Short content scrolls by its own height, capped at translationHeight,
                        // minus topOffset plus paddingOffset. Example: 600 px of pages with
                        // translationHeight 800, topOffset 240 and paddingOffset 60 scrolls to 600
                        // - 240 + 60 = 420.
                        scrollView.scrollTo(0,Math.min(pagesContainer.getHeight(),translationHeight)-topOffset+paddingOffset);
                    }

                    // The scroll view becomes visible again only here, after loadWords hid it. The
                    // pages' parent is hidden and then slid in, and the slide is skipped when
                    // there is no activity.
                    scrollView.setVisibility(View.VISIBLE);

                    View parent = (View) pagesContainer.getParent();
                    parent.setVisibility(View.INVISIBLE);
                   if(getActivity()!= null) {
                       AppUtils.slideInView(getActivity(), parent, false);
                   }
                }
            });
        }

    }

    /**
     * Sets dismissing first so scroll events during the slide-out are ignored. The listener is
     * told only when the animation ends.
     */
    public void slideOutAndDismiss(){
        dismissing=true;
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        scrollView.startAnimation(animation);
    }

    boolean isGoogleTranslateEnabled(){
        // Checked on the worker thread in loadWords to decide whether a Google Translate view is
        // added.
        return UserPrefs.getBoolPrefRaw("PREFS_ONLINE_GOOGLE_TRNALSATE_ENABLED");
    }

    /**
     * One worker thread, so each loadWords call queues behind earlier ones; onDestroy shuts it
     * down.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);
    public void loadWords() {

        if(getView()!=null){
            // Kept hidden until adjustPanelLayout has positioned the content.
            scrollView.setVisibility(View.INVISIBLE);
        }

        final Context context = scrollView.getContext();

        executor.submit(new Runnable() {
            @Override
            public void run() {


                layoutFactory = WordViewBuilder.create(getActivity());

                if(isGoogleTranslateEnabled()){
                    // Created on the worker thread, but attached and filled only on the UI thread.
                    wrapperLayout = new LinearLayout(context);
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            pagesContainer.addView(wrapperLayout);

                            // The inflated result replaces translationView; the trailing callback
                            // does nothing.
                            translationView =layoutFactory.inflateGoogleTranslateView(getActivity(),translationView,selectedWord,null,new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                            wrapperLayout.addView(translationView);

                        }
                    });

                }

                final List<View> views = new ArrayList<>();


                for (int i = 0; i < wordGroups.size(); i++) {

                    for(int j=0;j<wordGroups.get(i).size();j++){
                        try {


                            final Word w = wordGroups.get(i).get(j);
                            final byte[] mean = PbeAesCipher.decrypt(w.getMean());
                            if(mean==null && w.getMean()!=null){
                                App.decryptFailedCounter++;
                            }

                            model.XXBusinessWord item = new model.XXBusinessWord(mean);
                            // The first word of each group is drawn with both separator flags set.
                            final boolean addSeparator = j==0;

                            LinearLayout el = layoutFactory.buildWordView(context,w,item,addSeparator,addSeparator);

                            // If the fragment lost its activity or view partway through, the task
                            // stops and adds nothing.
                            if (getActivity() == null || getView() == null) {
                                return;
                            } else {
                                views.add(el);
                            }

                        } catch (Throwable ex) {
                            // A failure on any one word abandons the whole load. No word views are
                            // added and adjustPanelLayout never runs, so the scroll view stays
                            // hidden.
                            ex.printStackTrace();
                            return;
                        }
                    }
                }



                // Check if fragment is not destroyed
                if (getActivity() == null || getView() == null) {
                    return;

                } else {
                    // All views are added together in one UI-thread pass. A second post then runs
                    // adjustPanelLayout after those additions.
                    pagesContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            for (final View el : views) {
                                pagesContainer.addView(el);
                            }
                            pagesContainer.post(new Runnable() {
                                @Override
                                public void run() {

                                    adjustPanelLayout();
                                }
                            });

                        }
                    });
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.merge_translation_panel_container_bottom_new, container, false);
    }

    @Override
    public void onDestroyView() {
        if(layoutFactory!=null){
            layoutFactory.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = ((NotifyingTScrollView) getView().findViewById(R.id.scrollView));
        topSpacer= getView().findViewById(R.id.linTopEmpty);
        pagesContainer=(ViewGroup) view.findViewById((R.id.linPages));
        bottomSpacer=getView().findViewById(R.id.linBottomEmpty);

        // Unchecked cast: the argument must hold the nested lists stored by newInstance.
        wordGroups = (ArrayList<ArrayList<Word>>) getArguments().getSerializable("words");
        selectedWord=getArguments().getString("selectedWord");

        // Loading starts before the scroll listener is attached.
        loadWords();

        // Returning false leaves touches on the top spacer unconsumed.
        topSpacer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        scrollView.setOnScrollChangedListener(scrollListener);

        // The card color follows night mode: a color resource when it is on, a fixed light color
        // otherwise.
        if(UserPrefs.isNightModeActive()){
            ((CardView)getView().findViewById(R.id.card)).setCardBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
        }
        else{
            ((CardView)getView().findViewById(R.id.card)).setCardBackgroundColor(Color.parseColor("#fafafa"));
        }

    }

    /**
     * The dismiss listener is kept in a field, not in the arguments. A fragment recreated by the
     * system therefore has none, and dismiss does nothing.
     */
    public static TranslationBottomPanel newInstance(String selectedWord,ArrayList<ArrayList<Word>> wordGroups,TView.DismissListener dismissListener) {
        TranslationBottomPanel fragment = new TranslationBottomPanel();
        Bundle args = new Bundle();
        args.putSerializable("words", wordGroups);
        args.putSerializable("selectedWord", selectedWord);
        fragment.setArguments(args);
        fragment.dismissListener=dismissListener;
        return fragment;
    }

    /**
     * Adds 0.4 to the given value: alpha 0 shows the pages' parent at 0.4 and 0.6 gives 1.0. Does
     * nothing without a view.
     */
    public void setPanelAlpha(float alpha) {
        if(getView()!=null) {
            ((View) pagesContainer.getParent()).setAlpha(alpha+0.4f);
        }
    }

}
