/*
 * Picasso callback bound to a SeriesAllDataRightSideAdapter whose error and success handlers both
 * do nothing, so a load using it finishes silently.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import com.squareup.picasso.Callback;

public class EmptyAdapterCallback implements Callback {
    public final SeriesAllDataRightSideAdapter adapter;

    public EmptyAdapterCallback(SeriesAllDataRightSideAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onError() {
    }

    @Override
    public void onSuccess() {
    }
}
