/*
 * Reads the full history of each configured Telegram channel and turns video or document posts,
 * and text posts carrying a direct video link, into Filme entries with title, season/episode,
 * language tag, metadata and cover photo. atualizar is the only writer: juntarCanal (called from
 * chatsMembro) fills TIPOS, and atualizar uses that type to decide how each channel is parsed. It
 * then stores the result as one JSON array in the app's files directory. salvos keeps a parsed
 * copy keyed by the file's path and modification time, and filmes, series and serie build their
 * views from it. salvar, ler and copia go over every instance field of Filme by reflection, so
 * adding a field to Filme changes the saved format automatically.
 */
package com.melnofen;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catálogo da pasta PEDIDOS, lido das postagens dos canais: cada vídeo (ou
 * link direto) vira um filme ou um episódio. A primeira linha da legenda é o
 * título; "S01E02", "1x02" ou "T1E2" marcam o episódio (o que vem antes é a
 * série, o que vem depois o nome do episódio); linhas "Gênero:", "Sinopse:",
 * "Lançamento:", "Nota:" e "vod:" completam os dados. A foto postada antes do
 * vídeo é a capa dele (a de uma série vale para os episódios seguintes dela);
 * a foto que responde a um vídeo é a capa forçada dele. Num canal de série
 * marcado com o bit 4 (configurado por id ou vindo de pasta) o canal inteiro é
 * uma série só, com o nome e a foto do canal. O catálogo fica num arquivo e as
 * telas o leem sem o Telegram.
 */
final class TgFilmes {

    static volatile boolean depurar;
    /** Canais a conferir de novo (bot leitor): a próxima leitura os relê e tira daqui. */
    static final Set<Long> VERIFICAR = ConcurrentHashMap.newKeySet();

    /** Tipo de cada canal juntado: 1 filmes, 2 séries, 4 o canal é uma série só. */
    private static final Map<Long, Integer> TIPOS = new ConcurrentHashMap<>();
    /**
     * Lives in getFilesDir(); salvar writes it through a ".tmp" sibling that is then renamed over
     * it.
     */
    private static final String ARQUIVO = "priv8_tg_catalogo.json";
    /**
     * Two alternatives: S/T form (groups 1 and 2) or NxM form (groups 3 and 4); the lookbehind
     * forbids a letter or digit before the season, so "1080x720" never matches and "S01E02" gives
     * season 1, episode 2.
     */
    private static final Pattern EPISODIO = Pattern.compile(
            "(?i)(?<![\\p{L}\\d])(?:S|T)(\\d{1,2})\\s*E(\\d{1,3})(?!\\d)|(?<![\\p{L}\\d])(\\d{1,2})x(\\d{1,3})(?!\\d)");
    /**
     * Only a trailing "[DUB]" or "[LEG]", case-sensitive, which is exactly the form comIdioma
     * appends.
     */
    private static final Pattern ETIQUETA = Pattern.compile("\\s*\\[(DUB|LEG)\\]\\s*$");
    /**
     * Free-form words anywhere in a title; optional surrounding brackets are part of the match, so
     * removing it leaves no empty "()" behind.
     */
    private static final Pattern LEG = Pattern.compile("(?iu)[\\[(]?\\b(legendad[oa]|leg)\\b[\\])]?");
    /**
     * Besides "dub"/"dublado", "dual", "dual áudio" and "nacional" also count as dubbed.
     */
    private static final Pattern DUB = Pattern.compile("(?iu)[\\[(]?\\b(dublad[oa]|dub|dual( [aá]udio)?|nacional)\\b[\\])]?");
    private static final Pattern ANO = Pattern.compile("\\((19|20)\\d\\d\\)");
    /**
     * The first http(s) URL ending in a video extension, optionally with a query, and followed by
     * whitespace or end of text.
     */
    private static final Pattern LINK = Pattern.compile(
            "(?i)https?://\\S+?\\.(mp4|mkv|avi|m4v|ts|mov|webm|m3u8)(\\?\\S*)?(?=\\s|$)");
    /**
     * A "field: value" line; ':', '=' and '-' all work as separators, and the accents in
     * "gênero"/"lançamento" are optional.
     */
    private static final Pattern DADO = Pattern.compile(
            "(?i)^(g[eê]nero|sinopse|lan[cç]amento|ano|nota|vod)\\s*[:=-]\\s*(.*)$");

    /**
     * Parsed file contents; cacheDe holds the path plus lastModified they were read from, and
     * salvar sets cache to null after writing.
     */
    private static List<Filme> cache;
    private static String cacheDe = "";

    private TgFilmes() {}

    /** Um vídeo do canal: filme, episódio ou (com ehSerie) a capa de uma série. */
    static class Filme {
        /**
         * chat/msg identify the post, capaChat/capaMsg the cover photo (capaMsg 0 means none), and
         * data is the post date used to order the saved list.
         */
        long chat, msg, capaChat, capaMsg, data;
        int temporada, episodio, dur, vodId, alt, capaLarg;
        boolean ehSerie, marca, capaForcada;
        /**
         * uid is the file's remote unique id, or "chat:msg" when there is none. Every instance
         * field here becomes a JSON key, and ler can only restore long, int, boolean and String
         * fields.
         */
        String titulo = "", uid = "", capaUid = "", linkDireto = "", epTitulo = "", nomeArq = "",
                genero = "", sinopse = "", lancamento = "", nota = "", canal = "";

        /**
         * episodio is the only test: titular sets it from a marker or, in series channels, from
         * the posting count.
         */
        boolean ehEpisodio() {
            return episodio > 0;
        }
    }

    /** Os episódios salvos com o mesmo título. */
    static class Serie {
        /**
         * chave groups the episodes; nome is the title of the first episode added, which is the
         * newest one because salvos is sorted newest first.
         */
        String nome = "", chave = "", sinopse = "", genero = "", lancamento = "", nota = "";
        final List<Filme> eps = new ArrayList<>();

        /** A capa da série: a do primeiro episódio que tem capa, ou a foto do canal. */
        Filme capa() {
            // eps is never empty here, because series() creates a Serie only when it adds an
            // episode to it.
            Filme base = eps.get(0);
            for (Filme e : eps) {
                if (e.capaMsg != 0) {
                    base = e;
                    break;
                }
            }
            // Works on a copy, so the episode kept in eps is not altered.
            Filme c = copia(base);
            c.ehSerie = true;
            c.titulo = nome;
            c.temporada = 0;
            c.episodio = 0;
            // No episode has a cover: the result points at the episode's chat with capaMsg -1,
            // which keeps it apart from the 0 that means "no cover".
            if (c.capaMsg == 0) {
                c.capaChat = c.chat;
                c.capaMsg = -1;
            }
            return c;
        }

        int id() {
            // The mask makes the hash non-negative in long arithmetic before the modulo, so the
            // result always falls in [BASE, BASE + FAIXA), e.g. hashCode -1 becomes 2147483647.
            return TgNativo.BASE + (int) ((chave.hashCode() & 0x7FFFFFFFL) % TgNativo.FAIXA);
        }

        List<Integer> temporadas() {
            // TreeSet gives the distinct seasons in ascending order; a "S00Exx" marker yields a
            // season 0 entry.
            TreeSet<Integer> t = new TreeSet<>();
            for (Filme e : eps) t.add(e.temporada);
            return new ArrayList<>(t);
        }

        List<Filme> daTemporada(int t) {
            List<Filme> l = new ArrayList<>();
            for (Filme e : eps) if (e.temporada == t) l.add(e);
            // Collections.sort is stable, so episodes sharing a number keep their saved order,
            // newest first.
            Collections.sort(l, (a, b) -> Integer.compare(a.episodio, b.episodio));
            return l;
        }
    }

    // ------------------------------------------------------------ leitura salva

    /** Tudo o que foi lido: filmes e episódios, do mais novo ao mais antigo. */
    static synchronized List<Filme> salvos(Context ctx) {
        File f = new File(ctx.getFilesDir(), ARQUIVO);
        // The file is parsed again only when its path or modification time changed since the last
        // load.
        if (cache == null || !cacheDe.equals(f.getPath() + f.lastModified())) {
            cacheDe = f.getPath() + f.lastModified();
            cache = ler(ctx);
        }
        // The list is a fresh copy, but the Filme objects are the cached ones, so changing a field
        // changes what later callers see.
        return new ArrayList<>(cache);
    }

    static List<Filme> filmes(Context ctx) {
        List<Filme> l = new ArrayList<>();
        for (Filme f : salvos(ctx)) if (!f.ehEpisodio()) l.add(f);
        return l;
    }

    /** Séries pela chave do título, a de episódio mais novo primeiro. */
    static List<Serie> series(Context ctx) {
        // LinkedHashMap keeps first-seen order, so over the newest-first list the series with the
        // newest episode comes first.
        Map<String, Serie> m = new LinkedHashMap<>();
        for (Filme f : salvos(ctx)) {
            if (!f.ehEpisodio()) continue;
            String k = chave(f.titulo)[0];
            Serie s = m.get(k);
            if (s == null) {
                s = new Serie();
                s.nome = f.titulo;
                s.chave = k;
                m.put(k, s);
            }
            s.eps.add(f);
            // Each metadata field takes the first non-empty value, which comes from the newest
            // episode that has it.
            if (s.genero.isEmpty()) s.genero = f.genero;
            if (s.sinopse.isEmpty()) s.sinopse = f.sinopse;
            if (s.lancamento.isEmpty()) s.lancamento = f.lancamento;
            if (s.nota.isEmpty()) s.nota = f.nota;
        }
        return new ArrayList<>(m.values());
    }

    static Serie serie(Context ctx, String chave) {
        // Rebuilds every series on each call.
        for (Serie s : series(ctx)) if (s.chave.equals(chave)) return s;
        return null;
    }

    /** [0] a chave da série (nome sem acentos nem sinais, mais a etiqueta), [1] a etiqueta. */
    static String[] chave(String titulo) {
        String tag = idioma(titulo);
        // Example: "Três Irmãos [LEG]" loses the tag, NFD plus mark removal gives "Tres Irmaos",
        // and lowercasing and collapsing non-alphanumerics gives "tres irmaos", so the key is
        // "tres irmaos leg". The dubbed and subtitled versions therefore become separate series.
        String base = Normalizer.normalize(ETIQUETA.matcher(titulo).replaceFirst(""), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
        return new String[]{tag.isEmpty() ? base : base + " " + tag.toLowerCase(Locale.ROOT), tag};
    }

    /** A etiqueta de idioma do título ("DUB", "LEG"), ou "". */
    static String idioma(String titulo) {
        Matcher m = ETIQUETA.matcher(titulo);
        return m.find() ? m.group(1) : "";
    }

    static String comIdioma(String titulo, String tag) {
        // Any existing trailing tag is replaced, e.g. ("Filme [DUB]", "LEG") gives "Filme [LEG]".
        return ETIQUETA.matcher(titulo).replaceFirst("") + " [" + tag + "]";
    }

    /** Aplica de novo as etiquetas de idioma (LEG) ao que está salvo. */
    static synchronized int retitular(Context ctx) {
        // Reads the file with ler instead of the cache, so marking never touches the shared cached
        // objects; the file is rewritten only when marcar reports a positive count.
        List<Filme> l = ler(ctx);
        int n = TgIdioma.marcar(ctx, l);
        if (n > 0) salvar(ctx, l);
        return n;
    }

    // ----------------------------------------------------------------- canais

    /** Junta o canal à lista (uma vez) e soma o tipo dele. */
    static void juntarCanal(List todos, long chatId, int tipo) {
        if (!todos.contains(chatId)) {
            todos.add(chatId);
            TIPOS.put(chatId, tipo);
        } else {
            TIPOS.put(chatId, TIPOS.get(chatId) | tipo);
        }
    }

    /** O id de canal "-100..." do link, ou 0. */
    static long idDoCanal(String link) {
        String s = link == null ? "" : link.trim();
        // Needs at least five digits after "-100", e.g. "-1001234567890" gives that number and
        // "@canal" gives 0.
        return s.matches("-100\\d{5,}") ? Long.parseLong(s) : 0;
    }

    /** Abre pelo id um canal que o cliente ainda não conhece. */
    static void abrirPorId(Tg tg, long id) throws Exception {
        // Turns the "-100…" chat id back into the supergroup id: for -1001234567890,
        // -1000000000000 - id gives 1234567890.
        tg.chamar(Tg.obj("@type", "createSupergroupChat", "supergroup_id", -1000000000000L - id,
                "force", false), 20000);
    }

    /**
     * Os canais configurados em que a conta já está (sem entrar em nenhum): de
     * cada grupo, o primeiro que está no ar.
     */
    static List<Long> chatsMembro(Context ctx, Tg tg, Map<Long, String> nomes) {
        // Config arrays "filmes" (type 1) and "series" (type 2) hold groups of alternative links;
        // each group stops at its first usable link. Series channels reached through a folder or a
        // numeric id get type 6 (2|4), meaning the whole channel is one series.
        List<Long> out = new ArrayList<>();
        JSONObject cfg = Tg.config(ctx);
        for (int tipo = 1; tipo <= 2; tipo++) {
            JSONArray grupos = cfg.optJSONArray(tipo == 1 ? "filmes" : "series");
            for (int i = 0; grupos != null && i < grupos.length(); i++) {
                for (String link : TelegramActivity.grupo(grupos.opt(i))) {
                    try {
                        if (TelegramActivity.ehPasta(link)) {
                            if (!tg.bot) {
                                for (long id : TelegramActivity.chatsDaPasta(tg, link, false)) {
                                    juntarCanal(out, id, tipo == 2 ? 6 : tipo);
                                    nomes.put(id, TelegramActivity.abrirCanal(tg, id));
                                }
                            }
                            // A folder link ends its group even for a bot, which adds nothing from
                            // the folder.
                            break;
                        }
                        long id = idDoCanal(link);
                        String conv = TelegramActivity.convite(link);
                        if (id != 0) {
                            abrirPorId(tg, id);
                        } else if (tg.bot) {
                            // Without a numeric id a bot can't resolve invite links or usernames,
                            // so it moves on to the next link.
                            continue;
                        } else if (conv != null) {
                            id = tg.chamar(Tg.obj("@type", "checkChatInviteLink", "invite_link", conv), 20000)
                                    .optLong("chat_id");
                        } else {
                            // The username is the link without its prefix, a leading "@" and any
                            // path after the first "/".
                            id = tg.chamar(Tg.obj("@type", "searchPublicChat", "username",
                                    TelegramActivity.semPrefixo(link).replaceFirst("^@", "").replaceFirst("/.*$", "")),
                                    20000).optLong("id");
                        }
                        // Membership is checked only for invite links; every resolved channel must
                        // also pass noAr.
                        if (id == 0 || (conv != null && !TelegramActivity.membro(tg, id)) || !TelegramActivity.noAr(tg, id)) continue;
                        juntarCanal(out, id, tipo == 2 && idDoCanal(link) != 0 ? 6 : tipo);
                        nomes.put(id, TelegramActivity.abrirCanal(tg, id));
                        break;
                    } catch (Exception e) {
                        // Any failing link is only logged, and the loop tries the next alternative
                        // in the group.
                        Log.w("priv8tg", "canal " + link + ": " + e.getMessage());
                    }
                }
            }
        }
        return out;
    }

    /**
     * Relê os canais e salva o catálogo. Canal que falha mantém o que já tinha;
     * na primeira leitura, o primeiro canal lido já aparece como prévia.
     */
    static void atualizar(Context ctx, Tg tg, List<Long> chats, Map<Long, String> nomes) throws Exception {
        // antigos comes from the cached file. canais and posts are parallel lists that hold only
        // the channels read successfully; they are handed to TgLegendaArq.mapear.
        List<Filme> antigos = salvos(ctx), todos = new ArrayList<>();
        List<long[]> canais = new ArrayList<>();
        List<List<JSONObject>> posts = new ArrayList<>();
        int falhas = 0;
        Exception ultima = null;
        for (long chat : chats) {
            // A channel missing from TIPOS is read as type 1, plain movies.
            Integer tipo = TIPOS.get(chat);
            List<JSONObject> dele = new ArrayList<>();
            try {
                todos.addAll(lerCanal(tg, chat, tipo == null ? 1 : tipo,
                        nomes.get(chat) == null ? "" : nomes.get(chat), dele));
                canais.add(new long[]{chat, tipo == null ? 1 : tipo});
                posts.add(dele);
                TgCapas.CANAIS_PRONTOS.add(chat);
            } catch (Exception e) {
                Log.w("priv8tg", "ler canal " + chat + ": " + e.getMessage());
                falhas++;
                ultima = e;
                // A failed channel keeps its previously saved entries, so one bad read doesn't
                // empty it.
                for (Filme f : antigos) if (f.chat == chat) todos.add(f);
            }
            // On a first read of several channels, this partial catalogue is saved exactly once,
            // right after the first channel succeeds; an earlier failure cancels the preview.
            if (antigos.isEmpty() && chats.size() > 1 && canais.size() == 1 && falhas == 0) {
                salvar(ctx, todos);
                TgPasta.previaPronta();
            }
        }
        // Throws only when every channel failed; an empty chats list leaves ultima null and saves
        // an empty catalogue.
        if (falhas == chats.size() && ultima != null) throw ultima;
        TgIdioma.marcar(ctx, todos);
        TgLegendaArq.mapear(ctx, canais, posts);
        salvar(ctx, todos);
        // Failed channels are also removed from VERIFICAR.
        VERIFICAR.removeAll(chats);
    }

    /** Histórico inteiro do canal, do post mais antigo ao mais novo. */
    private static List<JSONObject> historico(Tg tg, long chat) throws Exception {
        // Pages of 100 go from the newest message back through older ones; a page can repeat the
        // from_message_id message, which is skipped. The loop stops on a page with nothing new,
        // and the list is reversed so lerCanal sees a cover photo before the video it belongs to.
        List<JSONObject> out = new ArrayList<>();
        long de = 0;
        while (true) {
            JSONArray ms = tg.chamar(Tg.obj("@type", "getChatHistory", "chat_id", chat, "from_message_id", de,
                    "offset", 0, "limit", 100, "only_local", false), 30000).optJSONArray("messages");
            int novos = 0;
            for (int i = 0; ms != null && i < ms.length(); i++) {
                JSONObject m = ms.getJSONObject(i);
                if (m.optLong("id") == de) continue;
                out.add(m);
                novos++;
            }
            if (novos == 0) break;
            de = out.get(out.size() - 1).optLong("id");
        }
        Collections.reverse(out);
        return out;
    }

    /**
     * Walks the posts oldest first. capa is the pending cover photo, capaDe the series key it was
     * already given to, porMsg lets a reply photo find its video, and contagem numbers unnumbered
     * episodes. Every document post is also appended to posts, videos or not.
     */
    private static List<Filme> lerCanal(Tg tg, long chat, int tipo, String nomeCanal, List<JSONObject> posts)
            throws Exception {
        List<Filme> itens = new ArrayList<>();
        Map<Long, Filme> porMsg = new HashMap<>();
        Map<String, Integer> contagem = new HashMap<>();
        JSONObject capa = null;
        String capaDe = null;
        for (JSONObject m : historico(tg, chat)) {
            JSONObject c = m.optJSONObject("content");
            if (c == null) continue;
            String tipoMsg = c.optString("@type");
            JSONObject rt = m.optJSONObject("reply_to");
            long resposta = rt == null ? 0 : rt.optLong("message_id");
            String legenda = c.optJSONObject("caption") == null ? "" : c.optJSONObject("caption").optString("text");
            if ("messagePhoto".equals(tipoMsg)) {
                Filme alvo = porMsg.get(resposta);
                // A photo replying to an item already read becomes that item's forced cover; any
                // other photo replaces the pending one.
                if (alvo != null) {
                    capa(alvo, m, legenda);
                    alvo.capaForcada = true;
                } else {
                    capa = m;
                    capaDe = null;
                }
                continue;
            }
            Filme f = new Filme();
            f.chat = chat;
            f.msg = m.optLong("id");
            f.data = m.optLong("date");
            f.canal = nomeCanal;
            String nome = "";
            if ("messageText".equals(tipoMsg)) {
                legenda = c.optJSONObject("text") == null ? "" : c.optJSONObject("text").optString("text");
                Matcher l = LINK.matcher(legenda);
                // Text posts without a video link are skipped; with one, the link is cut out and
                // the rest of the text serves as the caption.
                if (!l.find()) continue;
                f.linkDireto = l.group();
                legenda = LINK.matcher(legenda).replaceAll("").trim();
                f.uid = chat + ":" + f.msg;
            } else {
                JSONObject midia = c.optJSONObject("messageVideo".equals(tipoMsg) ? "video" : "document");
                if (midia == null) continue;
                JSONObject arq = midia.optJSONObject("messageVideo".equals(tipoMsg) ? "video" : "document");
                nome = midia.optString("file_name");
                // Counts as video by message type, a "video/" MIME type or the file extension.
                boolean video = "messageVideo".equals(tipoMsg) || midia.optString("mime_type").startsWith("video/")
                        || nome.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|mkv|avi|m4v|ts|mov|webm)$");
                JSONObject rem = arq == null ? null : arq.optJSONObject("remote");
                String unico = rem == null ? "" : rem.optString("unique_id");
                // Recorded before the video check, so non-video documents reach posts too.
                posts.add(new JSONObject().put("id", f.msg).put("t", video ? "video" : "").put("arq", nome)
                        .put("rt", resposta).put("uid", unico.isEmpty() ? chat + ":" + f.msg : unico));
                if (!video) continue;
                f.uid = unico.isEmpty() ? chat + ":" + f.msg : unico;
                f.nomeArq = nome;
                f.dur = midia.optInt("duration");
                f.alt = midia.optInt("height");
            }
            // A legenda de uma capa ainda não usada completa a do vídeo.
            String capaLegenda = capa == null || capaDe != null || capa.optJSONObject("content").optJSONObject("caption") == null
                    ? "" : capa.optJSONObject("content").optJSONObject("caption").optString("text");
            // Bit 4 passes the channel name as the series name; bit 2 marks a series channel, and
            // type 6 sets both.
            titular(f, legenda, capaLegenda, nome, (tipo & 4) != 0 ? nomeCanal : null, (tipo & 2) != 0, contagem);
            String k = chave(f.titulo)[0];
            // A movie consumes the pending cover; an episode binds it to its series key. For
            // example, photo, S01E01, S01E02, movie gives both episodes the photo and the movie
            // none, until a new photo arrives.
            if (capa != null && (capaDe == null || (f.ehEpisodio() && capaDe.equals(k)))) {
                capa(f, capa, "");
                if (f.ehEpisodio()) capaDe = k;
                else capa = null;
            }
            itens.add(f);
            porMsg.put(f.msg, f);
        }
        return itens;
    }

    /** Título, episódio, idioma e dados da legenda (e da legenda da capa). */
    private static void titular(Filme f, String legenda, String daCapa, String nomeArq, String serieDoCanal,
                                boolean canalDeSerie, Map<String, Integer> contagem) {
        String titulo = "";
        // The post caption is read first, then the cover caption. Field values set from the
        // caption win, and the cover caption's synopsis is used only if the caption had none.
        for (String texto : new String[]{legenda, daCapa}) {
            // Em cada texto a primeira linha livre é o título; as outras, a sinopse.
            boolean primeira = true;
            StringBuilder sinopse = new StringBuilder();
            for (String linha : texto.split("\n")) {
                linha = linha.trim();
                Matcher d = DADO.matcher(linha);
                if (linha.isEmpty()) continue;
                if (!d.find()) {
                    // The title is the first free line of the first text that has one; a cover
                    // caption's first free line is dropped even when the title was already set.
                    if (primeira && titulo.isEmpty()) titulo = linha;
                    else if (!primeira) sinopse.append(sinopse.length() > 0 ? "\n" : "").append(linha);
                    primeira = false;
                    continue;
                }
                String campo = d.group(1).toLowerCase(Locale.ROOT), valor = d.group(2).trim();
                if (campo.startsWith("g") && f.genero.isEmpty()) f.genero = valor;
                else if ((campo.startsWith("lan") || campo.equals("ano")) && f.lancamento.isEmpty()) f.lancamento = valor;
                else if (campo.equals("nota") && f.nota.isEmpty()) f.nota = valor;
                else if (campo.equals("vod") && valor.matches("\\d+")) f.vodId = Integer.parseInt(valor);
                else if (campo.equals("sinopse")) sinopse.append(sinopse.length() > 0 ? "\n" : "").append(valor);
            }
            if (f.sinopse.isEmpty()) f.sinopse = sinopse.toString().trim();
        }
        // Fallback from the file name, e.g. "Meu.Filme.2020.mkv" gives "Meu Filme 2020".
        if (titulo.isEmpty()) titulo = nomeArq.replaceFirst("\\.[A-Za-z0-9]{2,4}$", "").replace('.', ' ').replace('_', ' ');
        // Trims leading and trailing symbols such as emoji, keeping letters, digits and brackets,
        // e.g. "🎬 Filme (2020) ✅" gives "Filme (2020)".
        titulo = titulo.replaceAll("^[^\\p{L}\\p{N}(\\[]+|[^\\p{L}\\p{N})\\]]+$", "").trim();
        Matcher e = EPISODIO.matcher(titulo);
        if (!e.find()) e = EPISODIO.matcher(nomeArq);
        else e.reset();
        if (e.find()) {
            f.temporada = Integer.parseInt(e.group(1) != null ? e.group(1) : e.group(3));
            f.episodio = Integer.parseInt(e.group(2) != null ? e.group(2) : e.group(4));
            // Splits only when the marker came from the title: "Série - S01E02 - Piloto" gives
            // title "Série", season 1, episode 2, episode title "Piloto".
            if (e.group().length() > 0 && titulo.contains(e.group())) {
                f.epTitulo = titulo.substring(titulo.indexOf(e.group()) + e.group().length())
                        .replaceAll("^[\\s\\-–|:.]+", "").trim();
                titulo = titulo.substring(0, titulo.indexOf(e.group())).replaceAll("[\\s\\-–|:.]+$", "").trim();
            }
        } else if (canalDeSerie) {
            f.temporada = 1;
        }
        if (serieDoCanal != null && canalDeSerie) {
            // In a whole-channel series the caption title becomes the episode name, unless it
            // equals the channel name.
            if (f.epTitulo.isEmpty() && !titulo.equalsIgnoreCase(serieDoCanal)) f.epTitulo = titulo;
            titulo = serieDoCanal;
        }
        // LEG is tested first, so a title with both gets LEG. All matches of the chosen pattern
        // are removed and the tag appended, e.g. "Filme Dublado" gives "Filme [DUB]".
        String tag = LEG.matcher(titulo).find() ? "LEG" : DUB.matcher(titulo).find() ? "DUB" : "";
        if (!tag.isEmpty()) titulo = comIdioma((tag.equals("LEG") ? LEG : DUB).matcher(titulo).replaceAll("").trim(), tag);
        f.titulo = titulo.isEmpty() ? "Vídeo" : titulo;
        Matcher ano = ANO.matcher(f.titulo);
        if (f.lancamento.isEmpty() && ano.find()) f.lancamento = ano.group().replaceAll("[()]", "");
        if (canalDeSerie && f.episodio == 0) {
            // Sem número: os episódios da série contam na ordem das postagens.
            String k = chave(f.titulo)[0];
            // The count is kept per series key: after a marked E05, an unnumbered post becomes
            // episode 6.
            f.episodio = contagem.containsKey(k) ? contagem.get(k) + 1 : 1;
        }
        if (f.ehEpisodio()) {
            String k = chave(f.titulo)[0];
            // Both marked and counted episodes raise the highest number seen for their key.
            contagem.put(k, Math.max(f.episodio, contagem.containsKey(k) ? contagem.get(k) : 0));
        }
    }

    /** A foto da mensagem vira a capa do item; a legenda dela completa os dados. */
    private static void capa(Filme f, JSONObject m, String legenda) {
        JSONObject foto = m.optJSONObject("content").optJSONObject("photo");
        JSONArray tamanhos = foto == null ? null : foto.optJSONArray("sizes");
        // The last entry of "sizes" is the one taken as the cover.
        JSONObject maior = tamanhos == null || tamanhos.length() == 0 ? null : tamanhos.optJSONObject(tamanhos.length() - 1);
        f.capaChat = m.optLong("chat_id");
        f.capaMsg = m.optLong("id");
        if (maior != null) {
            f.capaLarg = maior.optInt("width");
            JSONObject rem = maior.optJSONObject("photo") == null ? null : maior.optJSONObject("photo").optJSONObject("remote");
            f.capaUid = rem == null ? "" : rem.optString("unique_id");
        }
        // A caption is parsed into a throwaway Filme, and only its synopsis and genre fill fields
        // still empty.
        if (!legenda.isEmpty()) {
            Filme dados = new Filme();
            titular(dados, legenda, "", "", null, false, new HashMap<String, Integer>());
            if (f.sinopse.isEmpty()) f.sinopse = dados.sinopse;
            if (f.genero.isEmpty()) f.genero = dados.genero;
        }
    }

    // ------------------------------------------------------------------- disco

    private static synchronized void salvar(Context ctx, List<Filme> lista) {
        List<Filme> l = new ArrayList<>(lista);
        // Newest post date first, then higher message id; salvos, filmes and series rely on this
        // order.
        Collections.sort(l, (a, b) -> a.data != b.data ? Long.compare(b.data, a.data) : Long.compare(b.msg, a.msg));
        try {
            JSONArray arr = new JSONArray();
            for (Filme f : l) {
                JSONObject o = new JSONObject();
                for (Field c : campos()) o.put(c.getName(), c.get(f));
                arr.put(o);
            }
            File f = new File(ctx.getFilesDir(), ARQUIVO), tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The complete file is written to .tmp first and then renamed, so a reader never
            // parses a half-written catalogue.
            tmp.renameTo(f);
            // Dropping the cache makes the series(ctx) call below reload from the new file.
            cache = null;
            Set<String> vistos = new HashSet<>();
            // Movies are counted by uid, so the same file posted in two channels counts once;
            // episodes are left out.
            for (Filme x : l) if (!x.ehEpisodio()) vistos.add(x.uid.isEmpty() ? x.chat + ":" + x.msg : x.uid);
            ctx.getSharedPreferences("priv8_tg", Context.MODE_PRIVATE).edit()
                    .putInt("qtd_filmes", vistos.size()).putInt("qtd_series", series(ctx).size())
                    .putLong("filmes_em", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            Log.w("priv8tg", "salvar catálogo: " + e);
        }
    }

    private static List<Filme> ler(Context ctx) {
        List<Filme> l = new ArrayList<>();
        try {
            File f = new File(ctx.getFilesDir(), ARQUIVO);
            // A missing file means an empty catalogue.
            if (!f.exists()) return l;
            JSONArray arr = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Filme x = new Filme();
                for (Field c : campos()) {
                    // Keys missing from the JSON keep the field defaults, so files written before
                    // a field existed still load.
                    if (!o.has(c.getName())) continue;
                    Class<?> t = c.getType();
                    c.set(x, t == long.class ? o.getLong(c.getName()) : t == int.class ? o.getInt(c.getName())
                            : t == boolean.class ? o.getBoolean(c.getName()) : o.getString(c.getName()));
                }
                l.add(x);
            }
        } catch (Exception e) {
            // A parse error returns whatever entries were read before it.
            Log.w("priv8tg", "ler catálogo: " + e);
        }
        return l;
    }

    private static List<Field> campos() {
        List<Field> l = new ArrayList<>();
        for (Field c : Filme.class.getDeclaredFields()) {
            // Only non-synthetic instance fields; the JSON uses names, so the order
            // getDeclaredFields returns doesn't matter.
            if (!c.isSynthetic() && !Modifier.isStatic(c.getModifiers())) {
                c.setAccessible(true);
                l.add(c);
            }
        }
        return l;
    }

    private static Filme copia(Filme f) {
        Filme c = new Filme();
        try {
            // Field-by-field copy; all fields are primitives or Strings.
            for (Field x : campos()) x.set(c, x.get(f));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return c;
    }
}
