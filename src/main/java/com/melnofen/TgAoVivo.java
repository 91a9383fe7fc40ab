package com.melnofen;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * O player do app pede a URL do filme ao servidor (".../movie/usuario/senha/ID.ext").
 * Quando o ID é de um item da pasta PEDIDOS (a faixa do TgNativo), a URL passa a
 * ser a do vídeo do Telegram: o link direto do item ou o servidor local do
 * TgStream. Os outros filmes seguem pelo VodProxy; as outras URLs seguem como estão.
 */
public final class TgAoVivo {

    private static final Pattern FILME = Pattern.compile("/movie/[^/]+/[^/]+/(\\d+)(\\.\\w+)?(\\?.*)?$");
    private static Context app;

    private TgAoVivo() {}

    public static void install(Application a) {
        app = a.getApplicationContext();
    }

    /** A URL do vídeo do Telegram no lugar da do servidor, a do VodProxy para os outros filmes; null para o resto. */
    public static String interceptar(String url) {
        Matcher m = url == null ? null : FILME.matcher(url);
        if (app == null || m == null || !m.find()) return null;
        long id = Long.parseLong(m.group(1));
        // Os outros filmes do servidor passam pelo cache de VOD (VodProxy), que troca de DNS se o servidor cair.
        if (id > Integer.MAX_VALUE || !TgNativo.nosso((int) id)) return VodProxy.abrir(app, url);
        // A pasta desligada ou a lista vencida não tocam nada.
        if (!PedidosCmd.ligada(app) || TgPasta.aviso(app) != null) return null;
        TgFilmes.Filme f = TgNativo.filme(app, (int) id);
        if (f == null) return null;
        if (!f.linkDireto.isEmpty()) return f.linkDireto;
        try {
            Tg tg = Tg.get(app);
            JSONObject c = tg.chamar(Tg.obj("@type", "getMessage", "chat_id", f.chat, "message_id", f.msg), 20000)
                    .optJSONObject("content");
            JSONObject midia = c == null ? null : c.optJSONObject(c.has("video") ? "video" : "document");
            JSONObject arq = midia == null ? null : midia.optJSONObject(c.has("video") ? "video" : "document");
            if (arq == null) return null;
            String nome = midia.optString("file_name");
            String ext = nome.lastIndexOf('.') > 0 ? nome.substring(nome.lastIndexOf('.')).toLowerCase(Locale.US) : ".mp4";
            tg.limparCache(arq.optInt("id"));
            return TgStream.url(app, arq.optInt("id"), "video" + ext);
        } catch (Exception e) {
            Log.w("priv8tg", "filme " + id + " do Telegram: " + e.getMessage());
            return null;
        }
    }
}
