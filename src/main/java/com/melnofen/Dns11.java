package com.melnofen;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Cliente DNS sobre UDP (1.1.1.1 + 1.0.0.1).
 *
 * Manda uma consulta tipo A e lê os IPv4 da resposta.
 * Em caso de erro devolve null e quem chama cai para o resolvedor normal.
 */
public final class Dns11 {

    // IPs literais do DNS. Não precisam de DNS pra alcançar.
    // A propriedade do sistema "dns11.servidores" ("ip:porta,ip:porta") troca os endereços de fábrica.
    private static final String SERVIDORES = "1.1.1.1:53,1.0.0.1:53";
    /**
     * Both servers get the query at once and share this one deadline, so a lookup waits at most
     * 1.2 s in total, not 1.2 s per server.
     */
    private static final int TIMEOUT_MS = 1200; // um único tempo pros dois servidores, em paralelo
    /**
     * 5 min = 300000 ms; answers are kept this long no matter what TTL the record carries.
     */
    private static final long CACHE_MS = 5 * 60 * 1000L;
    // Consultas seguidas sem resposta nenhuma antes de pausar o DNS próprio.
    private static final int FALHAS_PARA_PAUSAR = 2;
    /**
     * After FALHAS_PARA_PAUSAR lookups in a row with no reply at all, own queries stop for 5 min
     * and callers use the system resolver.
     */
    private static final long PAUSA_MS = 5 * 60 * 1000L;
    private static volatile int falhasSeguidas = 0;
    /**
     * Time in ms; while the clock is below it, via11 returns null without sending anything.
     */
    private static volatile long pausadoAte = 0L; // 0 = ativo

    // Context do app (guardado pelo install); sem ele não se olha a rede.
    private static volatile Object ctx;

    // Por quanto tempo o estado da rede lido vale antes de ler de novo.
    private static final long TTL_REDE_MS = 10 * 1000L;
    /**
     * Starts at 0 so the first call always reads the network state.
     */
    private static volatile long redeVistaEm = 0L;
    private static volatile boolean redeFora = false;

    // Pool para a resolução em paralelo pelo resolvedor do sistema.
    private static final ExecutorService SISTEMA =
            Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "priv8-dns");
                    t.setDaemon(true); // nunca segura o processo do app
                    return t;
                }
            });

    private Dns11() {}

    /** Guarda o Context e põe a fábrica SSL que resolve pelo 1.1.1.1, se ainda não estiver posta. */
    public static void install(Object context) {
        // Stored before the factory swap, so redeDoUsuario can see the network even if the swap
        // throws.
        ctx = context;
        try {
            SSLSocketFactory atual = HttpsURLConnection.getDefaultSSLSocketFactory();
            // Keeps repeated install calls from wrapping a Sock11 inside another Sock11.
            if (!(atual instanceof Sock11)) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new Sock11(atual));
            }
        } catch (Throwable ignored) { /* nada a fazer */ }
    }

    // Se o host trocar de IP, a gente pega o IP velho ate expirar o cache.
    private static final HashMap<String, Object[]> cache =
            new HashMap<String, Object[]>(); // host -> {expira, InetAddress[]}
    private static final Random rnd = new Random();

    /** Todos os IPv4 do host pelo 1.1.1.1; sem resposta, usa o resolvedor do sistema. */
    public static InetAddress[] todos(String host) throws UnknownHostException {
        // IP literals, localhost and networks with VPN or private DNS always go straight to the
        // system resolver.
        if (host == null || ehIp(host) || "localhost".equalsIgnoreCase(host)
                || redeDoUsuario()) {
            return InetAddress.getAllByName(host);
        }
        // Sem cache do host: o resolvedor do sistema corre em paralelo como reserva.
        Future<InetAddress[]> jvm = null;
        // With a valid cache entry via11 answers without the network, so no backup lookup is
        // started.
        if (!emCache(host)) {
            jvm = SISTEMA.submit(new Callable<InetAddress[]>() {
                public InetAddress[] call() throws Exception {
                    return InetAddress.getAllByName(host);
                }
            });
        }
        // The system lookup is already running here; if via11 gives null, its result is used
        // without starting over.
        InetAddress[] ips = via11(host);
        if (ips != null) return ips;
        // Reached when the cache entry expired after emCache and the query then gave nothing.
        if (jvm == null) return InetAddress.getAllByName(host);
        try {
            return jvm.get();
        } catch (ExecutionException e) {
            // A system "host not found" goes up as is; any other failure gets one more direct try.
            if (e.getCause() instanceof UnknownHostException) throw (UnknownHostException) e.getCause();
            return InetAddress.getAllByName(host);
        } catch (InterruptedException e) {
            return InetAddress.getAllByName(host);
        }
    }

    // true se o host ainda tem resposta válida no cache.
    private static boolean emCache(String host) {
        synchronized (cache) {
            // Keys are lower-cased as in via11, so case variants of a host share one entry.
            Object[] registro = cache.get(host.toLowerCase());
            return registro != null && (Long) registro[0] > System.currentTimeMillis();
        }
    }

    // true quando a rede ativa é VPN ou usa DNS privado: aí o DNS é do usuário e não se consulta o 1.1.1.1.
    static boolean redeDoUsuario() {
        Object c = ctx;
        if (!(c instanceof Context)) return false;
        long agora = System.currentTimeMillis();
        // Within 10 s the last reading is reused, sparing a ConnectivityManager call per lookup.
        if (agora - redeVistaEm < TTL_REDE_MS) return redeFora;
        boolean vpn = false;
        boolean fora;
        try {
            ConnectivityManager cm =
                (ConnectivityManager) ((Context) c).getSystemService(Context.CONNECTIVITY_SERVICE);
            // API 23+ checks the active network; older versions only ask whether any VPN network
            // is connected.
            if (Build.VERSION.SDK_INT >= 23) {
                Network net = cm.getActiveNetwork();
                NetworkCapabilities nc = (net == null) ? null : cm.getNetworkCapabilities(net);
                vpn = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                fora = vpn;
                // Private DNS can only be read from API 28 on.
                if (!vpn && Build.VERSION.SDK_INT >= 28 && net != null) {
                    // Android 9+: "DNS privado" ativo também conta como DNS do usuário.
                    LinkProperties lp = cm.getLinkProperties(net);
                    fora = (lp != null && lp.isPrivateDnsActive());
                }
            } else {
                NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                vpn = (ni != null && ni.isConnected());
                fora = vpn;
            }
        } catch (Throwable t) {
            fora = vpn;
        }
        // The result is cached even after an error, so a failing read is retried only after 10 s.
        redeFora = fora;
        redeVistaEm = agora;
        return fora;
    }

    // Primeiro IPv4 do host pelo 1.1.1.1, ou null.
    public static String resolve(String host) {
        if (host == null || ehIp(host) || redeDoUsuario()) return null;
        InetAddress[] ips = via11(host);
        // via11 never returns an empty array, so index 0 exists when ips is not null.
        return (ips != null) ? ips[0].getHostAddress() : null;
    }

    /**
     * Consulta 1.1.1.1 + 1.0.0.1 (com cache). Devolve todos os IPv4 já convertidos,
     * ou null se não houve IP. Consultas seguidas sem resposta pausam o DNS próprio.
     */
    private static InetAddress[] via11(String host) {
        String chave = host.toLowerCase();
        long agora = System.currentTimeMillis();
        synchronized (cache) {
            Object[] e = cache.get(chave);
            // A cache hit is served even during a pause and leaves the failure count as is.
            if (e != null && (Long) e[0] > agora) return (InetAddress[]) e[1];
        }
        // Em pausa: quem chama usa o DNS comum do aparelho.
        if (agora < pausadoAte) return null;
        List<byte[]> consulta = consultar(host);
        boolean perguntou = (consulta != null);
        // null means no reply (timeout or socket error); an empty list means a server replied with
        // no A record or with an error code.
        if (consulta == null || consulta.isEmpty()) {
            if (perguntou) falhasSeguidas = 0; // o servidor respondeu, só não tinha IP
            else if (++falhasSeguidas >= FALHAS_PARA_PAUSAR) {
                pausadoAte = System.currentTimeMillis() + PAUSA_MS;
                falhasSeguidas = 0;
            }
            return null;
        }
        try {
            int n = consulta.size();
            InetAddress[] lista = new InetAddress[n];
            for (int i = 0; i < n; i++) {
                // The host name is attached to each address, so no reverse lookup is needed to
                // print it.
                lista[i] = InetAddress.getByAddress(host, consulta.get(i));
            }
            synchronized (cache) { cache.put(chave, new Object[]{agora + CACHE_MS, lista}); }
            falhasSeguidas = 0; // um acerto e DNS vivo, zera a contagem
            return lista;
        } catch (Exception ignorar) {
            falhasSeguidas = 0;
            return null;
        }
    }

    // Pergunta aos dois servidores ao mesmo tempo e devolve os IPs da primeira resposta
    // com o mesmo id, ou null (timeout/erro).
    private static List<byte[]> consultar(String host) {
        // 16-bit id, 0 to 65535, written as the first two header bytes.
        int id = rnd.nextInt(0x10000);
        byte[] pergunta = buildQuery(host, id);
        DatagramSocket socket = null;
        try {
            // One socket sends to both servers, so the first matching reply from either one wins.
            socket = new DatagramSocket();
            for (String servidor : System.getProperty("dns11.servidores", SERVIDORES).split(",")) {
                int c = servidor.lastIndexOf(':');
                InetAddress alvo = InetAddress.getByName(servidor.substring(0, c).trim());
                socket.send(new DatagramPacket(pergunta, pergunta.length, alvo,
                        Integer.parseInt(servidor.substring(c + 1).trim())));
            }
            // Each pass shrinks the socket timeout to what is left, so stray packets cannot
            // stretch the wait; a stray packet at 400 ms leaves 800 ms.
            long limite = System.currentTimeMillis() + TIMEOUT_MS;
            byte[] buf = new byte[1500];
            while (true) {
                long restante = limite - System.currentTimeMillis();
                if (restante <= 0) return null;
                socket.setSoTimeout((int) restante);
                DatagramPacket resp = new DatagramPacket(buf, buf.length);
                socket.receive(resp);
                // Packets shorter than the 12-byte header, or with another id, are dropped and the
                // loop keeps waiting.
                if (resp.getLength() < 12) continue;
                int idResp = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
                if (idResp != id) continue;
                // The first matching reply is parsed even if it has no IPv4; the other server is
                // then not awaited.
                return parseIps(buf, resp.getLength());
            }
        } catch (Exception e) {
            // A receive timeout also lands here as null.
            return null;
        } finally {
            if (socket != null) socket.close();
        }
    }

    /** true se já é IP literal (tem ':' de IPv6 ou só dígitos/pontos) — esse nós não resolvemos. */
    private static boolean ehIp(String host) {
        // Only digits and dots counts as an IP, so "123" is treated as one; any letter makes it a
        // name.
        return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
    }

    /**
     * Resolve o host pelo 1.1.1.1 e abre a mesma URL trocando o host pelo IP.
     * Se não houver IP, cai no HttpURLConnection padrão.
     */
    public static HttpURLConnection open(String urlStr) throws Exception {
        return abrir(new URL(urlStr));
    }

    public static HttpURLConnection abrir(URL url) throws IOException {
        TvCast.visto(url.toString());
        String host = url.getHost();
        String ip = resolve(host);
        if (ip == null) return (HttpURLConnection) url.openConnection();

        int port = url.getPort();
        // Port -1 means the default and is left out of both the URL and the Host header; port 8080
        // gives Host "host:8080".
        String portaTxt = (port != -1) ? ":" + port : "";
        // URL direta pelo IP (path/query intactos), host original no Host
        URL alvo = new URL(
                url.getProtocol() + "://" + ip + portaTxt + url.getFile());
        if ("https".equals(url.getProtocol())) {
            final HttpsURLConnection c = (HttpsURLConnection) alvo.openConnection();
            c.setRequestProperty("Host", host + portaTxt);
            // The connection goes to an IP, so SNI must carry the host name for the server to pick
            // its certificate.
            c.setSSLSocketFactory(new Sni(c.getSSLSocketFactory(), host));
            final HostnameVerifier dv = HttpsURLConnection.getDefaultHostnameVerifier();
            c.setHostnameVerifier(new HostnameVerifier() { // confere o CERT pelo nome, não pelo IP
                public boolean verify(String h, SSLSession s) { return dv.verify(host, s); }
            });
            return c;
        }
        HttpURLConnection c = (HttpURLConnection) alvo.openConnection();
        c.setRequestProperty("Host", host + portaTxt);
        return c;
    }

    /** DNS-over-UDP: pergunta tipo A (IPv4), classe IN. */
    private static byte[] buildQuery(String host, int id) {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        q.write(id >> 8); q.write(id & 0xFF);               // transaction id
        q.write(0x01); q.write(0x00);                       // flags: recursion desired
        q.write(0x00); q.write(0x01);                       // qdcount = 1
        q.write(0x00); q.write(0x00);                       // ancount = 0
        q.write(0x00); q.write(0x00);                       // nscount = 0
        q.write(0x00); q.write(0x00);                       // arcount = 0
        // Each label is written as its length byte and then its bytes: "a.bc" becomes 1 'a' 2 'b'
        // 'c' and the closing 0.
        for (String label : host.split("\\.")) {
            byte[] b = label.getBytes();
            q.write(b.length);
            q.write(b, 0, b.length);
        }
        q.write(0x00);                                      // fim do nome
        q.write(0x00); q.write(0x01);                       // qtype = A
        q.write(0x00); q.write(0x01);                       // qclass = IN
        return q.toByteArray();
    }

    /** Varre as respostas e devolve todos os IPv4 (em ordem); lista vazia se nenhum ou se houve erro. */
    private static List<byte[]> parseIps(byte[] m, int len) {
        List<byte[]> ips = new ArrayList<byte[]>();
        // The response code is the low 4 bits of header byte 3.
        int rcode = m[3] & 0x0F;
        if (rcode != 0) return ips;                         // NXDOMAIN ou erro
        int ancount = ((m[6] & 0xFF) << 8) | (m[7] & 0xFF);
        int qdcount = ((m[4] & 0xFF) << 8) | (m[5] & 0xFF);
        // Questions start after the 12-byte header; each is a name plus 4 bytes of type and class.
        int p = 12;
        for (int i = 0; i < qdcount && p < len; i++) {
            p = pularNome(m, p, len) + 4;                   // qtype + qclass
        }
        for (int i = 0; i < ancount && p < len; i++) {
            p = pularNome(m, p, len);
            // After its name each answer has 10 fixed bytes: type, class, TTL and data length.
            if (p + 10 > len) break;
            int tipo = ((m[p] & 0xFF) << 8) | (m[p + 1] & 0xFF);
            int classe = ((m[p + 2] & 0xFF) << 8) | (m[p + 3] & 0xFF);
            int rdlen = ((m[p + 8] & 0xFF) << 8) | (m[p + 9] & 0xFF);
            p += 10;
            // Only IN A records with 4 data bytes are kept; CNAMEs and other records are skipped
            // over by rdlen.
            if ((tipo == 1) && (classe == 1) && (rdlen == 4) && (p + 4 <= len)) {
                ips.add(new byte[] {m[p], m[p + 1], m[p + 2], m[p + 3]});
            }
            p += rdlen;
        }
        return ips;
    }

    /** Avança um nome DNS (labels ou ponteiro de compressão). */
    private static int pularNome(byte[] m, int p, int len) {
        while (p < len) {
            int b = m[p] & 0xFF;
            if (b == 0) return p + 1;                       // fim do nome
            // A compression pointer is 2 bytes and ends the name; it is not followed.
            if ((b & 0xC0) == 0xC0) return p + 2;           // ponteiro de compressão
            p += b + 1;
        }
        // Running past len returns a position at or beyond len, which ends the callers' loops.
        return p;
    }

    // Fábrica SSL padrão: resolve o host pelo 1.1.1.1 e conecta pelo IP.
    static final class Sock11 extends SSLSocketFactory {
        private final SSLSocketFactory d;
        Sock11(SSLSocketFactory d) { this.d = d; }

        // IP pelo 1.1.1.1, ou null para usar a resolução padrão.
        private InetAddress resolveAddr(String host) {
            try {
                String ip = resolve(host);
                return (ip != null) ? InetAddress.getByName(ip) : null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override public String[] getDefaultCipherSuites(){return d.getDefaultCipherSuites();}
        @Override public String[] getSupportedCipherSuites(){return d.getSupportedCipherSuites();}

        /**
         * A layered socket is already connected, so nothing is resolved.
         */
        @Override public Socket createSocket(Socket s,String host,int port,boolean auto)throws IOException{
            return d.createSocket(s,host,port,auto);
        }
        @Override public Socket createSocket()throws IOException{
            return d.createSocket();
        }
        // Connected to the IP, then layered with the host name so the handshake sends it (SNI).
        @Override public Socket createSocket(String host,int port)throws IOException{
            InetAddress a = resolveAddr(host);
            return (a != null) ? d.createSocket(new Socket(a,port),host,port,true) : d.createSocket(host,port);
        }
        @Override public Socket createSocket(String host,int port,InetAddress lh,int lp)throws IOException{
            InetAddress a = resolveAddr(host);
            return (a != null) ? d.createSocket(new Socket(a,port,lh,lp),host,port,true) : d.createSocket(host,port,lh,lp);
        }
        /**
         * An address is already given, so nothing is resolved.
         */
        @Override public Socket createSocket(InetAddress a,int port)throws IOException{return d.createSocket(a,port);}
        @Override public Socket createSocket(InetAddress a,int port,InetAddress lh,int lp)throws IOException{return d.createSocket(a,port,lh,lp);}
    }

    // TLS: conecta por IP, mas manda o SNI com o nome original (host).
    static final class Sni extends SSLSocketFactory {
        private final SSLSocketFactory d;
        private final String host;
        Sni(SSLSocketFactory d, String host) { this.d = d; this.host = host; }

        @Override public String[] getDefaultCipherSuites() { return d.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return d.getSupportedCipherSuites(); }

        /**
         * The socket below is connected to the IP; the original host replaces h so the handshake
         * names the host.
         */
        @Override public Socket createSocket(Socket s, String h, int port, boolean autoClose) throws IOException {
            return d.createSocket(s, host, port, autoClose); // nome original no lugar do IP
        }
        /**
         * Unconnected sockets are connected to the IP later, so SNI must be set here, before the
         * handshake.
         */
        @Override public Socket createSocket() throws IOException {
            Socket s = d.createSocket();
            try { // SNI pelo nome; a validação do CERT é feita pelo verifier
                SSLParameters p = ((SSLSocket) s).getSSLParameters();
                p.setServerNames(Collections.singletonList(new SNIHostName(host)));
                ((SSLSocket) s).setSSLParameters(p);
            } catch (Throwable ignorado) { /* sem SNI, segue */ }
            return s;
        }
        /**
         * A host name is given, so no override is needed.
         */
        @Override public Socket createSocket(String h, int port) throws IOException { return d.createSocket(h, port); }
        @Override public Socket createSocket(String h, int port, InetAddress lh, int lp) throws IOException {
            return d.createSocket(h, port, lh, lp);
        }
        @Override public Socket createSocket(InetAddress a, int port) throws IOException { return d.createSocket(a, port); }
        @Override public Socket createSocket(InetAddress a, int port, InetAddress lh, int lp) throws IOException {
            return d.createSocket(a, port, lh, lp);
        }
    }
}
