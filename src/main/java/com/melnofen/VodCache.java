package com.melnofen;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entrada do CACHE DE VOD: embrulha a URL do filme (TgAoVivo) e repassa o fechamento
 * ao VodProxy. A reserva do painel fornece fontes alternativas para o VodProxy.
 */
public class VodCache {

    public static void install(Application app) {
        // Nada para instalar.
    }

    // ------------------------------------------------------------------
    // A unica coisa que quem esta acima enxerga
    // ------------------------------------------------------------------

    /** Avisa o TvCast do link e tenta o Telegram. Se nada assumir, deixa passar igual. */
    public static String wrap(Object dataSourceInstance, String url) {
        try {
            TvCast.visto(url);
            String tg = TgAoVivo.interceptar(url);
            if (tg != null) return tg;   // video do Telegram
        } catch (Throwable ignored) { }
        return url;
    }

    /** Repassa o fechamento ao VodProxy, ignorando erros. */
    public static void close(Object dataSourceInstance) {
        try { VodProxy.close(dataSourceInstance); } catch (Throwable ignored) { }
    }

    /** Reserva do painel: fontes alternativas vindas dos DNS do painel, conferidas uma a uma
     *  pela mesma credencial + url/port. So entram fontes que respondem com o mesmo acesso. */
    static final class ReservaDoPainel implements VodProxy.Reserva {
        private static final long TESTE_MS = 10_000;        // tempo maximo por rodada de teste
        private static final long CACHE_MS = 10 * 60_000;   // resultado dura 10 min
        private static final long LEMBRAR_MS = 6 * 3_600_000L; // troca lembrada vale 6 horas

        private final Context ctx;
        private List<String> conferidas;   // cache da ultima rodada de teste
        private long conferidasAte;
        private String chaveConferidas = "";

        ReservaDoPainel(Context ctx) { this.ctx = ctx; }

        @Override public List<String> alternativas(String base) {
            SharedPreferences sp = ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            String u = sp.getString("username", "");
            String p = sp.getString("password", "");
            String eurl = sp.getString("serverUrl", "");
            String eport = sp.getString("serverPort", "");
            List<String> fontes = new ArrayList<>();
            // Without a stored username and password nothing is tested and the cache is left as it
            // is.
            if (u.length() == 0 || p.length() == 0) return fontes;

            String chave = u + "|" + eurl + "|" + eport;
            List<String> ok = null;
            synchronized (this) {
                // The stored result is reused only while user, url and port match the last round
                // and CACHE_MS (10 min) has not passed, so a changed login reruns the tests.
                if (chave.equals(chaveConferidas) && System.currentTimeMillis() < conferidasAte) {
                    ok = conferidas;
                }
            }
            if (ok == null) {
                List<String> dns = dnsDoPainel();
                // Testa em paralelo: cada DNS do painel e checado em sua propria thread.
                int n = dns.size();
                // Each thread writes only its own index, so the list keeps the panel's DNS order
                // however the threads finish.
                final java.util.concurrent.atomic.AtomicReferenceArray<String> res =
                        new java.util.concurrent.atomic.AtomicReferenceArray<>(n);
                final List<Thread> threads = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    final int indice = i;
                    Thread th = new Thread(new Runnable() { @Override public void run() {
                        // Conta como conferida se autenticar e a url/port devolvida
                        // bater com a do painel.
                        JSONObject r = InicioDns.entrar(dns.get(indice), u, p);
                        if (r == null) return; // credencial nao bate neste host
                        // With no serverUrl saved, a successful login alone is enough. Otherwise
                        // the url and port returned must match the saved ones, ignoring case and
                        // surrounding spaces.
                        if (eurl.length() != 0 && (
                                !igual(r.optString("url", ""), eurl)
                                || !igual(r.optString("port", ""), eport))) return;
                        res.set(indice, VodProxy.base(dns.get(indice)));
                    }}, "priv8-reserva");
                    th.setDaemon(true);
                    th.start();
                    threads.add(th);
                }
                long limite = System.currentTimeMillis() + TESTE_MS;
                long primeiro = 0;
                try {
                    // Espera todas terminarem, ou no maximo 1 s depois da primeira que respondeu.
                    while (System.currentTimeMillis() < limite) {
                        boolean todos = true;
                        for (Thread th : threads) if (th.isAlive()) { todos = false; break; }
                        if (todos) break;
                        if (primeiro == 0) {
                            for (int i = 0; i < res.length(); i++) {
                                if (res.get(i) != null) { primeiro = System.currentTimeMillis(); break; }
                            }
                        } else if (System.currentTimeMillis() - primeiro > 1000) break;
                        Thread.sleep(100);
                    }
                } catch (InterruptedException ignored) { }
                ok = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    String a = res.get(i);
                    // Drops nulls, empty bases and repeats, keeping the first occurrence.
                    if (a != null && a.length() > 0 && !ok.contains(a)) ok.add(a);
                }
                synchronized (this) {
                    // Even an empty list is stored, so a round where nothing answered is not
                    // retried for 10 min.
                    conferidas = ok;
                    chaveConferidas = chave;
                    conferidasAte = System.currentTimeMillis() + CACHE_MS;
                }
            }
            // The current base is never offered as its own alternative. The match ignores case.
            for (String a : ok) if (!a.equalsIgnoreCase(base)) fontes.add(a);
            return fontes;
        }

        @Override public void funcionou(String base, String que) {
            // commit writes synchronously, so a following lembrada already sees the new switch.
            ctx.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE).edit()
                    .putString("vod_troca_de", base)
                    .putString("vod_troca_para", que)
                    .putLong("vod_troca_ate", System.currentTimeMillis() + LEMBRAR_MS)
                    .commit();
        }

        @Override public String lembrada(String base) {
            SharedPreferences sp = ctx.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE);
            // A missing entry reads as 0, so it counts as expired and returns null.
            if (System.currentTimeMillis() > sp.getLong("vod_troca_ate", 0)) return null;
            // Only one switch is remembered. Each call to funcionou overwrites the previous one.
            if (base.equalsIgnoreCase(sp.getString("vod_troca_de", ""))) return sp.getString("vod_troca_para", null);
            return null;
        }

        /** URLs do painel: primeiro via reflexao em Panel.dnsList; se vier vazio, le a
         *  dns_lista do JSON guardado do painel. */
        private List<String> dnsDoPainel() {
            List<String> out = new ArrayList<>();
            try {
                java.lang.reflect.Method m = Class.forName("com.melnofen.Panel").getMethod("dnsList", Context.class);
                Object lst = m.invoke(null, ctx);
                if (lst instanceof List) {
                    for (Object o : (List<?>) lst) if (o != null) out.add(o.toString());
                }
            } catch (Throwable ignored) { }
            // The saved JSON is read only when reflection fails or returns no entries.
            if (out.isEmpty()) {
                try {
                    SharedPreferences sv = ctx.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE);
                    JSONObject j = new JSONObject(sv.getString("json", "{}"));
                    JSONArray arr = j.optJSONArray("dns_lista");
                    if (arr != null) for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i));
                } catch (Throwable ignored) { }
            }
            return out;
        }

        private static boolean igual(String a, String b) {
            // A null b counts as empty.
            return a.trim().equalsIgnoreCase(b == null ? "" : b.trim());
        }
    }
}
