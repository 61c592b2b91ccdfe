/*
 * Runs a quiz one question per page and then grades it. loadQuiz fetches the questions on a worker
 * thread and hands them to setupPager on the UI thread. Each QuestionFragment reports its pick
 * through setChosenAnswer, which stores it in userAnswers by question id and advances the page.
 * The first press of the finish button shows the graded results panel. Its details button clears
 * showResults and rebuilds every page, so the next press of finish closes the screen. A
 * ProgressAnimator per page change moves the bottom bar toward the share of pages reached.
 */
package org.zaldeno.evillage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.comp.PurchasePrompt;
import org.zaldeno.evillage.comp.QuestionHandler;
import org.zaldeno.evillage.screens.QuestionFragment;
import org.zaldeno.hermes.json.model.Question;
import org.zaldeno.hermes.json.model.Quiz;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;

public class QuizStepModeActivity extends AppBaseActivity implements View.OnClickListener, QuestionHandler {
    private ViewPager pager;
    private ProgressAnimator progressAnimator;
    private List<Question> questions;
    private Quiz quiz;
    private Handler handler;
    private boolean showResults = true;
    Map<Long, Integer> userAnswers =new HashMap<>();

    /**
     * A question counts when its stored choice equals answerIndex. getChosenAnswer returns -1 for
     * unanswered questions. The counter i walks in step with the list, so getCorrectAnswer reads
     * the same question as s.
     */
    private int countCorrectAnswers() {
        int res = 0;
        int i = 0;
        for (Question s : questions) {
            if (getCorrectAnswer(s, i) == getChosenAnswer(s, i))
                res++;
            i++;
        }
        return res;
    }

    /**
     * Clears any retry prompt, calls the purchase prompt and shows the spinner before fetching.
     * All later UI work is posted back to the main thread.
     */
    private void loadQuiz() {
        NotificationUtils.hideRetry(this);
        PurchasePrompt.showPurchasePrompt(this, null, false);
        setProgressVisible(true);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                questions = SyncClient.getQuestions(quiz);
                // Stops here if the screen is closing, so no pager is built for a finishing
                // activity.
                if (isFinishing())
                    return;
                // A history session is started for any non-null list, including the empty one that
                // also triggers the sync and finish below.
                if (questions != null) {
                    // An empty question list asks SyncClient to resync this quiz by its id and
                    // closes the screen instead of showing an empty pager.
                    if (questions.size() == 0) {
                        SyncClient.syncQuizzes(new Long[]{quiz.getId()});
                        finish();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupPager();
                                setProgressVisible(false);
                                findViewById(R.id.progressBottom).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    //create history for quiz
                    HistoryRepo.startSession(quiz.getId(), quiz.getClass().getSimpleName(), History.WHAT.READING, 0L, 0l, null);

                } else {
                    setProgressVisible(false);
                    // The retry action reruns the whole load, including the purchase prompt and
                    // progress display.
                    NotificationUtils.showRetry(QuizStepModeActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            loadQuiz();
                        }
                    });
                }
            }
        });
        t.start();
    }

    private void setupPager() {
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setVisibility(View.VISIBLE);
        // Keeps one page on each side of the current one alive, so neighbouring questions are
        // ready when swiping.
        pager.setOffscreenPageLimit(1);

        // behavior 1: only the current fragment is resumed
        androidx.fragment.app.FragmentStatePagerAdapter adapter = new androidx.fragment.app.FragmentStatePagerAdapter(getSupportFragmentManager(), androidx.fragment.app.FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            @Override
            public int getCount() {
                return questions.size();
            }

            @Override
            public int getItemPosition(Object item) {
                // POSITION_NONE (-2): pages are always recreated
                return POSITION_NONE;
            }

            @Override
            public Fragment getItem(int position) {
                // Each page is built with the current showResults flag. Because getItemPosition
                // returns POSITION_NONE, notifyDataSetChanged rebuilds every page with the new
                // value.
                return QuestionFragment.newInstance(position, questions.get(position), showResults);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "";
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                updatePageControls();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Run once directly so the buttons, title and progress match the first page without
        // waiting for a page change.
        updatePageControls();
    }

    private void showResultsScreen() {
        ((TextView) findViewById(R.id.textGrade)).setText(gradeFor(countCorrectAnswers(), questions.size()));
        ((TextView) findViewById(R.id.textCorrect)).setText(String.valueOf(countCorrectAnswers()));
        ((TextView) findViewById(R.id.textQuestionsCount)).setText("Out of " + String.valueOf(questions.size()));

        RatingBar bar = (RatingBar) findViewById(R.id.rate);
        bar.setStepSize(0.5f);
        // Scales the score to five stars in half-star steps. For example, 7 correct of 10 gives 7
        // * 5 / 10 = 3.5 stars.
        bar.setRating(countCorrectAnswers() * 5f / questions.size());

        // Hides the results panel and turns showResults off. It then rebuilds all pages with that
        // flag and jumps back to question one for review.
        findViewById(R.id.btnSeeResultDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeInOrOut(QuizStepModeActivity.this, findViewById(R.id.linResults), false);
                showResults = false;

                pager.getAdapter().notifyDataSetChanged();
                pager.setCurrentItem(0);
            }
        });
        AppUtils.fadeInOrOut(this, findViewById(R.id.linResults), true);
    }

    public void updatePageControls() {
        // A quiz with no pages cannot be shown, so the user gets a toast and the activity closes.
        if (pager.getAdapter().getCount() == 0) {
            Toast.makeText(this, "Invalid Item!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Integer percentage of pages reached. For example, the third of eight pages gives 3 * 100
        // / 8 = 37.
        animateProgress(((pager.getCurrentItem() + 1) * 100 / pager.getAdapter().getCount()));
        Button btnPrev = (Button) findViewById(R.id.btnPrev);
        View btnNext = findViewById(R.id.btnNext);

        TextView btnFinish = (TextView) findViewById(R.id.btnFinish);
        // On the first of several pages, the previous button stays visible but is drawn in
        // semi-transparent white. A one-question quiz skips this branch and lands in the last-page
        // branch, so finish shows at once.
        if (pager.getCurrentItem() == 0 && (pager.getAdapter().getCount() > 1)) {
            btnPrev.setVisibility(View.VISIBLE);
            btnPrev.setTextColor(Color.parseColor("#90ffffff"));

            btnNext.setVisibility(View.VISIBLE);
            btnFinish.setVisibility(View.GONE);
        } else if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
            btnPrev.setTextColor(Color.parseColor("#ffffff"));
            btnPrev.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);

            btnFinish.setVisibility(View.VISIBLE);
        } else {
            btnPrev.setTextColor(Color.parseColor("#ffffff"));
            btnPrev.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
            btnFinish.setVisibility(View.GONE);
        }

        // Before the results have been seen the finish button reads as results. After the review
        // switch it reads as finish.
        if (showResults) {
            btnFinish.setText(R.string.results_en_upper);
        } else {
            btnFinish.setText(R.string.finish_en_upper);
        }

        TextView titleLeftText = (TextView) findViewById(R.id.textTitleLeft);
        titleLeftText.setText(" Question " + (pager.getCurrentItem() + 1) + " of " + questions.size());
        titleLeftText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1334 triggers a fresh load of the quiz. Other results are left to the
        // base class.
        if (requestCode == 1334) {
            loadQuiz();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                // ViewPager clamps the requested index to the valid page range, so pressing next
                // on the last page or previous on the first page does not move.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
            case R.id.btnPrev:
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;
            case R.id.btnFinish:
                // The first finish press shows the results panel. After the details button clears
                // showResults, a finish press closes the activity.
                if (showResults) {
                    showResultsScreen();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The quiz comes from the "quiz" intent extra and must be present, because loadQuiz reads
        // its id.
        quiz = (Quiz) getIntent().getSerializableExtra("quiz");
        super.onCreate(savedInstanceState);
        // Restores earlier picks keyed by question id, so answers survive activity recreation.
        if (savedInstanceState != null && savedInstanceState.getSerializable("mapUserAnswer") != null)
            userAnswers = (HashMap<Long, Integer>) savedInstanceState.getSerializable("mapUserAnswer");
        setContentView(R.layout.quiz_step_mode_activity);
        findViewById(R.id.textTitle).setVisibility(View.INVISIBLE);
        handler = new Handler();
        loadQuiz();
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnPrev).setOnClickListener(this);
        findViewById(R.id.btnFinish).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because userAnswers is always a HashMap, created at its declaration or restored.
        outState.putSerializable("mapUserAnswer", (HashMap<Long, Integer>) userAnswers);
    }


    /**
     * Synchronized so two quick page changes cannot both keep running. The older animator is
     * cancelled before a new one starts on its own thread.
     */
    public synchronized void animateProgress(int toValue) {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        progressAnimator = new ProgressAnimator(toValue);
        Thread t = new Thread(progressAnimator);
        t.start();
    }

    @Override
    public int getChosenAnswer(Question src, int index) {
        // Looks the pick up by question id only, so index is unused. A question with no stored
        // pick yields -1, which never matches a correct answer.
        if(userAnswers.get(src.getId())!= null)
            return userAnswers.get(src.getId());
        return -1;
    }

    @Override
    public void setChosenAnswer(Question src, int chosenAnswer, final int questionIndex) {
        // The chosenAnswer argument is what gets stored. The page moved to is questionIndex + 1,
        // posted 100 ms later on the main-thread handler.
        userAnswers.put(src.getId(), chosenAnswer);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the page move if the screen closed during the 100 ms delay. On the last
                // page the pager clamps the index and stays put.
                if (!isFinishing())
                    pager.setCurrentItem(questionIndex +1);
            }
        }, 100);

    }

    @Override
    public int getCorrectAnswer(Question src, int index) {
        try {
            // Reads by index rather than by src. Any failure, such as a null list or an index out
            // of range, falls to the catch block.
            return questions.get(index).answerIndex;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Picks the message form by whether the list and quiz are present, so building the
            // report cannot itself fail on null. The activity is then closed and 0 is returned.
            if (questions != null && quiz != null)
                SyncClient.reportException(new ImpException3("getCorrectAnswerFor q lsit is=" + questions.size() + ", index was:" + index + ", for " + quiz.getTitle(), ex));
            else
                SyncClient.reportException(new ImpException3("getCorrectAnswerFor q lsit is=" + questions + ", index was:" + index + ", for " + quiz, ex));
            finish();
            return 0;
        }
    }

    /**
     * Steps the bottom ProgressBar one unit at a time from its current value to targetProgress
     * over roughly 160 ms. UI updates are posted through the activity's handler, and cancel()
     * stops any pending ones.
     */
    class ProgressAnimator implements Runnable {
        int targetProgress;
        int stepCount;
        int stepDirection;
        int startProgress;
        ProgressBar progressBar;
        private boolean cancelled;

        public ProgressAnimator(int targetProgress) {
            this.targetProgress = targetProgress;
            progressBar = (ProgressBar) findViewById(R.id.progressBottom);
            // The distance in units sets the step count. For example, going from 25 to 50 gives 25
            // steps of 160 / 25 = 6 ms each.
            stepCount = Math.abs(targetProgress - progressBar.getProgress());
            stepDirection = targetProgress > progressBar.getProgress() ? 1 : -1;
            startProgress = progressBar.getProgress();
        }

        public void run() {
            // When the bar is already at the target, stepCount is 0 and the loop is skipped, so
            // 160 / stepCount is never evaluated. Past 160 steps the sleep becomes 0 ms.
            for (int i = 0; i < stepCount; i++) {
                try {
                    Thread.sleep(160 / stepCount);
                    if (!cancelled) {
                        final int stepIndex = i;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread, because cancel may arrive
                                // between posting and running.
                                if (!cancelled)
                                    progressBar.setProgress(startProgress + stepDirection * stepIndex);
                            }
                        });
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the run without posting the final target value.
                    return;
                }
            }
            // The loop's last posted value is start + direction * (stepCount - 1), so this post
            // lands the bar exactly on the target.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled)
                        progressBar.setProgress(targetProgress);
                }
            });
        }

        public void cancel() {
            cancelled = true;
        }
    }

    private String gradeFor(int correct, int all) {
        // Percentage thresholds from A+ at 90 down to E at 20, with anything below 20 staying F.
        // For example, 7 of 10 is 70, which gives B+.
        double percent = correct * 100f / all;
        String grade = "F";
        if (percent >= 90)
            grade = "A+";
        else if (percent >= 80)
            grade = "A";
        else if (percent >= 70)
            grade = "B+";
        else if (percent >= 60)
            grade = "B";
        else if (percent >= 40)
            grade = "C";
        else if (percent >= 30)
            grade = "D";
        else if (percent >= 20)
            grade = "E";

        return grade;
    }
}
