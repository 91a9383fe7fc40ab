// Stand-in for the host's movie detail screen: holds the trailer views, shows the film's info (VodPresenter)
// and plays it (TgNativo.tocarFilme first, as the host's patched play button does; when it declines, the host
// player opens the server's film /movie/<user>/<password>/<id>.<ext> on the saved route); a button keeps the
// film among the favourites.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.model.callback.VodInfoCallback;
import com.cynorix.iptvsmarterstvbox.presenter.VodPresenter;
import com.cynorix.priv8cast.R;
import com.melnofen.TgNativo;

public class ViewDetailsActivity extends Activity {
    public TextView info;
    public TextView assistir;
    public Button favorito;
    private int id;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_view_details);
        LinearLayout raiz = (LinearLayout) findViewById(R.id.ll_watch_trailer_button_main_layout).getParent();
        info = new TextView(this);
        assistir = new TextView(this);
        assistir.setText("Assistir");
        raiz.addView(info);
        raiz.addView(assistir);
        String sid = getIntent().getStringExtra("stream_id");
        if (sid == null) return;
        id = Integer.parseInt(sid);
        favorito = BarraLateral.favorito(this, "movie", sid);
        raiz.addView(favorito);
        assistir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!TgNativo.tocarFilme(ViewDetailsActivity.this, id)) tocar();
            }
        });
        new VodPresenter(this).b(id);
    }

    /** O filme do servidor no player do app. */
    private void tocar() {
        SharedPreferences l = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        String ext = getIntent().getStringExtra("container_extension");
        startActivity(new Intent(this, HoneyPlayer.class).putExtra("VIDEO_TITLE", getIntent().getStringExtra("movie"))
                .putExtra("VIDEO_URL", getSharedPreferences("loginPrefsserverurl", MODE_PRIVATE).getString("serverUrlMAG", "")
                        + "/movie/" + l.getString("username", "") + "/" + l.getString("password", "") + "/" + id + "."
                        + (ext == null || ext.isEmpty() ? "mp4" : ext)));
    }

    /** Carregando. */
    public void a() {
        info.setText("Carregando...");
    }

    /** Terminou de carregar. */
    public void b() {
        if ("Carregando...".contentEquals(info.getText())) info.setText("");
    }

    /** Os dados do filme. */
    public void Y(VodInfoCallback cb) {
        VodInfoCallback.Info i = cb.info;
        info.setText(i.releasedate + " · " + i.duration + " · " + i.genre + " · " + i.rating + "\n" + i.plot);
    }
}
