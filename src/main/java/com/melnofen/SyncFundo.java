/*
 * Refreshes the app's live, movie and series lists in the background. A daemon worker reads the
 * stored login, starts one download thread per API action, parses each downloaded JSON file with
 * Gson through reflection, and passes the items to the app's database helper class. That helper is
 * given a context that sends its database to a scratch file. Once all six lists are written, the
 * worker checks that no non-empty local list would be replaced by an empty one. It then attaches
 * the scratch database to the live one and, in one transaction, replaces each user's rows and
 * marks their import status.
 */
package com.melnofen;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Atualização das listas com o app em segundo plano, sem depender da tela: baixa no
 * mesmo formato JSON que o app usa, em threads de prioridade mínima, grava num arquivo
 * de banco temporário (sem tocar no banco do app) pelas próprias classes do app, promove
 * os dados para o banco do app em transação, por user_id_referred, e avisa pelo Callback.
 * <p>Transacional: lista vazia ou falha de rede deixam a lista atual intocada.</p>
 */
public class SyncFundo {

    /** Avisado com o resultado, na thread da worker (nunca na da interface). */
    public interface Callback {
        /**
         * Receives true only when executar returned true, meaning the promotion ran. It receives
         * false for a missing login, the empty-list guard, or any thrown error.
         */
        void terminou(boolean atualizou);
    }

    /** Banco das listas do app, aberto pelo handler. */
    private static final String BANCO = "iptv_live_streams_tv.db";
    /** Arquivo temporário onde a baixa grava, sem tocar no banco de uso. */
    private static final String BANCO_NOVO = "priv8_listas_novas.db";

    /**
     * These class names are resolved at run time through this class's loader and used only by
     * reflection.
     */
    private static final String HANDLER = "c.h.a.i.q.f";
    private static final String GSON = "c.f.d.e";
    /**
     * Prefix joined to each model name that gravar receives, to form the class loaded for Gson.
     */
    private static final String MODELOS =
            "com.cynorix.iptvsmarterstvbox.model.callback.";

    /** Actions da API, uma por lista baixada. */
    private static final String[] ACOES = {
            "get_live_categories", "get_live_streams",
            "get_vod_categories", "get_vod_streams",
            "get_series_categories", "get_series",
    };
    /** Tabelas promovidas do banco novo para o atual. */
    private static final String[] TABELAS = {
            "iptv_live_category", "iptv_movie_category", "series_category_v2",
            "iptv_live_streams", "series_streams_v2",
    };

    /**
     * Set by iniciar and cleared in the worker's finally block, so a thrown error still frees the
     * slot for the next run.
     */
    private static final AtomicBoolean rodando = new AtomicBoolean();
    /** Diagnóstico de campo. */
    static volatile String ultimoResultado = "";

    static boolean rodando() {
        return rodando.get();
    }

    /**
     * Dispara a atualização em background. Retorna false se já houver uma em curso.
     * <p>A worker e as threads de baixa rodam com prioridade mínima.</p>
     */
    public static boolean iniciar(final Context contexto, final Callback aoTerminar) {
        // The atomic compare-and-set lets only one of two simultaneous callers start a worker; the
        // other gets false.
        if (!rodando.compareAndSet(false, true)) return false;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean atualizou = false;
                try {
                    // The application context is used for preferences and as the base of the
                    // redirecting wrapper.
                    atualizou = executar(contexto.getApplicationContext());
                } catch (Throwable t) {
                    // Catching Throwable records Errors too, and atualizou stays false.
                    ultimoResultado = "erro: " + t;
                } finally {
                    // The flag is cleared before the callback runs, so the callback itself may
                    // start a new run.
                    rodando.set(false);
                    Log.i("priv8", "listas em segundo plano: " + ultimoResultado);
                    if (aoTerminar != null) {
                        try {
                            // An exception from the callback is swallowed so it cannot escape the
                            // worker thread.
                            aoTerminar.terminou(atualizou);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }, "priv8-listas");
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    /**
     * Returns true only after the promotion transaction. Returns false for a missing login or an
     * empty-list guard. Network, parsing or database errors are thrown before the live database is
     * changed.
     */
    static boolean executar(Context ctx) throws Exception {
        long t0 = System.currentTimeMillis();
        SharedPreferences prefs = ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        String user = prefs.getString("username", "");
        String pass = prefs.getString("password", "");
        String servidor = InicioDns.norm(ctx
                .getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE)
                .getString("serverUrlMAG", ""));
        // If any of the three values is empty, no request is made and the result is recorded as
        // "sem login".
        if (user.length() == 0 || pass.length() == 0 || servidor.length() == 0) {
            ultimoResultado = "sem login";
            return false;
        }

        ClassLoader cl = SyncFundo.class.getClassLoader();
        Class<?> classeHandler = cl.loadClass(HANDLER);
        // Gson is built with its no-argument constructor; the same instance and fromJson method
        // serve all six lists.
        Object gson = cl.loadClass(GSON).getConstructor().newInstance();
        Method fromJson = acharFromJson(gson.getClass());

        // The wrapper maps BANCO to BANCO_NOVO, so the helper built on it writes only into the
        // scratch file.
        Context apontado = new Redirecionado(ctx);
        // Deleting the scratch file first means the helper starts from an empty database.
        ctx.deleteDatabase(BANCO_NOVO); // resto de uma tentativa anterior
        Pedido[] pedidos = new Pedido[ACOES.length];
        // All six downloads start at once. gravar below consumes them in order, and each leitor
        // blocks only until its own download ends. Writing one list therefore overlaps with the
        // remaining downloads.
        for (int i = 0; i < ACOES.length; i++) {
            pedidos[i] = Pedido.iniciar(ctx, servidor, user, pass, ACOES[i]);
        }

        int[] contagens = new int[ACOES.length];
        // Built on the redirecting context, so every write through this helper lands in
        // BANCO_NOVO.
        Object handler = classeHandler.getConstructor(Context.class).newInstance(apontado);
        try {
            // Each call pairs a helper method name and its declared list type with an action
            // index. Indexes must match ACOES, because contagens[1], [3] and [5] feed the guard
            // below. If one leitor throws, the later lists are not read.
            contagens[0] = gravar(handler, "s", List.class, // get_live_categories
                    pedidos[0].leitor(), "LiveStreamCategoriesCallback", gson, fromJson);
            contagens[1] = gravar(handler, "i", List.class, // get_live_streams
                    pedidos[1].leitor(), "LiveStreamsCallback", gson, fromJson);
            contagens[2] = gravar(handler, "v", List.class, // get_vod_categories
                    pedidos[2].leitor(), "VodCategoriesCallback", gson, fromJson);
            contagens[3] = gravar(handler, "m", List.class, // get_vod_streams
                    pedidos[3].leitor(), "VodStreamsCallback", gson, fromJson);
            contagens[4] = gravar(handler, "y", ArrayList.class, // get_series_categories
                    pedidos[4].leitor(), "GetSeriesStreamCategoriesCallback", gson, fromJson);
            contagens[5] = gravar(handler, "n", ArrayList.class, // get_series
                    pedidos[5].leitor(), "GetSeriesStreamCallback", gson, fromJson);
        } finally {
            ((SQLiteOpenHelper) handler).close();
            // Discarding every request deletes temp files of unread downloads. For ones already
            // read, the file was removed when its reader closed.
            for (Pedido pedido : pedidos) pedido.descartar();
        }
        long t1 = System.currentTimeMillis();

        // Guarda: lista vazia no servidor, com dados locais, não substitui a atual.
        File banco = ctx.getDatabasePath(BANCO_NOVO);
        // A second helper instance, on the real context, opens the app's own database for the
        // guard and the promotion.
        SQLiteOpenHelper atual = (SQLiteOpenHelper) classeHandler
                .getConstructor(Context.class).newInstance(ctx);
        SQLiteDatabase db = atual.getWritableDatabase();
        try {
            // Only the stream lists are guarded, not the categories. Example: the server sends 0
            // live streams while 120 local rows have a live stream_type. The run then returns
            // false, the finally block deletes the scratch file, and the live lists stay as they
            // were.
            if ((contagens[1] == 0 && contar(db, "SELECT count(*) FROM iptv_live_streams"
                    + " WHERE stream_type LIKE '%live%'") > 0)
                    || (contagens[3] == 0 && contar(db, "SELECT count(*) FROM iptv_live_streams"
                    + " WHERE stream_type LIKE '%movie%'") > 0)
                    || (contagens[5] == 0 && contar(db, "SELECT count(*) FROM series_streams_v2") > 0)) {
                ultimoResultado = "lista vazia no servidor: mantida a atual "
                        + Arrays.toString(contagens);
                return false;
            }

            // Promoção: apenas por user_id_referred, preservando as linhas dos demais usuários.
            db.execSQL("ATTACH DATABASE ? AS novo", new Object[]{banco.getPath()});
            try {
                db.beginTransaction();
                try {
                    // For each table, rows are deleted for every user id present in the new data,
                    // then all new rows are inserted. Users absent from the new data keep their
                    // rows. An empty new table deletes nothing.
                    for (String tabela : TABELAS) {
                        // The column list comes from the live table's schema, so the scratch table
                        // must have those same columns.
                        String colunas = colunas(db, tabela);
                        db.execSQL("DELETE FROM main." + tabela
                                + " WHERE user_id_referred IN (SELECT DISTINCT user_id_referred FROM novo." + tabela + ")");
                        db.execSQL("INSERT INTO main." + tabela
                                + " (" + colunas + ") SELECT " + colunas + " FROM novo." + tabela);
                    }
                    // Renovação bem-sucedida: atualiza o status de cada usuário existente e cria o registro ausente.
                    String nowEpoch = String.valueOf(System.currentTimeMillis());
                    // The date column gets a "dd/MM/yyyy HH" string, and time gets the epoch
                    // milliseconds from the line above.
                    String today = new SimpleDateFormat("dd/MM/yyyy HH", Locale.US).format(new Date());
                    // Existing status rows are updated only for users found in the new
                    // iptv_live_streams table.
                    db.execSQL("UPDATE main.iptv_import_status SET date = ?, time = ?, status = '1' "
                                    + "WHERE type IN ('live','movies','series') AND user_id_referred IN ("
                                    + "SELECT DISTINCT user_id_referred FROM novo.iptv_live_streams)",
                            new Object[]{today, nowEpoch});
                    String[] types = {"live", "movies", "series"};
                    // For each of the three types, a status row is inserted only where that user
                    // and type have none. Together with the update, this leaves one fresh row per
                    // pair.
                    for (String type : types) {
                        db.execSQL("INSERT INTO main.iptv_import_status (type, status, date, time, user_id_referred, app_type, source_ref_id) "
                                        + "SELECT ?, '1', ?, ?, u.user_id_referred, 'api', '' "
                                        + "FROM (SELECT DISTINCT user_id_referred FROM novo.iptv_live_streams) u "
                                        + "WHERE NOT EXISTS (SELECT 1 FROM main.iptv_import_status s "
                                        + "WHERE s.type = ? AND s.user_id_referred = u.user_id_referred)",
                                new Object[]{type, today, nowEpoch, type});
                    }
                    // Without this call, endTransaction rolls back everything, including the
                    // deletes.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                // Detaching in a finally block keeps the scratch file from staying attached to the
                // live connection when the promotion fails.
                db.execSQL("DETACH DATABASE novo");
            }
        } finally {
            atual.close();
            // The scratch file is removed on every path through the guard and the promotion,
            // including the early return.
            ctx.deleteDatabase(BANCO_NOVO);
        }
        long t2 = System.currentTimeMillis();
        // The first time span covers downloads and scratch writes; the second covers the guard and
        // the promotion.
        ultimoResultado = "ok " + Arrays.toString(contagens)
                + " baixou+gravou " + (t1 - t0) + " ms, troca " + (t2 - t1) + " ms";
        return true;
    }

    /**
     * Lista → handler: desserializa a lista do leitor e grava pelo método do handler.
     * Devolve a quantidade de itens.
     */
    private static int gravar(Object handler, String metodo, Class<?> tipoLista,
                              Reader reader, String nomeModelo,
                              Object gson, Method fromJson) throws Exception {
        // Closing the reader in the finally block also deletes its downloaded file, even when
        // parsing fails.
        long t0 = System.currentTimeMillis();
        Object array;
        try {
            // Asking Gson for an array of the model class yields a typed array; a null result
            // counts as zero items.
            Class<?> classeModelo = SyncFundo.class.getClassLoader().loadClass(MODELOS + nomeModelo);
            // fromJson(reader, Modelo[].class)
            array = fromJson.invoke(gson, reader,
                    Array.newInstance(classeModelo, 0).getClass());
        } finally {
            reader.close();
        }
        long t1 = System.currentTimeMillis();
        int qtd = array == null ? 0 : Array.getLength(array);
        List<Object> lista = new ArrayList<Object>(qtd);
        for (int i = 0; i < qtd; i++) lista.add(Array.get(array, i));
        // An empty list never reaches the helper. Its scratch table then holds no rows for that
        // list, which the guard in executar detects for the stream lists.
        if (qtd > 0) {
            // getMethod needs the exact declared parameter type, which is why callers pass List or
            // ArrayList per method.
            handler.getClass().getMethod(metodo, tipoLista).invoke(handler, lista);
        }
        Log.i("priv8", "listas: " + nomeModelo + " " + qtd + " itens, baixou+leu "
                + (t1 - t0) + " ms, gravou " + (System.currentTimeMillis() - t1) + " ms");
        return qtd;
    }

    /** Gson.fromJson(Reader, Type). */
    private static Method acharFromJson(Class<?> classeGson) throws Exception {
        // Returns the first public method whose parameters are exactly Reader and Type. Overloads
        // taking subclasses do not match.
        for (Method m : classeGson.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 2 && p[0] == Reader.class && p[1] == Type.class) return m;
        }
        throw new Exception("Gson.fromJson(Reader, Type) não encontrado");
    }

    private static String colunas(SQLiteDatabase db, String tabela) {
        StringBuilder sb = new StringBuilder();
        Cursor c = db.rawQuery("PRAGMA main.table_info(" + tabela + ")", null);
        try {
            while (c.moveToNext()) {
                if (c.getInt(5) > 0) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append('"').append(c.getString(1)).append('"');
            }
        } finally { c.close(); }
        return sb.toString();
    }

    /**
     * Returns the first column of the first row, or 0 when the query returns no row.
     */
    private static long contar(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try { return c.moveToFirst() ? c.getLong(0) : 0L; }
        finally { c.close(); }
    }

    /** Uma action, baixada em thread própria para o leitor estar pronto quando o handler for. */
    static final class Pedido {
        private final String acao;
        /**
         * Counted down exactly once per download, whatever its outcome, so leitor never waits
         * forever on a finished thread.
         */
        private final CountDownLatch pronto = new CountDownLatch(1);
        private volatile Exception erro;
        private volatile boolean descartado;
        private File arq;

        private Pedido(String acao) {
            this.acao = acao;
        }

        static Pedido iniciar(final Context ctx, final String servidor,
                              final String user, final String pass, String acao) {
            final Pedido p = new Pedido(acao);
            Thread leitura = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        p.baixar(ctx, servidor, user, pass);
                    } catch (Throwable t) {
                        // Errors are wrapped so leitor can rethrow everything as an Exception.
                        p.erro = (t instanceof Exception) ? (Exception) t : new Exception(t);
                    } finally {
                        p.pronto.countDown();
                        // If descartar ran before the download ended, this thread deletes its own
                        // file. descartar covers the opposite order.
                        if (p.descartado && p.arq != null) p.arq.delete();
                    }
                }
            }, "priv8-baixa-" + acao);
            leitura.setPriority(Thread.MIN_PRIORITY);
            leitura.setDaemon(true);
            leitura.start();
            return p;
        }

        /** Baixa a action para um arquivo temporário no cache. */
        private void baixar(Context ctx, String servidor, String user, String pass) throws Exception {
            // Username and password are URL-encoded; the action is appended as-is.
            URL url = new URL(servidor + "/player_api.php?username="
                    + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(pass, "UTF-8")
                    + "&action=" + acao);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                // 15 s to connect and 60 s per blocking read, so a stalled server fails the run
                // instead of blocking the worker indefinitely.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("User-Agent", "IPTVSmartersPlayer");
                int resposta = conn.getResponseCode();
                // A non-200 reply is stored as erro and rethrown by leitor in the worker, aborting
                // the run.
                if (resposta != 200) {
                    throw new Exception("HTTP " + resposta + " em " + acao);
                }
                // The file is created only after a 200 reply, so arq stays null when the request
                // fails.
                arq = File.createTempFile("lista_", ".json", ctx.getCacheDir());
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(arq);
                try {
                    byte[] buf = new byte[65536];
                    // Copies in 64 KiB chunks until the stream ends.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        }

        /** Aguarda a baixa e entrega o leitor. A fonte é apagada no close(). */
        Reader leitor() throws Exception {
            // Blocks with no timeout of its own; the connection timeouts bound the wait.
            pronto.await();
            if (erro != null) throw erro;
            final File f = arq;
            return new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), "UTF-8"), 65536) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        // The file is deleted even if closing the stream throws.
                        f.delete();
                    }
                }
            };
        }

        /** Marca o pedido como descartado e apaga o arquivo se a baixa já terminou. */
        void descartar() {
            // The flag is set first so a download that ends later deletes its own file in its
            // finally block.
            descartado = true;
            if (pronto.getCount() == 0 && arq != null) arq.delete();
        }
    }

    /** Contexto do handler: troca o banco das listas do app pelo banco temporário. */
    static final class Redirecionado extends ContextWrapper {
        Redirecionado(Context base) {
            super(base);
        }

        /**
         * Only BANCO is redirected; every other database name passes through unchanged.
         */
        private static String troca(String nome) {
            return BANCO.equals(nome) ? BANCO_NOVO : nome;
        }

        @Override
        public File getDatabasePath(String nome) {
            return super.getDatabasePath(troca(nome));
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String nome, int modo,
                                                   SQLiteDatabase.CursorFactory fabrica) {
            return super.openOrCreateDatabase(troca(nome), modo, fabrica);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String nome, int modo,
                                                   SQLiteDatabase.CursorFactory fabrica,
                                                   DatabaseErrorHandler erro) {
            return super.openOrCreateDatabase(troca(nome), modo, fabrica, erro);
        }

        @Override
        public boolean deleteDatabase(String nome) {
            return super.deleteDatabase(troca(nome));
        }

        /** Mantém o redirecionamento quando o handler pede o contexto da aplicação. */
        @Override
        public Context getApplicationContext() {
            return this;
        }
    }
}
