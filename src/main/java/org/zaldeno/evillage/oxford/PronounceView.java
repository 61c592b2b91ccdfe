/*
 * Shows the US and UK pronunciation of one word as two clickable rows, each with phonetic text, a
 * speaker icon, a pulsing animation and an error area. Clicking a row asks OxfordPronounceAudio to
 * play that accent, with this view as the PronounceListener. Its callbacks toggle the pulsator and
 * error area of the row that isUsAccent selects, and onFailed falls back to the matching
 * TtsService. Most callbacks hand their screen work to post and check attached both before and
 * inside the posted runnable. Detaching cancels pending downloads for both accents and drops the
 * TTS references.
 */
package org.zaldeno.evillage.oxford;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zaldeno.ebookpal.dal.model.Pronounce;
import org.zaldeno.ebookpal.service.TtsService;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class PronounceView extends LinearLayout implements View.OnClickListener, OxfordPronounceAudio.PronounceListener {

    private String word;
    private TtsService usTts;
    private TtsService ukTts;

    /**
     * Put before the row text, e.g. "US: " followed by the phonetic string.
     */
    static String usPrefix = "US: ";
    static String ukPrefix = "UK: ";

    public PronounceView(Context context) {
        super(context);
        initViews(context, null);
    }

    public PronounceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }


    @TargetApi(11)
    public PronounceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    @TargetApi(21)
    public PronounceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }


    /**
     * Builds a view for word and appends it to container at full width; when pronounce or one of
     * its fields is null, that row shows "Click to hear..." instead of a phonetic string.
     */
    public static void addPronounceView(String word, LinearLayout container, Pronounce pronounce, TtsService usTts, TtsService ukTts) {
        PronounceView pv = new PronounceView(container.getContext());
        String us = "Click to hear...";
        String uk = "Click to hear...";
        if (pronounce != null) {
            if (pronounce.getUs() != null)
                us = pronounce.getUs();
            if (pronounce.getUk() != null)
                uk = pronounce.getUk();
        }

        pv.setPronounce(word, us, uk, usTts, ukTts);
        container.addView(pv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The literal text "null", in any case, hides that accent's row while any other value shows
     * it; the theme is applied again on each call.
     */
    public void setPronounce(String word, String us, String uk, TtsService usTts, TtsService ukTts) {
        this.word = word;
        pronounceText(true).setText(usPrefix + us);
        pronounceText(false).setText(ukPrefix + uk);
        applyPreferredTheme();
        if ("null".equalsIgnoreCase(us))
            accentLayout(true).setVisibility(View.GONE);
        else
            accentLayout(true).setVisibility(View.VISIBLE);
        if ("null".equalsIgnoreCase(uk))
            accentLayout(false).setVisibility(View.GONE);
        else
            accentLayout(false).setVisibility(View.VISIBLE);
        this.usTts = usTts;
        this.ukTts = ukTts;
    }

    private void initViews(Context context, AttributeSet attrs) {
        // All four click listeners route to onClick, which tells rows and error areas apart by
        // view id.
        inflate(context, R.layout.inflate_pronounce_view, this);
        accentLayout(true).setOnClickListener(this);
        accentLayout(false).setOnClickListener(this);
        errorLayout(true).setOnClickListener(this);
        errorLayout(false).setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        // Re-attaching sets attached so callbacks are handled again, and both pulsators are
        // stopped so the view starts without animation.
        attached = true;
        pulsator(true).stop();
        pulsator(false).stop();
        super.onAttachedToWindow();
    }

    /**
     * Lookups below go through the chosen accent's row because both rows share child ids such as
     * textPronounce and pulsator, and findViewById on this view would return only the first match.
     */
    private View accentLayout(boolean us) {
        return findViewById(us ? R.id.linUsPronounce : R.id.linUkPronounce);
    }

    private View errorLayout(boolean us) {
        return accentLayout(us).findViewById(R.id.linPronounceError);
    }

    private TextView errorDetails(boolean us) {
        return (TextView) errorLayout(us).findViewById(R.id.textErrorDetails);
    }

    private ImageView speakerIcon(boolean us) {
        return (ImageView) accentLayout(us).findViewById(R.id.imgPronounceSpeaker);
    }

    private PulsatorLayout pulsator(boolean us) {
        return (PulsatorLayout) accentLayout(us).findViewById(R.id.pulsator);
    }

    private TextView pronounceText(boolean us) {
        return (TextView) accentLayout(us).findViewById(R.id.textPronounce);
    }

    private ImageView errorIcon(boolean us) {
        return (ImageView) errorLayout(us).findViewById(R.id.imgPronounceError);
    }

    private void applyPreferredTheme() {
        if (UserPrefs.isNightModeActive())
            applyTheme(true);
        else
            applyTheme(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A click on an error area is taken by that area, not its row, so it only dismisses
            // errors and starts no request.
            case R.id.linPronounceError:
                hideErrors();
                break;

            case R.id.linUkPronounce:
                hideErrors();
                // Errors on both rows are cleared before a new request; results come back through
                // the PronounceListener methods below.
                OxfordPronounceAudio.requestPronounce(this.word, OxfordPronounceAudio.britishAccent, this);
                break;

            case R.id.linUsPronounce:
                hideErrors();
                OxfordPronounceAudio.requestPronounce(this.word, OxfordPronounceAudio.americanAccent, this);
                break;
        }
    }

    private void applyTheme(boolean night) {
        pronounceText(true).setTextColor(getResources().getColor(night ? R.color.white : R.color.text_color_grey));
        pronounceText(false).setTextColor(getResources().getColor(night ? R.color.white : R.color.text_color_grey));
        // The error icon uses the same drawable in both themes; only text colours and the speaker
        // icon change.
        errorDetails(true).setTextColor(getResources().getColor(night ? R.color.text_dark_grey : R.color.text_color_grey));
        errorDetails(false).setTextColor(getResources().getColor(night ? R.color.text_dark_grey : R.color.text_color_grey));
        errorIcon(true).setImageResource(R.drawable.ic_warning_grey);
        errorIcon(false).setImageResource(R.drawable.ic_warning_grey);
        speakerIcon(true).setImageResource(night ? R.drawable.ic_pronounce_white : R.drawable.ic_pronounce_grey_white);
        speakerIcon(false).setImageResource(night ? R.drawable.ic_pronounce_white : R.drawable.ic_pronounce_grey_white);
    }

    /**
     * Hides the errors of both rows at once, whichever accent the call concerns, and does nothing
     * while detached.
     */
    protected void hideErrors() {
        if (!attached)
            return;
        errorLayout(true).setVisibility(View.GONE);
        errorLayout(false).setVisibility(View.GONE);
    }

    private void showView(View v) {
        if (!attached)
            return;
        v.setVisibility(View.VISIBLE);
    }

    protected void showError(boolean us, int msg) {
        if (!attached)
            return;
        errorLayout(us).setVisibility(View.VISIBLE);
        // msg is a string resource id, not text.
        errorDetails(us).setText(msg);
        showView(errorIcon(us));
    }

    private void showPulsator(boolean us) {
        PulsatorLayout pulsator = pulsator(us);

        // Starting only when hidden keeps a running animation from restarting, since
        // onRequestStarted and onPlayStarted both call this for one request.
        if (pulsator.getVisibility() != View.VISIBLE) {
            pulsator.setVisibility(VISIBLE);
            pulsator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared first so runnables still queued by post do nothing; downloads for both accents
        // are cancelled because this view can no longer show their result.
        attached = false;
        hidePulsator(true);
        hidePulsator(false);
        OxfordPronounceAudio.cancelDownloadFor(word, OxfordPronounceAudio.americanAccent);
        OxfordPronounceAudio.cancelDownloadFor(word, OxfordPronounceAudio.britishAccent);
        super.onDetachedFromWindow();
        usTts = null;
        ukTts = null;
    }

    private void hidePulsator(boolean us) {
        PulsatorLayout pulsator = pulsator(us);

        // Only a visible pulsator is hidden and stopped, mirroring showPulsator.
        if (pulsator.getVisibility() == VISIBLE) {
            pulsator.setVisibility(GONE);
            pulsator.stop();
        }
    }

    /**
     * Starts true so callbacks are handled even before the first attach; the callbacks and error
     * helpers read it.
     */
    private boolean attached = true;

    @Override
    public void onFetchStarted(String word, String accent) {
        if (!attached)
            return;
        // The posted runnable only repeats the attached check and changes nothing on screen.
        post(new Runnable() {
            @Override
            public void run() {
                if (!attached)
                    return;
            }
        });
    }

    @Override
    public void onCancelled(String word, String accent) {
        if (!attached)
            return;
        // Cancelling clears errors on both rows but stops only the cancelled accent's animation.
        post(new Runnable() {
            @Override
            public void run() {
                if (!attached)
                    return;
                try {
                    hideErrors();
                    hidePulsator(OxfordPronounceAudio.isUsAccent(accent));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestStarted(String word, String accent) {
        if (!attached)
            return;
        // Shows the accent's pulsing animation while the request runs.
        post(new Runnable() {
            @Override
            public void run() {
                if (!attached)
                    return;
                try {
                    showPulsator(OxfordPronounceAudio.isUsAccent(accent));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPlayStarted(String word, String accent) {
        if (!attached)
            return;
        post(new Runnable() {
            @Override
            public void run() {
                if (!attached)
                    return;
                try {
                    boolean us = OxfordPronounceAudio.isUsAccent(accent);
                    showPulsator(us);
                    // With the music stream at zero volume, the row shows a warning; the pulsator
                    // stays on until onPlayFinished or an error hides it.
                    AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                        showError(us, R.string.volume_is_zero_for_pronounce);
                        return;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onError(String word, String accent, final int errRes) {
        if (!attached)
            return;
        // Shows the error resource on the accent's row and stops its animation.
        post(new Runnable() {
            @Override
            public void run() {
                if (!attached)
                    return;
                try {
                    boolean us = OxfordPronounceAudio.isUsAccent(accent);
                    showError(us, errRes);
                    hidePulsator(us);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onDownloadError(String word, String accent, final int errRes) {
        if (!attached)
            return;
        // Handled the same way as onError.
        post(new Runnable() {
            @Override
            public void run() {
                if (!attached)
                    return;
                try {
                    boolean us = OxfordPronounceAudio.isUsAccent(accent);
                    showError(us, errRes);
                    hidePulsator(us);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDownloaded(String word, String accent) {
        if (!attached)
            return;
        // The posted runnable only repeats the attached check and changes nothing on screen.
        post(new Runnable() {
            @Override
            public void run() {
                if (!attached)
                    return;
            }
        });
    }

    @Override
    public void onFailed(String word, String accent) {
        if (!attached)
            return;
        // fall back to text-to-speech
        switch (accent) {
            // Unlike the other callbacks this runs on the calling thread without post; only the
            // exact string "us" uses usTts, any other accent uses ukTts, and a null engine means
            // no fallback.
            case "us":
                if (usTts != null)
                    usTts.speak(word, word, true);
                break;

            default:
                if (ukTts != null)
                    ukTts.speak(word, word, true);
                break;
        }
    }

    @Override
    public void onPlayFinished(String word, String accent) {
        if (!attached)
            return;
        // Playback ending stops the accent's animation but leaves any error shown, such as the
        // zero-volume warning.
        post(new Runnable() {
            @Override
            public void run() {
                if (!attached)
                    return;
                try {
                    boolean us = OxfordPronounceAudio.isUsAccent(accent);
                    hidePulsator(us);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
