package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * Perfil fixo: o app fica no login salvo. Na lista de usuarios salvos
 * (MultiUserActivity), se o login salvo esta na lista, ele e aberto direto,
 * como um toque na sua linha, sem escolher perfil. (A troca de usuario do
 * dashboard virou "Mudar rota": o cliente continua no mesmo login.)
 */
public class PerfilFixo implements Application.ActivityLifecycleCallbacks {

    private static final String LISTA = "com.cynorix.iptvsmarterstvbox.view.activity.MultiUserActivity";

    private PerfilFixo() {}

    public static void install(Application app) {
        try { app.registerActivityLifecycleCallbacks(new PerfilFixo()); } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (!LISTA.equals(a.getClass().getName())) return;
        String usuario = a.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "");
        int id = a.getResources().getIdentifier("lv_users", "id", a.getPackageName());
        View v = id == 0 ? null : a.findViewById(id);
        if (usuario.length() == 0 || !(v instanceof AdapterView)) return;
        AdapterView<?> lista = (AdapterView<?>) v;
        for (int i = 0; i < lista.getCount(); i++) {
            if (usuario.equals(String.valueOf(lista.getItemAtPosition(i)))) {
                lista.performItemClick(null, i, lista.getItemIdAtPosition(i));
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
