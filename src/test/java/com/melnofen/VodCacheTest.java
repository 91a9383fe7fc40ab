package com.melnofen;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** O filme do servidor no player passa pelo VodCache: o TvCast o ve e, se o servidor cair, segue por outra DNS. */
@RunWith(RobolectricTestRunner.class)
public class VodCacheTest {

    private HttpServer caido, reserva;

    @After
    public void parar() {
        if (caido != null) caido.stop(0);
        if (reserva != null) reserva.stop(0);
    }

    /** Servidor IPTV da conta ana/123 (mesmo url/port); o filme 7 sai inteiro ou so a metade. */
    private static HttpServer servidor(int porta, boolean metade, AtomicInteger pedidos) throws Exception {
        byte[] filme;
        try (InputStream in = VodCacheTest.class.getResourceAsStream("video.mp4")) { filme = in.readAllBytes(); }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        s.createContext("/player_api.php", t -> {
            byte[] b = ("{\"user_info\":{\"auth\":1,\"status\":\"Active\"},"
                    + "\"server_info\":{\"url\":\"iptv.test\",\"port\":\"80\"}}").getBytes(StandardCharsets.UTF_8);
            t.sendResponseHeaders(200, b.length);
            t.getResponseBody().write(b);
            t.close();
        });
        s.createContext("/movie/ana/123/7.mp4", t -> {
            pedidos.incrementAndGet();
            String r = t.getRequestHeaders().getFirst("Range");
            int de = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D*(\\d+)-.*", "$1"));
            if (de > 0) t.getResponseHeaders().add("Content-Range", "bytes " + de + "-" + (filme.length - 1) + "/" + filme.length);
            t.sendResponseHeaders(de > 0 ? 206 : 200, filme.length - de);
            OutputStream out = t.getResponseBody();
            out.write(filme, de, metade ? filme.length / 2 - de : filme.length - de);
            out.flush();
            t.close();
        });
        s.start();
        return s;
    }

    private static HoneyPlayer tocar(String url) throws Exception {
        HoneyPlayer p = Robolectric.buildActivity(HoneyPlayer.class, new Intent().putExtra("VIDEO_URL", url)).setup().get();
        Tocador.esperar(p);
        return p;
    }

    @Test
    public void servidorQueCaiNoMeioSeguePelaReservaELembraATroca() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putString("username", "ana")
                .putString("password", "123").putString("serverUrl", "iptv.test").putString("serverPort", "80").commit();
        AtomicInteger noCaido = new AtomicInteger(), naReserva = new AtomicInteger();
        caido = servidor(0, true, noCaido);
        reserva = servidor(8080, false, naReserva);   // a rota do app (res/raw/priv8_dns.json)
        String base = "http://iptv.test:" + caido.getAddress().getPort();
        TgAoVivo.install(app);
        Field r = VodProxy.class.getDeclaredField("reserva");   // a reserva de um teste anterior
        r.setAccessible(true);
        r.set(null, null);

        HoneyPlayer p = tocar(base + "/movie/ana/123/7.mp4");
        assertEquals(16000, p.mVideoView.getDuration());
        Field visto = TvCast.class.getDeclaredField("ultimaUrl");
        visto.setAccessible(true);
        assertEquals(base + "/movie/ana/123/7.mp4", visto.get(null));
        SharedPreferences painel = app.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE);
        assertEquals(base, painel.getString("vod_troca_de", ""));
        assertEquals("http://iptv.test:8080", painel.getString("vod_troca_para", ""));
        assertEquals(1, noCaido.get());
        p.finish();

        tocar(base + "/movie/ana/123/7.mp4");
        assertEquals("a troca lembrada vai direto a reserva", 1, noCaido.get());
        assertEquals(2, naReserva.get());
    }
}
