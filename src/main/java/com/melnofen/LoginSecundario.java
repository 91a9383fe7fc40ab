package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Login secundario: quando a tela de login (LoginActivity) abre com um login ja
 * salvo no aparelho, o novo login (outra conta) e no mesmo servidor: o campo do
 * servidor, se vazio, vem preenchido com o servidor salvo. Usuario e senha ficam
 * para digitar.
 */
public class LoginSecundario implements Application.ActivityLifecycleCallbacks {

    private static final String LOGIN = "com.cynorix.iptvsmarterstvbox.view.activity.LoginActivity";

    private LoginSecundario() {}

    public static void install(Application app) {
        try { app.registerActivityLifecycleCallbacks(new LoginSecundario()); } catch (Throwable ignored) {}
    }

    /** No start, antes do resume: o LoginFoco ja ve o servidor preenchido. */
    @Override
    public void onActivityStarted(Activity a) {
        if (!LOGIN.equals(a.getClass().getName())) return;
        if (a.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "").length() == 0) return;
        String servidor = a.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE)
                .getString("serverUrlMAG", "");
        int id = a.getResources().getIdentifier("et_server_url", "id", a.getPackageName());
        View v = id == 0 ? null : a.findViewById(id);
        if (v instanceof TextView && ((TextView) v).getText().length() == 0) ((TextView) v).setText(servidor);
    }

    @Override public void onActivityCreated(Activity a, Bundle b) { }
    @Override public void onActivityResumed(Activity a) { }
    @Override public void onActivityPaused(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    @Override public void onActivityDestroyed(Activity a) { }
}
