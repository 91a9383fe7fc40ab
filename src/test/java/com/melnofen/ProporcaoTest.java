/*
 * Checks that the aspect mode picked with the crop control in one HoneyPlayer session is applied
 * when the next player opens, once Proporcao is installed.
 */
package com.melnofen;

import static org.junit.Assert.*;

import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.TextureRenderView;
import com.cynorix.priv8cast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProporcaoTest {
    @Test
    public void proporcaoEscolhidaVaiParaOProximoVideo() throws Exception {
        Proporcao.install(RuntimeEnvironment.getApplication());
        ActivityController<HoneyPlayer> primeiro = Tocador.abrir("video.mp4");
        primeiro.get().findViewById(R.id.ll_crop).performClick();   // ajustar -> preencher (1)
        // The first player is fully destroyed before the second is built, so the choice has to
        // survive across activity instances.
        primeiro.pause().stop().destroy();

        HoneyPlayer segundo = Tocador.abrir("video.mp4").get();
        // The second player must start with mode 1 without any click.
        assertEquals(1, ((TextureRenderView) segundo.mVideoView.S).b.i);
    }
}
