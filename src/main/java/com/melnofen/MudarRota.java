/*
 * Turns an existing button on one dashboard activity into a route picker. A lifecycle callback
 * sees every resumed activity, but acts only when the class name matches the dashboard. It then
 * finds the button and its label by resource name, replaces the click listener and blanks the
 * label. The picker reads the route list and the current route from DnsFailover and marks the
 * current one with a check. Tapping a different route hands it to DnsFailover.escolherRota, while
 * tapping the current route only shows a notice.
 */
package com.melnofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/*
 * Botao "rota" no dashboard. O botao original "switch_user" e reaproveitado
 * e vira "Mudar rota": abre a lista de rotas e a escolha e gravada com
 * DnsFailover.escolherRota. O cliente continua no mesmo login, so escolhe onde conectar.
 */
public class MudarRota implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "PRIV8DNS";
    private static final String DASHBOARD = "com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity";
    private static final String PACOTE_RECURSOS = "com.cynorix.iptvsmarterstvbox";

    private MudarRota() {}

    /**
     * Registration errors are swallowed, so the app keeps running without the button change; one
     * instance serves every activity.
     */
    public static void install(Application app) {
        try { app.registerActivityLifecycleCallbacks(new MudarRota()); } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Exact class name match, so subclasses and every other activity are left untouched.
        if (!DASHBOARD.equals(activity.getClass().getName())) return;
        final View botao = achar(activity, "switch_user");
        if (botao == null) return;
        // The listener and label are set again on each resume of the dashboard, not just once.
        botao.post(new Runnable() {
            public void run() {
                // o botao vira o gerenciador de rotas
                botao.setContentDescription("Mudar rota");
                botao.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { abrir(activity); }
                });
                View label = achar(activity, "tv_switch_user_button");
                // Only a TextView label is blanked; anything else found under that id is left as
                // is.
                if (label instanceof TextView) ((TextView) label).setText("");
            }
        });
    }

    private static void abrir(final Activity activity) {
        // Nothing is shown for an activity that is already finishing.
        if (activity.isFinishing()) return;

        final List<String> rotas = DnsFailover.rotas(activity);
        // With zero or one route there is nothing to switch to, so only a toast appears.
        if (rotas.size() < 2) { Toast.makeText(activity, "Só existe uma rota.", Toast.LENGTH_LONG).show(); return; }

        final String atual = DnsFailover.norm(DnsFailover.rotaAtual(activity));
        String[] nomes = new String[rotas.size()];
        // "-" stays in the title when no list entry equals the normalised current route.
        String nomeAtual = "-";
        for (int i = 0; i < rotas.size(); i++) {
            String n = nome(rotas.get(i), i);
            boolean ehAtual = rotas.get(i).equals(atual);
            if (ehAtual) nomeAtual = n;
            nomes[i] = n + (ehAtual ? "   ✓" : "");
        }
        // selecao direta: toca na rota e ja troca. A que ja esta em uso so mostra um aviso.
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Mudar rota  (agora: " + nomeAtual + ")")
                .setItems(nomes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        String r = rotas.get(i);
                        // The name is rebuilt from the same index used for the list label, so the
                        // toast matches what was tapped.
                        String n = nome(r, i);
                        if (r.equals(atual)) {
                            Toast.makeText(activity, "Você já está na rota " + n + ".", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The switch itself is left to DnsFailover; this only passes the chosen
                        // route.
                        DnsFailover.escolherRota(activity, r);
                        Log.i(TAG, "rota escolhida pelo cliente: " + n);
                        Toast.makeText(activity, "Mudando para a rota " + n + "...", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Example: alias "main" gives "MAIN"; a null, empty or "dns" alias at index 2 gives "ROTA 3".
     */
    private static String nome(String rota, int i) {
        String ap = DnsFailover.apelido(rota);
        if (ap != null && !ap.isEmpty() && !"dns".equals(ap)) return ap.toUpperCase();
        return "ROTA " + (i + 1);
    }

    /**
     * Tries the running app's package first, then the fixed resources package. Returns the first
     * view found, or null when neither id resolves or the view is not in the current layout.
     */
    private static View achar(Activity a, String nomeId) {
        String[] pkgs = {a.getPackageName(), PACOTE_RECURSOS};
        for (String p : pkgs) {
            int id = a.getResources().getIdentifier(nomeId, "id", p);
            if (id != 0) { View v = a.findViewById(id); if (v != null) return v; }
        }
        return null;
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
