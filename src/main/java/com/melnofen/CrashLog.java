/*
 * Records the stack trace of any uncaught exception and shows it once in a dialog on a later
 * screen. One instance is both the default exception handler and a lifecycle callback.
 * uncaughtException saves the thread name and trace under "log" in "priv8_crash", then passes
 * control to the handler that was installed before. On the next resume of an activity whose class
 * name lacks "Splash", the log is removed and shown with a button that copies it to the clipboard.
 */
package com.melnofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashLog implements Thread.UncaughtExceptionHandler, Application.ActivityLifecycleCallbacks {

    private Context app;
    private Thread.UncaughtExceptionHandler prev;

    public static void install(Application app) {
        try {
            CrashLog h = new CrashLog();
            h.app = app;
            // Captured before replacing it, so the handler that was installed before still
            // receives every exception.
            h.prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(h);
            app.registerActivityLifecycleCallbacks(h);
        } catch (Throwable ig) {
        }
    }

    /**
     * Also read from an activity context in onActivityResumed. It is the same file because
     * preferences are per application.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("priv8_crash", Context.MODE_PRIVATE);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // commit rather than apply, so the write finishes before the previous handler runs.
            prefs(app).edit()
                    .putString("log", "Thread: " + t.getName() + "\n" + sw)
                    .commit();
        } catch (Throwable ig) {
        }
        // Repassa ao handler anterior
        if (prev != null) prev.uncaughtException(t, e);
    }

    public void onActivityResumed(final Activity activity) {
        try {
            // Nao mostra o relatorio na splash; espera a proxima tela
            if (activity.getClass().getName().contains("Splash")) return;
            // No saved crash gives null, and nothing is shown.
            final String log = prefs(activity).getString("log", null);
            if (log == null) return;
            // Mostra o relatorio uma vez so
            prefs(activity).edit().remove("log").commit();
            new AlertDialog.Builder(activity)
                    .setTitle("Erro detectado - copie e envie")
                    .setMessage(log)
                    .setPositiveButton("OK", null)
                    .setNeutralButton("Copiar",
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // The copy is best-effort: a missing clipboard service or a failed
                            // copy only skips the confirmation Toast.
                            try {
                                ((ClipboardManager) activity
                                        .getSystemService(Context.CLIPBOARD_SERVICE))
                                        .setPrimaryClip(ClipData.newPlainText(
                                                "erro", log));
                                Toast.makeText(activity,
                                        "Erro copiado. Cole na conversa para enviar.",
                                        Toast.LENGTH_LONG).show();
                            } catch (Throwable ig) {
                            }
                        }
                    })
                    .show();
        } catch (Throwable ig) {
        }
    }

    public void onActivityCreated(Activity a, Bundle s) {}

    public void onActivityStarted(Activity a) {}

    public void onActivityPaused(Activity a) {}

    public void onActivityStopped(Activity a) {}

    public void onActivitySaveInstanceState(Activity a, Bundle o) {}

    public void onActivityDestroyed(Activity a) {}
}
