// Stand-in for the holder of the host's external-player list adapter, by the top-level name its binding gives it.
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

public class OptionExternalPlayerAdapter$ViewHolder {
    public TextView tv_appname;
    public final Unbinder unbinder;

    public OptionExternalPlayerAdapter$ViewHolder(View v) {
        unbinder = new OptionExternalPlayerAdapter$ViewHolder_ViewBinding(this, v);
    }
}
