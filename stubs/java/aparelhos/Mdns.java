// Stand-in for the mDNS answer of a Chromecast on this machine: listens where the setting "tvrede.mdns"
// (host:port) points and answers a PTR query for _googlecast._tcp.local, by unicast, with the PTR record
// and the TXT record that carries the device's name (fn=).
package aparelhos;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

public final class Mdns implements Closeable {
    private static final String SERVICO = "_googlecast._tcp.local";
    private final DatagramSocket sock;

    public Mdns(final String nome) throws Exception {
        sock = new DatagramSocket(Ssdp.endereco("tvrede.mdns"));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1500];
            while (!sock.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    byte[] m = p.getData();
                    if (p.getLength() < 12 || ((m[4] << 8) | (m[5] & 0xff)) < 1) continue;
                    StringBuilder pergunta = new StringBuilder();
                    int i = 12;
                    for (int n = m[i] & 0xff; n > 0 && i + n < p.getLength(); n = m[i] & 0xff) {
                        pergunta.append(pergunta.length() > 0 ? "." : "").append(new String(m, i + 1, n, StandardCharsets.UTF_8));
                        i += n + 1;
                    }
                    int tipo = ((m[i + 1] & 0xff) << 8) | (m[i + 2] & 0xff);
                    if (!SERVICO.equalsIgnoreCase(pergunta.toString()) || (tipo != 12 && tipo != 255)) continue;
                    byte[] r = resposta(m, i + 5, nome);
                    sock.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                } catch (Exception ignorado) {}
            }
        }, "mdns");
        t.setDaemon(true);
        t.start();
    }

    /** Cabeçalho com o id do pedido, a pergunta repetida, o PTR do serviço e o TXT da instância. */
    private static byte[] resposta(byte[] pedido, int fimPergunta, String nome) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(pedido, 0, 2);
        // One answer (PTR) and one additional record (TXT) only; a real Chromecast also sends SRV
        // and A records giving its port and address.
        b.write(new byte[]{(byte) 0x84, 0, 0, 1, 0, 1, 0, 0, 0, 1});
        b.write(pedido, 12, fimPergunta - 12);
        String instancia = "Chromecast-" + Integer.toHexString(nome.hashCode()) + "." + SERVICO;
        registro(b, SERVICO, 12, nomeDns(instancia));
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        // Only id, md and fn go into the TXT record; a real device lists further keys such as ve,
        // ca and st.
        for (String s : new String[]{"id=" + Integer.toHexString(nome.hashCode()), "md=Chromecast", "fn=" + nome}) {
            byte[] v = s.getBytes(StandardCharsets.UTF_8);
            txt.write(v.length); txt.write(v);
        }
        registro(b, instancia, 16, txt.toByteArray());
        return b.toByteArray();
    }

    private static void registro(ByteArrayOutputStream b, String dono, int tipo, byte[] dados) throws Exception {
        b.write(nomeDns(dono));
        b.write(new byte[]{0, (byte) tipo, 0, 1, 0, 0, 0, 120, (byte) (dados.length >> 8), (byte) dados.length});
        b.write(dados);
    }

    private static byte[] nomeDns(String nome) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String parte : nome.split("\\.")) {
            byte[] v = parte.getBytes(StandardCharsets.UTF_8);
            b.write(v.length); b.write(v);
        }
        b.write(0);
        return b.toByteArray();
    }

    @Override public void close() { sock.close(); }
}
