package com.melnofen;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import c.h.a.h.n.e_2;

import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.priv8cast.R;

/**
 * Botão "atualizar tudo" do painel. Dispara, em sequência (com espera entre
 * eles), os cliques de atualização de canais ao vivo, filmes e séries.
 */
public class Refresh implements View.OnClickListener, Runnable {

    NewDashboardActivity act;
    Handler handler;

    /**
     * A non-zero step also blocks new clicks until the sequence ends.
     */
    int step;        // 0 = parado, 1 = live, 2 = filmes, 3 = séries
    int ticks;       // proteção contra espera infinita

    public Refresh(NewDashboardActivity act) {
        this.act = act;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Instala o listener no botão, procurado por nome em runtime.
     */
    public static void install(NewDashboardActivity act) {
        try {
            Resources res = act.getResources();
            // The package for the lookup is taken from an existing resource, so the lookup still
            // works if that differs from the application id.
            int id = res.getIdentifier("iv_refresh_all", "id",
                    res.getResourcePackageName(R.id.settings_new));
            if (id == 0) return;
            View v = act.findViewById(id);
            if (v != null) {
                v.setOnClickListener(new Refresh(act));
            }
        } catch (Throwable ignored) {
            /* id ausente: não quebra o app */
        }
    }

    private void toast(String t) {
        Toast.makeText(act, t, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // A second click during a run only shows a notice.
        if (step != 0) {
            toast("Atualização em andamento, aguarde...");
            return;
        }
        step = 1;
        ticks = 0;
        toast("Atualizando canais, filmes e séries...");
        handler.post(this);
    }

    @Override
    public void run() {
        try {
            // Each tick waits at least one second, so 1800 ticks limit waiting to about half an
            // hour. Leaving the screen also stops the sequence.
            if (act.isFinishing() || ++ticks > 1800) {
                step = 0;
                return;
            }
            // Retries every second while any of these flags is set, so one update does not start
            // before the previous one ends.
            if (act.E || act.F || act.G || e_2.i) {
                handler.postDelayed(this, 1000);
                return;
            }

            int target;
            if (step == 1) target = R.id.ll_last_updated_live;
            else if (step == 2) target = R.id.ll_last_updated_movies;
            else if (step == 3) target = R.id.ll_last_updated_series;
            else {
                toast("Canais, filmes e séries atualizados!");
                step = 0;
                return;
            }

            View child = act.findViewById(target);
            if (child != null) {
                act.onClick(child);   // dispara o mesmo listener do clique real
            }
            // Step 4 has no target and shows the final notice on the next run.
            step++;
            handler.postDelayed(this, 1500);
        } catch (Throwable ignored) {
            // Any failure resets to idle so the button can be used again.
            step = 0;
        }
    }
}
