package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Foco na tela de login (LoginActivity): ao abrir, o foco (controle remoto/teclado)
 * vai para o primeiro campo ainda vazio, na ordem usuario, senha, servidor.
 * Com tudo preenchido, o foco fica onde a tela deixou.
 */
public class LoginFoco implements Application.ActivityLifecycleCallbacks {

    private static final String LOGIN = "com.cynorix.iptvsmarterstvbox.view.activity.LoginActivity";
    /** Campos da tela de login, procurados por nome, na ordem em que sao preenchidos. */
    private static final String[] CAMPOS = {"et_username", "et_password", "et_server_url"};

    private LoginFoco() {}

    public static void install(Application app) {
        try { app.registerActivityLifecycleCallbacks(new LoginFoco()); } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (!LOGIN.equals(a.getClass().getName())) return;
        for (String nome : CAMPOS) {
            int id = a.getResources().getIdentifier(nome, "id", a.getPackageName());
            final View v = id == 0 ? null : a.findViewById(id);
            if (v instanceof TextView && ((TextView) v).getText().length() == 0) {
                // depois do resume, quando a janela ja esta na tela
                v.post(new Runnable() { public void run() { v.requestFocus(); } });
                return;
            }
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityPaused(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    @Override public void onActivityDestroyed(Activity a) { }
}
