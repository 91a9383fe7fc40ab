package com.melnofen;

import static com.melnofen.Telegrama.esperar;
import static com.melnofen.Telegrama.textos;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.drinkless.tdlib.JsonClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import tmdb.Tmdb;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PedidosTest {

    /**
     * Unix time in seconds, 30 days (2,592,000 s) from class load, written as exp_date so the IPTV
     * account counts as still valid during the tests.
     */
    private static final long FUTURO = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
    private Application app;

    /**
     * Plain host activity that stands in for an app list screen; launches of the folder, items and
     * player are read back from its shadow.
     */
    private Activity lista;

    @Before
    public void antes() throws Exception {
        Telegrama.reiniciar();
        app = RuntimeEnvironment.getApplication();
        TgPasta.install(app);
        // Rebuilt for every test, so the queue of started activities never carries intents over
        // from an earlier test.
        lista = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A pasta clicada numa tela de lista do app: abre a tela do Telegram. */
    private TelegramActivity abrirPasta() {
        // abrir must report true; getNextStartedActivity removes the intent from the queue, and
        // Telegrama.tela builds the Telegram screen from it.
        assertTrue(TgPasta.abrir(lista, TgPasta.ID, TgPasta.NOME));
        return Telegrama.tela(shadowOf(lista).getNextStartedActivity()).get();
    }

    /** Com a sessão feita, a pasta lida e a tela do Telegram fechada. */
    private void lerPasta(JSONObject telegram) throws Exception {
        Telegrama.sessao(app);
        // Order matters: the session is set up first, then the panel config with the IPTV account
        // from lista(), and only then is the folder opened.
        Telegrama.painel(app, telegram, Telegrama.iptv(lista()));
        TelegramActivity a = abrirPasta();
        // The screen finishing on its own is the signal that the folder has been read, so later
        // calls on TgFilmes see the channels.
        esperar(a::isFinishing);
    }

    /**
     * Holds the last account built by lista(), so a test can change its exp_date after the folder
     * has been read.
     */
    private JSONObject usuario;

    private JSONObject lista() throws Exception {
        // Builds an active account (auth 1, status Active, exp_date FUTURO as a string) and stores
        // it in usuario as a side effect.
        return usuario = new JSONObject().put("auth", 1).put("status", "Active").put("exp_date", String.valueOf(FUTURO));
    }

    /** Abre pelo app (TgPainel) o filme ou a série da pasta. */
    private ActivityController<TelegramActivity> abrirItem(Object item) {
        // item is a TgFilmes.Filme or TgFilmes.Serie taken from the lists that were read.
        TgPainel.abrir(lista, item);
        return Telegrama.tela(shadowOf(lista).getNextStartedActivity());
    }

    /** O player que a tela mandou abrir, tocando. */
    private ActivityController<HoneyPlayer> player(Activity de) throws Exception {
        // Consumes the next started intent, so each call needs its own launch; tests that only
        // peek beforehand leave the intent here for this call.
        Intent it = shadowOf(de).getNextStartedActivity();
        assertEquals(HoneyPlayer.class.getName(), it.getComponent().getClassName());
        // The URL doubles as the assertion message, so a failure shows what was requested.
        assertTrue(it.getStringExtra("VIDEO_URL"), it.getStringExtra("VIDEO_URL").startsWith("http://127.0.0.1:"));
        ActivityController<HoneyPlayer> c = Robolectric.buildActivity(HoneyPlayer.class, it).setup();
        esperar(() -> c.get().mVideoView.isPlaying());
        return c;
    }

    /**
     * Wraps each argument in order; nesting a call gives nested arrays, e.g.
     * links(links("a","b"),"c") yields [["a","b"],"c"].
     */
    private static JSONArray links(Object... l) {
        JSONArray a = new JSONArray();
        for (Object x : l) a.put(x);
        return a;
    }

    /**
     * Keyed by title; if two films share a title, the later one in the list wins.
     */
    private static Map<String, TgFilmes.Filme> porTitulo(List<TgFilmes.Filme> l) {
        Map<String, TgFilmes.Filme> m = new HashMap<>();
        for (TgFilmes.Filme f : l) m.put(f.titulo, f);
        return m;
    }

    @Test
    public void loginPorQrComSenhaLeOsCanais() throws Exception {
        JSONObject dados = Telegrama.canais();
        // Adding a password and hint to the fake account makes login stop at a password step after
        // the QR scan.
        dados.getJSONObject("conta").put("senha", "gato123").put("dica", "gato");
        Telegrama.servidor(dados);
        Telegrama.painel(app, new JSONObject().put("filmes", links("https://t.me/+filmesA")), Telegrama.iptv(lista()));
        TelegramActivity a = abrirPasta();

        // One-element array so the lambda passed to esperar can store the view it finds, because
        // captured locals must be effectively final.
        ImageView[] qr = new ImageView[1];
        esperar(() -> (qr[0] = imagem(a.getWindow().getDecorView())) != null);
        String link = ler(((BitmapDrawable) qr[0].getDrawable()).getBitmap());
        assertTrue(link, link.startsWith("tg://login?token="));
        // The decoded link goes to the fake JsonClient, which must accept it before the password
        // step appears.
        assertTrue(JsonClient.confirmar(link));

        esperar(() -> textos(a).contains("(dica: gato)"));
        EditText senha = campo(a.getWindow().getDecorView());
        // A wrong password must only raise the "Senha incorreta" toast and leave the screen open,
        // so the same field is reused for the right one.
        senha.setText("errada");
        Telegrama.botao(a, "Entrar").performClick();
        esperar(() -> "Senha incorreta".equals(ShadowToast.getTextOfLatestToast()));

        senha.setText("gato123");
        Telegrama.botao(a, "Entrar").performClick();
        esperar(a::isFinishing);
        // The TDLib binlog under the files dir shows the session was written to disk.
        assertTrue(new File(app.getFilesDir(), "tdlib/td.binlog").exists());
        // Index 1 depends on the order in which TgFilmes.filmes returns the films.
        assertEquals("Matrix (1999) [DUB]", TgFilmes.filmes(app).get(1).titulo);
    }

    @Test
    public void leOsCanaisDaPasta() throws Exception {
        Telegrama.servidor(Telegrama.canais());
        // Films mix a nested group (a dead invite plus @filmesreserva) with a direct invite;
        // series mix an addlist folder link with a link written without a scheme.
        lerPasta(new JSONObject()
                .put("filmes", links(links("https://t.me/+morto", "@filmesreserva"), "https://t.me/+filmesA"))
                .put("series", links("https://t.me/addlist/darkPasta", "t.me/+seriesB")));

        Map<String, TgFilmes.Filme> filmes = porTitulo(TgFilmes.filmes(app));
        // Exactly these three titles; Alien is expected to come from the reserve chat, as asserted
        // below.
        assertEquals(Set.of("Duna (2021)", "Matrix (1999) [DUB]", "Alien 1979 [LEG]"), filmes.keySet());
        TgFilmes.Filme matrix = filmes.get("Matrix (1999) [DUB]");
        // capaMsg is compared as a long (1L << 20), and dur is 240, which the item screen later
        // shows as 4 min.
        assertEquals(List.of("Ficção", "Um hacker descobre que o mundo é uma simulação.", "1999", 1L << 20, 240, 36),
                List.of(matrix.genero, matrix.sinopse, matrix.lancamento, matrix.capaMsg, matrix.dur, matrix.alt));
        assertEquals(Telegrama.RESERVA, filmes.get("Alien 1979 [LEG]").chat);
        assertEquals("http://127.0.0.1:9/duna.mp4", filmes.get("Duna (2021)").linkDireto);

        Map<String, TgFilmes.Serie> series = new HashMap<>();
        for (TgFilmes.Serie x : TgFilmes.series(app)) series.put(x.nome, x);
        assertEquals(Set.of("Dark", "Lost", "Fringe"), series.keySet());
        TgFilmes.Serie dark = series.get("Dark");
        assertEquals(List.of(1, 2), dark.temporadas());
        assertEquals(List.of("Segredos", "Mentiras"), List.of(dark.daTemporada(1).get(0).epTitulo, dark.daTemporada(1).get(1).epTitulo));
        // Dark's cover is expected to carry capaMsg -1, while Lost's carries 1L << 20.
        assertEquals(-1, dark.capa().capaMsg);
        assertEquals(1L << 20, series.get("Lost").capa().capaMsg);
        assertEquals(2, series.get("Lost").eps.size());
        assertEquals("Um avião cai numa ilha.", series.get("Lost").sinopse);   // a sinopse da capa
        assertTrue(TelegramActivity.membro(Tg.get(app), Telegrama.FILMES));
        assertTrue(TelegramActivity.membro(Tg.get(app), Telegrama.DARK));
    }

    @Test
    public void filmeDaPastaTocaEContinua() throws Exception {
        // Maps the folder path addlist/filmesPasta on the fake server to the FILMES channel, so
        // the film is reached only through the folder link.
        JSONObject dados = Telegrama.canais().put("pastas", new JSONObject().put("addlist/filmesPasta", links(Telegrama.FILMES)));
        Telegrama.servidor(dados);
        lerPasta(new JSONObject().put("filmes", links("https://t.me/addlist/filmesPasta")));
        TgFilmes.Filme matrix = porTitulo(TgFilmes.filmes(app)).get("Matrix (1999) [DUB]");

        ActivityController<TelegramActivity> tela = abrirItem(matrix);
        TelegramActivity a = tela.get();
        esperar(() -> Telegrama.botao(a, "▶  ASSISTIR") != null);
        // "4 min" comes from dur 240 s / 60, followed by the genre and alt 36 shown as 36p, then
        // the synopsis.
        assertTrue(textos(a), textos(a).contains("4 min   ·   Ficção   ·   36p\nUm hacker descobre que o mundo é uma simulação."));
        esperar(() -> imagem(a.getWindow().getDecorView()) != null);

        Telegrama.botao(a, "▶  ASSISTIR").performClick();
        // peek leaves the intent in the queue so player(a) can consume it.
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The item screen is paused as the player covers it, then resumed after the player is
        // destroyed, which is when the resume label must appear.
        tela.pause();
        ActivityController<HoneyPlayer> p = player(a);
        // Advances the main looper by 12 s so the player has played time to save before it is torn
        // down.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        p.pause().stop().destroy();
        tela.resume();
        assertTrue(textos(a), Telegrama.botao(a, "▶  CONTINUAR  0:1") != null);

        Telegrama.botao(a, "▶  CONTINUAR").performClick();
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        player(a);
        esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Continuando de 0:1"));
    }

    /** O player do app pede um filme da pasta pela URL do servidor: o VodCache toca o do Telegram. */
    @Test
    public void filmeDaPastaPelaUrlDoServidorTocaOTelegram() throws Exception {
        Telegrama.servidor(Telegrama.canais());
        lerPasta(new JSONObject().put("filmes", links("https://t.me/+filmesA")));
        TgFilmes.Filme matrix = porTitulo(TgFilmes.filmes(app)).get("Matrix (1999) [DUB]");
        // Asks for the film through an IPTV-server-style movie URL whose file name is
        // TgNativo.idFilme(matrix), not through the Telegram screen.
        String url = "http://iptv.test:9/movie/ana/123/" + TgNativo.idFilme(matrix) + ".mp4";
        HoneyPlayer p = Robolectric.buildActivity(HoneyPlayer.class, new Intent().putExtra("VIDEO_URL", url)).setup().get();
        Tocador.esperar(p);
        // 240000 ms matches the 240 s duration read from the channel, which shows the Telegram
        // file is the one playing.
        assertEquals(240000, p.mVideoView.getDuration());
    }

    @Test
    public void serieAbreComTemporadasEEpisodioToca() throws Exception {
        Telegrama.servidor(Telegrama.canais());
        Tmdb tmdb = new Tmdb(Telegrama.tmdb());
        // Points TMDB lookups at the local fake server; the config below passes the key "k"
        // through tmdb_chave.
        System.setProperty("priv8.tmdb", tmdb.base());
        lerPasta(new JSONObject().put("series", links("https://t.me/addlist/darkPasta")).put("tmdb_chave", "k"));
        esperar(() -> TgTmdb.dados(app, true, "Dark") != null);
        // The fake TMDB server is closed only after data for Dark is stored, so the screen below
        // must rely on what was saved.
        tmdb.close();

        TelegramActivity a = abrirItem(TgFilmes.series(app).get(0)).get();
        esperar(() -> textos(a).contains("Episódios (2)"));
        String t = textos(a);
        for (String s : new String[]{"Dark", "Reproduzir - S1:E1", "Temporada - 1   ▾", "Drama, Mistério",
                "Um menino some e a cidade revela seus segredos.", "Episódio 1 - Segredos"})
            assertTrue(s + " em\n" + t, t.contains(s));

        ListView eps = lista(a.getWindow().getDecorView());
        // Position 1 is the second episode of season 1, so the launch title is expected to be
        // S01E02, Mentiras.
        eps.performItemClick(null, 1, 1);
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("Dark - S01E02 - Mentiras", shadowOf(a).peekNextStartedActivity().getStringExtra("VIDEO_TITLE"));
        player(a);
    }

    @Test
    public void listaVencidaBloqueiaETiraDosCanais() throws Exception {
        Telegrama.servidor(Telegrama.canais());
        lerPasta(new JSONObject().put("filmes", links("https://t.me/+filmesA"))
                .put("series", links("https://t.me/addlist/darkPasta", "https://t.me/+seriesB")));
        TgFilmes.Filme matrix = porTitulo(TgFilmes.filmes(app)).get("Matrix (1999) [DUB]");
        // Yesterday in Unix seconds; it is set after the folder is read, so reading happens with a
        // valid list and the item is opened with an expired one.
        long ontem = System.currentTimeMillis() / 1000 - 24 * 3600;
        usuario.put("exp_date", String.valueOf(ontem));

        TelegramActivity a = abrirItem(matrix).get();
        esperar(() -> textos(a).contains("Sua lista venceu em"));
        Tg tg = Tg.get(app);
        // Exceptions count as not yet done, so a failing membership check keeps the wait going
        // instead of ending the test.
        esperar(() -> {
            try {
                return !TelegramActivity.membro(tg, Telegrama.FILMES) && !TelegramActivity.membro(tg, Telegrama.DARK)
                        && !TelegramActivity.membro(tg, Telegrama.SERIES);
            } catch (Exception e) {
                return false;
            }
        });
        // The play path through TgNativo must also refuse, with a toast and no activity started
        // from the application.
        TgNativo.tocarFilme(app, TgNativo.idFilme(matrix));
        esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Não foi possível tocar: Sua lista venceu em"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pastaDesligadaPeloPainelNaoToca() throws Exception {
        // No fake Telegram server and no folder reading: with "pedidos" false, Tg.mostrar must
        // already be false from the config alone.
        Telegrama.painel(app, new JSONObject().put("filmes", links("https://t.me/+filmesA")).put("pedidos", false),
                Telegrama.iptv(lista()));
        assertFalse(Tg.mostrar(app));
        // tocarFilme still returns true for the id TgNativo.BASE + 1 while showing the
        // disabled-folder toast and starting nothing.
        assertTrue(TgNativo.tocarFilme(app, TgNativo.BASE + 1));
        assertEquals("A pasta PEDIDOS está desligada no momento.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pastaDesligadaNoPainelFechaOFilmeNaBuscaSeguinte() throws Exception {
        Telegrama.servidor(Telegrama.canais());
        JSONObject telegram = new JSONObject().put("filmes", links("https://t.me/+filmesA"));
        lerPasta(telegram);
        assertTrue(TgNativo.tocarFilme(app, TgNativo.idFilme(porTitulo(TgFilmes.filmes(app)).get("Matrix (1999) [DUB]"))));
        esperar(() -> shadowOf(lista).peekNextStartedActivity() != null);
        HoneyPlayer p = player(lista).get();
        // put mutates the same config object that was used to read the folder; try-with-resources
        // shuts the panel server down once the fetch returns.
        try (servidores.Painel painel = Rede.painelDoApp(new JSONObject().put("telegram", telegram.put("pedidos", false)))) {
            Rede.buscarConfig();
        }
        // Runs the main-thread work posted by the fetch, which must close the player that is
        // already running.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());
        assertEquals("A pasta PEDIDOS está desligada no momento.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null if there is none.
     */
    private static ListView lista(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView achada = lista(((ViewGroup) v).getChildAt(i));
            if (achada != null) return achada;
        }
        return null;
    }

    private static ImageView imagem(View v) {
        // Only an ImageView holding a BitmapDrawable matches, so image views with other drawable
        // types, or none yet, are skipped until a bitmap is set.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView achada = imagem(((ViewGroup) v).getChildAt(i));
            if (achada != null) return achada;
        }
        return null;
    }

    /**
     * Returns the first EditText found depth-first; the password screen is assumed to have just
     * one field.
     */
    private static EditText campo(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText achado = campo(((ViewGroup) v).getChildAt(i));
            if (achado != null) return achado;
        }
        return null;
    }

    private static String ler(Bitmap b) throws Exception {
        // Copies the ARGB pixels into a ZXing luminance source; decode throws if no QR code is
        // found, which fails the test.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }
}
