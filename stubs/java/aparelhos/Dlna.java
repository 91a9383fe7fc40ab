// Stand-in for a DLNA media renderer on this machine: its device description (with the AVTransport
// service's controlURL) and the AVTransport SOAP actions Stop, SetAVTransportURI, Play, Pause, Seek and
// GetPositionInfo, over HTTP on 127.0.0.1.
package aparelhos;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Dlna implements Closeable, Ssdp.Anunciado {
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    public final Midia midia = new Midia();
    private final HttpServer http;

    public Dlna(String nome) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String descricao = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + st() + "</deviceType><friendlyName>" + xml(nome) + "</friendlyName>"
                + "<serviceList><service><serviceType>" + AVT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>/AVTransport/control</controlURL><SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                + "</service></serviceList></device></root>";
        http.createContext("/descricao.xml", t -> Roku.responder(t, 200, descricao));
        http.createContext("/AVTransport/control", t -> {
            String acao = String.valueOf(t.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
            acao = acao.substring(acao.indexOf('#') + 1);
            String corpo = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String saida = "";
            int codigo = 200;
            if (acao.equals("Stop")) midia.parar();
            else if (acao.equals("SetAVTransportURI")) {
                String didl = texto(tag(corpo, "CurrentURIMetaData"));
                midia.carregar(texto(tag(corpo, "CurrentURI")), didl == null ? null : texto(tag(didl, "title")), 0);
            } else if (acao.equals("Play") && midia.url() != null) midia.pausar(false);
            else if (acao.equals("Pause") && midia.url() != null) midia.pausar(true);
            else if (acao.equals("Seek") && midia.url() != null) midia.irPara(ms(tag(corpo, "Target")));
            else if (acao.equals("GetPositionInfo")) {
                // Only Track, TrackURI and RelTime are returned; the AVTransport standard also
                // returns TrackDuration, TrackMetaData, AbsTime, RelCount and AbsCount.
                saida = "<Track>1</Track><TrackURI>" + xml(String.valueOf(midia.url())) + "</TrackURI>"
                        + "<RelTime>" + hms(midia.url() == null ? 0 : midia.posicao()) + "</RelTime>";
            } else codigo = 500; // ação desconhecida, ou sem vídeo para tocar (UPnP 701)
            // Failures come back as HTTP 500 with an ordinary Response body, where UPnP puts the
            // error in a SOAP Fault carrying a UPnPError code.
            Roku.responder(t, codigo, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<s:Body><u:" + acao + "Response xmlns:u=\"" + AVT + "\">" + saida + "</u:" + acao + "Response>"
                    + "</s:Body></s:Envelope>");
        });
        http.start();
    }

    private static String tag(String xml, String nome) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + nome + "[^>]*>(.*?)</(?:\\w+:)?" + nome + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String texto(String s) {
        return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static long ms(String hms) {
        String[] p = hms.trim().split(":");
        return Math.round((Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Double.parseDouble(p[2])) * 1000);
    }

    private static String hms(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    @Override public String st() { return "urn:schemas-upnp-org:device:MediaRenderer:1"; }
    @Override public String location() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/descricao.xml"; }

    @Override public void close() { http.stop(0); }
}
