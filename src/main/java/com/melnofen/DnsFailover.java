/*
 * Keeps the app's stored server base URL pointed at a route that works, chosen from a configured
 * list. At install a route is picked on the calling thread: the saved choice if it is still
 * listed, otherwise the first route that answers a quick ping. The pick is written to the login
 * prefs and the panel prefs. A delayed start check and a two-minute cycle then run on background
 * threads, and one busy flag lets only one check run at a time. A check asks the current route for
 * three category lists; after repeated failures it walks the list to the next route that answers
 * and writes it into the panel JSON on the main thread.
 */
package com.melnofen;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsFailover {

    /**
     * Preference file that holds the chosen route, the panel values saved before the first
     * override, and the stored panel JSON under the key "json".
     */
    static final String PAINEL       = "priv8_panel";
    static final String K_PAINEL_DNS = "rapida_painel_dns";
    static final String K_PAINEL_ID  = "rapida_painel_id";
    /**
     * Marks inicio_id values written by aplicar, so an id with this prefix means the panel JSON
     * has already been overridden here.
     */
    static final String PREFIXO_ID   = "rapida-";
    static final String K_ESCOLHIDA  = "rapida_dns";
    private static final long   INTERVAL_MS      = 120_000L;
    private static final long   ESPERA_INICIAL_MS = 4_000L;
    /**
     * Connect timeout for full checks, and both timeouts for ping; category lists use the longer
     * LISTA_TIMEOUT_MS for reading.
     */
    private static final int    TIMEOUT_MS       = 8_000;
    private static final int FALHAS_PARA_TROCAR = 2;
    /**
     * Counts consecutive failed checks; it is volatile because each check runs on a fresh thread.
     */
    private volatile int falhas = 0;
    private static final int LISTA_TIMEOUT_MS = 20_000;

    /**
     * Display names keyed by normalized route, built lazily from the embedded config's servidores
     * array and cleared by recarregar.
     */
    private static Map<String, String> apelidos = null;
    private static Context appCtx = null;
    static String apelido(String dns) {
        try {
            if (apelidos == null) {
                Map<String, String> mapa = new HashMap<>();
                JSONObject conf = DnsSecreto.json(appCtx);
                JSONArray servidores = conf.optJSONArray("servidores");
                for (int i = 0; servidores != null && i < servidores.length(); i++) {
                    JSONObject s = servidores.optJSONObject(i);
                    if (s != null) mapa.put(norm(s.optString("dns", "")), s.optString("nome", ""));
                }
                apelidos = mapa;
            }
            String nome = apelidos.get(norm(dns));
            return (nome != null && !nome.isEmpty()) ? nome : "dns";
        } catch (Throwable t) { return "dns"; }
    }

    /**
     * Every shown caller passes the application context here.
     */
    private final Context   ctx;
    private final Handler   main       = new Handler(Looper.getMainLooper());
    /**
     * Set while a task from rodar runs; a task that arrives meanwhile is dropped, not queued.
     */
    private final AtomicBoolean ocupado  = new AtomicBoolean(false);

    private DnsFailover(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Stores the context for apelido first, then picks a route synchronously before scheduling
     * checks; each other component is installed in its own try so one failure does not stop the
     * rest.
     */
    public static void install(Application app) {
        appCtx = app.getApplicationContext();
        try {
            DnsFailover up = new DnsFailover(app.getApplicationContext());
            up.forcarEscolhidaSync();
            up.iniciar();
        } catch (Throwable ignored) {
        }

        try { DnsGatilho.install(app); } catch (Throwable ignored) {}
        try { MudarRota.install(app); } catch (Throwable ignored) {}

        try { DnsCarga.install(app); } catch (Throwable ignored) {}
        
        try { DnsSecreto.iniciarPainel(app.getApplicationContext()); } catch (Throwable ignored) {}
    }

    /**
     * Rebuilds the route list and picks a route from scratch, then stores and applies it; returns
     * early when the list is empty.
     */
    static void recarregar(Context ctx) {
        try {
            apelidos = null;
            DnsFailover up = new DnsFailover(ctx.getApplicationContext());
            List<String> dns = up.dnsList();
            if (dns.isEmpty()) return;
            SharedPreferences painel = ctx.getSharedPreferences(PAINEL, Context.MODE_PRIVATE);
            // Removing the saved choice keeps escolherInicial from returning it unchanged, so the
            // routes are pinged again.
            painel.edit().remove(K_ESCOLHIDA).apply();
            String escolhida = up.escolherInicial(dns, painel);
            ctx.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE)
                    .edit().putString("serverUrlMAG", escolhida).apply();
            painel.edit().putString(K_ESCOLHIDA, escolhida).apply();
            up.semearJson(painel, escolhida);
            up.aplicar(escolhida);
        } catch (Throwable ignored) { }
    }

    /**
     * Runs on the install thread, so the stored server URL is set before any check starts.
     */
    private void forcarEscolhidaSync() {
        try {
            List<String> dns = dnsList();
            if (!dns.isEmpty()) {
                SharedPreferences painel = ctx.getSharedPreferences(PAINEL, Context.MODE_PRIVATE);
                String escolhida = escolherInicial(dns, painel);
                ctx.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE)
                        .edit().putString("serverUrlMAG", escolhida).apply();
                painel.edit().putString(K_ESCOLHIDA, escolhida).apply();
                semearJson(painel, escolhida);
            }
        } catch (Throwable ignored) { }
        // Writes the channel and EPG automation preferences whether or not a route was found.
        try {
            ctx.getSharedPreferences("automation_channels", Context.MODE_PRIVATE)
                    .edit().putString("automation_channels", "checked")
                    .putInt("automation_channels_days", 1).apply();
            ctx.getSharedPreferences("automation_epg", Context.MODE_PRIVATE)
                    .edit().putString("automation_epg", "checked")
                    .putInt("automation_epg_days", 1).apply();
        } catch (Throwable ignored) { }
    }

    /**
     * The first route in list order that answered wins, not the fastest: times [no answer, 300 ms,
     * 120 ms] return the second route; if none answered, the first is returned anyway.
     */
    private String escolherInicial(List<String> dns, SharedPreferences painel) {
        String atual = norm(painel.getString(K_ESCOLHIDA, ""));
        if (dns.contains(atual)) return atual;

        long[] tempo = pingRapido(dns);
        log("1ª vez: " + tempos(dns, tempo));

        for (int i = 0; i < tempo.length; i++) {
            if (tempo[i] != Long.MAX_VALUE) return dns.get(i);
        }
        return dns.get(0);
    }

    /**
     * Each route is pinged on its own daemon thread, and all of them share a 1300 ms deadline, so
     * the wait stays near that bound however many routes there are.
     */
    private long[] pingRapido(final List<String> dns) {
        final long[] tempo = new long[dns.size()];
        Thread[] t = new Thread[dns.size()];
        for (int i = 0; i < dns.size(); i++) {
            final int idx = i; final String base = dns.get(i);
            tempo[i] = Long.MAX_VALUE;
            t[i] = new Thread(new Runnable() {
                @Override public void run() { tempo[idx] = pingCurto(base); }
            });
            t[i].setDaemon(true); t[i].start();
        }
        // all pings share one overall deadline
        long limite = System.currentTimeMillis() + 1300;
        for (Thread th : t) {
            // Waits only for the time left before the deadline, at least 1 ms, because join(0)
            // would wait with no limit.
            try { th.join(Math.max(1, limite - System.currentTimeMillis())); }
            catch (Throwable ignored) { }
        }
        return tempo;
    }

    /**
     * Any status from 1 to 499 counts as reachable and returns the elapsed ms, at least 1; a 5xx,
     * an error or a timeout gives Long.MAX_VALUE.
     */
    private static long pingCurto(String base) {
        HttpURLConnection con = null;
        try {
            long t0 = System.currentTimeMillis();
            con = (HttpURLConnection) new URL(base + "/player_api.php").openConnection();
            con.setConnectTimeout(1200); con.setReadTimeout(1200); con.setUseCaches(false);
            int code = con.getResponseCode();
            if (code > 0 && code < 500) return Math.max(1, System.currentTimeMillis() - t0);
            return Long.MAX_VALUE;
        } catch (Throwable t) {
            return Long.MAX_VALUE;
        } finally { if (con != null) try { con.disconnect(); } catch (Throwable x) {} }
    }

    /**
     * Copies dns_lista and servidores from the embedded config into the stored panel JSON and
     * keeps its other keys; stored JSON that cannot be parsed is replaced by an empty object.
     */
    private void semearJson(SharedPreferences painel, String escolhida) {
        try {
            JSONObject j;
            try { j = new JSONObject(painel.getString("json", "{}")); }
            catch (Throwable e) { j = new JSONObject(); }
            JSONObject emb = DnsSecreto.json(ctx);
            j.put("dns_lista", emb.optJSONArray("dns_lista"));
            j.put("servidores", emb.optJSONArray("servidores"));
            painel.edit().putString("json", j.toString()).apply();
        } catch (Throwable ignored) { }
    }

    /**
     * The one-off check 4 s after start switches on the first failure, while the periodic cycle
     * waits for FALHAS_PARA_TROCAR failures.
     */
    private void iniciar() {
        main.postDelayed(new Runnable() {
            @Override public void run() {
                rodar(new Runnable() {
                    @Override public void run() {
                        if (LoginM3u.ativo(ctx)) return;
                        String atual = dnsAtual();
                        if (atual.isEmpty()) return;
                        if (!abreConteudo(atual)) trocarPorFalha(atual, "não abriu ao iniciar");
                    }
                });
            }
        }, ESPERA_INICIAL_MS);

        main.postDelayed(ciclo, INTERVAL_MS);
    }

    /**
     * Reschedules itself on every run, even when rodar drops the check because the previous one is
     * still busy.
     */
    private final Runnable ciclo = new Runnable() {
        @Override public void run() {
            rodar(new Runnable() { @Override public void run() { verificar(); } });
            main.postDelayed(ciclo, INTERVAL_MS);
        }
    };

    /**
     * The finally clears the busy flag even when the task throws; otherwise no later check could
     * run.
     */
    private void rodar(final Runnable tarefa) {
        if (!ocupado.compareAndSet(false, true)) return;
        Thread th = new Thread(new Runnable() {
            @Override public void run() {
                try { tarefa.run(); } catch (Throwable ignored) { }
                finally { ocupado.set(false); }
            }
        });
        th.setDaemon(true); th.start();
    }

    /**
     * From the second failure in a row a switch is tried. If no other route opens, the count is
     * kept, so the third and fourth failures retry the switch at once.
     */
    private void verificar() {
        if (LoginM3u.ativo(ctx)) return;

        final String atual = dnsAtual();
        if (atual.isEmpty()) return;

        if (abreConteudo(atual)) { falhas = 0; return; }

        falhas++;
        log("ativa " + apelido(atual) + " não abriu o conteúdo (" + falhas + "x)");

        if (falhas >= FALHAS_PARA_TROCAR) {
            if (trocarPorFalha(atual, "não abriu " + falhas + "x")) falhas = 0;
        }
    }

    /**
     * Walks from the route after the current one and wraps round: with three routes and the
     * current one at index 1 it tests 2 and then 0. When the current route is unlisted, indexOf
     * gives -1 and the walk covers indices 0 to size-1.
     */
    private boolean trocarPorFalha(String atual, String motivo) {
        List<String> dns = dnsList();
        int posAtual = dns.indexOf(atual);
        for (int k = 1; k <= dns.size(); k++) {
            String c = dns.get((posAtual + k) % dns.size());
            if (c.equals(atual)) continue;
            if (abreConteudo(c)) {
                log("ativa " + apelido(atual) + " " + motivo + " → troca para " + apelido(c));
                aplicar(c);
                return true;
            }
        }
        log("ativa " + apelido(atual) + " " + motivo + ", e nenhuma outra abriu → fica na atual");
        return false;
    }

    /**
     * Needs at least two routes. On success it writes both preferences with commit, so they are on
     * disk before the route is applied and the background sync starts. The sync callback calls
     * AutoAtualizar.marcar only when it reports success.
     */
    static boolean trocarPorListaLenta(final Context ctx0) {
        try {
            final Context ctx = ctx0.getApplicationContext();
            DnsFailover up = new DnsFailover(ctx);
            String atual = up.dnsAtual();
            List<String> dns = up.dnsList();
            if (dns.size() < 2) return false;

            int posAtual = dns.indexOf(atual);
            for (int k = 1; k <= dns.size(); k++) {
                String c = dns.get((posAtual + k) % dns.size());
                if (c.equals(atual)) continue;
                if (up.abreConteudo(c)) {
                    log("lista lenta em " + apelido(atual) + " → troca para " + apelido(c) + " e baixa dela");
                    ctx.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE)
                            .edit().putString("serverUrlMAG", c).commit();
                    // The choice is saved too, so the next start keeps it instead of the old route.
                    ctx.getSharedPreferences(PAINEL, Context.MODE_PRIVATE)
                            .edit().putString(K_ESCOLHIDA, c).commit();
                    up.aplicar(c);
                    SyncFundo.iniciar(ctx, new SyncFundo.Callback() {
                        public void terminou(boolean ok) { if (ok) AutoAtualizar.marcar(ctx); }
                    });
                    return true;
                }
            }
            log("lista lenta em " + apelido(atual) + ", e nenhuma outra abriu → fica na atual");
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Without a stored username or password a plain ping stands in; otherwise all three category
     * actions must pass, and the first failure ends the check.
     */
    private boolean abreConteudo(String base) {
        String user = usuario(), pass = senha();
        if (user.isEmpty() || pass.isEmpty()) return ping(base) != Long.MAX_VALUE;

        String[] acoes = { "get_live_categories", "get_vod_categories", "get_series_categories" };
        for (String a : acoes) {
            if (!categorias(base, user, pass, a)) return false;
        }
        return true;
    }

    // succeeds when the body's first non-blank character opens a JSON array or object
    private static boolean categorias(String base, String user, String pass, String action) {
        // Up to two attempts: an exception, a status other than 200, or a wrong first character
        // moves on to the next attempt.
        for (int tentativa = 0; tentativa < 2; tentativa++) {
            HttpURLConnection con = null;
            try {
                String u = base + "/player_api.php"
                        + "?username=" + URLEncoder.encode(user, "UTF-8")
                        + "&password=" + URLEncoder.encode(pass, "UTF-8")
                        + "&action="   + action;
                con = (HttpURLConnection) new URL(u).openConnection();
                con.setConnectTimeout(TIMEOUT_MS);
                con.setReadTimeout(LISTA_TIMEOUT_MS);
                con.setUseCaches(false);
                con.setRequestProperty("User-Agent", "IPTVSmartersPlayer");
                if (con.getResponseCode() == 200) {
                    InputStream in = con.getInputStream();
                    int c;
                    // End of stream reads as -1, which ends the loop and fails the check.
                    do { c = in.read(); } while (c == ' ' || c == '\n' || c == '\r' || c == '\t');
                    if (c == '[' || c == '{') return true;
                }
            } catch (Throwable ignored) {
            } finally {
                if (con != null) try { con.disconnect(); } catch (Throwable x) {}
            }
        }
        return false;
    }

    /**
     * Builds a log line such as "a=120 ms, b=sem resposta" from display names and ping times.
     */
    private static String tempos(List<String> dns, long[] tempo) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < dns.size(); i++) {
            s.append(i > 0 ? ", " : "").append(apelido(dns.get(i))).append('=')
                    .append(tempo[i] == Long.MAX_VALUE ? "sem resposta" : tempo[i] + " ms");
        }
        return s.toString();
    }

    private static void log(String msg) {
        try { Log.i("PRIV8DNS", msg); } catch (Throwable ignored) { }
    }

    /**
     * An empty username or password turns abreConteudo into a ping check.
     */
    private String usuario() {
        try { return ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", ""); }
        catch (Throwable t) { return ""; }
    }

    private String senha() {
        try { return ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("password", ""); }
        catch (Throwable t) { return ""; }
    }

    /**
     * Runs on the main thread. Stored JSON without dns_lista is rebuilt from panelJson. The
     * panel's own dns and id are saved aside only while inicio_id lacks the prefix, so repeated
     * switches keep the values from before the first override.
     */
    private void aplicar(final String escolhida) {
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    SharedPreferences painel = ctx.getSharedPreferences(PAINEL, Context.MODE_PRIVATE);
                    JSONObject j = new JSONObject(painel.getString("json", "{}"));
                    if (j.optJSONArray("dns_lista") == null) j = panelJson(ctx);
                    String id = j.optString("inicio_id", "");
                    SharedPreferences.Editor ed = painel.edit();
                    if (!id.startsWith(PREFIXO_ID)) {
                        ed.putString(K_PAINEL_DNS, norm(j.optString("dns", "")))
                          .putString(K_PAINEL_ID, id);
                    }
                    j.put("dns", escolhida);
                    j.put("inicio_id", PREFIXO_ID + System.currentTimeMillis());
                    ed.putString("json", j.toString()).apply();
                    log("aplicando " + apelido(escolhida));
                } catch (Throwable ignored) { }
            }
        });
    }

    /**
     * Empty when no server URL is stored or the read fails, which makes the checks return early.
     */
    private String dnsAtual() {
        try { return norm(ctx.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE).getString("serverUrlMAG", "")); }
        catch (Throwable t) { return ""; }
    }

    /**
     * Starts from the embedded config and overlays the stored JSON's non-empty dns, its inicio_id
     * and its telegram object; stored JSON that cannot be parsed leaves the embedded config as it
     * is.
     */
    static JSONObject panelJson(Context ctx) {
        JSONObject emb = DnsSecreto.json(ctx);
        try {
            SharedPreferences painel = ctx.getSharedPreferences(PAINEL, Context.MODE_PRIVATE);
            JSONObject manual = new JSONObject(painel.getString("json", "{}"));
            String dns = manual.optString("dns", "");
            if (!dns.isEmpty()) emb.put("dns", dns);
            if (manual.has("inicio_id")) emb.put("inicio_id", manual.optString("inicio_id"));
            JSONObject tele = manual.optJSONObject("telegram");
            if (tele != null) emb.put("telegram", tele);
        } catch (Throwable ignored) { }
        return emb;
    }

    static List<String> rotas(Context ctx) {
        return new DnsFailover(ctx.getApplicationContext()).dnsList();
    }

    static String rotaAtual(Context ctx) {
        return new DnsFailover(ctx.getApplicationContext()).dnsAtual();
    }

    /**
     * Goes through aplicar, so only the panel JSON changes, not the stored server URL.
     */
    static void escolherRota(Context ctx, String dns) {
        new DnsFailover(ctx.getApplicationContext()).aplicar(norm(dns));
    }
    /**
     * Normalizes each entry, drops empty and repeated ones and keeps first positions; if an error
     * occurs, the entries collected so far are returned.
     */
    private List<String> dnsList() {
        List<String> out = new ArrayList<>();
        try {
            JSONObject j = panelJson(ctx);
            JSONArray a = j.optJSONArray("dns_lista");
            if (a == null) return out;
            for (int i = 0; i < a.length(); i++) {
                String d = norm(a.optString(i, ""));
                if (!d.isEmpty() && !out.contains(d)) out.add(d);
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /**
     * Same check as pingCurto with the longer TIMEOUT_MS, used when no credentials are stored.
     */
    private static long ping(String base) {
        HttpURLConnection con = null;
        try {
            long t0 = System.currentTimeMillis();
            con = (HttpURLConnection) new URL(base + "/player_api.php").openConnection();
            con.setConnectTimeout(TIMEOUT_MS); con.setReadTimeout(TIMEOUT_MS); con.setUseCaches(false);
            int code = con.getResponseCode();
            if (code > 0 && code < 500) return Math.max(1, System.currentTimeMillis() - t0);
            return Long.MAX_VALUE;
        } catch (Throwable t) {
            return Long.MAX_VALUE;
        } finally { if (con != null) try { con.disconnect(); } catch (Throwable x) {} }
    }

    static String norm(String s) {
        if (s == null) s = "";
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.toLowerCase(Locale.US);
    }
}
