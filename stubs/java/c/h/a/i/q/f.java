// Stand-in for the host's list database helper (iptv_live_streams_tv.db): the tables the code queries and
// the methods that write the server's lists, each row under the logged-in user (user_id_referred).
package c.h.a.i.q;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynorix.iptvsmarterstvbox.model.callback.GetSeriesStreamCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.GetSeriesStreamCategoriesCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.LiveStreamCategoriesCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.LiveStreamsCallback;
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
