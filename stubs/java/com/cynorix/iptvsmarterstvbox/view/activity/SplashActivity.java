// Stand-in for the host's launcher screen: opens the saved-users list once a login is saved, else the login.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean logado = !getSharedPreferences("loginPrefs", MODE_PRIVATE).getString("username", "").isEmpty();
        startActivity(new Intent(this, logado ? MultiUserActivity.class : LoginActivity.class));
        finish();
    }
}
