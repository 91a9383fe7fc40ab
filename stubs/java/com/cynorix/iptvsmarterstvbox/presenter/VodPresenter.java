// Stand-in for the host's film detail loader: asks TgNativo.infoFilme first, as the host's patched loader does;
// a is the detail screen, which gets a() (loading), b() (done) and Y(VodInfoCallback).
package com.cynorix.iptvsmarterstvbox.presenter;

import android.content.Context;

import com.cynorix.iptvsmarterstvbox.view.activity.ViewDetailsActivity;
import com.melnofen.TgNativo;

public class VodPresenter {
    private final ViewDetailsActivity a;
    private final Context contexto;

    public VodPresenter(ViewDetailsActivity tela) {
        a = tela;
        contexto = tela;
    }

    /** Os dados do filme (get_vod_info): os da pasta, ou os do servidor (que o stand-in não tem). */
    public void b(int vodId) {
        if (TgNativo.infoFilme(this, vodId)) return;
        a.a();
        a.b();
    }
}
