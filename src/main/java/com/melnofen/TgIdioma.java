package com.melnofen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Descoberta de idioma de forma barata: baixa só o começo do arquivo (256 KB)
 * e lê o cabeçalho (EBML/Matroska ou moov/mp4) — sem baixar o filme inteiro.
 * Distingue "é português e é áudio" de "é legenda em português".
 */
final class TgIdioma {

    private static final String PREFS = "priv8_idiomas";
    private static final int CABECALHO = 256 * 1024;
    private static final int POR_VEZ = 40;          // teto por varredura
    static final String DESCONHECIDO = "?";

    // ---------- registro salvo ----------

    static String registro(Context ctx, String uid) {
        if (uid == null || uid.isEmpty()) return null;
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(uid, null);
    }

    static void guardar(Context ctx, String uid, List<String> audios, List<String> legendas) {
        if (uid == null || uid.isEmpty()) return;
        String v = (audios == null) ? DESCONHECIDO
                : "a=" + junta(audios) + ";s=" + junta(legendas);
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(uid, v).apply();
    }

    private static String junta(List<String> l) {
        StringBuilder s = new StringBuilder();
        for (String x : l) { s.append(s.length() > 0 ? "," : "").append(x.replace(',', ' ').replace(';', ' ')); }
        return s.toString();
    }

    private static List<String> parte(String registro, String chave) {
        List<String> out = new ArrayList<>();
        for (String seg : registro.split(";")) {
            if (seg.startsWith(chave + "=")) {
                for (String x : seg.substring(chave.length() + 1).split(","))
                    if (!x.isEmpty()) out.add(x);
            }
        }
        return out;
    }

    // ---------- decisão ----------

    static boolean portugues(String c) {
        String o = (c == null) ? "" : c.toLowerCase(Locale.ROOT).trim();
        return o.startsWith("por") || o.equals("pt") || o.startsWith("pt-") || o.startsWith("pt_")
                || o.equals("pob") || o.equals("ptbr") || o.equals("bra")
                || o.contains("portug") || o.contains("brasil") || o.contains("brazil");
    }

    /** Sem idioma identificado (vazio, und, unk, mis, zxx ou "?"). */
    private static boolean semIdioma(String c) {
        String o = (c == null) ? "" : c.toLowerCase(Locale.ROOT).trim();
        return o.isEmpty() || o.equals("und") || o.equals("unk") || o.equals("mis")
                || o.equals("zxx") || o.equals(DESCONHECIDO);
    }

    /** O nome do arquivo/título diz que o filme é dublado ou áudio nacional? */
    static boolean nomeDiz(String titulo, String nomeArq) {
        String nomes = ((titulo == null) ? "" : titulo) + " "
                + ((nomeArq == null) ? "" : nomeArq);
        return nomes.toLowerCase(Locale.ROOT).matches(
                "(?s).*(?<![\\p{L}])(dub|dublado|dublada|dual|nacional|pt-br audio|portugu[eê]s)(?![\\p{L}]).*");
    }

    /** Verdadeiro só se há legenda em português E nenhum áudio português. */
    static boolean legendado(String registro, String titulo, String nomeArq) {
        if (registro == null || registro.equals(DESCONHECIDO)) return false;
        List<String> a = parte(registro, "a"), s = parte(registro, "s");
        if (a.isEmpty()) return false;
        boolean legPt = false;
        for (String x : s) if (portugues(x)) legPt = true;
        if (!legPt) return false;
        boolean semAudio = false;
        for (String x : a) {
            if (portugues(x)) return false;            // tem áudio em português
            if (semIdioma(x)) semAudio = true;         // trilha sem idioma…
        }
        // …que pode, na verdade, ser o áudio em português que o cabeçalho escondeu.
        // Se o nome do arquivo assume o português (Dual/Dublado), não marca LEG.
        return !(semAudio && nomeDiz(titulo, nomeArq));
    }

    /**
     * Marca "LEG" nos filmes legendados em português e nos episódios das séries
     * (mesmo título) com algum episódio legendado e nenhum episódio conferido
     * com outro áudio. Devolve quantos nomes mudaram.
     */
    static int marcar(Context ctx, List<TgFilmes.Filme> lista) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> series = new HashSet<>();
        // títulos com episódio conferido que não é legendado em pt
        Set<String> comDublado = new HashSet<>();
        for (TgFilmes.Filme f : lista) {
            if (!f.ehEpisodio()) continue;
            String reg = p.getString(f.uid, null);
            if (reg == null || reg.equals(DESCONHECIDO)) continue;
            if (legendado(reg, f.titulo, f.nomeArq)) series.add(f.titulo); else if (!parte(reg, "a").isEmpty()) comDublado.add(f.titulo);
        }
        int mudou = 0;
        for (TgFilmes.Filme f : lista) {
            if (!TgFilmes.idioma(f.titulo).isEmpty()) continue;      // já tem etiqueta
            boolean herdar = f.ehEpisodio() ? (series.contains(f.titulo) && !comDublado.contains(f.titulo)) : legendado(p.getString(f.uid, null), f.titulo, f.nomeArq);
            if (herdar) {
                f.titulo = TgFilmes.comIdioma(f.titulo, "LEG");
                mudou++;
            }
        }
        return mudou;
    }

    /**
     * Verifica um lote de vídeos MKV/WebM sem registro: baixa o cabeçalho de cada
     * um e grava. Devolve true se achou algum legendado e a lista foi retitulada.
     */
    static boolean conferir(Context ctx, Tg tg) {
        List<TgFilmes.Filme> pend = new ArrayList<>();
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (TgFilmes.Filme f : TgFilmes.salvos(ctx)) {
            if (f.uid.isEmpty()) continue;
            if (p.contains(f.uid)) continue;
            String n = f.nomeArq.toLowerCase(Locale.ROOT);
            if (!n.matches(".*\\.(mkv|webm)$")) continue;
            pend.add(f);
        }
        if (pend.isEmpty()) return false;
        long t0 = System.currentTimeMillis();
        int conferidos = 0, legList = 0;
        for (TgFilmes.Filme f : pend) {
            if (conferidos >= POR_VEZ) break;
            if (TgPasta.tocando()) break;
            conferidos++;
            try {
                List<String>[] iv = lerCabecalho(tg, f);
                guardar(ctx, f.uid, iv == null ? null : iv[0], iv == null ? null : iv[1]);
                if (iv != null && legendado(registro(ctx, f.uid), f.titulo, f.nomeArq)) legList++;
                if (TgFilmes.depurar) android.util.Log.i("priv8tg", "idioma " + f.titulo + ": " + registro(ctx, f.uid));
            } catch (Throwable t) {
                android.util.Log.i("priv8tg", "idioma " + f.titulo + ": " + t);
            }
        }
        android.util.Log.i("priv8tg", "idiomas: " + conferidos + " vídeo(s) conferido(s) em "
                + (System.currentTimeMillis() - t0) / 1000 + " s, " + legList + " legendado(s), faltam "
                + (pend.size() - conferidos));
        // achou legendado? entao vale varrer a lista e marcar
        return legList > 0 && TgFilmes.retitular(ctx) > 0;
    }

    // ---------- download do pedaço inicial e leitura do cabeçalho ----------

    private static List<String>[] lerCabecalho(Tg tg, TgFilmes.Filme f) throws Exception {
        JSONObject msg = tg.chamar(Tg.obj("@type", "getMessage",
                "chat_id", f.chat, "message_id", f.msg), 20000);
        JSONObject video = null;
        String nome = f.nomeArq, mime = "";
        JSONObject content = msg.optJSONObject("content");
        if (content != null && content.optJSONObject("video") != null) {
            video = content.optJSONObject("video").optJSONObject("video");   // TDLib aninha o File
            mime = content.optJSONObject("video").optString("mime_type");
            if (nome.isEmpty()) nome = content.optJSONObject("video").optString("file_name");
        } else if (content != null && content.optJSONObject("document") != null) {
            video = content.optJSONObject("document").optJSONObject("document");
            mime = content.optJSONObject("document").optString("mime_type");
            if (nome.isEmpty()) nome = content.optJSONObject("document").optString("file_name");
        }
        if (video == null) return null;
        final int fileId = video.optInt("id");
        final boolean jaLocal = video.optJSONObject("local") != null
                && video.optJSONObject("local").optLong("downloaded_prefix_size") >= CABECALHO;
        boolean mkv = (nome + " " + mime).toLowerCase(Locale.ROOT).contains(".mkv")
                || (nome + " " + mime).toLowerCase(Locale.ROOT).contains(".webm")
                || (nome + " " + mime).toLowerCase(Locale.ROOT).contains("matroska")
                || (nome + " " + mime).toLowerCase(Locale.ROOT).contains("webm");
        boolean mp4 = (nome + " " + mime).toLowerCase(Locale.ROOT).contains(".mp4")
                || (nome + " " + mime).toLowerCase(Locale.ROOT).contains(".m4v")
                || (nome + " " + mime).toLowerCase(Locale.ROOT).contains(".mov")
                || (nome + " " + mime).toLowerCase(Locale.ROOT).contains("mp4")
                || (nome + " " + mime).toLowerCase(Locale.ROOT).contains("quicktime");
        if (!mkv && !mp4) return null;                    // formato sem leitor
        // baixa só o começo e ESPERA esse pedaço chegar (sem assinar updates)
        JSONObject file = tg.chamar(Tg.obj(
                "@type", "downloadFile", "file_id", fileId, "priority", 1,
                "offset", 0, "limit", CABECALHO, "synchronous", true), 60000);
        try {
            JSONObject loc = file.optJSONObject("local");
            String path = (loc == null) ? "" : loc.optString("path");
            long pref = (loc == null) ? 0 : loc.optLong("downloaded_prefix_size");
            if (path.isEmpty() || pref <= 0) return null;
            byte[] buf = new byte[(int) Math.min(pref, CABECALHO)];
            FileInputStream fis = new FileInputStream(new File(path));
            int n = 0, r;
            while (n < buf.length && (r = fis.read(buf, n, buf.length - n)) >= 0) n += r;
            fis.close();
            List<String>[] iv = null;
            if (mkv) iv = matroska(buf, n);
            if (iv == null && (mp4 || !mkv)) iv = mp4(buf, n);
            if (iv == null && mp4) iv = matroska(buf, n);    // mp4 que carregue EBML
            if (iv == null && TgFilmes.depurar)
                android.util.Log.i("priv8tg", "idioma " + nome + " (" + mime + ", " + n + " bytes): "
                        + caixas(buf, n));
            return iv;
        } finally {
            if (!jaLocal) {
                try {   // só apaga o que foi baixado aqui
                    tg.enviar(Tg.obj("@type", "cancelDownloadFile",
                            "file_id", fileId, "only_if_pending", false));
                    tg.enviar(Tg.obj("@type", "deleteFile", "file_id", fileId));
                } catch (Throwable ig) {}
            }
        }
    }

    // ---------- Matroska: EBML ----------

    // lê um VINT (id) ou valor de tamanho; -1 se indefinido; -2 se inválido
    private static long vint(byte[] b, int[] pos, int fim, boolean tamanho) {
        if (pos[0] >= fim) return -2;
        int first = b[pos[0]] & 0xFF, bits = 1, mask = 0x80;
        while (bits <= 8 && (first & mask) == 0) { bits++; mask >>= 1; }
        if (bits > 8 || pos[0] + bits > fim) return -2;
        long v = tamanho ? (first & (mask - 1)) : first;
        boolean todos1 = tamanho && v == (mask - 1);
        for (int i = 1; i < bits; i++) {
            int cb = b[pos[0] + i] & 0xFF;
            v = (v << 8) | cb;
            if (cb != 0xFF) todos1 = false;
        }
        pos[0] += bits;
        return todos1 ? -1 : v;
    }

    @SuppressWarnings("unchecked")
    private static List<String>[] matroska(byte[] b, int n) {
        int[] pos = {0};
        if (vint(b, pos, n, false) != 0x1A45DFA3L) return null;   // não é EBML
        long tam = vint(b, pos, n, true);
        if (tam < 0) return null;
        pos[0] += (int) tam;
        if (vint(b, pos, n, false) != 0x18538067L) return null;   // Segment
        vint(b, pos, n, true);
        while (pos[0] < n) {
            long id = vint(b, pos, n, false);
            long sz = vint(b, pos, n, true);
            if (id < 0 || sz == -2) break;
            if (id == 0x1654AE6BL)                                // Tracks
                return faixasMkv(b, pos[0], (int) Math.min(n, sz < 0 ? n : pos[0] + sz), n);
            if (id == 0x1F43B675L) break;                         // Cluster = passou dos cabeçalhos
            if (sz < 0) break;                                    // Segment aberto sem Tracks no pedaço
            pos[0] += (int) sz;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<String>[] faixasMkv(byte[] b, int i, int fim, int n) {
        List<String> a = new ArrayList<>(), s = new ArrayList<>();
        int[] pos = {i};
        while (pos[0] < fim) {
            long id = vint(b, pos, n, false), tam = vint(b, pos, n, true);
            if (id < 0 || tam < 0) break;
            int fe = (int) Math.min(fim, pos[0] + tam);
            if (id == 0xAEL) {                                    // TrackEntry
                int[] p2 = {pos[0]};
                int tipo = 0; String iso2 = null, iso3 = null, titulo = "";
                while (p2[0] < fe) {
                    long id2 = vint(b, p2, n, false), t2 = vint(b, p2, n, true);
                    if (id2 < 0 || t2 < 0) break;
                    int ini = p2[0];
                    if (ini + t2 > n) break;
                    int f2 = (int) (ini + t2);
                    if (id2 == 0x83L) tipo = (int) uint(b, ini, f2);  // TrackType 2=audio 17=subtitle
                    else if (id2 == 0x22B59CL) iso3 = texto(b, ini, f2);
                    else if (id2 == 0x22B59DL) iso2 = texto(b, ini, f2);
                    else if (id2 == 0x536EL) titulo = texto(b, ini, f2);
                    p2[0] = f2;
                }
                String l = (iso2 != null && !iso2.isEmpty()) ? iso2 : (iso3 != null ? iso3 : "eng");
                // nome da faixa diz português
                if (portugues(titulo) && !portugues(l)) l = "por";
                if (tipo == 2) a.add(l);
                else if (tipo == 17) s.add(l);
            }
            pos[0] = fe;
        }
        if (a.isEmpty()) return null;
        return new List[]{a, s};
    }

    private static long uint(byte[] b, int i, int f) {
        long v = 0; for (; i < f; i++) v = (v << 8) | (b[i] & 0xFF); return v;
    }

    private static String texto(byte[] b, int i, int f) {
        try { return new String(b, i, f - i, "UTF-8").replace("\u0000", "").trim(); }
        catch (Throwable t) { return ""; }
    }

    // ---------- MP4: caixas ----------

    @SuppressWarnings("unchecked")
    private static List<String>[] mp4(byte[] b, int n) {
        int pos = 0;
        while (pos + 8 <= n) {
            long tam = u32(b, pos); String tipo = quatro(b, pos + 4); int hdr = 8;
            if (tam == 1 && pos + 16 <= n) { tam = (u32(b, pos + 8) << 32) | u32(b, pos + 12); hdr = 16; }
            if (tam == 0) tam = n - pos;
            if (tam < hdr) return null;
            if (tipo.equals("moov")) {
                List<String> a = new ArrayList<>(), s = new ArrayList<>();
                for (int[] trak : filhos(b, pos + hdr, (int) Math.min(n, pos + tam), "trak")) {
                    for (int[] mdia : filhos(b, trak[0], trak[1], "mdia")) {
                        String lang = "und";
                        for (int[] mdhd : filhos(b, mdia[0], mdia[1], "mdhd")) {
                            int p = mdhd[0]; int ver = b[p] & 0xFF;
                            int off = p + (ver == 1 ? 32 : 20);
                            if (off + 2 <= mdhd[1]) {
                                int code = ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
                                lang = "" + (char)(((code >> 10) & 0x1F) + 0x60)
                                        + (char)(((code >> 5) & 0x1F) + 0x60)
                                        + (char)((code & 0x1F) + 0x60);
                                if (code == 0 || code == 0x7FFF) lang = "und";
                            }
                        }
                        String handler = "";
                        for (int[] hdlr : filhos(b, mdia[0], mdia[1], "hdlr"))
                            if (hdlr[0] + 12 <= hdlr[1]) handler = quatro(b, hdlr[0] + 8);
                        if (handler.equals("soun")) a.add(lang);
                        else if (handler.equals("sbtl") || handler.equals("subt")
                                || handler.equals("text") || handler.equals("clcp")) s.add(lang);
                    }
                }
                if (a.isEmpty()) return null;
                return new List[]{a, s};
            }
            if (tipo.equals("mdat")) return null;     // chegou aos dados sem achar moov
            pos += tam;
        }
        return null;
    }

    private static List<int[]> filhos(byte[] b, int i, int fim, String quero) {
        List<int[]> out = new ArrayList<>();
        while (i + 8 <= fim) {
            long tam = u32(b, i); int hdr = 8;
            if (tam == 1 && i + 16 <= fim) { tam = (u32(b, i + 8) << 32) | u32(b, i + 12); hdr = 16; }
            if (tam == 0) tam = fim - i;
            if (tam < hdr) break;
            if (quatro(b, i + 4).equals(quero)) out.add(new int[]{i + hdr, (int) Math.min(fim, i + tam)});
            i += tam;
        }
        return out;
    }

    private static long u32(byte[] b, int i) {
        return ((long) (b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    private static String quatro(byte[] b, int i) {
        return new String(new char[]{ (char)(b[i] & 0xFF), (char)(b[i + 1] & 0xFF),
                (char)(b[i + 2] & 0xFF), (char)(b[i + 3] & 0xFF) });
    }

    /** Traça o fiapo inicial do arquivo — só para depurar arquivo sem identificação. */
    private static String caixas(byte[] b, int n) {
        StringBuilder s = new StringBuilder();
        int pos = 0;
        while (pos + 8 <= n && s.length() < 200) {
            long tam = u32(b, pos); String t = quatro(b, pos + 4);
            if (!t.matches("[a-zA-Z0-9 ]{4}")) break;
            if (tam == 1 && pos + 16 <= n) tam = (u32(b, pos + 8) << 32) | u32(b, pos + 12);
            s.append(t).append(' ').append(tam).append(", ");
            if (tam < 8) break;
            pos += (int) Math.min(tam, Integer.MAX_VALUE);
        }
        if (s.length() == 0) {             // sem caixas legíveis: mostra os primeiros bytes
            for (int i = 0; i < 8 && i < n; i++) s.append(String.format("%02x", b[i] & 0xFF));
        }
        return s.toString();
    }

    /** Lê o idioma de bytes já em memória: tenta o formato indicado e depois o outro. */
    static List<String>[] lerBytes(byte[] b, int n, boolean mkv) {
        List<String>[] iv = mkv ? matroska(b, n) : mp4(b, n);
        if (iv != null) return iv;
        // tenta o outro formato
        return mkv ? mp4(b, n) : matroska(b, n);
    }
}
