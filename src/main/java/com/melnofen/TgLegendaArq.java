/*
 * Builds an index that links video posts in a channel catalogue to subtitle-file posts in the same
 * channel, and saves it in private preferences. Later, when the activity named in PLAYER resumes
 * with a matching key extra, the subtitle is downloaded through Tg, parsed into timed cues and
 * overlaid on the screen. mapear must already have run for the intent key to resolve to a
 * "chatId:postId:file" reference. Each activity's state sits in the weak SESSOES map; a background
 * thread fills it, and the main-thread TIQUE runnable reads it, polling the player position by
 * reflection. After 1.5 s of playback the audio language is checked once, and Portuguese audio
 * keeps the overlay hidden.
 */
package com.melnofen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Legenda em arquivo do Telegram (.srt/.vtt postados junto com o vídeo),
 * mapeada no catálogo e exibida num TextView por cima do HoneyPlayer.
 */
final class TgLegendaArq implements Application.ActivityLifecycleCallbacks {

    /**
     * Preferences file for the index: keys are video uids, values are "chatId:postId:filename".
     */
    private static final String PREFS = "priv8_tg_srt";
    private static final String PLAYER =
            "com.cynorix.iptvsmarterstvbox.view.activity.HoneyPlayer";
    /**
     * Main-thread handler; all view changes, session setup and TIQUE run through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Weak keys keep a player that never reaches onActivityDestroyed from being held here. Only
     * the main thread reads or writes this map.
     */
    private static final WeakHashMap<Activity, Sessao> SESSOES =
            new WeakHashMap<>();

    static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new TgLegendaArq());
    }

    /**
     * Null becomes "" and so false. The test ignores case: "Filme.SRT" is true, "filme.ass" is
     * false.
     */
    static boolean ehLegenda(String arq) {
        String x = arq == null ? "" : arq.toLowerCase(Locale.ROOT);
        return x.endsWith(".srt") || x.endsWith(".vtt");
    }

    /**
     * Índice persistido do catálogo: uid do vídeo → "chatId:postId:arquivo".
     */
    static void mapear(Context ctx,
                        List<long[]> canais,
                        List<List<JSONObject>> postsPorCanal) {
        // Every failure, preference I/O included, is only logged, so a bad post list never reaches
        // the caller.
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Map<String, String> idx = new HashMap<>();
            Set<String> idsVistos = new HashSet<>();
            int legendas = 0;

            // canais and postsPorCanal are parallel lists, and the shorter one bounds the loop. A
            // null post list skips the channel without marking it seen, so its stored entries
            // survive.
            for (int i = 0; i < canais.size() && i < postsPorCanal.size(); i++) {
                List<JSONObject> lst = postsPorCanal.get(i);
                if (lst == null) continue;
                long chatId = canais.get(i)[0];
                // Chat ids are kept as strings because they are matched against the first ":"
                // field of the stored values below.
                idsVistos.add(String.valueOf(chatId));
                legendas += mapearCanal(chatId, lst, idx);
            }

            // As entradas dos canais revistos são apagadas e refeitas.
            SharedPreferences.Editor ed = sp.edit();
            // Removal goes by value: entries pointing at any channel processed this round are
            // dropped. An Editor applies removals before puts, so uids re-put below survive.
            for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                String v = String.valueOf(e.getValue());
                if (idsVistos.contains(v.split(":")[0])) ed.remove(e.getKey());
            }
            for (Map.Entry<String, String> e : idx.entrySet()) {
                ed.putString(e.getKey(), e.getValue());
            }
            ed.apply();
            // idx.size() counts videos, while legendas counts subtitle posts found, matched or
            // not.
            if (legendas > 0) Log.i("priv8tg",
                    "legendas em arquivo: " + idx.size() + " vídeo(s) com legenda ("
                            + legendas + " arquivo(s))");
        } catch (Throwable t) {
            Log.i("priv8tg", "legendas em arquivo: " + t);
        }
    }

    /**
     * Returns how many subtitle posts were found, not how many matched. Matches go into idx keyed
     * by video uid.
     */
    private static int mapearCanal(long chatId, List<JSONObject> lst,
                                    Map<String, String> idx) {
        // Sorts a copy by ascending "id" so the caller's list keeps its order and the neighbour
        // search in step c follows post order.
        List<JSONObject> posts = new ArrayList<>(lst);
        Collections.sort(posts, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                long x = a.optLong("id"), y = b.optLong("id");
                return x < y ? -1 : x == y ? 0 : 1;
            }
        });
        Map<Long, Integer> idxPost = new HashMap<>();
        // Post id → position in the sorted list, so the "rt" lookup is a single map access. With
        // duplicate ids the last position wins.
        for (int i = 0; i < posts.size(); i++) idxPost.put(posts.get(i).optLong("id"), i);

        int n = 0;
        for (int i = 0; i < posts.size(); i++) {
            JSONObject p = posts.get(i);
            // A subtitle is a post with empty "t" and a .srt/.vtt "arq"; a video is a post with
            // "t" equal to "video".
            if (!p.optString("t").isEmpty() || !ehLegenda(p.optString("arq"))) continue;
            n++;

            JSONObject video = null;
            // a) pelo post referenciado em "rt"
            Integer di = idxPost.get(p.optLong("rt"));
            // A post without "rt" gives optLong 0, which resolves only if some post has id 0.
            if (di != null && "video".equals(posts.get(di).optString("t"))) video = posts.get(di);
            // b) pelo nome: "Filme.2024.srt" ↔ "Filme 2024.mkv"
            if (video == null) {
                String base = base(p.optString("arq"));
                for (JSONObject v : posts) {
                    if (!"video".equals(v.optString("t"))) continue;
                    String nv = base(v.optString("arq"));
                    // Both bases need at least 5 characters so short names don't match by
                    // substring. The first video in id order wins. Example: "Filme.2024.srt" and
                    // "Filme 2024.mkv" both reduce to "filme2024".
                    if (base.length() >= 5 && nv.length() >= 5
                            && (base.equals(nv) || base.contains(nv) || nv.contains(base))) {
                        video = v; break;
                    }
                }
            }
            // c) vídeo vizinho (até 3 posts de distância)
            for (int d = 1; video == null && d <= 3; d++) {
                if (i - d >= 0 && "video".equals(posts.get(i - d).optString("t"))) video = posts.get(i - d);
                else if (i + d < posts.size() && "video".equals(posts.get(i + d).optString("t")))
                    video = posts.get(i + d);
            }
            String uid = video == null ? "" : video.optString("uid");
            // A video without "uid" can't be keyed, so its subtitle is dropped.
            if (uid.isEmpty()) continue;
            String cur = idx.get(uid);
            // The first match per video is kept, unless a later file looks Portuguese and the
            // current one doesn't. portugues sees the whole stored string, ids included.
            if (cur == null || (!portugues(cur) && portugues(p.optString("arq")))) {
                idx.put(uid, chatId + ":" + p.optLong("id") + ":" + p.optString("arq"));
            }
            Log.i("priv8tg", "legenda " + p.optString("arq") + " -> vídeo "
                    + video.optString("arq") + " (post " + (video.optLong("id") >> 20) + ")");
        }
        return n;
    }

    /**
     * Lowercases, cuts the extension (not when the dot is at index 0), turns runs of non-letters
     * and non-digits into spaces, removes RUIDO tokens, then strips all whitespace.
     * "Filme.2024.1080p.WEB-DL.mkv" → "filme 2024 1080p web dl" → "filme2024".
     */
    private static String base(String arq) {
        String b = arq == null ? "" : arq.toLowerCase(Locale.ROOT);
        int dot = b.lastIndexOf('.');
        if (dot > 0) b = b.substring(0, dot);
        b = b.replaceAll("[^\\p{L}\\p{N}]+", " ");
        b = RUIDO.matcher(b).replaceAll(" ");
        return b.replaceAll("\\s+", "");
    }

    /**
     * Quality, codec, language and container tokens, matched case-insensitively as whole words.
     * The \b boundaries rely on the spaces that base inserts first.
     */
    private static final java.util.regex.Pattern RUIDO = java.util.regex.Pattern.compile(
            "(?iu)\\b(\\d{3,4}p|web|dl|webrip|bluray|brrip|hdrip|x26[45]|h26[45]|hevc|"
            + "aac|ac3|dual|dublado|legendado|legenda|leg|dub|pt|br|ptbr|pob|por|eng|en|srt|vtt|mkv|mp4|avi)\\b");

    /**
     * Substring test anywhere in the string, so "Filme.pt-br.srt", "Filme.PTBR.srt" and
     * "Filme.pt.srt" all count.
     */
    private static boolean portugues(String s) {
        return s.toLowerCase(Locale.ROOT)
                .matches(".*(\\bpt\\b|ptbr|pt-br|pt_br|portug|\\bbr\\b|pob|brasil).*");
    }

    // ============ ativação: ao retomar o player ============

    /** Estado da legenda de um HoneyPlayer aberto. */
    private static final class Sessao {
        /**
         * cues and tv are set together on the main thread after the download; TIQUE skips the
         * session until both exist.
         */
        List<Cue> cues;
        TextView tv;
        /**
         * Zero means playing hasn't been seen yet; conferirAudio sets it on the first playing
         * tick.
         */
        long tocandoDesde;
        boolean audioConferido;
        boolean desligada;
    }

    @Override public void onActivityResumed(Activity act) {
        // Exact class-name match, so subclasses of the player are ignored.
        if (!PLAYER.equals(act.getClass().getName())) return;
        String chave = act.getIntent() == null ? null
                : act.getIntent().getStringExtra("priv8_tg_chave");
        // Without a key extra, or with a key missing from the index, no session is created.
        if (chave == null || chave.isEmpty()) return;
        SharedPreferences sp = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String ref = sp.getString(chave, null);
        if (ref == null) return;

        Sessao s = SESSOES.get(act);
        // Later resumes reuse the loaded cues. Removing before posting keeps a single TIQUE chain
        // alive.
        if (s != null) {
            // sessão já existe: só religa o relógio
            MAIN.removeCallbacks(TIQUE);
            MAIN.post(TIQUE);
            return;
        }
        s = new Sessao();
        // Registered before the download, so a second resume during the download only rearms the
        // clock. Until cues arrive, TIQUE skips this session.
        SESSOES.put(act, s);
        final Sessao sessao = s;
        final Context appCtx = act.getApplicationContext();
        // Network and file I/O run off the main thread. A failure is only logged, and the session
        // keeps null cues.
        new Thread(new Runnable() { @Override public void run() {
            try {
                final List<Cue> falas = baixar(appCtx, ref);
                Log.i("priv8tg", "legenda em arquivo: "
                        + ref.substring(ref.lastIndexOf(':') + 1)
                        + " -> " + falas.size() + " fala(s)");
                MAIN.post(new Runnable() { @Override public void run() {
                    // If the activity is finishing or nothing parsed, no view is added and the
                    // session stays inert.
                    if (act.isFinishing() || falas.isEmpty()) return;
                    sessao.cues = falas;
                    sessao.tv = texto(act);
                    MAIN.removeCallbacks(TIQUE);
                    MAIN.post(TIQUE);
                }});
            } catch (Throwable t) {
                Log.i("priv8tg", "legenda em arquivo: " + t);
            }
        }}, "priv8-srt").start();
    }

    @Override public void onActivityDestroyed(Activity act) {
        // Once no ready session remains, TIQUE stops rearming itself.
        SESSOES.remove(act);
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

    // ============ exibição ============

    private static TextView texto(Activity act) {
        // The overlay is added last to the content frame, so it draws above the player's views.
        ViewGroup raiz = act.findViewById(android.R.id.content);
        TextView tv = new TextView(act);
        tv.setTextColor(0xFFFFFFFF);
        tv.setShadowLayer(4f, 0f, 0f, 0xFF000000);
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        // Size scales with screen width, with a floor of 28 px. A 1920 px width gives 45.7 px.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(dm.widthPixels / 42f, 28f));
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(0x99000000);
        // At 1920 px wide, pad is 12, so horizontal padding is 24 and vertical padding is 12.
        int pad = Math.round(dm.widthPixels / 160f);
        tv.setPadding(pad * 2, pad, pad * 2, pad);
        // Hidden until TIQUE finds an active cue.
        tv.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // At 1080 px high the bottom margin is 86 px; the side margins are each 6% of width.
        lp.bottomMargin = Math.round(dm.heightPixels * 0.08f);
        lp.leftMargin = lp.rightMargin = Math.round(dm.widthPixels * 0.06f);
        raiz.addView(tv, lp);
        return tv;
    }

    /** Relógio: a cada 150 ms mostra a fala da posição atual, enquanto
     *  houver player com legenda carregada. */
    private static final Runnable TIQUE = new Runnable() {
        @Override public void run() {
            boolean rearmar = false;
            // Iterates over a snapshot so changes to the map during the pass don't disturb the
            // loop.
            List<Map.Entry<Activity, Sessao>> vivas = new ArrayList<>(SESSOES.entrySet());
            for (Map.Entry<Activity, Sessao> e : vivas) {
                Activity act = e.getKey();
                Sessao s = e.getValue();
                // Sessions still waiting for cues, or whose activity is gone or finishing, don't
                // keep the clock alive.
                if (act == null || act.isFinishing() || s.cues == null || s.tv == null) continue;
                try {
                    // The video view is read reflectively. If it is missing, nothing is shown, but
                    // the session still rearms the clock.
                    Object vv = campo(act, "mVideoView");
                    if (vv != null) {
                        if (!s.audioConferido) conferirAudio(act, vv, s);
                        if (s.desligada) s.tv.setVisibility(View.GONE);
                        else {
                            long pos = ((Number) vv.getClass().getMethod(
                                    "getCurrentPosition").invoke(vv)).longValue();
                            String txt = fala(s.cues, pos);
                            if (txt == null) s.tv.setVisibility(View.GONE);
                            else {
                                // The text is set only when it changes, to avoid re-layout every
                                // 150 ms.
                                if (!txt.contentEquals(s.tv.getText())) s.tv.setText(txt);
                                s.tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                rearmar = true;
            }
            // The chain ends when no ready session remains; onActivityResumed restarts it.
            if (rearmar) MAIN.postDelayed(this, 150);
        }
    };

    private static final class Cue {
        final long ini, fim; final String texto;
        Cue(long a, long b, String t) { ini = a; fim = b; texto = t; }
    }

    /**
     * Matches SRT "00:01:02,500 --> 00:01:04,000" and VTT "01:02.500 --> 01:04.000": hours
     * optional, comma or dot, 1–3 fraction digits. Used with find, so trailing VTT settings are
     * ignored.
     */
    private static final java.util.regex.Pattern TEMPO = java.util.regex.Pattern.compile(
            "(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*"
            + "(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})");

    // ============ download + parse SRT/VTT (thread de fundo) ============

    private static List<Cue> baixar(Context ctx, String ref) throws Exception {
        // A limit of 3 keeps any colons inside the file name in p[2].
        String[] p = ref.split(":", 3);
        Tg cli = Tg.get(ctx);

        // The file descriptor sits at content.document.document; a missing level aborts with an
        // exception.
        JSONObject msg = cli.chamar(Tg.obj(
                "@type", "getMessage", "chat_id", Long.parseLong(p[0]),
                "message_id", Long.parseLong(p[1])), 20000L);
        JSONObject doc = msg.optJSONObject("content");
        if (doc != null) doc = doc.optJSONObject("document");
        if (doc != null) doc = doc.optJSONObject("document");
        if (doc == null) throw new Exception("post da legenda sem arquivo");

        JSONObject file = cli.chamar(Tg.obj(
                "@type", "downloadFile",
                "file_id", doc.optInt("id"),
                "priority", 1, "offset", 0, "limit", 0, "synchronous", true), 60000L);
        JSONObject local = file.optJSONObject("local");
        String path = local == null ? "" : local.optString("path");
        if (path.isEmpty()) throw new Exception("legenda não baixou");

        File f = new File(path);
        // Files over 8 MB are cut at 8 MB; the min keeps the int cast in range.
        int max = (int) Math.min(f.length(), 8L * 1024 * 1024); // no máximo 8 MB
        byte[] buf = new byte[max];
        int n = 0;
        FileInputStream in = new FileInputStream(f);
        // Loops because a single read may return fewer bytes than asked.
        while (n < max) {
            int r = in.read(buf, n, max - n);
            if (r < 0) break;
            n += r;
        }
        in.close();

        return ler(texto(buf, n));
    }

    /** UTF-8 estrito; se não for válido, Windows-1252. */
    static String texto(byte[] b, int n) {
        // A UTF-8 byte-order mark is skipped for both decoders.
        int ini = 0; // BOM
        if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB
                && (b[2] & 0xFF) == 0xBF) ini = 3;
        try {
            java.nio.charset.CharsetDecoder dec = java.nio.charset.Charset
                    .forName("UTF-8").newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT);
            return dec.decode(java.nio.ByteBuffer.wrap(b, ini, n - ini)).toString();
        } catch (Exception e) {
            // Windows-1252 fallback; if that charset is unavailable, the platform default is used.
            try { return new String(b, ini, n - ini, "windows-1252"); }
            catch (Exception e2) { return new String(b, ini, n - ini); }
        }
    }

    static List<Cue> ler(String srt) {
        List<Cue> out = new ArrayList<>();
        // Normalises CRLF and lone CR so one split handles any line ending.
        String[] linhas = srt.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (int i = 0; i < linhas.length; i++) {
            java.util.regex.Matcher m = TEMPO.matcher(linhas[i]);
            // Lines before a timing line, such as cue numbers, headers and notes, are skipped.
            if (!m.find()) continue;
            long ini = ms(m.group(1), m.group(2), m.group(3), m.group(4));
            long fim = ms(m.group(5), m.group(6), m.group(7), m.group(8));
            StringBuilder t = new StringBuilder();
            while (++i < linhas.length && !linhas[i].trim().isEmpty()) {
                // Another timing line with no blank line before it: step back so the outer i++
                // lands on it.
                if (TEMPO.matcher(linhas[i]).find()) { i--; break; } // próximo tempo sem linha em branco
                if (t.length() > 0) t.append('\n');
                t.append(linhas[i].replaceAll("<[^>]*>", "")          // tags HTML
                        .replaceAll("\\{[^}]*\\}", "").trim());       // tags de estilo .ass
            }
            // Cues without text, or whose end isn't after their start, are dropped.
            if (t.length() > 0 && fim > ini) out.add(new Cue(ini, fim, t.toString()));
        }
        // fala binary-searches on ini, so the list must be sorted by start.
        Collections.sort(out, new Comparator<Cue>() {
            public int compare(Cue a, Cue b) { return a.ini < b.ini ? -1 : a.ini == b.ini ? 0 : 1; }
        });
        return out;
    }

    private static long ms(String h, String m, String s, String frac) {
        // Pads the fraction on the right: "5" → "500", "50" → "500". With no hours, m=01, s=02 and
        // frac=5, the result is 62,500 ms.
        String f = (frac + "00").substring(0, 3);
        return ((h == null ? 0 : Long.parseLong(h)) * 3600
                + Long.parseLong(m) * 60 + Long.parseLong(s)) * 1000
                + Long.parseLong(f);
    }

    /** Texto das falas ativas no ponto `t` (olha até 4 falas já começadas). */
    private static String fala(List<Cue> cues, long t) {
        // Binary search for the last cue whose start is at or before t; -1 if none has started.
        int lo = 0, hi = cues.size() - 1, acho = -1;
        while (lo <= hi) {                       // última que já começou
            int mid = (lo + hi) >>> 1;
            if (cues.get(mid).ini <= t) { acho = mid; lo = mid + 1; } else hi = mid - 1;
        }
        StringBuilder sb = new StringBuilder();
        // Example: cues A 0–5000 and B 2000–3000 at t=2500 give acho=1 and the result "A\nB".
        // Inserting at the front keeps the lines in start order.
        for (int i = acho; i >= 0 && i > acho - 4; i--) {
            Cue c = cues.get(i);
            if (c.ini <= t && t < c.fim) sb.insert(0, sb.length() > 0 ? c.texto + "\n" : c.texto);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    // ============ decisão: áudio em português → legenda desligada ============

    /** Confere uma vez, depois de 1,5 s tocando, o idioma do áudio: se for
     *  português (pela faixa ou, sem idioma, pelo título/URL), desliga a legenda. */
    private static void conferirAudio(Activity act, Object vv, Sessao s) throws Exception {
        // Nothing is decided while paused.
        boolean tocando = (Boolean) vv.getClass().getMethod("isPlaying").invoke(vv);
        if (!tocando) return;
        // The first playing tick only records the time. Pauses don't reset it, so the check can
        // happen right after a resume.
        if (s.tocandoDesde == 0) { s.tocandoDesde = System.currentTimeMillis(); return; }
        if (System.currentTimeMillis() - s.tocandoDesde < 1500) return;
        // Marked before the lookups, so a reflection failure below isn't retried and the subtitle
        // stays on.
        s.audioConferido = true;
        String title = act.getIntent() == null ? ""
                : String.valueOf(act.getIntent().getStringExtra("VIDEO_TITLE"));
        String url = act.getIntent() == null ? ""
                : String.valueOf(act.getIntent().getStringExtra("VIDEO_URL"));
        // Reads field k of the video view. If that object's class isn't IjkMediaPlayer, it tries
        // getInternalMediaPlayer to unwrap it.
        Object impl = campo(vv, "k");
        if (impl != null && !impl.getClass().getName().endsWith("IjkMediaPlayer")) {
            try { impl = impl.getClass().getMethod("getInternalMediaPlayer").invoke(impl); }
            catch (Throwable ignored) {}
        }
        String lang = "";
        boolean audioPt = false;
        if (impl != null) {
            Object[] tis = (Object[]) impl.getClass().getMethod("getTrackInfo").invoke(impl);
            // Stays -1 if the selected track can't be queried; the first audio track is then used.
            int ativa = -1;
            try { ativa = (Integer) impl.getClass()
                    .getMethod("getSelectedTrack", int.class).invoke(impl, 2); }
            catch (Throwable ignored) {}
            for (int i = 0; tis != null && i < tis.length; i++) {
                if (tis[i] == null) continue;
                int tt = (Integer) tis[i].getClass().getMethod("getTrackType").invoke(tis[i]);
                if (tt != 2) continue; // só áudio
                if (ativa >= 0 && i != ativa) continue;
                lang = String.valueOf(tis[i].getClass()
                        .getMethod("getLanguage").invoke(tis[i]));
                break;
            }
            audioPt = TgIdioma.portugues(lang);
        }
        // "null" comes from String.valueOf on a null language.
        boolean semIdioma = lang.isEmpty()
                || lang.equalsIgnoreCase("und") || lang.equals("null");
        // The title and URL are used only when the track reports no language.
        if (!audioPt && semIdioma) audioPt = TgIdioma.nomeDiz(title, url);

        s.desligada = audioPt;
        Log.i("priv8tg", "legenda em arquivo: áudio " + (lang.isEmpty() ? "?" : lang)
                + (audioPt ? " em português: fica desligada" : ": mostrando"));
    }

    /**
     * Walks up the class hierarchy so private fields of superclasses are found. Returns null if no
     * class declares the field.
     */
    private static Object campo(Object alvo, String nome) throws Exception {
        for (Class<?> c = alvo.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(nome);
                f.setAccessible(true);
                return f.get(alvo);
            } catch (NoSuchFieldException ignored) {}
        }
        return null;
    }

}
