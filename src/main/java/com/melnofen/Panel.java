package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Painel: a configuracao que vem do servidor do app (letreiro, atualizacao, telegram, dns), buscada
 * no endereco "config" da configuracao embutida ao abrir o app e a cada 30 min, e guardada em
 * priv8_panel/json e aplicada na hora (PedidosCmd). O relogio do painel acerta o do letreiro (Ticker),
 * que segue a tela da frente.
 */
public final class Panel implements Application.ActivityLifecycleCallbacks {

    private static final long CADA_MS = 30 * 60_000L;
    private static final String[] CHAVES = {"letreiro", "atualizacao", "telegram"};

    private Panel() {}

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Panel());
        final Context ctx = app.getApplicationContext();
        final String url = DnsSecreto.json(ctx).optString("config", "");
        if (url.isEmpty()) return;
        Thread t = new Thread(new Runnable() { public void run() {
            while (true) {
                buscar(ctx, url);
                try { Thread.sleep(CADA_MS); } catch (InterruptedException e) { return; }
            }
        }}, "priv8-panel");
        t.setDaemon(true);
        t.start();
    }

    /** Baixa a configuracao e junta ao JSON guardado, mantendo as outras chaves. */
    static void buscar(Context ctx, String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            if (c.getResponseCode() != 200) return;
            long data = c.getDate();
            JSONObject novo;
            try (InputStream in = c.getInputStream()) { novo = new JSONObject(new String(in.readAllBytes(), "UTF-8")); }
            if (data > 0) Ticker.serverOffset = data - System.currentTimeMillis();
            SharedPreferences sp = prefs(ctx);
            JSONObject j;
            try { j = new JSONObject(sp.getString("json", "{}")); } catch (Throwable e) { j = new JSONObject(); }
            for (String k : CHAVES) if (novo.has(k)) j.put(k, novo.get(k)); else j.remove(k);
            // o DNS novo e sua revisao (InicioDns); sem eles fica o que o DnsFailover gravou
            for (String k : new String[]{"dns", "inicio_id"}) if (novo.has(k)) j.put(k, novo.get(k));
            sp.edit().putString("json", j.toString()).commit();
            Ticker.postCheck();
            PedidosCmd.ligada(ctx);
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** A configuracao vigente: a dos servidores com o que o painel mandou. Nunca nula. */
    static JSONObject json(Context ctx) {
        JSONObject j = DnsFailover.panelJson(ctx);
        try {
            JSONObject salvo = new JSONObject(prefs(ctx).getString("json", "{}"));
            for (String k : CHAVES) if (salvo.has(k)) j.put(k, salvo.get(k));
        } catch (Throwable ignored) { }
        return j;
    }

    /** As rotas (DNS) do app, na ordem da lista. */
    public static List<String> dnsList(Context ctx) {
        return DnsFailover.rotas(ctx);
    }

    static String currentDns(Context ctx) {
        return DnsFailover.rotaAtual(ctx);
    }

    /** O nome do servidor desta DNS na lista "servidores"; "" se nao tiver. */
    static String serverName(Context ctx, String dns) {
        JSONArray s = json(ctx).optJSONArray("servidores");
        for (int i = 0; s != null && i < s.length(); i++) {
            JSONObject o = s.optJSONObject(i);
            if (o != null && InicioDns.norm(o.optString("dns")).equals(InicioDns.norm(dns))) return o.optString("nome", "");
        }
        return "";
    }

    /** O nome do servidor guardado para o usuario (o do login se vazio), ou o desta DNS. */
    static String userServerName(Context ctx, String usuario, String dns) {
        if (usuario.isEmpty()) usuario = ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "");
        String salvo = prefs(ctx).getString("srv_" + usuario, "");
        return serverName(ctx, salvo.isEmpty() ? dns : salvo);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE);
    }

    @Override public void onActivityResumed(Activity a) { Ticker.onResumed(a); }
    @Override public void onActivityPaused(Activity a) { Ticker.onPaused(a); }
    @Override public void onActivityCreated(Activity a, Bundle b) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    @Override public void onActivityDestroyed(Activity a) { }
}
