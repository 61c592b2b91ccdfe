/*
 * Builds and shows a drop-up popup of reading settings: text size, line spacing, theme,
 * brightness, full screen and font choice. show inflates the layout and wires each control to
 * write its value into UserPrefs and then notify the SettingsListener. It then sizes and places
 * the window. dismiss closes the window and clears it, so the next show rebuilds it from the
 * current prefs. The showing flag and the popupWindow field are the state shared by show, dismiss
 * and isShowing, and show and dismiss are synchronized on the instance. adjustTextSize and
 * adjustLineSpacing keep the stored values inside their bounds and refresh the percentage labels.
 */
package org.zaldeno.hermes.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class TranscriptSettingsPopup {

    private LinearLayout fontSamplesLayout;
    private Context context = null;
    /**
     * Receives every change notification; it is set once in the constructor.
     */
    private final SettingsListener listener;
    private LayoutInflater inflater = null;
    private PopupWindow popupWindow = null;
    /**
     * Set true at the start of show and false in dismiss; dismiss does nothing while it is false.
     */
    private boolean showing = false;
    private HorizontalScrollView fontSamplesScroll;
    private TextView fontSizeText;
    private TextView lineSpacingText;
    private CheckBox fullScreenCheck;
    private CheckBox autoBrightnessCheck;
    private SeekBar brightnessSeekBar;

    public TranscriptSettingsPopup(Context context, SettingsListener listener) {
        super();
        this.listener = listener;
        this.context = context;
        // The inflater is fetched once and reused for the popup layout and for every font sample
        // row.
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public interface SettingsListener {
        void onFullScreenChanged();
        void onBrightnessChanged();
        void onTextLayoutChanged();

        void onPlayerSettingsRequested();

        void onTranslationSettingsRequested();

        void onThemeChanged();
    }

    /**
     * Builds the popup on the first call after construction or dismiss. A call while a window
     * already exists only sets showing and returns, so the controls are not re-read. When enabled
     * is false, the font row is dimmed and a tap on a sample only reveals a hint.
     */
    public synchronized void show(View anchor, final boolean enabled) {

        showing = true;

        if (popupWindow != null) {
            return;
        }

        View view = inflater.inflate(R.layout.transcript_settings_context_menu, null);

        // Text size settings

        View btnDecFont = view.findViewById(R.id.btnDecFont);
        View btnIncFont = view.findViewById(R.id.btnIncFont);
        // Must be assigned before the adjustTextSize(0) call below, which writes the current
        // percentage into it.
        fontSizeText = (TextView) view.findViewById(R.id.textCurrentSize);

        // Each tap moves the size by one unit; adjustTextSize stops at the resource bounds and
        // fires onTextLayoutChanged.
        btnDecFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTextSize(-1);
            }
        });
        btnIncFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTextSize(+1);
            }
        });

        // set text sample for text size
        adjustTextSize(0);

        // Spacing settings
        view.findViewById(R.id.linSpacing).setVisibility(View.VISIBLE);

        View btnDecSpacing = view.findViewById(R.id.btnDecSpacing);
        View btnIncSpacing = view.findViewById(R.id.btnIncSpacing);
        // Must be assigned before adjustLineSpacing(0) below fills it in.
        lineSpacingText = (TextView) view.findViewById(R.id.textCurrentSpacing);

        btnDecSpacing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustLineSpacing(-1);
            }
        });
        btnIncSpacing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustLineSpacing(+1);
            }
        });



        // set text sample for line spacing
        adjustLineSpacing(0);

        //themes
        view.findViewById(R.id.linThemOptions).setVisibility(View.VISIBLE);

        //advanced
        view.findViewById(R.id.btnGotoPlayerSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlayerSettingsRequested();
            }
        });

        View hintNightMode = view.findViewById(R.id.textHintNightModeMovedToDash);
        // The hint is visible only during the first 24 hours after first launch (24*60*60*1000 =
        // 86,400,000 ms) and is hidden afterwards.
        if(AppUtils.millisSinceFirstLaunch() < 24*60*60*1000){
            hintNightMode.setVisibility(View.VISIBLE);
        }else{
            hintNightMode.setVisibility(View.GONE);
        }


        view.findViewById(R.id.btnGotoTranslationPanelSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTranslationSettingsRequested();
            }
        });



        //theme clicks
        view.findViewById(R.id.btnTheme0White).setOnClickListener(new ThemeClickListener(UserPrefs.BookTheme.WHITE));
        // Each theme button gets its own ThemeClickListener bound to one BookTheme.
        view.findViewById(R.id.btnTheme1Pinkish).setOnClickListener(new ThemeClickListener(UserPrefs.BookTheme.PINK));

        fullScreenCheck = (CheckBox)view.findViewById(R.id.checkFullScreen);
        autoBrightnessCheck = (CheckBox)view.findViewById(R.id.checkAutoBrightness);
        brightnessSeekBar = (SeekBar)view.findViewById(R.id.seekBrightness);

        float brightnessLevel = UserPrefs.getFloatPref("PREFS_BRIGHTNESS_LEVEL_FLOAT");
        // The stored brightness is a fraction and is scaled by 100 to the seek bar's progress, so
        // 0.45 becomes 45. The cast truncates, so 0.456 also gives 45. This runs before the seek
        // bar listener is attached, so it stores nothing.
        brightnessSeekBar.setProgress((int) (brightnessLevel*100));
        // The checked state is restored before its listener is attached, so restoring it neither
        // writes the pref back nor notifies the listener.
        if(UserPrefs.getBoolPrefRaw("p122")){
            autoBrightnessCheck.setChecked(true);
        }else{
            autoBrightnessCheck.setChecked(false);
        }
        autoBrightnessCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The pref is stored as the string "true" or "false" and read back with
                // getBoolPrefRaw.
                UserPrefs.setPref("p122", String.valueOf(isChecked));
                if (listener != null)
                    listener.onBrightnessChanged();
            }
        });

        // As with auto brightness, the state is restored before the listener is attached, so no
        // full-screen change is reported on open.
        if(UserPrefs.getBoolPrefRaw("p60")){
            fullScreenCheck.setChecked(true);
        }else{
            fullScreenCheck.setChecked(false);
        }
        fullScreenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserPrefs.setPref("p60", String.valueOf(isChecked));
                if (listener != null)
                    listener.onFullScreenChanged();
            }
        });

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user are saved, as progress/100 (45 becomes 0.45).
                if(fromUser){
                    UserPrefs.setPref("PREFS_BRIGHTNESS_LEVEL_FLOAT", String.valueOf(progress / 100f));
                    // If auto brightness was checked, this fires its listener, which stores p122
                    // as false and sends onBrightnessChanged; the call below then notifies a
                    // second time.
                    autoBrightnessCheck.setChecked(false);
                    if (listener != null)
                        listener.onBrightnessChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //Fonts
        fontSamplesScroll = (HorizontalScrollView) view.findViewById(R.id.h);
        fontSamplesLayout = (LinearLayout) view.findViewById(R.id.linFontsSamples);

        final View hintText = view.findViewById(R.id.textHintFontChangeNotSupported);
        hintText.setVisibility(View.GONE);

        // Disabled fonts stay visible at half opacity; their taps still arrive and are handled in
        // onClick.
        if (enabled){
            fontSamplesScroll.setAlpha(1f);
        }else{
            fontSamplesScroll.setAlpha(0.5f);
        }

        fontSamplesLayout.setVisibility(View.VISIBLE);
        // One row is inflated per font name, in getFontList order. refreshFontSamples relies on
        // that order matching the child index in fontSamplesLayout.
        final String[] fonts = UserPrefs.getFontList();
        String currentFont = UserPrefs.getPref("p76");
        View currentFontCircleView = null;
        for (final String fontName : fonts){
            // Passing view as the parent with attachToRoot false resolves the row's layout params
            // without attaching it; the row is added to fontSamplesLayout below.
            final View circleView = inflater.inflate(R.layout.row_transcript_settings_font_circle, (ViewGroup) view, false);
            final TextView circleTextView = (TextView) circleView.findViewById(R.id.textFontSample);
            final TextView labelTextView = (TextView) circleView.findViewById(R.id.textFontLabel);

            circleTextView.setTypeface(UserPrefs.loadTypefaceFromAsset(fontName));
            labelTextView.setTypeface(UserPrefs.loadTypefaceFromAsset(fontName));
            // The label is the name passed through stripFileExtension, with hyphens replaced by
            // spaces and surrounding whitespace trimmed.
            labelTextView.setText(AppUtils.stripFileExtension(fontName).replace("-", " ").trim());
            // The comparison ignores case. The matching row is kept so the scroll view can bring
            // it into view after the popup shows.
            if (currentFont.equalsIgnoreCase(fontName)){
                circleTextView.setBackgroundResource(R.drawable.btn_oval_font_sample_selected);
                circleTextView.setTextColor(context.getResources().getColor(R.color.text_color_light));
                currentFontCircleView = circleView;
            }else{
                circleTextView.setBackgroundResource(R.drawable.btn_oval_font_sample_default);
                circleTextView.setTextColor(context.getResources().getColor(R.color.text_color_second));
            }

            fontSamplesLayout.addView(circleView);
            circleTextView.setOnClickListener(new View.OnClickListener() {

                // Re-styles every row from the current p76 pref. It walks the font list and
                // fontSamplesLayout's children in step by index i, setting the typefaces again
                // along with the selected or default background and text color.
                private void refreshFontSamples() {

                    String[] fonts = UserPrefs.getFontList();
                    final String currentFont = UserPrefs.getPref("p76");

                    int i =0;
                    for (String fontName : fonts){

                        final View circleView = fontSamplesLayout.getChildAt(i);
                        final TextView circleTextView = (TextView) circleView.findViewById(R.id.textFontSample);
                        final TextView labelTextView = (TextView) circleView.findViewById(R.id.textFontLabel);
                        circleTextView.setTypeface(UserPrefs.loadTypefaceFromAsset(fontName));
                        labelTextView.setTypeface(UserPrefs.loadTypefaceFromAsset(fontName));
                        if (currentFont.equalsIgnoreCase(fontName)){
                            circleTextView.setBackgroundResource(R.drawable.btn_oval_font_sample_selected);
                            circleTextView.setTextColor(context.getResources().getColor(R.color.text_color_light));
                        }else{
                            circleTextView.setBackgroundResource(R.drawable.btn_oval_font_sample_default);
                            circleTextView.setTextColor(context.getResources().getColor(R.color.text_color_second));
                        }
                        i++;
                    }

                }

                @Override
                public void onClick(View v) {
                    // While fonts are disabled, a tap only reveals the hint and never changes the
                    // pref.
                    if (!enabled){
                        hintText.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Tapping the font already selected (compared ignoring case) does nothing, so
                    // no layout change is reported.
                    if (!fontName.equalsIgnoreCase(UserPrefs.getPref("p76"))){
                        UserPrefs.setPref("p76", fontName);
                        refreshFontSamples();
                        listener.onTextLayoutChanged();
                    }
                }
            });
        }

        // The width comes from the dialog_width dimension and the height wraps the content. The
        // final false makes the window not focusable.
        popupWindow = new PopupWindow(
                view,
                (int) context.getResources().getDimension(R.dimen.dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT,
                false);

        // measure the content to position the popup
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        popupWindow.setAnimationStyle(R.style.animation_style_dropup);

        // The content is measured with unspecified specs, so getMeasuredWidth is its natural
        // width. The x offset is anchor width minus popup width, which lines up the right edges;
        // for example, a 48px anchor and a 300px popup give -252. The y offset lifts the popup so
        // its top sits 8dp below the anchor's top edge.
        popupWindow.showAsDropDown(anchor, -view.getMeasuredWidth() + anchor.getWidth(), -anchor.getHeight() + AppUtils.dpToPx(8));

        // The scroll is posted 25 ms later because getLeft reads the row's laid-out position. It
        // puts the selected font 24dp from the left edge, clamped at 0 for the first rows.
        if (currentFontCircleView != null){
            final View currentFontCircleViewValue = currentFontCircleView;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fontSamplesScroll.scrollTo(Math.max(0, currentFontCircleViewValue.getLeft()-AppUtils.dpToPx(24)), 0);
                }
            }, 25L);
        }
    }

    public boolean isShowing(){
        return showing;
    }

    /**
     * Spacing stays in 0..dpToPx(25) pixels. A delta of 0 saves the value and refreshes the label
     * without firing onTextLayoutChanged. The label is (spacing+1)*100/(default+1) with integer
     * division, so the default spacing 2 shows 100%.
     */
    private int adjustLineSpacing(int delta) {

        int max = AppUtils.dpToPx(25);
        int curSpacing = UserPrefs.getLineSpacingPref();

        // At a bound, a step returns the unchanged value early, with no save, no notification and
        // no label update.
        if (delta != 0 && (delta < 0 && curSpacing == 0))
            return curSpacing;
        if (delta != 0 && (delta > 0 && curSpacing == max))
            return curSpacing;

        curSpacing += delta;

        if (curSpacing < 0)
            curSpacing = 0;
        if (curSpacing > max)
            curSpacing = max;

        UserPrefs.setPref("PREFS_LINE_SPACING",
                String.valueOf(curSpacing));
        if (delta != 0) {
            listener.onTextLayoutChanged();
        }

        lineSpacingText.setText((curSpacing + 1) * 100 / UserPrefs.getDefaultLineSpacing() + context.getResources().getString(R.string.percent_sign));

        return curSpacing;
    }

    /**
     * A second call returns at once because showing is already false. Clearing popupWindow lets
     * the next show build a fresh window.
     */
    public synchronized void dismiss() {

        if (!isShowing())
            return;

        showing = false;

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Keeps the text size between the min_text_size and max_text_size integer resources. A delta
     * of 0 saves the current value (clamped) and refreshes the label without notifying the
     * listener. A step at a bound returns early with nothing saved. The label is
     * curSize*100/default with integer division, so size 18 against a default of 16 shows 112%.
     */
    private int adjustTextSize(int delta) {

        int minSize = context.getResources().getInteger(
                R.integer.min_text_size);
        int maxSize = context.getResources().getInteger(
                R.integer.max_text_size);

        int curSize = UserPrefs.getTextSize();

        if (delta != 0 && (delta < 0 && curSize == minSize))
            return curSize;
        if (delta != 0 && (delta > 0 && curSize == maxSize))
            return curSize;

        curSize += delta;

        if (curSize < minSize)
            curSize = minSize;
        if (curSize > maxSize)
            curSize = maxSize;

        UserPrefs.setPref("PREFS_TEXT_SIZE",
                String.valueOf(curSize));
        if (delta != 0) {
            listener.onTextLayoutChanged();
        }

        fontSizeText.setText(curSize * 100 / UserPrefs.getDefaultTextSize()
                + context.getResources().getString(R.string.percent_sign));

        return curSize;
    }

    /**
     * Handles a tap on one theme button. It applies its BookTheme directly, or in night mode only
     * after the confirm dialog is dismissed.
     */
    private class ThemeClickListener implements View.OnClickListener {

        private UserPrefs.BookTheme theme;

        public ThemeClickListener(UserPrefs.BookTheme theme) {
            super();
            this.theme = theme;
        }

        @Override
        public void onClick(View v) {
            // In night mode a confirm dialog opens. Its dismiss callback sets night mode state 1
            // and calls applyTheme; the applyTheme call below runs only when no dialog is shown.
            if(UserPrefs.isNightModeActive()){
                DialogHelper.showConfirmDialog(context, null,
                        context.getString(R.string.theme_change_disabled_when_night_on),
                        context.getString(R.string.disable_night),
                        context.getString(R.string.cancel),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The fade window animation is set only when the context is an
                                // Activity, since a plain Context has no window.
                                if(context instanceof Activity){
                                    ((Activity)context).getWindow().setWindowAnimations(R.style.anim_fade_animation);
                                }
                                UserPrefs.setStoredMode(AppCompatDelegate.MODE_NIGHT_NO);
                                applyTheme();
                            }
                        },
                        null
                );
                return;
            }
            applyTheme();
        }

        private void applyTheme() {
            // Choosing the theme already in use saves nothing and sends no onThemeChanged.
            if(theme != UserPrefs.getTheme()){
                UserPrefs.setTheme(theme);
                if(listener != null){
                    listener.onThemeChanged();
                }
            }

        }


    }
}
