// Stand-in for the IPTV server on this machine: player_api.php (login with accounts, expiry and status;
// categories, streams, series and film info) and the film files /movie/<user>/<password>/<id>.<ext>
// with HTTP Range, all from the lists it is given. close() stops it, open film transfers included; cairApos
// drops film transfers part-way (a server that falls mid-film).
package servidores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class Iptv implements Closeable {
    /** Endereço base, como o app o guarda: http://127.0.0.1:porta (ou o nome dado). */
    public final String base;
    public final int porta;
    /** created_at das contas (segundos): duas instâncias com o mesmo valor são o mesmo servidor para o app. */
    public volatile String criadaEm = "1700000000";
    /** server_info.url/port do login: as rotas de um mesmo servidor devolvem os mesmos. */
    public volatile String infoUrl = "127.0.0.1", infoPorta;
    /** Bytes que cada transferência de filme manda antes de cair; -1 = o filme inteiro. */
    public volatile long cairApos = -1;
    /** Pedidos de arquivo de filme recebidos. */
    public final java.util.concurrent.atomic.AtomicInteger pedidosFilme = new java.util.concurrent.atomic.AtomicInteger();

    private final HttpServer http;
    private final Map<String, String[]> contas = new HashMap<>();  // usuário -> {senha, status, vence}
    private final Map<String, List<JSONObject>> listas = new HashMap<>();
    private final Map<String, File> arquivos = new HashMap<>();

    /** Porta 0 = uma livre; o nome (ex.: "iptv.test") só entra no endereço base. */
    public Iptv(String nome, int porta) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        this.porta = http.getAddress().getPort();
        base = "http://" + nome + ":" + this.porta;
        infoPorta = String.valueOf(this.porta);
        for (String k : new String[]{"live_categories", "vod_categories", "series_categories", "live", "vod", "series"})
            listas.put(k, new CopyOnWriteArrayList<>());
        http.createContext("/player_api.php", this::api);
        // Only film files are served; the live and series stream paths that a real server of this
        // API offers (/live/, /series/) have no context here, so HttpServer answers them with 404.
        http.createContext("/movie/", this::filme);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "iptv"); t.setDaemon(true); return t; }));
        http.start();
    }

    public Iptv() throws Exception { this("127.0.0.1", 0); }

    /** Conta ativa que vence em um ano. */
    public Iptv conta(String usuario, String senha) {
        return conta(usuario, senha, "Active", System.currentTimeMillis() / 1000 + 365L * 86400);
    }

    /** status como o servidor diz ("Active", "Banned", "Disabled"); vence em segundos. */
    public synchronized Iptv conta(String usuario, String senha, String status, long vence) {
        contas.put(usuario, new String[]{senha, status, String.valueOf(vence)});
        return this;
    }

    /** tipo: "live", "vod" ou "series". */
    public Iptv categoria(String tipo, String id, String nome) {
        listas.get(tipo + "_categories").add(json("category_id", id, "category_name", nome, "parent_id", 0));
        return this;
    }

    public Iptv canal(String id, String nome, String categoria) {
        listas.get("live").add(json("num", listas.get("live").size() + 1, "name", nome, "stream_type", "live",
                "stream_id", Integer.parseInt(id), "stream_icon", "", "epg_channel_id", "", "added", "1700000000",
                "category_id", categoria, "tv_archive", 0, "direct_source", ""));
        return this;
    }

    public Iptv filme(String id, String nome, String categoria, File arquivo) {
        String nomeArq = arquivo.getName();
        String ext = nomeArq.substring(nomeArq.lastIndexOf('.') + 1);
        arquivos.put(id + "." + ext, arquivo);
        listas.get("vod").add(json("num", listas.get("vod").size() + 1, "name", nome, "stream_type", "movie",
                "stream_id", Integer.parseInt(id), "stream_icon", "", "rating", "7", "added", "1700000000",
                "category_id", categoria, "container_extension", ext, "direct_source", ""));
        return this;
    }

    public Iptv serie(String id, String nome, String categoria) {
        listas.get("series").add(json("num", listas.get("series").size() + 1, "name", nome, "series_id",
                Integer.parseInt(id), "cover", "", "plot", "", "genre", "", "releaseDate", "2024-01-01",
                "rating", "7", "last_modified", "1700000000", "category_id", categoria));
        return this;
    }

    /** Endereço do arquivo do filme para a conta. */
    public String filmeUrl(String usuario, String senha, String id) {
        for (String k : arquivos.keySet())
            if (k.startsWith(id + ".")) return base + "/movie/" + usuario + "/" + senha + "/" + k;
        return null;
    }

    /** Para o servidor: fecha a porta e as conexões abertas (um filme no meio cai). */
    @Override public void close() {
        http.stop(0);
    }

    private synchronized String situacao(String usuario, String senha) {
        String[] c = contas.get(usuario);
        if (c == null || !c[0].equals(senha)) return null;
        if (Long.parseLong(c[2]) * 1000 < System.currentTimeMillis()) return "Expired";
        return c[1];
    }

    private void api(HttpExchange t) throws java.io.IOException {
        Map<String, String> q = parametros(t.getRequestURI().getRawQuery());
        String u = q.getOrDefault("username", ""), p = q.getOrDefault("password", "");
        String status = situacao(u, p);
        String acao = q.get("action");
        Object r;
        if (status == null || (acao != null && !status.equals("Active"))) {
            r = json("user_info", json("auth", 0));
        } else if (acao == null) {
            String[] c = contas.get(u);
            long agora = System.currentTimeMillis() / 1000;
            // active_cons, max_connections, is_trial, timezone and the empty port fields are fixed
            // values here, where a real server reports its own state and live connection count.
            r = json("user_info", json("username", u, "password", p, "message", "", "auth", 1, "status", status,
                            "exp_date", c[2], "is_trial", "0", "active_cons", "0", "created_at", criadaEm,
                            "max_connections", "1", "allowed_output_formats", new JSONArray().put("m3u8").put("ts")),
                    "server_info", json("url", infoUrl, "port", infoPorta, "https_port", "",
                            "server_protocol", "http", "rtmp_port", "", "timezone", "UTC",
                            "timestamp_now", agora, "time_now", new java.sql.Timestamp(agora * 1000).toString()));
        } else if (acao.equals("get_vod_info")) {
            JSONObject f = null;
            for (JSONObject o : listas.get("vod")) if (String.valueOf(o.opt("stream_id")).equals(q.get("vod_id"))) f = o;
            r = f == null ? new JSONArray() : json("info", json("name", f.opt("name"), "plot", "", "rating", f.opt("rating"),
                            "releasedate", "", "duration", "", "genre", ""),
                    "movie_data", json("stream_id", f.opt("stream_id"), "name", f.opt("name"),
                            "container_extension", f.opt("container_extension"), "category_id", f.opt("category_id")));
        } else {
            // Any other action becomes a list name, so actions that the real player_api.php
            // answers in other ways, such as get_series_info, get an empty array here;
            // get_vod_info is the only info action this stub answers.
            String lista = acao.replaceFirst("^get_", "").replace("_streams", "");
            List<JSONObject> l = listas.get(lista);
            JSONArray a = new JSONArray();
            String cat = q.get("category_id");
            if (l != null) for (JSONObject o : l) if (cat == null || cat.equals(o.optString("category_id"))) a.put(o);
            r = a;
        }
        enviar(t, 200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void filme(HttpExchange t) throws java.io.IOException {
        pedidosFilme.incrementAndGet();
        String[] partes = t.getRequestURI().getPath().split("/");  // "", movie, u, p, id.ext
        File f = partes.length == 5 && "Active".equals(situacao(partes[2], partes[3])) ? arquivos.get(partes[4]) : null;
        if (f == null) { enviar(t, 404, "text/plain", new byte[0]); return; }
        long tam = f.length(), ini = 0, fim = tam - 1;
        String range = t.getRequestHeaders().getFirst("Range");
        boolean parcial = range != null && range.startsWith("bytes=");
        if (parcial) {
            String[] r = range.substring(6).split("-", 2);
            if (r[0].isEmpty()) ini = Math.max(0, tam - Long.parseLong(r[1]));
            else { ini = Long.parseLong(r[0]); if (!r[1].isEmpty()) fim = Math.min(fim, Long.parseLong(r[1])); }
            if (ini > fim) {
                t.getResponseHeaders().set("Content-Range", "bytes */" + tam);
                enviar(t, 416, "text/plain", new byte[0]);
                return;
            }
            t.getResponseHeaders().set("Content-Range", "bytes " + ini + "-" + fim + "/" + tam);
        }
        t.getResponseHeaders().set("Accept-Ranges", "bytes");
        t.getResponseHeaders().set("Content-Type", "video/" + partes[4].substring(partes[4].lastIndexOf('.') + 1));
        long n = fim - ini + 1;
        boolean head = t.getRequestMethod().equals("HEAD");
        t.sendResponseHeaders(parcial ? 206 : 200, head ? -1 : n);
        if (head) { t.close(); return; }
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = t.getResponseBody()) {
            in.seek(ini);
            byte[] buf = new byte[16384];
            // With cairApos set, the headers still announce the full length n, but only corte
            // bytes are written before the stream closes, so the client sees a body that ends
            // early rather than an error status.
            long corte = cairApos < 0 ? n : Math.min(n, cairApos);
            for (int k; corte > 0 && (k = in.read(buf, 0, (int) Math.min(buf.length, corte))) > 0; corte -= k) out.write(buf, 0, k);
        }
    }

    private static void enviar(HttpExchange t, int codigo, String tipo, byte[] corpo) throws java.io.IOException {
        t.getResponseHeaders().set("Content-Type", tipo);
        t.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream o = t.getResponseBody()) { o.write(corpo); }
    }

    static Map<String, String> parametros(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String par : q.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static JSONObject json(Object... chaveValor) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < chaveValor.length; i += 2) o.put((String) chaveValor[i], chaveValor[i + 1]);
        } catch (Exception e) { throw new IllegalArgumentException(e); }
        return o;
    }
}
