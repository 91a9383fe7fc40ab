/*
 * Robolectric tests for settings that come from a panel config served by servidores.Painel. The
 * first test follows a DNS address published by the panel through InicioDns. It expects the server
 * to switch right away on the same account, to stay pending while the dashboard is paused, and to
 * be applied when the dashboard resumes. The second test checks that an active letreiro is shown
 * as a scrolling text view on the dashboard and is removed once the config moves it out of its
 * time window. After each test, Ticker.remove runs so a ticker left over from one test does not
 * reach the next.
 */
package com.melnofen;

import static com.melnofen.Rede.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.priv8cast.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servidores.Iptv;
import servidores.Painel;

@RunWith(RobolectricTestRunner.class)
public class PainelTest {

    @After
    public void tirarLetreiro() {
        Ticker.remove();
    }

    @Test
    public void dnsNovoDoPainelEntraNaHoraNoMesmoServidorENaDashboardNoOutro() throws Exception {
        // iptv.test:8080 é a rota "Principal" da configuração embutida
        Iptv antigo = new Iptv().conta("ana", "123"), novo = new Iptv("iptv.test", 8080).conta("ana", "123");
        Iptv outro = new Iptv().conta("ana", "123");
        outro.criadaEm = "1800000000";
        login("ana", "123", antigo.base);
        // serverPort starts as antigo's port so that the final check can show it followed the
        // switch to outro.
        prefs("loginPrefs").edit().putString("serverPort", String.valueOf(antigo.porta)).commit();
        InicioDns.install((Application) app());
        ActivityController<NewDashboardActivity> c = Robolectric.buildActivity(NewDashboardActivity.class).setup();
        // o DNS que o painel publica, pela busca do Panel; uma busca sem DNS deixa o guardado
        try (Painel p = painelDoApp(new JSONObject().put("dns", novo.base).put("inicio_id", "p1"))) {
            buscarConfig();
            // Waits up to 12 s for the DNS from the panel to become the current server.
            assertTrue(esperar(12_000, () -> novo.base.equals(servidorAtual())));
            // The next fetch serves a config with no dns, and the stored DNS is expected to stay
            // novo.base.
            p.config(new JSONObject());
            buscarConfig();
        }
        assertEquals(novo.base, dns());
        TextView rodape = c.get().findViewById(R.id.loggedin_user);
        assertTrue(esperar(1_000, () -> rodape.getText().toString().equals("Servidor: Principal")));

        // outro servidor: fica pendente fora da dashboard e entra quando ela volta
        c.pause();
        // Writes the panel JSON directly, with another DNS and a new inicio_id, while the
        // dashboard is paused; it must be recorded in inicio_pendente while the current server
        // stays unchanged.
        prefs("priv8_panel").edit().putString("json", "{\"dns\":\"" + outro.base + "\",\"inicio_id\":\"p2\"}").commit();
        assertTrue(esperar(5_000, () -> !prefs("priv8_panel").getString("inicio_pendente", "").isEmpty()));
        assertEquals(novo.base, servidorAtual());
        // Resuming applies the pending switch within 10 ms of main-looper time, and the saved port
        // follows the new server.
        c.resume();
        passar(10);
        assertEquals(outro.base, servidorAtual());
        assertEquals(String.valueOf(outro.porta), prefs("loginPrefs").getString("serverPort", ""));
        antigo.close();
        novo.close();
        outro.close();
    }

    @Test
    public void letreiroNoPeriodoCorreNaTelaEForaDeleSome() throws Exception {
        long agora = System.currentTimeMillis();
        // The window runs from one minute ago to ten minutes ahead, so the message is current when
        // fetched.
        Painel p = new Painel("").config(new JSONObject().put("letreiro", new JSONObject()
                .put("ativo", true).put("mensagem", "Promoção de verão").put("inicio", agora - 60_000)
                .put("fim", agora + 600_000).put("id", "1")));
        Panel.install((Application) app());
        Panel.buscar(app(), p.base + "/config.json");
        NewDashboardActivity d = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        ViewGroup raiz = (ViewGroup) d.getWindow().getDecorView();
        // The ticker is the last child of the decor view.
        TextView faixa = (TextView) raiz.getChildAt(raiz.getChildCount() - 1);
        assertEquals("Promoção de verão", faixa.getText().toString());
        // corre da esquerda até passar da direita, sem fim (o Robolectric anda a animação inteira no 1º quadro)
        ObjectAnimator corre = Ticker.anim;
        assertEquals("translationX", corre.getPropertyName());
        assertEquals(ValueAnimator.INFINITE, shadowOf(corre).getActualRepeatCount());
        passar(100);
        // After 100 ms, translationX equals the screen width in pixels.
        assertEquals(d.getResources().getDisplayMetrics().widthPixels, faixa.getTranslationX(), 0.5f);

        // Same message with a new id and a start ten minutes ahead and no end, so it is not
        // current; after the fetch, the view is detached.
        p.config(new JSONObject().put("letreiro", new JSONObject()
                .put("ativo", true).put("mensagem", "Promoção de verão").put("inicio", agora + 600_000).put("id", "2")));
        Panel.buscar(app(), p.base + "/config.json");
        passar(10);
        assertNull(faixa.getParent());
        p.close();
    }
}
