/*
 * Shows the comments for whichever item the launching intent carries (a transcript, a video
 * transcript or a grammar) and lets the user add one. onCreate fills the header from those extras,
 * installs an empty CommentAdapter and starts the first load. loadComments fetches pages of 20 on
 * a background thread and appends them on the UI thread, and the adapter calls onLoadMore to get
 * further pages. The loading and endReached flags are shared across these paths, so no two fetches
 * overlap and fetching stops once a short page arrives. After a comment is sent, the list is
 * cleared and reloaded from the start.
 */
package org.zaldeno.ebookpal.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.comments.CommentAdapter;
import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.dal.catalog.VideoSeriesCatalog;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

/**
 * Acts as the adapter's load-more listener and as the click handler for the add-comment button.
 */
public class CommentsFragmentActivity extends AppBaseActivity implements CommentAdapter.LoadMoreListener, View.OnClickListener {

    private TextView authorView, nameView, extraView;
    /**
     * Only the items whose intent extras are present get set, and all three are passed as they are
     * to SyncClient.fetchComments and DialogHelper.showAddCommentDialog, so the ones left null
     * decide nothing here.
     */
    private Transcript transcript;
    private VideoTranscript videoTranscript;
    private Grammar grammar;
    private RatingBar ratingBar;
    private ListView commentsList;

    /**
     * loading is true from the start of a fetch until its result or failure has been handled on
     * the UI thread, and endReached becomes true once a page comes back with fewer than 20
     * comments.
     */
    private boolean endReached = false, loading = false;

    /**
     * Opens the add-comment dialog for the current item and, on a successful send, reloads the
     * list from offset zero so the new comment shows.
     */
    private void openCommentDialog() {
        DialogHelper.showAddCommentDialog(this, transcript, videoTranscript, grammar, new DialogHelper.ReportCallback() {
            @Override
            public void onSent() {
                // If a fetch is still running the reload is skipped, because clearing the adapter
                // mid-fetch would let the running page append at a stale offset.
                if (!loading) {
                    ((CommentAdapter) commentsList.getAdapter()).clear();
                    ((CommentAdapter) commentsList.getAdapter()).notifyDataSetChanged();
                    // This must be reset before loading, or a list that had already reached its
                    // end would never fetch again through onLoadMore.
                    endReached = false;
                    loadComments();
                }
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Fetches the next page using the adapter's current count as the offset and appends it, and
     * repeat calls are ignored while a fetch is in flight.
     */
    private void loadComments() {
        // Hides any retry prompt left by an earlier failed load before trying again.
        NotificationUtils.hideRetry(this);
        if (loading)
            return;
        loading = true;
        setProgressVisible(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread. For example, with 40 comments shown, this asks for up
                // to 20 starting at offset 40.
                final List comments = SyncClient.fetchComments(transcript, videoTranscript, grammar, commentsList.getAdapter().getCount(), 20);
                // If the activity is closing, the result is dropped. loading is left true, which
                // keeps any further load from starting.
                if (isFinishing())
                    return;
                // A null result means the fetch failed, so a retry prompt is shown that calls
                // loadComments again. loading is cleared only after the prompt is set up.
                if (comments == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProgressVisible(false);
                            NotificationUtils.showRetry(CommentsFragmentActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    loadComments();
                                }
                            });
                            loading = false;
                        }
                    });
                    return;
                }
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A short page marks the end. For example, 13 comments at offset 40
                            // set endReached, so onLoadMore stops asking for more.
                            if (comments.size() < 20)
                                endReached = true;
                            ((CommentAdapter) commentsList.getAdapter()).addComments(comments);

                            // When the end is reached with nothing loaded at all, an empty-state
                            // notification built from two strings is shown.
                            if (endReached && commentsList.getAdapter().getCount() == 0) {
                                NotificationUtils.showNotification(
                                        getWindow().getDecorView().getRootView(),
                                        getString(R.string.no_comment_yet_1) + "\n\n" + getString(R.string.no_comment_yet_2),
                                        false, null);
                            }
                            if (commentsList.getAdapter().getCount() > 0) {
                                NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
                            }
                            loading = false;
                        }
                    });
                }

                // This is safe to call from the worker thread, since setProgressVisible posts its
                // change to the UI thread.
                setProgressVisible(false);
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnComment:
                // A one-time hint: the first press clears the flag and asks whether the user meant
                // to comment or to report an issue. Later presses go straight to the comment
                // dialog.
                if (UserPrefs.getBoolPrefRaw("PREFS_HINT_DONT_REPORT_ISSUE_BY_COMMENT")) {
                    UserPrefs.setPref("PREFS_HINT_DONT_REPORT_ISSUE_BY_COMMENT", "false");
                    DialogHelper.showConfirmDialog(this, getString(R.string.comments), getString(R.string.dont_report_issues_here), getString(R.string.add_comment), getString(R.string.report_issue_shorter), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Dismissing the confirm dialog leads on to the comment
                                    // dialog.
                                    openCommentDialog();
                                }
                            },

                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling it opens the report dialog instead, with no item
                                    // attached.
                                    DialogHelper.showReportDialog(CommentsFragmentActivity.this, null, null, null);
                                }
                            }
                    );
                } else {
                    openCommentDialog();
                }


                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comments_fragment_activity);
        final ImageView icon = (ImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        authorView = (TextView) findViewById(R.id.author);
        extraView = (TextView) findViewById(R.id.extra);
        ratingBar = (RatingBar) findViewById(R.id.rate);
        commentsList = (ListView) findViewById(R.id.listComments);
        final StretchingImageView theme = (StretchingImageView) findViewById(R.id.theme);

        ((TextView) (findViewById(R.id.textTitle))).setText(R.string.comments);

        // Each present extra fills the header in turn, so if more than one is given, a later block
        // overrides the texts and images set by an earlier one.
        if (getIntent().hasExtra("transcript")) {
            transcript = (Transcript) getIntent().getExtras().getSerializable("transcript");
            TranscriptSeries series = transcript.getTranscriptSeries();
            // With no series or a stream series, the transcript's own theme image is used when it
            // has a width. Otherwise a stream series shows its cover as an icon, and with no
            // series the theme view is shown empty at 50 by 80 dp.
            if (series == null || series.getSeriesType().equals("stream")) {
                if (transcript.getImageW() != null) {
                    icon.setVisibility(View.GONE);
                    theme.setImageSize(transcript.getImageW(), transcript.getImageH());
                    GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(transcript.getImageName()), theme);
                    theme.setVisibility(View.VISIBLE);
                } else if (series != null && series.getSeriesType().equals("stream")) {
                    theme.setVisibility(View.GONE);
                    icon.setVisibility(View.VISIBLE);

                    GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(series.getCoverName()), icon);
                } else {
                    theme.setImageSize(AppUtils.dpToPx(50.0f), AppUtils.dpToPx(80.0f));
                    theme.setVisibility(View.VISIBLE);
                }
            } else {
                // Any other series type shows the series cover as an icon.
                theme.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);

                GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(series.getCoverName()), icon);
            }

            // For series-like types the header shows the series title and author. Otherwise it
            // shows the transcript title, with the series title, if any, as the second line.
            if (AppUtils.isSeries(series) || AppUtils.isGrammarBookSeries(series) || AppUtils.isBookSeries(series)) {
                nameView.setText(series.getTitle());
                authorView.setText(series.getAuthor());
            } else {
                nameView.setText(transcript.getTitle());
                if (series != null)
                    authorView.setText(series.getTitle());
            }
            extraView.setVisibility(View.GONE);

            ratingBar.setVisibility(View.GONE);
        }


        // A video transcript shows its series cover when there is a series, and otherwise its own
        // theme image or the 50 by 80 dp placeholder.
        if (getIntent().hasExtra("videoTranscript")) {
            videoTranscript = (VideoTranscript) getIntent().getExtras().getSerializable("videoTranscript");
            VideoSeries series = videoTranscript.getVideoSeries();
            if (series != null) {
                theme.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);

                GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(series.getCoverName()), icon);
            } else {
                if (videoTranscript.getImageW() != null) {
                    icon.setVisibility(View.GONE);
                    theme.setImageSize(videoTranscript.getImageW(), videoTranscript.getImageH());
                    GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(videoTranscript.getImageName()), theme);
                    theme.setVisibility(View.VISIBLE);
                } else if (series != null) {
                    theme.setVisibility(View.GONE);
                    icon.setVisibility(View.VISIBLE);

                    GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(series.getCoverName()), icon);
                } else {
                    theme.setImageSize(AppUtils.dpToPx(50.0f), AppUtils.dpToPx(80.0f));
                    theme.setVisibility(View.VISIBLE);
                }
            }

            nameView.setText(videoTranscript.getTitle());
            if (series != null)
                authorView.setText(series.getTitle());
            // The series rate is truncated to an int to set the bar's progress, so for example 3.8
            // becomes 3.
            Double rate = VideoSeriesCatalog.calcSeriesRate(series);
            extraView.setVisibility(View.GONE);

            ratingBar.setProgress(rate.intValue());
        }

        // A grammar hides the author line and shows its cover in a separate grammar icon view.
        if (getIntent().hasExtra("grammar")) {
            grammar = (Grammar) getIntent().getExtras().getSerializable("grammar");

            authorView.setVisibility(View.GONE);
            ImageView grammarIcon = (ImageView) findViewById(R.id.grammarIcon);
            grammarIcon.setVisibility(View.VISIBLE);
            GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(grammar.getCoverName()), grammarIcon);
            nameView.setText(grammar.getTitle());
            extraView.setVisibility(View.GONE);

            ratingBar.setVisibility(View.GONE);
        }

        // The adapter starts empty. Its count is the paging offset for loadComments and it calls
        // back into onLoadMore.
        commentsList.setAdapter(new CommentAdapter(this, new ArrayList<>(), this));

        findViewById(R.id.btnComment).setOnClickListener(this);

        loadComments();

    }

    @Override
    public void onLoadMore() {
        // Ignored while a fetch is running or after the last page, so scrolling repeatedly does
        // not start duplicate fetches.
        if (!loading && !endReached)
            loadComments();
    }

    @Override
    public void setProgressVisible(final boolean visible) {
        // Skipped once the activity is finishing. The view update is posted to the UI thread so it
        // can be called from any thread, and any exception from the lookup is only printed.
        if (isFinishing())
            return;


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
