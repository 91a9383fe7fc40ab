/*
 * Adds a rotate button to one video player activity, matched by class name. It also rotates the
 * video, zooms it and switches the screen between portrait and landscape. As lifecycle callbacks
 * it acts only when that player resumes. It builds a key for the video from the intent and keeps
 * an Estado per activity in a weak map, resetting the measurements when the key changes. A
 * background thread reads the category from the app's SQLite database to decide Reels/Shorts, then
 * posts the result back to the main handler. While the player is resumed, a one-second tick
 * applies rotation, aspect ratio and zoom by reflection into the player's video view. Zoom is
 * sized from black side bars measured in small frames taken from the TextureView. Pausing stops
 * the tick; destroying the activity drops its state.
 */
package com.melnofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.Normalizer;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Bot\u00e3o "Girar" injetado no player (HoneyPlayer), ao lado do ll_crop.
 *
 * Na TV gira o v\u00eddeo em passos de 90\u00b0 dentro da TextureView; no celular
 * alterna a tela entre em p\u00e9 e deitada. Em v\u00eddeos da pasta Reels/Shorts
 * amplia a imagem para cortar as faixas pretas laterais.
 */
final class Girar implements Application.ActivityLifecycleCallbacks {

    /**
     * Compared with getClass().getName() by exact string match, so a subclass of the player is not
     * treated as the player.
     */
    static final String PLAYER = "com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer";

    /**
     * Every post, postDelayed and removeCallbacks in this class goes through this handler, so that
     * work runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Reaplica giro e zoom a cada segundo enquanto o player est\u00e1 em foco. */
    private static final Runnable TIQUE = new Runnable() {
        // The chain reschedules itself only while tocando is set and not finishing; one early
        // return stops it until the next onActivityResumed posts it again.
        public void run() {
            Activity a = tocando;                 // o player que est\u00e1 em foco
            if (a == null || a.isFinishing()) return;
            Estado e = estado(a);
            aplicar(a, e);
            if (e.vertical) telaCheia(a, e);
            MAIN.postDelayed(this, 1000);
        }
    };
    /**
     * Weak keys let a destroyed activity be collected even if onActivityDestroyed never removed
     * it; the map is not synchronized.
     */
    private static final WeakHashMap<Activity, Estado> ESTADOS =
            new WeakHashMap<Activity, Estado>();
    /**
     * Null names are stored as the empty string, so the field is never null.
     */
    private static volatile String categoriaAberta = "";  // VodAllDataSingleActivity
    /**
     * Strong reference to the resumed player, set on resume and cleared on pause or destroy of
     * that same activity.
     */
    private static Activity tocando;

    private static final class Estado {
        /**
         * User rotation for the TV path, kept in 0, 90, 180 or 270 by the modulo in girar.
         */
        int graus;
        /**
         * View id of the injected row; 0 means no row has been added yet.
         */
        int botao;
        String video = "";   // v\u00eddeo verificado (evita repetir a verifica\u00e7\u00e3o)
        boolean reels;       // v\u00eddeo da pasta Reels Shorts
        boolean vertical;    // tela em "p\u00e9", escondendo a barra do aparelho
        /**
         * Counts conclusive frame samples; sampling stops at 8, and a sampling error sets it to 99
         * so it stays above that limit.
         */
        int amostras;
        int comBarras;       // quadros amostrados com faixas pretas
        float conteudo;      // maior fatia da largura ocupada pela imagem
        String perguntado = ""; // v\u00eddeo j\u00e1 perguntado: uma por vez
        int padEsq = -1;     // paddings originais da faixa (-1 = n\u00e3o guardados)
        int padDir;
        boolean semBarras;   // quadro sem faixas pretas: sem zoom
        /**
         * Identity hash of the last non-texture surface for which setRender was invoked, so the
         * switch is requested once per surface and not on every tick.
         */
        int trocado;
        int aspecto = -1;    // aspect ratio original da TextureView
        /**
         * Incremented only when the other sampling conditions in aplicar hold, because of
         * short-circuit evaluation.
         */
        int tiques;
    }

    /**
     * Each call registers another instance, so calling it twice would run every callback twice.
     */
    static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Girar());
    }

    /** Categoria exibida numa VodAllDataSingleActivity. */
    static void categoria(Activity activity, String nome) {
        // Calls from any activity other than the FILMES class are ignored.
        if (activity == null) return;
        if (!FILMES.equals(activity.getClass().getName())) return;
        categoriaAberta = nome == null ? "" : nome;
    }

    private static final String FILMES =
            "com.cynorix.iptvsmarterstvbox.view.activity.VodAllDataSingleActivity";

    /**
     * Creates state lazily on first use, so every caller gets the same Estado for a given activity
     * instance.
     */
    private static Estado estado(Activity activity) {
        Estado e = ESTADOS.get(activity);
        if (e == null) {
            e = new Estado();
            ESTADOS.put(activity, e);
        }
        return e;
    }

    /**
     * Empty bodies the interface requires; only resume, pause and destroy matter here.
     */
    public void onActivityCreated(Activity a, Bundle b) { }
    public void onActivityStarted(Activity a) { }
    public void onActivityStopped(Activity a) { }
    public void onActivitySaveInstanceState(Activity a, Bundle b) { }

    @Override
    public void onActivityResumed(final Activity a) {
        // Every other activity is ignored, so the state map only ever holds player activities.
        if (!PLAYER.equals(a.getClass().getName())) return;
        Estado e = estado(a);
        // Novo v\u00eddeo: zera o giro e o que foi medido
        String video = video(a.getIntent());
        // Intent sem chave de v\u00eddeo: identifica pelo pr\u00f3prio Intent
        if (video.isEmpty() && a.getIntent() != null) {
            // Uses the identity of the Intent object, so resuming with the same Intent keeps the
            // same key and does not reset the rotation.
            video = "intent:" + System.identityHashCode(a.getIntent());
        }
        // Resets only the per-video measurements; vertical, aspecto, padEsq, trocado, perguntado
        // and tiques carry over into the next video of the same activity.
        if (!video.equals(e.video)) {
            e.video = video;
            e.graus = 0;
            Pinca.zerar(a);
            e.reels = false;
            e.semBarras = false;
            e.conteudo = 0;
            e.amostras = 0;
            e.comBarras = 0;
            // The lookup runs asynchronously and can finish after later resumes, so its result is
            // matched against e.video before it is used.
            verificarReels(a, e, a.getIntent(), video);
        }
        tocando = a;
        // Posted so the work runs after this callback returns; isFinishing is checked again
        // because the activity may end in between.
        MAIN.post(new Runnable() {
            public void run() {
                if (a.isFinishing()) return;
                // The button must exist before atualizarRotulo looks it up by e.botao.
                botao(a, e);
                atualizarRotulo(a, e);
                aplicar(a, e);
                if (e.vertical) telaCheia(a, e);
            }
        });
        // Removing first keeps repeated resumes from running two one-second chains at once.
        MAIN.removeCallbacks(TIQUE);
        MAIN.postDelayed(TIQUE, 1000);
    }

    @Override
    public void onActivityPaused(Activity a) {
        // Only the current player stops the tick, so pausing some other activity has no effect.
        if (a == tocando) {
            tocando = null;
            MAIN.removeCallbacks(TIQUE);
        }
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (a == tocando) tocando = null;
        // Explicit removal in addition to the weak keys, so the state goes as soon as the activity
        // is destroyed.
        ESTADOS.remove(a);
    }

    // ------------------------------------------------------------------
    private static String video(Intent intent) {
        // Picks the first source that is present: chave extra, then a positive stream id, then the
        // URL. For example an intent with OPENED_STREAM_ID 42 and no chave gives "app:42". The
        // prefixes keep keys from different sources from colliding.
        if (intent == null) return "";
        String chave = intent.getStringExtra("priv8_tg_chave");
        if (chave != null) return "tg:" + chave;
        int id = intent.getIntExtra("OPENED_STREAM_ID", -1);
        if (id > 0) return "app:" + id;
        String url = intent.getStringExtra("VIDEO_URL");
        return url == null ? "" : url;
    }

    // ------------------------------------------------------------------

    private static void botao(final Activity a, final Estado e) {
        try {
            // Skips building when a row with the stored id is still in this activity's hierarchy.
            if (e.botao != 0 && a.findViewById(e.botao) != null) return;  // j\u00e1 est\u00e1 no ar

            // Looks up ll_crop by resource name in the host package at runtime; 0 or a missing
            // view means no button is added.
            int idCrop = a.getResources().getIdentifier("ll_crop", "id", a.getPackageName());
            View base = idCrop == 0 ? null : a.findViewById(idCrop);
            // The parent must be a LinearLayout because the row is inserted with LinearLayout
            // weights.
            if (base == null || !(base.getParent() instanceof LinearLayout)) {
                return;
            }
            LinearLayout barra = (LinearLayout) base.getParent();

            final TextView legenda = new TextView(a);
            final float dp = a.getResources().getDisplayMetrics().density;

            // Linha inteira clic\u00e1vel: \u00edcone \u00e0 esquerda, etiqueta \u00e0 direita
            LinearLayout row = new LinearLayout(a);
            row.setId(View.generateViewId());
            row.setTag("5");
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            row.setFocusable(true);
            row.setClickable(true);

            // Mesmo fundo do ll_crop
            Drawable fundo = base.getBackground();
            // A drawable from the constant state is a separate instance, and mutate keeps later
            // changes to it from reaching the ll_crop background.
            if (fundo != null && fundo.getConstantState() != null) {
                row.setBackground(fundo.getConstantState().newDrawable().mutate());
            }

            ImageView icone = new ImageView(a);
            icone.setImageDrawable(new Icone());
            // Icon side in pixels, for example 60 px at density 2.0.
            int lado = Math.round(30 * dp);
            LinearLayout.LayoutParams ipar =
                    new LinearLayout.LayoutParams(lado, lado);
            ipar.gravity = Gravity.CENTER;
            row.addView(icone, ipar);

            // Mesma tipografia do texto do ll_crop
            TextView cropTxt = textoDe(base);
            if (cropTxt != null) {
                // getTextSize returns pixels, so the unit must be PX; the default SP unit would
                // scale the size a second time.
                legenda.setTextSize(TypedValue.COMPLEX_UNIT_PX, cropTxt.getTextSize());
                legenda.setTextColor(cropTxt.getTextColors());
                legenda.setTypeface(cropTxt.getTypeface());
            } else {
                // Fallback when ll_crop has no TextView: 15 sp white text.
                legenda.setTextSize(15);
                legenda.setTextColor(0xFFFFFFFF);
            }
            legenda.setSingleLine(true);
            legenda.setGravity(Gravity.CENTER);
            legenda.setText(rotulo(e));

            LinearLayout.LayoutParams cpar =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            Math.round(40 * dp));
            cpar.gravity = Gravity.CENTER;
            cpar.leftMargin = Math.round(5 * dp);
            row.addView(legenda, cpar);

            // Mesmo tamanho e peso do ll_crop (peso 1 se ele n\u00e3o tiver)
            LinearLayout.LayoutParams bpar = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // Default is width 0 with weight 1; when ll_crop has LinearLayout params, its width
            // and height are copied and its weight too, unless that weight is 0.
            ViewGroup.LayoutParams spar = base.getLayoutParams();
            if (spar instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) spar;
                float w = ll.weight > 0 ? ll.weight : 1;
                bpar = new LinearLayout.LayoutParams(ll.width, ll.height, w);
            }

            // Inserted directly after ll_crop in the same bar.
            barra.addView(row, barra.indexOfChild(base) + 1, bpar);

            // Soma o peso do bot\u00e3o ao weightSum da barra
            if (barra.getWeightSum() > 0) {
                // With an explicit weightSum the new weight is added so the other children keep
                // their share, for example 4 becomes 5. An unset weightSum of 0 is left alone
                // because LinearLayout then sums the weights itself.
                barra.setWeightSum(barra.getWeightSum() + bpar.weight);
            }

            // Stored so later calls detect the row and atualizarRotulo can find its label.
            e.botao = row.getId();

            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    girar(a, e, legenda);
                }
            });

            // Usa o listener de foco do pr\u00f3prio player (HoneyPlayer$k), se existir
            try {
                // Builds the player's inner class $k with an (activity, View) constructor and
                // casts it to a focus listener. A missing class or constructor, or a failed cast,
                // falls through to the scaling listener.
                Constructor<?> kc =
                        Class.forName(PLAYER + "$k").getDeclaredConstructor(
                                a.getClass(), View.class);
                kc.setAccessible(true);
                row.setOnFocusChangeListener((View.OnFocusChangeListener) kc.newInstance(a, row));
            } catch (Throwable ignorar) {
                // Sem ele, o bot\u00e3o s\u00f3 aumenta um pouco ao focar
                row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean foco) {
                        // Grows the row 8% while it has focus.
                        v.setScaleX(foco ? 1.08f : 1f);
                        v.setScaleY(foco ? 1.08f : 1f);
                    }
                });
            }
        } catch (Throwable t) {
            // Any failure is only logged; the next resume tries again when no view carries the
            // stored id.
            Log.i("priv8tg", "girar: bot\u00e3o " + t);
        }
    }

    /** Primeira TextView sob a view (o texto da fatia do ll_crop). */
    private static TextView textoDe(View v) {
        // Depth-first and in child order; on the injected row the ImageView comes first and is
        // skipped, so the label is found.
        if (v instanceof TextView) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = textoDe(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------

    /** Giro aplicado ao v\u00eddeo, em graus. */
    private static int virado(Estado e) {
        return e.graus;
    }

    private static String rotulo(Estado e) {
        int g = virado(e);
        // For example 90 gives "Girar 90°" and 0 gives plain "Girar".
        return g == 0 ? "Girar" : "Girar " + g + "\u00b0";
    }

    private static void atualizarRotulo(Activity a, Estado e) {
        // Looks the label up again through the row id, since it is called without the TextView the
        // click handler holds.
        View v = e.botao == 0 ? null : a.findViewById(e.botao);
        final TextView legenda = v == null ? null : textoDe(v);
        if (legenda != null) legenda.setText(rotulo(e));
    }

    /** No celular alterna a tela entre em p\u00e9 e deitada; na TV gira o
     *  v\u00eddeo 90\u00b0 a cada toque. */
    private static void girar(Activity a, Estado e, TextView legenda) {
        // The phone path only toggles orientation and leaves graus untouched.
        if (celular(a)) {
            if (e.vertical) horizontal(a, e);
            else vertical(a, e);
            Toast.makeText(a,
                    e.vertical ? "Tela em p\u00e9" : "Tela deitada",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Cycles 0 → 90 → 180 → 270 → 0.
        e.graus = (e.graus + 90) % 360;
        legenda.setText(rotulo(e));
        aplicar(a, e);

        int g = virado(e);
        String msg = g == 0 ? "V\u00eddeo na posi\u00e7\u00e3o normal"
                : "V\u00eddeo girado " + g + "\u00b0"
                  + (e.reels ? " para a direita" : "");
        Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
        Log.i("priv8tg", "girar: " + e.graus + " graus"
                + (e.reels ? " (Reels Shorts, para a direita)" : ""));
    }

    private static void aplicar(Activity a, Estado e) {
        // Runs on every tick, so each step below compares before it sets anything and repeated
        // calls do not redo finished work.
        entalhe(a, e);
        Pinca.instalar(a);
        float cortes = Pinca.fator(a);
        try {
            // campo() desce a hierarquia de classes at\u00e9 achar o campo
            Object vv = campo(a, "mVideoView");
            if (vv == null) return;
            Object surfaceView = campo(vv, "S");
            if (surfaceView == null) return;

            // Rotation, aspect and zoom work is active only with a user rotation or in portrait
            // mode.
            boolean agir = e.graus != 0 || e.vertical;

            // Sem TextureView n\u00e3o h\u00e1 giro nem zoom: pede a troca da superf\u00edcie
            if (!(surfaceView instanceof TextureView)) {
                // Without a TextureView nothing can be rotated or scaled here, so setRender is
                // invoked once per surface identity and the method returns. A later tick then
                // finds whatever surface the player installed.
                if (agir || cortes != 1f) {
                    // Uma vez por superf\u00edcie
                    if (e.trocado != System.identityHashCode(surfaceView)) {
                        e.trocado = System.identityHashCode(surfaceView);
                        vv.getClass().getMethod("setRender", int.class).invoke(vv, TEXTURE);
                        Log.i("priv8tg", "girar: superf\u00edcie trocada para TextureView");
                    }
                }
                return;
            }
            TextureView tv = (TextureView) surfaceView;

            // Soma o giro ao do pr\u00f3prio v\u00eddeo (campo p)
            Object p = campo(vv, "p");
            int base = p instanceof Integer ? (Integer) p : 0;
            // The double modulo keeps the result in 0..359 even for a negative field value. For
            // example -90 + 0 gives 270, and 270 + 180 gives 90.
            int total = (((base + e.graus) % 360) + 360) % 360;

            // Compares with the view's current rotation, rounded, so the reflective call is
            // skipped when the rotation already matches.
            if (Math.round(tv.getRotation()) % 360 != total) {
                tv.getClass().getMethod("setVideoRotation", int.class).invoke(tv, total);
                tv.requestLayout();
            }

            // Girado: guarda o aspect ratio original e usa o 0; sem giro,
            // devolve o original.
            Object proj = campo(tv, "b");
            // Walks fields b and then i of the texture view; only an Integer there is acted on.
            Object live = proj == null ? null : campo(proj, "i");
            if (live instanceof Integer) {
                int aspecto = (Integer) live;
                // The first active pass saves the current value once and then forces 0. The first
                // inactive pass restores the saved value and resets it to -1, so the next
                // activation saves it again.
                if (agir) {
                    if (e.aspecto < 0) e.aspecto = aspecto;
                    if (aspecto != 0) {
                        tv.getClass().getMethod("setAspectRatio", int.class).invoke(tv, 0);
                    }
                } else if (e.aspecto >= 0) {
                    if (aspecto != e.aspecto) {
                        tv.getClass().getMethod("setAspectRatio", int.class).invoke(tv, e.aspecto);
                    }
                    e.aspecto = -1;
                }
            }

            // Mede as faixas pretas a cada dois tiques, at\u00e9 8 amostras
            if (agir && !e.semBarras && e.amostras < 8 && (e.tiques++ % 2) == 0) {
                amostrar(tv, e);
            }

            float escala = 1f;
            // When inactive the scale is just the pinch factor.
            if (agir) escala = zoom(e, vv, tv, total);
            escala *= cortes;  // fator da pin\u00e7a

            // The 0.005 tolerance avoids resetting the scale each tick; only X is compared, but
            // both axes are set together.
            if (Math.abs(tv.getScaleX() - escala) > 0.005f) {
                tv.setScaleX(escala);
                tv.setScaleY(escala);
                Log.i("priv8tg", "girar: zoom "
                        + String.format(Locale.US, "%.2f", escala)
                        + " (imagem " + Math.round(fracao(e, tamanho(vv)) * 100)
                        + "% da largura)");
            }
        } catch (Throwable t) {
            Log.i("priv8tg", "girar: " + t);
        }
    }

    /**
     * Amplia at\u00e9 a fatia real da imagem ocupar a tela, considerando o giro.
     */
    private static float zoom(Estado e, Object vv, TextureView tv, int graus) {
        // Returns 1 while the video size or the view sizes are unknown, which also avoids dividing
        // by zero below.
        int[] tam = tamanho(vv);
        View pai = tv.getParent() instanceof View ? (View) tv.getParent() : null;
        if (tam == null || pai == null
                || tv.getWidth() == 0 || pai.getWidth() == 0 || pai.getHeight() == 0) {
            return 1f;
        }
        float fracao = fracao(e, tam);
        if (fracao >= 0.97f) return 1f;   // conte\u00fado preenche tudo

        // Rendered view pixels per video pixel along the width.
        float base = (float) tv.getWidth() / tam[0];   // escala de layout
        float conteudo = tam[0] * fracao;
        float altura = tam[1];
        // In Reels the content width is shrunk 6%, so filling the screen crops slightly more.
        if (e.reels) conteudo *= 0.94f;
        boolean virado = graus % 180 != 0;
        float larguraBruta = pai.getWidth();
        float alturaBruta = pai.getHeight();
        // For example, take 1920x1080 Reels with fraction 0.3164, a 1080x2340 parent and a
        // 1080-wide view. Content is 607.5 × 0.94 = 571, base is 0.5625, X gives 1.89 and Y gives
        // 2.17. The max is 2.17, and 2.17 / 0.5625 gives a zoom of about 3.85.
        float porEixoX = larguraBruta / (virado ? altura : conteudo);
        float porEixoY = alturaBruta / (virado ? conteudo : altura);
        // Em Reels preenche a tela toda, cortando as bordas; fora dele a
        // imagem cabe inteira
        float q = e.reels ? Math.max(porEixoX, porEixoY) : Math.min(porEixoX, porEixoY);
        // Clamped at 1, so this only ever enlarges.
        return Math.max(1f, q / base);
    }

    /**
     * Largura e altura do v\u00eddeo, lidas do player (campo k); null se ainda
     * n\u00e3o conhecidas.
     */
    private static int[] tamanho(Object vv) {
        // Reflectively calls getVideoWidth and getVideoHeight on the object in field k. A missing
        // object, non-positive sizes or any exception all give null.
        try {
            Object k = campo(vv, "k");
            if (k == null) return null;
            int w = (Integer) k.getClass().getMethod("getVideoWidth").invoke(k);
            int h = (Integer) k.getClass().getMethod("getVideoHeight").invoke(k);
            if (w <= 0 || h <= 0) return null;
            return new int[] {w, h};
        } catch (Throwable ignorar) {
            return null;
        }
    }

    /**
     * Fra\u00e7\u00e3o da largura do quadro ocupada pela imagem. Sem tamanho ou sem
     * faixas pretas, \u00e9 o quadro inteiro.
     */
    private static float fracao(Estado e, int[] tam) {
        // The 9:16 width share of 1920x1080 is 1080 × 9/16 / 1920 = 0.3164, and a portrait
        // 1080x1920 clamps to 1. Reels uses the larger of that and the measured width. Other
        // videos use the measurement only after 3 frames with bars, with a floor of 0.2; otherwise
        // 1, which zoom treats as no zoom.
        if (tam == null || e.semBarras) return 1f;
        // Largura que um conte\u00fado 9:16 ocupa neste quadro
        float areaUteis = Math.min(1f, tam[1] * 9f / 16f / tam[0]);
        if (e.reels) return Math.max(areaUteis, e.conteudo);
        if (e.comBarras >= 3) return Math.max(e.conteudo, 0.2f);
        return 1f;
    }

    /**
     * Measured on the 0–255 scale from brilho; a column whose brightest pixel is 40 or less counts
     * as black.
     */
    private static final int CLARO = 40;  // limiar de brilho da faixa preta
    /**
     * telaCheia compares the decor visibility with this exact set of flags.
     */
    private static final int TELA_CHEIA = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private static final int TEXTURE = 2;      // render por TextureView

    /**
     * Amostra um quadro reduzido e mede o in\u00edcio e o fim da imagem. Com
     * faixas pretas nas duas bordas, guarda a fatia ocupada; sem elas, marca
     * o v\u00eddeo como sem barras.
     */
    private static void amostrar(TextureView tv, Estado e) {
        // An unavailable texture returns without counting a sample.
        if (!tv.isAvailable()) return;
        Bitmap bmp = null;
        try {
            // Quadro reduzido, 128x72
            bmp = tv.getBitmap(128, 72);
            if (bmp == null) return;

            int W = bmp.getWidth();
            int H = bmp.getHeight();
            int esq = -1;
            int dir = -1;
            for (int x = 0; x < W; x++) {
                if (brilho(bmp, x, H) > CLARO) {
                    esq = x;
                    break;
                }
            }
            for (int x = W - 1; x >= 0; x--) {
                if (brilho(bmp, x, H) > CLARO) {
                    dir = x;
                    break;
                }
            }
            // No bright column anywhere leaves esq at -1, and that dark frame is not counted.
            if (esq < 0) return;   // quadro escuro, amostra inconclusiva

            e.amostras++;
            // S\u00f3 conta como faixa se houver preto nas duas bordas
            if (esq <= 1 || dir >= W - 2) {
                e.semBarras = true;
                Log.i("priv8tg", "girar: quadro sem faixas pretas");
                return;
            }
            e.comBarras++;
            // For example esq 44 and dir 83 give (83 − 44 + 3) / 128 ≈ 0.33. The largest value
            // across samples is kept, so a darker frame never shrinks it.
            float fatia = Math.min(1f, (dir - esq + 3f) / W);
            if (fatia > e.conteudo) e.conteudo = fatia;  // guarda a maior fatia
        } catch (Throwable falha) {
            // Erro: n\u00e3o amostra mais este v\u00eddeo
            e.amostras = 99;
        } finally {
            // Recycled in finally, so each sample frees its bitmap even after an error.
            if (bmp != null) bmp.recycle();
        }
    }

    private static int brilho(Bitmap bmp, int x, int H) {
        // Maior lumin\u00e2ncia da coluna
        int claro = 0;
        for (int y = 0; y < H; y++) {
            int px = bmp.getPixel(x, y);
            // Weighted 3/6/1 tenths of red, green and blue: white gives 255 and pure red gives 76,
            // which is above CLARO.
            int lum = (((px >> 16) & 0xFF) * 3 + ((px >> 8) & 0xFF) * 6 + (px & 0xFF)) / 10;
            if (lum > claro) claro = lum;
        }
        return claro;
    }

    static Object campo(Object alvo, String nome) throws Exception {
        // Walks up the superclass chain, and the first class that declares the name wins. A null
        // return cannot be told apart from a field that holds null. Exceptions other than
        // NoSuchFieldException reach the caller.
        for (Class<?> c = alvo.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(nome);
                f.setAccessible(true);
                return f.get(alvo);
            } catch (NoSuchFieldException ignorar) {
                // desce para a superclasse
            }
        }
        return null;
    }

    // ==================================================================

    /** Prefer\u00eancia pref.screen_type; sem ela, detecta pelo aparelho. */
    static boolean celular(Context context) {
        // An empty or unknown value falls through to detection.
        String modo = context.getSharedPreferences("auto_start", Context.MODE_PRIVATE)
                .getString("pref.screen_type", "");
        // The preference lives in the "auto_start" file and is matched case-insensitively; this
        // also runs on the lookup thread.
        if ("TV".equalsIgnoreCase(modo)) return false;
        if ("Mobile".equalsIgnoreCase(modo)) return true;
        PackageManager pm = context.getPackageManager();
        // Counts as a phone only without leanback and with a touchscreen.
        return !pm.hasSystemFeature("android.software.leanback")
                && pm.hasSystemFeature("android.hardware.touchscreen");
    }

    /** Reconhece pastas Reels/Shorts, ignorando acentos e mai\u00fasculas. */
    static boolean ehReels(String nome) {
        if (nome == null) return false;
        // NFD splits accented letters into a base letter plus combining marks, and \p{M} removes
        // the marks. Uppercasing with Locale.US avoids locale-specific case rules, so "Réels"
        // becomes "REELS". The matching is by substring anywhere in the name.
        String n = Normalizer.normalize(nome, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toUpperCase(Locale.US);
        return n.contains("REELS") || n.contains("SHORTS");
    }

    /**
     * Em segundo plano, procura a categoria do filme no banco do app e
     * decide se o v\u00eddeo \u00e9 da pasta Reels/Shorts. No celular, pergunta se
     * deve virar a tela.
     */
    private static void verificarReels(final Activity a, final Estado e, Intent intent, final String video) {
        // All intent data is read on the calling thread before the worker starts. A null intent
        // counts as telegram, which skips the database lookups.
        final boolean telegram = intent == null
                || intent.getStringExtra("priv8_tg_chave") != null;
        final int id = intent == null ? -1
                : intent.getIntExtra("OPENED_STREAM_ID", -1);
        final String tipo = extra(intent, "STREAM_TYPE");
        final String catId = extra(intent, "OPENED_CAT_ID");
        new Thread(new Runnable() {
            public void run() {
                String cat = null;
                // A null type counts as a movie, because naoEFilme returns false for null.
                boolean vodApp = !telegram && !naoEFilme(tipo);
                // Tries the stream-id join first and falls back to the category id only when that
                // finds nothing.
                if (vodApp && id > 0) {
                    cat = categoriaDoFilme(a.getApplicationContext(), id);
                }
                if (vodApp && cat == null && catId != null) {
                    cat = nomeDaCategoria(a.getApplicationContext(), catId);
                }
                boolean reels = vodApp && ehReels(cat);
                boolean celular = celular(a);
                if (!telegram) {
                    Log.i("priv8tg", "girar: v\u00eddeo " + id
                            + " tipo [" + tipo + "] pasta " + catId
                            + " categoria [" + cat + "]"
                            + (reels ? " = Reels Shorts" : "")
                            + (celular ? ", modo Celular" : ", modo TV"));
                }
                MAIN.post(new Runnable() {
                    public void run() {
                        // Drops the result if the activity is finishing or another video key has
                        // been loaded since, so a stale lookup cannot set reels.
                        if (a.isFinishing() || !video.equals(e.video)) return;
                        e.reels = reels;
                        if (!reels) {
                            // A non-Reels result switches a portrait screen back to landscape.
                            if (e.vertical) horizontal(a, e);  // v\u00eddeo comum: volta a deitar
                            return;
                        }
                        // Pergunta uma vez por v\u00eddeo
                        if (celular && !e.vertical && !video.equals(e.perguntado)) {
                            e.perguntado = video;
                            perguntar(a, e);
                        }
                    }
                });
            }
        }, "priv8-reels").start();
    }

    private static String extra(Intent intent, String nome) {
        try {
            // Any extra type is accepted and converted with String.valueOf and trimmed, so an
            // Integer 12 becomes "12". Any exception gives null.
            if (intent == null || intent.getExtras() == null) return null;
            Object v = intent.getExtras().get(nome);
            return v == null ? null : String.valueOf(v).trim();
        } catch (Throwable ignorar) {
            return null;
        }
    }

    /** Tipos que n\u00e3o s\u00e3o filme (s\u00e9ries, epis\u00f3dios, ao vivo, r\u00e1dio, catch-up). */
    static boolean naoEFilme(String tipo) {
        // Substring tests, so any type containing one of these words counts as not a movie.
        if (tipo == null) return false;
        String t = tipo.toLowerCase(Locale.US);
        return t.contains("series") || t.contains("episod")
                || t.contains("live") || t.contains("radio") || t.contains("catch");
    }

    /** Nome da categoria em iptv_movie_category. */
    static String nomeDaCategoria(Context context, String catId) {
        // Opens the database read-only on each call and closes the cursor and database in finally.
        // A missing file or any error gives null.
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            File arquivo = context.getDatabasePath(
                    "iptv_live_streams_tv.db");
            if (!arquivo.exists()) return null;
            db = SQLiteDatabase.openDatabase(
                    arquivo.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY
                            | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // Parameterised query; LIMIT 1 takes the first matching row.
            c = db.rawQuery("SELECT categoryname_movie FROM iptv_movie_category "
                            + "WHERE categoryID_movie = ? LIMIT 1",
                    new String[] {catId});
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Throwable falha) {
            Log.i("priv8tg", "girar: pasta " + falha);
            return null;
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }

    static String categoriaDoFilme(Context context, int filmeId) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            File arquivo = context.getDatabasePath(
                    "iptv_live_streams_tv.db");
            if (!arquivo.exists()) return null;
            db = SQLiteDatabase.openDatabase(
                    arquivo.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY
                            | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The join also requires the same user_id_referred on both tables, and only rows with
            // stream_type 'movie' match.
            c = db.rawQuery("SELECT c.categoryname_movie FROM iptv_live_streams s "
                            + "JOIN iptv_movie_category c ON c.categoryID_movie = s.categoryID "
                            + "AND c.user_id_referred = s.user_id_referred "
                            + "WHERE s.stream_id = ? AND s.stream_type = 'movie' LIMIT 1",
                    new String[] {String.valueOf(filmeId)});
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Throwable falha) {
            Log.i("priv8tg", "girar: categoria " + falha);
            return null;
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }

    private static void perguntar(final Activity a, final Estado e) {
        try {
            // Only the positive button acts; "Não" simply closes the dialog. Because perguntado is
            // already set, the question is not asked again for this video.
            new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle("Assistir na vertical?")
                    .setMessage("Este v\u00eddeo \u00e9 da Reels Shorts (v\u00eddeo em p\u00e9). "
                            + "Quer virar a tela para assistir na vertical?")
                    .setPositiveButton("Sim, virar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            vertical(a, e);
                        }
                    })
                    .setNegativeButton("N\u00e3o", null)
                    .show();
        } catch (Throwable falha) {
            Log.i("priv8tg", "girar: pergunta " + falha);
        }
    }

    private static void horizontal(Activity a, Estado e) {
        e.vertical = false;
        // Sensor landscape allows either landscape direction.
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        try {
            int idCrop = a.getResources().getIdentifier("ll_crop", "id", a.getPackageName());
            View base = idCrop == 0 ? null : a.findViewById(idCrop);
            // Paddings are restored only if telaCheia saved them; padEsq keeps its value, so later
            // portrait passes do not overwrite the original.
            if (base != null && base.getParent() instanceof View && e.padEsq >= 0) {
                View fat = (View) base.getParent();
                fat.setPadding(e.padEsq, fat.getPaddingTop(),
                        e.padDir, fat.getPaddingBottom());
            }
        } catch (Throwable ignorar) {
            // Paddings da faixa ficam como est\u00e3o
        }
        // Reapplies with vertical false, so the aspect ratio is restored and the zoom falls back
        // to the pinch factor.
        aplicar(a, e);
        Log.i("priv8tg", "girar: tela deitada");
    }

    private static void vertical(Activity a, Estado e) {
        e.vertical = true;
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        Log.i("priv8tg", "girar: tela em p\u00e9" + (e.reels ? " (Reels Shorts)" : ""));
        // Espera a rota\u00e7\u00e3o antes de aplicar a tela cheia
        MAIN.postDelayed(new Runnable() {
            public void run() {
                if (a.isFinishing()) return;
                telaCheia(a, e);
                aplicar(a, e);
            }
        }, 700);
    }

    /** Reaplica giro e zoom na activity. */
    static void pinca(Activity activity) {
        // Uses this activity's state, creating it if absent.
        aplicar(activity, estado(activity));
    }

    static void entalhe(Activity a, Estado e) {
        try {
            // Em Reels, a janela ocupa tamb\u00e9m a \u00e1rea do entalhe
            if (e.reels && Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = a.getWindow().getAttributes();
                int modo = Build.VERSION.SDK_INT >= 30
                        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                // setAttributes runs only on a change, avoiding a window update on every tick.
                if (lp.layoutInDisplayCutoutMode != modo) {
                    lp.layoutInDisplayCutoutMode = modo;
                    a.getWindow().setAttributes(lp);
                }
            }
        } catch (Throwable ignorar) {
            // Ajuste opcional do entalhe
        }
    }

    private static void telaCheia(Activity a, Estado e) {
        entalhe(a, e);
        try {
            View decor = a.getWindow().getDecorView();
            // Exact comparison, so any other visibility bit being set also triggers a reset.
            if (decor.getSystemUiVisibility() != TELA_CHEIA) {
                decor.setSystemUiVisibility(TELA_CHEIA);
            }
            // Desliga o ajuste de limites do VideoView
            Object vv = campo(a, "mVideoView");
            if (vv != null) {
                vv.getClass().getMethod("setAdjustViewBounds", boolean.class)
                        .invoke(vv, false);
            }
            // Padding lateral de 8dp na faixa da barra
            int idCrop = a.getResources().getIdentifier("ll_crop", "id", a.getPackageName());
            View base = idCrop == 0 ? null : a.findViewById(idCrop);
            if (base != null && base.getParent() instanceof View) {
                View fat = (View) base.getParent();
                // 8 dp in pixels, for example 24 px at density 3.
                int res = Math.round(8 * a.getResources().getDisplayMetrics().density);
                // The original paddings are saved only on the first pass, so later passes never
                // save the 8 dp value in their place.
                if (e.padEsq < 0) {   // lembra a original para restaurar ao deitar
                    e.padEsq = fat.getPaddingLeft();
                    e.padDir = fat.getPaddingRight();
                }
                if (fat.getPaddingLeft() != res || fat.getPaddingRight() != res) {
                    fat.setPadding(res, fat.getPaddingTop(),
                            res, fat.getPaddingBottom());
                }
            }
        } catch (Throwable falha) {
            Log.i("priv8tg", "girar: tela cheia " + falha);
        }
    }

    /** \u00cdcone de seta circular. */
    private static final class Icone extends Drawable {
        /**
         * Stroke paint for the arc and fill paint for the arrowhead; setAlpha and setColorFilter
         * apply to both.
         */
        private final Paint traço = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ponta = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icone() {
            traço.setColor(0xFFFFFFFF);
            traço.setStyle(Paint.Style.STROKE);
            traço.setStrokeCap(Paint.Cap.ROUND);
            ponta.setColor(0xFFFFFFFF);
            ponta.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect limites = getBounds();
            float lado = Math.min(limites.width(), limites.height());
            float cx = limites.exactCenterX();
            float cy = limites.exactCenterY();
            float raio = lado * 0.30f;

            // Arco de 280\u00b0, de 20\u00b0 a 300\u00b0
            traço.setStrokeWidth(lado * 0.09f);
            RectF arco = new RectF(cx - raio, cy - raio, cx + raio, cy + raio);
            canvas.drawArc(arco, 20f, 280f, false, traço);

            // Ponta da seta no fim do arco (300\u00b0)
            double angulo = Math.toRadians(300);
            float px = cx + raio * (float) Math.cos(angulo);
            float py = cy + raio * (float) Math.sin(angulo);
            // (tx, ty) is the clockwise tangent at 300°, about (0.87, 0.5), so the tip continues
            // the arc's direction. The two base corners sit either side of the end point along the
            // perpendicular (−ty, tx).
            float tx = (float) -Math.sin(angulo);
            float ty = (float) Math.cos(angulo);
            float cumprimento = lado * 0.20f;
            float largura = lado * 0.15f;
            Path seta = new Path();
            seta.moveTo(px + tx * cumprimento, py + ty * cumprimento);
            seta.lineTo(px - ty * largura, py + tx * largura);
            seta.lineTo(px + ty * largura, py - tx * largura);
            seta.close();
            canvas.drawPath(seta, ponta);
        }

        @Override public void setAlpha(int alpha) { traço.setAlpha(alpha); ponta.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) {
            traço.setColorFilter(filter);
            ponta.setColorFilter(filter);
        }
        /**
         * Translucent because the strokes cover only part of the bounds.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

}
