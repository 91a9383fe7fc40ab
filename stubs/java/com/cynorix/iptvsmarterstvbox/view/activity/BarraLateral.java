// Stand-in for the category sidebar of the host's film and series screens: one row a category (name and
// count), the list database's categories of the screen's type among them; a click goes first to TgPasta.abrir,
// as the host's patched click does, then opens the category.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.h.a.i.e;
import c.h.a.i.q.f;

import com.cynorix.priv8cast.R;
import com.melnofen.TgPasta;

import java.util.ArrayList;

final class BarraLateral {
    interface Tela {
        void j1(String id, String titulo);
    }

    /** As categorias do app ("Continuar assistindo" com a contagem dada, "Todos" e as do banco de listas do tipo
     *  "movie" ou "series"), com as da pasta. */
    static ArrayList categorias(Activity a, String tipo, String continuar, int emAndamento) {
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
        try (f db = new f(a)) {
            for (String[] k : db.categorias(tipo)) {
                e cat = new e();
                cat.g(k[0]);
                cat.h(k[1]);
                cat.i(Integer.parseInt(k[2]));
                todos.i(todos.qtd + cat.qtd);
                l.add(cat);
            }
        }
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
