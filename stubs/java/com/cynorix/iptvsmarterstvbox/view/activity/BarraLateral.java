// Stand-in for the category sidebar of the host's film and series screens: one row a category (name and
// count), the list database's categories of the screen's type among them; a click goes first to TgPasta.abrir,
// as the host's patched click does, then opens the category. The favourites row ("Favoritos") holds the ids the
// detail screens' toggle keeps (SharedPreferences "favoritos", a set per type), each looked up as the host does:
// TgNativo.favFilmeUm / favSerie first (PEDIDOS), the list database for the rest.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.h.a.i.e;
import c.h.a.i.q.f;

import com.cynorix.priv8cast.R;
import com.melnofen.TgNativo;
import com.melnofen.TgPasta;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

final class BarraLateral {
    /** Id da categoria dos favoritos. */
    static final String FAVORITOS = "favoritos";

    interface Tela {
        void j1(String id, String titulo);
    }

    /** As categorias do app ("Continuar assistindo" com a contagem dada, "Todos", os favoritos e as do banco de
     *  listas do tipo "movie" ou "series"), com as da pasta. */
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
        e fav = new e();
        fav.g(FAVORITOS);
        fav.h("Favoritos");
        fav.i(favoritos(a, tipo).size());
        l.add(fav);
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

    /** Os ids favoritos do tipo ("movie" ou "series"). */
    static Set<String> ids(Context c, String tipo) {
        return new TreeSet<>(c.getSharedPreferences("favoritos", Context.MODE_PRIVATE).getStringSet(tipo, new TreeSet<>()));
    }

    /** Liga ou desliga o favorito; true se ficou favorito. */
    static boolean alternar(Context c, String tipo, String id) {
        Set<String> s = ids(c, tipo);
        boolean favorito = !s.remove(id);
        if (favorito) s.add(id);
        c.getSharedPreferences("favoritos", Context.MODE_PRIVATE).edit().putStringSet(tipo, s).apply();
        return favorito;
    }

    /** O botão de favorito das telas de detalhe para este id. */
    static Button favorito(Activity a, String tipo, String id) {
        Button b = new Button(a);
        b.setText(ids(a, tipo).contains(id) ? "★ Favorito" : "☆ Favorito");
        b.setOnClickListener(v -> b.setText(alternar(a, tipo, id) ? "★ Favorito" : "☆ Favorito"));
        return b;
    }

    /** Os favoritos do tipo como a grade os mostra: os da pasta pelo TgNativo, os outros do banco de listas. */
    static ArrayList favoritos(Context c, String tipo) {
        ArrayList l = new ArrayList();
        try (f db = new f(c)) {
            for (String id : ids(c, tipo)) {
                Object o = tipo.equals("movie") ? TgNativo.favFilmeUm(id) : TgNativo.favSerie(id);
                if (o == null) o = tipo.equals("movie") ? db.filme(id) : db.serie(id);
                if (o != null) l.add(o);
            }
        }
        return l;
    }
}
