// Stand-in for the host's list database helper (iptv_live_streams_tv.db): the tables the code queries, the
// methods that write the server's lists, each row under the logged-in user (user_id_referred), and the reads
// of the film and series screens (categories, films, series, one film or series by id).
package c.h.a.i.q;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynorix.iptvsmarterstvbox.model.callback.GetSeriesStreamCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.GetSeriesStreamCategoriesCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.LiveStreamCategoriesCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.LiveStreamsCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.SeriesDBModel;
import com.cynorix.iptvsmarterstvbox.model.callback.VodCategoriesCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.VodStreamsCallback;

import core.shared.app.model.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class f extends SQLiteOpenHelper {
    private final Context ctx;

    public f(Context ctx) {
        super(ctx, "iptv_live_streams_tv.db", null, 1);
        this.ctx = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String id = "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        db.execSQL("CREATE TABLE iptv_live_category (" + id + "categoryID_live TEXT, categoryname_live TEXT, user_id_referred INTEGER)");
        db.execSQL("CREATE TABLE iptv_movie_category (" + id + "categoryID_movie TEXT, categoryname_movie TEXT, user_id_referred INTEGER)");
        db.execSQL("CREATE TABLE series_category_v2 (" + id + "categoryID_series TEXT, categoryname_series TEXT, user_id_referred INTEGER)");
        db.execSQL("CREATE TABLE iptv_live_streams (" + id + "num TEXT, name TEXT, stream_type TEXT, stream_id TEXT, "
                + "stream_icon TEXT, categoryID TEXT, added TEXT, container_extension TEXT, rating TEXT, user_id_referred INTEGER)");
        db.execSQL("CREATE TABLE series_streams_v2 (" + id + "num TEXT, name TEXT, series_id TEXT, cover TEXT, plot TEXT, "
                + "genre TEXT, releaseDate TEXT, rating TEXT, categoryID TEXT, user_id_referred INTEGER)");
        db.execSQL("CREATE TABLE iptv_import_status (" + id + "type TEXT, status TEXT, date TEXT, time TEXT, "
                + "user_id_referred INTEGER, app_type TEXT, source_ref_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int antiga, int nova) {
    }

    /** Live categories. */
    public void s(List<LiveStreamCategoriesCallback> l) {
        List<ContentValues> linhas = new ArrayList<>();
        for (LiveStreamCategoriesCallback c : l) linhas.add(linha("categoryID_live", c.category_id, "categoryname_live", c.category_name));
        gravar("iptv_live_category", linhas);
    }

    /** Live channels. */
    public void i(List<LiveStreamsCallback> l) {
        List<ContentValues> linhas = new ArrayList<>();
        for (LiveStreamsCallback c : l) linhas.add(linha("num", c.num, "name", c.name, "stream_type", c.stream_type == null ? "live" : c.stream_type,
                "stream_id", c.stream_id, "stream_icon", c.stream_icon, "categoryID", c.category_id, "added", c.added));
        gravar("iptv_live_streams", linhas);
    }

    /** Film categories. */
    public void v(List<VodCategoriesCallback> l) {
        List<ContentValues> linhas = new ArrayList<>();
        for (VodCategoriesCallback c : l) linhas.add(linha("categoryID_movie", c.category_id, "categoryname_movie", c.category_name));
        gravar("iptv_movie_category", linhas);
    }

    /** Films. */
    public void m(List<VodStreamsCallback> l) {
        List<ContentValues> linhas = new ArrayList<>();
        for (VodStreamsCallback c : l) linhas.add(linha("num", c.num, "name", c.name, "stream_type", c.stream_type == null ? "movie" : c.stream_type,
                "stream_id", c.stream_id, "stream_icon", c.stream_icon, "categoryID", c.category_id, "added", c.added,
                "container_extension", c.container_extension, "rating", c.rating));
        gravar("iptv_live_streams", linhas);
    }

    /** Series categories. */
    public void y(ArrayList<GetSeriesStreamCategoriesCallback> l) {
        List<ContentValues> linhas = new ArrayList<>();
        for (GetSeriesStreamCategoriesCallback c : l) linhas.add(linha("categoryID_series", c.category_id, "categoryname_series", c.category_name));
        gravar("series_category_v2", linhas);
    }

    /** Series. */
    public void n(ArrayList<GetSeriesStreamCallback> l) {
        List<ContentValues> linhas = new ArrayList<>();
        for (GetSeriesStreamCallback c : l) linhas.add(linha("num", c.num, "name", c.name, "series_id", c.series_id, "cover", c.cover,
                "plot", c.plot, "genre", c.genre, "releaseDate", c.releaseDate, "rating", c.rating, "categoryID", c.category_id));
        gravar("series_streams_v2", linhas);
    }

    /** The user's film ("movie") or series categories in server order: {id, name, items}. */
    public List<String[]> categorias(String tipo) {
        String sql = tipo.equals("movie")
                ? "SELECT categoryID_movie, categoryname_movie, (SELECT COUNT(*) FROM iptv_live_streams s WHERE s.categoryID = k.categoryID_movie"
                + " AND s.stream_type = 'movie' AND s.user_id_referred = k.user_id_referred) FROM iptv_movie_category k"
                : "SELECT categoryID_series, categoryname_series, (SELECT COUNT(*) FROM series_streams_v2 s WHERE s.categoryID = k.categoryID_series"
                + " AND s.user_id_referred = k.user_id_referred) FROM series_category_v2 k";
        List<String[]> l = new ArrayList<>();
        try (Cursor k = getReadableDatabase().rawQuery(sql + " WHERE user_id_referred = ? ORDER BY id", usuario())) {
            while (k.moveToNext()) l.add(new String[]{k.getString(0), k.getString(1), k.getString(2)});
        }
        return l;
    }

    /** The user's films of a category ("0": all) as grid cells. */
    public ArrayList<c.h.a.i.f> filmes(String categoria) {
        return "0".equals(categoria) ? lerFilmes("") : lerFilmes(" AND categoryID = ?", categoria);
    }

    /** The user's film of a stream id, or null. */
    public c.h.a.i.f filme(String id) {
        ArrayList<c.h.a.i.f> l = lerFilmes(" AND stream_id = ?", id);
        return l.isEmpty() ? null : l.get(0);
    }

    private ArrayList<c.h.a.i.f> lerFilmes(String onde, String... valores) {
        ArrayList<c.h.a.i.f> l = new ArrayList<>();
        try (Cursor k = getReadableDatabase().query("iptv_live_streams", new String[]{"name", "stream_id", "stream_icon",
                "container_extension", "rating"}, "stream_type = 'movie' AND user_id_referred = ?" + onde, usuario(valores),
                null, null, "id")) {
            while (k.moveToNext()) {
                c.h.a.i.f m = new c.h.a.i.f();
                m.t0(texto(k, 0));
                m.C0("movie");
                m.B0(texto(k, 1));
                m.A0(texto(k, 2));
                m.i0(texto(k, 3));
                m.y0(texto(k, 4));
                l.add(m);
            }
        }
        return l;
    }

    /** The user's series of a category ("0": all) as grid cells. */
    public ArrayList<SeriesDBModel> series(String categoria) {
        return "0".equals(categoria) ? lerSeries("") : lerSeries(" AND categoryID = ?", categoria);
    }

    /** The user's series of a series id, or null. */
    public SeriesDBModel serie(String id) {
        ArrayList<SeriesDBModel> l = lerSeries(" AND series_id = ?", id);
        return l.isEmpty() ? null : l.get(0);
    }

    private ArrayList<SeriesDBModel> lerSeries(String onde, String... valores) {
        ArrayList<SeriesDBModel> l = new ArrayList<>();
        try (Cursor k = getReadableDatabase().query("series_streams_v2", new String[]{"name", "series_id", "cover", "plot",
                "genre", "releaseDate", "rating"}, "user_id_referred = ?" + onde, usuario(valores), null, null, "id")) {
            while (k.moveToNext()) {
                SeriesDBModel m = new SeriesDBModel();
                m.v(texto(k, 0));
                m.x("series");
                m.I(k.getInt(1));
                m.B(texto(k, 2));
                m.F(texto(k, 3));
                m.D(texto(k, 4));
                m.H(texto(k, 5));
                m.G(texto(k, 6));
                l.add(m);
            }
        }
        return l;
    }

    /** The logged-in user's id, then the given values (a query's arguments). */
    private String[] usuario(String... valores) {
        String[] a = new String[valores.length + 1];
        a[0] = String.valueOf(PreferenceStore.getUserId(ctx));
        System.arraycopy(valores, 0, a, 1, valores.length);
        return a;
    }

    private static String texto(Cursor k, int i) {
        return k.isNull(i) ? "" : k.getString(i);
    }

    private ContentValues linha(String... chaveValor) {
        ContentValues v = new ContentValues();
        for (int k = 0; k < chaveValor.length; k += 2) v.put(chaveValor[k], chaveValor[k + 1]);
        v.put("user_id_referred", PreferenceStore.getUserId(ctx));
        return v;
    }

    private void gravar(String tabela, List<ContentValues> linhas) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues v : linhas) db.insert(tabela, null, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
