/*
 * Runs the Telegram screen. First it checks in the background whether the list is blocked. It then
 * follows the authorization states delivered to estado, showing a QR code or a password prompt
 * until the session is ready. After that it either indexes every configured movie and series
 * channel, or opens one movie or series named in the Intent. Channel links from the JSON config
 * become chat ids through chatDe and chatDoGrupo, and folder (addlist) links are expanded by
 * chatsDaPasta. Resolved ids are cached in the static CHATS map, which is cleared when the session
 * closes and after sairDosCanais runs. Telegram and HTTP work runs on threads started by fundo,
 * view updates are posted back through main, and the body holds one view at a time, swapped by
 * trocar and named in telaAtual.
 */
package com.melnofen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Tela do Telegram: login por QR code, leitura dos canais da pasta PEDIDOS
 * e abertura direta de filmes e séries.
 */
public class TelegramActivity extends Activity implements Tg.Ouvinte {

    /**
     * Assigned only after the list check passes, so onResume and onPause test it for null before
     * registering or removing the listener.
     */
    private Tg tg;
    /**
     * Handler on the main looper; background threads post every view change through it, because
     * views may only be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout corpo;
    /**
     * Name of the view now in corpo. trocar writes it, and the loading paths overwrite it right
     * after with "lendo" or "abrindo". estado and onResume read it so a repeated callback does not
     * reopen a screen already shown or restart a load already running.
     */
    private String telaAtual = "";

    /**
     * Normalised in onCreate, so any value other than "series", including null, becomes "filmes".
     * entrarECarregar compares it with each config key to decide which failures to report.
     */
    private String tipo;

    /** "filmes" ou "series": a aba de onde a tela foi aberta. */
    static final String EXTRA_TIPO = "priv8_tg_tipo";
    /** Abre direto o detalhe do filme. uid = chat:msg. */
    static final String EXTRA_FILME = "priv8_tg_filme";
    /** Abre a tela da série. */
    static final String EXTRA_SERIE = "priv8_tg_serie";
    /** Episódio passado à tela da série ao abri-la. */
    static final String EXTRA_EPISODIO = "priv8_tg_ep";
    /**
     * chat:msg of the movie to open, or null. When set, the ready state leads to abrirAlvo instead
     * of the full folder load.
     */
    private String alvo;
    /**
     * Series key passed to TgFilmes.serie; used only when alvo is null.
     */
    private String serieAlvo;
    /**
     * Episode handed on to TgSerieTela when the series screen is built; may be null.
     */
    private String epAlvo;
    /**
     * Kept so onResume can refresh the series view after returning from the player.
     */
    private TgSerieTela serieTela;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Aberta como raiz de uma task nova: reabre o app pelo início e se
        // encerra.
        if (isTaskRoot()) {
            // Launch intent of this same package. When it is null the activity only finishes and
            // nothing is restarted.
            Intent inicio = getPackageManager()
                    .getLaunchIntentForPackage(getPackageName());
            if (inicio != null) {
                startActivity(inicio.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            // Finishing before setContentView leaves nothing else to run in this instance.
            finish();
            return;
        }
        tipo = "series".equals(getIntent().getStringExtra(EXTRA_TIPO))
                ? "series" : "filmes";
        // The three extras are read once here; estado uses them on every ready state to pick the
        // path.
        alvo = getIntent().getStringExtra(EXTRA_FILME);
        serieAlvo = getIntent().getStringExtra(EXTRA_SERIE);
        epAlvo = getIntent().getStringExtra(EXTRA_EPISODIO);

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(FUNDO);
        // Side margin in pixels; at density 2.0, dp(20) gives 40.
        int m = dp(20);
        raiz.setPadding(m, dp(14), m, m);

        corpo = new FrameLayout(this);
        // Height 0 with weight 1 lets corpo take all the height left inside the root's padding.
        LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        lc.topMargin = dp(12);
        raiz.addView(corpo, lc);
        setContentView(raiz);

        // Without the folder configured, no request is made and tg stays null, so the lifecycle
        // callbacks skip the listener work.
        if (!Tg.ativo(this)) {
            mostrarMensagem("A pasta PEDIDOS não está configurada.");
            return;
        }
        // Lista bloqueada: avisa e sai dos canais antes de conectar.
        mostrarCarregando("Verificando sua lista...");
        // TgAcesso.bloqueio runs off the main thread and its result is posted back. Only a null
        // result lets the connection start.
        fundo(new Runnable() {
            @Override
            public void run() {
                final String bloq = TgAcesso.bloqueio(TelegramActivity.this);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed while the check ran; the result is then
                        // dropped.
                        if (isFinishing()) {
                            return;
                        }
                        if (bloq != null) {
                            mostrarMensagem(bloq);
                            // A blocked list both shows the message and leaves the joined channels
                            // in the background.
                            sairDosCanais();
                            return;
                        }
                        // querQr is set and the loading view shown before the listener is
                        // attached. The current state is then applied at once through estado(est),
                        // and later changes arrive through the listener.
                        tg = Tg.get(TelegramActivity.this);
                        tg.querQr = true;
                        mostrarCarregando("Conectando ao Telegram...");
                        tg.ouvinte = TelegramActivity.this;
                        JSONObject est = tg.estado();
                        if (est != null) {
                            estado(est);
                        }
                    }
                });
            }
        });
    }

    /** Lista vencida: sai dos canais configurados em que a conta é membro. */
    private void sairDosCanais() {
        if (!Tg.lib() || Tg.modoBot(this)) {
            return;
        }
        final Tg t = Tg.get(this);
        final JSONObject cfgV = Tg.config(this);
        // Both tabs are flattened, including reserve links inside array items, so every configured
        // channel is considered for leaving.
        final JSONArray canais = juntar(cfgV.optJSONArray("filmes"),
                cfgV.optJSONArray("series"));
        fundo(new Runnable() {
            @Override
            public void run() {
                // Espera até 20 s a conexão ficar pronta; se ela pede login,
                // não há o que sair.
                for (int i = 0; i < 40 && !t.pronto(); i++) {
                    JSONObject atual = t.estado();
                    String est = atual != null
                            ? atual.optString("@type") : "";
                    // A state starting with authorizationStateWait, other than the parameters
                    // wait, means the account is waiting for login, so there is nothing to leave.
                    // Any other state, or none yet, sleeps 500 ms and checks again, 40 times at
                    // most, which is 20 s.
                    if (!est.startsWith("authorizationStateWait")
                            || est.equals(
                            "authorizationStateWaitTdlibParameters")) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // An interrupt ends the whole leaving pass without touching any
                            // channel.
                            return;
                        }
                    } else {
                        return;
                    }
                }
                // Still not ready after the wait: gives up without leaving anything.
                if (!t.pronto()) {
                    return;
                }
                for (int i = 0; i < canais.length(); i++) {
                    // Folder link: each chat that chatsDaPasta returns (member and on air) is left
                    // when its status is member or restricted. entrar is false here, so no channel
                    // is joined while leaving.
                    if (ehPasta(canais.optString(i))) {
                        try {
                            for (long id
                                    : chatsDaPasta(t, canais.optString(i), false)) {
                                String st = status(t, id);
                                if (st.equals("chatMemberStatusMember")
                                        || st.equals("chatMemberStatusRestricted")) {
                                    t.chamar(Tg.obj("@type", "leaveChat",
                                            "chat_id", id), 20000);
                                }
                            }
                        } catch (Exception e) {
                            Log.w("priv8tg", "sair da pasta: " + e);
                        }
                        // Folder links never reach the invite branch below.
                        continue;
                    }
                    // Only invite links (starting with + or joinchat/) are handled here; @name or
                    // numeric links give null and are skipped.
                    String link = convite(canais.optString(i));
                    if (link == null) {
                        continue;
                    }
                    try {
                        // A missing chat_id reads as 0 through optLong, which leaves st empty, so
                        // that channel is skipped by the check below.
                        long id = t.chamar(Tg.obj("@type", "checkChatInviteLink",
                                "invite_link", link), 20000).optLong("chat_id");
                        // Só sai de onde é membro comum ou restrito.
                        String st = id == 0 ? "" : status(t, id);
                        if (!st.equals("chatMemberStatusMember")
                                && !st.equals("chatMemberStatusRestricted")) {
                            Log.i("priv8tg", "lista vencida: não sai do canal "
                                    + link + " (" + st + ")");
                            continue;
                        }
                        t.chamar(Tg.obj("@type", "leaveChat",
                                "chat_id", id), 20000);
                        Log.i("priv8tg", "lista vencida: saiu do canal " + link);
                    } catch (Exception e) {
                        Log.w("priv8tg", "sair do canal " + link + ": " + e);
                    }
                }
                // Cached chat ids are dropped so that the next resolution goes through chatDe
                // again and joins anew.
                CHATS.clear();
            }
        });
    }

    /** Todos os links de canais das duas listas, num array só. */
    private static JSONArray juntar(JSONArray filmes, JSONArray series) {
        // Example: filmes ["a", ["b","c"]] with series null gives ["a","b","c"]; a null list adds
        // nothing.
        JSONArray todos = new JSONArray();
        for (JSONArray lista : new JSONArray[]{filmes, series}) {
            for (int i = 0; lista != null && i < lista.length(); i++) {
                for (String link : grupo(lista.opt(i))) {
                    todos.put(link);
                }
            }
        }
        return todos;
    }

    /** Um item da configuração: link solto ou array de links (canal e reservas). */
    static List<String> grupo(Object item) {
        // Blank entries are dropped and the rest trimmed. In an array the first link is the main
        // channel and the rest are reserves, an order chatDoGrupo and entrarECarregar rely on.
        List<String> links = new ArrayList<String>();
        if (item instanceof JSONArray) {
            JSONArray arr = (JSONArray) item;
            for (int i = 0; i < arr.length(); i++) {
                if (!arr.optString(i).trim().isEmpty()) {
                    links.add(arr.optString(i).trim());
                }
            }
        } else if (item != null && !String.valueOf(item).trim().isEmpty()) {
            links.add(String.valueOf(item).trim());
        }
        return links;
    }

    /** Falso se o Telegram restringiu o supergrupo/canal. */
    static boolean noAr(Tg c, long id) throws Exception {
        // Only supergroups are checked further; any other chat type, or a missing type, counts as
        // on air without a second request.
        JSONObject type = c.chamar(Tg.obj("@type", "getChat",
                "chat_id", id), 20000).optJSONObject("type");
        if (type == null || !"chatTypeSupergroup".equals(type.optString("@type"))) {
            return true;
        }
        JSONObject sg = c.chamar(Tg.obj("@type", "getSupergroup",
                "supergroup_id", type.optLong("supergroup_id")), 20000);
        // The reason is read from restriction_info when present, otherwise from a
        // restriction_reason field on the supergroup itself. A blank reason means the chat is not
        // restricted.
        JSONObject restricao = sg.optJSONObject("restriction_info");
        String motivo = restricao != null
                ? restricao.optString("restriction_reason", "")
                : sg.optString("restriction_reason", "");
        return motivo.trim().isEmpty();
    }

    static boolean ehPasta(String link) {
        // Example: a link whose path after the host is addlist/xyz is a folder; a null link is
        // not.
        return link != null && semPrefixo(link).startsWith("addlist/");
    }

    /** Canais de uma pasta (addlist) em que a conta é membro e que estão no
     *  ar. Com entrar, antes entra nos que faltam. */
    static List<Long> chatsDaPasta(Tg c, String link, boolean entrar)
            throws Exception {
        // The full URL is rebuilt from the stripped path, so links with or without scheme or www
        // give the same invite.
        String url = "https://t.me/" + semPrefixo(link);
        JSONObject info = c.chamar(Tg.obj("@type", "checkChatFolderInviteLink",
                "invite_link", url), 20000);
        JSONArray faltam = info.optJSONArray("missing_chat_ids");
        JSONArray jaEstao = info.optJSONArray("added_chat_ids");
        List<Long> ids = new ArrayList<Long>();
        // Chats already added come first, then the missing ones; a duplicate id is kept only once,
        // so the result follows the folder's own order.
        for (JSONArray arr : new JSONArray[]{jaEstao, faltam}) {
            for (int i = 0; arr != null && i < arr.length(); i++) {
                if (!ids.contains(arr.optLong(i))) {
                    ids.add(arr.optLong(i));
                }
            }
        }
        // Joins only when asked and something is missing. The whole folder is added in one request
        // with every id. If that fails, each missing chat is joined one by one, and those failures
        // are only logged.
        if (entrar && faltam != null && faltam.length() > 0) {
            try {
                JSONArray todos = new JSONArray();
                for (long id : ids) {
                    todos.put(id);
                }
                c.chamar(Tg.obj("@type", "addChatFolderByInviteLink",
                        "invite_link", url, "chat_ids", todos), 30000);
                Log.i("priv8tg", "pasta " + url + ": entrou em "
                        + faltam.length() + " canal(is)");
            } catch (Exception e) {
                Log.w("priv8tg", "pasta " + url + ": " + e.getMessage()
                        + " — entrando canal por canal");
                for (int i = 0; i < faltam.length(); i++) {
                    try {
                        c.chamar(Tg.obj("@type", "joinChat",
                                "chat_id", faltam.optLong(i)), 20000);
                    } catch (Exception e1) {
                        Log.w("priv8tg", "canal " + faltam.optLong(i)
                                + " da pasta: " + e1.getMessage());
                    }
                }
            }
        }
        // Every id, joined or not, is then filtered: only chats where the account is still a
        // member and that are not restricted are kept, and a chat whose checks throw is left out.
        List<Long> prontos = new ArrayList<Long>();
        for (long id : ids) {
            try {
                if (membro(c, id) && noAr(c, id)) {
                    prontos.add(id);
                }
            } catch (Exception e) {
                Log.w("priv8tg", "canal " + id + " da pasta: " + e.getMessage());
            }
        }
        return prontos;
    }

    /** Abre o chat no cliente e devolve o título do canal. */
    static String abrirCanal(Tg c, long id) throws Exception {
        // The getChat result supplies the title. The id is added to TgCapas.CANAIS_PRONTOS before
        // openChat is sent.
        String titulo = c.chamar(Tg.obj("@type", "getChat",
                "chat_id", id), 20000).optString("title");
        TgCapas.CANAIS_PRONTOS.add(id);
        c.enviar(Tg.obj("@type", "openChat", "chat_id", id));
        return titulo;
    }

    /** Link de convite completo, ou null se o link não é convite. */
    static String convite(String link) {
        // Example: path +AbC gives the full t.me URL ending in +AbC, and joinchat/... is rebuilt
        // the same way; @name, addlist/... or a numeric id give null.
        String s = semPrefixo(link);
        if (!s.startsWith("+") && !s.startsWith("joinchat/")) {
            return null;
        }
        return "https://t.me/" + s;
    }

    static String semPrefixo(String link) {
        return link.trim().replaceFirst(
                "^(https?://)?(www\\.)?(t\\.me|telegram\\.me)/", "");
    }

    /** Verdadeiro se a conta não saiu nem foi banida do canal. */
    static boolean membro(Tg c, final long id) throws Exception {
        // An empty status (not a supergroup) counts as member, so plain chats pass.
        String st = status(c, id);
        return !st.equals("chatMemberStatusLeft")
                && !st.equals("chatMemberStatusBanned");
    }

    /** Status da conta no supergrupo/canal; vazio para outros chats. O dono
     *  que não é membro conta como saído. */
    private static String status(Tg c, final long id)
            throws Exception {
        JSONObject chat = c.chamar(Tg.obj("@type", "getChat",
                "chat_id", id), 20000);
        JSONObject type = chat.optJSONObject("type");
        // Non-supergroup chats answer an empty status without the getSupergroup request.
        if (type == null || !"chatTypeSupergroup".equals(type.optString("@type"))) {
            return "";
        }
        JSONObject sg = c.chamar(Tg.obj("@type", "getSupergroup",
                "supergroup_id", type.optLong("supergroup_id")), 20000);
        JSONObject st = sg.optJSONObject("status");
        if (st == null) {
            return "";
        }
        // A creator status with is_member false is reported as left, so membro returns false and
        // sairDosCanais does not try to leave it. A missing is_member defaults to true.
        if ("chatMemberStatusCreator".equals(st.optString("@type"))
                && !st.optBoolean("is_member", true)) {
            return "chatMemberStatusLeft";
        }
        return st.optString("@type");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Voltando do player: o botão mostra o progresso salvo.
        if ("detalhe".equals(telaAtual)) {
            rotularAssistir();
        }
        if ("serie".equals(telaAtual) && serieTela != null) {
            serieTela.renovar();
        }
        // Registers again (onPause removed the listener) and replays the current state. The
        // telaAtual guards in estado keep this replay from starting a second load.
        if (tg != null) {
            tg.ouvinte = this;
            JSONObject est = tg.estado();
            if (est != null) {
                estado(est);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the listener only if it still points here, so another screen that registered
        // meanwhile keeps it.
        if (tg != null && tg.ouvinte == this) {
            tg.ouvinte = null;
        }
    }

    /** Saiu para outro app: a tela se encerra. */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving for another app ends this screen, so coming back starts again from onCreate.
        finish();
    }

    @Override
    public void estado(JSONObject autorizacao) {
        // This local holds the authorization state name and hides the tab field of the same name
        // inside this method.
        String tipo = autorizacao.optString("@type");
        // With the bot account the phone-number state is not a QR case: it shows tg.erroBot when
        // set, otherwise keeps the loading view, and returns before the QR branch.
        if ("authorizationStateWaitPhoneNumber".equals(tipo) && tg.bot) {
            if (tg.erroBot != null) {
                mostrarMensagem(tg.erroBot);
            } else {
                mostrarCarregando("Conectando ao Telegram...");
            }
            return;
        }
        if ("authorizationStateWaitPhoneNumber".equals(tipo)) {
            mostrarCarregando("Gerando QR code...");
            tg.pedirQr();
        } else if ("authorizationStateWaitOtherDeviceConfirmation".equals(tipo)) {
            // The link from the state is drawn as a QR code; a new state with a new link redraws
            // it.
            mostrarQr(autorizacao.optString("link"));
        } else if ("authorizationStateWaitPassword".equals(tipo)) {
            mostrarSenha(autorizacao.optString("password_hint"));
        } else if ("authorizationStateReady".equals(tipo)) {
            // Ready: the telaAtual guards stop a replayed ready state, for example from onResume,
            // from reopening a movie, a series or a load that is already running or already shown.
            if (alvo != null) {
                if (!"detalhe".equals(telaAtual) && !"abrindo".equals(telaAtual)) {
                    abrirAlvo();
                }
            } else if (serieAlvo != null) {
                if (!"serie".equals(telaAtual) && !"abrindo".equals(telaAtual)) {
                    abrirSerie();
                }
            } else if (!"lendo".equals(telaAtual)) {
                entrarECarregar();
            }
        } else if ("authorizationStateWaitCode".equals(tipo)
                || "authorizationStateWaitRegistration".equals(tipo)
                || "authorizationStateWaitEmailAddress".equals(tipo)
                || "authorizationStateWaitEmailCode".equals(tipo)) {
            // Conta que pede código, cadastro ou e-mail: o QR não basta.
            mostrarMensagem("Esta conta não pode entrar por QR code.\n"
                    + "Crie/ative a conta no app do Telegram do celular e tente de novo.");
        } else if ("authorizationStateLoggingOut".equals(tipo)
                || "authorizationStateClosing".equals(tipo)
                || "authorizationStateClosed".equals(tipo)) {
            // Sessão encerrada: os chat_id guardados deixam de valer.
            CHATS.clear();
            mostrarCarregando("Conectando ao Telegram...");
            return;
        }

        // demais estados não exigem ação
    }

    // =========================================================== cartões

    private void trocar(View vista, String tela) {
        // telaAtual is written before the swap, so a caller that needs another name must set it
        // after calling.
        telaAtual = tela;
        corpo.removeAllViews();
        corpo.addView(vista, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void mostrarCarregando(String msg) {
        LinearLayout box = centro();
        box.addView(new ProgressBar(this));
        // The message sits below the spinner, with dp(12) of top padding as the gap.
        TextView t = texto(msg, 16, CINZA);
        t.setPadding(0, dp(12), 0, 0);
        box.addView(t);
        trocar(box, "carregando");
    }

    private void mostrarMensagem(String msg) {
        LinearLayout box = centro();
        box.addView(texto(msg, 18, Color.WHITE));
        trocar(box, "mensagem");
    }

    private void mostrarQr(String link) {
        // Painel único: à esquerda o QR ampliado, à direita o passo a passo.
        LinearLayout centro = new LinearLayout(this);
        centro.setGravity(Gravity.CENTER);
        // The side is 55% of the shorter screen edge; on a 1920x1080 screen that is 594 px.
        int lado = (int) (Math.min(
                getResources().getDisplayMetrics().heightPixels,
                getResources().getDisplayMetrics().widthPixels) * 0.55f);
        ImageView imagem = new ImageView(this);
        // A failure to build the bitmap is only logged; the layout still reserves the square.
        try {
            imagem.setImageBitmap(QrImagem.bitmap(Qr.gerar(link), lado));
        } catch (Throwable t) {
            Log.w("priv8tg", "qr: " + t);
        }
        centro.addView(imagem, new LinearLayout.LayoutParams(lado, lado));

        LinearLayout colunaTxt = new LinearLayout(this);
        colunaTxt.setOrientation(LinearLayout.VERTICAL);
        colunaTxt.setPadding(dp(28), 0, 0, 0);
        TextView titulo = texto("Entre com o seu Telegram", 22, Color.WHITE);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setGravity(Gravity.START);
        colunaTxt.addView(titulo);
        TextView passos = texto(
                "\n1.  Abra o Telegram no celular"
                        + "\n\n2.  Toque em Configurações  →  Dispositivos"
                        + "\n\n3.  Toque em  \"Conectar dispositivo\""
                        + "\n\n4.  Aponte o celular para este QR code",
                17, 0xFFD5DEE6);
        passos.setGravity(Gravity.START);
        colunaTxt.addView(passos);
        TextView nota = texto("\nO QR code muda sozinho a cada 30 segundos.",
                14, CINZA);
        nota.setGravity(Gravity.START);
        colunaTxt.addView(nota);
        centro.addView(colunaTxt);
        trocar(centro, "qr");
    }

    private void mostrarSenha(String dica) {
        LinearLayout box = centro();
        // dica comes from optString and may be empty, in which case no hint text is added.
        box.addView(texto("Sua conta tem verificação em duas etapas.\n"
                + "Digite a senha do Telegram" + (dica.isEmpty() ? "" : " (dica: " + dica + ")") + ":", 18, Color.WHITE));
        final EditText campo = campo("Senha");
        campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams ls = new LinearLayout.LayoutParams(dp(360), WRAP_CONTENT);
        ls.topMargin = dp(16);
        box.addView(campo, ls);
        final TextView ok = botao("Entrar");
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lb.topMargin = dp(16);
        box.addView(ok, lb);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String senha = campo.getText().toString();
                // An empty field does nothing, so no request goes out without a password.
                if (senha.isEmpty()) {
                    return;
                }
                // The button stays disabled while the check runs and is enabled again only on
                // failure. Success shows up as the listener moving to the ready state.
                ok.setEnabled(false);
                fundo(new Runnable() {
                    public void run() {
                        try {
                            tg.chamar(Tg.obj("@type", "checkAuthenticationPassword",
                                    "password", senha), 30000);
                            // segue pelo ouvinte (authorizationStateReady)
                        } catch (Exception e) {
                            // Any exception, a timeout included, is shown as a wrong password.
                            main.post(new Runnable() {
                                public void run() {
                                    ok.setEnabled(true);
                                    Toast.makeText(TelegramActivity.this,
                                            "Senha incorreta", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            }
        });
        trocar(box, "senha");
        // Focus goes to the field after it is attached, so the keyboard or remote lands on it
        // first.
        campo.requestFocus();
    }

    // ============================================================= leitura

    private void entrarECarregar() {
        // telaAtual is set to "lendo" after mostrarCarregando, whose trocar writes "carregando".
        // estado checks for "lendo" so a replayed ready state does not start a second load.
        mostrarCarregando("Carregando a pasta PEDIDOS...");
        telaAtual = "lendo";
        tg.limparTudo();
        fundo(new Runnable() {
            public void run() {
                // Sem liberação no bot nenhum canal é lido.
                String inativo = ligadoNoBot ? null : liberarNoBot();
                List todos = new ArrayList<>();
                Map<Long, String> nomes = new HashMap<Long, String>();
                List<String> falhas = new ArrayList<String>();
                List<String> falhasTipo = new ArrayList<String>();
                List<String> indexar = new ArrayList<String>();
                JSONObject cfg = Tg.config(TelegramActivity.this);
                // tipoNum 1 reads the filmes key and 2 the series key. When liberation returned a
                // block message, grupos is null and nothing is read.
                for (int tipoNum : new int[]{1, 2}) {
                    String chave = tipoNum == 1 ? "filmes" : "series";
                    JSONArray grupos = inativo == null ? cfg.optJSONArray(chave) : null;
                    // entrou starts true only when liberation did not block. Any failing group
                    // sets it false, so a tab is marked as read only when all its groups succeed.
                    boolean entrou = inativo == null;
                    for (int i = 0; grupos != null && i < grupos.length(); i++) {
                        // Only the first link of each group picks the branch; reserve links are
                        // tried later by chatDoGrupo.
                        String link1 = grupo(grupos.opt(i)).isEmpty() ? "" : grupo(grupos.opt(i)).get(0);
                        try {
                            if (ehPasta(link1) && tg.bot) {
                                throw new Exception("o bot não entra por pasta — use o id de cada canal");
                            }
                            if (ehPasta(link1)) {
                                // PASTA: um convite vira vários canais.
                                List<Long> ids = chatsDaPasta(tg, link1, true);
                                if (ids.isEmpty()) {
                                    throw new Exception("nenhum canal na pasta");
                                }
                                // Folder series get type 2|4 = 6 and folder movies stay 1. Each
                                // channel is opened and its title stored in nomes.
                                for (long id : ids) {
                                    nomes.put(id, abrirCanal(tg, id));
                                    TgFilmes.juntarCanal(todos, id, tipoNum == 2
                                            ? tipoNum | 4 : tipoNum);
                                }
                                continue;
                            }
                            // Resolves the first reachable link of the group, falling back to its
                            // reserves and joining by invite when needed.
                            long id = chatDoGrupo(grupos.opt(i));
                            // Série configurada por id ganha o bit 4.
                            int t = tipoNum == 2 && TgFilmes.idDoCanal(link1) != 0
                                    ? tipoNum | 4 : tipoNum;
                            TgFilmes.juntarCanal(todos, id, t);
                            JSONObject chat = tg.chamar(Tg.obj("@type", "getChat",
                                    "chat_id", id), 20000);
                            nomes.put(id, chat.optString("title"));
                        } catch (Exception e) {
                            Log.w("priv8tg", "canal " + link1 + ": " + e);
                            falhas.add(e.getMessage());
                            if (chave.equals(tipo)) {
                                falhasTipo.add(e.getMessage());
                            }
                            entrou = false;
                        }
                    }
                    if (entrou) {
                        indexar.add(chave);
                    }
                }
                String erro = null;
                try {
                    // The index is updated only when something was collected and liberation did
                    // not block.
                    if (inativo == null && !todos.isEmpty()) {
                        TgFilmes.atualizar(TelegramActivity.this, tg, todos, nomes);
                    }
                    // Tipos cujos canais foram todos lidos.
                    for (String ch : indexar) {
                        TgPasta.canaisLidos(TelegramActivity.this, ch);
                    }
                } catch (Exception e) {
                    Log.w("priv8tg", "índice: " + e);
                    falhas.add(e.getMessage());
                    falhasTipo.add(e.getMessage());
                }
                // Priority: the block message first, then all failures when nothing was read, then
                // only the open tab's failures. Otherwise erro stays null and the screen closes
                // after TgPasta.depoisDoLogin.
                if (inativo != null) {
                    erro = inativo + "\nA pasta PEDIDOS fica bloqueada.";
                } else if (todos.isEmpty()) {
                    erro = "Sem acesso ao canal: " + join(falhas);
                } else if (!falhasTipo.isEmpty()) {
                    // só as falhas da aba aberta
                    erro = "Sem acesso ao canal: " + join(falhasTipo);
                }
                final String msg = erro;
                main.post(new Runnable() {
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (msg != null) {
                            mostrarMensagem(msg);
                        } else {
                            TgPasta.depoisDoLogin();
                            finish();
                        }
                    }
                });
            }
        });
    }

    private void abrirSerie() {
        mostrarCarregando("Abrindo a série...");
        // Set after mostrarCarregando so a replayed ready state does not start abrirSerie again.
        telaAtual = "abrindo";
        tg.limparTudo();
        fundo(new Runnable() {
            public void run() {
                // Garante acesso aos canais de séries antes de abrir.
                String erro = ligadoNoBot ? null : liberarNoBot();
                JSONArray grupos = Tg.config(TelegramActivity.this).optJSONArray("series");
                // The loop stops at the first error, which is reported instead of the series.
                for (int i = 0; erro == null && grupos != null && i < grupos.length(); i++) {
                    try {
                        List<String> g = grupo(grupos.opt(i));
                        // o bot não entra por pasta
                        if (g.isEmpty() || !ehPasta(g.get(0)) || !tg.bot) {
                            if (!g.isEmpty() && ehPasta(g.get(0))) {
                                for (long id : chatsDaPasta(tg, g.get(0), true)) {
                                    abrirCanal(tg, id);
                                }
                            } else {
                                chatDoGrupo(grupos.opt(i));
                            }
                        }
                    } catch (Exception e) {
                        erro = "Sem acesso ao canal: " + e.getMessage();
                    }
                }
                // The series is looked up even after an error, but the error message takes
                // precedence when the result is shown.
                final TgFilmes.Serie s = TgFilmes.serie(TelegramActivity.this, serieAlvo);
                final String msg = erro;
                main.post(new Runnable() {
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (msg != null) {
                            mostrarMensagem(msg);
                        } else if (s == null) {
                            mostrarMensagem("Série não encontrada no canal.");
                        } else {
                            // The series view gets the connection and the episode key, and focus
                            // moves into it after it is attached.
                            serieTela = new TgSerieTela(TelegramActivity.this, tg, s, epAlvo);
                            trocar(serieTela.view(), "serie");
                            serieTela.focar();
                        }
                    }
                });
            }
        });
    }

    void tocarEpisodio(TgFilmes.Filme f) {
        // Episodes go through the same playback path as movies, including the S00E00 suffix built
        // in tocarFilme.
        tocarFilme(f);
    }

    // ================================================ abrir direto o filme

    private void abrirAlvo() {
        mostrarCarregando("Abrindo o filme...");
        // Set after mostrarCarregando so a replayed ready state does not start abrirAlvo again.
        telaAtual = "abrindo";
        tg.limparTudo();
        fundo(new Runnable() {
            public void run() {
                // Same access step as abrirSerie, but over the filmes key.
                String erro = ligadoNoBot ? null : liberarNoBot();
                JSONArray grupos = Tg.config(TelegramActivity.this).optJSONArray("filmes");
                for (int i = 0; erro == null && grupos != null && i < grupos.length(); i++) {
                    try {
                        List<String> g = grupo(grupos.opt(i));
                        // o bot não entra por pasta
                        if (g.isEmpty() || !ehPasta(g.get(0)) || !tg.bot) {
                            if (!g.isEmpty() && ehPasta(g.get(0))) {
                                for (long id : chatsDaPasta(tg, g.get(0), true)) {
                                    abrirCanal(tg, id);
                                }
                            } else {
                                chatDoGrupo(grupos.opt(i));
                            }
                        }
                    } catch (Exception e) {
                        erro = "Sem acesso ao canal: " + e.getMessage();
                    }
                }
                // Acha o vídeo pelo chat:msg.
                TgFilmes.Filme achado = null;
                // Scans every saved item and keeps the last one whose chat:msg equals alvo; achado
                // stays null when none matches.
                for (TgFilmes.Filme f : TgFilmes.salvos(TelegramActivity.this)) {
                    if ((f.chat + ":" + f.msg).equals(alvo)) {
                        achado = f;
                    }
                }
                final String msg = erro;
                final TgFilmes.Filme f = achado;
                main.post(new Runnable() {
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (msg != null) {
                            mostrarMensagem(msg);
                        } else if (f == null) {
                            mostrarMensagem("Filme não encontrado no canal.");
                        } else {
                            // Position 0 is passed on to the Voltar button.
                            mostrarDetalhe(f, 0);
                        }
                    }
                });
            }
        });
    }

    /** Detalhe do filme: capa à esquerda; título, informações, sinopse e
     *  botões à direita. */
    private void mostrarDetalhe(final TgFilmes.Filme f, final int pos) {
        LinearLayout linha = new LinearLayout(this);
        linha.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Capa com 62% da altura da tela, largura entre 2/3 e 4/3 dela.
        int alto = getResources().getDisplayMetrics().heightPixels * 62 / 100;
        final ImageView capa = new ImageView(this);
        capa.setScaleType(ImageView.ScaleType.FIT_CENTER);
        capa.setBackgroundColor(CARTAO);
        capa.setAdjustViewBounds(true);
        capa.setMaxHeight(alto);
        capa.setMaxWidth(alto * 4 / 3);
        capa.setMinimumWidth(alto * 2 / 3);
        linha.addView(capa, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, alto));
        // The cover is filled by TgCapas.mostrarOriginal, given the widest size the view allows.
        TgCapas.mostrarOriginal(this, tg, f, capa, alto * 4 / 3);

        LinearLayout coluna = new LinearLayout(this);
        coluna.setOrientation(LinearLayout.VERTICAL);
        coluna.setPadding(dp(28), 0, dp(10), 0);
        TextView tit = texto(f.titulo, 26, Color.WHITE);
        tit.setTypeface(Typeface.DEFAULT_BOLD);
        tit.setGravity(Gravity.START);
        coluna.addView(tit);
        // Starts without API extras; the background fetch below may replace this line.
        final TextView informacao = texto(infoFilme(f, ""), 15, CINZA);
        informacao.setGravity(Gravity.START);
        informacao.setPadding(0, dp(8), 0, dp(12));
        coluna.addView(informacao);

        // Sem sinopse local e com vod_id: avisa que ela está carregando.
        String sin = f.sinopse.isEmpty()
                ? (f.vodId > 0 ? "Carregando sinopse..." : "") : f.sinopse;
        final TextView sinopse = texto(sin, 17, 0xFFD5DEE6);
        sinopse.setGravity(Gravity.START);
        sinopse.setLineSpacing(dp(3), 1f);
        // Not focusable, so remote focus moves between the buttons rather than stopping on the
        // synopsis.
        ScrollView rolagem = new ScrollView(this);
        rolagem.setFocusable(false);
        rolagem.addView(sinopse);
        // -1 is MATCH_PARENT; height 0 with weight 1 gives the synopsis the space left between the
        // info line and the buttons.
        coluna.addView(rolagem, new LinearLayout.LayoutParams(
                -1, 0, 1));
        LinearLayout acoes = new LinearLayout(this);
        acoes.setPadding(0, dp(14), 0, 0);
        final TextView tocar = botao("▶  ASSISTIR");
        tocar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tocar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tocarFilme(f);
            }
        });
        acoes.addView(tocar);
        final TextView inicio = botao("↺  Do início");
        inicio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saved progress for f.uid is deleted first, so playback starts from zero.
                TgProgresso.apagar(TelegramActivity.this, f.uid);
                tocarFilme(f);
            }
        });
        LinearLayout.LayoutParams lbi = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lbi.leftMargin = dp(12);
        acoes.addView(inicio, lbi);
        TextView voltar = botao("Voltar");
        voltar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fecharDetalhe(pos);
            }
        });
        acoes.addView(voltar, new LinearLayout.LayoutParams(lbi));
        // Stored so rotularAssistir can relabel the buttons in onResume after the player returns.
        detalhe = f;
        detalheAssistir = tocar;
        detalheInicio = inicio;
        rotularAssistir();
        coluna.addView(acoes);
        linha.addView(coluna, new LinearLayout.LayoutParams(
                0, -1, 1));
        trocar(linha, "detalhe");
        tocar.requestFocus();
        // Sinopse curta: completa com o vod_info; a sinopse local vem depois.
        if (f.sinopse.length() < 120 && f.vodId > 0) {
            fundo(new Runnable() {
                public void run() {
                    final JSONObject ai = TgAcesso.vodInfo(
                            TelegramActivity.this, f.vodId);
                    main.post(new Runnable() {
                        public void run() {
                            // plot is preferred, falling back to description, and the literal text
                            // null counts as empty. When the fetch fails and there is no local
                            // synopsis, the loading text is cleared.
                            String linha = ai == null ? "" : ai.optString("plot",
                                    ai.optString("description", "")).trim();
                            if (linha.equals("null")) {
                                linha = "";
                            }
                            if (!f.sinopse.isEmpty()) {
                                linha = linha.isEmpty() ? f.sinopse
                                        : linha + "\n\n" + f.sinopse;
                            }
                            sinopse.setText(linha);
                            if (ai != null) {
                                informacao.setText(infoFilme(f, extras(ai)));
                            }
                        }
                    });
                }
            });
        }
    }

    /** Botões do detalhe: ASSISTIR vira CONTINUAR com a hora salva, e
     *  "Do início" só aparece quando há progresso. */
    private TextView detalheAssistir;
    private TextView detalheInicio;
    private TgFilmes.Filme detalhe;

    private void rotularAssistir() {
        // Nothing to label until mostrarDetalhe has stored the movie and its buttons.
        if (detalhe == null || detalheAssistir == null) {
            return;
        }
        // sess is null when no progress is saved; otherwise sess[0] is shown as the resume time
        // through TgProgresso.hora.
        long[] sess = TgProgresso.ler(this, detalhe.uid);
        detalheAssistir.setText(sess == null ? "▶  ASSISTIR"
                        : "▶  CONTINUAR  " + TgProgresso.hora(sess[0]));
        detalheInicio.setVisibility(sess == null ? View.GONE : View.VISIBLE);
    }

    private void fecharDetalhe(int pos) {
        // Fecha a tela; a posição não é usada.
        finish();
    }

    /** Linha de informações: extras da API, duração, gênero e resolução. */
    private static String infoFilme(TgFilmes.Filme f, String extra) {
        // Example: extra "2019", dur 5400, genero Drama and alt 1080 give 2019 · 1h30 · Drama ·
        // 1080p with the wide separator; dur 2700 would give 45 min instead of 1h30.
        StringBuilder base = new StringBuilder();
        if (!extra.isEmpty()) base.append(extra);
        if (f.dur > 0) {
            sep(base).append(f.dur / 3600 > 0
                    ? f.dur / 3600 + "h"
                    + String.format(Locale.US, "%02d", f.dur / 60 % 60)
                    : f.dur / 60 + " min");
        }
        if (!f.genero.isEmpty()) sep(base).append(f.genero);
        if (f.alt > 0) {
            sep(base).append(f.alt).append("p");
        }
        return base.toString();
    }

    private static StringBuilder sep(StringBuilder s) {
        // The separator goes only between parts, never before the first one.
        if (s.length() > 0) s.append("   ·   ");
        return s;
    }

    /** "2019 · Drama · ★ 8.1" a partir do vod_info. */
    private static String extras(JSONObject j) {
        StringBuilder linha = new StringBuilder();
        // releasedate is preferred over release_date, and only the first four characters are kept,
        // so 2019-05-01 gives 2019. Shorter values and text starting with null are dropped.
        String ano = j.optString("releasedate", j.optString("release_date",
                ""));
        if (ano.length() >= 4 && !ano.startsWith("null")) {
            linha.append(ano.substring(0, 4));
        }
        String genero = j.optString("genre", "");
        if (!genero.isEmpty() && !genero.equals("null")) {
            sep(linha).append(genero);
        }
        String nota = j.optString("rating", "");
        // A rating of exactly "0" counts as missing.
        if (!nota.isEmpty() && !nota.equals("null") && !nota.equals("0")) {
            sep(linha).append("★ ").append(nota);
        }
        return linha.toString();
    }

    /** Nome do arquivo no fim do link; sem extensão, "video.mp4". */
    private static String nomeDoLink(String url) {
        try {
            // Drops the query, takes the text after the last slash and keeps it only if it
            // contains a dot. For example .../filmes/duna.mkv?t=1 gives duna.mkv, while
            // .../stream/123 falls back to video.mp4.
            String sem = url.split("\\?")[0];
            int barra = sem.lastIndexOf('/');
            String nome = barra >= 0 ? sem.substring(barra + 1) : sem;
            if (nome.contains(".")) {
                return nome;
            }
        } catch (Throwable ignored) {
        }
        return "video.mp4";
    }

    /** Com link direto toca na hora; sem ele, busca a mensagem no canal. */
    private void tocarFilme(final TgFilmes.Filme f) {
        if (!f.linkDireto.isEmpty()) {
            // Direct link: TgPasta.aviso may return a message that blocks playback, shown as a
            // toast.
            String livre = TgPasta.aviso(this);
            if (livre != null) {
                Toast.makeText(this, livre, Toast.LENGTH_LONG).show();
                return;
            }
            // Episodes get a suffix such as " - S01E05", plus " - " and the episode title when
            // present; temporada 1 and episodio 5 give S01E05.
            String nome = f.ehEpisodio()
                    ? f.titulo + String.format(Locale.US, " - S%02dE%02d",
                    f.temporada, f.episodio)
                    + (f.epTitulo.isEmpty() ? "" : " - " + f.epTitulo)
                    : f.titulo;
            try {
                TgPlayer.abrir(this, f.linkDireto, nome, nomeDoLink(f.linkDireto),
                        f.uid);
            } catch (Throwable e) {
                Toast.makeText(this, "Não foi possível tocar: "
                        + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Without a direct link, the message is fetched again in the background to build an Item,
        // which is then played on the main thread.
        fundo(new Runnable() {
            public void run() {
                try {
                    JSONObject msg = tg.chamar(Tg.obj("@type", "getMessage",
                            "chat_id", f.chat, "message_id", f.msg), 20000);
                    final Item it = item(msg, f.canal);
                    if (it == null) {
                        throw new Exception("vídeo não encontrado no canal");
                    }
                    // The caption-based title from item is replaced by the saved title, with the
                    // same episode suffix as the direct branch.
                    it.titulo = f.ehEpisodio()
                            ? f.titulo + String.format(Locale.US, " - S%02dE%02d",
                                    f.temporada, f.episodio)
                            + (f.epTitulo.isEmpty() ? "" : " - " + f.epTitulo)
                            : f.titulo;
                    main.post(new Runnable() {
                        public void run() {
                            tocar(it);
                        }
                    });
                } catch (final Exception e) {
                    // Com o bot leitor, o canal fica marcado para verificação.
                    if (tg.bot) {
                        TgFilmes.VERIFICAR.add(f.chat);
                        TgPasta.canalMudou();
                    }
                    main.post(new Runnable() {
                        public void run() {
                            Toast.makeText(TelegramActivity.this,
                                    "Não foi possível tocar: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // ======================================================== liberação no bot

    private volatile static boolean ligadoNoBot;

    /** Pede ao servidor do bot a liberação desta conta.
     *  @return null se liberou ou se não há resposta; senão a mensagem de
     *  bloqueio. */
    private String liberarNoBot() {
        JSONObject cfg = Tg.config(this);
        String url = cfg.optString("bot_url", "");
        // Returns null, meaning no block, when there is no bot_url or when the account is the bot.
        if (url.isEmpty() || tg.bot) {
            return null;
        }
        HttpURLConnection con = null;
        try {
            // Own account id from getMe; a failure here lands in the catch and returns null like
            // any other error.
            long meuId = tg.chamar(Tg.obj("@type", "getMe"), 20000)
                    .optLong("id");
            SharedPreferences p = getSharedPreferences("loginPrefs", MODE_PRIVATE);
            // Form body whose text values are URL-encoded, taken from loginPrefs and the config
            // key; tg_id is a plain number.
            String corpo = "tg_id=" + meuId
                    + "&usuario=" + URLEncoder.encode(
                    p.getString("username", ""), "UTF-8")
                    + "&senha=" + URLEncoder.encode(
                    p.getString("password", ""), "UTF-8")
                    + "&chave=" + URLEncoder.encode(
                    cfg.optString("bot_chave", ""), "UTF-8");
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            OutputStream os = con.getOutputStream();
            os.write(corpo.getBytes("UTF-8"));
            os.close();
            // Status 400 or above reads the error stream, so a refusal's JSON body can still be
            // parsed.
            InputStream is = con.getResponseCode() < 400
                    ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Reads in 4096-byte chunks and stops at end of stream or once 65536 bytes are held;
            // the last chunk may take it a little past that.
            while (is != null) {
                int n = is.read(b);
                if (n <= 0 || buf.size() >= 65536) {
                    break;
                }
                buf.write(b, 0, n);
            }
            if (is != null) {
                is.close();
            }
            JSONObject r = new JSONObject(buf.toString("UTF-8"));
            Log.i("priv8tg", "bot: " + r);
            // ok true is remembered in the static ligadoNoBot, so callers that test it skip this
            // request for the rest of the process.
            if (r.optBoolean("ok")) {
                ligadoNoBot = true;
                return null;
            }
            // Only bloqueado true yields a message, with Lista inválida. as the default. Any other
            // answer, unreadable JSON or a network error returns null, which callers treat as
            // allowed.
            return r.optBoolean("bloqueado")
                    ? r.optString("motivo", "Lista inválida.")
                    : null;
        } catch (Throwable e) {
            Log.w("priv8tg", "bot: " + e);
            return null;
        } finally {
            // The connection is released on every path, early returns included.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    // ============================================================ canais

    /** Cache: link do canal -> chat_id. */
    private static final Map<String, Long> CHATS =
            new ConcurrentHashMap<String, Long>();

    /** chat_id do primeiro canal do grupo que esteja no ar; os demais links
     *  do grupo são reservas. */
    private long chatDoGrupo(Object grupo) throws Exception {
        // ult keeps the latest failure, so the caller sees why the last reserve failed.
        Exception ult = null;
        for (String link : grupo(grupo)) {
            try {
                long id = chatDe(link);
                // A link that resolves but is restricted is treated like a failure, so the next
                // reserve is tried.
                if (noAr(tg, id)) {
                    if (ult != null) {
                        Log.i("priv8tg", "usando o canal reserva " + link);
                    }
                    return id;
                }
                throw new Exception("canal bloqueado pelo Telegram");
            } catch (Exception e) {
                ult = e;
                Log.w("priv8tg", "canal " + link + " fora do ar: " + e.getMessage());
                // The cached id is dropped so a later call resolves the link again.
                CHATS.remove(link);
            }
        }
        // A group with no non-blank links throws nenhum canal configurado.
        throw ult != null ? ult : new Exception("nenhum canal configurado");
    }

    /** chat_id de um link (id, convite ou @usuário), entrando no canal por
     *  convite quando preciso. */
    private long chatDe(String link) throws Exception {
        // A cache hit returns without any request, so the join and liberation steps run once per
        // link until CHATS is cleared or the entry removed.
        Long salvo = CHATS.get(link);
        if (salvo != null) {
            return salvo;
        }
        // A numeric id is used as it is; the bot account accepts only this form.
        long id = TgFilmes.idDoCanal(link);
        if (id == 0 && tg.bot) {
            throw new Exception("com o bot leitor, use o id do canal (-100...) no lugar do link");
        }
        String conv = id != 0 ? null : convite(link);
        if (id != 0) {
            TgFilmes.abrirPorId(tg, id);
        } else if (conv != null) {
            id = tg.chamar(Tg.obj("@type", "checkChatInviteLink",
                    "invite_link", conv), 20000).optLong("chat_id");
            // Not yet a member: liberation is requested first, and a block message stops the join.
            if (id == 0 || !membro(tg, id)) {
                String bloq = liberarNoBot();
                if (bloq != null) {
                    throw new Exception(bloq);
                }
                try {
                    tg.chamar(Tg.obj("@type", "joinChatByInviteLink",
                            "invite_link", conv), 20000);
                } catch (Exception e) {
                    // Only INVITE_REQUEST_SENT is tolerated. The join then needs approval, so
                    // liberation is requested again and membership is polled up to 10 times, one
                    // second apart.
                    if (!String.valueOf(e.getMessage()).contains("INVITE_REQUEST_SENT")) {
                        throw e;
                    }
                    // Pedido de entrada enviado: espera a aprovação.
                    liberarNoBot();
                    for (int i = 0; i < 10; i++) {
                        id = tg.chamar(Tg.obj("@type", "checkChatInviteLink",
                                "invite_link", conv), 20000).optLong("chat_id");
                        if (id != 0 && membro(tg, id)) {
                            break;
                        }
                        Thread.sleep(1000);
                    }
                    if (id == 0 || !membro(tg, id)) {
                        throw new Exception("aguardando a liberação do acesso, tente de novo em instantes");
                    }
                }
                // chat_id is read again after joining, since the check before the join may have
                // given 0.
                id = tg.chamar(Tg.obj("@type", "checkChatInviteLink",
                        "invite_link", conv), 20000).optLong("chat_id");
            }
        } else {
            // Public name: strips a leading @ and anything from the first slash on, so @canal/123
            // becomes canal.
            String usuario = semPrefixo(link).replaceFirst("^@", "")
                    .replaceFirst("/.*$", "");
            id = tg.chamar(Tg.obj("@type", "searchPublicChat",
                    "username", usuario), 20000).optLong("id");
        }
        if (id == 0) {
            throw new Exception("canal não encontrado");
        }
        // getChat runs before caching and opening, so a link is stored only once its chat answers.
        tg.chamar(Tg.obj("@type", "getChat", "chat_id", id), 20000);
        CHATS.put(link, id);
        TgCapas.CANAIS_PRONTOS.add(id);
        tg.enviar(Tg.obj("@type", "openChat", "chat_id", id));
        return id;
    }

    /** Item de vídeo de uma mensagem (vídeo ou documento de vídeo); null se
     *  a mensagem não tem vídeo. */
    private static Item item(JSONObject msg, String canal) {
        // Only messageVideo and messageDocument give an item; any other type or a missing part
        // returns null.
        JSONObject content = msg.optJSONObject("content");
        if (content == null) {
            return null;
        }
        String tipo = content.optString("@type");
        JSONObject file;
        String nome;
        int duracao;
        int altura;
        if ("messageVideo".equals(tipo)) {
            JSONObject video = content.optJSONObject("video");
            if (video == null) {
                return null;
            }
            file = video.optJSONObject("video");
            nome = video.optString("file_name");
            duracao = video.optInt("duration");
            altura = video.optInt("height");
        } else if ("messageDocument".equals(tipo)) {
            JSONObject doc = content.optJSONObject("document");
            if (doc == null) {
                return null;
            }
            file = doc.optJSONObject("document");
            nome = doc.optString("file_name");
            // Documento também serve, desde que seja vídeo de verdade.
            if (!doc.optString("mime_type").startsWith("video/") && !extVideo(nome)) {
                return null;
            }
            duracao = 0;
            altura = 0;
        } else {
            return null;
        }
        if (file == null) {
            return null;
        }
        Item it = new Item();
        it.chat = msg.optLong("chat_id");
        it.msg = msg.optLong("id");
        it.data = msg.optLong("date");
        it.arquivo = file.optInt("id");
        JSONObject rem = file.optJSONObject("remote");
        // unico is the remote unique_id when non-empty, otherwise chat:msg, such as 12:345.
        it.unico = rem != null && !rem.optString("unique_id").isEmpty()
                ? rem.optString("unique_id") : it.chat + ":" + it.msg;
        // An empty file name falls back to video.mp4 so an extension can still be taken from it.
        it.nome = nome.isEmpty() ? "video.mp4" : nome;

        JSONObject cap = content.optJSONObject("caption");
        String legenda = "";
        if (cap != null) {
            // The title is the first non-blank caption line, trimmed.
            for (String linha : cap.optString("text").split("\n")) {
                if (!linha.trim().isEmpty()) {
                    legenda = linha.trim();
                    break;
                }
            }
        }
        // Sem legenda, o nome do arquivo vira título (limpo de extensão).
        it.titulo = !legenda.isEmpty() ? legenda : limparNome(it.nome);

        long tam = file.optLong("size");
        // When size is 0 or missing, expected_size is used.
        if (tam <= 0) {
            tam = file.optLong("expected_size");
        }
        // Example: canal Filmes, duracao 7260, altura 720 and tam 1610612736 give Filmes · 2h01 ·
        // 720p · 1.5 GB; tam 734003200 would give 700 MB, the bytes shifted right by 20.
        StringBuilder sub = new StringBuilder(canal);
        if (duracao > 0) {
            sub.append("   ·   ");
            sub.append(duracao / 3600 > 0 ? duracao / 3600 + "h"
                    + String.format(Locale.US, "%02d", duracao / 60 % 60)
                    : duracao / 60 + " min");
        }
        if (altura > 0) {
            sub.append("   ·   ");
            sub.append(altura);
            sub.append("p");
        }
        if (tam > 0) {
            sub.append("   ·   ");
            sub.append(tam >= (1L << 30)
                    ? String.format(Locale.US, "%.1f GB", tam / (double) (1L << 30))
                    : (tam >> 20) + " MB");
        }
        // Com legenda, o nome do arquivo vai no fim da linha.
        if (!legenda.isEmpty() && !nome.isEmpty()) {
            sub.append("   ·   ");
            sub.append(nome);
        }
        it.sub = sub.toString();
        return it;
    }

    private static boolean extVideo(String nome) {
        // Case-insensitive suffix test against EXT_VIDEO.
        String n = nome.toLowerCase(Locale.US);
        for (String ext : EXT_VIDEO) {
            if (n.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private static final String[] EXT_VIDEO = {".mp4", ".mkv", ".avi", ".m4v", ".ts", ".mov", ".webm"};

    private static String limparNome(String nome) {
        // Removes one trailing extension of 2 to 4 letters or digits, then turns dots and
        // underscores into spaces; Meu.Filme_2019.mkv gives Meu Filme 2019. If nothing is left,
        // the raw name is returned.
        String s = nome.replaceFirst("\\.[A-Za-z0-9]{2,4}$", "")
                .replace('.', ' ').replace('_', ' ').trim();
        return s.isEmpty() ? nome : s;
    }

    // ================================================================== tocar

    private void tocar(Item item) {
        try {
            // Lista vencida: nenhum vídeo toca.
            long exp = 0;
            try {
                exp = Long.parseLong(getSharedPreferences("loginPrefs",
                        MODE_PRIVATE).getString("expDate", "0").trim());
            } catch (Exception ignore) {
            }
            if (exp > 0 && exp < System.currentTimeMillis() / 1000) {
                mostrarMensagem("Sua lista venceu.\nRenove com o seu "
                        + "fornecedor para voltar a usar a pasta PEDIDOS.");
                // Leaving runs in the background after the message is shown.
                sairDosCanais();
                return;
            }
            tg.limparCache(item.arquivo);
            // Extension taken from the file name, or .mp4 when there is no dot after the first
            // character.
            String ext = item.nome.lastIndexOf('.') > 0
                    ? item.nome.substring(item.nome.lastIndexOf('.')) : ".mp4";
            // O título saneado vira o nome do arquivo na URL do servidor local.
            String slug = item.titulo.replaceAll("[^\\p{L}\\p{N}]+", "_")
                    .replaceAll("^_+|_+$", "");
            // An empty slug becomes video, so the URL always carries a file name with the
            // lower-cased extension.
            String url = TgStream.url(this, item.arquivo,
                    (slug.isEmpty() ? "video" : slug) + ext.toLowerCase(Locale.US));
            Log.i("priv8tg", "tocar " + item.titulo + " -> " + url);
            TgPlayer.abrir(this, url, item.titulo, item.nome, item.unico);
        } catch (Throwable e) {
            Toast.makeText(this, "Não foi possível tocar: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    // ===================================================================== util

    /** Tarefa pesada fora da main. */
    private void fundo(Runnable r) {
        // Each call starts a new daemon thread; there is no pool or queue, so several tasks can
        // run at the same time.
        Thread t = new Thread(r, "priv8-tg-busca");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Joins with a comma and space: [a, b] gives "a, b", and an empty list gives empty text.
     */
    private static String join(List<String> lista) {
        StringBuilder out = new StringBuilder();
        for (String s : lista) {
            out.append(out.length() == 0 ? "" : ", ").append(s);
        }
        return out.toString();
    }

    private int dp(float v) {
        // Converts dp to pixels and truncates; at density 1.5, dp(20) gives 30.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    private LinearLayout centro() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        return box;
    }

    private TextView texto(String msg, int sp, int cor) {
        TextView t = new TextView(this);
        t.setText(msg);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(cor);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /** Botão no padrão do app: fundo escuro, aro azul quando focado. */
    private TextView botao(String texto) {
        TextView b = texto(texto, 16, Color.WHITE);
        b.setPadding(dp(18), dp(10), dp(18), dp(10));
        // Focusable and clickable so a remote can select it and trigger its click listener.
        b.setFocusable(true);
        b.setClickable(true);
        b.setBackgroundDrawable(foco(CARTAO, AZUL, dp(8)));
        return b;
    }

    private EditText campo(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(CINZA);
        e.setTextColor(Color.WHITE);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        e.setPadding(dp(14), dp(10), dp(14), dp(10));
        e.setBackgroundDrawable(foco(CARTAO, AZUL, dp(8)));
        return e;
    }

    /** Aro no focado, cor sólida no normal. */
    private static StateListDrawable foco(int fundo, int aro, int raio) {
        StateListDrawable sl = new StateListDrawable();
        GradientDrawable focado = new GradientDrawable();
        // With a zero background the focused state uses a fixed translucent fill so focus stays
        // visible.
        focado.setColor(fundo == 0 ? 0x332AABEE : fundo);
        // The stroke is a third of the radius: dp(8) at density 2 gives radius 16 and a 5 px ring.
        focado.setStroke(raio / 3, aro);
        focado.setCornerRadius(raio);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(fundo);
        normal.setCornerRadius(raio);
        sl.addState(new int[]{android.R.attr.state_focused}, focado);
        sl.addState(new int[]{android.R.attr.state_pressed}, focado);
        sl.addState(new int[]{android.R.attr.state_selected}, focado);
        // The empty state set comes last because StateListDrawable uses the first entry that
        // matches.
        sl.addState(new int[]{}, normal);
        return sl;
    }

    /** Vídeo de uma mensagem do canal. */
    static final class Item {
        /**
         * Chat id, message id and date read from the message.
         */
        long chat, msg, data;
        /**
         * File id passed to tg.limparCache and TgStream.url when playing.
         */
        int arquivo;
        /**
         * sub is the detail line built in item from channel, duration, height, size and file name.
         */
        String titulo, nome, sub;
        /** remote.unique_id do arquivo, ou chat:msg quando não há. */
        String unico;
    }

    /**
     * Colours used by the views built in this class.
     */
    private static final int FUNDO = 0xFF0E1621;
    private static final int CARTAO = 0xFF17212B;
    private static final int AZUL = 0xFF2AABEE;
    private static final int CINZA = 0xFF8FA3B5;
}
