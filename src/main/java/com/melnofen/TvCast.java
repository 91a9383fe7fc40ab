/*
 * Adds a casting button to the host app's player screens and runs one casting session, either on a
 * network TV through TvRede or on a mirrored display through TvTela. The lifecycle callbacks
 * record the last player and the foreground screen. The button's dialog sends the last seen video
 * URL with the phone's position, then closes the phone player and shows the TvControle overlay,
 * whose actions seek, pause, stop or move playback back to the phone. The static session fields
 * are shared by main-thread callbacks, worker threads and the callback server thread. install must
 * run first, because appCtx is only set there.
 */
package com.melnofen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "Transmitir" do player: manda o vídeo que o app está tocando para uma TV da
 * rede ou mostra só o vídeo na TV espelhada.
 *
 * Um ActivityLifecycleCallbacks acompanha as telas do app; as telas cujo nome
 * contém "Player" ganham um botão com o ícone desenhado neste arquivo.
 */
final class TvCast implements Application.ActivityLifecycleCallbacks {
    /**
     * Application context captured by install; used wherever no live Activity is at hand, such as
     * toasts and starting the player from assumir.
     */
    private static Context appCtx;

    /** Inicia a funcionalidade: chamar uma vez no onCreate do Application. */
    static void install(Application app) {
        appCtx = app.getApplicationContext();
        // One instance is registered, but all state is static, so callbacks and static entry
        // points see the same session.
        app.registerActivityLifecycleCallbacks(new TvCast());
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {
        // Any activity whose class name contains "Player" counts as a player screen; its creation
        // time is what seguirNaTv compares with sessaoDesde.
        if (a.getClass().getName().contains("Player")) {
            ultimoPlayer = new WeakReference<>(a);
            playerCriadoEm = System.currentTimeMillis();
        }
    }

    static volatile boolean ignorarVisto; // não seguir o player do celular
    /**
     * Copy of the phone player's launch intent, replayed by assumir to reopen the player with the
     * same extras.
     */
    private static volatile Intent intentCelular;     // pra voltar ao celular
    /**
     * Creation time of the newest player screen, in currentTimeMillis.
     */
    private static volatile long playerCriadoEm;
    /**
     * Until this time SAIU ignores pauses; set by ignorarSaida while a system screen such as cast
     * settings is open.
     */
    private static volatile long ignorarSaidaAte;

    // --- controle do retorno (avanço, pausa, continuar no celular) -----------
    private static volatile TvRede.Tv sessaoTv;      // onde está tocando
    private static volatile String sessaoUrl;        // qual é (pra abrir no celular)
    /**
     * Stays 0 when there is nothing to seek; PULAR_CENA clears it once the seek is done or
     * abandoned.
     */
    private static volatile long seekPendente;       // ms para ir ao abrir a cena do celular
    /**
     * Deadline for PULAR_CENA retries, 25 s after retomarEm.
     */
    private static volatile long seekAte;
    /**
     * Session start time; player screens created more than 1.5 s after it count as newly opened by
     * the user.
     */
    private static volatile long sessaoDesde;
    private static volatile long posTv;       // melhor posição conhecida na TV (ms)
    /**
     * posTv and posEm form an estimate: while playing, the position at time T is posTv plus (T
     * minus posEm), as computed in posicaoTv.
     */
    private static volatile long posEm;       // quando posTv foi medida (currentTimeMillis)
    private static volatile boolean tvPausada;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Retries every 500 ms until the phone's video view reports isPlaying, then seeks it to
     * seekPendente; seeking before playback starts is skipped by this check.
     */
    private static final Runnable PULAR_CENA = new Runnable() {
        @Override public void run() {
            // Gives up when the deadline passes, so a player that never starts does not keep the
            // loop alive.
            if (seekPendente <= 0 || System.currentTimeMillis() > seekAte) {
                seekPendente = 0;
                return;
            }
            try {
                Activity player = ultimaTela();
                // The video view is reached by reflection on the player's mVideoView field,
                // searched through superclasses by campo.
                Object view = player != null && player.getClass().getName().contains("Player")
                        ? campo(player, "mVideoView") : null;
                boolean pronto = view != null && (Boolean) view.getClass().getMethod("isPlaying")
                        .invoke(view);
                if (pronto) {
                    view.getClass().getMethod("seekTo", int.class)
                            .invoke(view, (int) seekPendente);
                    android.util.Log.i("priv8tg", "tvcast: celular foi para " + hms(seekPendente));
                    seekPendente = 0;
                    return;
                }
            } catch (Throwable e) {
                android.util.Log.i("priv8tg", "tvcast: ir para a cena " + e);
            }
            // Reached both when the view is not ready and after an exception, so failures are also
            // retried until seekAte.
            MAIN.postDelayed(this, 500);
        }
    };

    /**
     * Posted 2.5 s after each onActivityPaused and removed on every resume, so moving between
     * screens inside the app cancels it before it runs.
     */
    private static final Runnable SAIU = new Runnable() {
        @Override public void run() {
            // Skipped while the app is in front again or inside an ignorarSaida window.
            if (naFrente || System.currentTimeMillis() < ignorarSaidaAte) return;
            try { // com a tela apagada não conta como saída
                android.os.PowerManager pm = (android.os.PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
                // isInteractive exists from KITKAT_WATCH; older devices use isScreenOn. A pause
                // caused by turning the screen off returns here and keeps the TV playing.
                if (!(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn())) return;
            } catch (Throwable ignored) {}
            android.util.Log.i("priv8tg", "tvcast: saiu do app");
            // Tells the mirrored display first, then ends the network session.
            TvTela.appSaiu();
            pararNaTv();
        }
    };
    private static final String ROTULO = "Transmitir";

    private static WeakReference<Activity> ultimoPlayer;
    /**
     * Opened once per process and never closed here, so later sessions reuse the same port and
     * callback URL.
     */
    private static ServerSocket retorno;        // recebe a posição do Roku

    /**
     * Starts a tiny HTTP listener that the TV calls with its playback position; synchronized so
     * two concurrent sends cannot open two sockets.
     */
    private static synchronized void abrirRetorno() {
        if (retorno != null) return;
        String ip = ipLocal();
        // Without a site-local IPv4 address the TV could not reach the phone, so no listener is
        // opened and voltaRoku is not set.
        if (ip == null) return;
        try {
            // Port 0 lets the system pick a free port, which is then published in the callback
            // URL.
            final ServerSocket s = new ServerSocket(0);
            retorno = s;
            TvRede.voltaRoku = "http://" + ip + ":" + s.getLocalPort() + "/p";
            Thread t = new Thread(new Runnable() { @Override public void run() {
                while (!s.isClosed()) {
                    try (Socket c = s.accept()) {
                        c.setSoTimeout(3000);
                        // Only the request line is read; headers and body are ignored.
                        String pedido = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8")).readLine();
                        // Every request gets an empty 204 reply before parsing, so the caller is
                        // never left waiting.
                        c.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                        c.close();
                        if (pedido == null) continue;
                        // GET /p?pos=MS&st=playing|pause
                        java.util.regex.Matcher m = java.util.regex.Pattern
                                .compile("[?&]pos=(\\d+).*?[&]st=(\\w+)").matcher(pedido);
                        // Reports are only applied while the active session is on a device whose
                        // tipo is the one checked here; other reports are dropped.
                        if (m.find() && sessaoTv != null && "Roku".equals(sessaoTv.tipo)) {
                            posTv = Long.parseLong(m.group(1));
                            posEm = System.currentTimeMillis();
                            tvPausada = !"playing".equals(m.group(2));
                        }
                    } catch (Throwable ignored) {}
                }
            }}, "priv8-retorno-roku");
            // Daemon thread, so the blocking accept does not keep the process alive.
            t.setDaemon(true); t.start();
        } catch (Throwable e) { android.util.Log.i("priv8tg", "tvcast: retorno " + e); }
    }

    /**
     * Latest playable URL accepted by visto; escolher offers casting only when it or a session
     * exists.
     */
    private static volatile String ultimaUrl;

    /** Guarda a URL de vídeo que o player abriu e, havendo sessão na TV, segue o celular. */
    static void visto(String url) {
        if (url == null) return;
        try {
            // The matches are made on the lowercased copy, but the original URL is stored and
            // sent.
            String u = url.toLowerCase();
            if (u.startsWith("http://127.") || u.startsWith("http://localhost")) return; // endereço local
            boolean vod = u.matches("https?://[^/]+/(live|movie|series)/[^/]+/[^/]+/[^/?]+\\.\\w+(\\?.*)?");
            boolean curta = u.matches("https?://[^/]+/[^/]+/[^/]+/\\d+(\\.\\w+)?"); // /user/pass/id
            if (!vod && !curta) return;
            ultimaUrl = url;
            // ignorarVisto still lets the URL be recorded; it only stops the session from
            // following the phone.
            if (!ignorarVisto) seguirNaTv(url);
        } catch (Throwable ignored) {}
    }

    /**
     * Decides what happens when the phone player opens a URL during a session. The same video
     * reopened on a new player screen hands playback back to the phone; a different video replaces
     * the one on the TV. With no session it does nothing.
     */
    private static void seguirNaTv(final String url) {
        // Example: session started at 10 000 and player created at 12 000 gives true; a player
        // created at 11 000, still from the original cast, gives false.
        boolean abriu = playerCriadoEm > sessaoDesde + 1500; // tela de player NOVA desde a sessão
        if (TvTela.tocando()) {
            if (TvTela.mesmoVideo(url)) {
                // continuarDaTela with false resumes on the already open player instead of
                // launching another one.
                if (abriu) MAIN.post(new Runnable() { @Override public void run() { continuarDaTela(false); } });
                return;
            }
        } else if (sessaoTv != null) {
            if (url.equals(sessaoUrl)) {
                if (abriu) continuarNoCelular(false);
                return;
            }
        } else return;
        // The 300 ms delay lets the new player screen finish creating before it is closed.
        MAIN.postDelayed(new Runnable() { @Override public void run() {
            // Outro vídeo aberto no celular: fecha o player e manda o novo vídeo para a sessão.
            final Activity a = ultimoPlayer == null ? null : ultimoPlayer.get();
            final String titulo = a == null ? null : titulo(a);
            // The new player's intent replaces the saved one, so "continue on phone" reopens the
            // newest video.
            if (a != null && a.getIntent() != null) intentCelular = new Intent(a.getIntent());
            if (a != null && !a.isFinishing()) a.finish();
            // Resetting sessaoDesde makes the player that is being closed here count as old if its
            // URL is seen again.
            sessaoDesde = System.currentTimeMillis();
            final TvRede.Tv tv = sessaoTv;
            if (TvTela.tocando()) {
                if (!TvTela.mesmoVideo(url))
                    TvTela.tocar(app(a), url, titulo);
            } else if (tv != null && !url.equals(sessaoUrl)) {
                sessaoUrl = url;
                // The new video starts at 0 and playing, so the position estimate restarts.
                posTv = 0; posEm = System.currentTimeMillis(); tvPausada = false;
                mostrarControle();
                final Context c = app(a);
                Toast.makeText(c, "Mandando para " + tv.nome + "...", Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() { @Override public void run() {
                    // The network send runs off the main thread; only the result toast is posted
                    // back.
                    final String erro = TvRede.enviar(tv, url, titulo);
                    android.util.Log.i("priv8tg", "tvcast: trocou na " + tv + " -> " + (erro == null ? "ok" : erro));
                    MAIN.post(new Runnable() { @Override public void run() {
                        Toast.makeText(c, erro == null ? "Tocando em " + tv.nome
                                : "Não deu para trocar na " + tv.nome + ": " + erro, Toast.LENGTH_LONG).show();
                    }});
                }}).start();
            }
        }}, 300);
    }

    @Override public void onActivityStarted(Activity a) {}

    /** Marca o início da sessão: só telas de player abertas depois disto contam como novas. */
    static void marcarInicio() {
        sessaoDesde = System.currentTimeMillis();
    }

    /**
     * Falls back to the saved application context when the activity is gone.
     */
    private static Context app(Activity a) { return a != null ? a.getApplicationContext() : appCtx; }

    /** Para o vídeo na TV e fecha o controle. */
    static void pararNaTv() {
        // Session fields are cleared before the network call, so later callbacks see no session
        // even while the stop request is still running.
        final TvRede.Tv tv = sessaoTv;
        sessaoTv = null; sessaoUrl = null;
        TvControle.fechar();
        if (tv == null) return;
        new Thread(new Runnable() { @Override public void run() {
            // This overload of TvRede.parar returns null on success, as the log line shows.
            String err = TvRede.parar(tv);
            android.util.Log.i("priv8tg", "tvcast: parou na " + tv + " -> " + (err == null ? "ok" : err));
        }}).start();
    }

    // ---- continuar no celular -------------------------------------------

    private static long posicaoCelular(Activity a) {
        // Reads the phone player's position by reflection; any failure returns 0, which callers
        // treat as "start from the beginning".
        try {
            Object o = campo(a, "mVideoView");
            if (o == null) return 0;
            long p = ((Number) o.getClass().getMethod("getCurrentPosition")
                    .invoke(o)).longValue();
            // Positions up to 3 s are treated as 0. For example 2500 gives 0 and 3500 gives 3500.
            return p > 3000 ? p : 0;
        } catch (Throwable e) { return 0; }
    }

    /**
     * Returns the TV position in ms or -1 if unknown. Other device types are asked directly; for
     * the callback device type, or when asking fails, the local estimate is used.
     */
    private static long posicaoTv(final TvRede.Tv tv) {
        if (!"Roku".equals(tv.tipo)) {
            long p = TvRede.posicao(tv);
            if (p >= 0) return p;
        }
        // posEm is 0 only before the first session sets it.
        if (posEm == 0) return -1; // sem posição conhecida
        // Example: posTv 60 000 measured 10 s ago while playing gives 70 000; if paused it stays
        // 60 000.
        return posTv + (tvPausada ? 0 : System.currentTimeMillis() - posEm);
    }

    /** Para na TV e continua no celular da posição em que a TV estava. */
    static void continuarNoCelular(final boolean abrirPlayer) {
        // Session values are read before the thread starts, because pararNaTv will clear them.
        final TvRede.Tv tv = sessaoTv;
        if (tv == null) return;
        final String url = sessaoUrl;
        final Intent it = intentCelular;
        new Thread(new Runnable() { @Override public void run() {
            // Live streams get -1, so no seek is requested and the toast omits the time.
            final long pos = url != null && TvRede.aoVivo(url) ? -1 : posicaoTv(tv);
            MAIN.post(new Runnable() { @Override public void run() {
                // Stopping and resuming run on the main thread, since they touch the overlay and
                // start activities.
                pararNaTv();
                assumir(pos, abrirPlayer ? it : null);
            }});
        }}).start();
    }

    static void continuarNoCelularDaTela() {
        continuarDaTela(true);
    }

    /** Para o vídeo da TV espelhada e continua no celular da mesma posição. */
    private static void continuarDaTela(boolean abrirPlayer) {
        // Does nothing unless the mirrored display is playing; the position is read before
        // TvTela.parar.
        if (!TvTela.tocando()) return;
        long pos = TvTela.posicao();
        TvTela.parar();
        assumir(pos, abrirPlayer ? intentCelular : null);
    }

    /** Continua no celular a partir de pos, reabrindo o player se houver intent. */
    private static void assumir(long pos, Intent volta) {
        // Queues the seek first; PULAR_CENA waits for the reopened player to start playing.
        retomarEm(pos);
        Context ctx = appCtx;
        if (volta != null) { try {
            Activity top = ultimaTela();
            // A live activity starts the player in the current task; otherwise the application
            // context needs FLAG_ACTIVITY_NEW_TASK.
            if (top != null && !top.isFinishing()) top.startActivity(new Intent(volta));
            else ctx.startActivity(new Intent(volta).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) { android.util.Log.i("priv8tg", "tvcast: voltar ao celular " + e); }}
        String msg = pos > 0 ? "Continuando no celular de " + hms(pos) : "Continuando no celular";
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
        android.util.Log.i("priv8tg", "tvcast: continua no celular" + (pos > 0 ? " de " + hms(pos) : ""));
    }

    /**
     * Example: 3 725 000 ms gives "1:02:05"; 65 000 ms gives "1:05".
     */
    private static String hms(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(java.util.Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(java.util.Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Pede para a cena do celular ir a pos quando o player abrir. */
    private static void retomarEm(long pos) {
        // Same 3 s threshold as posicaoCelular, so tiny or unknown positions (0, -1) never trigger
        // a seek.
        if (pos <= 3000) return;
        seekPendente = pos;
        seekAte = System.currentTimeMillis() + 25000;
        // Removing first keeps a single retry loop even when called twice.
        MAIN.removeCallbacks(PULAR_CENA);
        MAIN.postDelayed(PULAR_CENA, 500);
    }

    /**
     * Walks the class and its superclasses looking for a declared field; returns null if none has
     * it. Exceptions other than a missing field reach the caller.
     */
    private static Object campo(Object o, String nome) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(nome);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {}
        }
        return null;
    }

    // ---- controle da TV ---------------------------------------------------

    /** Volta ao aplicativo sem interromper a transmissão. */
    static void voltarAoApp(final Context ctx) {
        // Without a usable foreground screen it launches the app's launcher intent instead.
        final Activity tela = ultimaTela();
        if (tela == null || tela.isFinishing()) {
            try {
                Intent li = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                if (li != null) ctx.startActivity(li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable ignored) {}
            return;
        }
        // Tenta trazer a tarefa para a frente algumas vezes.
        MAIN.post(new Runnable() { int vezes;
            @Override public void run() {
                // Stops once the app is in front, the screen is closing, or after 9 attempts
                // spaced 800 ms apart.
                if (naFrente() || tela.isFinishing() || vezes++ > 8) return;
                try {
                    ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
                            .moveTaskToFront(tela.getTaskId(), 0);
                } catch (Throwable ignored) {}
                MAIN.postDelayed(this, 800);
            }
        });
    }

    private static void mostrarControle() {
        // Uses whatever session is current; the overlay's actions capture this tv, not later
        // sessions.
        final TvRede.Tv tv = sessaoTv;
        if (tv == null) return;
        TvControle.mostrar(appCtx, tv.nome,
                sessaoUrl != null && TvRede.aoVivo(sessaoUrl),
                new TvControle.Acoes() {
            @Override public void voltarAoApp() { TvCast.voltarAoApp(appCtx); }
                // Updates the local estimate before sending the command. Example: p 30 000 and
                // delta -60 000 gives 0 because of the max.
                @Override public void pular(final long delta) {
                    new Thread(new Runnable() { @Override public void run() {
                    // A TV position is read on this thread, not the main one, as continuarNoCelular does.
                    long p = posicaoTv(tv);
                    if (p >= 0) { posTv = Math.max(0, p + delta); posEm = System.currentTimeMillis(); }
                        String err = TvRede.pular(tv, delta);
                        if (err != null) android.util.Log.i("priv8tg", "tvcast: pular " + err);
                    }}).start();
                }
                @Override public void pausar(final boolean pausa) {
                    new Thread(new Runnable() { @Override public void run() {
                    // The position is frozen at the moment of pausing, so posicaoTv stops adding
                    // elapsed time once tvPausada is true.
                    long p = posicaoTv(tv);
                    if (p >= 0) { posTv = p; posEm = System.currentTimeMillis(); }
                    tvPausada = pausa;
                        String err = TvRede.pausar(tv, pausa);
                        if (err != null) android.util.Log.i("priv8tg", "tvcast: pausar " + err);
                    }}).start();
                }
                @Override public void parar() { pararNaTv(); }
                @Override public void noCelular() { continuarNoCelular(true); }
            });
    }

    /**
     * Returns the first site-local IPv4 address of an up, non-loopback interface, such as
     * 192.168.1.20. Interfaces named "tun…" are skipped so tunnel addresses are not given to the
     * TV.
     */
    private static String ipLocal() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.getName().startsWith("tun")) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && a.isSiteLocalAddress())
                        return a.getHostAddress();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Last resumed activity of any kind, held weakly so a closed screen can be collected.
     */
    private static WeakReference<Activity> ultimaTela;
    static Activity ultimaTela() { return ultimaTela == null ? null : ultimaTela.get(); }
    static boolean naFrente() { return naFrente; }
    private static volatile boolean naFrente;

    /** Voltou ao app: cancela o "saiu" e põe o botão nas telas de player. */
    @Override public void onActivityResumed(final Activity a) {
        // naFrente is cleared on pause and set on resume, so it is true only while an app screen
        // is resumed.
        naFrente = true; ultimaTela = new WeakReference<>(a);
        MAIN.removeCallbacks(SAIU); ignorarSaidaAte = 0; // voltou ao app: cancela o "saiu"
        TvTela.appNaFrente();
        if (!a.getClass().getName().contains("Player")) return;
        // Posted so the button is added after the player's own resume work has built its views.
        MAIN.post(new Runnable() { @Override public void run() {
            if (!a.isFinishing()) botao(a);
        }});
    }

    /** Põe o ícone no lugar do botão de Chromecast do player, se houver. */
    private static boolean noTopo(final Activity a) {
        int id = a.getResources().getIdentifier("ll_chromecast_click", "id", a.getPackageName());
        View v = id == 0 ? null : a.findViewById(id);
        if (!(v instanceof ViewGroup)) return false;
        ViewGroup topo = (ViewGroup) v;
        topo.setVisibility(View.VISIBLE);
        // The tag check makes repeated resumes idempotent.
        if (topo.findViewWithTag("priv8_tvcast") != null) return true;
        // The container's own children are hidden and the click goes to the casting chooser
        // instead.
        for (int i = 0; i < topo.getChildCount(); i++) topo.getChildAt(i).setVisibility(View.GONE);
        float k = a.getResources().getDisplayMetrics().density;
        ImageView img = new ImageView(a);
        img.setTag("priv8_tvcast");
        img.setImageDrawable(new Icone());
        // 32 dp converted to pixels; with density 3 the icon is 96 × 96 px.
        int s = Math.round(32 * k);
        topo.addView(img, new LinearLayout.LayoutParams(s, s));
        topo.setFocusable(true);
        topo.setClickable(true);
        topo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) { escolher(a); }
        });
        return true;
    }

    /**
     * Fallback placement: inserts a box with the icon and label just before the view named
     * "ll_crop" in its parent LinearLayout. All errors are logged so a layout change never crashes
     * the player.
     */
    private static void botao(final Activity a) {
        try {
            // Adiciona o botão "Transmitir" na barra do player (não só a logo).
            if (noTopo(a)) return;
            int crop = a.getResources().getIdentifier("ll_crop", "id", a.getPackageName());
            View c = crop == 0 ? null : a.findViewById(crop);
            if (c == null || !(c.getParent() instanceof LinearLayout)) return;
            LinearLayout barra = (LinearLayout) c.getParent();
            // The tag prevents a second button on repeated resumes.
            if (barra.findViewWithTag("priv8_tvcast") != null) return;

            float k = a.getResources().getDisplayMetrics().density;
            LinearLayout box = new LinearLayout(a);
            box.setTag("priv8_tvcast");
            box.setOrientation(LinearLayout.HORIZONTAL);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            box.setFocusable(true);
            box.setClickable(true);
            Drawable bg = c.getBackground(); // mesmo fundo do botão crop
            // The background is copied through its ConstantState and mutated, so state changes on
            // this button do not alter the original button's drawable.
            if (bg != null && bg.getConstantState() != null) box.setBackground(bg.getConstantState().newDrawable().mutate());

            ImageView img = new ImageView(a);
            img.setImageDrawable(new Icone());
            int s = Math.round(30 * k);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(s, s);
            ip.gravity = Gravity.CENTER;
            box.addView(img, ip);

            TextView tv = new TextView(a);
            // Font size, colours and typeface are copied from the first TextView inside the crop
            // button; defaults are 15 sp white.
            TextView pai = textoDe(c);
            if (pai != null) { tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, pai.getTextSize());
                tv.setTextColor(pai.getTextColors()); tv.setTypeface(pai.getTypeface()); }
            else { tv.setTextSize(15); tv.setTextColor(Color.WHITE); }
            tv.setSingleLine(true); tv.setGravity(Gravity.CENTER);
            tv.setText(ROTULO);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(40 * k));
            tp.gravity = Gravity.CENTER; tp.leftMargin = Math.round(5 * k);
            box.addView(tv, tp);

            // Mesmo "peso" que o botão crop, pra dividir a barra igualzinho aos vizinhos.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            ViewGroup.LayoutParams cp = c.getLayoutParams();
            if (cp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) cp;
                // A weight of 0 on the crop button is replaced by 1, so the new box still gets
                // space when its width is 0.
                lp = new LinearLayout.LayoutParams(ll.width, ll.height, ll.weight > 0 ? ll.weight : 1f);
            }
            // Insere antes do crop.
            barra.addView(box, barra.indexOfChild(c), lp);
            // An explicit weightSum is raised so the siblings keep their share. Example: sum 3
            // with three buttons of weight 1 becomes 4 with the new box.
            if (barra.getWeightSum() > 0) barra.setWeightSum(barra.getWeightSum() + lp.weight);

            // Feedback visual: aumenta um pouco quando recebe foco (controle remoto).
            box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean g) {
                    v.setScaleX(g ? 1.08f : 1f); v.setScaleY(g ? 1.08f : 1f);
                }
            });
            box.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { escolher(a); }
            });
        } catch (Throwable e) { android.util.Log.i("priv8tg", "tvcast: botão " + e); }
    }

    /** Primeiro TextView dentro da vista (pra copiar a fonte dos botões vizinhos). */
    private static TextView textoDe(View v) {
        // Depth-first search that returns the first TextView in child order, or null.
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

    /** Mostra as opções e as TVs achadas na rede. */
    private static void escolher(final Activity a) {
        final String url = ultimaUrl;
        // With no video and nothing playing there is nothing to offer, so only a toast is shown.
        if (url == null && !TvTela.tocando() && sessaoTv == null) {
            Toast.makeText(a, "Este vídeo não pode ser transmitido.", Toast.LENGTH_LONG).show();
            return;
        }
        // Each list row matches the entry at the same index here; items are the marker strings
        // added below or TvRede.Tv objects.
        final List<Object> itens = new ArrayList<>(); // "espelhar" | "parar" | "parar_tv" | Tv achada
        final ArrayAdapter<String> lista = new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, new ArrayList<String>());
        // Mirroring is offered when a presentation display already exists or the system has a cast
        // settings screen.
        if (url != null && (TvTela.tela(a) != null || telaEspelhar(a) != null)) {
            itens.add("espelhar");
            lista.add(TvTela.tela(a) != null
                    ? "TV espelhada: mostrar só o vídeo, em tela cheia" // espelho já ligado: basta abrir o vídeo lá
                    : "Espelhar na TV (Smart View / Miracast): só o vídeo, em tela cheia");
        }
        if (sessaoTv != null) { itens.add("parar_tv"); lista.add("Parar na " + sessaoTv.nome + " (voltar a assistir no celular)"); }
        if (TvTela.tocando()) { itens.add("parar"); lista.add("Parar o vídeo na TV espelhada"); }
        // Number of fixed options; discovered TVs are inserted above them.
        final int extras = itens.size();
        final AlertDialog d = new AlertDialog.Builder(a)
                .setTitle(url == null ? "Transmitir para TV" : "Procurando TVs na rede...")
                .setAdapter(lista, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface di, int which) {
                Object o = itens.get(which);
                // The markers are the same literal constants added above, so the identity
                // comparison matches them.
                if (o == "espelhar") espelhar(a, url);
                else if (o == "parar") TvTela.parar();
                else if (o == "parar_tv") pararNaTv();
                else enviar(a, (TvRede.Tv) o, url);
            }
        }).setNegativeButton("Cancelar", null).create();
        d.show();
        // Without a URL the dialog holds only stop options and no search is run.
        if (url == null) return; // sem vídeo: não busca TVs
        // The multicast lock lets discovery replies reach the phone during the 5 s search; it is
        // released after buscar returns.
        final WifiManager.MulticastLock trava = trava(a);
        new Thread(new Runnable() { @Override public void run() {
            TvRede.buscar(5000, new TvRede.Achou() {
                @Override public void tv(final TvRede.Tv tv) {
                    MAIN.post(new Runnable() { @Override public void run() {
                        // Inserting at size minus extras keeps the fixed options last. With 2
                        // extras the first TV goes to index 0 and the second to index 1.
                        int idx = itens.size() - extras;
                        itens.add(idx, tv);
                        lista.insert(tv.toString(), idx);
                    }});
                }
            });
            try { if (trava != null) trava.release(); } catch (Throwable ignored) {}
            MAIN.post(new Runnable() { @Override public void run() {
                // If the user has already closed the dialog, the title is not updated.
                if (!d.isShowing()) return;
                boolean nenhuma = itens.size() == extras;
                d.setTitle(nenhuma ? "Nenhuma TV encontrada nesta rede" : "Escolha a TV");
                // With nothing found and no other options, the empty dialog is replaced by a help
                // message.
                if (nenhuma && extras == 0) {
                    d.dismiss();
                    new AlertDialog.Builder(a).setTitle("Nenhuma TV encontrada")
                            .setMessage("Confira se a TV está ligada e no mesmo Wi-Fi deste aparelho.")
                            .setPositiveButton("OK", null).show();
                }
            }});
        }}).start();
    }

    /**
     * Sends url to tv starting at the phone's position. On success it records the session and
     * closes the phone player; on failure it shows the error if the screen is still open.
     */
    private static void enviar(final Activity a, final TvRede.Tv tv, final String url) {
        final String titulo = titulo(a);
        // The position is read on the main thread, before the phone player is closed.
        final long inicio = TvRede.aoVivo(url) ? 0 : posicaoCelular(a); // ao vivo: sem posição
        Toast.makeText(a, "Enviando para " + tv.nome + "...", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { @Override public void run() {
            // The callback listener must be open before sending, because TvRede.voltaRoku is set
            // there.
            if ("Roku".equals(tv.tipo)) abrirRetorno(); // recebe a posição do Roku
            final String erro = TvRede.enviar(tv, url, titulo, inicio);
            android.util.Log.i("priv8tg", "tvcast: " + tv + " -> " + (erro == null ? "ok" : erro));
            MAIN.post(new Runnable() { @Override public void run() {
                if (erro == null) {
                    Toast.makeText(a, "Tocando em " + tv.nome, Toast.LENGTH_LONG).show();
                    // Session state is written only after a successful send, so a failed attempt
                    // leaves any earlier session untouched.
                    sessaoTv = tv; sessaoUrl = url; sessaoDesde = System.currentTimeMillis();
                    intentCelular = a.getIntent() != null ? new Intent(a.getIntent()) : null;
                    // The estimate starts at the sent position, playing, from now.
                    posTv = inicio; posEm = System.currentTimeMillis(); tvPausada = false;
                    mostrarControle();
                    // The overlay control needs the draw-over-other-apps permission, so the user
                    // is told it is missing.
                    if (!TvTela.podeSobrepor(a))
                        Toast.makeText(a.getApplicationContext(), "Para avançar, voltar e continuar no celular, permita \"Sobrepor a outros apps\" para o PV8 CAST.",
                                Toast.LENGTH_LONG).show();
                    // sai do player do celular
                    a.finish();
                } else if (!a.isFinishing()) {
                    new AlertDialog.Builder(a).setTitle("Não foi possível transmitir")
                            .setMessage(tv.nome + ": " + erro).setPositiveButton("OK", null).show();
                }
            }});
        }}).start();
    }

    /** Mostra só o vídeo, em tela cheia, na TV espelhada (pedindo o espelho se preciso). */
    private static void espelhar(final Activity a, final String url) {
        // Without overlay permission it only explains and opens the permission screen; the user
        // must tap the button again afterwards.
        if (!TvTela.podeSobrepor(a)) {
            new AlertDialog.Builder(a).setTitle("Permitir mostrar só o vídeo na TV")
                    .setMessage("Para a TV mostrar só o vídeo, em tela cheia, sem aparecer o resto do celular, permita \"Sobrepor a outros apps\" para o PV8 CAST e toque em Transmitir de novo.")
                    .setPositiveButton("Permitir", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int which) {
                    // Leaving for the settings screen for up to 2 minutes does not count as
                    // leaving the app.
                    ignorarSaida(120000);
                    try { a.startActivity(TvTela.pedirSobrepor(a)); } catch (Throwable ignored) {}
                }
            }).setNegativeButton("Cancelar", null).show();
            return;
        }
        final String titulo = titulo(a);
        final long inicio = TvRede.aoVivo(url) ? 0 : posicaoCelular(a);
        // Run once playback starts on the mirrored display: saves the intent for returning, starts
        // the session clock and closes the phone player.
        Runnable tocando = new Runnable() { @Override public void run() {
            intentCelular = a.getIntent() == null ? null : new Intent(a.getIntent());
            sessaoDesde = System.currentTimeMillis();
            Toast.makeText(a.getApplicationContext(), "Tocando na TV. O controle fica no canto da tela.", Toast.LENGTH_LONG).show();
            if (!a.isFinishing()) a.finish();
        }};
        // If a presentation display already exists, it plays at once.
        if (TvTela.tela(a) != null) {
            if (TvTela.tocar(a, url, titulo, inicio)) tocando.run();
            else Toast.makeText(a, "Não foi possível abrir o vídeo na TV.", Toast.LENGTH_LONG).show();
            return;
        }
        // Otherwise playback is queued until a display connects, and the system cast screen is
        // opened.
        TvTela.quandoConectar(a, url, titulo, inicio, tocando);
        Toast.makeText(a, "Escolha a TV. Assim que conectar, ela mostra só o vídeo.", Toast.LENGTH_LONG).show();
        ignorarSaida(120000);
        try {
            a.startActivity(telaEspelhar(a));
        } catch (Throwable e) {
            Toast.makeText(a, "Este aparelho não tem espelhamento de tela.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the first non-empty string extra whose key contains TITLE or NAME and whose value is
     * not a link; null if none.
     */
    private static String titulo(Activity a) {
        try {
            Bundle e = a.getIntent() == null ? null : a.getIntent().getExtras();
            if (e == null) return null;
            for (String k : e.keySet()) {
                String u = k.toUpperCase();
                Object v = e.get(k);
                if (v instanceof String && !((String) v).isEmpty()
                        && (u.contains("TITLE") || u.contains("NAME")) && !((String) v).startsWith("http"))
                    return (String) v;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Tela de transmissão do sistema, se o aparelho tiver. */
    private static Intent telaEspelhar(Context ctx) {
        // Tries two system settings actions in order and returns the first that resolves, or null
        // when the device has neither.
        for (String acao : new String[] {
                "android.settings.CAST_SETTINGS",
                "android.settings.WIFI_DISPLAY_SETTINGS" }) {
            Intent it = new Intent(acao).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                if (it.resolveActivity(ctx.getPackageManager()) != null) return it;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static WifiManager.MulticastLock trava(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.MulticastLock l = wm.createMulticastLock("priv8_tvcast");
            // Not reference counted, so the single release in escolher frees it even if acquire is
            // called again.
            l.setReferenceCounted(false);
            l.acquire();
            return l;
        } catch (Throwable e) { return null; }
    }

    /** Não trata saídas do app como "saiu" pelos próximos ms. */
    static void ignorarSaida(long ms) {
        // Example: ignorarSaida(120000) at time T makes SAIU return early until T + 120 000.
        ignorarSaidaAte = System.currentTimeMillis() + ms;
    }

    /** Ao sair do app a TV para, com atraso curto pra absorver trocas internas de
     *  tela. Com a tela do celular apagada, não para. */
    @Override public void onActivityPaused(Activity a) {
        // Removing before posting restarts the 2.5 s delay on each pause, so only the last pause
        // counts.
        naFrente = false;
        MAIN.removeCallbacks(SAIU);
        MAIN.postDelayed(SAIU, 2500);
    }

    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}

    // ---- ícone: TV com ondas de transmissão ----
    private static final class Icone extends Drawable {
        private final Paint traco = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cheio = new Paint(Paint.ANTI_ALIAS_FLAG);
        Icone() {
            traco.setColor(Color.WHITE);
            traco.setStyle(Paint.Style.STROKE);
            traco.setStrokeCap(Paint.Cap.ROUND);
            cheio.setColor(Color.WHITE);
            cheio.setStyle(Paint.Style.FILL);
        }
        /**
         * All sizes scale with s, the smaller bounds side. With s = 100 the TV frame is 84 × 62
         * around the center and the stroke is 7 px wide.
         */
        @Override public void draw(Canvas canvas) {
            Rect r = getBounds();
            float s = Math.min(r.width(), r.height());
            float l = r.exactCenterX() - s * 0.42f, t = r.exactCenterY() - s * 0.32f;
            float w = s * 0.84f, h = s * 0.62f;
            traco.setStrokeWidth(s * 0.07f);
            // contorno da TV
            Path p = new Path();
            // The outline leaves the lower-left corner open, from 45% of the height on the left
            // side to 45% of the width on the bottom, to make room for the waves.
            p.moveTo(l, t + h * 0.45f);
            p.lineTo(l, t);
            p.lineTo(l + w, t);
            p.lineTo(l + w, t + h);
            p.lineTo(l + w * 0.45f, t + h);
            canvas.drawPath(p, traco);
            // A dot just inside the open corner marks the wave source.
            canvas.drawCircle(l + s * 0.05f, t + h - s * 0.05f, s * 0.06f, cheio);
            // ondas de transmissão
            float bx = l, by = t + h;
            // Two quarter arcs of radius 0.22 s and 0.38 s centered on the lower-left corner,
            // swept 90 degrees from the top toward the right, so they sit inside the frame.
            for (float raio : new float[] { s * 0.22f, s * 0.38f })
                canvas.drawArc(new RectF(bx - raio, by - raio, bx + raio, by + raio),
                        270, 90, false, traco);
        }
        /**
         * Alpha and colour filter are applied to both paints, so the stroke and the dot change
         * together.
         */
        @Override public void setAlpha(int a) { traco.setAlpha(a); cheio.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f) { traco.setColorFilter(f); cheio.setColorFilter(f); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
