/*
 * Static Glide helpers. Two loadImage overloads load a URL into an ImageView, with the request
 * bound to either a Context or a Fragment. setupGlideCache hands Glide a builder whose disk LRU
 * cache lives in the thumbs directory and holds 350 MB.
 */
package org.zaldeno.evillage.comp;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.zaldeno.utils.FileStorage;

public class GlideImages {

    public static void loadImage(Context context, String url, ImageView  imageView){

        // Any null argument makes the call return silently, so nothing is loaded and the view
        // keeps its current image.
        if (context == null) return;
        if (imageView == null) return;
        if(url == null)return;
        // Throwable is caught, so a failing request (for example one on a destroyed activity) only
        // prints a stack trace instead of crashing the caller.
        try {
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(imageView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void loadImage(Fragment fragment, String url, ImageView  imageView){
        if (fragment == null) return;
        if (imageView == null) return;
        if(url == null)return;
        try {
            // Binding to the fragment ties the request to that fragment's lifecycle rather than to
            // a Context.
            Glide.with(fragment).load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(imageView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setupGlideCache(Context c) {

        // 1024 * 1024 * 350 = 367,001,600 bytes, which fits in an int.
        int diskCacheSizeBytes = 1024 * 1024 * 350; // 350 MB
        GlideBuilder builder = new GlideBuilder();
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.DiskLruCacheFactory(FileStorage.getThumbsDirPreferExternal(c) , diskCacheSizeBytes));

        Glide.init(c, builder);
    }
}
