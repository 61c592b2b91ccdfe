/*
 * Card view that shows one social post: the author's avatar and name, the post's age, text with
 * clickable hashtags, emails and URLs, an optional image, an audio strip, a linked subtranscript
 * and series, and like and comment counts. Construction reads a displayMode attribute and inflates
 * the timeline layout. bind then fills every view from a SocialPost and styles it for a PostMode.
 * Likes are toggled locally and sent through SocialDispatcher. While attached, the cell also
 * listens there for updates to the same post id. Deleting runs the request on a worker thread and
 * reports success back on the cell's Handler to the PostDeleteListener given to bind.
 */
package org.zaldeno.evillage.social.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.BaseCardLayout;
import org.zaldeno.evillage.comp.ClickableTextView;
import org.zaldeno.evillage.comp.TrSeriesCell;
import org.zaldeno.evillage.comp.subelements.SubTranscriptView;
import org.zaldeno.evillage.facade.FacadeListener;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.evillage.social.AddSocialPostActivity;
import org.zaldeno.evillage.social.SocialPostAndRepliesActivity;
import org.zaldeno.evillage.social.SocialReportActivity;
import org.zaldeno.evillage.social.SocialSearchActivity;
import org.zaldeno.evillage.social.helper.SocialDispatcher;
import org.zaldeno.evillage.social.helper.SocialImageLoader;
import org.zaldeno.evillage.social.helper.SocialListener;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialResponse;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.evillage.social.util.SingleSocialPlayer;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.ShowcaseHelper;

/**
 * The cell is its own click handler, auto-link handler, facade listener and social listener, so
 * every callback reads the same bound post.
 */
public class SocialPostCell extends BaseCardLayout implements FacadeListener, SocialListener, View.OnClickListener, AutoLinkOnClickListener {

    private ImageView postImage;

    /**
     * Picks the styling in bind. TIMELINE and REPLY_REPLY are clickable and open the thread.
     * REPLY_SUBJECT uses large text and is not clickable. REPLY_REPLY is indented by 32 dp and,
     * outside light-night mode, uses the paler third text color.
     */
    public enum PostMode {
        TIMELINE, REPLY_SUBJECT, REPLY_REPLY
    }

    //view
    private ImageView avatarImage;
    private TextView userInfoText;
    private TextView timeText;
    private AutoLinkTextView postText;
    private TextView commentsCountText;
    private View commentsButton;
    private View likeButton;
    private TextView likesCountText;
    /**
     * Created in init on the thread that constructs the cell. deletePost uses it to get back to
     * that thread, and it is also handed to like requests, subtranscript binding and the delayed
     * showcase.
     */
    private Handler handler;
    private ImageView starImage;
    private PlayerStripCell playerStrip;
    private View contextMenuButton;
    private SubTranscriptView subTranscriptView;
    private TrSeriesCell seriesCell;
    private ImageButton toggleSubViewButton;

    /**
     * Set by bind and called after a successful delete.
     */
    private PostDeleteListener deleteListener;

    //setup
    private SocialPost post;
    private PostMode postMode;
    /**
     * Takes effect only when night mode is also active; see updateTextColors.
     */
    private boolean useLightText;

    public SocialPostCell(Context context) {
        super(context);
        init(null);
    }

    /**
     * Draws the star and the count from the bound post's like flag and count, and does nothing
     * before bind. A count of zero or less hides the number, so 0 likes shows only the empty star,
     * while 1200 shows the compact form from AppUtils.
     */
    private void updateLikeView() {

        if (post != null) {
            if (post.getLikedByMe()) {
                starImage.setImageResource(R.drawable.ic_round_star_social_themed);

            } else {
                starImage.setImageResource(R.drawable.ic_round_star_border_grey);
            }
            if (post.getLikesCount() <= 0) {
                likesCountText.setVisibility(GONE);
            } else {
                likesCountText.setVisibility(VISIBLE);
                likesCountText.setText(AppUtils.formatCompactCount(post.getLikesCount()));
            }
        }
    }

    /**
     * Layout choice read from the XML displayMode attribute. Only "timeline" is inflated; any
     * other value makes initViews throw.
     */
    String displayMode = "timeline";

    /**
     * Post text color used outside light-night mode: the paler third color for REPLY_REPLY and the
     * normal text color for other modes. It reads postMode, so it is only valid after bind.
     */
    private int getDefaultColor() {
        int color;
        switch (postMode) {

            case REPLY_REPLY:
                color = this.getResources().getColor(R.color.text_color_third);
                break;
            default:
                color = this.getResources().getColor(R.color.text_color);

        }
        return color;
    }

    /**
     * Builds the labels for the overflow dialog. The result always holds exactly one entry: delete
     * for the user's own post, report for anyone else's. handleContextMenuChoice later matches the
     * chosen label against the same string resources.
     */
    private String[] getSocialPostContextMenu() {
        List<String> options = new ArrayList<>();
        boolean ofUser = SocialSession.isOwnPost(post);
        if(ofUser)
            options.add(getContext().getString(R.string.social_post_menu_delete_post));
        if(!ofUser)
            options.add(getContext().getString(R.string.report_it));
        return options.toArray(new String[0]);
    }

    @Override
    protected void onAttachedToWindow() {
        // Receives onPostUpdated only while on screen. onDetachedFromWindow removes the
        // registration, so a detached cell is no longer updated by the dispatcher.
        SocialDispatcher.getInstance().addListener(this);
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the compose screen with this post as the "commentingOn" extra.
            case R.id.linViewPostComments: {
                Intent intent = new Intent(getContext(), AddSocialPostActivity.class);
                intent.putExtra("commentingOn", post);
                getContext().startActivity(intent);
                break;
            }
            case R.id.linLikePost: {
                // Optimistic toggle: the count and flag change locally first, then likeOrUnlikePost
                // gets the new flag. The count is adjusted before the flag flips, so the test reads
                // the old state. For example, 4 likes and not liked becomes 5 likes and liked.
                Long likesCount = post.getLikesCount();
                likesCount = !post.getLikedByMe() ? likesCount + 1 : likesCount - 1;
                post.setLikesCount(likesCount);
                post.setLikedByMe(!post.getLikedByMe());
                updateLikeView();
                SocialDispatcher.getInstance().likeOrUnlikePost(post, post.getLikedByMe(), handler);
                break;
            }
            // Wired only in the TIMELINE and REPLY_REPLY modes of bind; opens the thread view with
            // the post as the "socialPost" extra.
            case R.id.linRootForSocialPost: {
                Intent intent = new Intent(getContext(), SocialPostAndRepliesActivity.class);
                intent.putExtra("socialPost", post);
                getContext().startActivity(intent);
                break;
            }
            case R.id.btnSocialPostContextMenu:{

                // Shows the one-item menu; cancelling it does nothing.
                DialogHelper.showListDialog(getContext(), getSocialPostContextMenu(), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        handleContextMenuChoice((String) parent.getItemAtPosition(position));
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                }, true, false);
                break;
            }
            case R.id.btnToggleSubView:{
                // Flips the current visibility. setSubTranscriptVisible ignores the call when the
                // post has no subtranscript.
                boolean shouldShow = subTranscriptView.getVisibility() != VISIBLE;
                setSubTranscriptVisible(shouldShow);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        SocialDispatcher.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Delete first asks for confirmation and runs deletePost from the dialog's dismiss callback.
     * Report hands the post to SocialReportActivity.
     */
    private void handleContextMenuChoice(String option) {

        if(option.equals(getContext().getString(R.string.social_post_menu_delete_post))){
            DialogHelper.showConfirmDialog(getContext(), null, getContext().getString(R.string.ask_delete_social_post), getContext().getString(R.string.delete), getContext().getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    deletePost();
                }
            }, null);
        }
        else if (option.equalsIgnoreCase(getContext().getString(R.string.report_it))){
            SocialReportActivity.startReport(getContext(), post, null);
        }
    }

    /**
     * Inflates the layout for displayMode into this view, then caches the child views. It is
     * called once from init, and bind relies on these fields being set. Only the like and comment
     * buttons get their click listener here; the others are wired in bind.
     */
    private void initViews() {
        switch (displayMode) {
            case "timeline": {
                inflate(getContext(), R.layout.inflate_social_post_timeline, this);
                break;
            }
            default:
                throw new IllegalArgumentException("not supported " + displayMode);
        }

        subTranscriptView = (SubTranscriptView) findViewById(R.id.subtranscriptViewForSocial);
        seriesCell = (TrSeriesCell) findViewById(R.id.cellSeriesForSocial);


        toggleSubViewButton = (ImageButton)findViewById(R.id.btnToggleSubView);
        postImage = (ImageView) findViewById(R.id.imgSocialPostImage);
        avatarImage = (ImageView) findViewById(R.id.btnImageSocialUserAvatar);
        userInfoText = (TextView) findViewById(R.id.textUserInfo);
        contextMenuButton = findViewById(R.id.btnSocialPostContextMenu);
        timeText = (TextView) findViewById(R.id.textPostTimeInfo);
        postText = (AutoLinkTextView) findViewById(R.id.textPost);
        commentsCountText = (TextView) findViewById(R.id.textViewPostComments);
        likeButton = findViewById(R.id.linLikePost);
        commentsButton = findViewById(R.id.linViewPostComments);
        starImage = (ImageView) findViewById(R.id.imgStar);
        likesCountText = (TextView) findViewById(R.id.textLikesCount);
        playerStrip = (PlayerStripCell) findViewById(R.id.playerStripCell);
        likeButton.setOnClickListener(this);
        commentsButton.setOnClickListener(this);
    }

    /***
     * When the post has image we want to display it
     */
    public void loadImage(String url) {
        // Skipped when the layout has no image view.
        if (postImage != null)
            SocialImageLoader.loadImage(postImage, url, false);
    }

    /**
     * Maps a list position to a PostMode. A null or negative replyForItem means a plain feed, so
     * the result is TIMELINE. Otherwise positions before replyForItem are REPLY_SUBJECT and the
     * rest are REPLY_REPLY. For example, with replyForItem 1, position 0 is the subject and
     * positions 1 and 2 are replies.
     */
    public static PostMode modeFor(int position, Integer replyForItem) {
        if (replyForItem == null || replyForItem < 0) {
            return PostMode.TIMELINE;
        }

        if (position < replyForItem)
            return PostMode.REPLY_SUBJECT;
        return PostMode.REPLY_REPLY;
    }


    public SocialPostCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Shows a non-cancelable progress dialog, sends the delete off the UI thread and then
     * dismisses the dialog. The result is handled on the cell's Handler. On success the post's
     * audio is stopped and the listener is told. A null or failed response shows an error toast
     * instead.
     */
    private void deletePost() {
        DialogHelper.showProgressDialog(getContext(), null, getContext().getString(R.string.deleting_post), false, false, null, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the bound post once, so the request and the callback refer to the same
                // post.
                final SocialPost postFinal = post;
                final SonSocialResponse result = SocialRequests.deleteSocialPost(postFinal.getId());
                DialogHelper.dismissCurrentDialogDelayed(getContext());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.isSuccess()) {
                            SingleSocialPlayer.getInstance().stop(postFinal.getAudioName());
                            deleteListener.onPostDeleted(postFinal);
                        } else {
                            Toast.makeText(getContext(), SocialSession.getErrorMessage(getContext(), result), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SocialPostCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Shows or hides the subtranscript with an animated transition on its container. Visibility is
     * changed only when it differs from the wanted state, so no transition starts for a no-op. The
     * toggle icon points down while the subtranscript is shown and up while it is hidden. The
     * method does nothing without a post, a related subtranscript or the toggle button.
     */
    protected void setSubTranscriptVisible(boolean shouldShow) {

        if(post == null ||post.relatedSubtranscript == null )
            return;

        if( toggleSubViewButton == null)
            return;
        if(shouldShow){
            toggleSubViewButton.setImageResource(R.drawable.ic_down_grey);
            if(subTranscriptView.getVisibility() != View.VISIBLE ){
                AppUtils.beginAnimatedTransition((ViewGroup)findViewById(R.id.linSubtranscriptViewContainer));
                subTranscriptView.setVisibility(View.VISIBLE);
            }
        }else {
            toggleSubViewButton.setImageResource(R.drawable.ic_up_grey);
            if(subTranscriptView.getVisibility() == View.VISIBLE) {
                AppUtils.beginAnimatedTransition((ViewGroup)findViewById(R.id.linSubtranscriptViewContainer));
                subTranscriptView.setVisibility(View.GONE);
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SocialPostCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Shared by all constructors. The displayMode attribute is read without a namespace and falls
     * back to "timeline" when it is absent. The Handler is created here so that bind and later
     * callbacks can use it.
     */
    protected void init(AttributeSet attrs) {
        handler = new Handler();
        if (attrs != null) {
            displayMode = attrs.getAttributeValue(null, "displayMode");

        }
        if (displayMode == null)
            displayMode = "timeline";
        initViews();
    }

    /**
     * Sets the size that will be displayed
     */
    public void setImageSize(Integer widthInPx, Integer heightInPx) {
        // Applies only when both sizes are known and the image view is a StretchingImageView;
        // otherwise the view keeps its own sizing.
        if (widthInPx != null && heightInPx != null && postImage != null)
            if (postImage instanceof StretchingImageView)
                ((StretchingImageView) postImage).setImageSize(widthInPx, heightInPx);

    }


    @Override
    public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
        // Empty matches are ignored. A hashtag opens search with the trimmed text as the "search"
        // extra. A null mode only logs the word, and other modes, such as email and URL, do
        // nothing in this method.
        if(!TextUtils.isEmpty(matchedText)) {
            matchedText = matchedText.trim();
            if(autoLinkMode == null ){
                AppLogger.logInfo("clicked word " + matchedText  +" in " + postText.getText());
            }else if(autoLinkMode == AutoLinkMode.MODE_HASHTAG){
                Intent intent = new Intent(getContext(), SocialSearchActivity.class);
                intent.putExtra("search", matchedText);
                getContext().startActivity(intent);


            }
        }
    }

    /**
     * Fills the whole cell from the post. It must follow construction, since it uses the views
     * cached by initViews. Each section sets visibility in both directions, so binding the same
     * cell to another post replaces everything the previous bind showed.
     */
    public void bind(SocialPost post, PostMode mode, boolean useLightText, PostDeleteListener deleteListener) {
        this.post = post;
        this.postMode = mode;
        this.useLightText = useLightText;
        this.deleteListener = deleteListener;

        // Wired here rather than in initViews; the button only acts when the post has a
        // subtranscript.
        toggleSubViewButton.setOnClickListener(this);

        // With an image name, the display size is applied before the load from the ServerUrls
        // address starts.
        if(post.getImageName() != null){

            postImage.setVisibility(VISIBLE);
            setImageSize(post.getImageW(), post.getImageH());
            loadImage(ServerUrls.getSocialImageUrl(post.getImageName()));
        }else{
            postImage.setVisibility(GONE);
        }

        // Hidden by default and shown again only when the related transcript has a series.
        seriesCell.setVisibility(GONE);

        // A subtranscript shows its container and binds the subtranscript view with the post's
        // related transcript.
        if(post.getRelatedSubtranscript() != null){
            findViewById(R.id.linSubtranscriptViewContainer).setVisibility(VISIBLE);
            TranscriptSeries ts =  post.getRelatedTranscript().getTranscriptSeries();
            if(ts != null ) {
                seriesCell.bind(ts, true, false, false,null,0);
                seriesCell.setVisibility(VISIBLE);
            }
            subTranscriptView.bind(post.getRelatedSubtranscript(),post.getRelatedTranscript(),-1 ,null,null,null,null,null, false,null,false,null, handler);
        }else{

            findViewById(R.id.linSubtranscriptViewContainer).setVisibility(GONE);

        }

        // Hashtags, emails and URLs become links. The click listener is attached only when there
        // is text to show.
        postText.addAutoLinkMode(AutoLinkMode.MODE_HASHTAG, AutoLinkMode.MODE_EMAIL, AutoLinkMode.MODE_URL);
        if (TextUtils.isEmpty(post.getText())) {
            postText.setVisibility(GONE);
        } else {
            postText.setVisibility(VISIBLE);
            postText.setText(post.getText(), TextView.BufferType.SPANNABLE);

            postText.setAutoLinkOnClickListener(this);

        }
        postText.enableUnderLine();
        contextMenuButton.setOnClickListener(this);

        // One listener serves both the avatar and the name, opening the author's profile with the
        // post's avatar URL.
        UserProfileClickListener ucl =     new UserProfileClickListener(getContext(), this, post.getSocialUserId(), SocialSession.getPostAvatarUrl(post));

        avatarImage.setOnClickListener(ucl);
        userInfoText.setOnClickListener(ucl);

        SocialSession.loadAvatar(getContext(), post, avatarImage);

        userInfoText.setText(SocialSession.getPostDisplayName(post));
        // The age is the elapsed milliseconds since createdAt, formatted as relative time by
        // SocialSession.
        timeText.setText(SocialSession.formatTimeAgo(getContext(), AppUtils.millisSince(post.getCreatedAt())));
        updateLikeView();
        // A null or zero comment count hides the number.
        if (post.getCommentsCount() == null || post.getCommentsCount() == 0) {
            commentsCountText.setVisibility(GONE);
        } else {
            commentsCountText.setVisibility(VISIBLE);
            commentsCountText.setText(AppUtils.formatCompactCount(post.getCommentsCount()));
        }
        playerStrip.bind(post, post.getAudioName());

        //update according to mode
        View postContainer = findViewById(R.id.linRootForSocialPost);
        // Each mode sets the horizontal padding, click handling, background and text size while
        // keeping the existing top and bottom padding.
        switch (postMode) {
            case TIMELINE: {
                postContainer.setPadding(0, postContainer.getPaddingTop(), 0, postContainer.getPaddingBottom());
                findViewById(R.id.linRootForSocialPost).setClickable(true);
                findViewById(R.id.linRootForSocialPost).setBackgroundResource(R.drawable.selector_light_bounded);
                findViewById(R.id.linRootForSocialPost).setOnClickListener(this);

                // postText is declared as an AutoLinkTextView, so it is viewed as a TextView for
                // the ClickableTextView check.
                if((TextView) postText instanceof ClickableTextView) {
                    ((ClickableTextView) (TextView) postText).setTouchEnabled(false);
                    ((ClickableTextView) (TextView) postText).setOnTouchAfterLinksEnabled(false);
                }
                postText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_normal));


                break;
            }
            case REPLY_SUBJECT: {
                postContainer.setPadding(0, postContainer.getPaddingTop(), 0, postContainer.getPaddingBottom());
                // The subject post gets no click listener, a transparent background and the large
                // text size.
                findViewById(R.id.linRootForSocialPost).setOnClickListener(null);
                findViewById(R.id.linRootForSocialPost).setBackgroundResource(R.color.transparent);
                if((TextView) postText instanceof ClickableTextView) {
                    ((ClickableTextView) (TextView) postText).setTouchEnabled(false);
                    ((ClickableTextView) (TextView) postText).setOnTouchAfterLinksEnabled(true);
                }
                postText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_large));
                break;
            }
            case REPLY_REPLY: {
                postContainer.setPadding(AppUtils.dpToPx(32.0F), postContainer.getPaddingTop(), 0, postContainer.getPaddingBottom());
                findViewById(R.id.linRootForSocialPost).setBackgroundResource(R.drawable.selector_light_bounded);
                findViewById(R.id.linRootForSocialPost).setClickable(true);
                findViewById(R.id.linRootForSocialPost).setOnClickListener(this);
                if((TextView) postText instanceof ClickableTextView) {
                    ((ClickableTextView) (TextView) postText).setTouchEnabled(false);
                    ((ClickableTextView) (TextView) postText).setOnTouchAfterLinksEnabled(false);
                }
                postText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_normal));
                break;
            }
        }
        // Runs after postMode is set, because getDefaultColor depends on it.
        updateTextColors();

        // After 500 ms, asks ShowcaseHelper to point out the comment and like buttons with their
        // title and description strings, under a fixed key.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowcaseHelper.showShowcase(getContext(),
                        new View[]{findViewById(R.id.linViewPostComments), findViewById(R.id.linLikePost)},
                        null,
                        new int[]{R.string.sh_socialpost_cell_replies,R.string.socialpost_cell_like},
                        new int[]{R.string.sh_socialpost_cell_replies_desc,R.string.socialpost_cell_like_desc}, "MShowcaseHelper.p4");
            }
        }, 500);

    }

    /**
     * Light colors are used only when the caller asked for light text and night mode is on.
     * Otherwise the post text gets its mode color and the name, time and counts get the third text
     * color.
     */
    private void updateTextColors() {
        if (useLightText && UserPrefs.isNightModeActive()) {
            postText.setTextColor(getResources().getColor(R.color.text_color_light));
            commentsCountText.setTextColor(getResources().getColor(R.color.text_color_light_pale));
            likesCountText.setTextColor(getResources().getColor(R.color.text_color_light_pale));
            timeText.setTextColor(getResources().getColor(R.color.text_color_light_pale));
            userInfoText.setTextColor(getResources().getColor(R.color.text_color_light_pale));
        } else {
            postText.setTextColor(getDefaultColor());
            commentsCountText.setTextColor(getResources().getColor(R.color.text_color_third));
            likesCountText.setTextColor(getResources().getColor(R.color.text_color_third));
            timeText.setTextColor(getResources().getColor(R.color.text_color_third));
            userInfoText.setTextColor(getResources().getColor(R.color.text_color_third));
        }
    }

    /************************* BEGIN FACADE LISTENER *********************************/
    @Override
    public boolean isInterestedIn(FacadeManager.Flag flag) {
        // True only for the like-status flag, and only once a post is bound; onFlagChanged takes
        // no action.
        return post != null && flag == FacadeManager.Flag.SOCIAL_POST_LIKE_STATUS_CHANGED;
    }

    @Override
    public void onFlagChanged(FacadeManager.Flag flag) {
    }

    /************************* END FACADE LISTENER *********************************/

    /********************************** BEGIN SOCIAL LISTENER *******************************/

    @Override
    public void onPostUpdated(SocialPost updatedPost) {
        // Matches on post id, and copies only the like flag and count into the bound post before
        // redrawing the like views.
        if (post != null && updatedPost != null && updatedPost.getId().equals(post.getId())) {
            post.setLikedByMe(updatedPost.getLikedByMe());
            post.setLikesCount(updatedPost.getLikesCount());
            updateLikeView();
        }
    }

    @Override
    public void onUserUpdated(SocialUser user) {

    }

    /***************************** END SOCIAL LISTENER ************************************/
    @Override
    public void onGrammarStatusChanged(Grammar g, FacadeManager.Flag flag) {

    }

    @Override
    public void onSeriesStatusChanged(TranscriptSeries g, FacadeManager.Flag flag) {

    }

    @Override
    public void onProfileChanged() {

    }
}
