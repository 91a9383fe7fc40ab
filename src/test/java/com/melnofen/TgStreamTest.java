/*
 * Reads a Telegram video file through the URL from TgStream.url and checks two HTTP Range requests
 * against the bytes of lost1.mp4 in the data folder, each answered with 206 and the matching
 * Content-Range.
 */
package com.melnofen;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TgStreamTest {

    @Test
    public void intervalosDoArquivo() throws Exception {
        // Statics are reset and the data folder and session are put in place before Tg.get, and
        // pronto must hold before any request is sent.
        Telegrama.reiniciar();
        Application app = RuntimeEnvironment.getApplication();
        File pasta = Telegrama.servidor(Telegrama.canais());
        Telegrama.sessao(app);
        Tg tg = Tg.get(app);
        Telegrama.esperar(tg::pronto);
        // 2L << 20 is 2,097,152; from the answer only content.video.video.id is kept, as the file
        // id.
        int arquivo = tg.chamar(Tg.obj("@type", "getMessage", "chat_id", Telegrama.SERIES, "message_id", 2L << 20), 20000)
                .getJSONObject("content").getJSONObject("video").getJSONObject("video").getInt("id");
        String url = TgStream.url(app, arquivo, "Lost.mp4");
        byte[] todo = Files.readAllBytes(new File(pasta, "lost1.mp4").toPath());
        // With n = 1000, the suffix request expects 900-999/1000 and the prefix request 0-99/1000.
        int n = todo.length;

        // "bytes=-100" são os 100 últimos bytes; "bytes=0-99", os 100 primeiros.
        assertArrayEquals(Arrays.copyOfRange(todo, n - 100, n), pedir(url, "bytes=-100", (n - 100) + "-" + (n - 1) + "/" + n));
        assertArrayEquals(Arrays.copyOfRange(todo, 0, 100), pedir(url, "bytes=0-99", "0-99/" + n));
    }

    private static byte[] pedir(String url, String intervalo, String esperado) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Range", intervalo);
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes " + esperado, c.getHeaderField("Content-Range"));
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
