// Stand-in for a Chromecast on this machine: CASTV2 over TLS on 127.0.0.1:8009 (a 4-byte length, then a
// CastMessage protobuf with JSON text), answering connection, heartbeat, the receiver's GET_STATUS,
// LAUNCH and STOP for the Default Media Receiver, and its media LOAD, GET_STATUS, SEEK, PAUSE, PLAY, STOP.
package aparelhos;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class Chromecast implements Closeable {
    private static final String NS_CON = "urn:x-cast:com.google.cast.tp.connection";
    private static final String NS_HB = "urn:x-cast:com.google.cast.tp.heartbeat";
    private static final String NS_RCV = "urn:x-cast:com.google.cast.receiver";
    private static final String NS_MEDIA = "urn:x-cast:com.google.cast.media";
    private static final String APP_MIDIA = "CC1AD845";
    // Chave e certificado próprios deste aparelho de teste (o celular aceita qualquer certificado).
    private static final String CHAVE = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgW+iTQkdTlHnbrqA8"
            + "Gi1iJ3wsYyH9XimbZ9Uto9cSLPGhRANCAASgNahUjkQ83qDmFbglXpKQALsT4HoyLEToi/so3Z+Zsoc9VvrN+6R2oIER/Fr8cgbZIZgi/fOib3nOGK5cCmpg";
    private static final String CERTIFICADO = "MIIBgTCCASegAwIBAgIUFRmbcji+3C7J/lr24UkRzUpLM9UwCgYIKoZIzj0EAwIw"
            + "FTETMBEGA1UEAwwKQ2hyb21lY2FzdDAgFw0yNjEyMTgyMzEwNTJaGA8yMTI2MTEyNDIzMTA1MlowFTETMBEGA1UEAwwKQ2hyb21lY2FzdDBZMBMGByqGSM49AgEGCCqG"
            + "SM49AwEHA0IABKA1qFSORDzeoOYVuCVekpAAuxPgejIsROiL+yjdn5myhz1W+s37pHaggRH8WvxyBtkhmCL986Jvec4YrlwKamCjUzBRMB0GA1UdDgQWBBR5pYE2UKhQ"
            + "bSP7cAOZKevsHv034TAfBgNVHSMEGDAWgBR5pYE2UKhQbSP7cAOZKevsHv034TAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIE0YzzpacyIcgdxVi64v"
            + "lEiNCCAc+zCs2WftGH3QvwfCAiEAiRCd9mITASmFos9bzK3vzt0kcLXMw9mmGgMIm+1tDjQ=";

    public final Midia midia = new Midia();
    private volatile String sessao;     // sessão do Default Media Receiver aberto, ou null
    private int midiaId;
    private final SSLServerSocket servidor;

    public Chromecast() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        char[] senha = "aparelho".toCharArray();
        ks.setKeyEntry("cast", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CHAVE))),
                senha, new Certificate[]{CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICADO)))});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        servidor = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(8009, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!servidor.isClosed()) {
                try {
                    final Socket s = servidor.accept();
                    new Thread(() -> atender(s), "chromecast-conexao").start();
                } catch (Exception ignorado) {}
            }
        }, "chromecast");
        t.setDaemon(true);
        t.start();
    }

    private void atender(Socket s) {
        try (Socket fechar = s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream os = s.getOutputStream();
            while (true) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                String[] m = ler(b);   // origem, destino, namespace, dados
                JSONObject pedido = new JSONObject(m[3]);
                JSONObject r = responder(m[2], pedido);
                if (r == null) continue;
                if (pedido.has("requestId")) r.put("requestId", pedido.getInt("requestId"));
                enviar(os, m[1], m[0], m[2], r.toString());
            }
        } catch (Exception fim) {}
    }

    /**
     * Only requests get answers here: a real Cast receiver also pushes unsolicited RECEIVER_STATUS
     * and MEDIA_STATUS messages to connected senders when its state changes, which this stub never
     * does.
     */
    private synchronized JSONObject responder(String ns, JSONObject p) throws Exception {
        String tipo = p.optString("type");
        if (ns.equals(NS_HB)) return tipo.equals("PING") ? new JSONObject().put("type", "PONG") : null;
        if (ns.equals(NS_RCV)) {
            if (tipo.equals("LAUNCH")) {
                // Any appId other than the Default Media Receiver gets LAUNCH_ERROR NOT_FOUND
                // here, whereas a real device can launch other receiver apps.
                if (!APP_MIDIA.equals(p.optString("appId"))) return new JSONObject().put("type", "LAUNCH_ERROR").put("reason", "NOT_FOUND");
                if (sessao == null) sessao = "sessao-" + System.nanoTime();
            } else if (tipo.equals("STOP") && p.optString("sessionId").equals(sessao)) {
                sessao = null;
                midia.parar();
            } else if (!tipo.equals("GET_STATUS")) return null;
            JSONObject status = new JSONObject().put("volume", new JSONObject().put("level", 1.0).put("muted", false));
            if (sessao != null) status.put("applications", new JSONArray().put(new JSONObject().put("appId", APP_MIDIA)
                    .put("displayName", "Default Media Receiver").put("sessionId", sessao).put("transportId", sessao)));
            return new JSONObject().put("type", "RECEIVER_STATUS").put("status", status);
        }
        if (!ns.equals(NS_MEDIA) || sessao == null) return null;
        if (tipo.equals("LOAD")) {
            JSONObject media = p.getJSONObject("media");
            midia.carregar(media.getString("contentId"), media.optJSONObject("metadata") == null ? null
                    : media.getJSONObject("metadata").optString("title"), Math.round(p.optDouble("currentTime", 0) * 1000));
            if (p.optBoolean("autoplay", true)) midia.pausar(false);
            midiaId++;
        } else if (tipo.equals("SEEK")) midia.irPara(Math.round(p.getDouble("currentTime") * 1000));
        else if (tipo.equals("PAUSE")) midia.pausar(true);
        else if (tipo.equals("PLAY")) midia.pausar(false);
        else if (tipo.equals("STOP")) midia.parar();
        else if (!tipo.equals("GET_STATUS")) return null;
        JSONArray status = new JSONArray();
        // The media status carries only mediaSessionId, playerState, currentTime and contentId,
        // and after STOP the list is empty. A real receiver also reports fields such as duration
        // and supportedMediaCommands, and an IDLE state.
        if (midia.url() != null) status.put(new JSONObject().put("mediaSessionId", midiaId)
                .put("playerState", midia.tocando() ? "PLAYING" : "PAUSED").put("currentTime", midia.posicao() / 1000.0)
                .put("media", new JSONObject().put("contentId", midia.url())));
        return new JSONObject().put("type", "MEDIA_STATUS").put("status", status);
    }

    /** Lê os campos 2, 3, 4 e 6 (textos) de uma CastMessage; os de número são pulados. */
    private static String[] ler(byte[] b) {
        String[] campos = {"", "", "", ""};
        int p = 0;
        while (p < b.length) {
            int cabeca = b[p++] & 0xff;
            long v = 0;
            for (int sh = 0; ; sh += 7) {
                int by = b[p++] & 0xff;
                v |= (long) (by & 0x7f) << sh;
                if ((by & 0x80) == 0) break;
            }
            if ((cabeca & 7) != 2) continue;
            int campo = cabeca >> 3;
            String s = new String(b, p, (int) v, StandardCharsets.UTF_8);
            p += (int) v;
            if (campo >= 2 && campo <= 4) campos[campo - 2] = s;
            if (campo == 6) campos[3] = s;
        }
        return campos;
    }

    private static synchronized void enviar(OutputStream os, String origem, String destino, String ns, String json) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{8, 0});
        texto(b, 2, origem);
        texto(b, 3, destino);
        texto(b, 4, ns);
        b.write(new byte[]{40, 0});
        texto(b, 6, json);
        int n = b.size();
        os.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        b.writeTo(os);
        os.flush();
    }

    private static void texto(ByteArrayOutputStream b, int campo, String s) {
        byte[] v = s.getBytes(StandardCharsets.UTF_8);
        b.write((campo << 3) | 2);
        int n = v.length;
        for (; n > 0x7f; n >>>= 7) b.write((n & 0x7f) | 0x80);
        b.write(n);
        b.write(v, 0, v.length);
    }

    @Override public void close() throws java.io.IOException { servidor.close(); }
}
