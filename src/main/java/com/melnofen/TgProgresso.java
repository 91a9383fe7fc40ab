/*
 * Saves and restores the playback position of a single video player activity, recognised by its
 * exact class name, by listening to every activity's lifecycle events. When that activity resumes
 * with the key extra, a main-thread runnable reads the activity's mVideoView field by reflection
 * every two seconds. On its first usable reading it seeks once to the saved position, and after
 * that it stores position, duration and a timestamp as JSON under the key. Static readers serve
 * this store to the rest of the program and ignore entries that are barely started or nearly
 * finished. If the key extra is absent, only the stream id is timestamped, in a second preferences
 * file.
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
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class TgProgresso implements Application.ActivityLifecycleCallbacks {

    static final String EXTRA_CHAVE = "priv8_tg_chave";
    private static final String PLAYER = "com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer",
            PREFS = "priv8_tg_progresso", PREFS_APP = "priv8_tg_vistos";
    /**
     * Positions under one second count as not started, and positions within the last three minutes
     * count as finished.
     */
    private static final int MINIMO_MS = 1000, FIM_MS = 3 * 60 * 1000;

    static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new TgProgresso());
    }

    /**
     * Returns {position, duration}, or null when the key is blank, absent, unparsable, under one
     * second, or near the end. For example, d=3,600,000 and p=3,450,000 gives null because p ≥
     * 3,420,000. When d is 0 the end check is skipped.
     */
    static long[] ler(Context c, String chave) {
        if (chave == null || chave.isEmpty()) return null;
        try {
            String s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(chave, null);
            if (s == null) return null;
            JSONObject o = new JSONObject(s);
            long p = o.optLong("p"), d = o.optLong("d");
            if (p < MINIMO_MS || (d > 0 && p >= d - FIM_MS)) return null;
            return new long[]{p, d};
        } catch (Throwable t) {
            return null;
        }
    }

    // Duração (ms) guardada pra chave — 0 se nunca foi reproduzido.
    static long duracao(Context c, String chave) {
        if (chave == null || chave.isEmpty()) return 0;
        try {
            String s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(chave, null);
            if (s == null) return 0;
            return Math.max(0, new JSONObject(s).optLong("d"));
        } catch (Throwable t) {
            return 0;
        }
    }

    static void apagar(Context c, String chave) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(chave).apply();
    }

    /**
     * A finished position removes the entry instead of saving it, so the title leaves the
     * in-progress lists. The "em" timestamp saved here drives the newest-first ordering.
     */
    private static void gravar(Context c, String chave, long p, long d) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (d > 0 && p >= d - FIM_MS) { sp.edit().remove(chave).apply(); return; }
        try {
            sp.edit().putString(chave,
                    new JSONObject().put("p", p).put("d", d).put("em", System.currentTimeMillis()).toString()).apply();
        } catch (Throwable ignored) {}
    }

    static List<TgFilmes.Filme> emAndamento(Context c) {
        return comecados(c, TgFilmes.filmes(c), false);
    }

    static List<TgFilmes.Filme> emAndamentoSeries(Context c) {
        List<TgFilmes.Filme> todos = new ArrayList<>();
        for (TgFilmes.Serie s : TgFilmes.series(c)) todos.addAll(s.eps);
        return comecados(c, todos, true);
    }

    static TgFilmes.Filme ultimoDaSerie(Context c, TgFilmes.Serie s) {
        List<TgFilmes.Filme> l = comecados(c, s.eps, true);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Keeps titles that ler would resume and drops repeated uids. It sorts them newest "em" first,
     * reading timestamps from one getAll snapshot. With soUm set, only the first (most recent)
     * title for each TgFilmes.chave(titulo)[0] is kept.
     */
    private static List<TgFilmes.Filme> comecados(Context c, List<TgFilmes.Filme> todos, boolean soUm) {
        Map<String, ?> snap = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
        List<TgFilmes.Filme> l = new ArrayList<>();
        for (TgFilmes.Filme f : todos) {
            if (f.uid.isEmpty() || ler(c, f.uid) == null) continue;
            boolean dup = false;
            for (TgFilmes.Filme e : l) if (e.uid.equals(f.uid)) dup = true;
            if (!dup) l.add(f);
        }
        Collections.sort(l, new Comparator<TgFilmes.Filme>() {
            public int compare(TgFilmes.Filme a, TgFilmes.Filme b) {
                long ea = em(snap.get(a.uid)), eb = em(snap.get(b.uid));
                // Descending order: a larger timestamp sorts earlier, and entries without one sort
                // last.
                return ea < eb ? 1 : ea > eb ? -1 : 0;
            }
        });
        if (soUm) {
            List<TgFilmes.Filme> uns = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (TgFilmes.Filme f : l) if (seen.add(TgFilmes.chave(f.titulo)[0])) uns.add(f);
            return uns;
        }
        return l;
    }

    // Quando o usuário assistiu a chave externa (epoch ms), 0 se nunca.
    static long quando(Context c, String chave) {
        if (chave == null || chave.isEmpty()) return 0;
        return em(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(chave, null));
    }

    // Última vez (epoch ms) que o player do app exibiu o stream id; 0 se nunca.
    static long quandoApp(Context c, String id) {
        return c.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).getLong("s" + id, 0);
    }

    private static void marcarApp(Context c, int id) {
        c.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit()
                .putLong("s" + id, System.currentTimeMillis()).apply();
    }

    /**
     * A null map value becomes the text "null", which fails JSON parsing and yields 0.
     */
    private static long em(Object o) {
        try { return new JSONObject(String.valueOf(o)).optLong("em"); } catch (Throwable t) { return 0; }
    }

    /**
     * 3,725,000 ms gives s=3725 and "1:02:05". 65,000 ms gives "1:05".
     */
    static String hora(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private static Method metodo(Object alvo, String nome) throws Exception {
        return alvo.getClass().getMethod(nome);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity player; // player das chaves tg:
    private Activity appPlayer; // player com stream id do app
    private String chave;
    private int appId;
    private boolean retomado;

    /**
     * Duration and position come from no-argument methods looked up on the view's runtime class.
     * The runnable reschedules itself even after an exception, so polling continues until its
     * callbacks are removed.
     */
    private final Runnable acompanhar = new Runnable() {
        public void run() {
            if (player == null) return;
            try {
                Object vv = player.getClass().getField("mVideoView").get(player);
                int dur = (int) metodo(vv, "getDuration").invoke(vv);
                int pos = (int) metodo(vv, "getCurrentPosition").invoke(vv);
                // The restore check happens once per activity/key pair, on the first tick with a
                // known duration. A saved position in the last three minutes is not sought to.
                if (!retomado && dur > 0 && pos >= 0) {
                    retomado = true;
                    long[] r = ler(player, chave);
                    if (r != null && r[0] < dur - FIM_MS) {
                        vv.getClass().getMethod("seekTo", int.class).invoke(vv, (int) r[0]);
                        Toast.makeText(player, "Continuando de " + hora(r[0]), Toast.LENGTH_LONG).show();
                        pos = (int) r[0];
                    }
                }
                // Requiring retomado means nothing is written before the restore decision.
                // Otherwise an early near-zero position could overwrite the saved one.
                if (retomado && dur > 0 && pos > 0) gravar(player, chave, pos, dur);
            } catch (Throwable t) {
                Log.i("priv8tg", "progresso: " + t);
            }
            handler.postDelayed(this, 2000);
        }
    };

    public void onActivityCreated(Activity a, Bundle b) {}
    public void onActivityStarted(Activity a) {}
    public void onActivityStopped(Activity a) {}
    public void onActivitySaveInstanceState(Activity a, Bundle b) {}

    public void onActivityResumed(Activity a) {
        if (!PLAYER.equals(a.getClass().getName())) return;
        Intent in = a.getIntent();
        String tg = in == null ? null : in.getStringExtra(EXTRA_CHAVE);
        if (tg == null || tg.isEmpty()) {
            // Player do app: marca o stream id como assistido e ajusta as faixas.
            int sid = in == null ? -1 : in.getIntExtra("OPENED_STREAM_ID", -1);
            // Keeps the activity and id so pausing can refresh the timestamp.
            if (sid > 0) { marcarApp(a, sid); appPlayer = a; appId = sid; }
            // With no stream id, a missing VIDEO_URL extra turns into the text "null" through
            // String.valueOf.
            String url = sid > 0 ? "app:" + sid
                    : in == null ? null : String.valueOf(in.getStringExtra("VIDEO_URL"));
            TgFaixas.ajustarDepois(a, url);
            return;
        }
        TgFaixas.ajustarDepois(a, "tg:" + tg);
        // The flag is reset only when the activity or key changes, so resuming the same item does
        // not seek again.
        if (player != a || !tg.equals(chave)) retomado = false;
        player = a;
        chave = tg;
        // Removing first keeps a single polling chain across repeated resumes. The one-second
        // delay gives the view time to initialise.
        handler.removeCallbacks(acompanhar);
        handler.postDelayed(acompanhar, 1000); // dá tempo do vv inicializar
    }

    public void onActivityPaused(Activity a) {
        // Refreshes the stream's last-seen time when leaving it, not just when opening it.
        if (a == appPlayer) marcarApp(a, appId);
        if (a != player) return;
        handler.removeCallbacks(acompanhar);
        // Runs one tick synchronously to save the final position. That tick re-posts itself, which
        // is why the callbacks are removed again on the next line.
        if (retomado) acompanhar.run(); // grava a posição final
        handler.removeCallbacks(acompanhar);
    }

    /**
     * Clearing player makes any tick still pending return early, and drops the references to the
     * destroyed activity.
     */
    public void onActivityDestroyed(Activity a) {
        if (a == appPlayer) appPlayer = null;
        if (a == player) {
            handler.removeCallbacks(acompanhar);
            player = null;
        }
    }
}
