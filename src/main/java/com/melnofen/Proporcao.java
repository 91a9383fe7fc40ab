package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;


/**
 * Propor\u00e7\u00e3o da imagem no player (HoneyPlayer): guarda a propor\u00e7\u00e3o (aspect
 * ratio) escolhida no bot\u00e3o ll_crop ao sair do player e a rep\u00f5e no pr\u00f3ximo
 * v\u00eddeo, em vez de voltar \u00e0 padr\u00e3o a cada filme.
 */
final class Proporcao implements Application.ActivityLifecycleCallbacks {

    private static final String PLAYER = "com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer";
    private static final String PREFS = "priv8_proporcao";

    static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Proporcao());
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (!PLAYER.equals(a.getClass().getName())) return;
        int salva = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("aspecto", -1);
        if (salva < 0) return;
        try {
            Object tv = textura(a);
            if (tv != null) tv.getClass().getMethod("setAspectRatio", int.class).invoke(tv, salva);
        } catch (Throwable t) {
            Log.i("priv8tg", "propor\u00e7\u00e3o: " + t);
        }
    }

    @Override
    public void onActivityPaused(Activity a) {
        if (!PLAYER.equals(a.getClass().getName())) return;
        try {
            Object tv = textura(a);
            // Girado ou em p\u00e9, o Girar segura a propor\u00e7\u00e3o em 0: n\u00e3o \u00e9 a escolha do usu\u00e1rio
            if (!(tv instanceof View) || ((View) tv).getRotation() != 0
                    || a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                return;
            }
            Object b = Girar.campo(tv, "b");
            Object i = b == null ? null : Girar.campo(b, "i");
            if (i instanceof Integer) {
                a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("aspecto", (Integer) i).apply();
            }
        } catch (Throwable t) {
            Log.i("priv8tg", "propor\u00e7\u00e3o: " + t);
        }
    }

    /** A view de render do player (campo S da mVideoView). */
    private static Object textura(Activity a) throws Exception {
        Object vv = Girar.campo(a, "mVideoView");
        return vv == null ? null : Girar.campo(vv, "S");
    }

    public void onActivityCreated(Activity a, Bundle b) { }
    public void onActivityStarted(Activity a) { }
    public void onActivityStopped(Activity a) { }
    public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    public void onActivityDestroyed(Activity a) { }
}
