package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Após o login, vigia por até 20 s se a tabela 'iptv_live_streams' do banco
 * iptv_live_streams_tv.db ganhou algum item. Se não ganhou, conclui que a lista
 * empacou e pede ao DnsFailover outra rota. Não faz nada no sucesso.
 */
public class DnsCarga implements Application.ActivityLifecycleCallbacks {

    private static final String DASHBOARD =
            "com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity";
    /**
     * 20 s read every 2 s: about 10 reads of the database, plus one last look.
     */
    private static final long LIMITE_MS = 20_000L; // janela de espera
    private static final long PASSO_MS  = 2_000L;
    private static final String BANCO = "iptv_live_streams_tv.db";
    /**
     * Static, so the watch runs once per process even if the dashboard resumes again.
     */
    private static final AtomicBoolean feito = new AtomicBoolean(false);

    private DnsCarga() {}

    /** Registra o vigia. */
    public static void install(Application app) {
        try { app.registerActivityLifecycleCallbacks(new DnsCarga()); }
        catch (Throwable ignorado) {}
    }

    @Override public void onActivityResumed(Activity activity) {
        // So no dashboard aberto logo apos o login
        if (!DASHBOARD.equals(activity.getClass().getName())) return;
        // The "from_login" extra must be exactly the string "true".
        if (!"true".equals(extra(activity, "from_login"))) return;
        if (LoginM3u.ativo(activity)) return;
        // Set after the other filters, so a skipped resume does not use up the single run.
        if (!feito.compareAndSet(false, true)) return;               // uma vez por processo

        final Context ctx = activity.getApplicationContext();
        Thread t = new Thread(new Runnable() {
            public void run() { vigiar(ctx); }
        }, "priv8-carga");
        t.setDaemon(true);
        t.start();
    }

    private void vigiar(Context ctx) {
        long limite = System.currentTimeMillis() + LIMITE_MS;
        while (System.currentTimeMillis() < limite) {
            if (temLista(ctx)) return;          // carregou: nao ha o que fazer
            // An interrupt ends the watch without changing the route.
            try { Thread.sleep(PASSO_MS); } catch (Throwable ignorado) { return; }
        }
        if (temLista(ctx)) return;              // ultima olhada antes do veredito
        try {
            log("carga pós-login passou de 20 s sem a lista: trocando de rota");
            // Called only when the list never showed up in the whole window.
            DnsFailover.trocarPorListaLenta(ctx);
        } catch (Throwable ignorado) { /* DNS intacto, paciencia */ }
    }

    /** true se o banco existe e a tabela iptv_live_streams tem ao menos um item. */
    private static boolean temLista(Context ctx) {
        SQLiteDatabase db = null;
        try {
            File f = ctx.getDatabasePath(BANCO);
            if (f == null || !f.exists()) return false;
            // Opened read-only, so the check never creates or changes the database.
            db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = db.rawQuery("select count(*) from iptv_live_streams", null);
            long n = 0;
            if (c != null) { try { if (c.moveToFirst()) n = c.getLong(0); } finally { c.close(); } }
            return n > 0;
        } catch (Throwable ignorado) {
            return false;                        // banco/tabela ainda nao existe => nada gravado
        } finally {
            if (db != null) { try { db.close(); } catch (Throwable t) {} }
        }
    }

    private static String extra(Activity a, String chave) {
        try { return a.getIntent().getStringExtra(chave); } catch (Throwable t) { return null; }
    }

    private static void log(String msg) { try { Log.i("PRIV8DNS", msg); } catch (Throwable t) {} }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
