// Stand-in for TMDb's API and image server, on 127.0.0.1: searches, genre lists and posters from a local folder.
package tmdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Folder {@code tmdb.json}: {@code api_key}; {@code movie} and {@code tv}: lists of results as TMDb
 * gives them (title or name, overview, release_date or first_air_date, vote_average, genre_ids,
 * poster_path); {@code genres}: {"movie": [{id, name}], "tv": [...]}. Posters are the folder's files
 * named by poster_path. {@link #base()} is the API address for the setting {@code priv8.tmdb}.
 */
public final class Tmdb implements Closeable {

    private final HttpServer servidor;
    private final File pasta;

    public Tmdb(File pasta) throws Exception {
        this.pasta = pasta;
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public String base() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/3";
    }

    private void atender(HttpExchange t) throws java.io.IOException {
        byte[] corpo;
        int codigo = 200;
        try {
            JSONObject dados = new JSONObject(new String(Files.readAllBytes(new File(pasta, "tmdb.json").toPath()),
                    StandardCharsets.UTF_8));
            String caminho = t.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String consulta = t.getRequestURI().getRawQuery();
            for (String par : consulta == null ? new String[0] : consulta.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) q.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            }
            if (caminho.startsWith("/t/p/w500/")) {
                File f = new File(pasta, caminho.substring("/t/p/w500/".length()));
                if (!f.isFile()) throw new IllegalArgumentException();
                corpo = Files.readAllBytes(f.toPath());
            } else if (!dados.optString("api_key").equals(q.get("api_key"))) {
                codigo = 401;
                corpo = "{\"status_code\":7}".getBytes(StandardCharsets.UTF_8);
            } else {
                JSONObject r;
                if (caminho.equals("/3/configuration")) {
                    // TMDb's configuration also gives base_url and the poster size lists; this one
                    // gives only secure_base_url, which points at this server, and posters are
                    // served only under w500.
                    r = new JSONObject().put("images", new JSONObject().put("secure_base_url",
                            "http://127.0.0.1:" + servidor.getAddress().getPort() + "/t/p/"));
                } else if (caminho.matches("/3/genre/(movie|tv)/list")) {
                    r = new JSONObject().put("genres", dados.optJSONObject("genres").optJSONArray(caminho.split("/")[3]));
                } else if (caminho.matches("/3/search/(movie|tv)")) {
                    String tipo = caminho.split("/")[3];
                    JSONArray todos = dados.optJSONArray(tipo), achados = new JSONArray();
                    for (int i = 0; todos != null && i < todos.length(); i++) {
                        JSONObject x = todos.getJSONObject(i);
                        if (simples(x.optString(tipo.equals("tv") ? "name" : "title")).contains(simples(q.get("query")))) achados.put(x);
                    }
                    // Matching is an accent-free, case-free substring test on title or name, with
                    // no page or total fields and no language handling, unlike TMDb's own search.
                    r = new JSONObject().put("results", achados);
                } else {
                    throw new IllegalArgumentException();
                }
                corpo = r.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            codigo = 404;
            // TMDb's error bodies also carry status_message and success; these carry only
            // status_code.
            corpo = "{\"status_code\":34}".getBytes(StandardCharsets.UTF_8);
        }
        t.sendResponseHeaders(codigo, corpo.length);
        try (OutputStream out = t.getResponseBody()) {
            out.write(corpo);
        }
    }

    private static String simples(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    @Override
    public void close() {
        servidor.stop(0);
    }
}
