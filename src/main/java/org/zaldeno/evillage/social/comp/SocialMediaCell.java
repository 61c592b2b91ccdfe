/*
 * Previews one attached file, either an image or an audio file, and owns that file on disk.
 * setAttachments deletes the files it held before, stores the new ones, then shows a 100dp-sampled
 * thumbnail or the audio file size and fades in. With both arguments null it fades out. Tapping
 * the cell shows a dialog, and dismissing it deletes the files and clears the cell. The getters
 * expose the files currently held.
 */
package org.zaldeno.evillage.social.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.BaseCardLayout;
import org.zaldeno.evillage.social.helper.SocialImageLoader;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class SocialMediaCell extends BaseCardLayout implements View.OnClickListener {
    private View imagePart, audioPart;
    private TextView audioInfoText;
    private ImageView imageView;
    private File imageFile, audioFile;

    public SocialMediaCell(Context context) {
        super(context);
        initialize(null);
    }

    public SocialMediaCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    @TargetApi(11)
    public SocialMediaCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    @TargetApi(21)
    public SocialMediaCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(attrs);
    }

    private void setupViews() {
        RelativeLayout.inflate(getContext(), R.layout.inflate_social_media_cell, this);
        imagePart = findViewById(R.id.linImagPart);
        audioPart = findViewById(R.id.linAudioPart);

        audioInfoText = (TextView) findViewById(R.id.textAudioInfo);
        imageView = (ImageView) findViewById(R.id.imgPart);
        // Hidden until setAttachments receives a file.
        setVisibility(View.GONE);
    }

    protected void initialize(AttributeSet attrs) {
        setupViews();

    }

    public File getAudioFile() {
        return audioFile;
    }

    public File getImageFile() {
        return imageFile;
    }

    @Override
    public void onClick(View view) {
        if (view == this) {

            String msg = null;
            // The image message wins when both files are set.
            if (imageFile != null) {

                msg = getContext().getString(R.string.are_you_sure_to_remove_attached_social_image_file);
            } else if (audioFile != null) {

                msg = getContext().getString(R.string.are_you_sure_to_remove_attached_social_audio_file);

            }

            DialogHelper.showConfirmDialog(getContext(), null, msg, getContext().getString(R.string.delete),
                    getContext().getString(R.string.cancel),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // setAttachments deletes again, but File.delete on a file already
                            // removed just returns false.
                            deleteFiles();
                            setAttachments(null, null);
                        }
                    }, null);

        }
    }

    public void setAttachments(File imageFile, File audioFile) {
        // Files replaced here are removed from disk, since the cell owns what it holds.
        deleteFiles();

        if (imageFile != null)
            AppLogger.logInfo("set image to " + imageFile.length() + " " + imageFile.getAbsolutePath());
        this.imageFile = imageFile;
        this.audioFile = audioFile;

        // When both are given the image is shown; the audio file is still stored and returned by
        // getAudioFile.
        if (imageFile != null) {
            imagePart.setVisibility(View.VISIBLE);
            audioPart.setVisibility(View.GONE);
            SocialImageLoader.loadSampledBitmap(imageFile, imageView, AppUtils.dpToPx(100));
            AppUtils.fadeInOrOut(getContext(), this, true);
        } else if (audioFile != null) {
            imagePart.setVisibility(View.GONE);
            audioPart.setVisibility(View.VISIBLE);
            audioInfoText.setText(AppUtils.formatFileSize(audioFile.length(), true));
            AppUtils.fadeInOrOut(getContext(), this, true);
        } else {
            AppUtils.fadeInOrOut(getContext(), this, false);
        }
        // Registered on every call, including clearing, so taps always reach onClick.
        setOnClickListener(this);
    }

    /**
     * Public so callers can discard the files; the return values of delete are not checked.
     */
    public void deleteFiles() {
        if (imageFile != null)
            imageFile.delete();
        if (audioFile != null)
            audioFile.delete();
    }
}
