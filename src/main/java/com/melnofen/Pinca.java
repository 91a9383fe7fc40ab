package com.melnofen;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.WeakHashMap;

/**
 * Zoom de pin\u00e7a no player (HoneyPlayer): afastar os dedos amplia a imagem,
 * aproximar volta at\u00e9 o tamanho normal. O Girar multiplica o fator no zoom
 * da TextureView.
 */
final class Pinca {

    private static final float MAXIMO = 4f;
    private static final WeakHashMap<Activity, Pinca> ESTADOS = new WeakHashMap<Activity, Pinca>();

    private float fator = 1f;
    private View alvo;     // view do v\u00eddeo que j\u00e1 tem o detector

    /** Novo v\u00eddeo: volta ao tamanho normal. */
    static void zerar(Activity a) {
        Pinca p = ESTADOS.get(a);
        if (p != null) p.fator = 1f;
    }

    /** Zoom da pin\u00e7a; 1f sem pin\u00e7a. */
    static float fator(Activity a) {
        Pinca p = ESTADOS.get(a);
        return p == null ? 1f : p.fator;
    }

    /** Liga a pin\u00e7a na view do v\u00eddeo (mVideoView); chamado a cada tique, s\u00f3 liga uma vez por view. */
    static void instalar(final Activity a) {
        try {
            Object vv = Girar.campo(a, "mVideoView");
            if (!(vv instanceof View)) return;   // ainda n\u00e3o montou
            Pinca p = ESTADOS.get(a);
            if (p == null) {
                p = new Pinca();
                ESTADOS.put(a, p);
            }
            if (p.alvo == vv) return;
            p.alvo = (View) vv;
            final Pinca estado = p;
            final ScaleGestureDetector detector = new ScaleGestureDetector(a,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector d) {
                            estado.fator = Math.max(1f, Math.min(MAXIMO, estado.fator * d.getScaleFactor()));
                            Girar.pinca(a);
                            return true;
                        }
                    });
            p.alvo.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent ev) {
                    detector.onTouchEvent(ev);
                    // Um dedo segue para o pr\u00f3prio player; o gesto inteiro fica aqui
                    // para a pin\u00e7a receber o segundo dedo
                    if (ev.getPointerCount() < 2) v.onTouchEvent(ev);
                    return true;
                }
            });
        } catch (Throwable t) {
            Log.i("priv8tg", "pin\u00e7a: " + t);
        }
    }
}
