/*
 * Fetches TMDb metadata and posters for catalogue movies and series in the background, and only
 * reads them back on the main thread. Metadata goes into a SharedPreferences file keyed by "tv:"
 * or "filme:" plus the series key of the title; posters are JPEG files in the cache directory
 * under the same key. completar is the only method that touches the network; dados, poster and
 * precisa only read what it stored. A search with no result is stored as "{}", so it isn't
 * repeated, and dados reports it as null.
 */
package com.melnofen;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dados do TMDb dos filmes e séries da pasta: sinopse ("o"), gênero ("g"),
 * data ("d"), nota ("v") e pôster. completar busca em fundo o que falta, com a
 * chave "tmdb_chave" do painel, e guarda; dados, poster e precisa só leem o
 * que está guardado e servem na main. O endereço da API é a propriedade
 * priv8.tmdb (padrão, o do TMDb).
 */
final class TgTmdb {

    private static final String PREFS = "priv8_tmdb";
    private static final Pattern ANO = Pattern.compile("\\((19|20)\\d\\d\\)");
    /** Gêneros por tipo ("movie"/"tv") e a base das imagens, lidos uma vez. */
    private static final Map<String, String> GENEROS = new ConcurrentHashMap<>();
    /**
     * Image base URL plus "w500", fetched once per process.
     */
    private static volatile String imagens;

    private TgTmdb() {}

    static JSONObject dados(Context c, boolean serie, String titulo) {
        try {
            String s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(chave(serie, titulo), null);
            JSONObject o = s == null ? null : new JSONObject(s);
            // Missing, empty ("{}") or unparsable entries all give null.
            return o == null || o.length() == 0 ? null : o;
        } catch (Exception e) {
            return null;
        }
    }

    /** O pôster já baixado, ou null. */
    static String poster(Context c, boolean serie, String titulo) {
        File f = arquivo(c, serie, titulo);
        // File.length() is 0 for a file that doesn't exist, so no download also gives null.
        return f.length() > 0 ? f.getPath() : null;
    }

    /** A capa do canal é ruim (borrada ou larga): o pôster vai no lugar dela. */
    static boolean precisa(Context c, TgFilmes.Filme f) {
        return TgCapas.desfocada(c, f) || TgCapas.cortada(c, f);
    }

    /** Busca os dados que faltam e o pôster de quem não tem capa boa. */
    static boolean completar(Context c, List<TgFilmes.Filme> filmes, List<TgFilmes.Serie> series) {
        String k = Tg.config(c).optString("tmdb_chave");
        // Without a configured key nothing is fetched and false is returned.
        if (k.isEmpty()) return false;
        List<TgFilmes.Filme> itens = new ArrayList<>(filmes);
        // Each series is represented by its cover item, whose ehSerie flag sends it to the TV
        // search.
        for (TgFilmes.Serie s : series) itens.add(s.capa());
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean mudou = false;
        for (TgFilmes.Filme f : itens) {
            boolean serie = f.ehSerie || f.ehEpisodio();
            try {
                if (!p.contains(chave(serie, f.titulo))) {
                    // Stored with commit, including empty results, so each key is searched at most
                    // once.
                    p.edit().putString(chave(serie, f.titulo), buscar(k, serie, f.titulo).toString()).commit();
                    mudou = true;
                }
                JSONObject d = dados(c, serie, f.titulo);
                File destino = arquivo(c, serie, f.titulo);
                // A poster is downloaded only when TMDb gave a path, none is on disk yet, and the
                // item has no cover or precisa judges the channel cover bad.
                if (d != null && !d.optString("p").isEmpty() && destino.length() == 0
                        && (f.capaMsg == 0 || precisa(c, f))) {
                    if (imagens == null) imagens = get(api() + "/configuration?api_key=" + k)
                            .getJSONObject("images").getString("secure_base_url") + "w500";
                    File tmp = new File(destino.getPath() + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        out.write(baixar(imagens + d.optString("p")));
                    }
                    // Reports a change only when the rename succeeded.
                    mudou |= tmp.renameTo(destino);
                }
            } catch (Exception e) {
                // A failure is only logged per item, and the loop goes on.
                Log.i("priv8tg", "tmdb " + f.titulo + ": " + e);
            }
        }
        return mudou;
    }

    /** O primeiro resultado da busca; {} quando não há. */
    private static JSONObject buscar(String k, boolean serie, String titulo) throws Exception {
        String tipo = serie ? "tv" : "movie";
        Matcher m = ANO.matcher(titulo);
        // Example: "Duna (2021) [DUB]" gives year "2021" and query "Duna", adding "&year=2021" for
        // a movie or "&first_air_date_year=2021" for a series.
        String ano = m.find() ? m.group().replaceAll("[()]", "") : "";
        String nome = ANO.matcher(titulo.replaceFirst("\\s*\\[(DUB|LEG)\\]\\s*$", "")).replaceAll("").trim();
        JSONArray r = get(api() + "/search/" + tipo + "?api_key=" + k + "&language=pt-BR&query="
                + URLEncoder.encode(nome, "UTF-8") + (ano.isEmpty() ? ""
                : (serie ? "&first_air_date_year=" : "&year=") + ano)).optJSONArray("results");
        JSONObject o = new JSONObject();
        if (r == null || r.length() == 0) return o;
        JSONObject x = r.getJSONObject(0);
        // The genre list for each type is requested only once, when its first result arrives.
        if (!GENEROS.containsKey(tipo)) {
            JSONArray g = get(api() + "/genre/" + tipo + "/list?api_key=" + k + "&language=pt-BR").optJSONArray("genres");
            for (int i = 0; g != null && i < g.length(); i++)
                GENEROS.put(tipo + g.getJSONObject(i).optInt("id"), g.getJSONObject(i).optString("name"));
            GENEROS.put(tipo, "");
        }
        StringBuilder generos = new StringBuilder();
        JSONArray ids = x.optJSONArray("genre_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String g = GENEROS.get(tipo + ids.optInt(i));
            if (g != null) generos.append(generos.length() > 0 ? ", " : "").append(g);
        }
        // Keys: o synopsis, g genres joined by ", ", d date, v vote average (0 when absent), p
        // poster path.
        return o.put("o", x.optString("overview")).put("g", generos.toString())
                .put("d", x.optString(serie ? "first_air_date" : "release_date"))
                .put("v", x.optDouble("vote_average", 0)).put("p", x.optString("poster_path"));
    }

    private static String api() {
        // The system property priv8.tmdb replaces the API base URL.
        return System.getProperty("priv8.tmdb", "https://api.themoviedb.org/3");
    }

    private static String chave(boolean serie, String titulo) {
        // Shares TgFilmes.chave, so DUB and LEG versions get separate entries.
        return (serie ? "tv:" : "filme:") + TgFilmes.chave(titulo)[0];
    }

    private static File arquivo(Context c, boolean serie, String titulo) {
        File dir = new File(c.getCacheDir(), "priv8_capas");
        dir.mkdirs();
        // Non [a-z0-9] runs become "_", e.g. "tv:tres irmaos leg" gives
        // "tmdb_tv_tres_irmaos_leg.jpg".
        return new File(dir, "tmdb_" + chave(serie, titulo).replaceAll("[^a-z0-9]+", "_") + ".jpg");
    }

    private static JSONObject get(String url) throws Exception {
        return new JSONObject(new String(baixar(url), "UTF-8"));
    }

    private static byte[] baixar(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            // 10 s connect and 15 s read timeouts; any status other than 200 throws.
            if (con.getResponseCode() != 200) throw new Exception("HTTP " + con.getResponseCode());
            InputStream in = con.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            in.close();
            return b.toByteArray();
        } finally {
            con.disconnect();
        }
    }
}
