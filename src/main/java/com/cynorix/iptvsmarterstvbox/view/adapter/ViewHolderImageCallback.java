/*
 * Picasso callback that keeps the ViewHolderImageLoader creating it and does nothing on either
 * success or error.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import com.squareup.picasso.Callback;

public class ViewHolderImageCallback implements Callback {
    public final ViewHolderImageLoader loader;

    public ViewHolderImageCallback(ViewHolderImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError() {
    }
}
