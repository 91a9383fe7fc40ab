/*
 * Registers activity callbacks for resumed activities whose class name contains "dashboard". After
 * 800 ms the view with the resource name loggedin_user gets tap and long-press handlers, if it is
 * a TextView. Those handlers start DnsTela.
 */
package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

final class DnsGatilho implements Application.ActivityLifecycleCallbacks {
    static void install(Application app) {
        try { app.registerActivityLifecycleCallbacks(new DnsGatilho()); } catch (Throwable ignored) { }
    }

    /**
     * Holds views that already have handlers, so a second resume does not attach them again; weak
     * keys let views from a destroyed activity be collected.
     */
    private static final Map<View, Boolean> ARMADAS = new WeakHashMap<>();

    @Override public void onActivityResumed(final Activity activity) {
        if (activity == null) return;
        String cls = activity.getClass().getName().toLowerCase(Locale.US);
        if (!cls.contains("dashboard")) return;

        // Posted on the decor view, so the lookup runs 800 ms after the resume callback rather
        // than inside it.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override public void run() { armar(activity); }
        }, 800);
    }

    // seven quick taps or a long press on the user label opens the DNS screen
    private void armar(final Activity activity) {
        try {
            // getIdentifier returns 0 when the name is not in this package, and then nothing is
            // attached.
            int id = activity.getResources().getIdentifier("loggedin_user", "id",
                    activity.getPackageName());
            View alvo = id == 0 ? null : activity.findViewById(id);
            if (!(alvo instanceof TextView)) return;
            final TextView tv = (TextView) alvo;
            if (ARMADAS.containsKey(tv)) return;
            ARMADAS.put(tv, Boolean.TRUE);

            tv.setFocusable(true);
            tv.setClickable(true);
            tv.setLongClickable(true);

            final long[] ultimo = {0};
            final int[] cliques = {0};
            tv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    long agora = System.currentTimeMillis();
                    // A gap over 3 s restarts the count, so the screen opens only after seven taps
                    // each within 3 s of the last; the count also resets after opening.
                    if (agora - ultimo[0] > 3000) cliques[0] = 0;
                    ultimo[0] = agora;
                    if (++cliques[0] >= 7) { cliques[0] = 0; abrir(activity); }
                }
            });
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) { abrir(activity); return true; }
            });
        } catch (Throwable ignored) { }
    }

    static void abrir(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, DnsTela.class));
        } catch (Throwable ignored) { }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
