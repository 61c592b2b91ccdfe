/*
 * Fragment base for facade listeners with no-op defaults. isInterestedIn rejects every flag, so
 * FacadeManager delivers nothing to a subclass until it overrides that method.
 * onSeriesStatusChanged does nothing. Subclasses still supply onFlagChanged and
 * onGrammarStatusChanged.
 */
package org.zaldeno.evillage.facade;

import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.views.ActionPopup;
import org.zaldeno.hermes.views.NotifyingScrollView;

public abstract class FacadeListenerBase extends BaseFragment implements FacadeListener {
    // popup
    protected ActionPopup actionPopup;
    /**
     * Owned by the fragment and set to null in onDestroy, so subclasses must not use it after
     * destruction.
     */
    protected List<View> views = new ArrayList<>();

    {
        NotifyingScrollView.ScrollChangeListener scrollListener = new NotifyingScrollView.ScrollChangeListener() {
            @Override
            public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Dismisses the popup held in the actionPopup field, but only while it is
                // showing.
                if (FacadeListenerBase.this.actionPopup != null)
                    if (FacadeListenerBase.this.actionPopup.isShowing())
                        FacadeListenerBase.this.actionPopup.dismiss();
            }
        };
    }


    @Override
    public boolean isInterestedIn(FacadeManager.Flag flag) {
        // Returning false makes every notify loop in FacadeManager skip this listener.
        return false;
    }

    @Override
    public void onSeriesStatusChanged(TranscriptSeries series, FacadeManager.Flag flag) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        views.clear();
        // Dropping the reference after clearing means any later access throws NullPointerException
        // instead of reusing stale views.
        views = null;
    }
}
