/*
 * Robolectric tests of the series grid in SeriesAllDataSingleActivity and its adapter's view
 * holders. login writes loginPrefs whose playlist_type selects the m3u or api path, tela opens the
 * screen with one series "Dark" and one continue-watching entry, and celula takes the first grid
 * cell, whose tag is its holder. The tests check the intents built on click, the popup menu
 * filtered from two record tables on long press, the fallback image and name when a cover fails,
 * and that generated bindings fill each view field and unbind exactly once through vinculado.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import c.h.a.i.q.f;

import com.cynorix.iptvsmarterstvbox.model.callback.GetEpisdoeDetailsCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.GetSeriesStreamCallback;
import com.cynorix.iptvsmarterstvbox.view.activity.SeriesAllDataSingleActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SeriesDetailActivity;
import com.cynorix.priv8cast.R;

import core.shared.app.model.storage.SeriesRecordStore;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SeriesGridTest {
    /**
     * The Robolectric application, whose preferences and databases the activity under test reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void login(String tipo) {
        // commit writes synchronously, so the activity sees the new values immediately; the tests
        // switch type on a live screen to show it is read at click time.
        app.getSharedPreferences("loginPrefs", 0).edit().putString("username", "ana")
                .putString("playlist_type", tipo).putInt("user_id", 1).commit();
    }

    /** A tela de séries com a série "Dark" (id 7) do banco de listas aberta na categoria 12. */
    private SeriesAllDataSingleActivity tela(String capa) {
        // Series id 7 in category 12; the capa argument is the cover URL, empty in most tests.
        GetSeriesStreamCallback s = new GetSeriesStreamCallback();
        s.name = "Dark";
        s.series_id = "7";
        s.cover = capa;
        s.category_id = "12";
        // The try-with-resources closes the f instance right after n is called.
        try (f db = new f(app)) { db.n(new ArrayList<>(List.of(s))); }
        SeriesAllDataSingleActivity a = Robolectric.buildActivity(SeriesAllDataSingleActivity.class).setup().get();
        GetEpisdoeDetailsCallback e = new GetEpisdoeDetailsCallback();
        e.P("Dark");
        e.J(capa);
        // One entry in continuar gives the CONTINUAR category a cell to show.
        a.continuar.add(e);
        a.j1("12", "Drama");
        // Runs work posted to the main looper so the grid has its cells before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static View celula(SeriesAllDataSingleActivity a) {
        // The first child is the only series cell, since tela adds one series.
        return a.grade.getChildAt(0);
    }

    @Test
    public void clickOpensM3uItemOrServerItem() {
        login("m3u");
        SeriesAllDataSingleActivity a = tela("");
        SeriesAllDataRightSideAdapter.ViewHolder h = (SeriesAllDataRightSideAdapter.ViewHolder) celula(a).getTag();
        // With "m3u", the intent is marked m3u and carries the series name.
        h.Movie.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SeriesDetailActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("m3u", false));
        assertEquals("Dark", i.getStringExtra("series_name"));

        // The same holder is clicked again without rebuilding the screen, so the switch to "api"
        // is read when the click happens.
        login("api");
        h.cardView.performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertFalse(i.getBooleanExtra("m3u", false));
        assertEquals("7", i.getStringExtra("stream_id"));
        assertEquals("12", i.getStringExtra("category_id"));
    }

    @Test
    public void longPressShowsTheSeriesRecordsOfTheUser() {
        try (SeriesRecordStore store = new SeriesRecordStore(app)) {
            SQLiteDatabase db = store.getWritableDatabase();
            // Of these rows, only series 7, category 12 and user 1 match, giving "Favoritos" and
            // "Assistir depois" in insertion order; the user 2, series 8 and category 13 rows are
            // excluded.
            for (Object[] r : new Object[][]{{7, "12", "Favoritos", 1}, {7, "12", "Outro usuário", 2},
                    {8, "12", "Outra série", 1}, {7, "13", "Outra categoria", 1}, {7, "12", "Assistir depois", 1}})
                db.execSQL("INSERT INTO series_records VALUES (?, ?, 'series', ?, ?)", r);
            // The m3u table is matched by series name and user: only the first row matches "Dark"
            // for user 1.
            for (Object[] r : new Object[][]{{"Dark", "Lista M3U", 1}, {"Dark", "Outro usuário", 2}, {"Lost", "Outra série", 1}})
                db.execSQL("INSERT INTO m3u_series_records VALUES (?, ?, ?)", r);
        }
        login("api");
        SeriesAllDataSingleActivity a = tela("");
        SeriesAllDataRightSideAdapter.ViewHolder h = (SeriesAllDataRightSideAdapter.ViewHolder) celula(a).getTag();
        // performLongClick returns true only when the listener consumed the press.
        assertTrue(h.Movie.performLongClick());
        Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(2, m.size());
        assertEquals("Favoritos", m.getItem(0).getTitle().toString());
        assertEquals("Assistir depois", m.getItem(1).getTitle().toString());

        login("m3u");
        h.MovieImage.performLongClick();
        m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(1, m.size());
        assertEquals("Lista M3U", m.getItem(0).getTitle().toString());
    }

    @Test
    public void failedCoverGivesFallbackAndName() throws Exception {
        login("api");
        int porta;
        // A free loopback port is taken and released at once, so a connection to it is refused and
        // the cover load fails.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            porta = s.getLocalPort();
        }
        SeriesAllDataSingleActivity a = tela("http://127.0.0.1:" + porta + "/capa.jpg");
        SeriesAllDataRightSideAdapter.ViewHolder h = (SeriesAllDataRightSideAdapter.ViewHolder) celula(a).getTag();
        // The name stays hidden while the cover is still loading.
        assertEquals(View.GONE, h.SeriesName.getVisibility());
        // The name appears only once the load has failed and a fallback bitmap is set.
        esperar(() -> h.MovieImage.getDrawable() != null);
        assertTrue(h.MovieImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, h.SeriesName.getVisibility());
        assertEquals("Dark", h.SeriesName.getText().toString());

        // Switching to the continue-watching category rebinds the grid with the other holder type,
        // which must handle a failed cover the same way.
        a.j1(SeriesAllDataSingleActivity.CONTINUAR, "Continuar assistindo");
        shadowOf(Looper.getMainLooper()).idle();
        SeriesAllDataRightSideAdapter.ContinueWatchingViewHolder c =
                (SeriesAllDataRightSideAdapter.ContinueWatchingViewHolder) celula(a).getTag();
        esperar(() -> c.MovieImage.getDrawable() != null);
        assertTrue(c.MovieImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, c.SeriesName.getVisibility());
    }

    private static void esperar(BooleanSupplier pronto) throws InterruptedException {
        // Up to 150 rounds of 100 ms real time plus 100 ms of looper time, about 15 s; a timeout
        // returns silently and the following asserts report it.
        for (int i = 0; i < 150 && !pronto.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void bindingsBindTheRowAndUnbindOnce() throws Exception {
        login("api");
        SeriesAllDataSingleActivity a = tela("");
        View linha = celula(a);
        SeriesAllDataRightSideAdapter.ViewHolder h = (SeriesAllDataRightSideAdapter.ViewHolder) linha.getTag();
        // findViewById on the cell must return the very instances stored in the holder.
        assertSame(linha.findViewById(R.id.tv_series_name), h.SeriesName);
        assertSame(linha.findViewById(R.id.tv_streamOptions), h.tvStreamOptions);
        vinculado(h, linha, h.unbinder);

        a.j1(SeriesAllDataSingleActivity.CONTINUAR, "Continuar assistindo");
        shadowOf(Looper.getMainLooper()).idle();
        linha = celula(a);
        SeriesAllDataRightSideAdapter.ContinueWatchingViewHolder c =
                (SeriesAllDataRightSideAdapter.ContinueWatchingViewHolder) linha.getTag();
        assertSame(linha.findViewById(R.id.tv_season_and_episode), c.SeriesAndEpisode);
        assertSame(linha.findViewById(R.id.pb_recent_watch), c.pb_recent_watch);
        vinculado(c, linha, c.unbinder);

        // A minimal root with one TextView carrying the needed id is enough to build each of the
        // two other holder types.
        for (int id : new int[]{R.id.tv_movie_name, R.id.tv_appname}) {
            FrameLayout raiz = new FrameLayout(a);
            TextView texto = new TextView(a);
            texto.setId(id);
            raiz.addView(texto);
            Object holder = id == R.id.tv_movie_name ? new PlaylistAdapter$MyViewHolder(raiz)
                    : new OptionExternalPlayerAdapter$ViewHolder(raiz);
            // The field is read reflectively by name and must hold the TextView just added.
            assertSame(texto, holder.getClass().getField(id == R.id.tv_movie_name ? "MovieName" : "tv_appname").get(holder));
            vinculado(holder, raiz, (Unbinder) holder.getClass().getField("unbinder").get(holder));
        }
    }

    /** Every view field holds a view of this row until the unbind; a second unbind throws. */
    private static void vinculado(Object holder, View linha, Unbinder u) throws Exception {
        // Only public fields of a View type are checked, and each must equal the view found in the
        // row by its own id.
        for (Field f : holder.getClass().getFields()) {
            if (!View.class.isAssignableFrom(f.getType())) continue;
            View v = (View) f.get(holder);
            assertSame(f.getName(), v, linha.findViewById(v.getId()));
        }
        // After unbind every such field must be null.
        u.unbind();
        for (Field f : holder.getClass().getFields())
            if (View.class.isAssignableFrom(f.getType())) assertNull(f.getName(), f.get(holder));
        // A second unbind must throw IllegalStateException with this exact message.
        try {
            u.unbind();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Bindings already cleared.", e.getMessage());
        }
    }
}
