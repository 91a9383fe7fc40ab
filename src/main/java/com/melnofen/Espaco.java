package com.melnofen;

import java.io.File;
import java.util.Locale;

/** Espaço em disco para os vídeos do Telegram. */
final class Espaco {

    /** Parte do disco que fica sempre livre para o aparelho. */
    private static final long RESERVA = 512L * 1024 * 1024;

    private Espaco() {}

    /** "850 MB", "1.2 GB": para o log. */
    static String mb(long bytes) {
        return bytes >= (1L << 30) ? String.format(Locale.US, "%.1f GB", bytes / (double) (1L << 30))
                : (bytes >> 20) + " MB";
    }

    /**
     * Quanto de um vídeo pode ficar no disco: metade do que está livre somado
     * ao que o vídeo já ocupa, deixada a reserva do aparelho.
     */
    static long limite(File cacheDir, long baixado) {
        return Math.max(0, (cacheDir.getUsableSpace() + baixado - RESERVA) / 2);
    }
}
