// Stand-in for a public DNS resolver on this machine (UDP on 127.0.0.1): answers A/IN queries for the
// names it is given, NXDOMAIN for the rest.
package servidores;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Dns implements Closeable {
    public final int porta;
    private final DatagramSocket sock;
    private final Map<String, byte[]> nomes = new ConcurrentHashMap<>();

    public Dns() throws Exception {
        sock = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        porta = sock.getLocalPort();
        Thread t = new Thread(this::atender, "dns");
        t.setDaemon(true);
        t.start();
    }

    public Dns nome(String host, String ipv4) throws Exception {
        nomes.put(host.toLowerCase(), InetAddress.getByName(ipv4).getAddress());
        return this;
    }

    private void atender() {
        byte[] buf = new byte[512];
        while (!sock.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                // o nome da pergunta: rótulos a partir do byte 12
                StringBuilder nome = new StringBuilder();
                int i = 12;
                while (buf[i] != 0) {
                    if (nome.length() > 0) nome.append('.');
                    nome.append(new String(buf, i + 1, buf[i], "US-ASCII"));
                    i += buf[i] + 1;
                }
                int fimPergunta = i + 5;
                int tipo = ((buf[i + 1] & 0xFF) << 8) | (buf[i + 2] & 0xFF);
                byte[] ip = nomes.get(nome.toString().toLowerCase());
                // Only type 1 queries for a listed name get an answer record, where a real
                // resolver also answers other types; here a listed name asked for any other type
                // gets no record and no error, and the question class is never read.
                boolean tem = ip != null && tipo == 1;
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(buf, 0, 2);                                   // mesmo id
                r.write(0x81); r.write(ip == null ? 0x83 : 0x80);     // resposta; NXDOMAIN sem o nome
                r.write(0); r.write(1); r.write(0); r.write(tem ? 1 : 0); r.write(new byte[4], 0, 4);
                r.write(buf, 12, fimPergunta - 12);                   // a pergunta de volta
                if (tem) {
                    r.write(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}, 0, 12);
                    r.write(ip, 0, 4);
                }
                byte[] b = r.toByteArray();
                sock.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (sock.isClosed()) return;
            }
        }
    }

    @Override public void close() {
        sock.close();
    }
}
