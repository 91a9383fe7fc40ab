// Stand-in for the host's saved-users list: one row per saved login; a row opens the dashboard.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cynorix.priv8cast.R;

import java.util.ArrayList;
import java.util.List;

public class MultiUserActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        List<String> usuarios = new ArrayList<>();
        String salvo = getSharedPreferences("loginPrefs", MODE_PRIVATE).getString("username", "");
        if (!salvo.isEmpty()) usuarios.add(salvo);
        ListView lista = new ListView(this);
        lista.setId(R.id.lv_users);
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, usuarios));
        lista.setOnItemClickListener((p, v, i, id) -> {
            startActivity(new Intent(this, NewDashboardActivity.class));
            finish();
        });
        setContentView(lista);
    }
}
