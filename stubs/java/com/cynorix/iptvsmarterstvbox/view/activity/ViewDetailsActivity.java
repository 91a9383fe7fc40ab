// Stand-in for the host's movie detail screen: holds the trailer views.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cynorix.priv8cast.R;

public class ViewDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_view_details);
    }
}
