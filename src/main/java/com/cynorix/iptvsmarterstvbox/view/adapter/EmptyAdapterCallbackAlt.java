package com.cynorix.iptvsmarterstvbox.view.adapter;

import c.k.b.e_2;

/**
 * Callback that ignores both outcomes. Its body matches EmptyAdapterCallback.
 */
public class EmptyAdapterCallbackAlt implements e_2 {
    public final SeriesAllDataRightSideAdapter adapter;

    public EmptyAdapterCallbackAlt(SeriesAllDataRightSideAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void a() {
    }

    @Override
    public void onSuccess() {
    }
}
