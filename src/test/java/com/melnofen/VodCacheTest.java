/*
 * Runs a film end to end under Robolectric against two local IPTV servers that hold the same
 * account and film. caido is set to fail partway through a film, and reserva sits on port 8080,
 * the route named in the app's raw config. The test logs in on caido, waits for the dashboard to
 * count the film, then plays it through the movies screen, the details screen and the player. It
 * checks that playback continued while TvCast still saw caido's URL, and that the switch was saved
 * in the panel preferences. A second play must go straight to reserva, which shows the saved
 * switch is read back.
 */
package com.melnofen;

import static com.melnofen.Telegrama.esperar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.App;
import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;
import com.cynorix.iptvsmarterstvbox.view.activity.LoginActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.ViewDetailsActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.VodAllDataSingleActivity;
import com.cynorix.iptvsmarterstvbox.view.adapter.VodAllDataRightSideAdapter;
import com.cynorix.priv8cast.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servidores.Iptv;

/** Do Boot.run: o filme do servidor aberto na tela de filmes passa pelo VodCache: o TvCast o ve e, se a rota
 *  cair no meio, segue pela rota do painel (o mesmo servidor) depois de um login pelo nome. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class VodCacheTest {

    /**
     * Fields rather than locals, so parar can close both servers even when an assertion fails.
     */
    private Iptv caido, reserva;

    @After
    public void parar() {
        if (caido != null) caido.close();
        if (reserva != null) reserva.close();
    }

    /** Servidor IPTV da conta ana/123 com o filme 7 na categoria Ação. */
    private static Iptv servidor(int porta) throws Exception {
        // Account ana/123, VOD category 20 named "Ação", and film 7 served from the test resource
        // video.mp4.
        return new Iptv("iptv.test", porta).conta("ana", "123").categoria("vod", "20", "Ação")
                .filme("7", "Filme", "20", new File(VodCacheTest.class.getResource("video.mp4").toURI()));
    }

    /** A tela que a anterior mandou abrir. */
    private static <T extends Activity> T aberta(Activity de, Class<T> tela) throws Exception {
        // Waits until the previous screen has asked for a start, then builds the target from that
        // same intent, so its extras reach the new screen.
        esperar(() -> shadowOf(de).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(tela, shadowOf(de).getNextStartedActivity()).setup().get();
    }

    private static HoneyPlayer tocarDaTelaDeFilmes() throws Exception {
        VodAllDataSingleActivity filmes = Robolectric.buildActivity(VodAllDataSingleActivity.class).setup().get();
        ViewGroup barra = (ViewGroup) filmes.recycler_view_left_sidebar;
        // Clicks the sidebar row whose first child shows "Ação", so the grid lists that category's
        // films.
        for (int i = 0; i < barra.getChildCount(); i++)
            if ("Ação".contentEquals(((TextView) ((ViewGroup) barra.getChildAt(i)).getChildAt(0)).getText()))
                barra.getChildAt(i).performClick();
        ((VodAllDataRightSideAdapter.ViewHolder) filmes.grade.getAdapter().getView(0, null, filmes.grade).getTag()).Movie.performClick();
        ViewDetailsActivity d = aberta(filmes, ViewDetailsActivity.class);
        esperar(() -> d.info.getText().toString().endsWith("· 7\n"));   // o get_vod_info do servidor
        d.assistir.performClick();
        HoneyPlayer p = aberta(d, HoneyPlayer.class);
        Tocador.esperar(p);
        return p;
    }

    @Test
    public void filmeDaRotaQueCaiNoMeioSeguePelaRotaDoPainelELembraATroca() throws Exception {
        caido = servidor(0);
        caido.cairApos = 800;
        reserva = servidor(8080);   // a rota do app (res/raw/priv8_dns.json): o mesmo servidor
        reserva.infoPorta = caido.infoPorta;
        // VodProxy.reserva is static and outlives a single test in the same JVM; setting it to
        // null (no instance for a static field) starts this test with no route remembered.
        Field r = VodProxy.class.getDeclaredField("reserva");   // a reserva de um teste anterior
        r.setAccessible(true);
        r.set(null, null);

        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.usuario.setText("ana");
        l.senha.setText("123");
        // Logs in on the server that will fail, so the first stream of the film goes through that
        // route.
        l.servidor.setText(caido.base);
        l.entrar();
        NewDashboardActivity d = aberta(l, NewDashboardActivity.class);
        TextView filmes = (TextView) ((ViewGroup) d.findViewById(R.id.ll_last_updated_movies)).getChildAt(0);
        // Waits until the dashboard shows one film, so the catalog has loaded before the movies
        // screen opens.
        esperar(() -> "FILMES (1)".contentEquals(filmes.getText()));

        HoneyPlayer p = tocarDaTelaDeFilmes();
        // 16000 is expected even though caido fails partway, so playback must have gone on through
        // reserva.
        assertEquals(16000, p.mVideoView.getDuration());
        Field visto = TvCast.class.getDeclaredField("ultimaUrl");
        visto.setAccessible(true);
        // TvCast still holds caido's film URL, so the route switch stays hidden from what it sees.
        assertEquals(caido.base + "/movie/ana/123/7.mp4", visto.get(null));
        SharedPreferences painel = RuntimeEnvironment.getApplication().getSharedPreferences("priv8_panel", 0);
        // The panel preferences record the switch from caido's base to reserva's address, which
        // the second play relies on.
        assertEquals(caido.base, painel.getString("vod_troca_de", ""));
        assertEquals("http://iptv.test:8080", painel.getString("vod_troca_para", ""));
        assertEquals(1, caido.pedidosFilme.get());
        p.finish();

        tocarDaTelaDeFilmes();
        // caido stays at one film request, and reserva's count rises to 2: one for the first
        // play's continuation and one for this play.
        assertEquals("a troca lembrada vai direto a reserva", 1, caido.pedidosFilme.get());
        assertEquals(2, reserva.pedidosFilme.get());
    }
}
