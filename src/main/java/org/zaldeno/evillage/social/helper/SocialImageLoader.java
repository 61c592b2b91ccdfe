package org.zaldeno.evillage.social.helper;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

import org.zaldeno.evillage.comp.GlideImages;

/** Deprecated; use {@link GlideImages} for loading images.
 * */
@Deprecated
public class SocialImageLoader {

    public static void loadImage(ImageView imageView, String url, boolean immediately) {
        if (url == null || imageView == null)
            return;
        GlideImages.loadImage(imageView.getContext(),url,imageView);
    }

    public static void loadSampledBitmap(File img, ImageView imageView, int minBitmapWidth) {
        // we only need the bounds on this first decode,
// not the actual pixels
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(img.getAbsolutePath(), options);

        int sampleSize = options.outWidth / minBitmapWidth;

        // decode it again with inSampleSize

        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(sampleSize, 1);
        imageView.setImageBitmap(BitmapFactory.decodeFile(img.getAbsolutePath(), options));
    }
}
