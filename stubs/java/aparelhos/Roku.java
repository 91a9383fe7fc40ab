// Stand-in for a Roku TV on this machine: ECP over HTTP on 127.0.0.1:8060 (device-info, active-app,
// launch and input) with the receiver channel "dev" sideloaded; while a video is loaded it reports its
// position every second to the callback URL it was given (volta).
package aparelhos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Roku implements Closeable, Ssdp.Anunciado {
    public final Midia midia = new Midia();
    private final HttpServer http;
    private volatile boolean canalAberto;
    private volatile String volta;
    private final Thread relato;

    public Roku(final String nome) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8060), 0);
        http.createContext("/", t -> {
            String caminho = t.getRequestURI().getPath();
            Map<String, String> q = parametros(t.getRequestURI().getRawQuery());
            String corpo = "";
            int codigo = 200;
            if (caminho.equals("/query/device-info")) {
                // Only the device name and model are returned, where real ECP device-info has many
                // more fields.
                corpo = "<device-info><user-device-name>" + nome + "</user-device-name>"
                        + "<model-name>Roku Express</model-name></device-info>";
            } else if (caminho.equals("/query/active-app")) {
                corpo = canalAberto ? "<active-app><app id=\"dev\" type=\"appl\" version=\"1.0.0\">receptor</app></active-app>"
                        : "<active-app><app>Roku</app></active-app>";
            } else if (caminho.equals("/launch/dev") && t.getRequestMethod().equals("POST")) {
                canalAberto = true;
                receber(q);
            } else if (caminho.equals("/input") && t.getRequestMethod().equals("POST")) {
                // Commands sent to /input before the channel is launched are dropped here but
                // still answered with 200.
                if (canalAberto) receber(q);
            } else {
                codigo = 404;
            }
            responder(t, codigo, corpo);
        });
        http.start();
        relato = new Thread(() -> {
            while (true) {
                try { Thread.sleep(1000); relatar(); } catch (InterruptedException e) { return; }
            }
        }, "roku-volta");
        relato.setDaemon(true);
        relato.start();
    }

    /** O que o canal receptor faz com os parâmetros de launch e input. */
    private void receber(Map<String, String> q) {
        String acao = q.get("acao");
        if (q.containsKey("url")) {
            volta = q.get("volta");
            String inicio = q.get("inicio");
            midia.carregar(q.get("url"), q.get("titulo"), inicio == null ? 0 : Long.parseLong(inicio));
            midia.pausar(false);
        } else if ("parar".equals(acao)) midia.parar();
        else if ("pular".equals(acao)) midia.irPara(midia.posicao() + Long.parseLong(q.get("ms")));
        else if ("pausar".equals(acao)) midia.pausar(true);
        else if ("continuar".equals(acao)) midia.pausar(false);
        relatar();
    }

    /** GET volta?pos=MS&st=playing|pause, como o canal avisa o celular. */
    private void relatar() {
        String v = volta;
        if (v == null || midia.url() == null) return;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(v + "?pos=" + midia.posicao()
                    + "&st=" + (midia.tocando() ? "playing" : "pause")).openConnection();
            c.setConnectTimeout(2000); c.setReadTimeout(2000);
            c.getResponseCode();
            c.disconnect();
        } catch (Exception ignorado) {}
    }

    static Map<String, String> parametros(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String par : query.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) m.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void responder(HttpExchange t, int codigo, String corpo) throws java.io.IOException {
        byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        t.sendResponseHeaders(codigo, b.length == 0 ? -1 : b.length);
        if (b.length > 0) t.getResponseBody().write(b);
        t.close();
    }

    @Override public String st() { return "roku:ecp"; }
    @Override public String location() { return "http://127.0.0.1:8060/"; }

    @Override public void close() { http.stop(0); relato.interrupt(); }
}
