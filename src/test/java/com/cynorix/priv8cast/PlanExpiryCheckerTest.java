/*
 * Checks that PlanExpiryChecker.show reads expDate in epoch seconds from loginPrefs: a
 * non-cancelable warning within three days, expired and due-today messages, and no dialog for
 * dates far off or for empty, zero or non-numeric values.
 */
package com.cynorix.priv8cast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlanExpiryCheckerTest {
    private AlertDialog mostrar(String exp) {
        // The reset makes getLatestAlertDialog return null when show displays nothing.
        ShadowAlertDialog.reset();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.getSharedPreferences("loginPrefs", 0).edit().putString("expDate", exp).commit();
        PlanExpiryChecker.show(a);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * E.g. 2.5 days adds 216,000,000 ms, which the dialog reports as 2 whole days.
     */
    private static String daqui(double dias) {
        return String.valueOf((System.currentTimeMillis() + (long) (dias * 86400000L)) / 1000);
    }

    @Test
    public void warnsOnlyInsideThreeDays() {
        AlertDialog d = mostrar(daqui(2.5));
        assertNotNull(d);
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Faltam 2 dia(s)"));
        assertFalse(shadowOf(d).isCancelable());

        assertTrue(shadowOf(mostrar(daqui(-1))).getMessage().toString().startsWith("Seu plano venceu"));
        assertTrue(shadowOf(mostrar(daqui(0.5))).getMessage().toString().startsWith("Seu plano vence hoje"));

        assertNull(mostrar(daqui(30)));
        assertNull(mostrar(""));
        assertNull(mostrar("0"));
        assertNull(mostrar("nunca"));
    }
}
