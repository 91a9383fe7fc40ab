/*
 * Checks the track choice made by TgFaixas.ajustarDepois on faixas.mp4; the types passed to
 * getSelectedTrack are IjkMediaPlayer's 1 video, 2 audio and 3 timed text, and -1 means none is
 * selected.
 */
package com.melnofen;

import static org.junit.Assert.*;

import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * faixas.mp4: 0 capa png, 1 v\u00eddeo h264, 2 \u00e1udio eng, 3 e 4 \u00e1udio por,
 * 5 legenda por. O player abre na capa, no \u00e1udio eng e na legenda.
 */
@RunWith(RobolectricTestRunner.class)
public class TgFaixasTest {

    /**
     * Forces the given audio track first, then lets 2.5 s of main-looper time pass so the delayed
     * adjustment gets to run.
     */
    private static IjkMediaPlayer ajustar(int audio) throws Exception {
        HoneyPlayer a = Tocador.abrir("faixas.mp4").get();
        IjkMediaPlayer mp = (IjkMediaPlayer) a.mVideoView.k;
        mp.selectTrack(audio);
        TgFaixas.ajustarDepois(a, "tg:1");
        Tocador.passar(2500);
        return mp;
    }

    @Test
    public void trocaCapaPeloVideoEAudioPeloPortuguesSemLegenda() throws Exception {
        IjkMediaPlayer mp = ajustar(2);
        assertEquals(1, mp.getSelectedTrack(1));
        assertEquals(3, mp.getSelectedTrack(2));
        assertEquals(-1, mp.getSelectedTrack(3));
    }

    @Test
    public void audioJaEmPortuguesFica() throws Exception {
        IjkMediaPlayer mp = ajustar(4);
        assertEquals(4, mp.getSelectedTrack(2));
        assertEquals(-1, mp.getSelectedTrack(3));
    }
}
