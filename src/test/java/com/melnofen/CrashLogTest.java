/*
 * Tests that CrashLog keeps an uncaught exception and shows it once, on the next screen that is
 * not SplashActivity. The report must start with the thread name and include the message, its
 * neutral button must copy that exact text to the clipboard, and a later screen must show nothing.
 */
package com.melnofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;


import com.cynorix.iptvsmarterstvbox.view.activity.SplashActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.ViewDetailsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    /**
     * Read when the test instance is built and restored after each test, so the handler CrashLog
     * installs does not reach other tests.
     */
    private final Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restaura() {
        Thread.setDefaultUncaughtExceptionHandler(antes);
    }

    @Test
    public void crashShowsOnNextNonSplashScreenOnceAndCopies() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Cleared first so the handler fetched below is the one install leaves.
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashLog.install(app);
        // Called directly on a Thread that never runs; only its name "t1" shows up in the report.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("t1"), new IllegalStateException("quebrou"));

        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Robolectric.buildActivity(ViewDetailsActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg.startsWith("Thread: t1\n"));
        assertTrue(msg.contains("quebrou"));

        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(msg, cm.getPrimaryClip().getItemAt(0).getText().toString());

        // After reset, a null result on a new screen shows the report is not displayed again.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ViewDetailsActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
