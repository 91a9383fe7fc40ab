package com.melnofen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;

import c.h.a.i.q.f;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import servidores.Iptv;
import servidores.Painel;

/** O que os testes de rotas, painel e listas fazem em comum: conta salva, rotas do painel, espera. */
public final class Rede {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String nome) {
        return app().getSharedPreferences(nome, Context.MODE_PRIVATE);
    }

    /** Login salvo como o do app: conta e servidor (serverUrlMAG). */
    static void login(String usuario, String senha, String base) {
        prefs("loginPrefs").edit().putString("username", usuario).putString("password", senha)
                .putString("serverUrl", "127.0.0.1").putString("createdAt", "1700000000").commit();
        if (base != null) prefs("loginPrefsserverurl").edit().putString("serverUrlMAG", base).commit();
    }

    static String servidorAtual() {
        return prefs("loginPrefsserverurl").getString("serverUrlMAG", "");
    }

    /** As rotas do app vindas do painel (modo substituir), pela consulta do próprio app. */
    static Painel rotas(Iptv... servidores) throws Exception {
        String[] dns = new String[servidores.length];
        for (int i = 0; i < dns.length; i++) dns[i] = servidores[i].base;
        String chave = DnsSecreto.json(app()).getJSONObject("painel").getString("chave");
        Painel p = new Painel(chave).lista(app().getPackageName(), true, "substituir", dns);
        assertTrue(PainelDns.consultar(app(), p.base, chave, app().getPackageName()));
        return p;
    }

    /** O painel do app (endereço "config" e chave de res/raw/priv8_dns.json) com esta configuração; sobe
     *  também antes da Application. */
    public static Painel painelDoApp(JSONObject config) throws Exception {
        JSONObject j = new JSONObject(Files.readString(Paths.get("src/main/res/raw/priv8_dns.json")));
        URL u = new URL(j.getString("config"));
        return new Painel(u.getHost(), u.getPort(), j.getJSONObject("painel").getString("chave")).config(config);
    }

    /** A busca do próprio Panel no endereço "config" do app. */
    static void buscarConfig() {
        Panel.buscar(app(), DnsSecreto.json(app()).optString("config"));
    }

    /** O JSON do painel guardado (priv8_panel/json). */
    static JSONObject painel() throws Exception {
        return new JSONObject(prefs("priv8_panel").getString("json", "{}"));
    }

    static String dns() {
        try { return painel().optString("dns"); } catch (Exception e) { return ""; }
    }

    /** Linhas de uma tabela das listas do app. */
    static long contar(String tabela, String onde, String... args) {
        try (f db = new f(app())) {
            return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), tabela, onde, args);
        }
    }

    static void passar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Espera (tempo real) o que as threads do app fazem, rodando o que elas mandam à tela. */
    static boolean esperar(long ms, BooleanSupplier feito) throws InterruptedException {
        long fim = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            if (feito.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return feito.getAsBoolean();
    }
}
