/*
 * Hides the trailer views on every screen whose activity simple class name contains "Detail". One
 * instance registered on the application receives each resume and hides the views it finds by
 * resource name. It then attaches a single global-layout listener per window decor view, so the
 * hiding is reapplied after every layout pass.
 */
package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Esconde o botão/seção "assistir trailer" nas telas de detalhes (Activities
 * cujo nome contém "Detail"), também a cada atualização de layout.
 */
final class SemTrailer implements Application.ActivityLifecycleCallbacks {

    /** Ids dos elementos do trailer, procurados por nome. */
    private static final String[] IDS = {
            "ll_watch_trailer_button_main_layout",
            "ll_watch_trailer",
            "tv_watch_trailer"
    };

    /** Evita registrar o mesmo observer várias vezes. */
    private static final Map<View, Boolean> VIGIADAS = new WeakHashMap<View, Boolean>();

    /** Registra os callbacks para valer pra qualquer Activity. */
    static void install(Application app) {
        // Each call registers another instance, and every registered instance receives the
        // lifecycle events of all activities.
        app.registerActivityLifecycleCallbacks(new SemTrailer());
    }

    /** Esconde os elementos do trailer. */
    private static void esconder(Activity act) {
        Resources res = act.getResources();
        String pacote = act.getPackageName();
        for (String nome : IDS) {
            // getIdentifier returns 0 for a name missing from the package, so screens lacking some
            // of these views simply skip them.
            int id = res.getIdentifier(nome, "id", pacote);
            View v = id == 0 ? null : act.findViewById(id);
            if (v != null) {
                v.setFocusable(false);
                // The layout listener calls this on every pass; views already GONE are left as
                // they are.
                if (v.getVisibility() != View.GONE) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(final Activity act) {
        String tela = act.getClass().getSimpleName();
        // Other screens are ignored entirely: no hiding and no listener.
        if (!tela.contains("Detail")) return;
        esconder(act);
        try {
            final View raiz = act.getWindow().getDecorView();
            // esconder has already run above, so a repeat resume still hides the views but adds no
            // second listener to the same decor view.
            if (VIGIADAS.containsKey(raiz)) return;
            VIGIADAS.put(raiz, Boolean.TRUE);
            // The listener keeps a reference to this activity and rechecks all ids on each global
            // layout.
            raiz.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    esconder(act);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only the resume event is used; the other callbacks are required by the interface and do
     * nothing.
     */
    @Override public void onActivityCreated(Activity a, Bundle b) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityPaused(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    @Override public void onActivityDestroyed(Activity a) { }
}
