/*
 * Runs a loopback HTTP proxy that streams movie URLs from a server and, when a source fails
 * partway, resumes the same byte range from another source. abrir registers the real URL under a
 * fresh key, starting the listening socket and its accept thread on first use, and returns a local
 * URL carrying that key. aceitar hands each connection to atender, which reads the request line
 * and Range header and looks up the key in CAMINHOS. servir then tries the remembered source, then
 * the base, then the Reserva alternatives, and copies bytes to the player. All state is static and
 * shared by these threads.
 */
package com.melnofen;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CACHE DE VOD: servidor local (127.0.0.1) por onde o filme do servidor passa.
 * Entra no caminho do player pelo VodCache.wrap: o TgAoVivo, quando o filme nao e do
 * Telegram, troca a URL pela daqui (abrir). Cada pedido do player (com Range) vai ao
 * servidor; se o servidor cair no meio, a Reserva (ReservaDoPainel) da as outras DNS com
 * o mesmo acesso e o filme segue de onde parou na primeira que responder. A troca que
 * funcionou fica lembrada, e o proximo filme ja vai direto para ela. close(ds) fecha as
 * conexoes abertas quando o player fecha a fonte.
 */
public final class VodProxy {

    /** Fontes alternativas de um servidor. */
    interface Reserva {
        /**
         * Candidate bases serving the same paths; servir asks for them once per request, after its
         * first failure, and skips any already queued.
         */
        List<String> alternativas(String base);
        /**
         * Called with the base and the alternate that answered 200 or 206, only when that
         * alternate was neither the base nor the remembered one.
         */
        void funcionou(String base, String que);
        /**
         * Tried before the base itself; null means no alternate is remembered.
         */
        String lembrada(String base);
    }

    private static final Pattern FILME = Pattern.compile("^(https?://[^/]+)(/movie/.+)$");
    /**
     * Key to full original URL, filled by abrir and read by each connection thread; a concurrent
     * map because both run at once.
     */
    private static final Map<String, String> CAMINHOS = new ConcurrentHashMap<>();
    /**
     * Sockets of connections being served, so close can abort them from another thread.
     */
    private static final Set<Socket> ABERTOS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static ServerSocket servidor;
    private static Reserva reserva;

    private VodProxy() {}

    /** A DNS como base do servidor: "http://host:porta", sem barra no fim. */
    static String base(String dns) {
        String s = dns == null ? "" : dns.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (!s.isEmpty() && !s.toLowerCase(Locale.US).startsWith("http")) s = "http://" + s;
        return s;
    }

    /** URL local para o filme do servidor; null se a URL nao e de filme. */
    static synchronized String abrir(Context ctx, String url) {
        // A null or non-movie URL returns null before any socket or Reserva is created.
        Matcher m = url == null ? null : FILME.matcher(url);
        if (m == null || !m.find()) return null;
        try {
            // The application context is kept rather than the caller's, since reserva lives as
            // long as the class.
            if (reserva == null) reserva = new VodCache.ReservaDoPainel(ctx.getApplicationContext());
            if (servidor == null) {
                // Port 0 lets the system pick a free port and backlog is 16; the accept thread
                // starts only once because servidor stays non-null afterwards.
                servidor = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
                Thread t = new Thread(VodProxy::aceitar, "priv8-vod");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            Log.w("priv8tg", "vod: " + e.getMessage());
            return null;
        }
        // The nanoTime suffix gives a distinct key each call, so the same URL opened twice gets
        // two entries.
        String chave = Integer.toHexString(url.hashCode()) + Long.toHexString(System.nanoTime());
        CAMINHOS.put(chave, url);
        // The movie path is kept after the key, so the player still sees the file name; atender
        // drops everything after the key when looking it up.
        return "http://127.0.0.1:" + servidor.getLocalPort() + "/" + chave + m.group(2);
    }

    /** O player fechou a fonte: fecha as conexoes em andamento. */
    static void close(Object dataSource) {
        // Closes every tracked socket, which makes the blocked reads and writes in atender throw
        // and end those threads.
        for (Socket s : ABERTOS) {
            try { s.close(); } catch (IOException ignored) { }
        }
        ABERTOS.clear();
    }

    /**
     * Loops until accept throws, e.g. when the server socket is closed; each connection gets its
     * own daemon thread so a slow stream never blocks new ones.
     */
    private static void aceitar() {
        while (true) {
            try {
                Socket s = servidor.accept();
                Thread t = new Thread(() -> atender(s), "priv8-vod-con");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void atender(Socket s) {
        ABERTOS.add(s);
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            // Headers are read up to the blank line so the request is consumed; only Range is
            // kept.
            String linha = lerLinha(in), cabecalho, range = null;
            while ((cabecalho = lerLinha(in)) != null && !cabecalho.isEmpty()) {
                if (cabecalho.toLowerCase(Locale.US).startsWith("range:")) range = cabecalho.substring(6).trim();
            }
            String[] partes = linha == null ? new String[0] : linha.split(" ");
            // For "GET /abc123/movie/x.mp4 HTTP/1.1", partes[1] is "/abc123/movie/x.mp4" and the
            // slash at index 7 bounds the key "abc123"; a missing or malformed line yields a 404.
            int barra = partes.length > 1 ? partes[1].indexOf('/', 1) : -1;
            String url = barra < 0 ? null : CAMINHOS.get(partes[1].substring(1, barra));
            OutputStream out = sock.getOutputStream();
            if (url == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            Matcher m = FILME.matcher(url);
            // Always matches, since abrir stores only URLs that matched FILME.
            m.find();
            servir(m.group(1), m.group(2), range, out);
        } catch (IOException e) {
            // o player fechou a conexao
        } finally {
            ABERTOS.remove(s);
        }
    }

    /** Repassa o filme; se o servidor cair, segue da mesma posicao numa alternativa. */
    private static void servir(String base, String caminho, String range, OutputStream out) throws IOException {
        long inicio = 0;
        // Only the start of the range is used: "bytes=500-999" starts at 500 and the end is
        // ignored, while a suffix range like "bytes=-500" does not match and starts at 0.
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (r != null && r.find()) inicio = Long.parseLong(r.group(1));
        List<String> fontes = new ArrayList<>();
        String lembrada = reserva.lembrada(base);
        if (lembrada != null) fontes.add(lembrada);
        fontes.add(base);
        long enviado = 0;
        boolean cabecalhoEnviado = false, alternativasPedidas = false;
        // fontes may grow inside the loop when alternatives are appended, so the bound is re-read
        // each pass.
        for (int i = 0; i < fontes.size(); i++) {
            String fonte = fontes.get(i);
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(fonte + caminho).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(10000);
                // Resumes after what was already sent: with a request at 1000 and 500 bytes sent
                // before a failure, the next source is asked for "bytes=1500-".
                if (inicio + enviado > 0) c.setRequestProperty("Range", "bytes=" + (inicio + enviado) + "-");
                int code = c.getResponseCode();
                if (code != 200 && code != 206) throw new IOException("HTTP " + code);
                // Headers are written once from the first source that answers; later sources'
                // bytes continue the same response body.
                if (!cabecalhoEnviado) {
                    String cr = c.getHeaderField("Content-Range");
                    long tam = c.getContentLengthLong();
                    StringBuilder h = new StringBuilder("HTTP/1.1 ").append(code == 206 ? "206 Partial Content" : "200 OK")
                            .append("\r\nContent-Type: ").append(c.getContentType() == null ? "video/mp4" : c.getContentType())
                            .append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
                    if (tam >= 0) h.append("Content-Length: ").append(tam).append("\r\n");
                    if (cr != null) h.append("Content-Range: ").append(cr).append("\r\n");
                    out.write(h.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
                    cabecalhoEnviado = true;
                }
                if (!fonte.equals(base) && !fonte.equals(lembrada)) reserva.funcionou(base, fonte);
                InputStream in = c.getInputStream();
                byte[] buf = new byte[16384];
                long lidos = 0;
                int n;
                while (true) {
                    try {
                        n = in.read(buf);
                    } catch (IOException e) {
                        throw new IOException("servidor caiu: " + e.getMessage());
                    }
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    enviado += n;
                    lidos += n;
                }
                // Success when the length is unknown or fully read; a short body is treated as a
                // failure and moves to the next source.
                if (c.getContentLengthLong() < 0 || lidos >= c.getContentLengthLong()) return;
                throw new IOException("resposta curta");
            } catch (IOException e) {
                Log.w("priv8tg", "vod " + fonte + ": " + e.getMessage());
                // The Reserva is queried only once per request, on the first failure of any
                // source.
                if (!alternativasPedidas) {
                    alternativasPedidas = true;
                    for (String a : reserva.alternativas(base)) if (!fontes.contains(a)) fontes.add(a);
                }
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // A 502 is sent only if no source answered; once headers are out, exhausting the sources
        // just ends the connection.
        if (!cabecalhoEnviado) out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads one byte at a time up to '\n', dropping '\r', so each byte becomes one char; null only
     * when the stream ends with nothing read.
     */
    private static String lerLinha(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') if (b != '\r') sb.append((char) b);
        return b < 0 && sb.length() == 0 ? null : sb.toString();
    }
}
