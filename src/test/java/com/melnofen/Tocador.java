package com.melnofen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Abre o player (HoneyPlayer) num v\u00eddeo de teste e espera ele tocar. Os v\u00eddeos (16x16) foram
 * feitos com o ffmpeg do Debian: video.mp4 s\u00f3 H.264 High, 2 qps, 16 s; faixas.mp4 como diz
 * o TgFaixasTest.
 */
final class Tocador {

    static ActivityController<HoneyPlayer> abrir(String arquivo) throws InterruptedException {
        Intent it = new Intent().putExtra("VIDEO_URL", Tocador.class.getResource(arquivo).getPath());
        ActivityController<HoneyPlayer> c = Robolectric.buildActivity(HoneyPlayer.class, it).setup();
        esperar(c.get());
        return c;
    }

    /** O player abre o arquivo numa thread: espera ele tocar, sem andar o rel\u00f3gio. */
    static void esperar(HoneyPlayer a) throws InterruptedException {
        for (int i = 0; i < 500 && !a.mVideoView.isPlaying(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.mVideoView.isPlaying());
    }

    static void passar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
