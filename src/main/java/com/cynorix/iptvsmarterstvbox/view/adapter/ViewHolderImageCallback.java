package com.cynorix.iptvsmarterstvbox.view.adapter;

import c.k.b.e_2;

/**
 * Callback for the fallback load. Both methods are empty, so nothing follows.
 */
public class ViewHolderImageCallback implements e_2 {
    public final ViewHolderImageLoader loader;

    public ViewHolderImageCallback(ViewHolderImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void a() {
    }
}
