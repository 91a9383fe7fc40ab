package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;

import c.k.b.e_2;
import c.k.b.t;

import com.cynorix.priv8cast.R;

/**
 * Image callback for a continue-watching row. onSuccess leaves the row unchanged.
 */
public class ContinueWatchingImageLoader implements e_2 {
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
    public void a() {
        // The fallback request gets a callback whose methods are empty, so it never leads back
        // into this method.
        t.q(SeriesAllDataRightSideAdapter.getContext(this.adapter))
                .l(R.drawable.rounded_edge_3)
                .e()
                .a()
                .h(holder.MovieImage,
                        new ContinueWatchingImageCallback(this));

        // The name is shown whatever the fallback request does.
        holder.SeriesName.setVisibility(View.VISIBLE);
    }
}
