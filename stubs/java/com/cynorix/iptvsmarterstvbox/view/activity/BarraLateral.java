// Stand-in for the category sidebar of the host's film and series screens: one row a category (name and
// count); a click goes first to TgPasta.abrir, as the host's patched click does, then opens the category.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.h.a.i.e;

import com.cynorix.priv8cast.R;
import com.melnofen.TgPasta;

import java.util.ArrayList;

final class BarraLateral {
    interface Tela {
        void j1(String id, String titulo);
    }

    /** As categorias do app ("Continuar assistindo" com a contagem dada e "Todos"), com as da pasta. */
    static ArrayList categorias(Activity a, String continuar, int emAndamento) {
        ArrayList l = new ArrayList();
        e c = new e();
        c.g(continuar);
        c.h(a.getString(R.string.recent_watch));
        c.i(emAndamento);
        l.add(c);
        e todos = new e();
        todos.g("0");
        todos.h("Todos");
        l.add(todos);
        TgPasta.lista(l);
        return l;
    }

    static LinearLayout montar(final Activity a, ArrayList categorias) {
        LinearLayout barra = new LinearLayout(a);
        barra.setOrientation(LinearLayout.VERTICAL);
        for (Object o : categorias) {
            final e c = (e) o;
            LinearLayout linha = new LinearLayout(a);
            TextView nome = new TextView(a), qtd = new TextView(a);
            nome.setText(c.nome);
            qtd.setText(String.valueOf(c.qtd));
            linha.addView(nome);
            linha.addView(qtd);
            linha.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!TgPasta.abrir(a, c.id, c.nome)) ((Tela) a).j1(c.id, c.nome);
                }
            });
            barra.addView(linha);
        }
        return barra;
    }
}
