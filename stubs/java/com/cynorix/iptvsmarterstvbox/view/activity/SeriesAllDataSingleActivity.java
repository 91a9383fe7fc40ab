// Stand-in for the host's series screen: the category sidebar and the open category's grid, drawn by
// SeriesAllDataRightSideAdapter; calls TgPasta's hooks where the host's patched screen does.
// A category ("0": all) shows its series from the list database, the favourites row its favourites.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import c.h.a.i.q.f;

import com.cynorix.iptvsmarterstvbox.view.adapter.SeriesAllDataRightSideAdapter;

import com.melnofen.TgPasta;

import java.util.ArrayList;

public class SeriesAllDataSingleActivity extends Activity implements BarraLateral.Tela {
    /** Id da categoria "Continuar assistindo". */
    public static final String CONTINUAR = "continuar";
    /** Id da categoria aberta. */
    public String J = "";
    /** A grade da categoria aberta (SeriesDBModel). */
    public ArrayList z = new ArrayList();
    /** Os episódios em andamento (GetEpisdoeDetailsCallback). */
    public ArrayList continuar = new ArrayList();
    public View recycler_view_left_sidebar;
    public GridView grade;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        recycler_view_left_sidebar = BarraLateral.montar(this,
                BarraLateral.categorias(this, "series", CONTINUAR, TgPasta.continuarSeries(continuar.size())));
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
            TgPasta.recentesSeries(h);
        } else if (BarraLateral.FAVORITOS.equals(J)) {
            z.clear();
            z.addAll(BarraLateral.favoritos(this, "series"));
        } else {
            z.clear();
            try (f db = new f(this)) { z.addAll(db.series(J)); }
        }
        TgPasta.categoria(this);
        grade.setAdapter(new SeriesAllDataRightSideAdapter(this, z, h, J));
    }
}
