package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * No player, depois que o vídeo começa a tocar: se o áudio for português,
 * desliga a legenda; senão liga a legenda em português, se houver. Depois
 * registra os idiomas reais das faixas pela chave do título.
 */
public final class Legendas implements Application.ActivityLifecycleCallbacks {

    private static final String PLAYER =
            "com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Activity tela;
    /** quando cada player começou a tocar / players já tratados (uma vez por player) */
    private static final WeakHashMap<Object, Long> TOCANDO_DESDE = new WeakHashMap<>();
    private static final WeakHashMap<Object, Boolean> FEITOS = new WeakHashMap<>();
    private static final int AUDIO = 2, TEXTO = 3, LEGENDA = 4;

    private static final Runnable VIGIA = new Runnable() {
        @Override public void run() {
            Activity a = tela;
            if (a == null || a.isFinishing()) return;
            try { tentar(a); } catch (Throwable t) {
                Log.i("priv8tg", "legendas: " + t); // falha vira log, não mata a tela
            }
            MAIN.postDelayed(this, 1000);
        }
    };

    static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Legendas());
    }

    private static void tentar(Activity a) throws Exception {
        Object vv = campo(a, "mVideoView");
        Object mp = vv == null ? null : campo(vv, "k");       // player interno da view
        if (mp != null && !mp.getClass().getName().endsWith("IjkMediaPlayer")) {
            try { mp = mp.getClass().getMethod("getInternalMediaPlayer").invoke(mp); }
            catch (Throwable ignored) {}
        }
        if (mp == null
                || !mp.getClass().getName().endsWith("IjkMediaPlayer")
                || FEITOS.containsKey(mp)
                || !(Boolean) vv.getClass().getMethod("isPlaying").invoke(vv))
            return;

        // só decide depois de 1,5 s tocando
        Long desde = TOCANDO_DESDE.get(mp);
        long agora = System.currentTimeMillis();
        if (desde == null) { TOCANDO_DESDE.put(mp, agora); return; }
        if (agora - desde < 1500) return;

        Object[] trilhas = (Object[]) mp.getClass().getMethod("getTrackInfo").invoke(mp);
        if (trilhas == null || trilhas.length == 0) return; // metadados ainda não vieram
        List<Faixa> audios = new ArrayList<>(), legendas = new ArrayList<>();
        for (int i = 0; i < trilhas.length; i++) {
            Object ti = trilhas[i];
            if (ti == null) continue;
            int tipo = (int) ti.getClass().getMethod("getTrackType").invoke(ti);
            String idioma = (String) ti.getClass().getMethod("getLanguage").invoke(ti);
            String info;
            try { info = (String) ti.getClass().getMethod("getInfoInline").invoke(ti); }
            catch (Throwable e) { info = ""; }
            if (tipo == AUDIO) audios.add(new Faixa(i, idioma, info));
            else if (tipo == TEXTO || tipo == LEGENDA) legendas.add(new Faixa(i, idioma, info));
        }
        if (audios.isEmpty()) return;
        FEITOS.put(mp, Boolean.TRUE); // daqui pra frente: decisão tomada (uma vez)

        int selAudio = selecionada(mp, AUDIO);
        int selLegenda = Math.max(selecionada(mp, TEXTO), selecionada(mp, LEGENDA));
        Faixa audio = audios.get(0);
        for (Faixa s : audios)
            if (s.indice == selAudio) audio = s;
        String titulo = a.getIntent() == null ? "" : String.valueOf(a.getIntent().getStringExtra("VIDEO_TITLE"));
        String endereco = a.getIntent() == null ? "" : String.valueOf(a.getIntent().getStringExtra("VIDEO_URL"));
        // áudio sem idioma: o nome do vídeo decide se é dublado
        boolean semIdioma = audio.idioma.isEmpty() || audio.idioma.equalsIgnoreCase("und");
        boolean audioPt = audio.portugues() || (semIdioma && TgIdioma.nomeDiz(titulo, endereco));
        Faixa pt = null;
        for (Faixa s : legendas)
            if (pt == null && s.portugues()) pt = s;

        String resumo;
        if (legendas.isEmpty()) {
            resumo = "sem legendas no v\u00eddeo";
        } else if (audioPt) {
            if (selLegenda >= 0) {
                mp.getClass().getMethod("deselectTrack", int.class).invoke(mp, selLegenda);
                resumo = "\u00e1udio em portugu\u00eas: legenda desligada (faixa " + selLegenda + " fica no menu)";
            } else {
                resumo = "\u00e1udio em portugu\u00eas: legenda j\u00e1 desligada";
            }
        } else if (pt != null) {
            if (pt.indice != selLegenda) {
                mp.getClass().getMethod("selectTrack", int.class).invoke(mp, pt.indice);
                resumo = "\u00e1udio " + audio.idioma + ": legenda em portugu\u00eas ligada (faixa "
                        + pt.indice + ")";
            } else {
                resumo = "\u00e1udio " + audio.idioma + ": legenda em portugu\u00eas j\u00e1 ligada";
            }
        } else {
            resumo = "\u00e1udio " + audio.idioma + ": sem legenda em portugu\u00eas, fica como est\u00e1";
        }

        Log.i("priv8tg", "legendas: " + titulo
                + " | \u00e1udios " + idiomas(audios)
                + " | legendas " + idiomas(legendas) + " -> " + resumo);
        // guarda os idiomas reais das faixas pela chave do título
        String chave = a.getIntent() == null ? null : a.getIntent().getStringExtra("priv8_tg_chave");
        if (chave != null && !chave.isEmpty()) {
            List<String> ia = new ArrayList<>(), il = new ArrayList<>();
            for (Faixa s : audios) ia.add(s.portugues() ? "por" : (s.idioma.isEmpty() ? "und" : s.idioma));
            for (Faixa s : legendas) il.add(s.portugues() ? "por" : (s.idioma.isEmpty() ? "und" : s.idioma));
            final Context ctx = a.getApplicationContext();
            String antesLinha = TgIdioma.registro(ctx, chave);
            TgIdioma.guardar(ctx, chave, ia, il);
            // registro mudou → retitula os filmes em segundo plano
            if (!TgIdioma.registro(ctx, chave).equals(antesLinha)) {
                new Thread(new Runnable() { @Override public void run() {
                    try { TgFilmes.retitular(ctx); } catch (Throwable ig) {}
                }}).start();
            }
        }
    }

    private static int selecionada(Object mp, int type) {
        try { return (int) mp.getClass().getMethod("getSelectedTrack", int.class).invoke(mp, type); }
        catch (Throwable e) { return -1; }
    }

    private static String idiomas(List<Faixa> faixas) {
        StringBuilder sb = new StringBuilder("[");
        for (Faixa s : faixas) sb.append(sb.length() > 1 ? ", " : "").append(s.idioma.isEmpty() ? "?" : s.idioma);
        return sb.append("]").toString();
    }

    private static final class Faixa {
        final int indice; final String idioma; final String info;
        Faixa(int indice, String idioma, String info) {
            this.indice = indice; this.idioma = idioma == null ? "" : idioma; this.info = info == null ? "" : info;
        }
        boolean portugues() {
            return TgIdioma.portugues(idioma) || info.toLowerCase().contains("portug")
                    || info.toLowerCase().contains("brazil");
        }
    }

    /** lê um campo (próprio ou herdado) por reflexão; null se não existir */
    private static Object campo(Object o, String nome) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try { Field f = c.getDeclaredField(nome); f.setAccessible(true); return f.get(o); }
            catch (NoSuchFieldException e) { c = c.getSuperclass(); }
        }
        return null;
    }

    // ---- ciclo de vida: só o player interessa, e só enquanto tá na frente ----

    @Override public void onActivityResumed(Activity a) {
        if (!PLAYER.equals(a.getClass().getName())) return;
        tela = a;
        MAIN.removeCallbacks(VIGIA);
        MAIN.postDelayed(VIGIA, 1000);
    }

    @Override public void onActivityPaused(Activity a) {
        if (a == tela) { MAIN.removeCallbacks(VIGIA); tela = null; }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
