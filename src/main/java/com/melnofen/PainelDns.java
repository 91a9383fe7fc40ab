/*
 * Keeps a downloaded, encrypted DNS configuration for one app and combines it with a list supplied
 * by the caller. iniciar starts a single daemon thread. After 15 s, and then every 24 h, that
 * thread fetches <panel>/d/<pkg>.txt, decrypts it with a key derived from the dump hex string, and
 * stores the Base64 text in private SharedPreferences only when it is active and has a non-empty
 * dns array. lista, ligado and modo re-decrypt that stored text through guardada on every call, so
 * they need the same dump and pkg, and a different dump makes them act as if nothing is stored.
 */
package com.melnofen;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Le o campo "dns" de um arquivo cifrado baixado do painel e decide qual
 * lista o app usa: a do painel, a recebida, ou as duas somadas.
 */
public final class PainelDns {

    private static final String PREFS = "priv8_painel";
    /**
     * The single key holds the still-encrypted Base64, never the decrypted JSON.
     */
    private static final String K_RESP = "r";
    private static final long ESPERA_MS = 15_000L;
    private static final long CADA_MS = 24L * 60L * 60L * 1000L;
    private static final int TIMEOUT_MS = 10_000;

    /**
     * Set once iniciar accepts its arguments; later calls start no second thread.
     */
    private static volatile boolean iniciado = false;

    private PainelDns() {}

    /** Devolve a lista a usar: a do painel se houver uma ativa, senao {@code outros}. */
    public static JSONArray lista(Context ctx, String dump, String pkg, JSONArray outros) {
        try {
            JSONObject om = guardada(ctx, dump, pkg);
            if (om == null) return outros;
            JSONArray m = om.optJSONArray("dns");
            // A missing or empty dns array counts as no panel list.
            if (m == null || m.length() == 0) return outros;
            // With modo "somar" but null outros, the code falls through and returns the panel list
            // alone.
            if ("somar".equals(om.optString("modo")) && outros != null) {
                JSONArray uniao = new JSONArray();
                Set<String> vistas = new HashSet<String>();
                // Panel entries come first, so on a clash the panel's object is kept.
                for (JSONArray f : new JSONArray[]{ m, outros }) {
                    for (int i = 0; i < f.length(); i++) {
                        JSONObject o = f.optJSONObject(i);
                        if (o == null) continue;
                        String d = o.optString("d", "").trim();
                        if (d.isEmpty()) continue;
                        if (vistas.add(chaveDns(d))) uniao.put(o);
                    }
                }
                return uniao;
            }
            // Any modo other than "somar", including a missing one, replaces outros.
            return m;
        } catch (Throwable ignored) {
            // Any JSON or storage error falls back to the caller's list.
            return outros;
        }
    }

    /** Tem resposta do painel guardada e ativa. */
    public static boolean ligado(Context ctx, String dump, String pkg) {
        return guardada(ctx, dump, pkg) != null;
    }

    public static String modo(Context ctx, String dump, String pkg) {
        JSONObject om = guardada(ctx, dump, pkg);
        if (om == null) return "";
        // Matches lista: anything but exactly "somar" counts as replace. "" means nothing active
        // is stored.
        return "somar".equals(om.optString("modo")) ? "somar" : "substituir";
    }

    /**
     * Chama uma vez. Nao bloqueia: espera 15s e depois consulta o painel
     * num fio a parte a cada 24h.
     *
     * @param aoMudar roda se a lista configurada pelo painel mudar.
     */
    public static void iniciar(Context ctx, final String painelUrl, final String dump,
                               final String pkg, final Runnable aoMudar) {
        // A blank URL or empty dump leaves iniciado false, so a later call with valid values can
        // still start the thread.
        if (iniciado || painelUrl == null || painelUrl.trim().isEmpty()
                || dump == null || dump.isEmpty()) return;
        iniciado = true;
        // The thread runs for the life of the process, so it holds the application context when
        // one exists.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(ESPERA_MS);
                } catch (Throwable ignored) {}
                while (true) {
                    try {
                        // aoMudar runs on this background thread, not the main thread.
                        boolean trocou = consultar(app, painelUrl.trim(), dump, pkg);
                        if (trocou && aoMudar != null) aoMudar.run();
                    } catch (Throwable ignored) {}
                    try {
                        Thread.sleep(CADA_MS);
                    } catch (Throwable ignored) {}
                }
            }
        }, "priv8-painel");
        // Daemon, so this endless loop never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    // ---- internos ----

    /** Baixa o arquivo, decifra e guarda. Devolve se mudou algo. */
    static boolean consultar(Context ctx, String painelUrl, String dump, String pkg) {
        // A panel URL given as "P" or "P/" both yield "P/d/<pkg>.txt".
        String url = painelUrl.endsWith("/") ? painelUrl + "d/" + pkg + ".txt"
                                             : painelUrl + "/d/" + pkg + ".txt";
        String base64 = baixar(url);
        // A failed download or decryption returns before touching storage, so the last accepted
        // config stays.
        if (base64 == null) return false;
        JSONObject om = abrir(base64, dump, pkg);
        if (om == null) return false; // nao decifrou ou e de outro app

        // Active only with "ativo" true and at least one dns entry.
        boolean ligado = om.optBoolean("ativo", false)
                && om.optJSONArray("dns") != null && om.optJSONArray("dns").length() > 0;

        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject antes = guardada(ctx, dump, pkg);
        String assinaturaAntes = assinatura(antes);
        // Inactive counts as "", the same as nothing stored, so going from inactive to inactive
        // reports no change.
        String assinaturaDepois = ligado ? assinatura(om) : "";

        if (ligado) {
            // apply() writes asynchronously; the in-memory preferences update at once.
            sp.edit().putString(K_RESP, base64).apply();
        } else {
            sp.edit().remove(K_RESP).apply();
        }
        // Change is judged only by modo and dns text, not by other fields in the file.
        return !assinaturaAntes.equals(assinaturaDepois);
    }

    /** Resposta guardada, decifrada e ativa. Nulo se nao houver nada. */
    private static JSONObject guardada(Context ctx, String dump, String pkg) {
        try {
            String base64 = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(K_RESP, "");
            if (base64 == null || base64.isEmpty()) return null;
            JSONObject om = abrir(base64, dump, pkg);
            // Stored text that no longer decrypts or matches pkg is treated as absent.
            if (om == null || !om.optBoolean("ativo", false)) return null;
            return om;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String assinatura(JSONObject om) {
        if (om == null) return "";
        JSONArray m = om.optJSONArray("dns");
        // Compares the serialized dns array, so reordering entries or changing any field counts as
        // a change.
        return om.optString("modo") + "|" + (m != null ? m.toString() : "");
    }

    /** Chave comparavel de um DNS: minusculo e sem barra final. */
    private static String chaveDns(String d) {
        String k = d.trim().toLowerCase();
        while (k.endsWith("/")) k = k.substring(0, k.length() - 1);
        return k;
    }

    /** Abre o base64: os primeiros 8 bytes sao o nonce. So devolve JSON do mesmo app. */
    private static JSONObject abrir(String b64, String dump, String pkg) {
        try {
            byte[] dados = Base64.decode(b64.trim(), Base64.DEFAULT);
            // Needs the 8-byte nonce plus at least one byte of payload.
            if (dados.length < 9) return null;

            // The key is SHA-256 of the bytes parsed from dump as hex.
            byte[] chave = MessageDigest.getInstance("SHA-256").digest(hex(dump));
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] claro = new byte[dados.length - 8];
            // Each 32-byte block XORs with SHA-256(key || nonce || 4-byte big-endian block index).
            // A 70-byte payload uses blocks 0, 1 and 2, and the last block covers 6 bytes.
            for (int bloco = 0; bloco * 32 < claro.length; bloco++) {
                sha.reset();
                sha.update(chave);
                sha.update(dados, 0, 8);
                sha.update(new byte[]{(byte) (bloco >>> 24), (byte) (bloco >>> 16), (byte) (bloco >>> 8), (byte) bloco});
                byte[] ks = sha.digest();
                for (int i = 0; i < 32 && bloco * 32 + i < claro.length; i++) {
                    // Pure XOR, so the same step would also encrypt.
                    claro[bloco * 32 + i] = (byte) (dados[8 + bloco * 32 + i] ^ ks[i]);
                }
            }

            JSONObject om = new JSONObject(new String(claro, "UTF-8"));
            // Confere o nome do pacote por dentro, para nao aceitar arquivo de outro app.
            if (!pkg.equals(om.optString("app"))) return null;
            return om;
        } catch (Throwable t) {
            return null;
        }
    }

    private static byte[] hex(String s) {
        // Two characters make one byte, and an odd trailing character is ignored: "0a1" gives
        // {0x0a}. Non-hex characters throw, and abrir catches that.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    private static String baixar(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setUseCaches(false);
            // Any status other than 200 counts as a failed download.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0 && b.size() < 64 * 1024) b.write(buf, 0, n);
            in.close();
            return b.toString("UTF-8").trim();
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) {
                // Disconnects on every path, including early returns and errors.
                try { c.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }
}
