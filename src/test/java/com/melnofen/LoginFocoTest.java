/*
 * Checks that with LoginFoco installed, when the username is already filled, focus lands on the
 * password field once the login screen is up.
 */
package com.melnofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynorix.iptvsmarterstvbox.view.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginFocoTest {
    @Test
    public void focusGoesToFirstEmptyField() {
        LoginFoco.install(org.robolectric.RuntimeEnvironment.getApplication());
        // The activity is only created and started here, so the username can be set before
        // postCreate, resume and visible run; idle then runs the work posted to the main looper.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).create().start();
        c.get().usuario.setText("ana");
        LoginActivity a = c.postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.senha.isFocused());
    }
}
