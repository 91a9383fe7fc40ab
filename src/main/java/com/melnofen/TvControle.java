/*
 * Puts up a floating control bar as a system overlay window that stays on screen outside the app,
 * and sends each tap to an Acoes callback. mostrar closes any earlier bar, stops if
 * TvTela.podeSobrepor is false, builds the row of buttons and adds it through the application
 * WindowManager. The static windowManager and vista are shared by mostrar, fechar, aberto and the
 * drag listener, so only one bar exists at a time. Any failure while building leaves vista null,
 * and aberto then reports the bar as closed.
 */
package com.melnofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

// Faixa de controle flutuante da TRANSMISSÃO PARA TV: desenhada por janela de SISTEMA (TYPE_APPLICATION_OVERLAY)
// para funcionar MESMO com o app em 2º plano. Botões: voltar 10s · pausar · +10s · no celular · parar
// (os de pular ficam de fora quando `aoVivo` é verdadeiro). Tocar no rótulo volta ao app.
final class TvControle {

    /**
     * These are callbacks run from the bar's taps; the implementer does the real seek, pause, stop
     * or hand-back work.
     */
    interface Acoes {
        void voltarAoApp();
        void pular(long ms);
        void pausar(boolean pausado);
        void parar();
        void noCelular();
    }

    /**
     * It is kept from the last mostrar so that fechar and the drag listener update the same window
     * manager.
     */
    private static WindowManager windowManager;
    /**
     * This is non-null only after addView succeeded.
     */
    private static View vista;

    static boolean aberto() { return vista != null; }

    static void mostrar(final Context ctx, String nome, boolean aoVivo, final Acoes a) {
        // Closing first stops repeated calls from stacking several overlay windows.
        fechar();
        if (!TvTela.podeSobrepor(ctx)) return;
        try {
            float d = ctx.getResources().getDisplayMetrics().density;
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Padding is 8 dp in pixels; for example, a density of 2.5 gives 20 px.
            int p = Math.round(8f * d);
            row.setPadding(p, p, p, p);
            GradientDrawable fundo = new GradientDrawable();
            fundo.setColor(0xE6202633);
            fundo.setCornerRadius(24f * d);
            row.setBackground(fundo);

            TextView rotulo = new TextView(ctx);
            // Names over 14 chars are cut. For example, "Sala de estar grande" becomes "Na Sala de
            // estar …".
            rotulo.setText("Na " + (nome.length() > 14 ? nome.substring(0, 14) + "…" : nome));
            rotulo.setTextColor(Color.WHITE);
            rotulo.setTextSize(15);
            rotulo.setPadding(p, p, p, p);
            row.addView(rotulo);

            // All five buttons are built, but the two seek buttons are added only when aoVivo is
            // false.
            final TextView voltar = botao(ctx, "«10"), pausa = botao(ctx, "II"), avancar = botao(ctx, "10»");
            TextView cel = botao(ctx, "\uD83D\uDCF1"), parar = botao(ctx, "\u2715");
            if (!aoVivo) row.addView(voltar);
            row.addView(pausa);
            if (!aoVivo) row.addView(avancar);
            row.addView(cel);
            row.addView(parar);

            rotulo.setOnClickListener(v -> a.voltarAoApp());
            voltar.setOnClickListener(v -> a.pular(-10_000));
            avancar.setOnClickListener(v -> a.pular(10_000));
            // A one-element array lets the lambda change the flag; it starts unpaused each time
            // the bar is rebuilt.
            final boolean[] pausado = {false};
            pausa.setOnClickListener(v -> {
                pausado[0] = !pausado[0];
                pausa.setText(pausado[0] ? "▶" : "II");
                a.pausar(pausado[0]);
            });
            cel.setOnClickListener(v -> a.noCelular());
            parar.setOnClickListener(v -> a.parar());

            // arrasta na vertical pra ficar onde não atrapalhe
            row.setOnTouchListener(new View.OnTouchListener() {
                // dy is the raw finger Y at touch-down, and iy is the window's y offset at that
                // moment.
                float dy, iy;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
                    if (e.getAction() == MotionEvent.ACTION_DOWN) { dy = e.getRawY(); iy = lp.y; }
                    else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        // The new offset is the start offset plus the finger movement, floored at
                        // 0. For example, iy 200 with a finger going from 500 to 450 gives 150.
                        lp.y = Math.max(0, Math.round(iy + e.getRawY() - dy));
                        try { windowManager.updateViewLayout(v, lp); } catch (Throwable ignored) {}
                    }
                    // Returning true keeps the MOVE events of the gesture coming to this listener.
                    return true;
                }
            });

            // Before Android O, TYPE_PHONE is the overlay window type used instead.
            int tipo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, tipo,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.END;          // canto superior direito, fora do caminho
            // The bar starts 80 dp below the top; dragging changes this offset.
            lp.y = Math.round(80f * d);
            // The application context keeps the overlay from being tied to a single Activity.
            windowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(row, lp);
            vista = row;
        } catch (Throwable ignored) { vista = null; }
    }

    static void fechar() {
        // Errors are ignored, for example when the view is already gone, and vista is cleared
        // either way.
        try { if (vista != null) windowManager.removeView(vista); } catch (Throwable ignored) {}
        vista = null;
    }

    static TextView botao(Context ctx, String txt) {
        float d = ctx.getResources().getDisplayMetrics().density;
        TextView b = new TextView(ctx);
        b.setText(txt);
        b.setTextColor(Color.WHITE);
        b.setTextSize(18);
        b.setGravity(Gravity.CENTER);
        // Each button is a fixed 44 dp square with a 4 dp gap on its left.
        int t = Math.round(44f * d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(t, t);
        lp.leftMargin = Math.round(4f * d);
        b.setLayoutParams(lp);
        return b;
    }
}
