// Stand-in for the app's panel server on this machine: /d/<package>.txt, the route list sealed with the
// panel key as PainelDns opens it (8-byte nonce, SHA-256 keystream, base64), and /config.json, the
// panel config (letreiro, atualizacao, telegram, dns with inicio_id) as Panel reads it.
package servidores;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Painel implements Closeable {
    public final String base;
    private final HttpServer http;
    private final String chave;
    private final Map<String, String> arquivos = new ConcurrentHashMap<>();
    private volatile String config = "{}";

    /** chave: a do painel, em hexadecimal, como a configuração do app a dá. Porta 0 = uma livre; o nome só entra no base. */
    public Painel(String nome, int porta, String chave) throws Exception {
        this.chave = chave;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        base = "http://" + nome + ":" + http.getAddress().getPort();
        http.createContext("/", t -> {
            String caminho = t.getRequestURI().getPath();
            String corpo = caminho.equals("/config.json") ? config
                    : caminho.startsWith("/d/") ? arquivos.get(caminho.substring(3)) : null;
            byte[] b = corpo == null ? new byte[0] : corpo.getBytes(StandardCharsets.UTF_8);
            t.sendResponseHeaders(corpo == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            try (OutputStream o = t.getResponseBody()) { o.write(b); }
        });
        http.start();
    }

    public Painel(String chave) throws Exception { this("127.0.0.1", 0, chave); }

    /** A lista de rotas do pacote; modo "somar" ou "substituir". */
    public Painel lista(String pacote, boolean ativo, String modo, String... dns) throws Exception {
        JSONArray a = new JSONArray();
        for (String d : dns) a.put(new JSONObject().put("d", d));
        String claro = new JSONObject().put("app", pacote).put("ativo", ativo).put("modo", modo).put("dns", a).toString();
        arquivos.put(pacote + ".txt", selar(claro.getBytes(StandardCharsets.UTF_8)));
        return this;
    }

    public Painel config(JSONObject j) {
        config = j.toString();
        return this;
    }

    private String selar(byte[] claro) throws Exception {
        byte[] k = new byte[chave.length() / 2];
        for (int i = 0; i < k.length; i++) k[i] = (byte) Integer.parseInt(chave.substring(2 * i, 2 * i + 2), 16);
        byte[] segredo = MessageDigest.getInstance("SHA-256").digest(k);
        byte[] saida = new byte[8 + claro.length];
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        System.arraycopy(nonce, 0, saida, 0, 8);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (int bloco = 0; bloco * 32 < claro.length; bloco++) {
            sha.reset();
            sha.update(segredo);
            sha.update(nonce);
            sha.update(new byte[]{(byte) (bloco >>> 24), (byte) (bloco >>> 16), (byte) (bloco >>> 8), (byte) bloco});
            byte[] fluxo = sha.digest();
            for (int i = 0; i < 32 && bloco * 32 + i < claro.length; i++)
                saida[8 + bloco * 32 + i] = (byte) (claro[bloco * 32 + i] ^ fluxo[i]);
        }
        return Base64.getEncoder().encodeToString(saida);
    }

    @Override public void close() {
        http.stop(0);
    }
}
