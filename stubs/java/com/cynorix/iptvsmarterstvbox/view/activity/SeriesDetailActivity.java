// Stand-in for the host's series detail screen: the series the grid opened, its info and episodes
// (SeriesPresenter); an episode plays through TgNativo.tocarEpisodio first, as the host's patched list does; a
// button below keeps the series among the favourites.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.f.d.j;

import com.cynorix.iptvsmarterstvbox.presenter.SeriesPresenter;
import com.melnofen.TgNativo;

import java.util.List;
import java.util.Map;

public class SeriesDetailActivity extends Activity {
    public LinearLayout episodios;
    public Button favorito;
    private TextView nome;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        episodios = new LinearLayout(this);
        episodios.setOrientation(LinearLayout.VERTICAL);
        nome = new TextView(this);
        nome.setText(getIntent().getStringExtra("series_name"));
        episodios.addView(nome);
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.addView(episodios);
        setContentView(raiz);
        String id = getIntent().getStringExtra("stream_id");
        if (id == null) return;
        favorito = BarraLateral.favorito(this, "series", id);
        raiz.addView(favorito);
        new SeriesPresenter(this).a(id);
    }

    /** Terminou de carregar. */
    public void b() {}

    /** A série, com uma linha por episódio. */
    public void b0(j serie) {
        nome.setText(serie.info.get("name") + "\n" + serie.info.get("genre") + "\n" + serie.info.get("plot"));
        for (Map<String, Object> t : serie.seasons) {
            List<Map<String, Object>> eps = serie.episodes.get(String.valueOf(((Number) t.get("season_number")).intValue()));
            for (final Map<String, Object> e : eps) {
                TextView linha = new TextView(this);
                linha.setText(t.get("name") + " · " + ((Number) e.get("episode_num")).intValue() + ". " + e.get("title"));
                linha.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String id = (String) e.get("id");
                        TgNativo.tocarEpisodio(SeriesDetailActivity.this, id, Integer.parseInt(id));
                    }
                });
                episodios.addView(linha);
            }
        }
    }
}
