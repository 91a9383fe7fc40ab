package com.melnofen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

final class TgCapas {

    /**
     * The crop takes this fraction of the height, raised to 7% of the width when that is larger
     * and capped at 20% of the height.
     */
    private static final float CORTE_MARCA = 0.09f;

    /**
     * The limit is in bytes, not entries, because sizeOf counts rowBytes times height. A 300x450
     * RGB_565 bitmap costs 600*450 = 270000 bytes. The limit is the smaller of 24 MiB and one
     * eighth of the heap.
     */
    private static final LruCache<String, Bitmap> MEM =
            new LruCache<String, Bitmap>((int) Math.min(24L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8)) {
                @Override protected int sizeOf(String chave, Bitmap b) { return b.getRowBytes() * b.getHeight(); }
            };
    /**
     * Runs the ImageView loads started by carregarEm. Downloads started there run on these threads
     * too, while baixarTodas uses DOWNLOADS.
     */
    private static final ExecutorService FILA = Executors.newFixedThreadPool(3);
    /**
     * Bitmaps are decoded off the main thread but must be set on the ImageView through this
     * main-looper handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Only chat ids in this set pass pronto, so downloads for any other chat are skipped.
     */
    static final Set<Long> CANAIS_PRONTOS =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Map<String, File> ENQUADRADAS = new ConcurrentHashMap<>();
    private static final Map<String, File> SEM_MARCA = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> DESFOCADAS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> CORTADAS = new ConcurrentHashMap<>();

    /**
     * All three conditions must hold before any download request is sent for a chat.
     */
    private static boolean pronto(Tg tg, long canal) {
        return tg != null && tg.pronto() && CANAIS_PRONTOS.contains(canal);
    }
    /**
     * Caches miniEscura results by thumbnail path, so each file's darkness is decided once per
     * process.
     */
    private static final Map<String, Boolean> ESCURAS = new ConcurrentHashMap<>();

    /**
     * Loads the cover framed to 2:3 when it is wide (emPe true).
     */
    static void mostrar(Context c, Tg tg, TgFilmes.Filme f, final ImageView img, final int larg) {
        carregarEm(c, tg, f, img, larg, false, true);
    }

    /**
     * Same as mostrar but without framing. The "orig:" key prefix keeps its bitmap apart in MEM
     * from the framed one.
     */
    static void mostrarOriginal(Context c, Tg tg, TgFilmes.Filme f, final ImageView img, final int larg) {
        carregarEm(c, tg, f, img, larg, false, false);
    }

    static void mostrarEpisodio(Context c, Tg tg, TgFilmes.Filme f, final ImageView img, final int larg) {
        // Works on a copy so that forcing ehSerie does not change the caller's entry. The copy
        // then loads like mostrar, with ehSerie true in the cache key and in the TgTmdb lookups.
        TgFilmes.Filme copia = new TgFilmes.Filme();
        copia.chat = f.chat; copia.msg = f.msg; copia.capaChat = f.capaChat;
        copia.capaMsg = f.capaMsg; copia.capaUid = f.capaUid; copia.capaLarg = f.capaLarg;
        copia.marca = f.marca; copia.titulo = f.titulo; copia.ehSerie = true;
        carregarEm(c, tg, copia, img, larg, false, true);
    }

    private static void carregarEm(final Context c, final Tg tg, final TgFilmes.Filme f,
                                   final ImageView img, final int larg, final boolean episodio, final boolean emPe) {
        // Example: chat 5, msg 7, capaMsg 9, capaUid "u", titulo "X", ehSerie false, emPe true
        // gives "5:7:9:u:X:false".
        final String chave = (episodio ? "ep:" : (emPe ? "" : "orig:")) + f.chat + ":" + f.msg
                + ":" + f.capaMsg + ":" + f.capaUid + ":" + f.titulo + ":" + f.ehSerie;
        // The tag marks the request the view currently shows. If the view is rebound to another
        // entry, older tasks see a different tag and drop their result.
        img.setTag(chave);
        Bitmap cache = MEM.get(chave);
        if (cache != null) { img.setImageBitmap(cache); return; }

        // Clears any image left from an earlier entry while this one loads.
        img.setImageBitmap(null);
        FILA.execute(new Runnable() {
            @Override public void run() {
                // Skips the decode and any download when the view was rebound before the task
                // started.
                if (!chave.equals(img.getTag())) return;
                Bitmap b = episodio ? miniatura(c, tg, f, larg) : carregar(c, tg, f, larg, emPe);
                if (b == null && episodio) b = carregar(c, tg, f, larg, true);
                // This placeholder is not put in MEM, so a later call tries again, for example
                // once the chat is ready. A placeholder returned by carregar itself is cached like
                // any other bitmap.
                if (b == null) b = cartaz(f.titulo, larg);
                else MEM.put(chave, b);
                final Bitmap bm = b;
                MAIN.post(new Runnable() { @Override public void run() {
                    // Checked again on the main thread because the view may have been rebound
                    // while the task ran.
                    if (chave.equals(img.getTag())) img.setImageBitmap(bm);
                }});
            }
        });
    }

    static String enderecoEpisodio(Context c, Tg tg, TgFilmes.Filme ep, boolean baixar) {
        // Uses the same mini_<chat>_<msg> file as miniatura and noDisco, so a thumbnail fetched
        // once serves all three.
        File d = disco(c, "mini_" + ep.chat + "_" + ep.msg);
        try {
            // Downloads only when the file is still empty, baixar was requested and the chat is
            // ready. Failures are logged and handled like a missing file.
            if (d.length() == 0 && baixar && pronto(tg, ep.chat)) copiar(arquivoTelegram(tg, ep.chat, ep.msg, false, 320), d);
        } catch (Throwable t) { Log.i("priv8tg", "miniatura " + ep.titulo + ": " + t); }
        if (d.length() == 0) return null;
        // The decode at target width 160 is only used for the darkness test. The caller gets the
        // file path, not the bitmap.
        Bitmap b = decodificar(d.getPath(), 160);
        return (b != null && !escura(b)) ? "file://" + d.getPath() : null;
    }

    /**
     * Returns null only when nothing is on disk and the chat is not ready. Otherwise it returns
     * the decoded source or a placeholder. The download runs synchronously on the calling worker
     * thread.
     */
    private static Bitmap carregar(Context c, Tg tg, TgFilmes.Filme f, int larg, boolean emPe) {
        String fonte = noDisco(c, f, emPe);
        if (fonte == null) {
            if (!pronto(tg, f.chat)) return null;
            baixar(c, tg, f);
            fonte = noDisco(c, f, emPe);
        }
        Bitmap b = fonte != null ? decodificar(fonte, larg) : null;
        return b != null ? b : cartaz(f.titulo, larg);
    }

    /**
     * Returns null when the thumbnail is missing, cannot be decoded or is mostly dark, which lets
     * carregarEm fall back to the cover.
     */
    private static Bitmap miniatura(Context c, Tg tg, TgFilmes.Filme f, int larg) {
        File d = disco(c, "mini_" + f.chat + "_" + f.msg);
        try {
            if (d.length() == 0 && pronto(tg, f.chat)) copiar(arquivoTelegram(tg, f.chat, f.msg, false, larg), d);
        } catch (Throwable t) { Log.i("priv8tg", "miniatura " + f.titulo + ": " + t); }
        Bitmap b = d.length() > 0 ? decodificar(d.getPath(), larg) : null;
        return (b != null && !escura(b)) ? b : null;
    }

    private static File arquivoCapa(Context c, TgFilmes.Filme f) {
        // Characters outside A-Za-z0-9_- are removed from capaUid, so "a/b.c" gives the suffix
        // "_abc". capaUid must not be null, since isEmpty is called on it.
        return disco(c, "capa_" + f.capaChat + "_" + f.capaMsg
                + (!f.capaUid.isEmpty() ? "_" + f.capaUid.replaceAll("[^A-Za-z0-9_-]", "") : ""));
    }
    /**
     * Only standalone films fall back to the video thumbnail. Series and episodes return null from
     * noDisco instead.
     */
    private static boolean podeMini(TgFilmes.Filme f) { return !f.ehSerie && !f.ehEpisodio(); }
    static String noDisco(Context c, TgFilmes.Filme f) { return noDisco(c, f, true); }

    /**
     * Order of preference: the cover when TgTmdb.precisa is false, then TgTmdb.poster, then the
     * cover anyway, then a thumbnail that is not dark. Only files already on disk are used, and
     * nothing is downloaded here.
     */
    static String noDisco(Context c, TgFilmes.Filme f, boolean comEnquadro) {
        File capa = f.capaMsg != 0 ? arquivoCapa(c, f) : null;
        boolean temCapa = capa != null && capa.length() > 0;
        // The crop happens before any framing, so a framed cover is built from the cropped file.
        if (temCapa && f.marca) capa = semMarca(capa);
        if (temCapa && !TgTmdb.precisa(c, f)) {
            return (comEnquadro ? enquadrar(capa) : capa).getPath();
        }
        String poster = TgTmdb.poster(c, f.ehSerie, f.titulo);
        if (poster != null) return poster;
        if (temCapa) return (comEnquadro ? enquadrar(capa) : capa).getPath();
        if (!podeMini(f)) return null;
        File mini = disco(c, "mini_" + f.chat + "_" + f.msg);
        return (mini.length() > 0 && !miniEscura(mini)) ? (comEnquadro ? enquadrar(mini) : mini).getPath() : null;
    }

    /**
     * Builds the derived file again when it is empty or older than the cover. Any outcome,
     * including falling back to the original cover, is memoized by cover path.
     */
    private static File semMarca(File capa) {
        File pronta = SEM_MARCA.get(capa.getPath());
        if (pronta != null && pronta.length() > 0) return pronta;
        File sem;
        try {
            sem = new File(capa.getParentFile(), "m2_" + capa.getName() + ".jpg");
            if (sem.length() == 0 || sem.lastModified() < capa.lastModified()) {
                // decodificar halves the sample size only while the width stays at least 700, so b
                // is usually between 700 and 1399 pixels wide.
                Bitmap b = decodificar(capa.getPath(), 700);
                if (b != null && b.getHeight() > 60) {
                    // corta a faixa do topo onde fica a marca
                    int corte = Math.min(Math.round(b.getHeight() * 0.2f),
                            Math.max(Math.round(b.getHeight() * CORTE_MARCA), Math.round(b.getWidth() * 0.07f)));
                    // Example: an 800x1200 bitmap gives max(108, 56) = 108, under the cap of 240,
                    // so rows 108 to 1199 are kept and the result is 800x1092.
                    Bitmap recorte = Bitmap.createBitmap(b, 0, corte, b.getWidth(), b.getHeight() - corte);
                    // Writing to a temp file and renaming it means a partly written JPEG never
                    // appears under the final name, whose length is what marks it as ready.
                    File tmp = new File(sem.getPath() + ".tmp");
                    FileOutputStream o = new FileOutputStream(tmp);
                    recorte.compress(Bitmap.CompressFormat.JPEG, 90, o);
                    o.close();
                    tmp.renameTo(sem);
                    // createBitmap can return the source itself when nothing is cut, so only a
                    // separate copy is recycled.
                    if (recorte != b) recorte.recycle();
                }
            }
            // If no output was produced, for example because the bitmap was 60 pixels high or
            // less, the cover is used unchanged.
            if (sem.length() <= 0) sem = capa;
        } catch (Throwable t) {
            Log.i("priv8tg", "semMarca " + capa.getName() + ": " + t);
            sem = capa;
        }
        SEM_MARCA.put(capa.getPath(), sem);
        return sem;
    }

    private static File enquadrar(File origem) {
        File pronta = ENQUADRADAS.get(origem.getPath());
        if (pronta != null && pronta.length() > 0) return pronta;
        File saida;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(origem.getPath(), o);
            // A bounds-only decode is enough for the shape test. An image counts as wide when it
            // is wider than 3:4, so 1000x1200 is framed but 900x1200 is not.
            if (o.outWidth > 0 && o.outWidth > o.outHeight * 0.75f) {
                // imagem larga: centraliza num quadro 2:3 sobre fundo borrado e escurecido
                saida = new File(origem.getParentFile(), "q_" + origem.getName() + ".jpg");
                if (saida.length() == 0 || saida.lastModified() < origem.lastModified()) {
                    Bitmap b = decodificar(origem.getPath(), 600);
                    if (b != null) {
                        // The frame is between 300 and 600 pixels wide and 3:2 tall. A 640x360
                        // bitmap gives a 600x900 frame.
                        int w = Math.min(600, Math.max(300, b.getWidth()));
                        int h = w * 3 / 2;
                        Bitmap quadro = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                        Canvas cv = new Canvas(quadro);
                        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                        // Shrinking to 1/24 (at least 8 px per side) and scaling back up with
                        // filtering blurs the background. For 640x360 this gives 26x15.
                        Bitmap fundo = Bitmap.createScaledBitmap(b, Math.max(8, b.getWidth() / 24),
                                Math.max(8, b.getHeight() / 24), true);
                        // Cover scaling: the scale is max(600/26, 900/15) = 60, so the background
                        // becomes 1560x900 and dx = -960 centers it by cropping the sides.
                        float escala = Math.max((float) w / fundo.getWidth(), (float) h / fundo.getHeight());
                        int fw = Math.round(fundo.getWidth() * escala);
                        int fh = Math.round(fundo.getHeight() * escala);
                        int dx = w - fw, dy = h - fh;
                        cv.drawBitmap(fundo, null, new Rect(dx / 2, dy / 2, dx / 2 + fw, dy / 2 + fh), p);
                        // Adds a black layer with alpha 0x8C over the background so the sharp
                        // image stands out.
                        cv.drawColor(0x8C000000);
                        // The foreground fills the width and is centered vertically. For 640x360,
                        // ah = 338 and sobra = 562, so it starts at y = 281.
                        int ah = Math.round(b.getHeight() * ((float) w / b.getWidth()));
                        int sobra = h - ah;
                        cv.drawBitmap(b, null, new Rect(0, sobra / 2, w, sobra / 2 + ah), p);
                        File tmp = new File(saida.getPath() + ".tmp");
                        FileOutputStream out = new FileOutputStream(tmp);
                        quadro.compress(Bitmap.CompressFormat.JPEG, 88, out);
                        out.close();
                        tmp.renameTo(saida);
                        quadro.recycle();
                        fundo.recycle();
                    }
                }
                // Falls back to the source when no framed file could be written.
                if (saida.length() <= 0) saida = origem;
            } else {
                saida = origem;
            }
        } catch (Throwable t) {
            Log.i("priv8tg", "enquadrar " + origem.getName() + ": " + t);
            saida = origem;
        }
        ENQUADRADAS.put(origem.getPath(), saida);
        return saida;
    }

    /**
     * Blur scores are memoized by cover path. A cover that cannot be decoded keeps v = -1 and is
     * reported as not blurred.
     */
    static boolean desfocada(Context c, TgFilmes.Filme f) {
        if (f.capaMsg == 0) return false;
        File capa = arquivoCapa(c, f);
        if (capa.length() == 0) return false;
        Boolean d = DESFOCADAS.get(capa.getPath());
        if (d == null) {
            double v = -1;
            try {
                Bitmap b = decodificar(capa.getPath(), 200);
                if (b != null) v = nitidez(b);
            } catch (Throwable ignorar) {}
            d = v >= 0 && v < NITIDEZ_MINIMA;
            Log.i("priv8tg", "nitidez " + f.titulo + ": " + Math.round(v) + (d ? " (ruim)" : ""));
            DESFOCADAS.put(capa.getPath(), d);
        }
        return d;
    }

    /**
     * Uses the same wider-than-3:4 test as enquadrar, read from bounds only. An unreadable file
     * has width 0 and gives false.
     */
    static boolean cortada(Context c, TgFilmes.Filme f) {
        if (f.capaMsg == 0) return false;
        File capa = arquivoCapa(c, f);
        if (capa.length() == 0) return false;
        Boolean h = CORTADAS.get(capa.getPath());
        if (h == null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(capa.getPath(), o);
            h = o.outWidth > 0 && o.outWidth > o.outHeight * 0.75f;
            CORTADAS.put(capa.getPath(), h);
        }
        return h;
    }

    /**
     * Lower bound on the Laplacian variance from nitidez. Covers scoring below it are marked
     * blurred.
     */
    private static final double NITIDEZ_MINIMA = 100;

    /**
     * Computes luma with 299/587/114 weights, then the 4-neighbour Laplacian over interior pixels,
     * and returns its variance. A flat image gives 0 everywhere, so its score is 0. Images under 8
     * px on either side score 0.
     */
    static double nitidez(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        if (w < 8 || h < 8) return 0;
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int[] y = new int[w * h];
        for (int i = 0; i < px.length; i++)
            y[i] = ((px[i] >> 16 & 0xff) * 299 + (px[i] >> 8 & 0xff) * 587 + (px[i] & 0xff) * 114) / 1000;
        double soma = 0, soma2 = 0;
        int n = 0;
        for (int yy = 1; yy < h - 1; yy++)
            for (int xx = 1; xx < w - 1; xx++) {
                int i = yy * w + xx;
                double lap = 4.0 * y[i] - y[i - 1] - y[i + 1] - y[i - w] - y[i + w];
                soma += lap; soma2 += lap * lap; n++;
            }
        if (n == 0) return 0;
        double media = soma / n;
        return soma2 / n - media * media;
    }
    /**
     * A thumbnail that cannot be decoded counts as dark, so noDisco never offers it.
     */
    private static boolean miniEscura(File f) {
        Boolean e = ESCURAS.get(f.getPath());
        if (e == null) { Bitmap b = decodificar(f.getPath(), 120); e = b == null || escura(b); ESCURAS.put(f.getPath(), e); }
        return e;
    }

    /**
     * Forces every address to be recomputed on the next endereco call.
     */
    static void limparEnderecos() { ENDERECOS.clear(); }

    private static final Map<String, String> ENDERECOS = new ConcurrentHashMap<>();

    static String endereco(Context c, TgFilmes.Filme f) {
        // Unlike the MEM key, this key leaves out titulo and the display mode.
        String k = f.chat + ":" + f.msg + ":" + f.capaMsg + ":" + f.capaUid + ":" + f.ehSerie;
        String cache = ENDERECOS.get(k);
        if (cache != null) return cache;
        String e = enderecoCalc(c, f);
        if (e != null && e.length() > 0) ENDERECOS.put(k, e);
        return e;
    }

    private static volatile boolean aquecido = false;

    /**
     * Runs once per process on a low-priority daemon thread. It waits 8 s, stops unless
     * PedidosCmd.ligada is true, then fills ENDERECOS for every series cover and film. Errors are
     * ignored.
     */
    static void aquecer(final Context c) {
        if (aquecido) return; aquecido = true;
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                Thread.sleep(8000);
                if (!PedidosCmd.ligada(c)) return;
                long t0 = System.currentTimeMillis();
                List<TgFilmes.Filme> fs = TgFilmes.filmes(c);
                List<TgFilmes.Serie> ss = TgFilmes.series(c);
                for (TgFilmes.Serie s : ss) endereco(c, s.capa());
                for (TgFilmes.Filme f : fs) endereco(c, f);
                Log.i("priv8tg", "PEDIDOS aquecida: " + fs.size() + " filmes, " + ss.size()
                        + " séries em " + (System.currentTimeMillis() - t0) + " ms");
            } catch (Throwable e) {}
        }}, "priv8-aquecer");
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Does not download. When noDisco finds nothing, it writes a 300x450 placeholder PNG once per
     * chat/msg and points the address at it. Any exception gives "".
     */
    private static String enderecoCalc(Context c, TgFilmes.Filme f) {
        try {
            String fonte = noDisco(c, f);
            if (fonte == null) {
                File card = disco(c, "cartaz_" + f.chat + "_" + f.msg + ".png");
                if (card.length() == 0) { FileOutputStream o = new FileOutputStream(card);
                    cartaz(f.titulo, 300).compress(Bitmap.CompressFormat.PNG, 100, o); o.close(); }
                fonte = card.getPath();
            }
            return "file://" + fonte;
        } catch (Throwable t) { return ""; }
    }

    private static boolean baixar(Context c, Tg tg, TgFilmes.Filme f) {
        boolean novo = baixarUm(c, tg, f);
        // Cached addresses may point to a placeholder or an older source, so a new file makes all
        // of them stale.
        if (novo) ENDERECOS.clear();
        return novo;
    }

    /**
     * Returns true only when this call wrote a new file. A cover is tried first. An existing
     * cover, a TgTmdb poster, or a series or episode entry stops further work. Only then is the
     * thumbnail fetched.
     */
    private static boolean baixarUm(Context c, Tg tg, TgFilmes.Filme f) {
        try {
            if (f.capaMsg != 0) {
                File d = arquivoCapa(c, f);
                if (d.length() == 0) {
                    // thumb true with target 500 asks for the photo size closest to 500 px wide,
                    // or a document's own file.
                    copiar(arquivoTelegram(tg, f.capaChat, f.capaMsg, true, 500), d);
                    return d.length() > 0;
                }
                if (!TgTmdb.precisa(c, f)) return false;
            }
            if (TgTmdb.poster(c, f.ehSerie, f.titulo) != null) return false;
            if (!podeMini(f)) return false;
            File d = disco(c, "mini_" + f.chat + "_" + f.msg);
            if (d.length() == 0) { copiar(arquivoTelegram(tg, f.chat, f.msg, false, 320), d); return d.length() > 0; }
            return false;
        } catch (Throwable t) { Log.i("priv8tg", "capa " + f.titulo + ": " + t); return false; }
    }

    /**
     * Blocks until every task finishes. A task whose chat is not ready is never submitted. A
     * failing task counts as false, and an interrupt while waiting returns false.
     */
    static boolean baixarTodas(final Context c, final Tg tg, List<TgFilmes.Filme> filmes) {
        List<Callable<Boolean>> tarefas = new ArrayList<>();
        for (final TgFilmes.Filme f : filmes) {
            if (!pronto(tg, f.capaMsg != 0 ? f.capaChat : f.chat)) continue;
            tarefas.add(new Callable<Boolean>() { public Boolean call() { return baixar(c, tg, f); } });
        }
        boolean novo = false;
        try {
            for (Future<Boolean> r : DOWNLOADS.invokeAll(tarefas)) {
                try { novo |= r.get(); } catch (Throwable ignorar) {}
            }
        }
        catch (InterruptedException ignorar) {}
        return novo;
    }

    /**
     * Daemon threads, so pending downloads do not keep the process alive.
     */
    private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(3, new ThreadFactory() {
        public Thread newThread(Runnable r) { Thread t = new Thread(r, "priv8-capas"); t.setDaemon(true); return t; }
    });

    private static File disco(Context c, String nome) {
        File dir = new File(c.getCacheDir(), "priv8_capas");
        // The folder is created on first use, because the cache directory may have been cleared.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, nome);
    }

    /**
     * An empty or null source leaves dst untouched. The copy goes through a .tmp of this thread's
     * own and is then renamed.
     */
    private static void copiar(String src, File dst) throws Exception {
        if (src == null || src.isEmpty()) return;
        // The thread id keeps simultaneous copies to one destination from writing the same temp
        // file.
        File tmp = new File(dst.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        // Both streams are closed before the rename. The loop stops when read returns zero or -1.
        try (FileOutputStream o = new FileOutputStream(tmp); FileInputStream i = new FileInputStream(src)) {
            byte[] b = new byte[16384]; int n;
            while ((n = i.read(b)) > 0) o.write(b, 0, n);
        }
        tmp.renameTo(dst);
    }

    /**
     * Samples a 12x12 grid that includes the corners, with weights 3/6/1 summing to 10. The mean
     * on a 0-255 scale must be under 28. A uniform RGB(20,20,20) gives 28800/1440 = 20, so it is
     * dark.
     */
    private static boolean escura(Bitmap b) {
        long soma = 0; int qtd = 0;
        for (int j = 0; j < 12; j++)
            for (int i = 0; i < 12; i++) {
                int p = b.getPixel(i * (b.getWidth() - 1) / 11, j * (b.getHeight() - 1) / 11);
                soma += (p >> 16 & 0xff) * 3 + (p >> 8 & 0xff) * 6 + (p & 0xff);
                qtd++;
            }
        return (soma / (qtd * 10)) < 28;
    }

    /**
     * Draws a 2:3 RGB_565 placeholder with a vertical gradient and one centered glyph. For larg
     * 300 this is 300x450 with text size about 85.7.
     */
    private static Bitmap cartaz(String titulo, int larg) {
        int h = larg * 3 / 2;
        Bitmap b = Bitmap.createBitmap(larg, h, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setShader(new LinearGradient(0, 0, 0, h, 0xFF1F3A5A, 0xFF0B1520, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, larg, h, p);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pt.setTextSize(larg / 3.5f); pt.setTextAlign(Paint.Align.CENTER);
        c.drawText("\uD83C\uDFAC", larg / 2f, h * 0.45f, pt);
        return b;
    }


    private static String arquivoTelegram(Tg tg, long chat, long msg, boolean thumb, int alvo) throws Exception {
        JSONObject foto = null;
        // msg -1 means the chat's own photo, using its "big" file.
        if (msg == -1) {
            JSONObject fotoChat = tg.chamar(Tg.obj("@type", "getChat", "chat_id", chat), 20000).optJSONObject("photo");
            JSONObject big = fotoChat != null ? fotoChat.optJSONObject("big") : null;
            if (big == null) return null;
            JSONObject local = tg.chamar(Tg.obj("@type", "downloadFile", "file_id",
                    big.optInt("id"), "priority", 4, "offset", 0, "limit", 0, "synchronous", true), 60000).optJSONObject("local");
            return (local != null && local.optBoolean("is_downloading_completed")) ? local.optString("path") : null;
        }
        JSONObject conteudo = tg.chamar(Tg.obj("@type", "getMessage", "chat_id", chat,
                "message_id", msg), 20000).optJSONObject("content");
        if (conteudo == null) return null;
        // For thumb on a document message, the document's own file is downloaded.
        if (thumb && "messageDocument".equals(conteudo.optString("@type"))) {
            JSONObject doc = conteudo.optJSONObject("document");
            foto = doc != null ? doc.optJSONObject("document") : null;
        } else if (thumb) {
            JSONObject ph = conteudo.optJSONObject("photo");
            JSONArray sizes = ph != null ? ph.optJSONArray("sizes") : null;
            int melhor = Integer.MAX_VALUE;
            for (int i = 0; sizes != null && i < sizes.length(); i++) {
                JSONObject s = sizes.getJSONObject(i);
                int w = s.optInt("width");
                // Widths below the target cost four times more per pixel. For target 500, a 320
                // size scores 720 and an 800 size scores 300, so 800 wins.
                int d = w >= alvo ? (w - alvo) : (alvo - w) * 4;
                if (d < melhor) { melhor = d; foto = s.optJSONObject("photo"); }
            }
        } else {
            // Without thumb, the thumbnail of a video is used, or else that of a document. alvo
            // plays no part here.
            JSONObject midia = conteudo.optJSONObject("video");
            if (midia == null) midia = conteudo.optJSONObject("document");
            JSONObject miniatura = midia != null ? midia.optJSONObject("thumbnail") : null;
            foto = miniatura != null ? miniatura.optJSONObject("file") : null;
        }
        if (foto == null) return null;
        JSONObject f = tg.chamar(Tg.obj("@type", "downloadFile", "file_id",
                foto.optInt("id"), "priority", 4, "offset", 0, "limit", 0, "synchronous", true), 60000).optJSONObject("local");
        // Returns a path only when the file reports is_downloading_completed. Otherwise it returns
        // null, so nothing is copied.
        return (f != null && f.optBoolean("is_downloading_completed")) ? f.optString("path") : null;
    }

    /**
     * Picks the largest power-of-two sample that keeps the width at least alvo. For width 2000 and
     * alvo 600, 2000/2 = 1000 passes and 2000/4 = 500 fails, so the sample is 2 and the decoded
     * width is 1000. RGB_565 halves memory and drops alpha.
     */
    private static Bitmap decodificar(String path, int alvo) {
        if (path == null || path.isEmpty()) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true; BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0) return null;
        int amostra = 1; while (o.outWidth / (amostra * 2) >= alvo) amostra *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = amostra; o2.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, o2);
    }


}
