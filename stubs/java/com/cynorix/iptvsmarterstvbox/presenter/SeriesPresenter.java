// Stand-in for the host's series detail loader: asks TgNativo.infoSerie first, as the host's patched loader does;
// b is the series detail screen, which gets b() (done) and b0(c.f.d.j).
package com.cynorix.iptvsmarterstvbox.presenter;

import android.content.Context;

import com.cynorix.iptvsmarterstvbox.view.activity.SeriesDetailActivity;
import com.melnofen.TgNativo;

public class SeriesPresenter {
    private final SeriesDetailActivity b;
    private final Context contexto;

    public SeriesPresenter(SeriesDetailActivity tela) {
        b = tela;
        contexto = tela;
    }

    /** Temporadas e episódios da série (get_series_info): os da pasta, ou os do servidor (que o stand-in não tem). */
    public void a(String serieId) {
        if (TgNativo.infoSerie(this, serieId)) return;
        b.b();
    }
}
