/*
 * Picasso callback for a continue-watching card's poster: success does nothing, while an error
 * loads the rounded_edge_3 drawable, fitted and center-cropped, into the same MovieImage and shows
 * the series name. The fallback load gets a ContinueWatchingImageCallback with empty handlers, so
 * a failed fallback triggers nothing further.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.cynorix.priv8cast.R;

public class ContinueWatchingImageLoader implements Callback {
    public final SeriesAllDataRightSideAdapter adapter;
    public final SeriesAllDataRightSideAdapter.ContinueWatchingViewHolder holder;

    public ContinueWatchingImageLoader(SeriesAllDataRightSideAdapter adapter,
            SeriesAllDataRightSideAdapter.ContinueWatchingViewHolder holder) {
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
                        new ContinueWatchingImageCallback(this));

        // Runs as soon as the fallback load is requested, without waiting for its callback, so the
        // name appears even if the fallback also fails.
        holder.SeriesName.setVisibility(View.VISIBLE);
    }
}
