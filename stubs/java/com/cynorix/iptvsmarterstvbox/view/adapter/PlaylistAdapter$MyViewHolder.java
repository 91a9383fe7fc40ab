// Stand-in for the holder of the host's playlist adapter, by the top-level name its binding gives it.
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

public class PlaylistAdapter$MyViewHolder {
    public TextView MovieName;
    public final Unbinder unbinder;

    public PlaylistAdapter$MyViewHolder(View v) {
        unbinder = new PlaylistAdapter$MyViewHolder_ViewBinding(this, v);
    }
}
