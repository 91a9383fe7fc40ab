package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/** Quando o painel traz um DNS novo, faz login nele com a conta salva e aplica o servidor:
 *  na hora se for o mesmo servidor, senão fica pendente até a dashboard abrir. */
public class InicioDns implements Application.ActivityLifecycleCallbacks, Runnable {

    private static final String PAINEL = "priv8_panel";
    private static final String K_APLICADA  = "inicio_aplicada";  // "dns#rev" já tratado (pula repetição)
    private static final String K_PENDENTE  = "inicio_pendente";  // {"dns","server_info","user"} guardado p/ aplicar na dashboard
    private static final String K_TENTATIVAS = "inicio_tentativas"; // falhas consecutivas do login no DNS
    private static final String K_TENTATIVAS_REV = "inicio_tentativas_rev"; // a revisão dessas falhas
    private static final int TENTATIVAS = 5;                      // 5 falhas → fica DNS atual + marca aplicada
    private static final String TELAS_DE_LOGIN[] = {"LoginActivity","MultiUserActivity",
            "SplashActivity","RoutingActivity","ScreenTypeActivity"}; // em login não mexe
    private static final long ESPERA_INICIAL_MS = 5000;         // deixa o login aparecer quieto antes
    private static final long INTERVALO_MS = 15000;             // próxima checagem
    private static final String DASHBOARD =
            "com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity";
    private static final String PKG = "com.cynorix.iptvsmarterstvbox.view.activity.";

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile WeakReference<Activity> atual = new WeakReference<>(null);
    private final Object sinal = new Object();

    private InicioDns(Context c) {
        ctx = c;
        c.getSharedPreferences(PAINEL, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(jsonNovo);
    }

    public static void install(Application app) {
        try {
            InicioDns id = new InicioDns(app.getApplicationContext());
            app.registerActivityLifecycleCallbacks(id);
            Thread t = new Thread(id, "priv8-inicio");
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) {}
    }

    @Override public void run() {
        try { Thread.sleep(ESPERA_INICIAL_MS); } catch (InterruptedException e) { return; }
        for (;;) {
            try { verificar(); } catch (Throwable ignored) {}
            synchronized (sinal) {
                try { sinal.wait(INTERVALO_MS); } catch (InterruptedException e) { return; }
            }
        }
    }

    private void verificar() throws Exception {
        if (LoginM3u.ativo(ctx)) return;
        // em tela de login não mexe
        Activity a = atual.get();
        if (a != null && emTelaDeLogin(a)) return;

        SharedPreferences p = ctx.getSharedPreferences(PAINEL, Context.MODE_PRIVATE);
        JSONObject j = new JSONObject(p.getString("json", "{}"));
        String url = norm(j.optString("dns", ""));
        String rev = url + "#" + j.optString("inicio_id", "");
        if (url.length() == 0 || rev.equals(p.getString(K_APLICADA, "")))
            return; // já tratado essa URL+revisão
        // DNS que já veio pelo início rápido: guarda a 1ª revisão e pula enquanto ela não mudar
        if (j.optString("inicio_id", "").startsWith("rapida-")) { /* segue direto */ }
        else if (url.equals(p.getString("rapida_painel_dns", "\u0000"))) {
            String rid = p.getString("rapida_painel_id", "");
            if (rid.length() == 0) { p.edit().putString("rapida_painel_id", j.optString("inicio_id","")).commit(); return; }
            if (j.optString("inicio_id","").equals(rid)) return;
        }

        SharedPreferences session = ctx.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE);
        SharedPreferences login = ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        String usuario = login.getString("username", "");
        String senha = login.getString("password", "");
        int falhas = rev.equals(p.getString(K_TENTATIVAS_REV, "")) ? p.getInt(K_TENTATIVAS, 0) : 0;
        // 1ª tentativa da revisão → esquece os servidores salvos de outros usuários
        if (falhas == 0) esquecerServidores(p, usuario);
        if (usuario.length() == 0 || senha.length() == 0) {
            // sem usuário/senha → só anota a base
            session.edit().putString("serverUrlMAG", url).commit();
            concluir(p, rev);
            return;
        }
        if (url.equals(norm(session.getString("serverUrlMAG", "")))) { concluir(p, rev); return; } // já neste DNS

        // login completo no DNS (user_info + server_info)
        JSONObject r = entrarCompleto(url, usuario, senha);
        JSONObject si = r == null ? null : r.optJSONObject("server_info");
        if (si == null && r != null) si = new JSONObject();
        if (si == null) {
            // falhou → tenta de novo depois; após TENTATIVAS fica no DNS atual
            if (++falhas >= TENTATIVAS) { concluir(p, rev); return; }
            p.edit().putInt(K_TENTATIVAS, falhas).putString(K_TENTATIVAS_REV, rev).commit();
            return;
        }
        String salvoCreated = login.getString("createdAt", "");
        JSONObject ui = r.optJSONObject("user_info");
        boolean igual = (igual(si.optString("url", ""), login.getString("serverUrl", ""))
                && igual(si.optString("port", ""), login.getString("serverPort", "")))
                // ou a mesma conta (mesmo created_at)
                || (salvoCreated.length() > 0 && ui != null
                && igual(ui.optString("created_at", ""), salvoCreated));
        if (j.optString("inicio_id", "").startsWith("rapida-")) p.edit().putString("rapida_dns", url).commit();
        if (igual) {
            // mesmo servidor: aplica já
            aplicar(url, si, usuario);
            main.post(atualizarRodape);
        } else {
            // salva como PENDENTE e aplica só na DASHBOARD; anterior preservado até lá
            JSONObject pn = new JSONObject();
            pn.put("dns", url); pn.put("server_info", si); pn.put("user", usuario);
            p.edit().putString(K_PENDENTE, pn.toString()).commit();
            main.post(aplicarPendente); // se já estiver na dashboard, aplica já
        }
        concluir(p, rev);
    }

    /** aplica o servidor: loginPrefs + base serverUrlMAG + DNS em srv_<user> */
    private void aplicar(String url, JSONObject si, String usuario) {
        SharedPreferences lp = ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = lp.edit();
        if (si != null) {
            colocar(e, "serverUrl", si.optString("url", ""));
            colocar(e, "serverPort", si.optString("port", ""));
            colocar(e, "serverPortHttps", si.optString("https_port", ""));
            colocar(e, "serverProtocol", si.optString("server_protocol", ""));
            colocar(e, "serverPortRtmp", si.optString("rtmp_port", ""));
        }
        e.commit();
        ctx.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE)
                .edit().putString("serverUrlMAG", url).commit();
        ctx.getSharedPreferences(PAINEL, Context.MODE_PRIVATE)
                .edit().putString("srv_" + usuario, url).commit();
    }

    /** server_info do login no DNS. null = login falhou */
    static JSONObject entrar(String url, String usuario, String senha) {
        JSONObject r = entrarCompleto(url, usuario, senha);
        if (r == null) return null;
        JSONObject si = r.optJSONObject("server_info");
        return si != null ? si : new JSONObject();
    }

    // resposta completa do player_api; null se falhar, sem auth ou conta não ativa
    static JSONObject entrarCompleto(String url, String usuario, String senha) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url
                    + "/player_api.php?username=" + URLEncoder.encode(usuario, "UTF-8")
                    + "&password=" + URLEncoder.encode(senha, "UTF-8")).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", "IPTVSmartersPlayer");
            if (c.getResponseCode() != 200) return null;
            JSONObject r = new JSONObject(ler(c.getInputStream(), 512 * 1024));
            JSONObject ui = r.optJSONObject("user_info");
            if (ui == null || ui.optInt("auth", 0) != 1) return null;
            if (!"active".equalsIgnoreCase(ui.optString("status", "Active"))) return null;
            return r;
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String ler(InputStream in, int cap) throws Exception {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0 && bo.size() < cap) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** esquece os servidores salvos de outros usuários (srv_<user> ≠ user atual);
     *  srv_<user atual> é poupado */
    private static void esquecerServidores(SharedPreferences p, String usuario) {
        SharedPreferences.Editor e = p.edit();
        for (String k : p.getAll().keySet())
            if (k.startsWith("srv_") && !k.equals("srv_" + usuario)) e.remove(k);
        e.commit();
    }

    private static void concluir(SharedPreferences p, String rev) {
        p.edit().putString(K_APLICADA, rev).remove(K_TENTATIVAS).commit();
    }

    private static void colocar(SharedPreferences.Editor e, String k, String v) {
        if (v != null && v.trim().length() > 0) e.putString(k, v.trim());
    }

    static String norm(String s) {
        if (s == null) s = "";
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.toLowerCase(Locale.US);
    }

    private static boolean igual(String a, String b) {
        return a.trim().equalsIgnoreCase(b == null ? "" : b.trim());
    }

    private static boolean emTelaDeLogin(Activity a) {
        String nome = a.getClass().getName();
        for (String t : TELAS_DE_LOGIN)
            if (nome.equals(PKG + t)) return true;
        return false;
    }

    // ---- json novo acorda a checagem; rodapé mostra o aviso na dashboard ----

    private final SharedPreferences.OnSharedPreferenceChangeListener jsonNovo =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override public void onSharedPreferenceChanged(SharedPreferences p, String k) {
                    if ("json".equals(k)) synchronized (sinal) { sinal.notifyAll(); }
                }
            };
    private final Runnable atualizarRodape = new Runnable() { @Override public void run() {
        try {
            Activity a = atual.get();
            if (a == null || a.isFinishing() || !DASHBOARD.equals(a.getClass().getName())) return;
            Class<?> rodape = Class.forName("com.melnofen.Rodape");
            Method show = rodape.getDeclaredMethod("show", Activity.class);
            show.setAccessible(true);
            show.invoke(null, a);
        } catch (Throwable ignored) {}
    }};

    // ---- PENDENTE: aplica o servidor novo na dashboard e avisa no rodapé ----

    private final Runnable aplicarPendente = new Runnable() { @Override public void run() {
        try {
            Activity a = atual.get();
            if (a == null || a.isFinishing() || !DASHBOARD.equals(a.getClass().getName())) return;
            SharedPreferences p = ctx.getSharedPreferences(PAINEL, Context.MODE_PRIVATE);
            String pn = p.getString(K_PENDENTE, "");
            if (pn.length() == 0) return;
            p.edit().remove(K_PENDENTE).commit(); // consome antes de aplicar
            JSONObject o = new JSONObject(pn);
            // só aplica se o login AINDA é o da pendência
            String usuaAtual = ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE)
                    .getString("username", "");
            if (!usuaAtual.equals(o.optString("user"))) return;
            aplicar(o.optString("dns"), o.optJSONObject("server_info"), usuaAtual);
            atualizarRodape.run();
            // sincroniza as listas; se der certo, marca a atualização
            SyncFundo.iniciar(ctx, new SyncFundo.Callback() {
                @Override public void terminou(boolean ok) {
                    if (ok) AutoAtualizar.marcar(ctx);
                }
            });
        } catch (Throwable ignored) {}
    }};

    @Override public void onActivityResumed(Activity a) {
        atual = new WeakReference<>(a);
        if (DASHBOARD.equals(a.getClass().getName())) main.post(aplicarPendente);
    }
    @Override public void onActivityPaused(Activity a) {
        if (atual.get() == a) atual = new WeakReference<>(null);
    }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
