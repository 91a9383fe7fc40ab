/*
 * Turns the channel's videos into movie and series records that the app's own screens can show and
 * play. Each video gets a synthetic int id from idFilme, and nosso separates those ids from server
 * ids, so the public entry points return false and let the app carry on for ids outside the range.
 * infoFilme and infoSerie find a Context and a screen object by reflection. They build JSON in the
 * app's format on a worker thread (infoDoFilme, jsonSerie), convert it to the app's callback type
 * through gson, and post the result back to the screen through MAIN. tocarFilme and tocar hand a
 * video to TgPlayer, either from its direct link or through a TgStream url for the channel file.
 */
package com.melnofen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integração NATIVA com as telas do app: os vídeos do canal viram filmes e
 * episódios com capa, nota, gênero, sinopse e tempo. Simula uma resposta do
 * servidor (VodInfoCallback / c.f.d.j) e chama os métodos da própria tela.
 *
 * Os IDs de filme ficam na faixa [BASE, BASE+FAIXA) (id = BASE + hash % FAIXA).
 */
public final class TgNativo {

    /**
     * Local video ids occupy [1900000000, 2100000000), which stays below Integer.MAX_VALUE
     * (2147483647), so BASE + FAIXA cannot overflow an int.
     */
    static final int BASE = 1900000000;    // 1.9e9
    static final int FAIXA = 200000000;    // até 2.1e9 ids locais
    /**
     * Shared main-looper handler: every screen method, player launch and Toast coming from a
     * worker thread is posted through it, so that work runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TgNativo() {}

    static int idFilme(TgFilmes.Filme f) {
        // Masking with 0x7FFFFFFFL clears the sign bit, so h is in [0, 2147483647] even when
        // hashCode is negative.
        long h = (f.chat + ":" + f.msg).hashCode() & 0x7FFFFFFFL;
        // Example: a masked hash of 250000123 gives 250000123 % 200000000 = 50000123, so the id is
        // 1950000123. Different videos can hash to the same id, and filme then returns whichever
        // one it meets first.
        return BASE + (int) (h % FAIXA);
    }

    /** acha um filme pelo id (procurando em filmes e em episódios). */
    static TgFilmes.Filme filme(Context ctx, int id) {
        // Movies are searched before episodes, and each candidate's id is recomputed on every
        // call, so the lookup is linear in the size of the library.
        for (TgFilmes.Filme x : TgFilmes.filmes(ctx)) if (idFilme(x) == id) return x;
        for (TgFilmes.Serie s : TgFilmes.series(ctx))
            for (TgFilmes.Filme x : s.eps) if (idFilme(x) == id) return x;
        // null means no current movie or episode has this id. tocar reports that case with a
        // Toast.
        return null;
    }

    static TgFilmes.Serie serie(Context ctx, int id) {
        // Series are matched by s.id(), not by idFilme, so series ids are not limited to the BASE
        // range.
        for (TgFilmes.Serie s : TgFilmes.series(ctx)) if (s.id() == id) return s;
        return null;
    }

    /* ------------------------- FILME ------------------------- */

    public static boolean infoFilme(final Object frag, final int idx) {
        // Returning false leaves the app's normal server request in place for this id.
        if (!nosso(idx)) return false;   // id real do servidor: o app segue com o dele
        try {
            final Context ctx = contexto(frag);
            // The screen is whatever the fragment's field "a" holds, found by walking up its class
            // hierarchy. Without it, or without a Context, nothing can be shown, so the app keeps
            // control.
            final Object tela = campo(frag, "a");
            if (ctx == null || tela == null) return false;
            // The screen's no-argument "a" is called on the calling thread before the worker
            // starts. Its counterpart "b" is called later on the main thread.
            chamar(tela, "a");
            new Thread(new Runnable() { public void run() {
                Object cb = null;
                try {
                    // A missing movie still produces {"info": {}}, because infoDoFilme returns an
                    // empty object for null.
                    JSONObject root = new JSONObject().put("info", infoDoFilme(ctx, filme(ctx, idx)));
                    cb = gson(root.toString(), Class.forName("com.cynorix.iptvsmarterstvbox.model.callback.VodInfoCallback"));
                } catch (Throwable e) { Log.w("priv8tg", "nativo filme " + idx + ": " + e); }
                // cb stays null when building or parsing failed. The posted block then calls only
                // "b" and skips "Y".
                final Object fcb = cb;
                MAIN.post(new Runnable() { public void run() {
                    // A screen that is already closing is left untouched.
                    if (tela instanceof Activity && ((Activity) tela).isFinishing()) return;
                    chamar(tela, "b");
                    if (fcb != null) chamar(tela, "Y", fcb);
                }});
            }}, "priv8-nativo-filme").start();
            // true means the id was handled here, even though the result only arrives later
            // through "Y".
            return true;
        } catch (Throwable e) { Log.w("priv8tg", "nativo filme: " + e); return false; }
    }

    /* ------------------------- SÉRIE ------------------------- */

    public static boolean infoSerie(final Object frag, String katIdx) {
        try {
            // A null or blank katIdx becomes "" and throws NumberFormatException. That is caught
            // below without logging and gives false.
            int sid = Integer.parseInt(katIdx == null ? "" : katIdx.trim());
            final Context ctx = contexto(frag);
            if (ctx == null) return false;
            // There is no nosso check here: any id that matches a local series is handled.
            final TgFilmes.Serie s = serie(ctx, sid);
            if (s == null) return false;
            // For series the screen object is read from field "b", not "a".
            final Object tela = campo(frag, "b");
            if (tela == null) return false;
            new Thread(new Runnable() { public void run() {
                Object cb = null;
                try { cb = gson(jsonSerie(ctx, s).toString(), Class.forName("c.f.d.j")); }
                catch (Throwable e) { Log.w("priv8tg", "nativo série " + s.nome + ": " + e); }
                final Object fcb = cb;
                MAIN.post(new Runnable() { public void run() {
                    if (tela instanceof Activity && ((Activity) tela).isFinishing()) return;
                    // On success the parsed c.f.d.j object goes to "b0". If building or parsing
                    // failed, only "b" is called.
                    if (fcb != null) chamar(tela, "b0", fcb);   // tela de episódios
                    else chamar(tela, "b");
                }});
            }}, "priv8-nativo-serie").start();
            return true;
        } catch (NumberFormatException e) {
        } catch (Throwable e) { Log.w("priv8tg", "nativo série: " + e); }
        return false;
    }

    /* -------------------------- PLAY -------------------------- */

    /** Toca o filme no player do app, se o id for da nossa faixa. */
    public static boolean tocarFilme(Context ctx, int idx) {
        if (!nosso(idx) || ctx == null) return false;
        // When PedidosCmd.ligada is false the call still returns true, so the app does not try to
        // play the id itself. The user only sees the Toast.
        if (!PedidosCmd.ligada(ctx)) {   // chave da pasta desligada
            Toast.makeText(ctx, "A pasta PEDIDOS está desligada no momento.", Toast.LENGTH_LONG).show();
            return true;
        }
        // vaiTocarPedidos is called before tocar. tocar may still refuse when filme finds nothing.
        TgPasta.vaiTocarPedidos();
        tocar(ctx, filme(ctx, idx));
        return true;
    }

    /**
     * epId is ignored. Episodes are played by their synthetic id alone, the same as movies.
     */
    public static boolean tocarEpisodio(Context ctx, String epId, int idx) { return tocarFilme(ctx, idx); }

    /* -------------------------- RETORNOS DIRETOS -------------------------- */
    // Modelos no formato do app para filmes e séries da nossa faixa.

    public static ArrayList favFilme(String katIdx) {
        try {
            // Any parse failure, an id outside the range, a missing static context or an unknown
            // video all lead to null.
            int idx = Integer.parseInt(katIdx == null ? "" : katIdx.trim());
            Context ctx = TgPasta.contexto();
            if (!nosso(idx) || ctx == null) return null;
            TgFilmes.Filme f = filme(ctx, idx);
            if (f == null) return null;
            ArrayList out = new ArrayList();
            // The raw list always holds exactly one model built by TgPasta.modeloFilme.
            out.add(TgPasta.modeloFilme(f));
            return out;
        } catch (Throwable e) { return null; }
    }

    public static Object favFilmeUm(String katIdx) {
        ArrayList l = favFilme(katIdx);
        // Unwraps favFilme: the single model, or null when favFilme returned null.
        return (l != null && !l.isEmpty()) ? l.get(0) : null;
    }

    public static Object favSerie(String katIdx) {
        try {
            // Like infoSerie, this checks no range: the id only has to match a local series.
            int idx = Integer.parseInt(katIdx == null ? "" : katIdx.trim());
            Context ctx = TgPasta.contexto();
            if (ctx == null) return null;
            TgFilmes.Serie s = serie(ctx, idx);
            if (s == null) return null;
            return TgPasta.modeloSerie(s);
        } catch (Throwable e) { return null; }
    }

    /** Toca um filme ou episódio: pelo link direto, se houver, ou pelo próprio canal. */
    static void tocar(final Context ctx, final TgFilmes.Filme f) {
        if (f == null) {
            Toast.makeText(ctx, "Este vídeo não está mais na pasta PEDIDOS.", Toast.LENGTH_LONG).show();
            return;
        }

        // Link direto: vai direto para o player.
        if (!f.linkDireto.isEmpty()) {
            // A non-null TgPasta.aviso is a message to show instead of playing.
            final String bloq = TgPasta.aviso(ctx);
            if (bloq != null) { Toast.makeText(ctx, bloq, Toast.LENGTH_LONG).show(); return; }
            // Episode titles get a season/episode tag. For example temporada 1, episodio 5 and
            // epTitulo "Pilot" give "Show - S01E05 - Pilot".
            final String t = f.ehEpisodio()
                ? f.titulo + String.format(Locale.US, " - S%02dE%02d", f.temporada, f.episodio)
                    + (f.epTitulo.isEmpty() ? "" : " - " + f.epTitulo)
                : f.titulo;
            final String url = f.linkDireto;
            final String fn = nomeDoLink(f.linkDireto);
            final String chave = f.uid;
            // Posting to MAIN means the player is opened on the main thread whichever thread
            // called tocar.
            MAIN.post(new Runnable() { public void run() {
                try { Log.i("priv8tg", "tocar (link direto) " + t + " -> " + url);
                      TgPlayer.abrir(ctx, url, t, fn, chave); }
                catch (Throwable e) {
                    Toast.makeText(ctx, "Não foi possível tocar: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
            }});
            return;
        }

        // Demais vídeos: streamados do próprio canal para o player do app.
        new Thread(new Runnable() { public void run() {
            Tg cli = null;
            try {
                String bloq = TgAcesso.bloqueio(ctx);
                // A block message is thrown so that it reaches the user through the same failure
                // Toast. cli is still null at this point, so the channel is not marked for
                // checking.
                if (bloq != null) throw new Exception(bloq);
                cli = Tg.get(ctx);
                // getMessage is sent for this chat and message, with 20000L as chamar's second
                // argument.
                JSONObject msg = cli.chamar(Tg.obj("@type", "getMessage",
                        "chat_id", f.chat, "message_id", f.msg), 20000L);
                JSONObject content = msg.optJSONObject("content");
                String ctype = content == null ? "" : content.optString("@type");
                JSONObject file = null;
                String fname = "";
                // Only video and document messages are accepted. The file object is nested under a
                // key of the same name, for example content.video.video. Any other content type
                // leaves file null and fails below.
                if ("messageVideo".equals(ctype)) {
                    JSONObject m = content.optJSONObject("video");
                    file = m == null ? null : m.optJSONObject("video");
                    fname = m == null ? "" : m.optString("file_name");
                } else if ("messageDocument".equals(ctype)) {
                    JSONObject m = content.optJSONObject("document");
                    file = m == null ? null : m.optJSONObject("document");
                    fname = m == null ? "" : m.optString("file_name");
                }
                if (file == null) throw new Exception("vídeo não encontrado no canal");
                final int fileId = file.optInt("id");
                JSONObject rem = file.optJSONObject("remote");
                // The remote unique_id is preferred as the progress key. If it is absent,
                // "chat:msg" is used instead.
                final String uid = (rem != null && !rem.optString("unique_id").isEmpty())
                        ? rem.optString("unique_id") : (f.chat + ":" + f.msg);
                // Name fallback order: the name from the message, then the stored nomeArq, then
                // "video.mp4".
                final String arqNome = fname.isEmpty()
                        ? (f.nomeArq.isEmpty() ? "video.mp4" : f.nomeArq) : fname;
                final String legenda = f.ehEpisodio()
                        ? f.titulo + String.format(Locale.US, " - S%02dE%02d", f.temporada, f.episodio)
                            + (f.epTitulo.isEmpty() ? "" : " - " + f.epTitulo)
                        : f.titulo;
                final Tg fcli = cli;
                MAIN.post(new Runnable() { public void run() {
                    try {
                        // The file's cache is cleared through fcli before the stream url is built
                        // for it.
                        fcli.limparCache(fileId);
                        // Nome curto, só com letras e números.
                        String ext = arqNome.lastIndexOf('.') > 0
                                ? arqNome.substring(arqNome.lastIndexOf('.')) : ".mp4";
                        // Example: "Show - S01E05 - Pilot!" becomes "Show_S01E05_Pilot_" after the
                        // first replace and "Show_S01E05_Pilot" after trimming. With arqNome
                        // "a.MKV" the stream name is "Show_S01E05_Pilot.mkv". A name whose only
                        // dot is at index 0 gets ".mp4".
                        String base = legenda.replaceAll("[^\\p{L}\\p{N}]+", "_")
                                .replaceAll("^_+|_+$", "");
                        // A title with no letters or digits would leave an empty base, so "video"
                        // is used.
                        if (base.isEmpty()) base = "video";
                        String url = TgStream.url(ctx, fileId, base + ext.toLowerCase(Locale.US));
                        Log.i("priv8tg", "tocar (tela do app) " + legenda + " -> " + url);
                        TgPlayer.abrir(ctx, url, legenda, arqNome, uid);
                    } catch (Throwable e) {
                        Toast.makeText(ctx, "Não foi possível tocar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }});
            } catch (final Throwable e) {
                // Com bot, a falha marca o canal para verificação.
                if (cli != null && cli.bot) {
                    // Only a client whose bot flag is set marks the chat in VERIFICAR and reports
                    // the change through canalMudou. Failures before Tg.get returned leave cli
                    // null and skip this.
                    TgFilmes.VERIFICAR.add(f.chat);
                    TgPasta.canalMudou();
                }
                // The Toast has to be posted because this catch runs on the worker thread.
                MAIN.post(new Runnable() { public void run() {
                    Toast.makeText(ctx, "Não foi possível tocar: " + e.getMessage(), Toast.LENGTH_LONG).show(); }});
            }
        }}, "priv8-nativo-tocar").start();
    }

    /* -------------------------- montagem do JSON (no formato do app) -------------------------- */

    /** Monta o JSONObject "info" do filme no formato do app. */
    static JSONObject infoDoFilme(Context ctx, TgFilmes.Filme f) throws Exception {
        JSONObject info = new JSONObject();
        // A null movie yields an empty object rather than an exception.
        if (f == null) return info;
        String cover = TgCapas.endereco(ctx, f);
        String local = TgCapas.noDisco(ctx, f, false);
        info.put("movie_image", cover);
        info.put("backdrop_path", new JSONArray().put(local != null ? "file://" + local : cover));
        info.put("genre", f.genero);
        info.put("plot", f.sinopse);
        info.put("releasedate", f.lancamento);
        info.put("rating", numero(f.nota));
        int dur = duracao(ctx, f);
        // duration_secs is always written, even as 0. duration is only added for a positive value.
        info.put("duration_secs", dur);
        if (dur > 0) info.put("duration", hora(dur));
        info.put("cast", ""); info.put("director", "");
        info.put("youtube_trailer", ""); info.put("tmdb_id", "");
        // dados do servidor completam só o que veio vazio
        if (f.vodId > 0) {
            try {
                JSONObject real = TgAcesso.vodInfo(ctx, f.vodId);
                if (real != null) completar(info, real);
            } catch (Throwable ignored) {}
        }
        // TMDB: completa só o que ainda está vazio
        JSONObject tm = TgTmdb.dados(ctx, false, f.titulo);
        if (tm != null) {
            if (vazio(info, "plot")) info.put("plot", tm.optString("o"));
            if (vazio(info, "genre")) info.put("genre", tm.optString("g"));
            if (vazio(info, "releasedate")) info.put("releasedate", tm.optString("d"));
            // A "v" of 7.26 is written as "7.3". Zero or a missing "v" leaves the rating as it
            // was.
            if (vazio(info, "rating") && tm.optDouble("v", 0) > 0)
                info.put("rating", String.format(Locale.US, "%.1f", tm.optDouble("v")));
        }
        return info;
    }

    /** Monta o JSON no formato esperado por c.f.d.j (série + temporadas + episódios). */
    static JSONObject jsonSerie(Context ctx, TgFilmes.Serie s) throws Exception {
        // The cover of the film returned by s.capa() serves the series, every season and every
        // episode.
        TgFilmes.Filme cap = s.capa();
        String cover = TgCapas.endereco(ctx, cap);
        String local = TgCapas.noDisco(ctx, cap, false);
        JSONObject info = new JSONObject()
            .put("name", s.nome)
            .put("cover", cover)
            .put("plot", s.sinopse)
            .put("cast", "")
            .put("director", "")
            .put("genre", s.genero)
            .put("releaseDate", s.lancamento)
            .put("rating", numero(s.nota))
            .put("backdrop_path", new JSONArray().put(local != null ? "file://" + local : cover))
            .put("youtube_trailer", "")
            .put("episode_run_time", "")
            .put("category_id", "0");

        JSONArray seasons = new JSONArray();
        JSONObject episodes = new JSONObject();
        if (Tg.ativo(ctx)) Tg.get(ctx);
        for (int st : s.temporadas()) {
            // The season's episodes are copied before sorting, so the list from daTemporada is not
            // reordered.
            List<TgFilmes.Filme> eps = new ArrayList<TgFilmes.Filme>(s.daTemporada(st));
            Collections.sort(eps, new Comparator<TgFilmes.Filme>() {
                // Ascending by episode number. Collections.sort is stable, so equal numbers keep
                // their order.
                public int compare(TgFilmes.Filme a, TgFilmes.Filme b) { return a.episodio < b.episodio ? -1 : (a.episodio > b.episodio ? 1 : 0); }
            });

            seasons.put(new JSONObject()
                .put("air_date", "").put("episode_count", eps.size()).put("id", st)
                .put("name", "Temporada " + st).put("overview", "").put("season_number", st)
                .put("cover", cover).put("cover_big", cover));

            JSONArray arr = new JSONArray();
            for (TgFilmes.Filme e : eps) {
                JSONObject einfo = new JSONObject().put("movie_image", cover)
                    .put("plot", e.sinopse).put("rating", "");
                int d = duracao(ctx, e);
                einfo.put("duration_secs", d).put("duration", d > 0 ? hora(d) : "");
                // The episode id is the idFilme value as a string, so choosing the episode leads
                // back to an id that nosso accepts.
                arr.put(new JSONObject()
                    .put("id", String.valueOf(idFilme(e)))
                    .put("episode_num", e.episodio)
                    .put("title", e.epTitulo.isEmpty() ? "Episódio " + e.episodio : e.epTitulo)
                    .put("container_extension", extensao(e.nomeArq))
                    .put("info", einfo)
                    .put("custom_sid", "")
                    .put("added", String.valueOf(e.data))
                    .put("season", st)
                    .put("direct_source", ""));
            }
            // Episodes are keyed by season number as a string, for example "2", matching
            // "season_number" in seasons.
            episodes.put(String.valueOf(st), arr);
        }
        return new JSONObject().put("seasons", seasons).put("info", info).put("episodes", episodes);
    }

    /* ------------------------------------ helpers ------------------------------------ */

    /** Completa no JSON montado o que nosso canal não trouxe, com o que veio do servidor. */
    private static void completar(JSONObject into, JSONObject de) throws Exception {
        Iterator<String> ks = de.keys();
        while (ks.hasNext()) {
            String k = ks.next();
            // This only skips the server's cover. Every other key, backdrop_path included, can
            // still come from the server.
            if ("movie_image".equals(k)) continue;   // a capa do próprio canal tem prioridade
            if ("backdrop_path".equals(k)) {
                JSONArray b = de.optJSONArray(k);
                // A non-empty server backdrop replaces the local one outright, even when the local
                // one is set.
                if (b != null && b.length() > 0) into.put(k, b);
                continue;
            }
            Object v = de.opt(k);
            if (v == null) continue;
            String s = String.valueOf(v);
            // JSONObject.NULL turns into "null", so explicit nulls and empty strings from the
            // server never overwrite anything.
            if (s.isEmpty() || "null".equals(s)) continue;
            if (vazio(into, k)) into.put(k, v);
        }
    }

    private static boolean vazio(JSONObject o, String k) {
        Object v = o.opt(k);
        if (v == null) return true;
        String s = String.valueOf(v);
        // "0" counts as empty, so a duration_secs of 0 or a rating of "0" can still be filled from
        // the next source.
        return s.trim().isEmpty() || "null".equals(s) || "0".equals(s);
    }

    /** extrai só a nota como o app espera ("7.1" ou ""). */
    private static String numero(String nota) {
        if (nota == null) return "";
        Matcher m = NUMERO.matcher(nota);
        // Takes the first number only, with a comma turned into a dot: "Nota: 7,5/10" gives "7.5",
        // and "sem nota" gives "".
        return m.find() ? m.group(1).replace(',', '.') : "";
    }
    private static final Pattern NUMERO = Pattern.compile("(\\d+(?:[.,]\\d+)?)");

    private static String extensao(String nome) {
        // "Filme.MKV" gives "mkv". A name with no dot, or only a leading dot such as ".mkv", gives
        // "mp4".
        if (nome != null && nome.lastIndexOf('.') > 0) return nome.substring(nome.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return "mp4";
    }

    private static int duracao(Context ctx, TgFilmes.Filme f) {
        // The stored duration (f.dur) wins. Otherwise the TgProgresso value is divided by 1000 and
        // so treated as milliseconds: 5400000 becomes 5400.
        if (f.dur > 0) return f.dur;
        long l = TgProgresso.duracao(ctx, f.uid);
        return l > 0 ? (int) (l / 1000) : 0;
    }

    private static String hora(int total) {
        // 3725 seconds gives 01:02:05. Hours are not capped, so 100000 gives 27:46:40.
        int h = total / 3600, m = (total / 60) % 60, s = total % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    /** nome de arquivo a partir do link ("https://.../x.mkv?token=" -> "x.mkv"). */
    private static String nomeDoLink(String link) {
        try {
            String limpo = link.split("\\?")[0];
            int barra = limpo.lastIndexOf('/');
            String nome = barra >= 0 ? limpo.substring(barra + 1) : limpo;
            // A link ending in "/" leaves an empty name with no dot, so "video.mp4" is returned. A
            // null link also ends in the catch with that name.
            return nome.contains(".") ? nome : "video.mp4";
        } catch (Throwable ignore) { return "video.mp4"; }
    }

    /* ---- reflexão ---- */

    private static Object gson(String json, Class<?> alvo) throws Exception {
        // A new c.f.d.e is created with its no-argument constructor on every call. Its j(String,
        // Class) result is returned as is, and any failure is thrown to the caller.
        Object g = Class.forName("c.f.d.e").newInstance();
        return g.getClass().getMethod("j", String.class, Class.class).invoke(g, json, alvo);
    }

    private static Context contexto(Object o) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            // Returns the first non-null Context-typed field, searching the object's own class
            // before its superclasses. The order of fields within one class follows
            // getDeclaredFields, which makes no ordering promise.
            for (Field f : c.getDeclaredFields()) {
                if (Context.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    if (v != null) return (Context) v;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    private static Object campo(Object o, String nome) throws Exception {
        // The closest class that declares the name wins, so a subclass field hides one of the same
        // name in a superclass. The value found may itself be null.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(nome); f.setAccessible(true); return f.get(o); }
            catch (NoSuchFieldException ignore) {}
        }
        return null;
    }

    private static void chamar(Object o, String nome, Object... args) {
        try {
            // getMethods only sees public methods, inherited ones included. The first method with
            // a matching name and argument count is invoked.
            for (Method m : o.getClass().getMethods()) {
                if (!m.getName().equals(nome) || m.getParameterTypes().length != args.length) continue;
                // Only a single argument has its type checked, so a null argument never matches.
                // Calls with two or more arguments match on count alone.
                if (args.length == 1 && !m.getParameterTypes()[0].isInstance(args[0])) continue;
                // Failures inside the call are logged under "priv8tg" and swallowed, so callers
                // never see an exception from chamar.
                m.invoke(o, args);
                return;
            }
        } catch (Throwable e) { Log.w("priv8tg", "nativo " + nome + ": " + e); }
    }

    /** O id faz parte da nossa faixa (nunca mexe nos ids reais do servidor). */
    static boolean nosso(int id) {
        // This matches exactly the ids idFilme can produce.
        return id >= BASE && id < BASE + FAIXA;
    }

}
