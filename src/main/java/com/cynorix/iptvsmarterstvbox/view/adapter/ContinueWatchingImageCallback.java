/*
 * Picasso callback with empty success and error handlers, keeping a reference to the
 * ContinueWatchingImageLoader that created it.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import com.squareup.picasso.Callback;

public class ContinueWatchingImageCallback implements Callback {
    public final ContinueWatchingImageLoader loader;

    public ContinueWatchingImageCallback(ContinueWatchingImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError() {
    }
}
