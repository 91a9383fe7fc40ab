// Stand-in for the host's dashboard: the views and members the project's code reaches.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cynorix.priv8cast.PlanExpiryChecker;
import com.cynorix.priv8cast.R;
import com.melnofen.Refresh;

public class NewDashboardActivity extends Activity implements View.OnClickListener {
    /** Live, film and series list updates in progress. */
    public boolean E, F, G;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_new_dashboard);
        ((TextView) findViewById(R.id.loggedin_user)).setText(
                getSharedPreferences("loginPrefs", MODE_PRIVATE).getString("username", ""));
        for (int id : new int[]{R.id.ll_last_updated_live, R.id.ll_last_updated_movies,
                R.id.ll_last_updated_series}) findViewById(id).setOnClickListener(this);
        Refresh.install(this);
        PlanExpiryChecker.show(this);
    }

    @Override
    public void onClick(View v) {
    }
}
