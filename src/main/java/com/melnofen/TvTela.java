/*
 * Shows a video full-screen on a presentation display (the TV) in an overlay window, and adds a
 * draggable floating control bar on the phone screen. All state is static, so only one session
 * exists at a time, and a non-null janelaTv marks that a session is active. tocar builds the TV
 * window and the player and opens the stream, then adds the phone bar and starts listening for
 * displays; parar undoes all of it in any order of failure. quandoConectar holds a request until a
 * display appears, and the Ijk class drives IjkMediaPlayer through reflection and reports its
 * events back through the Eventos interface.
 */
package com.melnofen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Toca o vídeo num segundo monitor (a TV), numa janela sobreposta nessa tela, com uma barra de controle
 * flutuante no celular: pausar, recuar, avançar, continuar no celular e parar.
 */
final class TvTela {
    /** Pulo do botão "recuar" e "avançar" da barra. */
    private static final long PULO_MS = 10_000;

    /**
     * Main-thread handler used for the delayed pending-request timeout, the delayed start after a
     * display arrives and the display listener callbacks, so all of them run on the UI thread like
     * the window code.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Returns the first display in the presentation category, or null when there is none or when
     * the lookup throws for any reason.
     */
    static Display tela(Context c) {
        try {
            Display[] ds = ((DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE))
                    .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            return ds.length > 0 ? ds[0] : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Before API 23 there is no runtime overlay grant to check, so the method returns true; on
     * newer versions it asks Settings.canDrawOverlays.
     */
    static boolean podeSobrepor(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(c);
    }

    /**
     * Builds the system screen that grants the overlay permission for this package;
     * FLAG_ACTIVITY_NEW_TASK lets it be started from a non-activity context.
     */
    static Intent pedirSobrepor(Context c) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + c.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static WindowManager wmTv;
    private static View janelaTv;
    private static FrameLayout raizTv;
    private static SurfaceView superficie;
    private static TextView aviso;
    private static DisplayManager.DisplayListener ouvinte;
    /**
     * Player of the current session; the first tap on the close button sets it to null while the
     * TV window stays up.
     */
    private static Ijk video;
    /**
     * Close button of the current phone bar; the player's end-of-video event clicks it
     * programmatically, so finishing a video has the same effect as a first tap.
     */
    private static TextView btnSair; 
    /**
     * Id of the display being played on; it stays INVALID_DISPLAY while idle so the removal
     * listener ignores every display.
     */
    private static int telaId = Display.INVALID_DISPLAY;
    /** Endereço como o app mandou e o que de fato está tocando (reescrito quando é ao vivo). */
    private static String urlOriginal, urlTocada;
    /**
     * Tracks whether the app is currently in the foreground, as reported by appNaFrente and
     * appSaiu.
     */
    private static boolean appVisivel;
    /**
     * Becomes true once the app has been in the foreground during playback, either when a session
     * starts while the app is visible or when the app comes back while a video plays.
     */
    private static boolean vistoNaFrente;

    /**
     * A session counts as active exactly while the TV window is attached; parar resets it to null.
     */
    static boolean tocando() { return janelaTv != null; }

    /** A TV já está com este vídeo (reconhece a transmissão mesmo depois do endereço ser reescrito)? */
    static boolean mesmoVideo(String url) {
        // For a live stream urlTocada holds the HLS address that tvRede produced, so matching
        // either field recognises the same broadcast under both addresses.
        return url != null && (url.equals(urlOriginal) || url.equals(urlTocada));
    }

    /**
     * Only marks vistoNaFrente while a video is playing, so a later appSaiu closes playback only
     * after the user has seen the app during it.
     */
    static void appNaFrente() { appVisivel = true; if (tocando()) vistoNaFrente = true; 
    }
    /**
     * Leaving the app stops playback only if the app was in the foreground at some point during
     * the session; a session started while the app was hidden keeps playing.
     */
    static void appSaiu() {
        appVisivel = false;
        // só fecha o vídeo se o app esteve na frente enquanto ele tocava na TV
        if (tocando() && vistoNaFrente) { Log.i("priv8tg", "tvtela: saiu do app, vídeo fechado na TV e no celular"); parar(); }
    }

    /** Vídeo aguardando uma TV conectar. */
    private static String pendUrl, pendTitulo;
    private static long pendInicio;
    private static Runnable pendOk;
    /**
     * Clears the pending request; the display listener checks pendUrl, so a null pendUrl makes it
     * skip the request even though the title and start position remain stored.
     */
    private static final Runnable ESQUECER = new Runnable() {
        @Override public void run() { pendUrl = null; pendOk = null; }
    }; 

    /**
     * Guarda o vídeo para tocar quando uma TV conectar; o pedido é esquecido depois de dois minutos.
     */
    static void quandoConectar(Context c, String url, String titulo, long inicio, Runnable ok) {
        // A new call replaces any earlier pending request, because only one request is kept.
        pendUrl = url; pendInicio = inicio; pendTitulo = titulo; pendOk = ok;
        // Registers the display listener so that the arrival of a display can start this request.
        ouvir(c.getApplicationContext());
        // The timeout restarts on every call, so the two minutes count from the latest request.
        MAIN.removeCallbacks(ESQUECER);
        MAIN.postDelayed(ESQUECER, 120_000);
    }

    /** Tenta tocar uma URL direta na TV. Devolve false se não der: sem segundo monitor, sem permissão de sobreposição ou com erro ao abrir. */
    static boolean tocar(Context c, String url, String titulo) { return tocar(c, url, titulo, 0); }

    /** Mesma coisa, mas começando na posição indicada (ms). */
    static boolean tocar(Context c, final String urlOriginal, final String titulo, final long inicio) {
        // Calls TvCast.marcarInicio before anything else, so the call happens even when the method
        // later returns false.
        TvCast.marcarInicio();
        Context app = c.getApplicationContext();
        Display d = tela(app);
        // Fails fast without changing any state when no presentation display exists or the overlay
        // permission is missing.
        if (d == null || !podeSobrepor(app)) return false;
        try {
            // Tears down any previous session first, because all windows and the player live in
            // single static fields.
            parar();
            // From API 26 on, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions
            // use TYPE_SYSTEM_ALERT. The same type is reused for the phone bar.
            int tipo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // A context bound to the TV display makes its WindowManager and views target that
            // screen rather than the phone.
            Context dc = app.createDisplayContext(d);

            wmTv = (WindowManager) dc.getSystemService(Context.WINDOW_SERVICE);
            raizTv = new FrameLayout(dc);
            raizTv.setBackgroundColor(Color.BLACK);
            superficie = new SurfaceView(dc);
            raizTv.addView(superficie, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // Aviso mostrado enquanto o vídeo carrega.
            aviso = new TextView(dc);
            aviso.setTextColor(Color.WHITE);
            aviso.setTextSize(28);
            aviso.setGravity(Gravity.CENTER);
            aviso.setText("Carregando" + (titulo != null ? " " + titulo : "") + "...");
            raizTv.addView(aviso, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            // The TV window covers the whole display, cannot take focus or touches and keeps the
            // screen on, so the phone stays the only input surface.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, tipo,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.OPAQUE);
            // The window is attached before the player is created; if anything after this throws,
            // the catch calls parar, which removes it again.
            wmTv.addView(raizTv, lp);
            janelaTv = raizTv;
            // A session started while the app is visible already counts as seen, so leaving the
            // app will close it.
            vistoNaFrente = appVisivel;

            telaId = d.getDisplayId();
            // For live streams, the start offset and the seek buttons are not used, and the
            // address is rewritten to HLS.
            final boolean aoVivo = TvRede.aoVivo(urlOriginal);
            // The player events run the loading text, the initial seek, error reporting, closing
            // at the end and aspect fitting against the static views of this session.
            video = new Ijk(new Ijk.Eventos() {
                public void pronto() {
                    aviso.setVisibility(View.GONE);
                    // Seeks to the requested start only for on-demand video with a positive
                    // offset, and always before start.
                    if (video != null && inicio > 0 && !aoVivo) video.irPara(inicio);
                    if (video != null) video.start();
                }
                public void erro() {
                    aviso.setVisibility(View.VISIBLE);
                    aviso.setText("Não foi possível tocar este vídeo na TV.");
                    Toast.makeText(app, "A TV não conseguiu tocar este vídeo.", Toast.LENGTH_LONG).show();
                }
                // Ending behaves like a first tap on the close button: playback stops, the TV
                // turns black and the bar keeps only the phone and close buttons.
                public void fim() {
                    if (btnSair != null) btnSair.performClick();
                }
                public void tamanho(int w, int h) { caber(w, h); }
            });
            TvTela.urlOriginal = urlOriginal;
            // ao vivo toca pelo endereço HLS
            urlTocada = aoVivo ? TvRede.paraHls(urlOriginal) : urlOriginal;
            // ignorarVisto is true only while the stream opens, and the finally block resets it
            // even when abrir throws.
            TvCast.ignorarVisto = true;
            try {
                video.abrir(urlTocada);
            } finally {
                TvCast.ignorarVisto = false;
            }

            // The surface is handed to the player when it is created and detached when it is
            // destroyed; the null checks cover callbacks that arrive after parar.
            superficie.getHolder().addCallback(new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder h) { if (video != null) video.superficie(h.getSurface()); }
                public void surfaceDestroyed(SurfaceHolder h) { if (video != null) video.superficie(null); }
                public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
            });

            // ---- barra flutuante no celular ----
            wmCel = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            // Live streams get a bar without the seek buttons.
            controle = controle(app, aoVivo);
            WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, tipo,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // Anchors the bar to the top-right corner, so lp2.y is the distance from the top edge
            // that the drag handler later changes.
            lp2.gravity = Gravity.TOP | Gravity.END;
            // Converts 80 dp to pixels; at density 2.0 the bar starts 160 px from the top.
            lp2.y = Math.round(80 * app.getResources().getDisplayMetrics().density);
            wmCel.addView(controle, lp2);

            // Registers the listener so that removing this display ends the session; ouvir does
            // nothing if it is already registered.
            ouvir(app);
            Log.i("priv8tg", "tvtela: tocando na tela " + telaId + " (" + d.getName() + ")");
            return true;
        } catch (Throwable t) {
            Log.i("priv8tg", "tvtela: " + t);
            parar();
            return false;
        }
    }

    /** Centraliza o vídeo na TV mantendo a proporção. */
    private static void caber(int vw, int vh) {
        // Skips the fit while sizes are unknown: no session, a zero video size, or a root that has
        // not been laid out yet.
        if (raizTv == null || superficie == null || vw <= 0 || vh <= 0) return;
        int aw = raizTv.getWidth(), ah = raizTv.getHeight();
        if (aw <= 0 || ah <= 0) return;
        // First fills the width and derives the height. For a 1920x1080 area and a 1280x720 video,
        // h = 1920*720/1280 = 1080, which fits, so the surface is 1920x1080.
        int w = aw, h = Math.round(aw * (float) vh / vw);
        // If the height overflows, it fits the height instead. For a 640x480 video on 1920x1080, h
        // would be 1440 > 1080, so h = 1080 and w = 1080*640/480 = 1440, leaving bars at the
        // sides.
        if (h > ah) { h = ah; w = Math.round(ah * (float) vw / vh); }
        superficie.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    /** Posição atual do vídeo na TV, ou -1 sem vídeo. */
    static long posicao() { return video == null ? -1 : video.posicao(); }

    /** Solta o reprodutor e remove as janelas da TV e do celular. */
    static void parar() {
        // Each teardown step has its own try, so a failure releasing the player does not stop the
        // windows from being removed.
        try { if (video != null) video.soltar(); } catch (Throwable ignorado) {}
        try { if (janelaTv != null) wmTv.removeView(janelaTv); } catch (Throwable ignorado) {}
        try { if (controle != null) wmCel.removeView(controle); } catch (Throwable ignorado) {}
        // The fields are reset unconditionally afterwards, so tocando() is false and parar can be
        // called again at no cost.
        janelaTv = null; raizTv = null; superficie = null; controle = null;
        btnSair = null;
        video = null; telaId = Display.INVALID_DISPLAY;
        urlTocada = urlOriginal = null;
    }

    /** Escuta a TV entrar e sair: cair encerra a reprodução. */
    private static void ouvir(final Context app) {
        // Registers at most one listener, guarded by the ouvinte field.
        if (ouvinte != null) return;
        ouvinte = new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int id) {
                // uma TV acabou de entrar: toca o que estava aguardando, depois de um pequeno atraso
                final String url = pendUrl;
                // Ignores the new display when nothing is pending, a session already runs or no
                // presentation display is actually available.
                if (url == null || tocando() || tela(app) == null) return;
                final String titulo = pendTitulo;
                final long ini = pendInicio;
                final Runnable ok = pendOk;
                // Consumes the request before the delayed start, so a second display event cannot
                // start it twice.
                pendUrl = null; pendOk = null;
                // Waits 1.5 s before calling tocar, and runs the caller's callback only when tocar
                // reports success.
                MAIN.postDelayed(new Runnable() {
                    @Override public void run() { if (tocar(app, url, titulo, ini) && ok != null) ok.run(); }
                }, 1500);
            }
            @Override public void onDisplayRemoved(int id) {
                // Only the display being played on counts. While idle telaId is
                // Display.INVALID_DISPLAY, so no real display matches.
                if (id == telaId) { parar(); }
            }
            @Override public void onDisplayChanged(int id) {}
        };
        ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(ouvinte, MAIN);
    }

    private static WindowManager wmCel;
    private static View controle;

    /**
     * Builds the phone bar: a rounded horizontal strip with a label that returns to the app,
     * optional seek buttons, pause or resume, continue on the phone, and close. The views are
     * created with the application context.
     */
    private static View controle(final Context c, boolean aoVivo) {
        final float dp = c.getResources().getDisplayMetrics().density;
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        // Converts 8 dp to pixels and uses it for the padding of both the bar and the label.
        int p = Math.round(8 * dp);
        l.setPadding(p, p, p, p);
        GradientDrawable fundo = new GradientDrawable();
        fundo.setColor(0xE6202633);
        fundo.setCornerRadius(24 * dp);
        l.setBackground(fundo);

        final TextView rot = new TextView(c);
        rot.setText("Na TV");
        rot.setTextColor(Color.WHITE);
        rot.setTextSize(15);
        rot.setGravity(Gravity.CENTER);
        rot.setPadding(p, p, p, p);
        l.addView(rot);

        final TextView volta = botao(c, "«10");
        final TextView pausa = botao(c, "II");
        final TextView frente = botao(c, "10»");
        TextView celular = botao(c, "📱");      // continuar o vídeo no celular
        btnSair = botao(c, "✕");   // encerrar

        // ao vivo, recuar e avançar não entram na barra
        if (!aoVivo) l.addView(volta);
        // The buttons are added in a fixed left-to-right order: back, pause, forward, phone,
        // close.
        l.addView(pausa);
        if (!aoVivo) l.addView(frente);
        l.addView(celular);
        l.addView(btnSair);

        // Hands playback over to the phone through TvCast.
        celular.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { TvCast.continuarNoCelularDaTela(); }
        });
        // Tapping the label brings the app back.
        rot.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { TvCast.voltarAoApp(c); }
        });
        volta.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (video != null) video.pular(-PULO_MS); }
        });
        frente.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (video != null) video.pular(PULO_MS); }
        });
        // The button reads the player's state on each tap rather than keeping its own flag, and
        // its label shows the action that the next tap will perform.
        pausa.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (video == null) return;
                if (video.tocando()) { video.pause(); pausa.setText("▶"); }
                else { video.start(); pausa.setText("II"); }
            }
        });
        // The first tap releases the player and nulls it, which also makes the seek and pause
        // handlers do nothing; a tap when video is null calls parar.
        btnSair.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (video == null) { parar(); return; }
                try {
                    video.soltar();
                } catch (Throwable ignorado) {}
                // o primeiro toque só para o vídeo e deixa a TV em preto; o segundo fecha tudo
                if (superficie != null) superficie.setVisibility(View.GONE);
                // Clearing the player lets the next tap reach the full parar branch above.
                video = null;
                aviso.setVisibility(View.VISIBLE);
                aviso.setText("Vídeo parado.");
                rot.setText("TV em preto");
                volta.setVisibility(View.GONE);
                pausa.setVisibility(View.GONE);
                frente.setVisibility(View.GONE);
                Toast.makeText(c, "A TV fica em preto até desconectar o espelhamento. "
                        + "Toque no X de novo para voltar a mostrar o celular nela.", Toast.LENGTH_LONG).show();
            }
        });

        // arrastar a barra na vertical
        l.setOnTouchListener(new View.OnTouchListener() {
            // Raw Y of the finger and the window offset, both captured at ACTION_DOWN.
            float ty0, y0;
            @Override public boolean onTouch(View v, MotionEvent e) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
                if (e.getAction() == MotionEvent.ACTION_DOWN) { y0 = e.getRawY(); ty0 = lp.y; }
                else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    // The new offset is the start offset plus the finger's travel, clamped at 0. A
                    // touch down at y 500 with lp.y 200 that moves to 450 gives 150.
                    lp.y = Math.max(0, Math.round(ty0 + e.getRawY() - y0));
                    try { wmCel.updateViewLayout(v, lp); } catch (Throwable ignorado) {}
                }
                return true;
            }
        });
        return l;
    }

    /**
     * Creates a white 44x44 dp square label with a 4 dp left margin, used for every bar button.
     */
    private static TextView botao(Context c, String txt) {
        float dp = c.getResources().getDisplayMetrics().density;
        TextView t = new TextView(c);
        t.setText(txt);
        t.setTextColor(Color.WHITE);
        t.setTextSize(18);
        t.setGravity(Gravity.CENTER);
        int s = Math.round(44 * dp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.leftMargin = Math.round(4 * dp);
        t.setLayoutParams(lp);
        return t;
    }

    /** IjkMediaPlayer acessado por reflexão. */
    static final class Ijk {
        /**
         * Package prefix from which the player class and the listener interfaces are loaded by
         * name.
         */
        private static final String PKG = "tv.danmaku.ijk.media.player.";
        private final Class<?> cls;
        private final Object mp;

        /**
         * Throws when the player library is not on the classpath; tocar catches that, cleans up
         * and returns false.
         */
        Ijk(Eventos ev) throws Exception {
            cls = Class.forName(PKG + "IjkMediaPlayer");
            mp = cls.newInstance();

            // The options are passed straight to setOption with their numeric category, and a
            // failing option is ignored without stopping construction.
            opcao(4, "mediacodec", 1);
            opcao(4, "mediacodec-auto-rotate", 1);
            opcao(4, "mediacodec-handle-resolution-change", 1);
            opcao(4, "framedrop", 1);
            opcao(1, "reconnect", 1);
            opcao(1, "dns_cache_clear", 1);

            // Each listener interface is implemented by a dynamic proxy that forwards to the
            // Eventos methods.
            ouvinte("OnPreparedListener", ev);
            ouvinte("OnErrorListener", ev);
            ouvinte("OnCompletionListener", ev);
            ouvinte("OnVideoSizeChangedListener", ev);
        }

        /**
         * Looks up setOption on each call and discards any reflection or player error.
         */
        private void opcao(int cat, String chave, long valor) {
            try {
                cls.getMethod("setOption", int.class, String.class, long.class).invoke(mp, cat, chave, valor);
            } catch (Throwable ignorado) {}
        }

        /**
         * Loads the nested interface IMediaPlayer$<nome> and registers the proxy through the
         * matching set<nome> method.
         */
        private void ouvinte(String nome, final Eventos ev) throws Exception {
            Class<?> ifc = Class.forName(PKG + "IMediaPlayer$" + nome);
            // The handler also answers hashCode, equals and toString with identity semantics, so
            // the proxy behaves as a normal object inside the player.
            Object h = Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{ifc}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] a) {
                    String n = m.getName();
                    if ("onPrepared".equals(n)) ev.pronto();
                    else if ("onError".equals(n)) { ev.erro(); return Boolean.TRUE; }
                    else if ("onCompletion".equals(n)) ev.fim();
                    else if ("onVideoSizeChanged".equals(n)) {
                        // The size event arguments are the player, the width, the height and the
                        // sample aspect ratio as a numerator and denominator; the width is scaled
                        // with integer division, so 720 with 4/3 becomes 960.
                        int w = (Integer) a[1], h = (Integer) a[2], sw = (Integer) a[3], sh = (Integer) a[4];
                        // ajusta a largura pela proporção do pixel (sar)
                        ev.tamanho(sw > 0 && sh > 0 ? w * sw / sh : w, h);
                    } else if ("hashCode".equals(n)) return System.identityHashCode(proxy);
                    else if ("equals".equals(n)) return proxy == a[0];
                    else if ("toString".equals(n)) return "priv8-ijk";
                    // Any other method, including the void callbacks, returns null.
                    return null;
                }
            });
            cls.getMethod("set" + nome, ifc).invoke(mp, h);
        }

        /**
         * Callbacks from the player: ready, error, playback finished and display size after the
         * pixel aspect correction.
         */
        interface Eventos {
            void pronto();
            void erro();
            void fim();
            void tamanho(int w, int h);
        }

        /**
         * Sets the source and starts an asynchronous prepare; pronto fires later when the player
         * is ready, and reflection failures propagate to tocar.
         */
        void abrir(String url) throws Exception {
            cls.getMethod("setDataSource", String.class).invoke(mp, url);
            cls.getMethod("prepareAsync").invoke(mp);
        }

        /**
         * A null surface detaches the output, as the surfaceDestroyed callback in tocar does.
         */
        void superficie(Surface s) {
            try { cls.getMethod("setSurface", Surface.class).invoke(mp, s); } catch (Throwable ignorado) {}
        }

        void start() { try { cls.getMethod("start").invoke(mp); } catch (Throwable ignorado) {} }
        void pause() { try { cls.getMethod("pause").invoke(mp); } catch (Throwable ignorado) {} }

        /**
         * Reports false when the call fails, so the pause button then tries to start playback.
         */
        boolean tocando() {
            try { return (Boolean) cls.getMethod("isPlaying").invoke(mp); } catch (Throwable t) { return false; }
        }

        /**
         * Returns -1 when the call fails, which matches what posicao() reports when there is no
         * player.
         */
        long posicao() {
            try { return (Long) cls.getMethod("getCurrentPosition").invoke(mp); } catch (Throwable t) { return -1; }
        }

        void irPara(long ms) {
            try { cls.getMethod("seekTo", long.class).invoke(mp, ms); } catch (Throwable ignorado) {}
        }

        /**
         * Seeks relative to the current position and clamps the result to the valid range; any
         * reflection failure skips the seek.
         */
        void pular(long delta) {
            try {
                long p = (Long) cls.getMethod("getCurrentPosition").invoke(mp);
                long dur = (Long) cls.getMethod("getDuration").invoke(mp);
                // Never seeks before 0: at 5000 ms, a step of -10000 goes to 0.
                p = Math.max(0, p + delta);
                // When the duration is known, it stays 1 s before the end: at 95000 of 100000 ms,
                // +10000 gives 105000, capped to 99000.
                if (dur > 0) p = Math.min(p, dur - 1000);
                cls.getMethod("seekTo", long.class).invoke(mp, p);
            } catch (Throwable ignorado) {}
        }

        /**
         * Releases the native player; parar and the close button both call it and ignore any
         * failure.
         */
        void soltar() {
            try { cls.getMethod("release").invoke(mp); } catch (Throwable ignorado) {}
        }
    }
}
