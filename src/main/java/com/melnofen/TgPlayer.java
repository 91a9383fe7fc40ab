package com.melnofen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Entrega o vídeo para o player que já existe no app ("HoneyPlayer"),
 * montando o Intent com a url e os campos que o app já conhece.
 */
final class TgPlayer {

    private static final String PLAYER =
            "com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer";

    static void abrir(Activity act, String url, String titulo, String arquivo, String chave) throws Exception {
        abrir((Context) act, url, titulo, arquivo, chave);
    }

    /** Vale para qualquer contexto. */
    static void abrir(Context ctx, String url, String titulo, String arquivo, String chave) throws Exception {
        // The extension is passed without its dot and defaults to "mp4". A leading dot does not
        // count.
        String ext = arquivo.lastIndexOf('.') > 0
                ? arquivo.substring(arquivo.lastIndexOf('.') + 1) : "mp4";
        Intent it = new Intent(ctx, Class.forName(PLAYER));
        it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        if (!(ctx instanceof Activity)) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        it.putExtra("type", "movies_m3u");
        it.putExtra("VIDEO_URL", url);
        it.putExtra("VIDEO_TITLE", titulo);
        it.putExtra("OPENED_STREAM_ID", 0);
        it.putExtra("VIDEO_NUM", 0);
        it.putExtra("STREAM_TYPE", "movie");
        it.putExtra("CONTAINER_EXTENSION", ext);
        it.putExtra("STREAM_TOTAL_DURATION", 0);
        // chave nossa para o progresso do vídeo
        if (chave != null) it.putExtra("priv8_tg_chave", chave);
        ctx.startActivity(it);
    }
}
