// Stand-in for the SSDP answers of the TVs on this machine: listens where the setting "tvrede.ssdp"
// (host:port) points and answers each M-SEARCH whose ST matches a device with that device's LOCATION.
package aparelhos;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class Ssdp implements Closeable {
    /** Um aparelho que responde à busca: o tipo (ST) e onde está a descrição (LOCATION). */
    public interface Anunciado { String st(); String location(); }

    private final DatagramSocket sock;

    public Ssdp(final Anunciado... aparelhos) throws Exception {
        sock = new DatagramSocket(endereco("tvrede.ssdp"));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!sock.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    String pedido = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    if (!pedido.startsWith("M-SEARCH")) continue;
                    String st = pedido.replaceAll("(?is).*\r\nST:\\s*([^\r\n]*).*", "$1").trim();
                    for (Anunciado a : aparelhos) {
                        if (!st.equals(a.st()) && !st.equals("ssdp:all")) continue;
                        byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                                + "ST: " + a.st() + "\r\nUSN: uuid:" + a.location().hashCode() + "::" + a.st() + "\r\n"
                                + "LOCATION: " + a.location() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        sock.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                    }
                } catch (Exception ignorado) {}
            }
        }, "ssdp");
        t.setDaemon(true);
        t.start();
    }

    /** O endereço host:porta de uma propriedade do sistema. */
    static InetSocketAddress endereco(String chave) {
        String s = System.getProperty(chave);
        int c = s.lastIndexOf(':');
        return new InetSocketAddress(s.substring(0, c), Integer.parseInt(s.substring(c + 1)));
    }

    @Override public void close() { sock.close(); }
}
