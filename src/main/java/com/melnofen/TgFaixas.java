package com.melnofen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Ajusta as faixas do player interno por reflexao (getTrackInfo /
 * selectTrack / deselectTrack).
 *
 * Se a faixa de video escolhida for uma imagem (capa png etc.), troca pela
 * primeira faixa de video que nao seja imagem. Se o audio escolhido nao
 * for portugues e existir um em portugues, muda pra ele; e, quando o audio e
 * portugues, desliga a legenda selecionada. Faixas ja certas ficam intactas.
 *
 * Enquanto o player ainda nao esta pronto, tenta de novo (ate 10 vezes).
 * Qualquer falha so e registrada em log, sem derrubar o player.
 */
final class TgFaixas {
    // tipos de faixa do player (video/audio/legenda)
    private static final int VIDEO = 1;
    private static final int AUDIO = 2;
    private static final int LEGENDA = 3;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // por player aberto, a ultima chave ja ajustada; a mesma chave nao
    // dispara novo ajuste.
    private static final WeakHashMap<Activity, String> FEITOS = new WeakHashMap<Activity, String>();

    /** Agenda o ajuste das faixas, a nao ser que a mesma chave ja tenha sido
     *  ajustada neste player. */
    static void ajustarDepois(Activity player, String chave) {
        if (chave != null && chave.equals(FEITOS.get(player))) return;
        FEITOS.put(player, chave == null ? "" : chave);
        tentar(player, 0);
    }

    private static void tentar(final Activity player, final int tentativa) {
        MAIN.postDelayed(new Runnable() { public void run() {
            if (player.isFinishing()) return;
            boolean pronto;
            try {
                pronto = ajustar(player);
            } catch (Throwable t) {
                Log.i("priv8tg", "faixas: " + t); // player/classes mudaram: nao quebra o filme
                return;
            }
            if (!pronto && tentativa < 10) tentar(player, tentativa + 1);
        }}, tentativa == 0 ? 2500 : 2000);
    }

    /** true quando ja da pra afirmar que tentou ajustar (nao so esperar). */
    private static boolean ajustar(Activity player) throws Exception {
        Object ijkVid = player.getClass().getField("mVideoView").get(player);
        if (ijkVid == null) return false; // ainda nao montou
        // o player interno fica no campo k da view
        Object mPlayer = ijkVid.getClass().getField("k").get(ijkVid);
        if (mPlayer == null) return false; // ainda nao carregou
        Object[] infos = (Object[]) mPlayer.getClass().getMethod("getTrackInfo").invoke(mPlayer);
        if (infos == null || infos.length == 0) return false;
        int duracao = (Integer) ijkVid.getClass().getMethod("getDuration").invoke(ijkVid);
        if (duracao <= 0) return false; // parece nao ter buscado/comecado ainda

        Method getSelected = mPlayer.getClass().getMethod("getSelectedTrack", int.class);
        int videoAtual = (Integer) getSelected.invoke(mPlayer, VIDEO);
        int audioAtual = (Integer) getSelected.invoke(mPlayer, AUDIO);
        int legendaAtual = (Integer) getSelected.invoke(mPlayer, LEGENDA);

        int primeiroNaoPng = -1;
        boolean atualEhPng = false;
        int primeiroAudioPt = -1;
        boolean audioAtualEhPt = false;

        StringBuilder dump = new StringBuilder();
        for (int i = 0; i < infos.length; i++) {
            Object info = infos[i];
            int tipo = (Integer) info.getClass().getMethod("getTrackType").invoke(info);
            String lang = String.valueOf(info.getClass().getMethod("getLanguage").invoke(info));
            String desc = String.valueOf(info.getClass().getMethod("getInfoInline").invoke(info)).toLowerCase(Locale.US);
            dump.append(i).append(':').append(desc).append(" | ");
            if (tipo == VIDEO) {
                boolean ehPng = desc.matches(".*\\b(png|mjpeg|jpeg|jpg|bmp|gif|webp|tiff)\\b.*");
                if (i == videoAtual) { atualEhPng = ehPng; }
                if (!ehPng && primeiroNaoPng < 0) primeiroNaoPng = i;
            } else if (tipo == AUDIO) {
                boolean ehPt = portugues(lang, desc);
                if (i == audioAtual) { audioAtualEhPt = ehPt; }
                if (ehPt && primeiroAudioPt < 0) primeiroAudioPt = i;
            }
        }

        StringBuilder acoes = new StringBuilder();

        if (atualEhPng && primeiroNaoPng >= 0) {
            mPlayer.getClass().getMethod("selectTrack", int.class).invoke(mPlayer, primeiroNaoPng);
            acoes.append("vídeo ").append(primeiroNaoPng).append(" no lugar da capa png; ");
        }

        if (primeiroAudioPt >= 0 && !audioAtualEhPt) {
            mPlayer.getClass().getMethod("selectTrack", int.class).invoke(mPlayer, primeiroAudioPt);
            acoes.append("áudio português ").append(primeiroAudioPt).append("; ");
        }

        if ((primeiroAudioPt >= 0 || audioAtualEhPt) && legendaAtual >= 0) {
            mPlayer.getClass().getMethod("deselectTrack", int.class).invoke(mPlayer, legendaAtual);
            acoes.append("legenda ").append(legendaAtual).append(" desligada; ");
        }

        Log.i("priv8tg", "faixas [" + dump + "] -> "
                + (acoes.length() == 0 ? "já certas" : acoes.toString()));
        return true;
    }

    // considera português pelo codigo de idioma (por, pt, pob, ptb, pt-*,
    // pt_*, portugu*) ou pelo idioma no fim da descricao da faixa.
    private static boolean portugues(String lang, String desc) {
        String l = (lang == null) ? "" : lang.trim().toLowerCase(Locale.US);
        if (l.equals("por") || l.equals("pt") || l.equals("pob") || l.equals("ptb")
                || l.startsWith("pt-") || l.startsWith("pt_") || l.startsWith("portugu")) return true;
        return desc.matches(".*,\\s*(por|pt|pob|ptb|pt-br|pt_br|portugu[êe]s)\\s*$");
    }
}
