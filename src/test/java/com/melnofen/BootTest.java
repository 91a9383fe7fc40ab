/*
 * Starts the manifest's App under Robolectric after a Painel stub is up with an active banner,
 * then checks what the boot installed on two screens. The player opened through Tocador must show
 * a text view starting with a down arrow, then controls tagged "5" and "priv8_tvcast". The
 * dashboard must label switch_user "Mudar rota" and show the panel's banner text in Ticker on that
 * same activity.
 */
package com.melnofen;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.App;
import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.priv8cast.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servidores.Painel;

/** O app sobe pela Application do manifesto: Boot.run instala tudo, ate a ultima instalacao (DnsFailover). */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BootTest {
    private static Painel painel;

    /** O painel do app no ar antes da Application, com um letreiro. */
    @BeforeClass
    public static void painel() throws Exception {
        // The stub runs before the Application is created, so the boot can reach it; its message
        // is what Ticker must show.
        painel = Rede.painelDoApp(new JSONObject().put("letreiro", new JSONObject().put("ativo", true).put("mensagem", "Aviso do painel")));
    }

    @AfterClass
    public static void fechar() { painel.close(); }

    @Test
    public void aApplicationInstalaTudoNaOrdemDoBoot() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        HoneyPlayer p = Tocador.abrir("video.mp4").get();
        ViewGroup decor = (ViewGroup) p.getWindow().getDecorView();
        // The check is on the decor's last child, the view added most recently.
        assertTrue(((TextView) decor.getChildAt(decor.getChildCount() - 1)).getText().toString().startsWith("\u2193"));
        Tocador.passar(1500);
        assertNotNull("Girar", decor.findViewWithTag("5"));
        assertNotNull("Transmitir", decor.findViewWithTag("priv8_tvcast"));
        // The player is finished before the dashboard is built, so Ticker.shownOn has to point at
        // the new activity.
        p.finish();

        Activity d = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        Tocador.passar(1000);
        View rota = d.findViewById(R.id.switch_user);
        assertEquals("Mudar rota", String.valueOf(rota.getContentDescription()));
        // Ticker.shownOn must equal d, so a banner shown on another activity does not count.
        assertTrue(Rede.esperar(5_000, () -> Ticker.shown != null && Ticker.shownOn.get() == d));   // a busca do Panel
        assertEquals("Aviso do painel", Ticker.shown.getText().toString());
    }
}
