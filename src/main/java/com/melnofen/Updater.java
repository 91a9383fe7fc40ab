package com.melnofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Atualizacao forcada: mostra um dialogo sem botao voltar/cancelar ate o
 * usuario atualizar.
 *
 * Baixa o APK em segundo plano; em >=21 instala por sessao do PackageInstaller,
 * caindo no instalador nativo (ACTION_VIEW) se a sessao falhar. <21 abre
 * direto o instalador.
 *
 * Registrada em {@link #install} via ActivityLifecycleCallbacks; a checagem
 * roda a cada onResume e se repete periodicamente.
 */
public class Updater implements Application.ActivityLifecycleCallbacks {

    private static final long CHECK_EVERY_MS = 30_000;
    private static final String ACTION_STATUS = "com.melnofen.UPDATE_STATUS";
    private static final String KEY_AUTOINSTALL = "update_autoinstall";

    private static boolean receiverRegistered;

    private final Handler main = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> current;
    private AlertDialog dialog;
    private WeakReference<Activity> dialogOwner;
    private boolean downloading;

    /** Registra o verificador nos callbacks de ciclo de vida do Application. */
    public static void install(Application app) {
        try {
            app.registerActivityLifecycleCallbacks(new Updater());
        } catch (Throwable ignored) {
        }
    }

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            main.removeCallbacks(this);
            Activity a = current == null ? null : current.get();
            if (a == null || a.isFinishing()) return;
            try {
                JSONObject cfg = pendingUpdate(a);
                if (cfg != null && (dialog == null || !dialog.isShowing())) show(a, cfg);
                // permissao concedida apos "Permitir desta fonte"
                // -> instala sozinho e zera o flag.
                if (cfg != null && canInstall(a)) {
                    SharedPreferences p = a.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE);
                    long flag = p.getLong(KEY_AUTOINSTALL, 0);
                    File apk = apkFile(a, cfg.optLong("versao", 0));
                    if (flag == cfg.optLong("versao", 0) && apk.exists()
                            && okFile(a, flag).exists()) {
                        p.edit().remove(KEY_AUTOINSTALL).commit();
                        openInstaller(a, apk);
                    }
                }
            } catch (Throwable ignored) {
            }
            main.postDelayed(this, CHECK_EVERY_MS);
        }
    };

    // --- ActivityLifecycleCallbacks ---
    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
        // Garante que o dialogo pertenca SO a activity atual (evita ficar ativo em
        // outras telas).
        if (dialog != null && dialog.isShowing()) {
            WeakReference<Activity> owner = dialogOwner;
            if (owner == null || owner.get() != activity) {
                try { dialog.dismiss(); } catch (Throwable ignored) {}
            }
        }
        main.removeCallbacks(check);
        main.postDelayed(check, 1500);
    }
    @Override public void onActivityPaused(Activity activity) {
        if (current != null && current.get() == activity) main.removeCallbacks(check);
    }
    @Override public void onActivityCreated(Activity a, Bundle b) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle o) { }
    @Override public void onActivityDestroyed(Activity a) {
        if (dialog != null) {
            try {
                WeakReference<Activity> owner = dialogOwner;
                if (owner != null && owner.get() == a) dialog.dismiss();
            } catch (Throwable ignored) {}
        }
    }

    /** Retorna a config de atualizacao pendente, ou null. (painel) */
    static JSONObject pendingUpdate(Context a) {
        try {
            SharedPreferences p = a.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE);
            JSONObject cfg = new JSONObject(p.getString("json", "{}")).optJSONObject("atualizacao");
            if (cfg == null || !cfg.optBoolean("ativo", false)) return null;
            if (escolherApk(cfg) == null) return null;
            // pendente enquanto a versao instalada for MENOR que a do servidor;
            // depois de instalar (ou reabrir o app atualizado) a versao bate -> some.
            if (cfg.optLong("versao", 0) > installedVersion(a)) return cfg;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Escolhe a chave do APK a usar: no 64-bit prefere url64, depois o build
     * universal e por ultimo o url 32-bit (so se o aparelho roda 32-bit);
     * fora do 64-bit prefere url e depois o universal.
     * Retorna null se nada compativel estiver publicado.
     */
    static String escolherApk(JSONObject cfg) {
        boolean has64 = cfg.optString("url64", "").trim().length() > 0;
        boolean hasUni = cfg.optString("url_universal", "").trim().length() > 0;
        boolean has32 = cfg.optString("url", "").trim().length() > 0;
        if (is64Bit()) {
            if (has64) return "url64";
            if (hasUni) return "url_universal";
            return (has32 && suporta32()) ? "url" : null;
        }
        if (has32) return "url";
        if (hasUni) return "url_universal";
        return null;
    }

    /** O aparelho roda apps 32-bit? (descarta o build 32-bit em 64-bit puro) */
    static boolean suporta32() {
        if (Build.VERSION.SDK_INT < 21) return true;
        String[] a = Build.SUPPORTED_32_BIT_ABIS;
        return a != null && a.length > 0;
    }

    /** Roda em processo 64-bit? */
    static boolean is64Bit() {
        if (Build.VERSION.SDK_INT >= 23) return android.os.Process.is64Bit();
        return System.getProperty("os.arch", "").contains("64");
    }

    /** versionCode do APK INSTALADO de fato. Servidor > instalado => pendente.
     *  Se a leitura falhar, assume a maior versao possivel (MAX) para nunca
     *  prender o usuario em loop. */
    static long installedVersion(Context a) {
        try {
            return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return Long.MAX_VALUE;
        }
    }

    private void show(final Activity a, final JSONObject cfg) {
        String titulo = cfg.optString("titulo", "").trim();
        if (titulo.length() == 0) titulo = "Nova versão disponível";
        String msg = cfg.optString("mensagem", "").trim();
        if (msg.length() == 0) msg = "Uma nova versão do aplicativo está disponível.\nAtualize agora para continuar usando.";
        String nome = cfg.optString("nome", "").trim();
        String corpo = nome.length() > 0 ? msg + "\n\nVersão: " + nome : msg;

        // Dialogo simples, nao cancelavel; o clique do botao e tratado no
        // onShow para o dialogo nao fechar sozinho.
        final AlertDialog dlg = new AlertDialog.Builder(a)
            .setTitle(titulo)
            .setMessage(corpo)
            .setCancelable(false)
            .setPositiveButton("ATUALIZAR AGORA", null)
            .create();
        // nao fecha tocando fora, e bloqueia BACK no controle
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface d, int code, KeyEvent ev) {
                return code == KeyEvent.KEYCODE_BACK;   // bloqueia voltar do controle
            }
        });
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                Button pos = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if (pos == null) return;
                pos.setFocusable(true);
                pos.requestFocus();
                pos.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { startDownload(a, cfg); }
                });
            }
        });
        dialog = dlg;
        dialogOwner = new WeakReference<>(a);
        dlg.show();
    }

    private static File updateDir(Context a) {
        File base = Build.VERSION.SDK_INT >= 24 ? null : a.getExternalFilesDir(null);
        File dir;
        if (base == null) dir = new File(a.getCacheDir(), "priv8_update");
        else dir = new File(base, "priv8_update");
        dir.mkdirs();
        return dir;
    }

    private void startDownload(final Activity a, final JSONObject cfg) {
        if (downloading) return;
        final String slot = escolherApk(cfg);                         // "url64" | "url_universal" | "url"
        if (slot == null) return;
        final String url = cfg.optString(slot, "").trim();
        // MD5 da variante baixada (cada build tem o seu)
        final String md5 = cfg.optString(
                "url64".equals(slot) ? "md5_64" :
                "url_universal".equals(slot) ? "md5_universal" : "md5", "").trim();
        final long versao = cfg.optLong("versao", 0);
        final File dir = updateDir(a);
        final File apk = apkFile(a, versao);
        final File ok = okFile(a, versao);
        if (apk.exists() && ok.exists()) { install(a, apk, versao); return; }

        downloading = true;
        final ProgressDialog dlg = new ProgressDialog(a);
        dlg.setTitle("Atualizando");
        dlg.setMessage("Baixando a nova versão...");
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        dlg.setMax(100);
        dlg.show();

        new Thread(new Runnable() {
            @Override public void run() {
                boolean success = false;
                String err = null;
                try {
                    // Limpa arquivos anteriores, sem apagar o APK da variante
                    // atual (pode ter sido baixado de forma parcial).
                    File[] olds = dir.listFiles();
                    if (olds != null) for (File f : olds) if (!f.equals(apk)) f.delete();

                    // Retry com backoff: tolera quedas curtas de rede.
                    // Cada tentativa retoma do byte que parou (Range) via download().
                    Exception last = null;
                    for (int i = 0; i < 4; i++) {
                        try {
                            download(url, apk, dlg);
                            if (md5.length() == 32 && !md5.equalsIgnoreCase(md5Of(apk))) {
                                apk.delete();   // corrompido -> remove e refaz do zero
                                throw new Exception("arquivo corrompido (MD5 não confere)");
                            }
                            last = null;
                            break;
                        } catch (Exception ex) {
                            last = ex;
                            Log.w("PRIV8Updater", "tentativa " + (i + 1) + " falhou: " + ex);
                            Thread.sleep((i + 1) * 2000L);   // 2s, 4s, 6s, 8s apos cada falha
                        }
                    }
                    if (last != null) throw last;
                    ok.createNewFile();
                    apk.setReadable(true, false);
                    success = true;
                } catch (Throwable t) {
                    // Erro de REDE (IOException): MANTEM o parcial pra a proxima
                    // tentativa retomar via Range de onde parou. So apaga em erro
                    // de ARQUIVO/verificacao (parcial inutilizavel).
                    Log.e("PRIV8Updater", "falha no download de " + url, t);
                    err = t.toString();
                    if (!(t instanceof IOException)) apk.delete();
                }
                final boolean ok = success;
                final String fErr = err;
                main.post(new Runnable() {
                    @Override public void run() {
                        downloading = false;
                        try { dlg.dismiss(); } catch (Throwable ignore) { }
                        if (ok) install(a, apk, versao);
                        else Toast.makeText(a, "Não foi possível baixar a atualização. "
                                + "Verifique a internet e tente novamente.\n(" + fErr + ")", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Baixa com retomada (HTTP Range) e progresso. Suporta parcial: se o arquivo
     * ja existe, continua do byte seguinte (206). Segue ate 6 redirects. Erros
     * propagam pra startDownload tentar de novo.
     */
    private void download(String address, File out, final ProgressDialog dlg) throws Exception {
        final long base = out.exists() ? out.length() : 0;
        long have = base;
        HttpURLConnection c = null;
        int code = 0;
        String url = address;
        for (int redirect = 0; redirect < 6; redirect++) {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "PRIV8CAST-Updater");
            // identity: pede o binario sem gzip/deflate -> Content-Length bate
            // com os bytes gravados (integridade/MD5).
            c.setRequestProperty("Accept-Encoding", "identity");
            if (have > 0)
                c.setRequestProperty("Range", "bytes=" + have + "-");
            code = c.getResponseCode();
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                // Location pode ser relativo
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            // 416: a Range pedida comeca no tamanho local -> o arquivo ja esta completo.
            if (code == 416 && have > 0) { c.disconnect(); return; }
            if (code != 200 && code != 206) { c.disconnect(); throw new Exception("HTTP " + code); }
            break;
        }
        if (code != 200 && code != 206) throw new IOException("too many redirects");
        // So continua o parcial se o servidor respondeu 206; senao recomeca do zero (trunca)
        final boolean append = code == 206 && have > 0;
        if (!append) have = 0;
        long remaining = c.getContentLength();
        final long total = remaining > 0 ? have + remaining : -1;

        final InputStream in = c.getInputStream();
        final OutputStream os = new FileOutputStream(out, append);
        try {
            byte[] buf = new byte[65536];
            int n;
            int last = -1;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
                have += n;
                if (total > 0) {
                    final long pct = (have * 100) / total;
                    if ((int) pct != last) {
                        last = (int) pct;
                        final int pcta = last;
                        main.post(new Runnable() {
                            @Override public void run() {
                                dlg.setIndeterminate(false);
                                dlg.setProgress(pcta);
                            }
                        });
                    }
                }
            }
        } finally {
            os.close();
            in.close();
            c.disconnect();
        }
        if (total > 0 && out.length() != total)
            throw new Exception("download incompleto");
        if (out.length() < 100 * 1024L) throw new Exception("arquivo inválido");
    }

    /** MD5 (hex minusculo) do arquivo. */
    static String md5Of(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        } finally { in.close(); }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** Pode instalar pacotes? (Android 8+ exige "Fontes desconhecidas" por app) */
    private static boolean canInstall(Context a) {
        return Build.VERSION.SDK_INT < 26 || a.getPackageManager().canRequestPackageInstalls();
    }

    /** Arquivos de uma versao baixada (cada versao tem o proprio apk+ok). */
    static File apkFile(Context a, long versao) { return new File(updateDir(a), "priv8cast_" + versao + ".apk"); }
    static File okFile(Context a, long versao)  { return new File(updateDir(a), "priv8cast_" + versao + ".ok"); }

    private void install(final Activity a, final File apk, final long versao) {
        // Sem permissao para instalar apps desconhecidos: guarda a versao e abre
        // a tela de permissao. A instalacao automatica acontece na checagem
        // periodica depois que a permissao for concedida.
        if (!canInstall(a)) {
            SharedPreferences p = a.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE);
            p.edit().putLong(KEY_AUTOINSTALL, versao).commit();
            Toast.makeText(a, "Ative \"Permitir desta fonte\" e volte para concluir a atualização.", Toast.LENGTH_LONG).show();
            try {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Throwable t) {
                a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }
            return;
        }
        openInstaller(a, apk);   // permissao ja concedida -> instala
    }

    /**
     * URI do APK via FileProvider, obtido por REFLECAO (sem linkar contra
     * androidx.core.content.FileProvider). Lanca excecao se nao achar o metodo.
     */
    private static Uri fileProviderUri(Context a, File apk) throws Exception {
        Class<?> fpCls = Class.forName("androidx.core.content.FileProvider");
        String authority = a.getPackageName() + ".fileprovider";
        // Prefere getUriForFile; senao usa outro metodo estatico com a mesma assinatura.
        Method preferida = null;
        for (Method m : fpCls.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == Uri.class
                    && p.length == 3 && p[0] == Context.class && p[1] == String.class && p[2] == File.class) {
                if (m.getName().equals("getUriForFile")) { preferida = m; break; }
                preferida = m;
            }
        }
        if (preferida == null) throw new Exception("FileProvider sem getUriForFile");
        preferida.setAccessible(true);
        return (Uri) preferida.invoke(null, a, authority, apk);
    }

    /** Instala por sessao em Android 5+; demais usam o dialogo nativo. */
    private void openInstaller(final Activity a, final File apk) {
        if (Build.VERSION.SDK_INT >= 21) {
            final Context app = a.getApplicationContext();   // nao segura a Activity
            // Comita a sessao em background (fsync pode levar segundos); depois
            // volta ao main so se a sessao falhar -> cai no dialogo nativo.
            new Thread(new Runnable() {
                @Override public void run() {
                    try { sessionInstall(app, apk); }
                    catch (Throwable t) {
                        Log.e("PRIV8Updater", "falha na sessão de instalação", t);
                        main.post(new Runnable() {
                            @Override public void run() { viewIntentInstall(a, apk); }
                        });
                    }
                }
            }).start();
        } else {
            viewIntentInstall(a, apk);
        }
    }

    /** Instalacao por PackageInstaller.Session (Android 5+). */
    private static void sessionInstall(Context a, File apk) throws Exception {
        PackageInstaller pi = a.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(a.getPackageName());
        int id = pi.createSession(params);
        PackageInstaller.Session session = pi.openSession(id);
        try {
            OutputStream os = session.openWrite("base.apk", 0, apk.length());
            InputStream in = new FileInputStream(apk);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                session.fsync(os);
            } finally {
                in.close();
                os.close();
            }
            synchronized (Updater.class) {
                if (!receiverRegistered) {
                    BroadcastReceiver r = new BroadcastReceiver() {
                        @Override public void onReceive(Context ctx, Intent i) {
                            int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
                            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                                Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                                if (confirm != null) { confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(confirm); }
                            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                                String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                                Log.e("PRIV8Updater", "instalação falhou: " + status + " " + msg);
                                if (status != PackageInstaller.STATUS_FAILURE_ABORTED)
                                    Toast.makeText(ctx, "Falha ao instalar a atualização ("
                                            + status + "): " + msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    if (Build.VERSION.SDK_INT >= 33) a.registerReceiver(r, new IntentFilter(ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
                    else a.registerReceiver(r, new IntentFilter(ACTION_STATUS));
                    receiverRegistered = true;
                }
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            Intent svc = new Intent(ACTION_STATUS).setPackage(a.getPackageName());
            session.commit(PendingIntent.getBroadcast(a, id, svc, flags).getIntentSender());
        } catch (Exception e) {
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    /** Fallback (Android 4.x / falha da sessao): dialogo nativo de instalacao. */
    private void viewIntentInstall(Activity a, File apk) {
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = fileProviderUri(a, apk);
            } else {
                uri = Uri.fromFile(apk);
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(i);
        } catch (Throwable t) {
            Log.e("PRIV8Updater", "falha ao abrir instalador", t);
            Toast.makeText(a, "Não foi possível abrir o instalador: " + t, Toast.LENGTH_LONG).show();
        }
    }
}
