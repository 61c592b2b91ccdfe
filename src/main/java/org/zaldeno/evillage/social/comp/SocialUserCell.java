/*
 * Card view that shows a social user's avatar and display name, plus the email in the horizontal
 * layout. The layout comes from a required displayMode attribute, either "horizontal" or
 * "vertical". bind then fills the views and wires the avatar to open the user's profile. Text
 * switches to light colors only when light text is requested and night mode is on.
 */
package org.zaldeno.evillage.social.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.BaseCardLayout;
import org.zaldeno.evillage.facade.FacadeListener;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.TranscriptSeries;

public class SocialUserCell extends BaseCardLayout implements FacadeListener, View.OnClickListener {

    private ImageView avatarImage;
    private TextView displayNameText;
    private TextView emailText;
    private boolean useLightText;
    /**
     * Read from XML in init with no default. It decides both the layout and whether the email line
     * can show.
     */
    String displayMode;

    public SocialUserCell(Context context) {
        super(context);
        init(null);
    }

    /**
     * Inflates the layout for displayMode and caches the three views that bind uses. Any value
     * other than exactly "horizontal" or "vertical" throws.
     */
    private void initViews() {
        switch (displayMode) {

            case "horizontal": {

                inflate(getContext(), R.layout.inflate_social_user_horizontal, this);

                break;
            }
            case "vertical": {

                inflate(getContext(), R.layout.inflate_social_user_vertical, this);

                break;
            }
            default:
                throw new IllegalArgumentException("not supported " + displayMode);
        }
        avatarImage = (ImageView) findViewById(R.id.btnImageSocialUserAvatar);
        displayNameText = (TextView) findViewById(R.id.textUserDisplayName);
        emailText = (TextView) findViewById(R.id.textUserEmail);

    }

    /**
     * Case-insensitive, though initViews accepts only the exact lower-case names.
     */
    private boolean isVertical() {
        return displayMode.equalsIgnoreCase("vertical");
    }


    /**
     * Throws when no displayMode attribute is present, so the cell must declare one in its XML.
     */
    protected void init(AttributeSet attrs) {
        if (attrs != null) {

            displayMode = attrs.getAttributeValue(null, "displayMode");

        }
        if (displayMode == null) {
            throw new IllegalArgumentException("You need to set display mode for SocialUserCell");
        }
        initViews();
    }

    public SocialUserCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SocialUserCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }


    /**
     * The email line shows only in the horizontal layout and only when the user's email is
     * non-empty; otherwise it is hidden. Tapping the avatar opens the profile, passing the avatar
     * URL from SocialSession along with the user id.
     */
    public void bind(SocialUser user, boolean useLightText) {
        this.useLightText = useLightText;
        displayNameText.setText(SocialSession.getDisplayName(getContext(), user));
        String normalizedEmail = user.getEmail();
        SocialSession.normalize(normalizedEmail);
        if (!isVertical() && !TextUtils.isEmpty(normalizedEmail)) {
            emailText.setVisibility(VISIBLE);
            emailText.setText(normalizedEmail);
        } else {
            emailText.setVisibility(GONE);
        }
        SocialSession.loadAvatar(getContext(), user, avatarImage);
        avatarImage.setOnClickListener(new UserProfileClickListener(getContext(), this, user.getId(), SocialSession.getAvatarUrl(getContext(), user)));
        updateTextColors();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SocialUserCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Light colors need both useLightText and night mode; otherwise the name and email use the
     * second text color.
     */
    private void updateTextColors() {
        if (useLightText && UserPrefs.isNightModeActive()) {
            emailText.setTextColor(getResources().getColor(R.color.text_color_light));
            displayNameText.setTextColor(getResources().getColor(R.color.text_color_light));
        } else {
            emailText.setTextColor(getResources().getColor(R.color.text_color_second));
            displayNameText.setTextColor(getResources().getColor(R.color.text_color_second));
        }
    }

    @Override
    public boolean isInterestedIn(FacadeManager.Flag flag) {
        // Listens for no flags, so onFlagChanged is never needed here.
        return false;
    }

    @Override
    public void onFlagChanged(FacadeManager.Flag flag) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnImageSocialUserAvatar: {

                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onGrammarStatusChanged(Grammar g, FacadeManager.Flag flag) {
    }

    @Override
    public void onSeriesStatusChanged(TranscriptSeries g, FacadeManager.Flag flag) {
    }


}
