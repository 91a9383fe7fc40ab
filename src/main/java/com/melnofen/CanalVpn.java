package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Canal pela VPN: quando o player do app abre um canal com a rede ativa
 * passando por uma VPN, avisa numa mensagem curta que o canal chega pela VPN.
 * Só isso; não mexe na rede nem no canal.
 */
final class CanalVpn implements Application.ActivityLifecycleCallbacks {

    private static final String PLAYER = "com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer";

    private CanalVpn() {}

    static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new CanalVpn());
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {
        if (!PLAYER.equals(a.getClass().getName()) || !aoVivo(a) || !vpn(a)) return;
        Toast.makeText(a, "Canal pela VPN", Toast.LENGTH_SHORT).show();
    }

    /** O player abriu um canal: o tipo do stream (STREAM_TYPE) é "live". */
    private static boolean aoVivo(Activity a) {
        Object tipo = a.getIntent().getExtras() == null ? null : a.getIntent().getExtras().get("STREAM_TYPE");
        return String.valueOf(tipo).toLowerCase(java.util.Locale.ROOT).contains("live");
    }

    private static boolean vpn(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network rede = cm.getActiveNetwork();
            NetworkCapabilities nc = rede == null ? null : cm.getNetworkCapabilities(rede);
            return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
