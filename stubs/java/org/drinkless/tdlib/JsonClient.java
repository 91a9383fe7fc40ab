// Stand-in for TDLib's Java JSON interface (org.drinkless.tdlib.JsonClient) and Telegram's servers: answers the app's requests from a local folder.
package org.drinkless.tdlib;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Telegram is read from the folder named by the system property {@code tdlib.pasta}, file
 * {@code telegram.json}: {@code conta} {id, senha, dica, bot_token}; {@code chats} [{id, title,
 * username, convite, membro, restricao, foto, posts: [{id, date, tipo: video|documento|foto|texto,
 * arquivo, legenda, duracao, largura, altura, mime, miniatura, resposta}]}]; {@code pastas}
 * {"addlist/x": [chat ids]}. Media files sit beside it. Sign-in: a QR link that {@link #confirmar}
 * (the phone) accepts, then the optional password; the session is the td.binlog in the database
 * directory. Downloads copy the asked range into the files directory.
 */
public final class JsonClient {

    private static final LinkedBlockingQueue<String> SAIDA = new LinkedBlockingQueue<>();
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Map<Integer, Cliente> CLIENTES = new ConcurrentHashMap<>();
    /** Membros de cada canal, por pasta: o "servidor" lembra as entradas e saídas. */
    private static final Map<String, Set<Long>> MEMBROS = new ConcurrentHashMap<>();

    private JsonClient() {}

    public static int createClientId() {
        int id = IDS.incrementAndGet();
        CLIENTES.put(id, new Cliente(id));
        return id;
    }

    /**
     * Each request is answered on the caller's thread and its answer is queued before send
     * returns. TDLib's send only queues the request and answers later from its own threads.
     */
    public static void send(int clientId, String request) {
        Cliente c = CLIENTES.get(clientId);
        try {
            JSONObject req = new JSONObject(request);
            JSONObject r;
            synchronized (c) {
                try {
                    r = c.responder(req);
                } catch (Exception e) {
                    // Every failure is answered with code 400 here, whereas TDLib gives other
                    // codes for some errors.
                    r = new JSONObject().put("@type", "error").put("code", 400).put("message", e.getMessage());
                }
            }
            if (req.has("@extra")) r.put("@extra", req.get("@extra"));
            c.sair(r);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String receive(double timeout) {
        try {
            return SAIDA.poll((long) (timeout * 1000), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /** O celular lê o QR: a conta do link entra (ou passa para a senha). */
    public static boolean confirmar(String link) throws Exception {
        for (Cliente c : CLIENTES.values()) {
            synchronized (c) {
                if (link.equals(c.linkQr)) {
                    c.linkQr = null;
                    String senha = c.conta().optString("senha");
                    if (senha.isEmpty()) c.entrar();
                    else c.estado(new JSONObject().put("@type", "authorizationStateWaitPassword")
                            .put("password_hint", c.conta().optString("dica")));
                    return true;
                }
            }
        }
        return false;
    }

    private static final class Cliente {
        final int id;
        boolean iniciado;
        String estado = "authorizationStateWaitTdlibParameters";
        String linkQr;
        File banco, arquivos, pasta;
        JSONObject dados;
        final Map<String, Integer> idDe = new ConcurrentHashMap<>();
        final List<Arquivo> lista = new ArrayList<>();

        Cliente(int id) { this.id = id; }

        void sair(JSONObject o) throws Exception { SAIDA.add(o.put("@client_id", id).toString()); }

        void estado(JSONObject st) throws Exception {
            estado = st.getString("@type");
            sair(new JSONObject().put("@type", "updateAuthorizationState").put("authorization_state", st));
        }

        void entrar() throws Exception {
            try {
                Files.write(new File(banco, "td.binlog").toPath(), new byte[]{1});
            } catch (Exception ignored) {}
            estado(new JSONObject().put("@type", "authorizationStateReady"));
        }

        JSONObject conta() throws Exception { return dados.optJSONObject("conta") == null ? new JSONObject() : dados.getJSONObject("conta"); }

        static JSONObject ok() throws Exception { return new JSONObject().put("@type", "ok"); }

        JSONObject responder(JSONObject q) throws Exception {
            if (!iniciado) {
                iniciado = true;
                estado(new JSONObject().put("@type", estado));
            }
            String tipo = q.getString("@type");
            switch (tipo) {
                // Any option name gets the same fixed string here, while TDLib answers each option
                // by its name and with its own value type.
                case "getOption": return new JSONObject().put("@type", "optionValueString").put("value", "1.8.0");
                case "setTdlibParameters":
                    banco = new File(q.getString("database_directory"));
                    arquivos = new File(q.getString("files_directory"));
                    banco.mkdirs();
                    arquivos.mkdirs();
                    pasta = new File(System.getProperty("tdlib.pasta", "telegram"));
                    dados = new JSONObject(new String(Files.readAllBytes(new File(pasta, "telegram.json").toPath()),
                            StandardCharsets.UTF_8));
                    // Only the presence of td.binlog is checked; TDLib keeps its saved session in
                    // that file and reads it back.
                    if (new File(banco, "td.binlog").exists()) entrar();
                    else estado(new JSONObject().put("@type", "authorizationStateWaitPhoneNumber"));
                    return ok();
                case "requestQrCodeAuthentication":
                    if (!estado.equals("authorizationStateWaitPhoneNumber")) throw new Exception("Unexpected requestQrCodeAuthentication");
                    byte[] b = new byte[24];
                    new SecureRandom().nextBytes(b);
                    linkQr = "tg://login?token=" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
                    estado(new JSONObject().put("@type", "authorizationStateWaitOtherDeviceConfirmation").put("link", linkQr));
                    return ok();
                case "checkAuthenticationPassword":
                    if (!estado.equals("authorizationStateWaitPassword")) throw new Exception("Unexpected checkAuthenticationPassword");
                    if (!conta().optString("senha").equals(q.optString("password"))) throw new Exception("PASSWORD_HASH_INVALID");
                    entrar();
                    return ok();
                case "checkAuthenticationBotToken":
                    // A bot token is accepted here in any authorization state, while TDLib takes
                    // it only while waiting for a phone number.
                    if (conta().optString("bot_token").isEmpty() || !conta().optString("bot_token").equals(q.optString("token")))
                        throw new Exception("ACCESS_TOKEN_INVALID");
                    entrar();
                    return ok();
                default:
            }
            if (!estado.equals("authorizationStateReady")) throw new Exception("Unauthorized");
            long chatId = q.optLong("chat_id");
            switch (tipo) {
                // Only the type and the id are filled, while TDLib returns the whole user with
                // names, status and more.
                case "getMe": return new JSONObject().put("@type", "user").put("id", conta().optLong("id"));
                case "getChat": return chat(canal(chatId));
                case "createSupergroupChat": return chat(canal(-1000000000000L - q.getLong("supergroup_id")));
                case "getSupergroup": {
                    JSONObject c = canal(-1000000000000L - q.getLong("supergroup_id"));
                    return new JSONObject().put("@type", "supergroup").put("id", q.getLong("supergroup_id"))
                            .put("status", new JSONObject().put("@type", membros().contains(c.getLong("id"))
                                    ? "chatMemberStatusMember" : "chatMemberStatusLeft"))
                            .put("restriction_info", new JSONObject().put("@type", "restrictionInfo")
                                    .put("restriction_reason", c.optString("restricao")));
                }
                case "searchPublicChat":
                    for (JSONObject c : canais()) if (q.getString("username").equalsIgnoreCase(c.optString("username"))) return chat(c);
                    throw new Exception("USERNAME_NOT_OCCUPIED");
                case "checkChatInviteLink": {
                    JSONObject c = porConvite(q.getString("invite_link"));
                    return new JSONObject().put("@type", "chatInviteLinkInfo").put("title", c.optString("title"))
                            .put("chat_id", membros().contains(c.getLong("id")) ? c.getLong("id") : 0);
                }
                case "joinChatByInviteLink": {
                    JSONObject c = porConvite(q.getString("invite_link"));
                    membros().add(c.getLong("id"));
                    return chat(c);
                }
                case "joinChat": membros().add(canal(chatId).getLong("id")); return ok();
                case "leaveChat": membros().remove(canal(chatId).getLong("id")); return ok();
                case "openChat": canal(chatId); return ok();
                case "checkChatFolderInviteLink": {
                    JSONArray ids = pasta(q.getString("invite_link"));
                    JSONArray ja = new JSONArray(), faltam = new JSONArray();
                    for (int i = 0; i < ids.length(); i++) (membros().contains(ids.getLong(i)) ? ja : faltam).put(ids.getLong(i));
                    return new JSONObject().put("@type", "chatFolderInviteLinkInfo")
                            .put("added_chat_ids", ja).put("missing_chat_ids", faltam);
                }
                case "addChatFolderByInviteLink": {
                    JSONArray ids = pasta(q.getString("invite_link"));
                    for (int i = 0; i < ids.length(); i++) membros().add(ids.getLong(i));
                    return ok();
                }
                case "getChatHistory": {
                    JSONObject c = legivel(chatId);
                    long de = q.optLong("from_message_id");
                    JSONArray posts = c.optJSONArray("posts"), out = new JSONArray();
                    // The offset and only_local arguments are ignored, so a negative offset adds
                    // no newer messages as it does in TDLib. Each call returns up to limit
                    // messages at once, counting back from the newest post or from
                    // from_message_id.
                    for (int i = posts == null ? -1 : posts.length() - 1; i >= 0 && out.length() < q.optInt("limit", 100); i--) {
                        JSONObject p = posts.getJSONObject(i);
                        if (de == 0 || (p.getLong("id") << 20) <= de) out.put(mensagem(c, p));
                    }
                    return new JSONObject().put("@type", "messages").put("total_count", out.length()).put("messages", out);
                }
                case "getMessage": {
                    JSONObject c = legivel(chatId);
                    JSONArray posts = c.optJSONArray("posts");
                    for (int i = 0; posts != null && i < posts.length(); i++)
                        if (posts.getJSONObject(i).getLong("id") << 20 == q.getLong("message_id")) return mensagem(c, posts.getJSONObject(i));
                    throw new Exception("Message not found");
                }
                default:
            }
            Arquivo a = arquivo(q.optInt("file_id"));
            switch (tipo) {
                case "getFile": return a.json();
                // The asked range is copied in full before the answer, whatever the synchronous
                // and priority arguments say. In TDLib a call that is not synchronous returns at
                // once and the download goes on in the background with later updateFile updates.
                case "downloadFile": {
                    long de = q.optLong("offset"), ate = q.optLong("limit") <= 0 ? a.tamanho : Math.min(a.tamanho, de + q.optLong("limit"));
                    a.baixar(de, ate);
                    JSONObject f = a.json();
                    sair(new JSONObject().put("@type", "updateFile").put("file", f));
                    return f;
                }
                case "getFileDownloadedPrefixSize":
                    return new JSONObject().put("@type", "fileDownloadedPrefixSize").put("size", a.prefixo(q.optLong("offset")));
                case "readFilePart": {
                    long de = q.optLong("offset");
                    // The count is capped at the downloaded prefix, and a count of 0 reads nothing
                    // here. TDLib instead fails when too few bytes are available and reads all
                    // available data when count is 0.
                    int n = (int) Math.min(q.optLong("count"), a.prefixo(de));
                    byte[] buf = new byte[n];
                    try (RandomAccessFile r = new RandomAccessFile(a.local, "r")) {
                        r.seek(de);
                        r.readFully(buf);
                    }
                    return new JSONObject().put("@type", "filePart").put("data", Base64.getEncoder().encodeToString(buf));
                }
                // Nothing is cancelled, since every download here has already finished when
                // downloadFile answers.
                case "cancelDownloadFile": return ok();
                case "deleteFile":
                    a.local.delete();
                    a.partes.clear();
                    sair(new JSONObject().put("@type", "updateFile").put("file", a.json()));
                    return ok();
                default: throw new Exception("Method not supported: " + tipo);
            }
        }

        Set<Long> membros() throws Exception {
            return MEMBROS.computeIfAbsent(pasta.getAbsolutePath(), k -> {
                Set<Long> s = ConcurrentHashMap.newKeySet();
                for (JSONObject c : canais()) if (c.optBoolean("membro")) s.add(c.optLong("id"));
                return s;
            });
        }

        List<JSONObject> canais() {
            List<JSONObject> l = new ArrayList<>();
            JSONArray a = dados.optJSONArray("chats");
            for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
            return l;
        }

        JSONObject canal(long id) throws Exception {
            for (JSONObject c : canais()) if (c.getLong("id") == id) return c;
            throw new Exception("Chat not found");
        }

        /** Só membro (ou o bot) lê um canal privado; público qualquer um lê. */
        JSONObject legivel(long id) throws Exception {
            JSONObject c = canal(id);
            if (c.optString("username").isEmpty() && !membros().contains(id) && conta().optString("bot_token").isEmpty())
                throw new Exception("CHANNEL_PRIVATE");
            return c;
        }

        JSONObject porConvite(String link) throws Exception {
            for (JSONObject c : canais())
                if (!c.optString("convite").isEmpty() && link.endsWith("/" + c.getString("convite"))) return c;
            throw new Exception("INVITE_HASH_EXPIRED");
        }

        JSONArray pasta(String link) throws Exception {
            JSONObject p = dados.optJSONObject("pastas");
            String nome = link.replaceFirst("^https://t\\.me/", "");
            if (p == null || !p.has(nome)) throw new Exception("INVITE_SLUG_EXPIRED");
            return p.getJSONArray(nome);
        }

        /**
         * Only id, title, type and photo are filled here, and getSupergroup fills only status and
         * restriction reason. TDLib's chat and supergroup objects carry many more fields.
         */
        JSONObject chat(JSONObject c) throws Exception {
            JSONObject o = new JSONObject().put("@type", "chat").put("id", c.getLong("id")).put("title", c.optString("title"))
                    .put("type", new JSONObject().put("@type", "chatTypeSupergroup").put("is_channel", true)
                            .put("supergroup_id", -1000000000000L - c.getLong("id")));
            if (!c.optString("foto").isEmpty()) {
                JSONObject f = arquivo(c.getString("foto")).json();
                o.put("photo", new JSONObject().put("@type", "chatPhotoInfo").put("small", f).put("big", f));
            }
            return o;
        }

        JSONObject mensagem(JSONObject c, JSONObject p) throws Exception {
            JSONObject m = new JSONObject().put("@type", "message").put("id", p.getLong("id") << 20)
                    .put("chat_id", c.getLong("id")).put("date", p.optLong("date"));
            if (p.has("resposta")) m.put("reply_to", new JSONObject().put("@type", "messageReplyToMessage")
                    .put("chat_id", c.getLong("id")).put("message_id", p.getLong("resposta") << 20));
            JSONObject legenda = new JSONObject().put("@type", "formattedText").put("text", p.optString("legenda"));
            String tipo = p.optString("tipo");
            JSONObject conteudo;
            if (tipo.equals("texto")) {
                conteudo = new JSONObject().put("@type", "messageText").put("text", legenda);
            } else if (tipo.equals("foto")) {
                conteudo = new JSONObject().put("@type", "messagePhoto").put("caption", legenda)
                        .put("photo", new JSONObject().put("@type", "photo").put("sizes", new JSONArray().put(
                                new JSONObject().put("@type", "photoSize").put("type", "x").put("photo", arquivo(p.getString("arquivo")).json())
                                        .put("width", p.optInt("largura")).put("height", p.optInt("altura")))));
            } else {
                boolean video = tipo.equals("video");
                String nome = new File(p.getString("arquivo")).getName();
                JSONObject midia = new JSONObject().put("@type", video ? "video" : "document").put("file_name", nome)
                        .put("mime_type", p.optString("mime", video ? "video/mp4" : "application/octet-stream"))
                        .put(video ? "video" : "document", arquivo(p.getString("arquivo")).json());
                if (video) midia.put("duration", p.optInt("duracao")).put("width", p.optInt("largura")).put("height", p.optInt("altura"));
                if (p.has("miniatura")) midia.put("thumbnail", new JSONObject().put("@type", "thumbnail")
                        .put("file", arquivo(p.getString("miniatura")).json()));
                conteudo = new JSONObject().put("@type", video ? "messageVideo" : "messageDocument")
                        .put(video ? "video" : "document", midia).put("caption", legenda);
            }
            return m.put("content", conteudo);
        }

        Arquivo arquivo(String nome) throws Exception {
            Integer n = idDe.get(nome);
            if (n == null) {
                Arquivo a = new Arquivo(lista.size() + 1, new File(pasta, nome), new File(arquivos, "f" + (lista.size() + 1) + "_" + new File(nome).getName()));
                lista.add(a);
                idDe.put(nome, a.id);
                return a;
            }
            return lista.get(n - 1);
        }

        Arquivo arquivo(int id) throws Exception {
            if (id < 1 || id > lista.size()) throw new Exception("Invalid file identifier");
            return lista.get(id - 1);
        }
    }

    /** Um arquivo do "servidor" e a parte dele já baixada no disco do app. */
    private static final class Arquivo {
        final int id;
        final File origem, local;
        final long tamanho;
        /** Trechos baixados [de, ate), sem sobreposição. */
        final List<long[]> partes = new ArrayList<>();

        Arquivo(int id, File origem, File local) {
            this.id = id;
            this.origem = origem;
            this.local = local;
            this.tamanho = origem.length();
        }

        void baixar(long de, long ate) throws Exception {
            if (de >= ate) return;
            byte[] buf = new byte[(int) (ate - de)];
            try (RandomAccessFile o = new RandomAccessFile(origem, "r"); RandomAccessFile d = new RandomAccessFile(local, "rw")) {
                o.seek(de);
                o.readFully(buf);
                d.seek(de);
                d.write(buf);
            }
            partes.add(new long[]{de, ate});
            partes.sort((x, y) -> Long.compare(x[0], y[0]));
            for (int i = partes.size() - 1; i > 0; i--) {
                if (partes.get(i)[0] <= partes.get(i - 1)[1]) {
                    partes.get(i - 1)[1] = Math.max(partes.get(i - 1)[1], partes.get(i)[1]);
                    partes.remove(i);
                }
            }
        }

        long prefixo(long de) {
            for (long[] p : partes) if (p[0] <= de && de < p[1]) return p[1] - de;
            return 0;
        }

        JSONObject json() throws Exception {
            long soma = 0;
            for (long[] p : partes) soma += p[1] - p[0];
            // is_downloading_active is always false because downloads finish before they answer.
            // The remote id is the source file's name and unique_id is a hash of its path, not
            // TDLib's remote identifiers.
            return new JSONObject().put("@type", "file").put("id", id).put("size", tamanho).put("expected_size", tamanho)
                    .put("local", new JSONObject().put("@type", "localFile").put("path", local.exists() ? local.getPath() : "")
                            .put("is_downloading_active", false).put("is_downloading_completed", prefixo(0) == tamanho)
                            .put("download_offset", 0).put("downloaded_prefix_size", prefixo(0)).put("downloaded_size", soma))
                    .put("remote", new JSONObject().put("@type", "remoteFile").put("id", origem.getName())
                            .put("unique_id", "U" + Integer.toHexString(origem.getAbsolutePath().hashCode())));
        }
    }
}
