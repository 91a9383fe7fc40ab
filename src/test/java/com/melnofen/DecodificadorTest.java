/*
 * Robolectric tests that register hardware AVC decoders in the shadow codec list, install
 * Decodificador on the application, open video.mp4 through Tocador and check which decoder the
 * player uses. Each test registers its decoders before it calls install. The first test seeds the
 * "priv8_decodificador" preferences with a decoder that is marked bad, then expects that decoder
 * and a Baseline-only decoder to be passed over. The second test uses a decoder that takes input
 * and never outputs a frame, then expects it to be recorded as bad, the player to be rebuilt on
 * software decoding, and playback to resume near the point where it stalled.
 */
package com.melnofen;

import static org.junit.Assert.*;

import android.app.Application;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.IjkVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Collections;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** video.mp4: H.264 perfil High (100), 16 s. */
@RunWith(RobolectricTestRunner.class)
public class DecodificadorTest {

    /**
     * Adds one hardware vendor decoder named nome that advertises only the given AVC profile, at
     * level 4.1, for a 1920x1080 video/avc format; the tests differ only in the name and profile
     * they pass here.
     */
    private static void hardware(String nome, int perfil) {
        CodecProfileLevel nivel = new CodecProfileLevel();
        nivel.profile = perfil;
        nivel.level = CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(nome).setIsHardwareAccelerated(true).setIsVendor(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[] {nivel})
                        .setColorFormats(new int[] {0x7F420888})
                        .build())
                .build());
    }

    @Test
    public void escolheHardwareComOPerfilEPulaOLembradoRuim() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The "ruins" entries take the form name|mime|profile, where 100 is the High profile of
        // the sample video. OMX.ruim.avc otherwise matches the stream, so this entry is the only
        // thing that rules it out. commit writes synchronously, so the entry is stored before
        // install runs.
        app.getSharedPreferences("priv8_decodificador", 0).edit().putInt("versao", 1)
                .putStringSet("ruins", Collections.singleton("OMX.ruim.avc|video/avc|100")).commit();
        // A Baseline-only decoder does not advertise the High profile the stream needs.
        hardware("OMX.baseline.avc", CodecProfileLevel.AVCProfileBaseline);
        hardware("OMX.ruim.avc", CodecProfileLevel.AVCProfileHigh);
        hardware("OMX.bom.avc", CodecProfileLevel.AVCProfileHigh);
        Decodificador.install(app);

        HoneyPlayer a = Tocador.abrir("video.mp4").get();
        // The only remaining High-profile candidate is chosen, and the player is set to the
        // MediaCodec path rather than the software decoder.
        assertEquals("OMX.bom.avc", Decodificador.escolhido());
        assertEquals(IjkMediaPlayer.FFP_PROPV_DECODER_MEDIACODEC,
                ((IjkMediaPlayer) a.mVideoView.k).getVideoDecoder());
    }

    @Test
    public void vigiaMarcaOHardwareParadoEReabreNaMesmaPosicao() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        hardware("OMX.parado.avc", CodecProfileLevel.AVCProfileHigh);
        // o decodificador aceita as amostras e n\u00e3o entrega quadro nenhum
        ShadowMediaCodec.addDecoder("OMX.parado.avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        Decodificador.install(app);

        HoneyPlayer a = Tocador.abrir("video.mp4").get();
        IjkVideoView vv = a.mVideoView;
        assertEquals(IjkMediaPlayer.FFP_PROPV_DECODER_MEDIACODEC, ((IjkMediaPlayer) vv.k).getVideoDecoder());
        Object antes = vv.k;
        // Advances the clock one second at a time, for at most 12 steps, and stops as soon as vv.k
        // refers to a different object than antes.
        for (int s = 0; s < 12 && vv.k == antes; s++) Tocador.passar(1000);
        assertNotSame(antes, vv.k);   // reaberto pelo E1
        // The stalled decoder is stored under the same name|mime|profile key format that the first
        // test seeds by hand.
        assertTrue(app.getSharedPreferences("priv8_decodificador", 0).getStringSet("ruins", null)
                .contains("OMX.parado.avc|video/avc|100"));

        Tocador.esperar(a);
        // With the only hardware candidate now marked bad, the reopened player is expected on
        // FFP_PROPV_DECODER_AVCODEC.
        assertEquals(IjkMediaPlayer.FFP_PROPV_DECODER_AVCODEC, ((IjkMediaPlayer) vv.k).getVideoDecoder());
        Tocador.passar(2500);
        // reaberto do in\u00edcio h\u00e1 2,5 s: s\u00f3 a volta do vigia o p\u00f5e al\u00e9m dos 8 s em que parou
        assertTrue(vv.getCurrentPosition() >= 8000);
    }
}
