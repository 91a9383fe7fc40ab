/*
 * Checks that when loginPrefs already holds a username and PerfilFixo is installed, opening
 * MultiUserActivity immediately starts NewDashboardActivity and finishes itself.
 */
package com.melnofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.cynorix.iptvsmarterstvbox.view.activity.MultiUserActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerfilFixoTest {
    @Test
    public void savedUsersListOpensTheSavedProfile() {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the username is stored before PerfilFixo is installed
        // and the activity is created.
        app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putString("username", "ana").commit();
        PerfilFixo.install(app);
        Activity a = Robolectric.buildActivity(MultiUserActivity.class).setup().get();
        assertEquals(NewDashboardActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Finishing means the saved-users screen does not remain in the back stack behind the
        // dashboard.
        assertTrue(a.isFinishing());
    }
}
