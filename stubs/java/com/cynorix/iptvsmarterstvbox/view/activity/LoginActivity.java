// Stand-in for the host's server login: logs in through player_api.php (opened through Dns11, as the host's
// patched requests are) and saves the login as the host does: serverUrl/serverPort are the login's server_info.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cynorix.priv8cast.R;
import com.melnofen.Dns11;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LoginActivity extends Activity {
    public EditText usuario, senha, servidor;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        usuario = campo(l, "Usuário", R.id.et_username);
        senha = campo(l, "Senha", R.id.et_password);
        servidor = campo(l, "http://servidor:porta", R.id.et_server_url);
        Button entrar = new Button(this);
        entrar.setText("ENTRAR");
        entrar.setOnClickListener(v -> entrar());
        l.addView(entrar);
        setContentView(l);
    }

    private EditText campo(LinearLayout l, String dica, int id) {
        EditText e = new EditText(this);
        e.setId(id);
        e.setHint(dica);
        e.setSingleLine();
        l.addView(e);
        return e;
    }

    public void entrar() {
        String u = usuario.getText().toString().trim(), p = senha.getText().toString();
        String s = servidor.getText().toString().trim().replaceAll("/+$", "");
        new Thread(() -> {
            String erro = null;
            try {
                JSONObject r = login(s, u, p);
                JSONObject ui = r.getJSONObject("user_info");
                if (ui.optInt("auth") != 1) erro = "Login inválido";
                else salvar(s, u, p, ui, r.optJSONObject("server_info"));
            } catch (Exception e) {
                erro = "Servidor não responde";
            }
            String fim = erro;
            runOnUiThread(() -> {
                if (fim != null) { Toast.makeText(this, fim, Toast.LENGTH_LONG).show(); return; }
                startActivity(new Intent(this, NewDashboardActivity.class).putExtra("from_login", "true"));
                finish();
            });
        }).start();
    }

    static JSONObject login(String base, String u, String p) throws Exception {
        HttpURLConnection c = Dns11.open(base + "/player_api.php?username="
                + URLEncoder.encode(u, "UTF-8") + "&password=" + URLEncoder.encode(p, "UTF-8"));
        c.setConnectTimeout(8000);
        c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", "IPTVSmartersPlayer");
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    private void salvar(String base, String u, String p, JSONObject ui, JSONObject si) {
        URL url;
        try { url = new URL(base); } catch (Exception e) { return; }
        getSharedPreferences("loginPrefs", MODE_PRIVATE).edit()
                .putString("username", u).putString("password", p)
                .putString("serverUrl", si != null ? si.optString("url") : url.getHost())
                .putString("serverPort", si != null ? si.optString("port") : String.valueOf(url.getPort()))
                .putString("serverProtocol", url.getProtocol())
                .putString("expDate", ui.optString("exp_date"))
                .putString("createdAt", ui.optString("created_at")).apply();
        getSharedPreferences("loginPrefsserverurl", MODE_PRIVATE).edit().putString("serverUrlMAG", base).apply();
    }
}
