// Stand-in for the host's dashboard: the views and members the project's code reaches. Opened by the login
// (from_login = "true"), it loads the three lists and their categories, then counts again; its requests open
// through Dns11, as the host's patched requests do.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import c.f.d.e;
import c.h.a.i.q.f;

import com.cynorix.iptvsmarterstvbox.model.callback.GetSeriesStreamCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.GetSeriesStreamCategoriesCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.LiveStreamCategoriesCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.LiveStreamsCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.VodCategoriesCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.VodStreamsCallback;
import com.cynorix.priv8cast.PlanExpiryChecker;
import com.cynorix.priv8cast.R;
import com.melnofen.CatCache;
import com.melnofen.Dns11;
import com.melnofen.Refresh;

import core.shared.app.model.storage.PreferenceStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

public class NewDashboardActivity extends Activity implements View.OnClickListener {
    /** Live, film and series list updates in progress. */
    public boolean E, F, G;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_new_dashboard);
        ((TextView) findViewById(R.id.loggedin_user)).setText(
                getSharedPreferences("loginPrefs", MODE_PRIVATE).getString("username", ""));
        for (int id : new int[]{R.id.ll_last_updated_live, R.id.ll_last_updated_movies,
                R.id.ll_last_updated_series}) findViewById(id).setOnClickListener(this);
        Refresh.install(this);
        PlanExpiryChecker.show(this);
        if ("true".equals(getIntent().getStringExtra("from_login"))) new Thread(() -> {
            for (String acao : new String[]{"get_live_categories", "get_live_streams", "get_vod_categories",
                    "get_vod_streams", "get_series_categories", "get_series"})
                try { atualizar(acao); } catch (Exception ignored) { }
            runOnUiThread(() -> {
                CatCache.limpar(this);
                contar();
            });
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        contar();
    }

    private void contar() {
        contagem(R.id.ll_last_updated_live, "live");
        contagem(R.id.ll_last_updated_movies, "movie");
        contagem(R.id.ll_last_updated_series, "series");
    }

    /** Each section shows its category count, through the project's cache as the host's patched code does. */
    private void contagem(int id, String tipo) {
        TextView t = (TextView) ((ViewGroup) findViewById(id)).getChildAt(0);
        t.setText(t.getText().toString().replaceAll(" \\(\\d+\\)$", "") + " (" + CatCache.s0(this, tipo) + ")");
    }

    /** Categories of one type ("live", "movie", "series") of the logged-in user. */
    public int s0(String tipo) {
        String tabela = tipo.equals("live") ? "iptv_live_category" : tipo.equals("movie") ? "iptv_movie_category" : "series_category_v2";
        try (f db = new f(this)) {
            return (int) DatabaseUtils.queryNumEntries(db.getReadableDatabase(), tabela, "user_id_referred = ?",
                    new String[]{String.valueOf(PreferenceStore.getUserId(this))});
        }
    }

    /** The three update buttons: each downloads its list again and replaces the user's rows. */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        final String acao = id == R.id.ll_last_updated_live ? "get_live_streams" : id == R.id.ll_last_updated_movies
                ? "get_vod_streams" : id == R.id.ll_last_updated_series ? "get_series" : null;
        if (acao == null) return;
        ocupado(id, true);
        new Thread(() -> {
            try { atualizar(acao); } catch (Exception ignored) { }
            runOnUiThread(() -> ocupado(id, false));
        }).start();
    }

    private void ocupado(int id, boolean sim) {
        if (id == R.id.ll_last_updated_live) E = sim;
        else if (id == R.id.ll_last_updated_movies) F = sim;
        else G = sim;
    }

    /** A player_api.php action with the saved login on the saved route (through Dns11): the answer's text. */
    public static String api(Context ctx, String acao) throws Exception {
        String u = ctx.getSharedPreferences("loginPrefs", MODE_PRIVATE).getString("username", "");
        String p = ctx.getSharedPreferences("loginPrefs", MODE_PRIVATE).getString("password", "");
        String base = ctx.getSharedPreferences("loginPrefsserverurl", MODE_PRIVATE).getString("serverUrlMAG", "");
        HttpURLConnection c = Dns11.open(base + "/player_api.php?username=" + URLEncoder.encode(u, "UTF-8")
                + "&password=" + URLEncoder.encode(p, "UTF-8") + "&action=" + acao);
        c.setRequestProperty("User-Agent", "IPTVSmartersPlayer");
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    /** One list (a get_* action) downloaded again, replacing the user's rows of its table. */
    private void atualizar(String acao) throws Exception {
        String json = api(this, acao);
        e gson = new e();
        String[] usuario = {String.valueOf(PreferenceStore.getUserId(this))};
        try (f db = new f(this)) {
            SQLiteDatabase w = db.getWritableDatabase();
            switch (acao) {
                case "get_live_categories":
                    w.delete("iptv_live_category", "user_id_referred = ?", usuario);
                    db.s(Arrays.asList(gson.j(json, LiveStreamCategoriesCallback[].class)));
                    break;
                case "get_vod_categories":
                    w.delete("iptv_movie_category", "user_id_referred = ?", usuario);
                    db.v(Arrays.asList(gson.j(json, VodCategoriesCallback[].class)));
                    break;
                case "get_series_categories":
                    w.delete("series_category_v2", "user_id_referred = ?", usuario);
                    db.y(new ArrayList<>(Arrays.asList(gson.j(json, GetSeriesStreamCategoriesCallback[].class))));
                    break;
                case "get_series":
                    w.delete("series_streams_v2", "user_id_referred = ?", usuario);
                    db.n(new ArrayList<>(Arrays.asList(gson.j(json, GetSeriesStreamCallback[].class))));
                    break;
                default:
                    String tipo = acao.equals("get_live_streams") ? "live" : "movie";
                    w.delete("iptv_live_streams", "user_id_referred = ? AND stream_type = ?", new String[]{usuario[0], tipo});
                    if (tipo.equals("live")) db.i(Arrays.asList(gson.j(json, LiveStreamsCallback[].class)));
                    else db.m(Arrays.asList(gson.j(json, VodStreamsCallback[].class)));
            }
        }
    }
}
