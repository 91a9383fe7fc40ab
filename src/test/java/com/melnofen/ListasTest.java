/*
 * Robolectric tests for loading lists from a servidores.Iptv server into the app database, using
 * helpers imported from Rede. They cover a background sync through SyncFundo, the dashboard's
 * refresh-all and single-refresh buttons, the AutoAtualizar daily round, and the category count
 * the dashboard keeps while the same screen stays open. Results are checked as row counts in the
 * database tables, and each test closes its servers itself.
 */
package com.melnofen;

import static com.melnofen.Rede.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;

import c.h.a.i.q.f;

import com.cynorix.iptvsmarterstvbox.model.callback.LiveStreamCategoriesCallback;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.priv8cast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import servidores.Iptv;

@RunWith(RobolectricTestRunner.class)
public class ListasTest {

    private static Iptv servidor() throws Exception {
        File filme = File.createTempFile("filme", ".mp4");
        filme.deleteOnExit();
        // Two live channels in category 10, one movie backed by an empty temporary file, and one
        // series; these give the 2, 1, 1 counts asserted below.
        return new Iptv().conta("ana", "123").categoria("live", "10", "Abertos").categoria("vod", "20", "Ação")
                .categoria("series", "30", "Drama").canal("1", "Canal 1", "10").canal("2", "Canal 2", "10")
                .filme("5", "Filme", "20", filme).serie("7", "Série", "30");
    }

    private static boolean sincronizar() throws Exception {
        // fim[0] marks that the callback ran and fim[1] holds its result; an array is used because
        // the lambda can only capture effectively final locals.
        boolean[] fim = new boolean[2];
        // iniciar must return true, and the callback is awaited for up to 15 s.
        assertTrue(SyncFundo.iniciar(app(), ok -> { fim[1] = ok; fim[0] = true; }));
        assertTrue(esperar(15_000, () -> fim[0]));
        return fim[1];
    }

    private static void contagens(long vivos, long filmes, long series) {
        // Live channels and movies share iptv_live_streams and are told apart by stream_type;
        // series rows are counted without a filter.
        assertEquals(vivos, contar("iptv_live_streams", "stream_type = ?", "live"));
        assertEquals(filmes, contar("iptv_live_streams", "stream_type = ?", "movie"));
        assertEquals(series, contar("series_streams_v2", null));
    }

    @Test
    public void listasDoServidorEntramNasTabelasEListaVaziaDeixaAAtual() throws Exception {
        Iptv cheio = servidor(), vazio = new Iptv().conta("ana", "123");
        login("ana", "123", cheio.base);
        assertTrue(sincronizar());
        contagens(2, 1, 1);
        assertEquals(1, contar("iptv_movie_category", "categoryname_movie = ?", "Ação"));
        assertEquals(3, contar("iptv_import_status", "status = '1'"));

        // Same account on a server with no categories or streams: the sync reports false, and the
        // counts stay at 2, 1, 1, so an empty answer leaves the stored lists in place.
        login("ana", "123", vazio.base);
        assertFalse(sincronizar());
        contagens(2, 1, 1);
        cheio.close();
        vazio.close();
    }

    @Test
    public void atualizarTudoClicaOsTresBotoesEOsBotoesAtualizamEmSegundoPlano() throws Exception {
        Iptv s = servidor();
        login("ana", "123", s.base);
        ActivityController<NewDashboardActivity> c = Robolectric.buildActivity(NewDashboardActivity.class).setup();
        c.get().findViewById(R.id.iv_refresh_all).performClick();
        String fim = "Canais, filmes e séries atualizados!";
        // Polls up to 100 times. Each pass advances the main clock 500 ms and sleeps 30 ms of real
        // time so background threads can progress, until the final toast shows.
        for (int i = 0; i < 100 && !fim.equals(ShadowToast.getTextOfLatestToast()); i++) {
            passar(500);
            Thread.sleep(30);
        }
        assertEquals(fim, ShadowToast.getTextOfLatestToast());
        contagens(2, 1, 1);

        AutoAtualizar.install((Application) app());
        // Pausing and resuming makes the already open dashboard pass through resume with
        // AutoAtualizar installed.
        c.pause().resume();
        passar(600);
        // A third channel is added to the running server, so a live count of 3 shows that the
        // single button fetched again.
        s.canal("3", "Canal 3", "10");
        c.get().findViewById(R.id.ll_last_updated_live).performClick();
        assertTrue(esperar(15_000, () -> "Listas atualizadas!".equals(ShadowToast.getTextOfLatestToast())));
        contagens(3, 1, 1);
        assertTrue(prefs("priv8_panel").getLong("auto_lista_ultima", 0) > 0);
        s.close();
    }

    @Test
    public void rodadaDiariaAtualizaAsListasNoDashboard() throws Exception {
        Iptv s = servidor();
        login("ana", "123", s.base);
        // The last round is set one interval plus one minute in the past, so a round is already
        // due.
        long ontem = System.currentTimeMillis() - AutoAtualizar.INTERVALO_MS - 60_000;
        prefs("priv8_panel").edit().putLong("auto_lista_ultima", ontem).commit();
        AutoAtualizar.install((Application) app());
        // A rodada espera 2 min do relogio real depois que a classe carrega.
        java.lang.reflect.Field aberto = AutoAtualizar.class.getDeclaredField("ABERTO_EM");
        aberto.setAccessible(true);
        long falta = (long) aberto.get(null) + AutoAtualizar.ESPERA_ABERTURA_MS + 500 - System.currentTimeMillis();
        if (falta > 0) Thread.sleep(falta);
        Robolectric.buildActivity(NewDashboardActivity.class).setup();
        // The round is taken as done once auto_lista_ultima moves past ontem.
        assertTrue(esperar(15_000, () -> prefs("priv8_panel").getLong("auto_lista_ultima", 0) > ontem));
        contagens(2, 1, 1);
        s.close();
    }

    @Test
    public void contagemDeCategoriasFicaGuardadaEnquantoATelaEAMesma() {
        LiveStreamCategoriesCallback k = new LiveStreamCategoriesCallback();
        k.category_id = "10";
        k.category_name = "Abertos";
        try (f db = new f(app())) { db.s(List.of(k)); }
        ActivityController<NewDashboardActivity> c = Robolectric.buildActivity(NewDashboardActivity.class).setup();
        assertEquals("TV AO VIVO (1)", vivo(c.get()));
        // The same object is written again with id 11; the last assertion shows that a fresh
        // dashboard then counts two categories.
        k.category_id = "11";
        try (f db = new f(app())) { db.s(List.of(k)); }
        // After pause and resume, the open dashboard still shows the count it read first.
        c.pause().resume();
        assertEquals("TV AO VIVO (1)", vivo(c.get()));
        assertEquals("TV AO VIVO (2)", vivo(Robolectric.buildActivity(NewDashboardActivity.class).setup().get()));
    }

    private static String vivo(NewDashboardActivity d) {
        // The label is the first child of the ll_last_updated_live group.
        return ((TextView) ((ViewGroup) d.findViewById(R.id.ll_last_updated_live)).getChildAt(0)).getText().toString();
    }
}
