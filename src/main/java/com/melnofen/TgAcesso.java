/*
 * Decides whether the Telegram folder may be used by checking the saved list login against each
 * known server's player_api.php, returning a Portuguese block message or null to allow. dns()
 * builds the ordered server list, userInfo() turns each server's reply into a user_info-style
 * object, and bloqueio() reads auth, exp_date and status from the first usable reply. The last
 * positive exp_date is cached under expDate in loginPrefs and is used only when no server gives a
 * usable reply. vodInfo() reuses the same server list and credentials to fetch get_vod_info.
 */
package com.melnofen;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decide se a pasta Telegram deve funcionar, consultando a lista do cliente
 * nos servidores conhecidos.
 */
final class TgAcesso {
    /**
     * Servers are tried in dns() order and the first non-null reply decides; a null reply moves on
     * to the next server. Example: exp_date 1000 with agora 2000 returns the expired message, even
     * though the server answered.
     */
    static String bloqueio(Context app) {
        SharedPreferences sp = app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        String usuario = sp.getString("username", "");
        String senha = sp.getString("password", "");
        if (usuario.isEmpty() || senha.isEmpty()) return "Entre com a sua lista no app para usar a pasta TELEGRAM.";

        long agora = System.currentTimeMillis() / 1000L;
        for (String base : dns(app)) {
            JSONObject info = userInfo(base, usuario, senha);
            if (info == null) continue;
            // A missing auth field reads as 0, so it counts as invalid credentials.
            if (info.optInt("auth", 0) != 1) return "Usuário ou senha da lista inválidos.\nA pasta TELEGRAM fica bloqueada.";
            long exp = info.optLong("exp_date", 0L);
            // Only a positive value is saved, so a reply without exp_date keeps the previous
            // cached date.
            if (exp > 0) sp.edit().putString("expDate", String.valueOf(exp)).apply();
            String status = info.optString("status", "Active");
            // Expiry is checked before status, so an expired record still marked Active reports
            // its date; exp 0 means no known expiry.
            if (exp > 0 && exp < agora) return vencida(exp);
            // A missing status defaults to Active and allows access.
            if (!"active".equalsIgnoreCase(status)) {
                return "Sua lista está " + traduzir(status) + ".\nFale com o seu fornecedor para liberar a pasta TELEGRAM.";
            }
            return null;
        }

        // Sem resposta de nenhum servidor, usa a ultima validade conhecida. Data futura libera.
        long exp = 0L;
        // A missing or unparsable cached value becomes 0, which allows access.
        try { exp = Long.parseLong(sp.getString("expDate", "0").trim()); } catch (Exception ignored) {}
        if (exp > 0 && exp < agora) return vencida(exp);
        return null;
    }

    /**
     * exp is in Unix seconds, so it is converted to milliseconds and formatted in the device's
     * default time zone.
     */
    private static String vencida(long exp) {
        return "Sua lista venceu em " + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(exp * 1000L))
                + ".\nRenove com o seu fornecedor para voltar a usar a pasta TELEGRAM.";
    }

    /**
     * Unrecognised statuses are shown exactly as the server sent them.
     */
    private static String traduzir(String status) {
        String s = status.toLowerCase(Locale.US);
        if (s.equals("expired")) return "vencida";
        if (s.equals("banned")) return "bloqueada";
        if (s.equals("disabled")) return "desativada";
        return status;
    }

    /**
     * Order sets priority: the quick panel DNS, then the saved MAG URL, then the panel's
     * dns_lista.
     */
    private static List<String> dns(Context app) {
        List<String> out = new ArrayList<String>();
        SharedPreferences sp = app.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE);
        add(out, sp.getString("rapida_dns", ""));
        add(out, app.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE).getString("serverUrlMAG", ""));
        try {
            // Any failure reading the panel JSON keeps only the entries already added.
            JSONArray a = DnsFailover.panelJson(app).optJSONArray("dns_lista");
            for (int i = 0; a != null && i < a.length(); i++) add(out, a.optString(i, ""));
        } catch (Throwable ignored) {}
        return out;
    }

    private static void add(List<String> out, String url) {
        String dns = InicioDns.norm(url);
        // Keeps only normalised values starting with "http" and drops repeats, so each server is
        // queried once.
        if (dns.startsWith("http") && !out.contains(dns)) out.add(dns);
    }

    /**
     * Returns the info object from the first server that answers 200 with one; errors are logged,
     * the next server is tried, and null means none succeeded.
     */
    static JSONObject vodInfo(Context app, int id) {
        SharedPreferences sp = app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        for (String base : dns(app)) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(base + "/player_api.php?username=" + URLEncoder.encode(sp.getString("username", ""), "UTF-8")
                        + "&password=" + URLEncoder.encode(sp.getString("password", ""), "UTF-8")
                        + "&action=get_vod_info&vod_id=" + id).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setRequestProperty("User-Agent", "IPTVSmartersPlayer");
                if (c.getResponseCode() != 200) continue;
                // Reading stops once at least 512 KB is buffered; a cut-off body usually fails
                // JSON parsing and moves on to the next server.
                InputStream in = c.getInputStream(); ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] x = new byte[8192]; int n;
                while ((n = in.read(x)) > 0 && b.size() < 512 * 1024) b.write(x, 0, n); in.close();
                JSONObject j = new JSONObject(b.toString("UTF-8"));
                JSONObject info = j.optJSONObject("info");
                if (info != null) return info;
            } catch (Throwable ex) { Log.i("priv8tg", "vod_info em " + base + ": " + ex); } finally { if (c != null) c.disconnect(); }
        }
        return null;
    }

    private static JSONObject userInfo(String base, String usuario, String senha) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + "/player_api.php?username="
                    + URLEncoder.encode(usuario, "UTF-8") + "&password="
                    + URLEncoder.encode(senha, "UTF-8")).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", "IPTVSmartersPlayer");
            // A non-200 reply returns null so bloqueio tries the next server.
            if (c.getResponseCode() != 200) return null;
            // The same buffering pattern, capped at 256 KB.
            InputStream in = c.getInputStream(); ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0 && b.size() < 256 * 1024) b.write(buf, 0, n); in.close();
            String raw = b.toString("UTF-8").trim();
            // A top-level JSON array is treated as a failed login.
            if (raw.startsWith("[")) return new JSONObject().put("auth", 0);
            // For HTML pages, style and script blocks and then all tags are removed, and an
            // XUI.ONE code is searched for. USER_ is removed, so USER_EXPIRED and EXPIRED both map
            // to Expired. An unknown or missing code returns null.
            if (raw.startsWith("<")) {
                String text = raw.replaceAll("(?is)<(style|script)\\b.*?</\\1>", " ")
                        .replaceAll("<[^>]*>", " ");
                Matcher m = Pattern.compile("XUI\\.ONE\\s*([A-Z_]{4,})").matcher(text);
                if (!m.find()) return null;
                String code = m.group(1).toUpperCase(Locale.US).replace("USER_", "");
                if (code.equals("INVALID_CREDENTIALS")) return new JSONObject().put("auth", 0);
                if (code.equals("EXPIRED")) return new JSONObject().put("auth", 1).put("status", "Expired");
                if (code.equals("BANNED")) return new JSONObject().put("auth", 1).put("status", "Banned");
                if (code.equals("DISABLED")) return new JSONObject().put("auth", 1).put("status", "Disabled");
                return null;
            }
            JSONObject body = new JSONObject(raw);
            JSONObject user = body.optJSONObject("user_info");
            // A JSON body without user_info counts as auth 0.
            return user == null ? new JSONObject().put("auth", 0) : user;
        } catch (Throwable ex) {
            Log.i("priv8tg", "lista em " + base + ": " + ex);
            return null;
        } finally { if (c != null) c.disconnect(); }
    }
}
