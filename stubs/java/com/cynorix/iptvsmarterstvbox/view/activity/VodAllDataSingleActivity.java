// Stand-in for the host's film screen: the category sidebar and the open category's grid, drawn by
// VodAllDataRightSideAdapter; calls TgPasta's hooks where the host's patched screen does.
// A category ("0": all) shows its films from the list database, the favourites row its favourites.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import c.h.a.i.q.f;

import com.cynorix.iptvsmarterstvbox.view.adapter.VodAllDataRightSideAdapter;
import com.melnofen.TgPasta;

import java.util.ArrayList;

public class VodAllDataSingleActivity extends Activity implements BarraLateral.Tela {
    /** Id da categoria "Continuar assistindo". */
    public static final String CONTINUAR = "-1";
    /** Id da categoria aberta. */
    public String J = "";
    /** A grade da categoria aberta (c.h.a.i.f). */
    public ArrayList z = new ArrayList();
    /** Os filmes do app em andamento. */
    public ArrayList continuar = new ArrayList();
    public View recycler_view_left_sidebar;
    public GridView grade;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        recycler_view_left_sidebar = BarraLateral.montar(this,
                BarraLateral.categorias(this, "movie", CONTINUAR, TgPasta.continuar(continuar.size())));
        grade = new GridView(this);
        grade.setNumColumns(4);
        LinearLayout raiz = new LinearLayout(this);
        raiz.addView(recycler_view_left_sidebar);
        raiz.addView(grade, new LinearLayout.LayoutParams(0, -1, 1));
        setContentView(raiz);
        q1();
    }

    /** Abre uma categoria. */
    public void j1(String id, String titulo) {
        J = id;
        setTitle(titulo);
        q1();
    }

    /** Redesenha a grade. */
    public void q1() {
        ArrayList h = null;
        if (CONTINUAR.equals(J)) {
            h = new ArrayList(continuar);
            TgPasta.recentes(h);
        } else if (BarraLateral.FAVORITOS.equals(J)) {
            z.clear();
            z.addAll(BarraLateral.favoritos(this, "movie"));
        } else {
            z.clear();
            try (f db = new f(this)) { z.addAll(db.filmes(J)); }
        }
        TgPasta.categoria(this);
        grade.setAdapter(new VodAllDataRightSideAdapter(this, z, h));
    }
}
