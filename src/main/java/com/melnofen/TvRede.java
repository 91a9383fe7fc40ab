/*
 * Finds televisions on the local network and controls video playback on them. buscar runs an SSDP
 * search and an mDNS search on two threads for a set time. It reports each device once through an
 * Achou callback, as a Tv whose tipo selects the control path. enviar, parar, pular, pausar and
 * posicao branch on that tipo: HTTP POSTs to port 8060 for "Roku", SOAP AVTransport calls to the
 * Tv's controle URL for "DLNA", and length-prefixed protobuf frames carrying JSON over TLS on port
 * 8009 for "Chromecast". The public control methods never throw; they return null on success and a
 * readable message otherwise, and each call opens its own connections.
 */
package com.melnofen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TvRede {
    private TvRede() {}

    /**
     * Invoked from the mDNS thread and from the per-response SSDP worker threads, so an
     * implementation can be called concurrently and from threads other than the one that called
     * buscar.
     */
    public interface Achou { void tv(Tv tv); }

    /**
     * Immutable description of a found device; controle is filled only by the DLNA path and is
     * what soap and soapTexto post to.
     */
    public static final class Tv {
        public final String tipo;   // Roku, Chromecast, DLNA
        public final String nome;
        public final String ip;
        final String controle;      // endpoint SOAP, quando houver

        Tv(String tipo, String nome, String ip, String controle) {
            this.tipo = tipo; this.nome = nome; this.ip = ip; this.controle = controle;
        }

        @Override public String toString() { return nome + "  (" + tipo + ")"; }
    }

    /**
     * Blocks for about ms milliseconds while both searches run. SSDP replies are resolved on
     * worker threads that are not joined, so "Roku" and "DLNA" callbacks can still arrive after
     * this method returns.
     */
    public static void buscar(final int ms, final Achou achou) {
        // Shared by both search threads and every SSDP worker, hence the synchronized block around
        // it.
        final Set<String> vistos = new HashSet<String>();
        final Achou unico = new Achou() {
            public void tv(Tv tv) {
                synchronized (vistos) {
                    if (!vistos.add(tv.tipo + "|" + tv.ip)) return;
                }
                achou.tv(tv);
            }
        };
        final Thread buscaSsdp = new Thread(new Runnable() { public void run() { ssdp(ms, unico); } });
        final Thread buscaMdns = new Thread(new Runnable() { public void run() { mdns(ms, unico); } });
        buscaSsdp.start(); buscaMdns.start();
        // Each join allows 4 s beyond the search window. Both threads start together, so the
        // second join usually returns at once. An interrupt ends the wait early.
        try { buscaSsdp.join(ms + 4000); buscaMdns.join(ms + 4000); } catch (InterruptedException ignore) {}
    }

    private static final String SSDP_IP = "239.255.255.250";

    /** Para onde vai a busca (grupo:porta); a propriedade do sistema troca o endereço de fábrica. */
    private static InetSocketAddress destino(String chave, String padrao) {
        String s = System.getProperty(chave, padrao);
        int c = s.lastIndexOf(':');
        return new InetSocketAddress(s.substring(0, c), Integer.parseInt(s.substring(c + 1)));
    }

    private static final String ST_ROKU = "roku:ecp";
    private static final String ST_DLNA = "urn:schemas-upnp-org:device:MediaRenderer:1";

    /**
     * Sends up to three rounds of M-SEARCH, one second apart, and listens until the deadline. With
     * ms = 5000, rounds go out at about 0, 1000 and 2000 ms, and replies are read until 5000 ms.
     */
    private static void ssdp(int ms, final Achou achou) {
        final Set<String> descobertos = new HashSet<String>();
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            // The 400 ms receive timeout wakes the loop often enough to check the deadline and the
            // send schedule even when nobody answers.
            sock.setSoTimeout(400);
            final InetSocketAddress grupo = destino("tvrede.ssdp", SSDP_IP + ":1900");
            final String[] tipos = new String[]{ST_ROKU, ST_DLNA};
            final long fim = System.currentTimeMillis() + ms;
            long proxEnvio = 0; int rodadas = 0;
            byte[] buf = new byte[4096];
            while (System.currentTimeMillis() < fim) {
                if (rodadas < 3 && System.currentTimeMillis() >= proxEnvio) {
                    for (int i = 0; i < tipos.length; i++) {
                        // The HOST header always names the standard group and port, even when the
                        // tvrede.ssdp property sends the datagram elsewhere.
                        String m = "M-SEARCH * HTTP/1.1\r\n"
                                + "HOST: " + SSDP_IP + ":1900\r\n"
                                + "MAN: \"ssdp:discover\"\r\n"
                                + "MX: 2\r\n"
                                + "ST: " + tipos[i] + "\r\n\r\n";
                        byte[] d = m.getBytes("UTF-8");
                        sock.send(new DatagramPacket(d, d.length, grupo));
                    }
                    rodadas++;
                    proxEnvio = System.currentTimeMillis() + 1000;
                }
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try { sock.receive(pkt); } catch (SocketTimeoutException e) { continue; }
                String resp = new String(pkt.getData(), 0, pkt.getLength(), "UTF-8");
                final String location = cabecalho(resp, "LOCATION");
                final String st = cabecalho(resp, "ST");
                // Replies without both LOCATION and ST cannot be classified or fetched, so they
                // are dropped.
                if (location == null || st == null) continue;
                synchronized (descobertos) {
                    // Each of the three rounds can draw a repeat reply from the same device;
                    // keying on LOCATION fetches each description only once.
                    if (!descobertos.add(location)) continue;
                }
                final String ip = pkt.getAddress().getHostAddress();
                // The HTTP lookups can take seconds, so each runs on its own thread to keep the
                // receive loop reading replies.
                new Thread(new Runnable() { public void run() {
                    try {
                        // The Roku search target must match exactly, ignoring case; any ST
                        // containing "mediarenderer" takes the DLNA path, and any other ST is
                        // ignored.
                        if (st.equalsIgnoreCase(ST_ROKU)) {
                            achou.tv(roku(ip));
                        } else if (st.toLowerCase().contains("mediarenderer")) {
                            Tv t = dlna(ip, location);
                            if (t != null) achou.tv(t);
                        }
                    } catch (Throwable ignore) {}
                }}).start();
            }
        } catch (Throwable ignore) {
        } finally {
            if (sock != null) sock.close();
        }
    }

    private static String cabecalho(String resp, String nome) {
        String[] linhas = resp.split("\r?\n");
        for (int i = 0; i < linhas.length; i++) {
            int c = linhas[i].indexOf(':');
            if (c <= 0) continue;
            if (linhas[i].substring(0, c).trim().equalsIgnoreCase(nome))
                return linhas[i].substring(c + 1).trim();
        }
        return null;
    }

    /**
     * Always returns a Tv, with controle null. The name is the first non-empty tag found in that
     * order. If the device-info fetch fails, or no tag has text, the name falls back to "Roku "
     * plus the IP.
     */
    private static Tv roku(String ip) {
        String nome = null;
        try {
            String info = get("http://" + ip + ":8060/query/device-info");
            String[] tags = {"user-device-name", "friendly-device-name", "default-device-name", "model-name"};
            for (int i = 0; i < tags.length; i++) {
                nome = tag(info, tags[i]);
                if (nome != null && !nome.isEmpty()) break;
            }
        } catch (Throwable ignore) {}
        return new Tv("Roku", nome == null || nome.isEmpty() ? "Roku " + ip : nome, ip, null);
    }

    /**
     * Returns null when the description lists no AVTransport service, of any version; ssdp then
     * reports nothing for that device.
     */
    private static Tv dlna(String ip, String location) throws Exception {
        String xml = get(location);
        String controle = null;
        Matcher mb = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(xml);
        while (mb.find()) {
            String s = mb.group(1);
            String tipo = tag(s, "serviceType");
            if (tipo != null && tipo.startsWith("urn:schemas-upnp-org:service:AVTransport:")) {
                controle = tag(s, "controlURL");
                break;
            }
        }
        if (controle == null) return null;
        String base = tag(xml, "URLBase");
        if (base == null || base.isEmpty()) base = location;
        URL ep = new URL(new URL(base), controle);
        String nome = tag(xml, "friendlyName");
        // friendlyName is taken as raw XML text, so its entities are decoded before display.
        return new Tv("DLNA", (nome == null || nome.isEmpty()) ? "TV " + ip : xmlTexto(nome), ip, ep.toString());
    }

    /**
     * Uses the same schedule as ssdp (three queries, one second apart, until the deadline) but
     * with a single PTR query. There is no dedup here; every reply with a name is passed on, and
     * buscar's filter drops repeats.
     */
    private static void mdns(int ms, final Achou achou) {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            sock.setSoTimeout(400);
            byte[] pergunta = consultaPtr("_googlecast._tcp.local");
            InetSocketAddress grupo = destino("tvrede.mdns", "224.0.0.251:5353");
            long fim = System.currentTimeMillis() + ms;
            long proxEnvio = 0; int rodadas = 0;
            byte[] buf = new byte[9000];
            while (System.currentTimeMillis() < fim) {
                if (rodadas < 3 && System.currentTimeMillis() >= proxEnvio) {
                    sock.send(new DatagramPacket(pergunta, pergunta.length, grupo));
                    rodadas++;
                    proxEnvio = System.currentTimeMillis() + 1000;
                }
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try { sock.receive(pkt); } catch (SocketTimeoutException e) { continue; }
                // Replies without an fn= TXT entry are skipped. The device IP is the sender
                // address of the datagram.
                String nome = findFriendlyName(pkt.getData(), pkt.getLength());
                if (nome == null) continue;
                achou.tv(new Tv("Chromecast", nome, pkt.getAddress().getHostAddress(), null));
            }
        } catch (Throwable ignore) {
        } finally {
            if (sock != null) sock.close();
        }
    }

    /**
     * Builds a DNS query: a 12-byte header with ID and flags zero and QDCOUNT 1 (bytes 4–5 are
     * 0,1), then the name as length-prefixed labels closed by a zero byte.
     * "_googlecast._tcp.local" becomes 11 "_googlecast" 4 "_tcp" 5 "local" 0.
     */
    private static byte[] consultaPtr(String tipo) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        int[] h = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < h.length; i++) bs.write(h[i]);
        String[] labels = tipo.split("\\.");
        for (int i = 0; i < labels.length; i++) {
            bs.write(labels[i].length());
            bs.write(labels[i].getBytes(), 0, labels[i].length());
        }
        bs.write(0);
        bs.write(0); bs.write(12);   // tipo PTR
        bs.write(0); bs.write(1);    // classe IN
        return bs.toByteArray();
    }

    /**
     * Walks the whole DNS message: header counts at offsets 4, 6, 8 and 10, then the question
     * entries, then every answer, authority and additional record. It returns the first TXT string
     * starting with "fn=". Short packets, malformed ones (any exception) or no match give null.
     */
    private static String findFriendlyName(byte[] m, int tam) {
        if (tam < 12) return null;
        try {
            int qd = u16(m, 4), an = u16(m, 6), ns = u16(m, 8), ar = u16(m, 10);
            int p = 12;
            // Each question is a name followed by 4 bytes of type and class.
            for (int i = 0; i < qd; i++) { p = pularNome(m, p, tam); p += 4; }
            // A record needs at least 10 fixed bytes after its name: type 2, class 2, TTL 4, data
            // length 2. The p + 10 guard stops before reading past the packet.
            for (int n = 0; n < an + ns + ar && p + 10 <= tam; n++) {
                p = pularNome(m, p, tam);
                int tipo = u16(m, p);
                int rdlen = u16(m, p + 8);
                p += 10;
                if (tipo == 16) {           // TXT
                    int fim = p + rdlen;
                    // TXT data is a run of length-prefixed strings. Bytes 7 "fn=Sala" give tl = 7,
                    // txt "fn=Sala" and the result "Sala".
                    for (int q = p; q < fim && q < tam;) {
                        int tl = m[q] & 0xff;
                        // Math.min clamps a length byte that claims more than the packet holds.
                        String txt = new String(m, q + 1, Math.min(tl, tam - q - 1), "UTF-8");
                        if (txt.startsWith("fn=")) return txt.substring(3);
                        q += 1 + tl;
                    }
                }
                p += rdlen;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Big-endian 16-bit read: bytes 0x01 0x02 give 258.
     */
    private static int u16(byte[] m, int p) {
        return ((m[p] & 0xff) << 8) | (m[p + 1] & 0xff);
    }

    /**
     * Returns the position just after an encoded name without following compression. A zero byte
     * ends the name, a byte with the top two bits set starts a 2-byte pointer that also ends it,
     * and any other byte is a label length. Running off the end returns a position at or past tam.
     */
    private static int pularNome(byte[] m, int p, int tam) {
        while (p < tam) {
            int t = m[p] & 0xff;
            if (t == 0) return p + 1;
            if ((t & 0xc0) == 0xc0) return p + 2;
            p += 1 + t;
        }
        return p;
    }

    /**
     * Starts playback from the beginning.
     */
    public static String enviar(Tv tv, String url, String titulo) {
        return enviar(tv, url, titulo, 0L);
    }

    /**
     * Blank titles get a default. Live URLs always start at 0. Roku and Chromecast receive the
     * paraHls rewrite, while DLNA, and any tipo not matched earlier, gets the URL unchanged.
     * Exceptions become "SimpleName: message".
     */
    public static String enviar(Tv tv, String url, String titulo, long posMs) {
        try {
            if (titulo == null || titulo.trim().isEmpty()) titulo = "PV8 CAST";
            // Judged on the URL before the paraHls rewrite.
            if (aoVivo(url)) posMs = 0;
            if ("Roku".equals(tv.tipo)) return roku(tv, paraHls(url), titulo, posMs);
            if ("Chromecast".equals(tv.tipo)) return chromecast(tv, paraHls(url), titulo, posMs);
            return dlnaTocar(tv, url, titulo, posMs);
        } catch (Throwable e) {
            return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
        }
    }

    public static String parar(Tv tv) {
        try {
            if ("Roku".equals(tv.tipo)) {
                // If no receiver app is active there is nothing to stop, which counts as success.
                if (!receptorAberto(tv)) return null;
                int c = post("http://" + tv.ip + ":8060/input?acao=parar", null, null, null);
                return c >= 200 && c < 300 ? null : "a Roku respondeu " + c;
            }
            if ("Chromecast".equals(tv.tipo)) return chromecastParar(tv);
            // soap gives -1 when the request itself fails, so that case shows up as "a TV
            // respondeu -1".
            int c = soap(tv, "Stop", "<InstanceID>0</InstanceID>");
            return c == 200 ? null : "a TV respondeu " + c;
        } catch (Throwable e) {
            return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
        }
    }

    /**
     * Relative seek by deltaMs, which may be negative. Roku gets the delta itself, and Chromecast
     * reads and seeks over one Cast connection. DLNA reads RelTime, adds the delta clamped at zero
     * and seeks to that absolute time.
     */
    public static String pular(Tv tv, long deltaMs) {
        try {
            if ("Roku".equals(tv.tipo))
                return comandoRoku(tv, "acao=pular&ms=" + deltaMs);
            if ("Chromecast".equals(tv.tipo)) {
                long alvo = chromecastMidia(tv, "pular", deltaMs);
                return alvo >= 0 ? null : "o Chromecast não respondeu";
            }
            long agora = dlnaPosicao(tv);
            if (agora < 0) return "a TV não disse onde o vídeo está";
            // At 0:01:30 with deltaMs = -120000, max(0, 90000 - 120000) = 0, so the target is
            // "0:00:00".
            long alvo = Math.max(0, agora + deltaMs);
            int c = soap(tv, "Seek", "<InstanceID>0</InstanceID>"
                    + "<Unit>REL_TIME</Unit>"
                    + "<Target>" + hms(alvo) + "</Target>");
            return c == 200 ? null : "a TV respondeu " + c;
        } catch (Throwable e) {
            return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
        }
    }

    public static String pausar(Tv tv, boolean pausar) {
        try {
            if ("Roku".equals(tv.tipo))
                return comandoRoku(tv, pausar ? "acao=pausar" : "acao=continuar");
            if ("Chromecast".equals(tv.tipo)) {
                long agora = chromecastMidia(tv, pausar ? "pausar" : "continuar", 0);
                return agora >= 0 ? null : "o Chromecast não respondeu";
            }
            // Resuming uses Play at speed 1, the same call dlnaTocar uses to start.
            int c = pausar ? soap(tv, "Pause", "<InstanceID>0</InstanceID>")
                           : soap(tv, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
            return c == 200 ? null : "a TV respondeu " + c;
        } catch (Throwable e) {
            return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
        }
    }

    /**
     * Only Chromecast and DLNA can report a position; "Roku", and any failure, give -1.
     */
    public static long posicao(Tv tv) {
        try {
            if ("Chromecast".equals(tv.tipo)) return chromecastMidia(tv, "posicao", 0);
            if ("DLNA".equals(tv.tipo)) return dlnaPosicao(tv);
        } catch (Throwable ignore) {}
        return -1;
    }

    /**
     * Receiver app ids tried in order, both for the active-app check and for launching.
     */
    static final String[] ROKU_APPS = {"dev"};

    // verifica se um dos apps receptores esta ativo na Roku
    private static boolean receptorAberto(Tv tv) {
        try {
            String ativo = get("http://" + tv.ip + ":8060/query/active-app");
            // A plain substring test on the active-app XML for id="<id>". Any fetch failure counts
            // as not open.
            for (String id : ROKU_APPS)
                if (ativo.contains("id=\"" + id + "\"")) return true;
        } catch (Exception ignore) {}
        return false;
    }

    private static String comandoRoku(Tv tv, String query) throws Exception {
        // Unlike enviar, commands never launch the app; they only reach a receiver that is already
        // running.
        if (!receptorAberto(tv)) return "o PV8 CAST não está aberto na Roku";
        int c = post("http://" + tv.ip + ":8060/input?" + query, null, null, null);
        return c >= 200 && c < 300 ? null : "a Roku respondeu " + c;
    }

    /**
     * Returns -1 when the SOAP call fails or no RelTime comes back. A RelTime that is not three
     * colon-separated parts also gives -1 through parseDuration.
     */
    private static long dlnaPosicao(Tv tv) throws Exception {
        String resp = soapTexto(tv, "GetPositionInfo", "<InstanceID>0</InstanceID>");
        String rel = resp == null ? null : tag(resp, "RelTime");
        return rel == null ? -1 : parseDuration(rel);
    }

    /**
     * Same envelope and headers as soap, but returns the response body. It gives null for a
     * non-200 status or any exception, and always disconnects.
     */
    private static String soapTexto(Tv tv, String acao, String args) {
        String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                   + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                   + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                   + "<u:" + acao + " xmlns:u=\"" + AVT + "\">" + args + "</u:" + acao + ">"
                   + "</s:Body></s:Envelope>";
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(tv.controle).openConnection();
            c.setConnectTimeout(4000); c.setReadTimeout(6000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            byte[] b = env.getBytes("UTF-8");
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", "\"" + AVT + "#" + acao + "\"");
            c.setFixedLengthStreamingMode(b.length);
            OutputStream os = c.getOutputStream(); os.write(b); os.close();
            return c.getResponseCode() == 200 ? ler(c.getInputStream()) : null;
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /**
     * Drops milliseconds, and hours are not capped: 3725400 ms gives s = 3725 and "1:02:05".
     */
    private static String hms(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d",
                s / 3600, s / 60 % 60, s % 60);
    }

    /**
     * Reads H:MM:SS with optional fractional seconds. "0:01:30.5" gives 60000 + round(30500) =
     * 90500. Anything without exactly three parts gives -1, and non-numeric parts throw.
     */
    private static long parseDuration(String texto) {
        String[] p = texto.trim().split(":");
        if (p.length != 3) return -1;
        return ((Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60) * 1000)
                + Math.round(Double.parseDouble(p[2]) * 1000);
    }

    static String paraHls(String url) {
        if (url.matches("(?i)https?://[^/]+/live/[^/]+/[^/]+/\\d+\\.ts(\\?.*)?"))
            return url.replaceFirst("(?i)\\.ts(\\?|$)", ".m3u8$1");
        if (url.matches("(?i)https?://[^/]+/[^/]+/[^/]+/\\d+"))
            return url + ".m3u8";
        return url;
    }

    /**
     * Any URL containing "/live/" or ".m3u8", or with three path segments ending in digits
     * (optionally ".ts"), counts as live. So every URL paraHls rewrites counts as live.
     */
    static boolean aoVivo(String url) {
        String u = url.toLowerCase();
        return u.contains("/live/") || u.contains(".m3u8")
            || u.matches("https?://[^/]+/[^/]+/[^/]+/\\d+(\\.ts)?");
    }

    private static String formato(String url) {
        String u = url.toLowerCase();
        int q = u.indexOf('?'); if (q >= 0) u = u.substring(0, q);
        if (u.endsWith(".m3u8")) return "hls";
        if (u.endsWith(".mkv"))  return "mkv";
        if (u.endsWith(".mov"))  return "mov";
        if (u.endsWith(".ts"))   return "ts";
        if (u.endsWith(".avi"))  return "avi";
        return "mp4";
    }

    /**
     * "mp4" and every unrecognized format map to video/mp4.
     */
    private static String mime(String url) {
        String f = formato(url);
        if ("hls".equals(f)) return "application/x-mpegURL";
        if ("mkv".equals(f)) return "video/x-matroska";
        if ("ts".equals(f))  return "video/mp2t";
        if ("avi".equals(f)) return "video/x-msvideo";
        if ("mov".equals(f)) return "video/quicktime";
        return "video/mp4";
    }

    /**
     * When set, it is sent as the volta parameter on every Roku play request; volatile so a value
     * written by another thread is seen by the thread calling enviar.
     */
    static volatile String voltaRoku;

    /**
     * First hands the query to a receiver that is already running. If none is running or it
     * answers non-2xx, it launches each ROKU_APPS id with the same query. A 403 stops at once with
     * the network-access hint. After the loop, the last status decides the message, and an empty
     * ROKU_APPS leaves c = -1.
     */
    private static String roku(Tv tv, String url, String titulo, long posMs) throws Exception {
        String q = "url=" + enc(url) + "&titulo=" + enc(titulo)
                 + "&formato=" + formato(url)
                 + "&vivo=" + (aoVivo(url) ? "1" : "0")
                 + "&inicio=" + posMs
                 + (voltaRoku != null ? "&volta=" + enc(voltaRoku) : "");
        if (receptorAberto(tv)) {
            int c = post("http://" + tv.ip + ":8060/input?" + q, null, null, null);
            if (c >= 200 && c < 300) return null;
        }
        int c = -1;
        for (String id : ROKU_APPS) {
            c = post("http://" + tv.ip + ":8060/launch/" + id + "?" + q, null, null, null);
            if (c >= 200 && c < 300) return null;
            if (c == 403) return "a Roku recusou: ligue Configurações > Sistema > "
                    + "Configurações avançadas > Controle por apps móveis > Acesso à rede";
        }
        if (c == 404) return "falta o app receptor PV8 CAST nesta Roku";
        return "a Roku respondeu " + c;
    }

    /**
     * Used both as the action element's namespace and in the SOAPACTION header.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";

    /**
     * The DIDL text is XML-escaped once as a document and again when placed inside
     * CurrentURIMetaData, because there it travels as element text. Only SetAVTransportURI and
     * Play decide success.
     */
    private static String dlnaTocar(Tv tv, String url, String titulo, long posMs) throws Exception {
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + xml(titulo) + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime(url) + ":*\">"
                + xml(url) + "</res></item></DIDL-Lite>";
        // Result ignored, so a TV that rejects Stop when idle still gets the new URI.
        soap(tv, "Stop", "<InstanceID>0</InstanceID>");
        int s = soap(tv, "SetAVTransportURI",
                "<InstanceID>0</InstanceID>"
                + "<CurrentURI>" + xml(url) + "</CurrentURI>"
                + "<CurrentURIMetaData>" + xml(didl) + "</CurrentURIMetaData>");
        if (s != 200) return "a TV recusou o vídeo (" + s + ")";
        int p = soap(tv, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
        if (p != 200) return "a TV não começou a tocar (" + p + ")";
        // espera um pouco antes de pular para a posicao inicial
        if (posMs > 0) {
            // The calling thread blocks 2.5 s before the seek. The seek result is ignored, so a
            // refused seek still reports success.
            Thread.sleep(2500);
            soap(tv, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit>"
                    + "<Target>" + hms(posMs) + "</Target>");
        }
        return null;
    }

    /**
     * Returns the HTTP status, or -1 on any exception, so callers only need to compare with 200.
     */
    private static int soap(Tv tv, String acao, String args) throws Exception {
        String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                   + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                   + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                   + "<u:" + acao + " xmlns:u=\"" + AVT + "\">" + args + "</u:" + acao + ">"
                   + "</s:Body></s:Envelope>";
        try {
            return post(tv.controle, env, "text/xml; charset=\"utf-8\"", "\"" + AVT + "#" + acao + "\"");
        } catch (Exception e) { return -1; }
    }

    private static final String NS_CON = "urn:x-cast:com.google.cast.tp.connection";
    private static final String NS_HB  = "urn:x-cast:com.google.cast.tp.heartbeat";
    private static final String NS_RCV = "urn:x-cast:com.google.cast.receiver";
    private static final String NS_MEDIA = "urn:x-cast:com.google.cast.media";
    private static final String APP_MIDIA = "CC1AD845";

    /**
     * Connects with a 5 s timeout and starts the handshake explicitly, so connection or TLS
     * failures surface here rather than on the first write.
     */
    private static SSLSocket castSocket(String ip) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{ new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] cadeia, String tipoAuth) {}
            public void checkServerTrusted(X509Certificate[] cadeia, String tipoAuth) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket();
        s.connect(new InetSocketAddress(ip, 8009), 5000);
        // castLer blocks at most 15 s per frame. A silent device therefore ends the read loops
        // with a SocketTimeoutException, which the public methods turn into a message.
        s.setSoTimeout(15000);
        s.startHandshake();
        return s;
    }

    /**
     * Asks the platform receiver for its status, answering heartbeats meanwhile. If the APP_MIDIA
     * app is not in the status, nothing is stopped and null is returned. Otherwise STOP is sent
     * for its sessionId without waiting for a reply. The message comes back only when 8 s pass
     * without a receiver status.
     */
    private static String chromecastParar(Tv tv) throws Exception {
        SSLSocket s = castSocket(tv.ip);
        try {
            OutputStream os = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            castEnviar(os, "receiver-0", NS_CON, "{\"type\":\"CONNECT\"}");
            castEnviar(os, "receiver-0", NS_RCV, "{\"type\":\"GET_STATUS\",\"requestId\":3}");
            long fim = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < fim) {
                String[] m = castLer(in);
                if (NS_HB.equals(m[0])) {
                    castEnviar(os, "receiver-0", NS_HB, "{\"type\":\"PONG\"}");
                    continue;
                }
                if (!m[1].contains("RECEIVER_STATUS")) continue;
                if (!m[1].contains(APP_MIDIA)) return null;
                String sid = json(m[1], "sessionId");
                if (sid == null) return null;
                castEnviar(os, "receiver-0", NS_RCV,
                        "{\"type\":\"STOP\",\"sessionId\":\"" + sid + "\",\"requestId\":4}");
                return null;
            }
            return "o Chromecast não respondeu";
        } finally { try { s.close(); } catch (Throwable ignore) {} }
    }

    // le o status da midia e aplica a acao; devolve a posicao atual em ms ou -1
    private static long chromecastMidia(Tv tv, String acao, long deltaMs) throws Exception {
        SSLSocket s = castSocket(tv.ip);
        try {
            OutputStream os = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            castEnviar(os, "receiver-0", NS_CON, "{\"type\":\"CONNECT\"}");
            castEnviar(os, "receiver-0", NS_RCV, "{\"type\":\"GET_STATUS\",\"requestId\":11}");
            long fim = System.currentTimeMillis() + 8000;
            String t = null;
            while (t == null && System.currentTimeMillis() < fim) {
                String[] m = castLer(in);
                if (NS_HB.equals(m[0])) {
                    castEnviar(os, "receiver-0", NS_HB, "{\"type\":\"PONG\"}");
                    continue;
                }
                if (!m[1].contains("RECEIVER_STATUS")) continue;
                // The app is not running, so there is no media to act on; pular and pausar report
                // this as no answer.
                if (!m[1].contains(APP_MIDIA)) return -1;
                t = json(m[1], "transportId");
            }
            if (t == null) return -1;
            castEnviar(os, t, NS_CON, "{\"type\":\"CONNECT\"}");
            castEnviar(os, t, NS_MEDIA, "{\"type\":\"GET_STATUS\",\"requestId\":12}");
            fim = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < fim) {
                String[] st = castLer(in);
                if (NS_HB.equals(st[0])) {
                    castEnviar(os, t, NS_HB, "{\"type\":\"PONG\"}");
                    continue;
                }
                if (!NS_MEDIA.equals(st[0]) || !st[1].contains("MEDIA_STATUS")) continue;
                // json only captures quoted string values, and mediaSessionId is numeric, so it
                // needs its own pattern.
                Matcher sid = Pattern.compile("\"mediaSessionId\"\\s*:\\s*(\\d+)").matcher(st[1]);
                Matcher pos = Pattern.compile("\"currentTime\"\\s*:\\s*([0-9.]+)").matcher(st[1]);
                if (!sid.find()) return -1;
                // A status without currentTime is taken as position 0.
                long agora = pos.find()
                        ? Math.round(Double.parseDouble(pos.group(1)) * 1000) : 0;
                String id = sid.group(1);
                if (acao.equals("pular")) {
                    long alvo = Math.max(0, agora + deltaMs);
                    castEnviar(os, t, NS_MEDIA, "{\"type\":\"SEEK\",\"mediaSessionId\":" + id
                            + ",\"currentTime\":" + (alvo / 1000.0) + ",\"requestId\":13}");
                    return agora;
                }
                if (acao.equals("pausar")) {
                    castEnviar(os, t, NS_MEDIA, "{\"type\":\"PAUSE\","
                            + "\"mediaSessionId\":" + id + ",\"requestId\":13}");
                    return agora;
                }
                if (acao.equals("continuar")) {
                    castEnviar(os, t, NS_MEDIA, "{\"type\":\"PLAY\","
                            + "\"mediaSessionId\":" + id + ",\"requestId\":13}");
                }
                // "posicao", and any other action not matched above, sends nothing and only
                // reports the position.
                return agora;
            }
            return -1;
        } finally { try { s.close(); } catch (Throwable ignore) {} }
    }

    /**
     * Launches APP_MIDIA and waits up to 15 s for a receiver status naming it, to learn its
     * transportId. It then connects and sends LOAD with autoplay, a start time in seconds and a
     * stream type. Finally it waits up to 20 s for playback or a failure. Reaching that second
     * deadline still returns null, since the load was sent.
     */
    private static String chromecast(Tv tv, String url, String titulo, long posMs) throws Exception {
        SSLSocket s = castSocket(tv.ip);
        try {
            OutputStream os = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());

            castEnviar(os, "receiver-0", NS_CON, "{\"type\":\"CONNECT\"}");
            castEnviar(os, "receiver-0", NS_RCV,
                    "{\"type\":\"LAUNCH\",\"appId\":\"" + APP_MIDIA + "\",\"requestId\":1}");

            String transport = null;
            long fim = System.currentTimeMillis() + 15000;
            while (transport == null && System.currentTimeMillis() < fim) {
                String[] m = castLer(in);
                if (NS_HB.equals(m[0])) { castEnviar(os, "receiver-0", NS_HB, "{\"type\":\"PONG\"}"); continue; }
                // Checked on every non-heartbeat frame, whatever its namespace.
                if (m[1].contains("LAUNCH_ERROR")) return "o Chromecast não abriu o player";
                if (m[1].contains("RECEIVER_STATUS") && m[1].contains(APP_MIDIA))
                    transport = json(m[1], "transportId");
            }
            if (transport == null) return "o Chromecast não respondeu";
            castEnviar(os, transport, NS_CON, "{\"type\":\"CONNECT\"}");

            // Computed on the URL after the paraHls rewrite, so a rewritten .m3u8 always loads as
            // LIVE.
            boolean vivo = aoVivo(url);
            castEnviar(os, transport, NS_MEDIA, "{\"type\":\"LOAD\",\"requestId\":2,"
                    + "\"autoplay\":true,\"currentTime\":" + (posMs / 1000.0) + ",\"media\":"
                    + "{\"contentId\":\"" + jsonTexto(url) + "\","
                    + "\"streamType\":\"" + (vivo ? "LIVE" : "BUFFERED") + "\","
                    + "\"contentType\":\"" + mime(url) + "\","
                    + "\"metadata\":{\"metadataType\":0,\"title\":\"" + jsonTexto(titulo) + "\"}}}");

            fim = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < fim) {
                String[] m = castLer(in);
                if (NS_HB.equals(m[0])) { castEnviar(os, transport, NS_HB, "{\"type\":\"PONG\"}"); continue; }
                if (!NS_MEDIA.equals(m[0])) continue;
                if (m[1].contains("LOAD_FAILED") || m[1].contains("INVALID_REQUEST"))
                    return "o Chromecast não conseguiu abrir este vídeo";
                if (m[1].contains("MEDIA_STATUS") && (m[1].contains("PLAYING") || m[1].contains("BUFFERING")))
                    return null;
            }
            return null;
        } finally { try { s.close(); } catch (Throwable ignore) {} }
    }

    /**
     * Each frame is a 4-byte big-endian length followed by a protobuf message. The source is
     * always "sender-0", so replies addressed to that id reach this socket. The bare bytes 8 and
     * 40 are the varint tags of fields 1 and 5, (1<<3)|0 and (5<<3)|0, each followed by value 0.
     */
    private static void castEnviar(OutputStream os, String destino, String ns, String json) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(8); b.write(0);                 // protocol_version = CASTV2_1_0
        pbTexto(b, 2, "sender-0");
        pbTexto(b, 3, destino);
        pbTexto(b, 4, ns);
        b.write(40); b.write(0);                // payload_type = STRING
        pbTexto(b, 6, json);
        byte[] msg = b.toByteArray();
        os.write(new byte[]{(byte) (msg.length >> 24), (byte) (msg.length >> 16),
                            (byte) (msg.length >> 8), (byte) msg.length});
        os.write(msg);
        os.flush();
    }

    /**
     * Writes a length-delimited field: the tag (campo<<3)|2, so field 4 gives 34, then the UTF-8
     * length as a varint of 7-bit groups, low group first. A length of 300 is written as 0xAC
     * 0x02.
     */
    private static void pbTexto(ByteArrayOutputStream b, int campo, String s) throws Exception {
        byte[] valor = s.getBytes("UTF-8");
        b.write((campo << 3) | 2);
        int n = valor.length;
        while (n > 0x7f) { b.write((n & 0x7f) | 0x80); n >>>= 7; }
        b.write(n);
        b.write(valor);
    }

    // devolve {namespace, dados}
    private static String[] castLer(DataInputStream in) throws Exception {
        int tam = in.readInt();
        if (tam < 0 || tam > (1 << 20)) throw new IOException("mensagem Cast inválida");
        byte[] b = new byte[tam];
        in.readFully(b);
        String ns = "", dados = "";
        int p = 0;
        while (p < tam) {
            int header = b[p++] & 0xff;
            int campo = header >> 3, tipo = header & 7;
            long v = 0; int sh = 0;
            while (true) {
                int by = b[p++] & 0xff;
                v |= (long) (by & 0x7f) << sh;
                sh += 7;
                if ((by & 0x80) == 0) break;
            }
            if (tipo == 2) {                 // length-delimited: string ou bytes
                int n = (int) v;
                String s = new String(b, p, n, "UTF-8");
                p += n;
                if (campo == 4) ns = s;
                if (campo == 6) dados = s;
            } else if (tipo != 0) {
                break;                       // tipo nao tratado: para a leitura
            }
        }
        return new String[]{ ns, dados };
    }

    /**
     * Uses a 3 s connect and 4 s read timeout. Error statuses throw from getInputStream, as
     * HttpURLConnection does for 4xx and 5xx, so callers treat them like network failures.
     */
    private static String get(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(3000); c.setReadTimeout(4000);
        try { return ler(c.getInputStream()); } finally { c.disconnect(); }
    }

    /**
     * Always sends a body, empty when body is null, in fixed-length mode, so bodiless Roku POSTs
     * carry Content-Length 0. Returns only the status code; the response body is never read.
     */
    private static int post(String u, String body, String ct, String soapAction) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(4000); c.setReadTimeout(8000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
        if (ct != null) c.setRequestProperty("Content-Type", ct);
        if (soapAction != null) c.setRequestProperty("SOAPACTION", soapAction);
        c.setFixedLengthStreamingMode(b.length);
        OutputStream os = c.getOutputStream();
        os.write(b); os.close();
        int r = c.getResponseCode();
        c.disconnect();
        return r;
    }

    private static String ler(InputStream s) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = s.read(chunk)) > 0 && b.size() < (1 << 20)) b.write(chunk, 0, n);
        s.close();
        return b.toString("UTF-8");
    }

    /**
     * Returns the trimmed text of the first element with that name, with an optional namespace
     * prefix and any attributes, matched case-insensitively and lazily. nome goes into the pattern
     * unquoted, so it must be a plain word.
     */
    private static String tag(String xml, String nome) {
        Matcher m = Pattern.compile(
                "<(?:\\w+:)?" + nome + "[^>]*>(.*?)</(?:\\w+:)?" + nome + ">",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String json(String obj, String chave) {
        // Only quoted string values match, and the value ends at the first quote character.
        Matcher m = Pattern.compile("\"" + chave + "\"\\s*:\\s*\"([^\"]*)\"").matcher(obj);
        return m.find() ? m.group(1) : null;
    }

    private static String enc(String s) throws Exception {
        // Form encoding, so spaces become '+'.
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String xml(String s) {
        // & is replaced first so the entities added afterwards are not escaped again: "a<b&c"
        // gives "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String jsonTexto(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String xmlTexto(String s) {
        // &amp; is decoded last so "&amp;lt;" becomes the text "&lt;", not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
