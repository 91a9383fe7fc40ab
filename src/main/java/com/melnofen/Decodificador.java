/*
 * Chooses a hardware video decoder per stream and watches playback, so a choice that yields no
 * picture is recorded and the video reopened. install loads the saved bad combinations and
 * registers the lifecycle callbacks. decidir scans MediaCodecList for a non-secure hardware or
 * vendor decoder with a matching profile, skips keys found in RUINS, and stores the pick in
 * escolhido and chaveEscolhida. While the player activity is resumed, VIGIA runs on the main
 * looper every PASSO_MS and reads the player state by reflection. If the position advances for six
 * seconds with no decoded frames, it calls trocar, which persists chaveEscolhida as bad.
 * Per-activity counters live in ESTADOS.
 */
package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Escolhe o decodificador por vídeo, na hora de tocar, no player do IPTV Smarters.
 *
 * Um vigia acompanha o player: se o decodificador de hardware não entregar imagem,
 * marca a combinação como ruim e reabre o vídeo na mesma posição; se o software
 * não der conta do vídeo, avisa o usuário.
 */
public final class Decodificador implements Application.ActivityLifecycleCallbacks {

    /**
     * Only an activity whose runtime class name equals this string is watched.
     */
    private static final String PLAYER = "com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer";
    /**
     * SharedPreferences file holding the string set "ruins" and the integer "versao" that was
     * current when it was written.
     */
    private static final String PREFS = "priv8_decodificador";

    /**
     * Scores returned by rank, ordered numerically as unknown 100 < software 200 < accepted 700 <
     * hardware 800.
     */
    private static final int SOFTWARE = 200;
    private static final int DESCONHECIDO = 100;
    private static final int HARDWARE = 800;
    private static final int ACEITO = 700;

    /**
     * vigiar compares these with getVideoDecoder: 1 takes the software slow-playback check and 2
     * the hardware stall check.
     */
    private static final int DEC_AVCODEC = 1;
    private static final int DEC_MEDIACODEC = 2;

    /** Abaixo disto, em quadros/s, o decodificador de hardware é tido como parado. */
    private static final float FPS_QUADRO_MINIMO = 0.5f;
    /** Intervalo do vigia, em ms. */
    private static final int PASSO_MS = 2_000;

    /**
     * Written by decidir and read by escolhido(); volatile so a read on another thread sees the
     * latest pick.
     */
    private static volatile String escolhido;
    /**
     * Key "name|mime|profile" of the current pick, which trocar marks bad; null when no hardware
     * decoder was chosen, and marcarRuim then does nothing.
     */
    private static volatile String chaveEscolhida;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Bad keys are loaded at install and grown by marcarRuim; every access is synchronized on the
     * set itself.
     */
    private static final Set<String> RUINS = new HashSet<>();
    /**
     * Weak keys let a destroyed activity's state be collected even if onActivityDestroyed never
     * removes it.
     */
    private static final WeakHashMap<Activity, Estado> ESTADOS = new WeakHashMap<>();

    private static Context app;
    /**
     * The resumed player activity that VIGIA inspects; null while paused or destroyed.
     */
    private static Activity tocando;

    static void install(Application application) {
        // app must be set before carregarRuins, which reads it.
        app = application.getApplicationContext();
        carregarRuins();
        application.registerActivityLifecycleCallbacks(new Decodificador());
    }

    // =====================================================================
    // rank: quanto GOSTAMOS de cada codec do sistema
    // =====================================================================

    /**
     * Nota do codec: software, desconhecido, aceito ou hardware.
     */
    public static int rank(MediaCodecInfo info) {
        // Any exception, including a null info, yields DESCONHECIDO.
        try {
            final String nome = info.getName().toLowerCase(Locale.US);
            // From API 29 the flags decide, and software-only wins: a codec that is both vendor
            // and software-only scores 200.
            if (Build.VERSION.SDK_INT >= 29) {
                if (info.isSoftwareOnly()) {
                    return SOFTWARE;
                }
                if (info.isHardwareAccelerated() || info.isVendor()) {
                    return HARDWARE;
                }
                // c2 que não se declara hardware nem de fabricante fica entre os dois
                return nome.startsWith("c2.") ? ACEITO : DESCONHECIDO;
            }
            // antes da API 29 não há como saber se é hardware: c2 do Android/Google
            // é software, os demais c2 ficam como aceitos
            if (nome.startsWith("c2.")) {
                // For example c2.android.avc.decoder scores 200, while c2.abc.avc.decoder scores
                // 700.
                return (nome.startsWith("c2.android.") || nome.startsWith("c2.google."))
                        ? SOFTWARE : ACEITO;
            }
            return DESCONHECIDO;
        } catch (Throwable t) {
            return DESCONHECIDO;
        }
    }

    // =====================================================================
    // decidir: escolhe o decodificador de hardware para o vídeo
    // =====================================================================

    /**
     * @return true = a escolha foi feita aqui (um decodificador de hardware ou o
     * software do player); false = nada decidido.
     */
    public static boolean decidir(String mime, int profile, int level) {
        // Returning false leaves the choice to the player; escolhido and chaveEscolhida keep their
        // previous values here.
        if (Build.VERSION.SDK_INT < 29 || mime == null || mime.isEmpty()) {
            return false;
        }
        try {
            // The file priv8_hw_forcar turns off the profile check, so the first hardware decoder
            // for the type is taken; without install, app is null and the check stays on.
            final boolean forcar = app != null && new File(app.getFilesDir(), "priv8_hw_forcar").exists();
            final MediaCodecList lista = new MediaCodecList(MediaCodecList.ALL_CODECS);
            // Codecs are tried in list order, and the first that passes every filter wins.
            for (MediaCodecInfo info : lista.getCodecInfos()) {
                if (info.isEncoder()) continue;
                if (info.isSoftwareOnly()) continue;
                if (!info.isHardwareAccelerated() && !info.isVendor()) continue;

                final String tipo = tipo(info, mime);
                if (tipo == null) continue;
                final String nome = info.getName();
                if (nome.toLowerCase(Locale.US).endsWith(".secure")) continue;

                // The level is not part of the key, so a failure marks the codec bad for every
                // level of that profile.
                final String chave = nome + "|" + mime + "|" + profile;
                synchronized (RUINS) {
                    if (RUINS.contains(chave)) {
                        continue; // essa combinação já falhou neste aparelho
                    }
                }
                if (!forcar && !suportaPerfil(info.getCapabilitiesForType(tipo), mime, profile)) {
                    Log.i("priv8tg", "decodificador " + nome + ": não tem o perfil " + profile + " de " + mime);
                    continue;
                }
                escolhido = nome;
                chaveEscolhida = chave;
                Log.i("priv8tg", "decodificador: " + nome + " (hardware) para " + mime
                        + " perfil " + profile + " nível " + level);
                return true;
            }
            // Clearing both fields means a later trocar marks nothing; true is still returned
            // because the decision is the player's software decoder.
            escolhido = null;
            chaveEscolhida = null;
            Log.i("priv8tg", "decodificador: nenhum de hardware para " + mime + " perfil " + profile
                    + " -> software do player");
            return true;
        } catch (Throwable t) {
            Log.i("priv8tg", "decodificador: " + t);
            // A failure here, for example in the codec list query, returns false without touching
            // the current pick.
            return false;
        }
    }

    public static String escolhido() {
        return escolhido;
    }

    /**
     * Returns the codec's own spelling of the type, matched case-insensitively, which is then
     * passed to getCapabilitiesForType.
     */
    private static String tipo(MediaCodecInfo info, String mime) {
        for (String t : info.getSupportedTypes()) {
            if (t.equalsIgnoreCase(mime)) {
                return t;
            }
        }
        return null;
    }

    /** True se o codec anunciou o perfil do vídeo, ou se não há como saber. */
    private static boolean suportaPerfil(MediaCodecInfo.CodecCapabilities cap, String mime, int profile) {
        // A non-positive profile, or a codec with no profile data, passes.
        if (cap == null || cap.profileLevels == null || cap.profileLevels.length == 0 || profile <= 0) {
            return true; // sem informação: não invalidamos
        }
        final String m = mime.toLowerCase(Locale.US);
        final int[] aceitos;
        // The incoming profile uses stream numbering, mapped here to CodecProfileLevel constants;
        // for example AVC 100 accepts High or ConstrainedHigh, and HEVC 2 accepts any Main10
        // variant.
        if (m.equals("video/hevc")) {
            aceitos = switch (profile) {
                case 1 -> new int[]{MediaCodecInfo.CodecProfileLevel.HEVCProfileMain};
                case 2 -> new int[]{MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
                        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus};
                case 3 -> new int[]{MediaCodecInfo.CodecProfileLevel.HEVCProfileMainStill,
                        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain};
                default -> null;
            };
        } else if (m.equals("video/avc")) {
            aceitos = switch (profile) {
                case 66 -> new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                        MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline};
                case 77 -> new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileMain};
                case 88 -> new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileExtended};
                case 100 -> new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                        MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh};
                case 110 -> new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10};
                case 122 -> new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422};
                case 244 -> new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444};
                case 578 -> new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                        MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline};
                default -> null;
            };
        } else {
            aceitos = null;
        }
        // Profiles without a mapping, and MIME types other than HEVC and AVC, pass.
        if (aceitos == null) {
            return true;
        }
        // Passes if any advertised profile equals any accepted one; the advertised level is
        // ignored.
        for (MediaCodecInfo.CodecProfileLevel r : cap.profileLevels) {
            for (int a : aceitos) {
                if (r.profile == a) {
                    return true;
                }
            }
        }
        return false;
    }

    // =====================================================================
    // memória: combinações de codec que não funcionaram neste aparelho
    // =====================================================================

    private static void carregarRuins() {
        // Any error is swallowed, leaving RUINS empty or partly filled.
        try {
            final SharedPreferences pref = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            final int versao = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            // On first run the default 0 differs from versionCode, so the file is cleared and the
            // version stored; after any update RUINS starts empty.
            if (pref.getInt("versao", 0) != versao) {
                // codec ruim de um binário antigo não passa para o novo
                pref.edit().clear().putInt("versao", versao).apply();
                return;
            }
            synchronized (RUINS) {
                RUINS.addAll(pref.getStringSet("ruins", new HashSet<>()));
            }
        } catch (Throwable ignorado) {
        }
    }

    /**
     * Each call rewrites a copy of the whole set inside the lock, so the saved set matches RUINS
     * at that moment; apply writes in the background.
     */
    private static void marcarRuim(String chave) {
        if (chave == null) return;
        synchronized (RUINS) {
            RUINS.add(chave);
            try {
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putStringSet("ruins", new HashSet<>(RUINS)).apply();
            } catch (Throwable ignorado) {
            }
        }
    }

    // =====================================================================
    // vigia: trava = aparelho sem decodificador para ESTE vídeo
    // =====================================================================

    private static final class Estado {
        /**
         * URL of the stream this state belongs to; a different URL on resume replaces the whole
         * state.
         */
        String video = "";
        /**
         * Both counters grow by PASSO_MS per qualifying tick and reset to 0 on any tick that does
         * not qualify.
         */
        int travadoMs;
        int lentoMs;
        /**
         * These flags allow at most one reopen and one warning per state.
         */
        boolean trocou;
        boolean avisou;
        /**
         * -1 means there is no previous sample, so the next tick cannot count as progress.
         */
        long ultimaPos = -1;
        /** >= 0: o player foi fechado pelo vigia e, ao tocar de novo, volta para esta posição. */
        long voltarPara = -1;
    }

    /**
     * Reschedules itself after each run, even when vigiar throws, until tocando is null or
     * finishing; onActivityPaused also removes pending posts.
     */
    private static final Runnable VIGIA = new Runnable() {
        @Override
        public void run() {
            final Activity a = tocando;
            if (a == null || a.isFinishing()) {
                return;
            }
            try {
                vigiar(a);
            } catch (Throwable t) {
                Log.i("priv8tg", "vigia: " + t);
            }
            MAIN.postDelayed(this, PASSO_MS);
        }
    };

    private static void vigiar(Activity a) throws Exception {
        final Estado est = ESTADOS.get(a);
        if (est == null) return;

        // Reads field mVideoView from the activity and field k from it; a missing field ends the
        // tick quietly.
        final Object videoView = campo(a, "mVideoView");
        final Object player = videoView == null ? null : campo(videoView, "k");
        if (player == null) return;
        // se não for o IjkMediaPlayer, tenta o player interno do embrulho
        Object ijk = player;
        if (!player.getClass().getName().endsWith("IjkMediaPlayer")) {
            try {
                ijk = chamar(player, "getInternalMediaPlayer");
            } catch (Throwable ignorado) {
            }
        }
        // Goes on only when the player, or the object from getInternalMediaPlayer, has a class
        // name ending in IjkMediaPlayer.
        if (ijk == null || !ijk.getClass().getName().endsWith("IjkMediaPlayer")) return;

        final boolean rodando = (Boolean) chamar(videoView, "isPlaying");
        final long posicao = (Integer) chamar(videoView, "getCurrentPosition");

        if (est.voltarPara >= 0) {
            // player reaberto: quando voltar a tocar, volta para a posição guardada
            if ((Integer) chamar(videoView, "getDuration") > 0 && rodando && posicao >= 300) {
                chamarComArgs(videoView, "seekTo", int.class, (int) est.voltarPara);
                Log.i("priv8tg", "vigia: reaberto, volta para " + est.voltarPara);
                est.voltarPara = -1;
                // Reset so the seek jump itself is not counted as progress on the next tick.
                est.ultimaPos = -1;
            }
            return;
        }

        final int largura = (Integer) chamar(ijk, "getVideoWidth");
        final int altura = (Integer) chamar(ijk, "getVideoHeight");
        final int decoder = (Integer) chamar(ijk, "getVideoDecoder");
        final float fpsDecod = (Float) chamar(ijk, "getVideoDecodeFramesPerSecond");
        final float fpsSaida = (Float) chamar(ijk, "getVideoOutputFramesPerSecond");
        // Progress means playing and at least 1000 ms gained since the previous tick: 10000 then
        // 11800 counts, 10000 then 10500 does not.
        final boolean progrediu = rodando && est.ultimaPos >= 0 && posicao - est.ultimaPos >= 1000;
        est.ultimaPos = posicao;

        // diagnóstico: só quando existe o arquivo priv8_debug
        if (new File(a.getFilesDir(), "priv8_debug").exists()) {
            Log.i("priv8tg", String.format(Locale.US,
                    "vigia: %dx%d dec=%d decod=%.1f qps saida=%.1f qps pos=%d andando=%b",
                    largura, altura, decoder, fpsDecod, fpsSaida, posicao, progrediu));
        }

        // A paused or stalled stream, or an unknown width, resets both counters, so each threshold
        // needs consecutive progressing ticks.
        if (!progrediu || largura <= 0) {
            est.travadoMs = 0;
            est.lentoMs = 0;
            return;
        }

        if (decoder == DEC_MEDIACODEC
                && fpsDecod < FPS_QUADRO_MINIMO
                && fpsSaida < FPS_QUADRO_MINIMO) {
            // o tempo anda, mas o decodificador de hardware não entrega quadros
            est.travadoMs += PASSO_MS;
            // Three consecutive ticks of 2000 ms reach 6000 and trigger a single reopen.
            if (est.travadoMs >= 6_000 && !est.trocou) {
                trocar(a, videoView, est, posicao);
            }
        } else {
            est.travadoMs = 0;
        }

        // The long cast keeps the product from overflowing; 3840x2160 gives 8,294,400 and
        // qualifies, while 1920x1080 gives 2,073,600 and does not.
        if (decoder == DEC_AVCODEC && (long) largura * altura >= 3_584_000L && fpsSaida < 6.0f) {
            // software em resolução alta sem dar conta dos quadros: só avisamos
            est.lentoMs += PASSO_MS;
            // Five qualifying ticks reach 10000; the message adds 4K only when the width is at
            // least 3000.
            if (est.lentoMs >= 10_000 && !est.avisou) {
                est.avisou = true;
                Log.i("priv8tg", "vigia: " + largura + "x" + altura + " no software a " + fpsSaida
                        + " qps: aparelho sem decodificador para este vídeo");
                Toast.makeText(a, "Este aparelho não tem decodificador de vídeo para este filme "
                        + (largura >= 3000 ? "4K" : "") + " (só o som acompanha).\nProcure a versão Full HD do mesmo filme.",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            est.lentoMs = 0;
        }
    }

    /** Marca o codec como ruim, fecha o player e guarda a posição para voltar a ela ao reabrir. */
    private static void trocar(Activity a, Object videoView, Estado est, long posicao) {
        // trocou is set first, so a failure below is never retried; the key is whatever decidir
        // picked last.
        est.trocou = true;
        final String codec = chaveEscolhida;
        Log.i("priv8tg", "vigia: " + codec + " não entregou imagem: troca de decodificador e reabre em " + posicao);
        marcarRuim(codec);
        try {
            // Calls setProgress(true) and setCurrentPositionSeekbar on the video view and, when
            // present, on its field l0.
            for (Object alvo : new Object[]{videoView, campo(videoView, "l0")}) {
                if (alvo != null) {
                    chamarComArgs(alvo, "setProgress", boolean.class, true);
                    chamarComArgs(alvo, "setCurrentPositionSeekbar", int.class, (int) posicao);
                }
            }
            chamar(videoView, "E1");
            // voltarPara is set only if every reflective call above succeeded; otherwise no return
            // is pending and trocou blocks another attempt.
            est.voltarPara = posicao;
            est.ultimaPos = -1;
            est.travadoMs = 0;
            Toast.makeText(a, "Ajustando o vídeo para este aparelho...", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Log.i("priv8tg", "vigia: reabrir " + t);
        }
    }

    // =====================================================================
    // ActivityLifecycleCallbacks
    // =====================================================================

    @Override
    public void onActivityResumed(Activity a) {
        if (!PLAYER.equals(a.getClass().getName())) {
            return;
        }
        // A missing intent gives an empty string, while a missing extra becomes the text "null"
        // through String.valueOf.
        final String url = String.valueOf(a.getIntent() == null ? "" : a.getIntent().getStringExtra("VIDEO_URL"));
        final Estado est = ESTADOS.get(a);
        // A resume of the same URL keeps voltarPara, trocou and avisou, so the seek back and the
        // once-only limits survive it.
        if (est == null || !url.equals(est.video)) { // mesmo vídeo: mantém o estado
            final Estado novo = new Estado();
            novo.video = url;
            ESTADOS.put(a, novo);
        }
        tocando = a;
        // Removing first keeps only one VIGIA chain pending.
        MAIN.removeCallbacks(VIGIA);
        MAIN.postDelayed(VIGIA, PASSO_MS);
    }

    @Override
    public void onActivityPaused(Activity a) {
        // A pause of some other activity leaves the watcher running.
        if (a == tocando) {
            tocando = null;
            MAIN.removeCallbacks(VIGIA);
        }
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (a == tocando) {
            tocando = null;
        }
        // State is dropped even for an activity that was never the one playing.
        ESTADOS.remove(a);
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {
    }

    // =====================================================================
    // reflexão (nomes ofuscados do host)
    // =====================================================================

    private static Object campo(Object alvo, String nome) throws Exception {
        // Walks up the class hierarchy for a declared field of any visibility and returns null if
        // no class has it.
        for (Class<?> c = alvo.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(nome);
                f.setAccessible(true);
                return f.get(alvo);
            } catch (NoSuchFieldException vaiProPai) {
            }
        }
        return null;
    }

    private static Object chamar(Object alvo, String nome) throws Exception {
        // getMethod finds public methods only, inherited ones included, and with no parameters.
        final Method m = alvo.getClass().getMethod(nome);
        return m.invoke(alvo);
    }

    private static void chamarComArgs(Object alvo, String nome, Class<?> tipo, Object valor) throws Exception {
        // tipo must be the exact parameter type, such as int.class for an int parameter; invoke
        // unboxes the boxed value.
        alvo.getClass().getMethod(nome, tipo).invoke(alvo, valor);
    }
}
