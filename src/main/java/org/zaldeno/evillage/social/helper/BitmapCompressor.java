/*
 * Shrinks a bitmap to about a target width, then writes it as JPEG to a temporary file, lowering
 * quality until the file fits a byte budget. Callers set the width, size and bitmap through the
 * chained setters, then call build. build runs scaleBitmap and passes its result to
 * compressToFile. Either step yields null for a null or empty bitmap, and build then returns null.
 */
package org.zaldeno.evillage.social.helper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.FileStorage;

public class BitmapCompressor {

    public BitmapCompressor() {

    }

    int targetWidth;
    long targetSize;
    Bitmap bitmap;
    /**
     * Slack in pixels around targetWidth: with targetWidth 800, only widths above 820 are scaled,
     * and anything narrower passes through unchanged.
     */
    private int widthTolerance = 20;
    /**
     * Slack in bytes added to targetSize before the file counts as small enough.
     */
    private int sizeTolerance = 10240;

    private Bitmap scaleBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
            return null;
        if (bitmap.getWidth() < (targetWidth - widthTolerance)) {
            return bitmap;
        } else if (bitmap.getWidth() > (targetWidth + widthTolerance)) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Both factors are targetWidth/width, so height shrinks in proportion: 1600x1200 with
            // targetWidth 800 gives 0.5 and an 800x600 result.
            float scaleWidth = ((float) targetWidth) / width;
            float scaleHeight = ((float) targetWidth) / width;

            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            // The input is recycled once the copy exists, so the caller's bitmap must not be used
            // after a downscale. Unscaled bitmaps are returned as they are and stay live.
            bitmap.recycle();
            return resized;
        }
        return bitmap;
    }

    private File compressToFile(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
            return null;


        File tempFile = FileStorage.createTempFile();
        int nextQ = 100;
        try {
            while (true) {
                // Logged before this round's write, so the length shown is the file left by the
                // previous round.
                AppLogger.logInfo("q is " + nextQ + ", file length is " + tempFile.length());
                // Each round reopens the stream, which truncates the file, so it holds only the
                // latest encoding.
                FileOutputStream out = new FileOutputStream(tempFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, nextQ, out);
                } finally {
                    out.close();
                }
                // Stops once the file is within targetSize plus tolerance, or at quality 0 when
                // nothing lower is left to try.
                if (tempFile.length() <= targetSize + sizeTolerance || nextQ == 0) {
                    break;
                }
                // Quality drops by 10% with truncation: 100, 90, 81, 72, 64 and so on down to 1
                // and then 0, so the loop always ends.
                nextQ = ((int) (nextQ * 0.9));
            }
            AppLogger.logInfo("breaking on " + tempFile.length());
        } catch (Throwable e) {
            AppLogger.logInfo("bitmap failed!");
            e.printStackTrace();
            return null;
        }
        return tempFile;
    }


    public BitmapCompressor setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
        return this;
    }

    public BitmapCompressor setTargetSize(long targetSize) {
        this.targetSize = targetSize;
        return this;
    }

    public BitmapCompressor setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public File build() {
        return compressToFile(scaleBitmap(bitmap));
    }


}
