/*
 * Starts a background refresh through SyncFundo at most once per INTERVALO_MS, and points the
 * dashboard refresh buttons at the same background refresh. Registered as a lifecycle callback, it
 * records the activity in front on each resume and runs conferir. conferir waits until
 * ESPERA_ABERTURA_MS after ABERTO_EM, skips the player and start-up screens, and reads two
 * timestamps in the "priv8_panel" preferences: K_ULTIMA for the last successful refresh and
 * K_TENTATIVA for the last automatic attempt. marcar is the only writer of K_ULTIMA and runs after
 * each successful refresh, whether automatic or manual.
 */
package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class AutoAtualizar implements Application.ActivityLifecycleCallbacks {

    /**
     * Only install creates an instance, and it passes the application context, so the callback
     * never keeps an activity alive.
     */
    private AutoAtualizar(Context app) { this.app = app; }

    private final Context app;

    /**
     * 86,400,000 ms, one day, is the minimum gap after the last successful refresh.
     */
    static final long INTERVALO_MS = 24L * 60 * 60 * 1000;
    /**
     * 3,600,000 ms, one hour, between automatic attempts while the last one has not succeeded.
     */
    static final long NOVA_TENTATIVA_MS = 60L * 60 * 1000;
    // Espera 2 minutos depois de abrir o app antes de atualizar
    static final long ESPERA_ABERTURA_MS = 2L * 60 * 1000;

    private static final String PAINEL = "priv8_panel";
    private static final String K_ULTIMA = "auto_lista_ultima";
    private static final String K_TENTATIVA = "auto_lista_tentativa";

    /** Chamado por Boot.run. */
    public static void install(Application app) {
        // Any failure here is swallowed, and the app then runs without automatic refresh.
        try {
            app.registerActivityLifecycleCallbacks(new AutoAtualizar(app.getApplicationContext()));
            // Fora do modo M3U, marca "automation_channels" como desligado
            if (!LoginM3u.ativo(app)) {
                SharedPreferences ac = app.getSharedPreferences("automation_channels", Context.MODE_PRIVATE);
                // commit writes synchronously, so the value is on disk before any screen reads it.
                ac.edit().putString("automation_channels", "unchecked").commit();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ids dos botoes do dashboard que atualizam canais/filmes/series/tudo.
     */
    private static final String[] BOTOES = {
        "iv_refresh_all", "ll_last_updated_live",
        "ll_last_updated_movies", "ll_last_updated_series",
    };

    // Instancia unica do clique, compartilhada por todos os botoes.
    private static final View.OnClickListener EM_FUNDO = new View.OnClickListener() {
        // Shared by every button, so the handler works only from the clicked view's context.
        public void onClick(final View v) {
            // Em modo M3U a atualizacao das listas volta para a tela de importacao
            if (LoginM3u.ativo(v.getContext())) {
                try {
                    // Assumes the view's context is an Activity. If the cast fails, the Throwable
                    // is swallowed, but the return below still skips the refresh.
                    final Activity a = (Activity) v.getContext();
                    a.startActivity(new Intent(a,
                            Class.forName("com.cynorix.iptvsmarterstvbox.view.activity.ImportM3uActivity")));
                    a.finish();
                } catch (Throwable ig) {
                }
                return;
            }
            // Application context, so the callback and the Toasts outlive the activity that was
            // clicked.
            final Context c = v.getContext().getApplicationContext();
            final Handler main = new Handler(Looper.getMainLooper());
            // A false return is reported to the user as a refresh already in progress.
            boolean iniciou = SyncFundo.iniciar(c, new SyncFundo.Callback() {
                public void terminou(final boolean trocou) {
                    // A manual success also restarts the one-day interval, so it postpones the
                    // next automatic refresh.
                    if (trocou) marcar(c);
                    // Posted to the main looper so the Toast is shown on the UI thread, whatever
                    // thread calls terminou.
                    main.post(new Runnable() { public void run() {
                        aviso(c, trocou ? "Listas atualizadas!"
                                : "Não foi possível atualizar agora. Tente mais tarde.");
                    }});
                }
            });
            aviso(c, iniciou
                ? "Atualizando canais, filmes e séries em segundo plano. Pode continuar usando o app."
                : "Atualização já em andamento em segundo plano.");
        }
    };

    /** Mostra um Toast longo. */
    private static void aviso(Context c, String texto) {
        Toast.makeText(c, texto, Toast.LENGTH_LONG).show();
    }

    /**
     * Troca o clique de cada um dos botoes da lista pela atualizacao em
     * segundo plano.
     */
    public static void botao(Activity a) {
        for (String nome : BOTOES) {
            try {
                // getIdentifier returns 0 when the app has no id with that name, and that button
                // is then skipped.
                int id = a.getResources().getIdentifier(nome, "id", a.getPackageName());
                View v = id == 0 ? null : a.findViewById(id);
                if (v != null) v.setOnClickListener(EM_FUNDO);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Removing K_TENTATIVA means the one-hour retry limit does not carry over into the next daily
     * cycle.
     */
    static void marcar(Context c) {
        c.getSharedPreferences(PAINEL, Context.MODE_PRIVATE).edit()
                .putLong(K_ULTIMA, System.currentTimeMillis())
                .remove(K_TENTATIVA)
                .commit();
    }

    /**
     * Set once, when the class is first initialized during install, and used as the app's opening
     * time.
     */
    private static final long ABERTO_EM = System.currentTimeMillis();
    /**
     * True while a deferred check is pending, so repeated resumes during the wait add no more
     * timers.
     */
    private static volatile boolean agendada;
    /**
     * A weak reference so a closed activity can still be collected. onActivityPaused clears it.
     */
    private static volatile WeakReference<Activity> naFrente;

    private static final String PKG = "com.cynorix.iptvsmarterstvbox.view.activity.";
    private static final String DASHBOARD = PKG + "NewDashboardActivity";

    public void onActivityResumed(final Activity a) {
        naFrente = new WeakReference<Activity>(a);
        // No dashboard, liga os botoes de atualizacao 500 ms depois
        try {
            // Matches the exact class name of the dashboard. botao runs 500 ms later, and only if
            // the activity is not finishing.
            if (DASHBOARD.equals(a.getClass().getName())) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
                    if (!a.isFinishing()) botao(a);
                }}, 500);
            }
        } catch (Throwable ignored) {
        }
        conferir(a);
    }

    private void conferir(Activity a) {
        try {
            String nome = a.getClass().getName();
            long desde = System.currentTimeMillis() - ABERTO_EM;
            // Example: 30,000 ms after opening, 90,000 ms remain, so a recheck is posted in 91,000
            // ms.
            if (ESPERA_ABERTURA_MS - desde > 0) {
                // Abriu agora: agenda uma unica nova conferencia quando a espera
                // acabar; o flag `agendada` evita agendamentos repetidos
                if (!agendada) {
                    agendada = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
                        agendada = false;
                        Activity f = naFrente == null ? null : naFrente.get();
                        // The recheck uses whatever activity is in front then, not the one that
                        // triggered it.
                        if (f != null && !f.isFinishing()) conferir(f);
                    }}, ESPERA_ABERTURA_MS - desde + 1000);
                }
                return;
            }

            // Nunca atualiza no player nem nas telas de abertura/login
            if (NetMonitor.isPlayer(a)) return;
            if (nome.equals(PKG + "SplashActivity")) return;
            if (nome.equals(PKG + "LoginActivity")) return;
            if (nome.equals(PKG + "MultiUserActivity")) return;
            if (nome.equals(PKG + "ScreenTypeActivity")) return;
            // Ja existe uma atualizacao em andamento
            if (SyncFundo.rodando()) return;
            // Modo M3U nao tem atualizacao por servidor
            if (LoginM3u.ativo(app)) {
                return;
            }

            SharedPreferences p = app.getSharedPreferences(PAINEL, Context.MODE_PRIVATE);
            long agora = System.currentTimeMillis();
            // Sem registro (ou relogio voltou): so marca agora e espera o intervalo
            long ultima = p.getLong(K_ULTIMA, 0L);
            // On the first run, or if the clock went backwards, it only records now. The first
            // automatic refresh therefore comes a full interval later.
            if (ultima == 0L || ultima > agora) { marcar(app); return; }
            if (agora - ultima < INTERVALO_MS) return;

            long tentativa = p.getLong(K_TENTATIVA, 0L);
            // Example: an attempt at 10:00 and a check at 10:30 give 30 minutes, under an hour, so
            // nothing starts. An attempt time in the future is ignored.
            if (tentativa > 0L && tentativa <= agora
                    && agora - tentativa < NOVA_TENTATIVA_MS) return;

            // Recorded before starting, so a failed or interrupted refresh still holds off retries
            // for an hour.
            p.edit().putLong(K_TENTATIVA, agora).commit();
            SyncFundo.iniciar(app, new SyncFundo.Callback() {
                public void terminou(boolean trocou) {
                    // A failure leaves K_ULTIMA unchanged, so the next check after the hour tries
                    // again.
                    if (trocou) marcar(app);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public void onActivityPaused(Activity a) {
        // Cleared only when it still refers to this activity, because another resume may already
        // have replaced it.
        if (naFrente != null && naFrente.get() == a) naFrente = null;
    }

    public void onActivityCreated(Activity a, Bundle s) {}
    public void onActivitySaveInstanceState(Activity a, Bundle o) {}

    public void onActivityDestroyed(Activity a) {}
    public void onActivityStarted(Activity a) {}
    public void onActivityStopped(Activity a) {}
}
