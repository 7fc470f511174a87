package com.weldaza.fma.imaging;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Loads photos by URL into image views with Glide, showing a plain colour until the photo is
 * there: PhotoLoader.with(context).load(url).placeholderColor(...).into(view).
 */
public final class PhotoLoader {

    private final Context context;

    private PhotoLoader(Context context) {
        this.context = context;
    }

    public static PhotoLoader with(Context context) {
        return new PhotoLoader(context);
    }

    public PhotoRequest load(String url) {
        return new PhotoRequest(Glide.with(context).load(url));
    }

    /**
     * One photo to load; each step returns the request for the next.
     */
    public static final class PhotoRequest {

        private RequestBuilder<Drawable> builder;

        PhotoRequest(RequestBuilder<Drawable> builder) {
            this.builder = builder;
        }

        /**
         * The colour shown while loading and when the photo cannot be had.
         */
        public PhotoRequest placeholderColor(Context context, @ColorRes int color) {
            ColorDrawable placeholder = new ColorDrawable(ContextCompat.getColor(context, color));
            builder = builder.placeholder(placeholder).error(placeholder);
            return this;
        }

        public PhotoRequest transition(TransitionOptions<?, ? super Drawable> options) {
            builder = builder.transition(options);
            return this;
        }

        public PhotoRequest listener(RequestListener<Drawable> listener) {
            builder = builder.listener(listener);
            return this;
        }

        public void into(ImageView view) {
            builder.into(view);
        }
    }
}
