package com.cynorix.iptvsmarterstvbox.view.adapter;

import c.k.b.e_2;

/**
 * Callback for the fallback load. Both methods are empty, so the chain ends here.
 */
public class ContinueWatchingImageCallback implements e_2 {
    public final ContinueWatchingImageLoader loader;

    public ContinueWatchingImageCallback(ContinueWatchingImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void a() {
    }
}
