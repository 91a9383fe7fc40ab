package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;

import c.k.b.e_2;
import c.k.b.t;

import com.cynorix.priv8cast.R;

/**
 * Image callback for a plain series row. onSuccess leaves the row unchanged.
 */
public class ViewHolderImageLoader implements e_2 {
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
    public void a() {
        // The fallback request gets a callback whose methods are empty, so it cannot call this
        // method again.
        t.q(SeriesAllDataRightSideAdapter.getContext(this.adapter))
                .l(R.drawable.rounded_edge_3)
                .e()
                .a()
                .h(holder.MovieImage,
                        new ViewHolderImageCallback(this));

        holder.SeriesName.setVisibility(View.VISIBLE);
    }
}
