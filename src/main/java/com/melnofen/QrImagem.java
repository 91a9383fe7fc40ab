package com.melnofen;

import android.graphics.Bitmap;

/**
 * Converte a matriz de um Qr em um Bitmap, com escala inteira dada por um tamanho-alvo.
 * Margem de 3 módulos em volta.
 */
final class QrImagem {

    static Bitmap bitmap(boolean[][] modulos, int tamanhoPx) {
        int margem = 3;
        int lado = modulos.length + margem * 2;
        // Integer scale, so the bitmap can come out smaller than requested, e.g. 27 modules at 500
        // px gives scale 18 and 486 px. It is at least 1 pixel per module.
        int escala = Math.max(1, tamanhoPx / lado);
        int pixels = lado * escala;
        int[] cores = new int[pixels * pixels];
        for (int y = 0; y < pixels; y++) {
            for (int x = 0; x < pixels; x++) {
                int mx = x / escala - margem;
                int my = y / escala - margem;
                // Margin pixels fall outside the matrix and stay white.
                boolean preto = mx >= 0 && my >= 0
                        && mx < modulos.length && my < modulos.length
                        && modulos[my][mx];
                cores[y * pixels + x] = preto ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(cores, pixels, pixels, Bitmap.Config.ARGB_8888);
    }
}
