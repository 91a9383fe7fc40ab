/*
 * Checks that with LoginSecundario installed, when a username is saved in loginPrefs and a URL in
 * loginPrefsserverurl under serverUrlMAG, the login screen opens with the server field set to that
 * URL and the username field empty.
 */
package com.melnofen;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.cynorix.iptvsmarterstvbox.view.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginSecundarioTest {
    @Test
    public void secondLoginComesWithSavedServer() {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Both preference files are written before install and before the activity is built.
        app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putString("username", "ana").commit();
        app.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE).edit()
                .putString("serverUrlMAG", "http://127.0.0.1:8080").commit();
        LoginSecundario.install(app);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("http://127.0.0.1:8080", a.servidor.getText().toString());
        assertEquals("", a.usuario.getText().toString());
    }
}
