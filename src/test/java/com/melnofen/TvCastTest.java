/*
 * Drives the player's cast button against devices on this machine and a local HTTP server that
 * answers every path with video.mp4. Each test opens HoneyPlayer through abrir(), which also
 * reports the URL to TvCast and plays to a given position, then uses transmitir() and escolher()
 * to pick a device from the dialog. The checks read each device object's midia state, the single
 * overlay control bar found by janelas() and barra(), and TvTela for a mirrored display. Waiting
 * goes through esperar(), which either advances the main looper or holds it still while only real
 * time passes.
 */
package com.melnofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;
import com.cynorix.priv8cast.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import aparelhos.Chromecast;
import aparelhos.Dlna;
import aparelhos.Mdns;
import aparelhos.Roku;
import aparelhos.Ssdp;

/**
 * "Transmitir" do player: as TVs da rede são os aparelhos de aparelhos/ nesta máquina; o servidor IPTV
 * (iptv.test, 127.0.0.1 pelo arquivo hosts dos testes) serve o video.mp4 de 16 s.
 */
@RunWith(RobolectricTestRunner.class)
public class TvCastTest {
    private Application app;
    private HttpServer iptv;
    /**
     * Two URLs on the same server that differ only in the last path segment, so the app sees two
     * separate videos while the server sends the same bytes.
     */
    private String filme, outroFilme;

    @Before
    public void instalar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // TvCast is installed before any player is built, and overlay drawing is allowed so the
        // control bar windows can be added.
        TvCast.install(app);
        ShadowSettings.setCanDrawOverlays(true);
        // The whole file is read once, and every request under / gets it back with status 200 and
        // its exact length.
        final byte[] mp4 = Tocador.class.getResourceAsStream("video.mp4").readAllBytes();
        iptv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        iptv.createContext("/", t -> { t.sendResponseHeaders(200, mp4.length); t.getResponseBody().write(mp4); t.close(); });
        iptv.start();
        filme = "http://iptv.test:" + iptv.getAddress().getPort() + "/movie/ana/s3nha/7.mp4";
        outroFilme = "http://iptv.test:" + iptv.getAddress().getPort() + "/movie/ana/s3nha/8.mp4";
    }

    /**
     * Stops the server with no delay after each test, so the next test starts its own server on a
     * new port.
     */
    @After
    public void fechar() { iptv.stop(0); }

    @Test
    public void buscaListaAsTvsEAEscolhidaRecebeOVideoEOsComandosDaBarra() throws Exception {
        try (Roku roku = new Roku("Sala"); Dlna dlna = new Dlna("Quarto"); Chromecast cc = new Chromecast();
             Ssdp ssdp = new Ssdp(roku, dlna); Mdns mdns = new Mdns("Cozinha")) {
            // The player reaches about 3.5 s before casting, which is why the device is expected
            // to start within 1500 ms of 3500 ms.
            ActivityController<HoneyPlayer> player = abrir(filme, 3500);
            AlertDialog d = transmitir(player.get());
            // Three entries: the two devices handed to Ssdp and the one name handed to Mdns.
            assertEquals(3, d.getListView().getAdapter().getCount());
            escolher(d, "Cozinha  (Chromecast)");
            esperar(TvControle::aberto);
            assertEquals(filme, cc.midia.url());
            assertEquals("Filme de teste", cc.midia.titulo());
            assertEquals(3500, cc.midia.posicao(), 1500);
            // Handing playback to the TV closes the phone's player screen.
            assertTrue(player.get().isFinishing());

            ViewGroup barra = barra(app);
            assertEquals("Na Cozinha", ((TextView) barra.getChildAt(0)).getText().toString());
            // From about 3.5 s a 10 s skip lands near 13.5 s, so the wait for a position above
            // 13000 confirms the jump.
            barra.getChildAt(3).performClick();                       // 10»
            esperar(() -> cc.midia.posicao() > 13000);
            barra.getChildAt(2).performClick();                       // II
            esperar(() -> !cc.midia.tocando());
            // The position after pausing is kept so both the return to the phone and the later
            // cast to another device can be compared with it.
            long naTv = cc.midia.posicao();
            barra.getChildAt(4).performClick();                       // 📱
            esperar(() -> cc.midia.url() == null && !TvControle.aberto());
            // Returning to the phone clears the TV media and closes the control, then starts a
            // player Intent with the same URL, which is built and played here by hand.
            Intent volta = shadowOf(app).getNextStartedActivity();
            assertEquals(filme, volta.getStringExtra("VIDEO_URL"));
            HoneyPlayer celular = Robolectric.buildActivity(HoneyPlayer.class, volta).setup().get();
            Tocador.esperar(celular);
            Tocador.passar(1000);
            // After 1 s more of looper time, the phone must be within 1.5 s of where the TV
            // paused.
            assertEquals(naTv, celular.mVideoView.getCurrentPosition(), 1500);

            // The resumed player can cast again; the second device must get the same URL and start
            // within 2 s of the paused position.
            AlertDialog d2 = transmitir(celular);
            escolher(d2, "Sala  (Roku)");
            esperar(TvControle::aberto);
            assertEquals(filme, roku.midia.url());
            assertEquals(naTv, roku.midia.posicao(), 2000);
            // The wait needs the device's media cleared, and afterwards no control may remain
            // open.
            barra(app).getChildAt(5).performClick();                  // ✕
            esperar(() -> roku.midia.url() == null);
            assertFalse(TvControle.aberto());
        }
    }

    @Test
    public void espelhoTocaNaTelaDaTvComBarraEPararDuasVezesFecha() throws Exception {
        // A wifi display added before the player is built makes the mirror option the first dialog
        // entry, chosen here without waiting for a device search.
        ShadowDisplayManager.addDisplay("w960dp-h540dp", 3);      // Display.TYPE_WIFI: Miracast
        ActivityController<HoneyPlayer> player = abrir(filme, 6000);
        player.get().findViewById(R.id.ll_chromecast_click).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("TV espelhada: mostrar só o vídeo, em tela cheia", d.getListView().getAdapter().getItem(0));
        d.getListView().performItemClick(null, 0, 0);
        assertTrue(player.get().isFinishing());

        // The TV screen's context is made from the display TvTela.tela returns; exactly one
        // overlay must be there, with a SurfaceView first and the notice text second.
        List<View> naTv = janelas(app.createDisplayContext(TvTela.tela(app)));
        assertEquals(1, naTv.size());
        ViewGroup tv = (ViewGroup) naTv.get(0);
        assertTrue(tv.getChildAt(0) instanceof SurfaceView);
        TextView aviso = (TextView) tv.getChildAt(1);
        // The notice hides once playback is ready, and TvTela.posicao must then be within 500 ms
        // of the 6000 ms reached on the phone.
        esperar(() -> aviso.getVisibility() == View.GONE);         // preparado: tocando
        assertEquals(6000, TvTela.posicao(), 500);

        ViewGroup barra = barra(app);
        assertEquals("Na TV", ((TextView) barra.getChildAt(0)).getText().toString());
        // The last child of the bar stops; the first press only stops playback, leaving the TV
        // window up with a message and position -1.
        View sair = barra.getChildAt(barra.getChildCount() - 1);
        sair.performClick();
        assertEquals("Vídeo parado.", aviso.getText().toString());
        assertEquals("TV em preto", ((TextView) barra.getChildAt(0)).getText().toString());
        assertEquals(-1, TvTela.posicao());
        assertEquals(1, janelas(app.createDisplayContext(TvTela.tela(app))).size());
        // The second press ends mirroring: no overlay remains on the TV display or on the phone.
        sair.performClick();
        assertFalse(TvTela.tocando());
        assertTrue(janelas(app.createDisplayContext(TvTela.tela(app))).isEmpty());
        assertTrue(janelas(app).isEmpty());
    }

    @Test
    public void outroVideoNoCelularVaiParaATvESairDoAppParaATv() throws Exception {
        try (Dlna dlna = new Dlna("Quarto"); Ssdp ssdp = new Ssdp(dlna)) {
            ActivityController<HoneyPlayer> player = abrir(filme, 0);
            escolher(transmitir(player.get()), "Quarto  (DLNA)");
            esperar(TvControle::aberto);
            assertEquals(filme, dlna.midia.url());

            // Opening a second URL while casting must send it to the device, which then plays it,
            // and finish the new player screen instead of playing on the phone.
            ActivityController<HoneyPlayer> outro = abrir(outroFilme, 0);
            esperar(() -> outroFilme.equals(dlna.midia.url()) && dlna.midia.tocando());
            assertTrue(outro.get().isFinishing());
            assertTrue(TvControle.aberto());

            // Pausing and stopping the activity puts the app in the background; after 3 s of
            // looper time the device's media must be cleared and the control closed.
            outro.pause().stop();                                     // o app vai para o fundo
            Tocador.passar(3000);
            esperar(() -> dlna.midia.url() == null);
            assertFalse(TvControle.aberto());
        }
    }

    @Test
    public void tvQueNaoRespondeMostraOErroEOCelularSegue() throws Exception {
        Roku desligada = new Roku("Sala");
        desligada.close();                                            // achada na busca, mas sem ECP
        try (Ssdp ssdp = new Ssdp(desligada)) {
            ActivityController<HoneyPlayer> player = abrir(filme, 0);
            // The entry is listed by address rather than by the name given to the device; choosing
            // it must raise the error dialog while the player stays open and no control appears.
            escolher(transmitir(player.get()), "Roku 127.0.0.1  (Roku)");
            esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Não foi possível transmitir".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            assertFalse(player.get().isFinishing());
            assertFalse(TvControle.aberto());
        }
    }

    @Test
    public void mesmoVideoReabertoNoCelularTiraDaTvEContinuaDeOndeEstava() throws Exception {
        ShadowDisplayManager.addDisplay("w960dp-h540dp", 3);
        ActivityController<HoneyPlayer> player = abrir(filme, 6000);
        player.get().findViewById(R.id.ll_chromecast_click).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // Waits until the mirrored video has passed the phone's 6000 ms before the TV position is
        // read.
        esperar(() -> TvTela.posicao() >= 6000);
        Thread.sleep(1600);                       // só uma tela de player aberta 1,5 s depois conta como nova
        long naTv = TvTela.posicao();
        // Reopening the same URL on the phone must stop the mirrored video and resume within 1.5 s
        // of the TV position read just before.
        HoneyPlayer celular = abrir(filme, 1000).get();
        assertFalse(TvTela.tocando());
        assertEquals(naTv, celular.mVideoView.getCurrentPosition(), 1500);
    }

    @Test
    public void pedidosDuranteOFilmeNaoTiramOTransmitir() throws Exception {
        try (Chromecast cc = new Chromecast(); Mdns mdns = new Mdns("Cozinha")) {
            ActivityController<HoneyPlayer> player = abrir(filme, 4000);
            String base = filme.substring(0, filme.indexOf("/movie/"));
            // An account API call and a channel segment go through the app's network helpers
            // before casting; the dialog must still open with no toast and list the mDNS device
            // first.
            assertEquals(200, Dns11.open(base + "/player_api.php?username=ana&password=s3nha").getResponseCode());
            VodCache.wrap(null, base + "/hls/ana/s3nha/12.ts");             // um segmento de canal
            AlertDialog d = transmitir(player.get());
            assertNull(ShadowToast.getTextOfLatestToast());
            assertEquals("Cozinha  (Chromecast)", d.getListView().getAdapter().getItem(0));
            d.cancel();
        }
    }

    @Test
    public void avisoDeVpnSoNoCanal() throws Exception {
        // With the active network reporting a VPN transport, a plain video opens without a toast,
        // while the same URL opened with STREAM_TYPE live must show one.
        CanalVpn.install(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        abrir(filme, 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(HoneyPlayer.class, new Intent().putExtra("VIDEO_URL", filme).putExtra("STREAM_TYPE", "live")).setup();
        assertEquals("Canal pela VPN", ShadowToast.getTextOfLatestToast());
    }

    /** O player abre o vídeo (e avisa o TvCast, como faz VodCache.wrap) e toca até a posição dada. */
    private ActivityController<HoneyPlayer> abrir(String url, long ate) throws Exception {
        // Playback must have started before the looper is advanced by ate milliseconds, so the
        // player's position ends up near ate.
        Intent it = new Intent().putExtra("VIDEO_URL", url).putExtra("VIDEO_TITLE", "Filme de teste");
        ActivityController<HoneyPlayer> c = Robolectric.buildActivity(HoneyPlayer.class, it).setup();
        TvCast.visto(url);
        Tocador.esperar(c.get());
        Tocador.passar(ate);
        return c;
    }

    /** Toca em Transmitir e espera a busca de TVs (5 s) acabar. */
    private static AlertDialog transmitir(HoneyPlayer a) throws Exception {
        // Passing 0 makes each round idleFor zero time, so only tasks already due run while real
        // time passes.
        a.findViewById(R.id.ll_chromecast_click).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        esperar(() -> "Escolha a TV".contentEquals(shadowOf(d).getTitle()), 0);   // o celular não anda
        return d;
    }

    private static void escolher(AlertDialog d, String tv) {
        ListAdapter lista = d.getListView().getAdapter();
        // The whole entry label must match exactly; the index is passed as both position and id,
        // and a label that is not found fails the test with its name.
        for (int i = 0; i < lista.getCount(); i++)
            if (tv.equals(lista.getItem(i))) { d.getListView().performItemClick(null, i, i); return; }
        fail(tv + " não está na lista");
    }

    /** As janelas sobrepostas (não as das telas) de um contexto. */
    private static List<View> janelas(Context c) {
        List<View> v = new ArrayList<>();
        // Reads the views that Robolectric's window manager shadow holds for that context and
        // keeps only TYPE_APPLICATION_OVERLAY ones, so activity windows are left out.
        for (View j : ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (((WindowManager.LayoutParams) j.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) v.add(j);
        return v;
    }

    /** A barra de controle, a única janela sobreposta no celular. */
    private static ViewGroup barra(Context c) {
        List<View> v = janelas(c);
        // Fails unless exactly one overlay exists, so a bar left over from an earlier step would
        // break the test.
        assertEquals(1, v.size());
        return (ViewGroup) v.get(0);
    }

    /** Espera até 10 s pela condição, com o relógio do looper principal andando junto. */
    private static void esperar(BooleanSupplier ok) throws InterruptedException {
        esperar(ok, 50);
    }

    private static void esperar(BooleanSupplier ok, long relogio) throws InterruptedException {
        // Up to 200 rounds of 50 ms real sleep, each followed by idleFor with the given looper
        // time; the final assertion fails the test if the condition never held.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(relogio));
        }
        assertTrue(ok.getAsBoolean());
    }
}
