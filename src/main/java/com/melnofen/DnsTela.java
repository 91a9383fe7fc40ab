package com.melnofen;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Tela escondida de DNS (7 toques ou toque longo no rodape, DnsGatilho): mostra as rotas do app,
 * com o nome de cada uma, e marca a atual.
 */
public class DnsTela extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        List<String> rotas = DnsFailover.rotas(this);
        String atual = DnsFailover.rotaAtual(this);
        StringBuilder sb = new StringBuilder("Rota atual: ").append(atual.isEmpty() ? "-" : atual).append("\n\n");
        for (int i = 0; i < rotas.size(); i++) {
            String r = rotas.get(i);
            sb.append(r.equals(atual) ? "\u2713 " : "   ").append(i + 1).append(". ")
                    .append(DnsFailover.apelido(r)).append("  ").append(r).append('\n');
        }
        TextView tv = new TextView(this);
        tv.setText(sb);
        tv.setTextSize(18);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(0xFF101820);
        tv.setPadding(32, 32, 32, 32);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        setContentView(sv);
    }
}
