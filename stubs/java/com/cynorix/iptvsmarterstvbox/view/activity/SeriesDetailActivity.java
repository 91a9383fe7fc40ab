// Stand-in for the host's series detail screen: shows the series the grid opened.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SeriesDetailActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        TextView nome = new TextView(this);
        nome.setText(getIntent().getStringExtra("series_name"));
        setContentView(nome);
    }
}
