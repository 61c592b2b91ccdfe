/*
 * Robolectric checks for two guide screens. SmallGuideActivity builds its pages from parallel
 * image and title arrays passed as intent extras, and one button moves through them and then
 * closes the screen. AskQuestionIntroActivity lets a touch on its strip jump straight to a page,
 * and the root background takes that page's colour. Both tests wait for page titles through
 * HomeTests.waitText, because page content is applied asynchronously.
 */
package org.zaldeno.hermes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.evillage.HomeTests;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class GuidePagesTest {
    @Test
    public void smallGuidePagesThroughItsExtrasAndCloses() throws Exception {
        // The two extras are parallel arrays of resource ids, one image and one title per page, so
        // this intent gives a two-page guide.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmallGuideActivity.class)
                .putExtra("images", new int[]{R.drawable.guide_1, R.drawable.guide_2})
                .putExtra("titles", new int[]{R.string.guide_1, R.string.guide_2});
        // setup() drives the activity through create, start and resume, so the pager and button
        // exist before the first lookup.
        SmallGuideActivity a = Robolectric.buildActivity(SmallGuideActivity.class, intent).setup().get();
        View decor = a.getWindow().getDecorView();
        TextView next = a.findViewById(R.id.btnNext);
        HomeTests.waitText(decor, a.getString(R.string.guide_1));
        // On the first of the two pages the button carries the next label.
        assertEquals(a.getString(R.string.next), next.getText().toString());
        next.performClick();
        HomeTests.waitText(decor, a.getString(R.string.guide_2));
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        // Once the pager is on its last index (1 of 0..1), the same button shows the close label,
        // and the activity stays open until the button is pressed again.
        assertEquals(a.getString(R.string.close), next.getText().toString());
        assertFalse(a.isFinishing());
        next.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void askIntroStripJumpsToAPageAndColoursIt() throws Exception {
        AskQuestionIntroActivity a = Robolectric.buildActivity(AskQuestionIntroActivity.class).setup().get();
        // The strip must be laid out before the touch, because the tap position is computed from
        // its measured width and height.
        DictTests.layout(a.getWindow().getDecorView());
        HomeTests.waitText(a.getWindow().getDecorView(), a.getString(R.string.guide_1));
        View strip = a.findViewById(R.id.strip);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at x = width * 2.5 / 4 lands in the strip's third quarter; on a 400
        // px strip that is x = 250. The assertions below expect page index 2 from it.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, strip.getWidth() * 2.5f / 4, strip.getHeight() / 2f, 0));
        // Idling runs the page change and any queued UI work before the pager is read.
        DictTests.idle();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        HomeTests.waitText(a.getWindow().getDecorView(), a.getString(R.string.guide_3));
        // The background is cast to ColorDrawable, so the colour for the chosen page must be set
        // as a plain colour and not as another drawable type.
        assertEquals(0xffff5500, ((ColorDrawable) a.findViewById(R.id.root).getBackground()).getColor());
    }
}
