package com.cynorix.iptvsmarterstvbox.view.adapter;

import c.k.b.e_2;

/**
 * Callback whose two methods both do nothing, whatever outcome is reported.
 */
public class EmptyAdapterCallback implements e_2 {
    public final SeriesAllDataRightSideAdapter adapter;

    public EmptyAdapterCallback(SeriesAllDataRightSideAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void a() {
    }

    @Override
    public void onSuccess() {
    }
}
