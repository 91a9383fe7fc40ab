/*
 * Builds the shared setup for the Telegram tests: JSON data for four chats, a folder holding that
 * data plus the media files it names, a local HTTP server answering the IPTV account query, and
 * the preferences the app reads for its panel and login. canais() feeds servidor(), which writes
 * telegram.json, copies each cited file and then points the tdlib.pasta system property at the
 * folder. lerPasta() chains sessao(), painel() and iptv() before opening the folder screen and
 * waiting for it to finish. reiniciar() clears static state through reflection so tests can run
 * one after another, and the remaining helpers drive the main looper and search the view tree.
 */
package com.melnofen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Cenário da pasta PEDIDOS: canais no stand-in do TDLib, painel, lista e a tela do Telegram. */
final class Telegrama {

    /**
     * Chat ids shared by the data in canais() and by the tests that query it; DARK is the one chat
     * listed under the addlist key of pastas.
     */
    static final long FILMES = -1001000000001L, RESERVA = -1001000000002L, DARK = -1002000000001L,
            SERIES = -1002000000002L;

    /** Canais de filmes (convite e público, reserva), uma pasta de séries e um canal de várias séries. */
    static JSONObject canais() throws Exception {
        // Each post carries tipo and legenda, plus arquivo when it has a file, and photo and video
        // posts add size or duration keys; only DARK has a chat photo, so servidor() copies
        // capa.jpg, the mp4 files, the mkv and canal.jpg.
        return new JSONObject()
                .put("conta", new JSONObject().put("id", 777))
                .put("pastas", new JSONObject().put("addlist/darkPasta", new JSONArray().put(DARK)))
                .put("chats", new JSONArray()
                        .put(canal(FILMES, "Filmes HD").put("convite", "+filmesA").put("posts", new JSONArray()
                                .put(post(1, "foto", "capa.jpg", "Matrix (1999)\nGênero: Ficção\n"
                                        + "Sinopse: Um hacker descobre que o mundo é uma simulação.").put("largura", 200).put("altura", 300))
                                .put(post(2, "video", "matrix.mp4", "Matrix (1999) Dublado")
                                        .put("duracao", 240).put("largura", 64).put("altura", 36))
                                .put(post(3, "texto", null, "Duna (2021)\nhttp://127.0.0.1:9/duna.mp4"))))
                        .put(canal(RESERVA, "Filmes Reserva").put("username", "filmesreserva").put("posts", new JSONArray()
                                .put(post(1, "documento", "Alien.1979.Legendado.mkv", "").put("mime", "video/x-matroska"))))
                        .put(canal(DARK, "Dark").put("foto", "canal.jpg").put("posts", new JSONArray()
                                .put(post(1, "video", "dark1.mp4", "S01E01 - Segredos").put("duracao", 240))
                                .put(post(2, "video", "dark2.mp4", "S01E02 - Mentiras").put("duracao", 240))
                                .put(post(3, "video", "dark3.mp4", "S02E01 - Ciclos").put("duracao", 240))))
                        .put(canal(SERIES, "Séries").put("convite", "+seriesB").put("membro", true).put("posts", new JSONArray()
                                .put(post(1, "foto", "capa.jpg", "Lost\nSinopse: Um avião cai numa ilha.").put("largura", 200).put("altura", 300))
                                .put(post(2, "video", "lost1.mp4", "Lost S01E01 - Piloto"))
                                .put(post(3, "video", "lost2.mp4", "Lost S01E02"))
                                .put(post(4, "video", "fringe.mp4", "Fringe 1x01")))));
    }

    /** O TMDb com a série Dark e o filme Matrix. */
    static File tmdb() throws Exception {
        // A fresh temporary folder on each call, so separate calls never share files.
        File pasta = Files.createTempDirectory("tmdb").toFile();
        // One movie and one show; the show's genre ids 18 and 9648 are the ones the genres table
        // gives names to, and its poster_path /dark.jpg is the file produced just below.
        Files.write(new File(pasta, "tmdb.json").toPath(), new JSONObject().put("api_key", "k")
                .put("movie", new JSONArray().put(new JSONObject().put("title", "Matrix").put("release_date", "1999-03-31")
                        .put("overview", "").put("vote_average", 8.7).put("genre_ids", new JSONArray())))
                .put("tv", new JSONArray().put(new JSONObject().put("name", "Dark").put("first_air_date", "2017-12-01")
                        .put("overview", "Um menino some e a cidade revela seus segredos.").put("vote_average", 8.4)
                        .put("genre_ids", new JSONArray().put(18).put(9648)).put("poster_path", "/dark.jpg")))
                .put("genres", new JSONObject().put("movie", new JSONArray()).put("tv", new JSONArray()
                        .put(new JSONObject().put("id", 18).put("name", "Drama"))
                        .put(new JSONObject().put("id", 9648).put("name", "Mistério"))))
                .toString().getBytes(StandardCharsets.UTF_8));
        copiar("poster.jpg", pasta);
        // copiar() copies the resource under its own name, poster.jpg, so the file is then renamed
        // to match poster_path; the move cannot collide because the folder was just created.
        Files.move(new File(pasta, "poster.jpg").toPath(), new File(pasta, "dark.jpg").toPath());
        return pasta;
    }

    static JSONObject canal(long id, String titulo) throws Exception {
        return new JSONObject().put("id", id).put("title", titulo);
    }

    static JSONObject post(int id, String tipo, String arquivo, String legenda) throws Exception {
        // The date is offset by id, so within a chat a higher id always gets a later date; a null
        // arquivo leaves the key out entirely instead of storing a null.
        JSONObject p = new JSONObject().put("id", id).put("date", 1700000000 + id).put("tipo", tipo).put("legenda", legenda);
        return arquivo == null ? p : p.put("arquivo", arquivo);
    }

    /** A pasta do "servidor" do Telegram: o telegram.json e os arquivos que ele cita. */
    static File servidor(JSONObject dados) throws Exception {
        File pasta = Files.createTempDirectory("tg").toFile();
        Files.write(new File(pasta, "telegram.json").toPath(), dados.toString().getBytes(StandardCharsets.UTF_8));
        // Chats without posts give null from optJSONArray, and the loop condition checks for that
        // before any index is read.
        JSONArray chats = dados.getJSONArray("chats");
        for (int i = 0; i < chats.length(); i++) {
            JSONObject c = chats.getJSONObject(i);
            if (c.has("foto")) copiar(c.getString("foto"), pasta);
            JSONArray posts = c.optJSONArray("posts");
            for (int j = 0; posts != null && j < posts.length(); j++)
                if (posts.getJSONObject(j).has("arquivo")) copiar(posts.getJSONObject(j).getString("arquivo"), pasta);
        }
        // This is a JVM-wide property: the last servidor() call decides which folder is read, and
        // it stays set across tests.
        System.setProperty("tdlib.pasta", pasta.getPath());
        return pasta;
    }

    private static void copiar(String nome, File pasta) throws Exception {
        // um arquivo de teste com o mesmo nome vai como é; os outros vídeos são o filme.mp4
        String fonte = nome.endsWith(".jpg") || Telegrama.class.getResource("tg/" + nome) != null ? nome : "filme.mp4";
        // For example capa.jpg is read from tg/capa.jpg, while dark1.mp4, when there is no
        // tg/dark1.mp4 resource, is written with the bytes of tg/filme.mp4.
        try (InputStream in = Telegrama.class.getResourceAsStream("tg/" + fonte)) {
            // REPLACE_EXISTING matters because capa.jpg is cited by two chats; without it the
            // second copy would throw FileAlreadyExistsException.
            Files.copy(in, new File(pasta, nome).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Servidor IPTV com a lista "ana"/"123": responde o user_info dado (que o teste pode mudar). */
    static String iptv(JSONObject usuario) throws Exception {
        // Port 0 lets the system pick a free port, and the returned base URL carries the port
        // actually bound.
        com.sun.net.httpserver.HttpServer s = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/player_api.php", t -> {
            byte[] b;
            try {
                // The user object is serialized again on every request, so changes the test makes
                // to it after start show up in the next answer; JSON exceptions are wrapped
                // because the handler may only throw IOException.
                b = new JSONObject().put("user_info", new JSONObject(usuario.toString())).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Sending the exact length before writing makes the body fixed-length rather than
            // chunked.
            t.sendResponseHeaders(200, b.length);
            t.getResponseBody().write(b);
            t.close();
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    /** O painel com o objeto "telegram" e a lista do cliente no servidor IPTV. */
    static void painel(Context c, JSONObject telegram, String servidorIptv) throws Exception {
        // commit() writes synchronously, so both preference files are in place before the caller
        // goes on to open any screen that reads them.
        c.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE).edit()
                .putString("json", new JSONObject().put("telegram", telegram).toString())
                .putString("rapida_dns", servidorIptv).commit();
        c.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                .putString("username", "ana").putString("password", "123").commit();
    }

    /** Com a sessão feita e a lista em dia, a pasta lida pela tela do Telegram (que fecha). */
    static void lerPasta(Activity lista, JSONObject telegram) throws Exception {
        sessao(lista);
        // The account answers as active with exp_date 30 days ahead in seconds: 30 × 24 × 3600 =
        // 2,592,000 added to the current time in milliseconds divided by 1000.
        painel(lista, telegram, iptv(new JSONObject().put("auth", 1).put("status", "Active")
                .put("exp_date", String.valueOf(System.currentTimeMillis() / 1000 + 30L * 24 * 3600))));
        // abrir must report true, and the Intent it started is then run as a TelegramActivity; the
        // helper returns only once that screen is finishing, and fails the test after the wait
        // limit otherwise.
        assertTrue(TgPasta.abrir(lista, TgPasta.ID, TgPasta.NOME));
        Activity a = tela(shadowOf(lista).getNextStartedActivity()).get();
        esperar(a::isFinishing);
    }

    /** Sessão do Telegram já feita neste aparelho. */
    static void sessao(Context c) throws Exception {
        // mkdirs creates filesDir/tdlib when it is missing and does nothing when it exists; the
        // one-byte td.binlog is rewritten on each call.
        File d = new File(c.getFilesDir(), "tdlib");
        d.mkdirs();
        Files.write(new File(d, "td.binlog").toPath(), new byte[]{1});
    }

    /** Estado estático que sobra de um teste para o outro. */
    static void reiniciar() throws Exception {
        // Each static is put back to null, zero or false, and the two collections below are
        // emptied in place rather than replaced.
        campo(Tg.class, "instancia", (Object) null);
        campo(TgPasta.class, "bloqServidor", (Object) null);
        campo(TgPasta.class, "liberadoEm", 0L);
        campo(TgPasta.class, "ocupado", false);
        campo(TgPasta.class, "tocando", false);
        campo(PedidosCmd.class, "ultima", (Object) null);
        campo(TelegramActivity.class, "ligadoNoBot", false);
        ((Map<?, ?>) campo(TelegramActivity.class, "CHATS")).clear();
        ((Set<?>) campo(TgCapas.class, "CANAIS_PRONTOS")).clear();
    }

    /**
     * Reads a static field by name, ignoring its access modifier, and writes it first when a value
     * is given; callers pass null cast to Object so the varargs array holds one null element
     * instead of being null itself, which would make valor.length throw.
     */
    private static Object campo(Class<?> c, String nome, Object... valor) throws Exception {
        Field f = c.getDeclaredField(nome);
        f.setAccessible(true);
        if (valor.length > 0) f.set(null, valor[0]);
        return f.get(null);
    }

    /** Abre a tela do Telegram pelo Intent que o app mandou abrir. */
    static ActivityController<TelegramActivity> tela(Intent it) {
        // setIsTaskRoot(false) is applied before setup(), so it already holds while the lifecycle
        // calls made by setup() run.
        ActivityController<TelegramActivity> c = Robolectric.buildActivity(TelegramActivity.class, it);
        shadowOf(c.get()).setIsTaskRoot(false);
        return c.setup();
    }

    /** Roda a main até a condição valer (no máximo 30 s). */
    static void esperar(BooleanSupplier cond) throws InterruptedException {
        // Each round runs 20 ms of main-looper time and sleeps 20 ms of real time, so both posted
        // tasks and background threads move on; if the condition still fails after 1500 rounds,
        // the final assertion fails the test.
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Os textos visíveis da tela. */
    static String textos(Activity a) {
        List<String> l = new ArrayList<>();
        textos(a.getWindow().getDecorView(), l);
        return String.join("\n", l);
    }

    private static void textos(View v, List<String> l) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so text inside an
        // INVISIBLE or GONE container never appears; the rest are collected depth-first and joined
        // with newlines.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) l.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), l);
    }

    /** A primeira view de texto com esse começo. */
    static TextView botao(Activity a, String comeco) {
        // Unlike textos(), this search ignores visibility, so a hidden view whose text matches can
        // be returned; the first match in depth-first preorder wins, and null comes back when
        // nothing matches.
        List<TextView> l = new ArrayList<>();
        achar(a.getWindow().getDecorView(), comeco, l);
        return l.isEmpty() ? null : l.get(0);
    }

    private static void achar(View v, String comeco, List<TextView> l) {
        // The prefix is tested with startsWith, so an empty prefix matches every TextView.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(comeco)) l.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) achar(((ViewGroup) v).getChildAt(i), comeco, l);
    }
}
