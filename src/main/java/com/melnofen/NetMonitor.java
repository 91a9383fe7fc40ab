/*
 * Shows a small download-speed label over a fixed list of player activities. When one of them
 * resumes, a TextView is added at the top right of its window and run() starts a loop on the main
 * thread. Each second the loop reads a received-bytes counter, turns the change into bytes per
 * second and formats it. Pausing or destroying that same activity removes the label and cancels
 * the pending reading. The single instance keeps the label, the last byte count and the time
 * between callbacks.
 */
package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/*
 * Velocidade de download, so na tela do player (uma leitura por segundo).
 * Mostrado so pro cliente.
 */
public class NetMonitor implements Application.ActivityLifecycleCallbacks, Runnable {

    private static final long INTERVALO_MS = 1000;           // 1 leitura/seg
    private static final String SETA = "\u2193";             // flecha de download

    // players conhecidos - fora deles NAO injeta nada
    private static final String[] PLAYERS = {
        "com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerSkyActivity",
        "com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerSkyTvActivity",
        "com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerVODActivity",
        "com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerEPGActivity",
        "com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerMultiActivity",
        "com.cynorix.iptvsmarterstvbox.view.demo.NSTEXOPlayerSkyActivity",
        "com.cynorix.iptvsmarterstvbox.view.demo.NSTEXOPlayerSkyTvActivity",
        "com.cynorix.iptvsmarterstvbox.view.demo.PlayerActivity",
        "com.cynorix.iptvsmarterstvbox.view.activity.ExoPlayerMoviesSeriesActivity",
        "com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer"
    };

    /**
     * Readings are posted to the main looper because each one updates the view.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int uid = android.os.Process.myUid();
    // contador por app quando o aparelho suporta, senao o total do aparelho
    private final boolean porApp = TrafficStats.getUidRxBytes(uid) != TrafficStats.UNSUPPORTED;

    private TextView view;
    /**
     * -1 means there is no previous sample, so the next run only stores a baseline.
     */
    private long ultimosBytes = -1;
    private long ultimoTempo;

    public static void install(Application app) {
        try { app.registerActivityLifecycleCallbacks(new NetMonitor()); } catch (Throwable ignored) {}
    }

    /** So as classes conhecidas do PLAYER. Fora disso NAO injeta nada. */
    static boolean isPlayer(Activity a) {
        String n = a.getClass().getName();
        for (String p : PLAYERS) if (p.equals(n)) return true;
        return false;
    }

    /** Bytes/seg -> "↓ 8.5 MB/s" ou "↓ 340 KB/s" (1 casa decimal, MB abaixo de 100). */
    static String format(double bytesPorSegundo) {
        double kbps = bytesPorSegundo / 1024.0;
        // Below 1024 KB/s, whole KB are shown truncated: 348160 B/s gives "340 KB/s".
        if (kbps < 1024.0) return SETA + " " + (long) kbps + " KB/s";
        double mbps = kbps / 1024.0;
        // Example: 8,900,000 B/s is 8691.4 KB/s, then 8.49 MB/s, shown as "8.5". From 100 MB/s up
        // no decimal is shown, and the separator follows the default locale.
        String s = mbps < 100 ? String.format(Locale.getDefault(), "%.1f", mbps)
                               : String.format(Locale.getDefault(), "%.0f", mbps);
        return SETA + " " + s + " MB/s";
    }

    private long bytes() {
        return porApp ? TrafficStats.getUidRxBytes(uid) : TrafficStats.getTotalRxBytes();
    }

    // --- etiqueta ---

    private void show(Activity a) {
        // Any earlier label is removed first, so repeated resumes never stack labels.
        remover();
        float d = a.getResources().getDisplayMetrics().density;
        int ph = (int) (8 * d), pv = (int) (3 * d);

        final TextView tv = new TextView(a);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setSingleLine(true);
        tv.setGravity(Gravity.CENTER);          // texto centralizado
        tv.setFocusable(false);
        tv.setClickable(false);
        tv.setPadding(ph, pv, ph, pv);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x99000000);
        bg.setCornerRadius(6 * d);
        tv.setBackgroundDrawable(bg);
        tv.setText(format(0));

        // largura fixa pelo texto mais largo, para a etiqueta nao ficar mudando de tamanho
        android.text.TextPaint tp = tv.getPaint();
        // Measures 1023 KB/s and 99.9 MB/s, the widest KB and one-decimal MB outputs. Padding on
        // both sides plus 2 px of slack is added so the text is not clipped.
        float maisLarga = Math.max(tp.measureText(format(1023 * 1024L)), tp.measureText(format(99.9 * 1024 * 1024)));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) Math.ceil(maisLarga) + 2 * ph + 2, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        int off = (int) (12 * d);
        lp.topMargin = off;
        lp.rightMargin = off;

        ((ViewGroup) a.getWindow().getDecorView()).addView(tv, lp);
        view = tv;
    }

    private void remover() {
        // Cancels the queued reading before dropping the view, so the loop stops rescheduling.
        main.removeCallbacks(this);
        if (view != null) {
            ViewParent p = view.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(view);
            view = null;
        }
    }

    // --- medicao (1x por segundo) ---

    @Override public void run() {
        // A run that was already queued when the label was removed ends here without rescheduling.
        if (view == null) return;
        try {
            long b = bytes();
            long t = SystemClock.elapsedRealtime();
            // Skipped when the counter went down or no time passed, but the new baseline is still
            // stored. Example: 5,000,000 more bytes over 1000 ms is 5e6 B/s, shown as "↓ 4.8
            // MB/s".
            if (ultimosBytes >= 0 && b >= ultimosBytes && t > ultimoTempo) {
                double bps = (b - ultimosBytes) * 1000.0 / (t - ultimoTempo);
                view.setText(format(bps));
            }
            ultimosBytes = b;
            ultimoTempo = t;
        } catch (Throwable ignored) {}
        // Rescheduled even when the read threw, so the label keeps updating.
        main.postDelayed(this, INTERVALO_MS);
    }

    // --- ciclo de vida ---

    @Override public void onActivityResumed(Activity a) {
        if (!isPlayer(a)) return;          // SO players conhecidos. Resto nao recebe NADA.
        // The baseline is reset so the first speed never spans time spent away. The first call
        // only stores a sample, and the label shows "0 KB/s" until the next second.
        try { show(a); ultimosBytes = -1; run(); } catch (Throwable ignored) {}
    }
    @Override public void onActivityPaused(Activity a) {
        // Removed only when the label belongs to this very activity, compared by context identity.
        if (view != null && view.getContext() == a) remover();
    }
    @Override public void onActivityDestroyed(Activity a) {
        if (view != null && view.getContext() == a) remover();
    }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
