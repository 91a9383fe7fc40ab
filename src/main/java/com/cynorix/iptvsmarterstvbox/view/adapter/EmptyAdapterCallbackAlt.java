/*
 * Picasso callback holding a SeriesAllDataRightSideAdapter; both its error and success handlers
 * are empty, so a load given it ends with no follow-up.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import com.squareup.picasso.Callback;

public class EmptyAdapterCallbackAlt implements Callback {
    public final SeriesAllDataRightSideAdapter adapter;

    public EmptyAdapterCallbackAlt(SeriesAllDataRightSideAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onError() {
    }

    @Override
    public void onSuccess() {
    }
}
