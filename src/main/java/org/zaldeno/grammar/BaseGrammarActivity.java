/*
 * Tracks how far the app bar has collapsed and reports only when the header crosses a 20%
 * threshold, through a hook that subclasses override. onCreate inflates the shared grammar layout,
 * keeps the done button and status view for subclasses, and registers for the app bar's offset
 * changes. Each offset change and each resume first calls closePopupMenuIfShowing, which
 * subclasses can override.
 */
package org.zaldeno.grammar;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public class BaseGrammarActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {

    private int scrollRange;
    protected boolean headerCollapsed;
    protected FloatingActionButton doneButton;
    protected View doneStatusView;

    @Override
    public void onClick(View v) {
        v.getId();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.grammar_html_view_activity);

        doneButton = (FloatingActionButton) findViewById(R.id.btnMakeGrammarDone);

        doneStatusView = findViewById(R.id.btnDoneGrammarStatus);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.flexible_example_appbar);
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        closePopupMenuIfShowing();

        // The total scroll range is read once, on the first offset callback, and reused for every
        // later percentage.
        if (scrollRange == 0) {
            scrollRange = appBarLayout.getTotalScrollRange();
        }

        // Example: a range of 200 and an offset of -50 give 50 * 100 / 200 = 25, so the header
        // counts as collapsed.
        int percentage = (Math.abs(verticalOffset)) * 100 / scrollRange;

        // headerCollapsed records the collapsed side of the 20% threshold, so onCollapseChanged
        // fires only when the threshold is crossed, not on every offset.
        if (percentage >= 20 && !headerCollapsed) {
            headerCollapsed = true;
            // The argument means "expanded", so crossing into the collapsed side passes false.
            onCollapseChanged(false);
        }

        if (percentage < 20 && headerCollapsed) {
            headerCollapsed = false;
            onCollapseChanged(true);
        }
    }

    protected void onCollapseChanged(boolean expanded) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.prepareActivity(this);
        closePopupMenuIfShowing();
    }

    /**
     * No popup to close by default; subclasses may override.
     */
    protected boolean closePopupMenuIfShowing() {
        return false;
    }
}
