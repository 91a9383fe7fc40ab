/*
 * Tests DnsFailover route handling against local fake Iptv servers that a fake panel publishes in
 * "substituir" mode through Rede.rotas. They cover keeping a saved route that responds, switching
 * only after two failed checks in a row, the route menu on the dashboard, the hidden DNS screen,
 * and switching when the channel list never arrives. Looper time is moved forward with passar,
 * while Thread.sleep and esperar give the app's background threads real time to run.
 */
package com.melnofen;

import static com.melnofen.Rede.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.priv8cast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidores.Iptv;

@RunWith(RobolectricTestRunner.class)
public class RotasTest {

    private static Iptv servidor() throws Exception {
        // A fake server with the account ana/123 and a single live channel.
        return new Iptv().conta("ana", "123").canal("1", "Canal 1", "10");
    }

    @Test
    public void rotaSalvaQueAbreFicaEDuasFalhasSeguidasTrocamPelaPrimeiraQueAbre() throws Exception {
        Iptv a = servidor(), b = servidor(), c = servidor();
        // Closed before it is published, so route a never responds.
        a.close();
        rotas(a, b, c);
        login("ana", "123", null);
        // Marks c as the saved fast route, so install is expected to keep c even though a and b
        // come first in the list.
        prefs("priv8_panel").edit().putString("rapida_dns", c.base).commit();
        DnsFailover.install((Application) app());
        assertEquals(c.base, servidorAtual());
        // 4.1 s of looper time, then a real pause for the background check, then a short idle to
        // deliver its result; the stored dns must still be absent.
        passar(4_100);
        Thread.sleep(700);
        passar(10);
        assertFalse(painel().has("dns"));

        c.close();
        passar(120_000);
        Thread.sleep(700);
        passar(10);
        assertFalse(painel().has("dns"));              // uma falha não troca
        // The second failed check in a row must switch to b, the first route that responds now
        // that a and c are closed.
        passar(120_000);
        assertTrue(esperar(5_000, () -> b.base.equals(dns())));
        assertTrue(painel().getString("inicio_id").startsWith("rapida-"));

        // a lista nova do painel: a escolha é medida de novo, a primeira que responde
        DnsFailover.recarregar(app());
        // Because a is closed, the new measurement lands on b.
        assertEquals(b.base, servidorAtual());
        b.close();
    }

    @Test
    public void mudarRotaListaAsRotasEGuardaAEscolhida() throws Exception {
        Iptv a = servidor(), b = servidor();
        rotas(a, b);
        login("ana", "123", null);
        DnsFailover.install((Application) app());
        NewDashboardActivity d = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        passar(10);
        d.findViewById(R.id.switch_user).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] itens = shadowOf(dialogo).getItems();
        // The current route is marked with a check mark, and routes are labelled ROTA n in list
        // order.
        assertEquals("ROTA 1   ✓", itens[0].toString());
        assertEquals("ROTA 2", itens[1].toString());
        shadowOf(dialogo).clickOnItem(1);
        passar(10);
        // Choosing the second item stores b's base as the panel's dns.
        assertEquals(b.base, painel().getString("dns"));
        assertEquals("Mudando para a rota ROTA 2...", ShadowToast.getTextOfLatestToast());
        a.close();
        b.close();
    }

    @Test
    public void seteToquesNoUsuarioAbremATelaDeDns() {
        login("ana", "123", null);
        DnsFailover.install((Application) app());
        NewDashboardActivity d = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        passar(1_000);
        // Six taps must not open anything; only the seventh opens DnsTela.
        for (int i = 0; i < 6; i++) d.findViewById(R.id.loggedin_user).performClick();
        assertNull(shadowOf(d).getNextStartedActivity());
        d.findViewById(R.id.loggedin_user).performClick();
        Intent aberta = shadowOf(d).getNextStartedActivity();
        assertEquals(DnsTela.class.getName(), aberta.getComponent().getClassName());
    }

    @Test
    public void listaQueNaoChegaEm20sTrocaARotaEAProximaAberturaFicaNela() throws Exception {
        // Both servers accept ana/123, but only b has channels: channel 1 from servidor() plus
        // channel 2, which makes the count of 2 below.
        Iptv a = new Iptv().conta("ana", "123"), b = servidor().canal("2", "Canal 2", "10");   // a rota a não traz canais
        rotas(a, b);
        login("ana", "123", a.base);
        DnsFailover.install((Application) app());
        assertEquals(a.base, servidorAtual());
        // The from_login extra opens the dashboard as it would be opened right after login, which
        // is when the channel list is fetched from route a.
        Robolectric.buildActivity(NewDashboardActivity.class,
                new Intent(app(), NewDashboardActivity.class).putExtra("from_login", "true")).setup();
        // a rota escolhida é gravada logo depois do servidor
        assertTrue(esperar(30_000, () -> b.base.equals(prefs("priv8_panel").getString("rapida_dns", ""))));
        assertEquals(b.base, servidorAtual());
        // a troca baixa as listas da rota nova
        assertTrue(esperar(10_000, () -> !SyncFundo.rodando()
                && contar("iptv_live_streams", null) == 2));

        // A second install stands in for the next app start, and it must stay on b instead of
        // returning to a.
        DnsFailover.install((Application) app());
        assertEquals(b.base, servidorAtual());
        a.close();
        b.close();
    }
}
