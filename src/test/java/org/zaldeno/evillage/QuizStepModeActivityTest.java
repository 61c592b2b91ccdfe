/*
 * Drives QuizStepModeActivity on quiz 2 downloaded from the test server. It answers both
 * questions, then checks the grade, count and rating on the result screen and the explained
 * answers in the review pass. It also checks that an answer given before the activity is recreated
 * still counts. The helper answer taps a choice and lets the pager's delayed advance run, and page
 * finds the current page's fragment view.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zaldeno.hermes.json.model.Quiz;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class QuizStepModeActivityTest {
    @Test
    public void answersGradeAndReview() throws Exception {
        ServerStandIn.forApp();
        // the grammar lesson's quiz button downloads its quiz and opens it
        Quiz quiz = SyncClient.downloadQuiz(2L);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QuizStepModeActivity.class).putExtra("quiz", quiz);
        QuizStepModeActivity a = Robolectric.buildActivity(QuizStepModeActivity.class, i).setup().get();
        ViewPager pager = a.findViewById(R.id.pager);
        // The adapter is set asynchronously, and each waiting round moves the looper clock on by
        // 5000 ms.
        DictTests.waitFor(() -> pager.getAdapter() != null, 5000);
        // The title's leading space is part of the expected text.
        assertEquals(" Question 1 of 2", ((TextView) a.findViewById(R.id.textTitleLeft)).getText().toString());

        answer(pager, R.id.r2); // "works": right
        // Answering the first question is expected to move the pager to the second page on its
        // own.
        assertEquals(1, pager.getCurrentItem());
        answer(pager, R.id.r1); // "plays": wrong
        a.findViewById(R.id.btnFinish).performClick();
        DictTests.idle();
        // One right answer out of two is expected to give grade C, a correct count of 1 and a 2.5
        // rating.
        assertEquals("C", ((TextView) a.findViewById(R.id.textGrade)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.textCorrect)).getText().toString());
        assertEquals(2.5f, ((RatingBar) a.findViewById(R.id.rate)).getRating(), 0.01f);

        // the review pass: the pages again, with the answers explained
        a.findViewById(R.id.btnSeeResultDetails).performClick();
        DictTests.idle();
        // The review pass starts again from the first page.
        assertEquals(0, pager.getCurrentItem());
        View cell = page(pager).findViewById(R.id.questionCell);
        // In review, the first question shows its explanation, which must mention the grammar
        // rule.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.textExtraDescription).getVisibility());
        assertTrue(((TextView) cell.findViewById(R.id.textExtraDescription)).getText().toString().contains("Third person singular"));
        a.findViewById(R.id.btnNext).performClick();
        DictTests.idle();
        // On the last page of the review, the finish button carries the finish label.
        assertEquals(a.getString(R.string.finish_en_upper), ((TextView) a.findViewById(R.id.btnFinish)).getText().toString());
        a.findViewById(R.id.btnFinish).performClick();
        // Finishing from the review closes the activity.
        assertTrue(a.isFinishing());
    }

    /** Turning the device keeps the answers given so far. */
    @Test
    public void answersSurviveRotation() throws Exception {
        ServerStandIn.forApp();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QuizStepModeActivity.class).putExtra("quiz", SyncClient.downloadQuiz(2L));
        // The controller is kept so the same activity can be recreated with its saved state.
        ActivityController<QuizStepModeActivity> c = Robolectric.buildActivity(QuizStepModeActivity.class, i).setup();
        ViewPager first = c.get().findViewById(R.id.pager);
        DictTests.waitFor(() -> first.getAdapter() != null, 5000);
        answer(first, R.id.r2); // "works": right

        // Recreating discards the first pager, so the views are looked up again from the new
        // instance.
        c.recreate();
        QuizStepModeActivity a = c.get();
        ViewPager pager = a.findViewById(R.id.pager);
        DictTests.waitFor(() -> pager.getAdapter() != null, 5000);
        // Moves to the second question explicitly rather than relying on the page the pager
        // restored.
        pager.setCurrentItem(1);
        DictTests.idle();
        answer(pager, R.id.r1); // "plays": wrong
        a.findViewById(R.id.btnFinish).performClick();
        DictTests.idle();
        // A count of 1 can only come from the first answer surviving the recreation, since the
        // second answer is wrong.
        assertEquals("1", ((TextView) a.findViewById(R.id.textCorrect)).getText().toString());
    }

    private static void answer(ViewPager pager, int row) {
        // Finds the answer row by id inside the current page's question cell and taps its radio
        // button.
        page(pager).findViewById(R.id.questionCell).findViewById(row).findViewById(R.id.radioEn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the pager moves on after 100 ms
    }

    private static View page(ViewPager pager) {
        // instantiateItem returns the fragment already held for that position, so no new page is
        // created.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        return ((Fragment) adapter.instantiateItem(pager, pager.getCurrentItem())).getView();
    }
}
