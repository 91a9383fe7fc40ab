// Stand-in for the host's series screen: the open category's grid, drawn by SeriesAllDataRightSideAdapter.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.cynorix.iptvsmarterstvbox.view.adapter.SeriesAllDataRightSideAdapter;

import java.util.ArrayList;

public class SeriesAllDataSingleActivity extends Activity {
    /** Id da categoria "Continuar assistindo". */
    public static final String CONTINUAR = "continuar";
    /** Id da categoria aberta. */
    public String J = "";
    /** A grade da categoria aberta (SeriesDBModel). */
    public ArrayList z = new ArrayList();
    /** Os episódios em andamento (GetEpisdoeDetailsCallback). */
    public ArrayList continuar = new ArrayList();
    private GridView grade;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        grade = new GridView(this);
        grade.setNumColumns(4);
        setContentView(grade);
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
        grade.setAdapter(new SeriesAllDataRightSideAdapter(this, z, CONTINUAR.equals(J) ? continuar : null, J));
    }
}
