// Stand-in for the host's film detail loader: asks TgNativo.infoFilme first, as the host's patched loader does,
// else the server's get_vod_info (opened through Dns11, as the host's patched requests are); a is the detail
// screen, which gets a() (loading), b() (done) and Y(VodInfoCallback).
package com.cynorix.iptvsmarterstvbox.presenter;

import android.content.Context;

import c.f.d.e;

import com.cynorix.iptvsmarterstvbox.model.callback.VodInfoCallback;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.ViewDetailsActivity;
import com.melnofen.TgNativo;

public class VodPresenter {
    private final ViewDetailsActivity a;
    private final Context contexto;

    public VodPresenter(ViewDetailsActivity tela) {
        a = tela;
        contexto = tela;
    }

    /** Os dados do filme (get_vod_info): os da pasta, ou os do servidor. */
    public void b(int vodId) {
        if (TgNativo.infoFilme(this, vodId)) return;
        a.a();
        new Thread(() -> {
            VodInfoCallback cb = null;
            try {
                cb = new e().j(NewDashboardActivity.api(contexto, "get_vod_info&vod_id=" + vodId), VodInfoCallback.class);
            } catch (Exception ignored) { }
            VodInfoCallback fim = cb;
            a.runOnUiThread(() -> {
                a.b();
                if (fim != null && fim.info != null) a.Y(fim);
            });
        }).start();
    }
}
