/*
 * Picasso callback for a series row's poster: success is ignored, while an error loads the
 * rounded_edge_3 drawable, fitted and center-cropped, into the same MovieImage and shows the
 * series name. The fallback gets a ViewHolderImageCallback whose handlers are empty, so a second
 * failure goes no further.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.cynorix.priv8cast.R;

public class ViewHolderImageLoader implements Callback {
    public final SeriesAllDataRightSideAdapter adapter;
    public final SeriesAllDataRightSideAdapter.ViewHolder holder;

    public ViewHolderImageLoader(SeriesAllDataRightSideAdapter adapter, SeriesAllDataRightSideAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onSuccess() {
    }

    // Loads the fallback image and shows the series name instead.
    @Override
    public void onError() {
        Picasso.with(SeriesAllDataRightSideAdapter.getContext(this.adapter))
                .load(R.drawable.rounded_edge_3)
                .fit()
                .centerCrop()
                .into(holder.MovieImage,
                        new ViewHolderImageCallback(this));

        // Set right after the fallback is requested, independent of its outcome, so the row still
        // has a visible title.
        holder.SeriesName.setVisibility(View.VISIBLE);
    }
}
