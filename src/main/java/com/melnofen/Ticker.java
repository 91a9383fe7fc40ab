/*
 * Shows a scrolling text banner near the bottom of whichever Activity is in the foreground, driven
 * by the "letreiro" object of the panel JSON. onResumed and onPaused track that Activity, and
 * check runs on resume, through postCheck, and from a repeating 15-second loop on the main looper.
 * check rebuilds the banner only when the Activity or the id-and-message key differs from what is
 * shown. show and remove own the shared static view, animator and key, and remove always clears
 * all of them together.
 */
package com.melnofen;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

// LETREIRO (texto correndo no celular). Mostrado no rodapé, correndo devagar.
public class Ticker {
    /**
     * It is added to the device time in active, so the inicio/fim window is compared against
     * server time; volatile makes a write from another thread visible to the main thread.
     */
    static volatile long serverOffset = 0; // relógio do servidor – sem depender do relógio do celular
    static final float SPEED_DP = 70f;     // velocidade da faixa, em dp por segundo

    /**
     * loopStarted makes sure LOOP is posted only once, no matter how many Activities resume.
     */
    static Handler main; static boolean loopStarted;
    /**
     * Weak references let a destroyed Activity be collected while these statics still point at it.
     */
    static WeakReference<Activity> current, shownOn;
    static TextView shown; static ObjectAnimator anim; static String shownKey;

    /**
     * LOOP posts itself again after each run, so the config is rechecked every 15 seconds for the
     * rest of the process.
     */
    static final Runnable LOOP = new Runnable() { public void run() { check(); main().postDelayed(this, 15000); } };
    static final Runnable CHECK = new Runnable() { public void run() { check(); } };

    static Handler main() { if (main == null) main = new Handler(Looper.getMainLooper()); return main; }

    static void onResumed(Activity a) {
        current = new WeakReference<>(a);
        if (!loopStarted) { loopStarted = true; main().postDelayed(LOOP, 15000); }
        check();
    }
    static void onPaused(Activity a) {
        // current is cleared only if it is still the paused Activity, so a newer Activity that
        // already resumed is not lost.
        if ((current == null ? null : current.get()) == a) current = null;
        if ((shownOn == null ? null : shownOn.get()) == a) remove();
    }
    static boolean inForeground() { return current != null && current.get() != null; }

    /**
     * Any thread can call this, because the check itself is posted to the main looper; a failure
     * to post is ignored.
     */
    static void postCheck() { try { main().post(CHECK); } catch (Throwable ignored) {} }

    // Configuração vigente do letreiro, ou null se desativado, vazio ou fora do período.
    static JSONObject active(Context ctx) {
        JSONObject l = Panel.json(ctx).optJSONObject("letreiro"); if (l == null) return null;
        if (!l.optBoolean("ativo")) return null;
        if (l.optString("mensagem", "").trim().length() == 0) return null;
        long now = System.currentTimeMillis() + serverOffset;
        long ini = l.optLong("inicio", 0), fim = l.optLong("fim", 0);
        if (now < ini) return null;            // ainda não começou
        // A fim of 0 means no end time, and an inicio of 0 means it has already started.
        if (fim > 0 && now >= fim) return null; // já encerrou
        return l;
    }

    // Mostra/atualiza/esconde conforme a configuração vigente, pra cada Activity em primeiro plano.
    static void check() {
        try {
            Activity a = current == null ? null : current.get();
            if (a == null || a.isFinishing()) { remove(); return; }
            JSONObject l = active(a);
            if (l == null) { remove(); return; }
            String msg = l.optString("mensagem", "").trim();
            // If either the id or the message changes, the key changes and the banner is rebuilt.
            String key = l.optString("id", "") + "|" + msg;
            Activity sOn = shownOn == null ? null : shownOn.get();
            // The getParent check catches a banner whose view was detached elsewhere, so it gets
            // rebuilt.
            if (shown != null && sOn == a && key.equals(shownKey) && shown.getParent() != null) return;
            // Removing first keeps at most one banner and animator alive.
            remove();
            show(a, msg);
            shownKey = key;
        } catch (Throwable ignored) {}
    }

    static void show(final Activity a, final String msg) {
        ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        float d = dm.density;
        int sw = dm.widthPixels;
        final TextView tv = new TextView(a);
        tv.setText(msg);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(18);
        tv.setSingleLine(true);
        int pad = (int) (14 * d), padV = (int) (6 * d);
        tv.setPadding(pad, padV, pad, padV);
        tv.setBackgroundColor(0xCC000000);
        // The view width is the measured text plus 2 px slack, so the single line fits without
        // being cut.
        int textW = (int) tv.getPaint().measureText(msg) + 2;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(textW + pad * 2, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        lp.bottomMargin = (int) (36 * d);
        root.addView(tv, lp);
        // The banner slides from the left edge until it leaves past the right edge, then restarts
        // at the left.
        ObjectAnimator an = ObjectAnimator.ofFloat(tv, "translationX", 0f, sw);
        // Worked example: 1080 px wide at density 3 gives 1080 / 210 = 5.14 s, so 5142 ms; narrow
        // screens are held to the 4 s floor.
        long dur = (long) ((sw / (SPEED_DP * d)) * 1000);
        if (dur < 4000) dur = 4000;
        an.setDuration(dur); an.setInterpolator(new LinearInterpolator());
        an.setRepeatCount(ObjectAnimator.INFINITE);
        an.start();
        shown = tv; anim = an; shownOn = new WeakReference<>(a);
    }

    static void remove() {
        try { if (anim != null) anim.cancel(); } catch (Throwable ignored) {}
        try {
            if (shown != null) { ViewParent vp = shown.getParent(); if (vp instanceof ViewGroup) ((ViewGroup) vp).removeView(shown); }
        } catch (Throwable ignored) {}
        // Every field is reset even if cancelling or detaching failed, so the next check starts
        // from nothing.
        anim = null; shown = null; shownOn = null; shownKey = null;
    }
}
