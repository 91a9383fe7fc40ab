/*
 * Robolectric tests that load a folder config through Telegrama into a blank Activity, then check
 * what the app's film and series screens, detail screens and player show for it. Before each test,
 * Telegrama.reiniciar runs, TgPasta is installed on the application, and the blank lista activity
 * is built for the config to be read into. The tests cover: the category rows and their counts, a
 * film added to and removed from Continuar assistindo, switching the folder off, details fetched
 * from a Tmdb server, audio and subtitle choice, an .srt subtitle from a channel, and favourites
 * mixing folder and server items. Player and detail screens are built from the intents the app
 * starts, using the helpers player, tocando and abrirCelula.
 */
package com.melnofen;

import static com.melnofen.Telegrama.esperar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import c.h.a.i.q.f;

import com.cynorix.iptvsmarterstvbox.App;
import com.cynorix.iptvsmarterstvbox.model.callback.SeriesDBModel;
import com.cynorix.iptvsmarterstvbox.model.callback.VodStreamsCallback;
import com.cynorix.iptvsmarterstvbox.view.activity.SeriesAllDataSingleActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SeriesDetailActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.ViewDetailsActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;
import com.cynorix.iptvsmarterstvbox.view.activity.VodAllDataSingleActivity;
import com.cynorix.iptvsmarterstvbox.view.adapter.VodAllDataRightSideAdapter;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import tmdb.Tmdb;

/** A pasta PEDIDOS nas telas de filmes e de séries do app, pelos ganchos do TgPasta e do TgNativo. */
@RunWith(RobolectricTestRunner.class)
public class PastaNasTelasTest {

    private Application app;
    private Activity lista;

    @Before
    public void antes() throws Exception {
        Telegrama.reiniciar();
        app = RuntimeEnvironment.getApplication();
        TgPasta.install(app);
        lista = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void lerPasta() throws Exception {
        // The served fixture comes from canais. Two film sources, an invite link and an @ handle,
        // feed the film screen, and one addlist link feeds the series screen.
        Telegrama.servidor(Telegrama.canais());
        Telegrama.lerPasta(lista, new JSONObject()
                .put("filmes", new JSONArray().put("https://t.me/+filmesA").put("@filmesreserva"))
                .put("series", new JSONArray().put("https://t.me/addlist/darkPasta")));
    }

    /** Nome e número de cada linha da barra de categorias. */
    private static List<String> categorias(Activity a) throws Exception {
        // The bar is read through the public field recycler_view_left_sidebar by reflection, so
        // the helper works on both film and series screens. Each row yields its first two text
        // children joined by a space, such as "PEDIDOS 3".
        ViewGroup barra = (ViewGroup) a.getClass().getField("recycler_view_left_sidebar").get(a);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < barra.getChildCount(); i++) {
            ViewGroup linha = (ViewGroup) barra.getChildAt(i);
            l.add(((TextView) linha.getChildAt(0)).getText() + " " + ((TextView) linha.getChildAt(1)).getText());
        }
        return l;
    }

    private static void abrirCategoria(Activity a, int linha) throws Exception {
        ((ViewGroup) a.getClass().getField("recycler_view_left_sidebar").get(a)).getChildAt(linha).performClick();
    }

    private TgFilmes.Filme filme(String titulo) {
        // Returns the first film whose titulo matches exactly; when none matches, the
        // AssertionError carries the missing title.
        for (TgFilmes.Filme f : TgFilmes.filmes(app)) if (f.titulo.equals(titulo)) return f;
        throw new AssertionError(titulo);
    }

    /** O player que o app mandou abrir, tocando. */
    private ActivityController<HoneyPlayer> player() throws Exception {
        // Waits until the application records a started activity, builds HoneyPlayer from that
        // intent (getNextStartedActivity consumes it), and waits until the video plays.
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<HoneyPlayer> p = Robolectric.buildActivity(HoneyPlayer.class,
                shadowOf(app).getNextStartedActivity()).setup();
        esperar(() -> p.get().mVideoView.isPlaying());
        return p;
    }

    @Test
    public void filmeComecadoNoContinuarAssistindoETirado() throws Exception {
        lerPasta();
        assertTrue(TgNativo.tocarFilme(app, TgNativo.idFilme(filme("Matrix (1999) [DUB]"))));
        ActivityController<HoneyPlayer> p = player();
        // Three seconds of main-looper time pass on each side of the seek to 30 s, and the saved
        // position is later asserted to be past 30000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        p.get().mVideoView.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The player is fully torn down before the film screen is opened.
        p.pause().stop().destroy();

        VodAllDataSingleActivity filmes = Robolectric.buildActivity(VodAllDataSingleActivity.class).setup().get();
        assertEquals("Continuar assistindo 1", categorias(filmes).get(0));
        abrirCategoria(filmes, 0);
        shadowOf(Looper.getMainLooper()).idle();
        VodAllDataRightSideAdapter.ContinueWatchingViewHolder c =
                (VodAllDataRightSideAdapter.ContinueWatchingViewHolder) filmes.grade.getChildAt(0).getTag();
        long[] visto = TgProgresso.ler(app, filme("Matrix (1999) [DUB]").uid);
        assertTrue(visto[0] > 30000);
        // The bar shows whole percent of 240000 ms: for example, 36000 ms gives 36000 × 100 /
        // 240000 = 15.
        assertEquals(visto[0] * 100 / 240000, c.pb_recent_watch.getProgress());
        assertEquals(-13980690, c.pb_recent_watch.getProgressTintList().getDefaultColor());

        // A long click on the card opens a dialog; confirming it removes the entry, so the grid
        // and the row count both drop to 0.
        assertTrue(c.cardView.performLongClick());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, filmes.grade.getAdapter().getCount());
        assertEquals("Continuar assistindo 0", categorias(filmes).get(0));
    }

    @Test
    public void pastaDesligadaContaZeroEFechaOPlayer() throws Exception {
        lerPasta();
        VodAllDataSingleActivity filmes = Robolectric.buildActivity(VodAllDataSingleActivity.class).setup().get();
        // The folder row, index 1, is opened before playback starts.
        abrirCategoria(filmes, 1);
        assertTrue(TgNativo.tocarFilme(app, TgNativo.idFilme(filme("Matrix (1999) [DUB]"))));
        HoneyPlayer p = player().get();

        SharedPreferences painel = app.getSharedPreferences("priv8_panel", 0);
        JSONObject json = new JSONObject(painel.getString("json", ""));
        // Turns off telegram.pedidos in the stored panel JSON and then calls filmes.q1. The player
        // is expected to finish, a toast to explain why, and the row to count 0.
        json.getJSONObject("telegram").put("pedidos", false);
        painel.edit().putString("json", json.toString()).commit();
        filmes.q1();
        esperar(p::isFinishing);
        assertEquals("A pasta PEDIDOS está desligada no momento.", ShadowToast.getTextOfLatestToast());
        assertEquals("PEDIDOS 0", categorias(filmes).get(1));
    }

    @Test
    public void detalheDoFilmeEDaSerieETocar() throws Exception {
        Tmdb tmdb = new Tmdb(Telegrama.tmdb());
        // The Tmdb server address is passed through the priv8.tmdb property, and the folder config
        // carries a tmdb_chave.
        System.setProperty("priv8.tmdb", tmdb.base());
        Telegrama.servidor(Telegrama.canais());
        Telegrama.lerPasta(lista, new JSONObject().put("filmes", new JSONArray().put("https://t.me/+filmesA"))
                .put("series", new JSONArray().put("https://t.me/addlist/darkPasta")).put("tmdb_chave", "k"));
        // Waits until details for Matrix are stored, then closes the Tmdb server, so the screens
        // below cannot fetch from it again.
        esperar(() -> TgTmdb.dados(app, false, "Matrix (1999) [DUB]") != null);
        tmdb.close();

        VodAllDataSingleActivity filmes = Robolectric.buildActivity(VodAllDataSingleActivity.class).setup().get();
        abrirCategoria(filmes, 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < filmes.grade.getChildCount(); i++) {
            VodAllDataRightSideAdapter.ViewHolder h = (VodAllDataRightSideAdapter.ViewHolder) filmes.grade.getChildAt(i).getTag();
            // Clicks the cell whose name starts with Matrix, which starts the detail screen read
            // just below.
            if (h.MovieName.getText().toString().startsWith("Matrix")) h.Movie.performClick();
        }
        ViewDetailsActivity d = Robolectric.buildActivity(ViewDetailsActivity.class,
                shadowOf(filmes).getNextStartedActivity()).setup().get();
        esperar(() -> d.info.getText().toString().startsWith("1999"));
        // Year, runtime, genre and rating, then the synopsis on its own line; 00:04:00 is the same
        // 240 s used for progress above.
        assertEquals("1999 · 00:04:00 · Ficção · 8.7\nUm hacker descobre que o mundo é uma simulação.", d.info.getText().toString());
        d.assistir.performClick();
        tocando(d);

        // The first series from TgFilmes.series is looked up through favSerie; its nome and id go
        // into the intent for the series detail screen.
        SeriesDBModel dark = (SeriesDBModel) TgNativo.favSerie(String.valueOf(TgFilmes.series(app).get(0).id()));
        SeriesDetailActivity s = Robolectric.buildActivity(SeriesDetailActivity.class, new Intent()
                .putExtra("series_name", dark.nome).putExtra("stream_id", String.valueOf(dark.id))).setup().get();
        // Waits for four episode rows; the text must start with the series name and list episodes
        // as season · number. title.
        esperar(() -> s.episodios.getChildCount() == 4);
        String t = Telegrama.textos(s);
        assertTrue(t, t.startsWith("Dark\n") && t.contains("Temporada 1 · 2. Mentiras")
                && t.contains("Temporada 2 · 1. Ciclos"));
        Telegrama.botao(s, "Temporada 1 · 2.").performClick();
        // The player title joins the series name, the SxxEyy code and the episode title with " -
        // ".
        assertEquals("Dark - S01E02 - Mentiras", tocando(s).getIntent().getStringExtra("VIDEO_TITLE"));
    }

    /** O player que a tela mandou abrir, no endereço do TgStream, tocando. */
    private static HoneyPlayer tocando(Activity de) throws Exception {
        esperar(() -> shadowOf(de).peekNextStartedActivity() != null);
        Intent it = shadowOf(de).getNextStartedActivity();
        assertTrue(it.getStringExtra("VIDEO_URL"), it.getStringExtra("VIDEO_URL").startsWith("http://127.0.0.1:"));
        HoneyPlayer p = Robolectric.buildActivity(HoneyPlayer.class, it).setup().get();
        esperar(() -> p.mVideoView.isPlaying());
        return p;
    }

    /** O canal de filmes com mais três posts: um .mkv com áudio português, um vídeo e a legenda .srt dele. */
    private void lerPastaComIdiomas() throws Exception {
        JSONObject dados = Telegrama.canais();
        // Posts 4 to 6 are appended to the first chat's posts: an .mkv document with its mime
        // type, a video with duracao 240, and an .srt document with an empty caption.
        dados.getJSONArray("chats").getJSONObject(0).getJSONArray("posts")
                .put(Telegrama.post(4, "documento", "por.mkv", "Tropa de Elite (2007)").put("mime", "video/x-matroska"))
                .put(Telegrama.post(5, "video", "Cidade.de.Deus.2002.mp4", "Cidade de Deus (2002)").put("duracao", 240))
                .put(Telegrama.post(6, "documento", "legendado.srt", "").put("mime", "application/x-subrip"));
        Telegrama.servidor(dados);
        Telegrama.lerPasta(lista, new JSONObject().put("filmes", new JSONArray().put("https://t.me/+filmesA")));
    }

    @Test
    public void idiomasPeloCabecalhoEPeloPlayer() throws Exception {
        lerPastaComIdiomas();
        String uid = filme("Tropa de Elite (2007)").uid;
        TgIdioma.conferir(app, Tg.get(app));
        // The record for the .mkv film reads audio por and an empty subtitle value.
        assertEquals("a=por;s=", TgIdioma.registro(app, uid));

        // idiomas.mp4: 0 vídeo, 1 áudio eng, 2 áudio por, 3 legenda por (ligada ao abrir). O Legendas decide
        // depois de 1,5 s tocando, antes do TgFaixas (2,5 s).
        for (int audio : new int[]{2, 1}) {
            HoneyPlayer a = Tocador.abrir("idiomas.mp4").get();
            IjkMediaPlayer mp = (IjkMediaPlayer) a.mVideoView.k;
            mp.selectTrack(audio);
            if (audio == 1) mp.deselectTrack(3);
            Tocador.passar(1100);
            // Simulated main-looper time is mixed with 1.6 s of real time, so that the 1.5 s
            // decision noted above has passed before the last step.
            Thread.sleep(1600);
            Tocador.passar(1000);
            assertEquals(audio == 2 ? -1 : 3, mp.getSelectedTrack(3));
            a.finish();
        }
    }

    @Test
    public void legendaSrtDoCanalAparece() throws Exception {
        lerPastaComIdiomas();
        assertTrue(TgNativo.tocarFilme(app, TgNativo.idFilme(filme("Cidade de Deus (2002)"))));
        HoneyPlayer p = player().get();
        // Waits until the player's visible text includes the subtitle line.
        esperar(() -> Telegrama.textos(p).contains("Olá, mundo"));
    }

    @Test
    public void pastaNasTelasDeFilmesESeries() throws Exception {
        lerPasta();
        VodAllDataSingleActivity filmes = Robolectric.buildActivity(VodAllDataSingleActivity.class).setup().get();
        assertEquals(List.of("Continuar assistindo 0", "PEDIDOS 3", "Todos 0", "Favoritos 0"), categorias(filmes));
        abrirCategoria(filmes, 1);
        Set<String> titulos = new TreeSet<>();
        for (Object o : filmes.z) {
            c.h.a.i.f f = (c.h.a.i.f) o;
            titulos.add(f.titulo);
            // Each cover is a file URI pointing at a non-empty local file; the failure message is
            // the URI.
            assertTrue(f.capa, new File(URI.create(f.capa)).length() > 0);
        }
        assertEquals(Set.of("Alien 1979 [LEG]", "Duna (2021)", "Matrix (1999) [DUB]"), titulos);
        assertEquals(3, filmes.grade.getAdapter().getCount());

        SeriesAllDataSingleActivity series = Robolectric.buildActivity(SeriesAllDataSingleActivity.class).setup().get();
        assertEquals("PEDIDOS 1", categorias(series).get(1));
        abrirCategoria(series, 1);
        SeriesDBModel dark = (SeriesDBModel) series.z.get(0);
        assertEquals(List.of(1, "Dark"), List.of(series.z.size(), dark.nome));
        assertTrue(new File(URI.create(dark.capa)).length() > 0);
    }

    /** O que a tela abre ao tocar na célula pos da grade aberta. */
    private static Intent abrirCelula(Activity tela, GridView grade, int pos) throws Exception {
        // The cell view is built directly through the adapter's getView rather than taken from the
        // grid's children, so any position works. The public Movie field is read by reflection and
        // clicked.
        Object h = grade.getAdapter().getView(pos, null, grade).getTag();
        ((View) h.getClass().getField("Movie").get(h)).performClick();
        return shadowOf(tela).getNextStartedActivity();
    }

    @Test
    @Config(application = App.class)
    public void favoritosDaPastaEDoServidorPeloBotaoDoDetalhe() throws Exception {
        lerPasta();
        VodStreamsCallback v = new VodStreamsCallback();
        v.stream_id = "5";
        v.name = "Filme do servidor";
        v.stream_icon = "http://127.0.0.1:9/capa.jpg";
        v.category_id = "20";
        // A server film with id 5 is written to the database, so favourites can mix a server item
        // with folder items.
        try (f db = new f(app)) { db.m(List.of(v)); }
        String matrix = String.valueOf(TgNativo.idFilme(filme("Matrix (1999) [DUB]")));
        // TgNativo.BASE: um id da faixa que não está (mais) na pasta
        for (String id : new String[]{matrix, "5", String.valueOf(TgNativo.BASE)})
            Robolectric.buildActivity(ViewDetailsActivity.class, new Intent().putExtra("stream_id", id)).setup().get().favorito.performClick();
        String dark = String.valueOf(TgFilmes.series(app).get(0).id());
        Robolectric.buildActivity(SeriesDetailActivity.class, new Intent().putExtra("stream_id", dark)).setup().get().favorito.performClick();

        VodAllDataSingleActivity filmes = Robolectric.buildActivity(VodAllDataSingleActivity.class).setup().get();
        abrirCategoria(filmes, categorias(filmes).indexOf("Favoritos 2"));
        Set<String> titulos = new TreeSet<>(), abertos = new TreeSet<>();
        for (int i = 0; i < filmes.z.size(); i++) {
            c.h.a.i.f f = (c.h.a.i.f) filmes.z.get(i);
            // Each title is paired with "true" when its cover is a non-empty local file, or with
            // the cover URL otherwise.
            titulos.add(f.titulo + " " + (f.capa.startsWith("file:") ? new File(URI.create(f.capa)).length() > 0 : f.capa));
            abertos.add(abrirCelula(filmes, filmes.grade, i).getStringExtra("stream_id"));
        }
        assertEquals(Set.of("Filme do servidor http://127.0.0.1:9/capa.jpg", "Matrix (1999) [DUB] true"), titulos);
        // Clicking each favourite opens exactly the Matrix id and the server id 5.
        assertEquals(Set.of(matrix, "5"), abertos);

        SeriesAllDataSingleActivity series = Robolectric.buildActivity(SeriesAllDataSingleActivity.class).setup().get();
        abrirCategoria(series, categorias(series).indexOf("Favoritos 1"));
        SeriesDBModel s = (SeriesDBModel) series.z.get(0);
        assertEquals("Dark", s.nome);
        assertTrue(new File(URI.create(s.capa)).length() > 0);
        // The series favourite opens with the same id that was favourited from the series detail
        // screen.
        assertEquals(dark, abrirCelula(series, series.grade, 0).getStringExtra("stream_id"));
    }
}
