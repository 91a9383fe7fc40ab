package com.melnofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ponto de encaixe do app. Injeta a pasta "PEDIDOS" nas telas de filmes e
 * séries e mantém o cache dos filmes do Telegram atualizado em fundo.
 */
public class TgPasta implements Application.ActivityLifecycleCallbacks
{
    /** Identificador interno da pasta. */
    static final String ID = "priv8tg";

    /** Nome que aparece na barra lateral. */
    static final String NOME = "PEDIDOS";

    private static final String PKG = "com.cynorix.iptvsmarterstvbox.view.activity.";
    private static final String FILMES = PKG + "VodAllDataSingleActivity";
    private static final String SERIES = PKG + "SeriesAllDataSingleActivity";
    private static final String PLAYER = PKG + "HoneyPlayer";

    /** Cor da barra de progresso dos itens da pasta. */
    private static final int AZUL = 0xFF2AABEE;

    private static Context app;
    private static volatile String tela = "";
    private static volatile boolean ocupado, deNovo, tocando, pendente;
    private static int telasAbertas;

    // tela de origem do login do Telegram e se ele terminou
    private static volatile String loginDe;
    private static volatile boolean loginOk;

    // quantidade nativa do "Continuar assistindo" de cada tela
    private static volatile Integer nativoFilmes;
    private static volatile Integer nativoSeries;

    // se o player aberto está tocando algo da pasta PEDIDOS
    private static volatile boolean pedidosNoPlayer;
    private static WeakReference<Activity> playerTela = new WeakReference<>(null);

    // a tela de filmes e a de séries têm a sua própria lista de categorias
    private static WeakReference<Object> catFilmes = new WeakReference<>(null);
    private static WeakReference<Object> catSeries = new WeakReference<>(null);

    // Liga cada modelo montado para a grade (um c.h.a.i.f ou um SeriesDBModel)
    // ao item do canal de onde ele saiu.
    private static final Map<Object, Object> GRADE_FILMES =
        Collections.synchronizedMap(new IdentityHashMap<Object, Object>());
    private static final Map<Object, Object> GRADE_SERIES =
        Collections.synchronizedMap(new IdentityHashMap<Object, Object>());

    // O mesmo para os modelos injetados na faixa "Continuar assistindo".
    private static final Map<Object, Object> CONT_FILMES =
        Collections.synchronizedMap(new IdentityHashMap<Object, Object>());
    private static final Map<Object, Object> CONT_SERIES =
        Collections.synchronizedMap(new IdentityHashMap<Object, Object>());

    // Cache dos setters achados por reflexão.
    private static final Map<String, Method> METODOS =
        new ConcurrentHashMap<>();

    /** Liga a pasta e os demais módulos ao app. */
    public static void install(Application application)
    {
        // Everything runs in one try, so a module that throws keeps the modules after it from
        // being installed.
        try
        {
            app = application.getApplicationContext();
            TgCapas.aquecer(app);
            application.registerActivityLifecycleCallbacks(new TgPasta());
            TgProgresso.install(application);
            Girar.install(application);
            Decodificador.install(application);
            Proporcao.install(application);
            SemTrailer.install(application);
            TgAoVivo.install(application);
            CanalVpn.install(application);
            TvCast.install(application);
            Legendas.install(application);
            TgLegendaArq.install(application);
        }
        catch (Throwable ignorar) {}
    }

    /** Valor de um campo, percorrendo as superclasses até achar. */
    private static Object campo(Object obj, String nome) throws Exception
    {
        // The search walks up to Object. NoSuchFieldException is thrown only after every class has
        // been tried.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(nome);
                f.setAccessible(true);
                return f.get(obj);
            }
            catch (NoSuchFieldException ignorar) {}
        }
        throw new NoSuchFieldException(nome);
    }

    /** Grava um campo pela classe do próprio objeto. */
    private static void definir(Object obj, String nome, Object valor)
        throws Exception
    {
        // Unlike campo, only the object's own class is searched. A field declared in a superclass
        // throws NoSuchFieldException here.
        Field f = obj.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        f.set(obj, valor);
    }

    /** Chama um setter pelo nome, com um único argumento, em cache. */
    private static void por(Object alvo, String metodo, Class<?> tipo, Object valor)
        throws Exception
    {
        // The key joins class, method name and parameter type, so setters with the same name but a
        // different parameter type are cached apart.
        String chave = alvo.getClass().getName() + '#' + metodo + '#' + tipo.getName();
        Method m = METODOS.get(chave);
        if (m == null)
        {
            m = alvo.getClass().getMethod(metodo, tipo);
            METODOS.put(chave, m);
        }
        m.invoke(alvo, valor);
    }

    /** Quantos itens esta pasta mostra nesta tela. */
    private static int qtd(boolean filmes)
    {
        // With the folder turned off, the count is 0 whatever is stored.
        if (app == null || !PedidosCmd.ligada(app)) return 0;
        return app.getSharedPreferences("priv8_tg", Context.MODE_PRIVATE)
            .getInt(filmes ? "qtd_filmes" : "qtd_series", 0);
    }

    /**
     * Entra na lista de categorias e cola a pasta PEDIDOS na segunda posição.
     */
    public static void lista(ArrayList lista)
    {
        try
        {
            if (lista == null || app == null) return;
            // a pasta só entra nas telas de filmes e séries
            if (!FILMES.equals(tela) && !SERIES.equals(tela)) return;
            if (!Tg.mostrar(app)) return;

            // não mexe se já existe
            for (Object o : lista) if (ID.equals(id(o))) return;

            // The new entry takes the runtime class of the existing entries so the list stays
            // uniform. The named class is used only when the list is empty.
            Class<?> c = lista.isEmpty() ? Class.forName("c.h.a.i.e") : lista.get(0).getClass();
            Object nova = c.newInstance();
            c.getMethod("g", String.class).invoke(nova, ID);
            c.getMethod("h", String.class).invoke(nova, NOME);
            boolean filmes = FILMES.equals(tela);
            // mostra a quantidade ao lado do nome, como nas pastas nativas
            c.getMethod("i", int.class).invoke(nova, qtd(filmes));

            // coloca na segunda posição (ou na primeira, com a lista vazia)
            int idx = Math.min(1, lista.size());
            // With an empty list idx is 0. With one or more entries it is 1, right after the first
            // native folder.
            lista.add(idx, nova);

            // guarda a instância desta tela para atualizar o número depois
            if (filmes) catFilmes = new WeakReference<>(nova);
            else catSeries = new WeakReference<>(nova);
        }
        catch (Throwable t)
        {
            Log.w(ID, "categoria: " + t);
        }
    }

    /** Lê o id da categoria pelo getter. */
    private static String id(Object o)
    {
        try
        {
            Object v = o.getClass().getMethod("b").invoke(o);
            return v instanceof String ? (String) v : null;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Trata o clique. Retorna true se a pasta é nossa e foi tratada aqui.
     */
    public static boolean abrir(Activity atual, String id, String titulo)
    {
        Girar.categoria(atual, titulo);
        if (!ID.equals(id)) return false;
        try
        {
            boolean filmes = FILMES.equals(atual.getClass().getName());

            // In bot mode this returns false, so the app continues its own handling of the click
            // while the read runs in the background.
            if (Tg.modoBot(atual))
            {
                // aviso() só lê dados locais, então não atrasa o clique
                String aviso = aviso(atual);
                if (aviso != null) Toast.makeText(atual, aviso, Toast.LENGTH_LONG).show();
                else if (TgFilmes.salvos(atual).isEmpty())
                    Toast.makeText(atual, "Carregando a pasta PEDIDOS...", Toast.LENGTH_LONG).show();
                // sem nada salvo, a tela é recarregada quando a leitura terminar
                if (TgFilmes.salvos(atual).isEmpty()) recarregarAoVoltar = true;
                emFundo(TgFilmes.salvos(atual).isEmpty());
                return false;
            }

            // Sem sessão do TDLib, sem dados salvos ou com a lista de canais
            // trocada, abre o login do Telegram para esta aba.
            boolean temTdlib = new File(atual.getFilesDir(), "tdlib/td.binlog").exists();
            String chave = filmes ? "filmes" : "series";
            // The cache counts only if something is saved or a read was recorded, and the
            // configured channels also match the last read. Otherwise the login screen opens for
            // this tab.
            boolean cache = (!TgFilmes.salvos(atual).isEmpty() ||
                atual.getSharedPreferences("priv8_tg", Context.MODE_PRIVATE)
                    .getLong("filmes_em", 0) != 0) && canaisJaLidos(atual, chave);
            if (!temTdlib || !cache)
            {
                Intent intent = new Intent(atual, TelegramActivity.class);
                intent.putExtra("priv8_tg_tipo", filmes ? "filmes" : "series");
                atual.startActivity(intent);
                // loginDe is set after starting the login screen, and loginOk stays false until
                // depoisDoLogin. onActivityResumed uses both to reopen the folder once.
                loginDe = atual.getClass().getName();
                loginOk = false;
                return true;
            }

            // A atualização roda em outra thread; entrar na pasta não espera
            // pelo Telegram.
            String aviso = aviso(atual);
            if (aviso != null) Toast.makeText(atual, aviso, Toast.LENGTH_LONG).show();
            emFundo(false);
        }
        catch (Throwable t)
        {
            Log.w(ID, "abrir: " + t);
        }
        return false;
    }

    /** Confere se a lista de canais configurada é a mesma da última leitura. */
    private static boolean canaisJaLidos(Context ctx, String tipo)
    {
        JSONArray lista = Tg.config(ctx).optJSONArray(tipo);
        // A missing or empty channel list counts as already read, so it never forces the login
        // screen by itself.
        if (lista == null || lista.length() == 0) return true;
        String atual = lista.toString();
        return atual.equals(ctx.getSharedPreferences("priv8_tg", Context.MODE_PRIVATE)
            .getString("canais_" + tipo, ""));
    }

    static void canaisLidos(Context ctx, String tipo)
    {
        JSONArray lista = Tg.config(ctx).optJSONArray(tipo);
        // An absent list is stored as an empty string. canaisJaLidos then treats an absent or
        // empty list as already read anyway.
        ctx.getSharedPreferences("priv8_tg", Context.MODE_PRIVATE).edit()
            .putString("canais_" + tipo, lista == null ? "" : lista.toString()).apply();
    }

    /** Só dados locais, sem rede: não atrasa o clique. */
    static String aviso(Context ctx)
    {
        String bloqueio = bloqServidor;
        // A block answer from the server is shown for 15 min after it was received. After that,
        // only the local expiry date counts.
        if (bloqueio != null && System.currentTimeMillis() - bloqServidorEm < 15L * 60 * 1000)
            return bloqueio; // resposta recente do servidor
        long fim = 0;
        try
        {
            fim = Long.parseLong(ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE)
                .getString("expDate", "0").trim());
        }
        catch (Exception ignorar) {}
        // expDate is compared in seconds against currentTimeMillis / 1000. A missing, "0" or
        // unparsable value leaves fim at 0, and then no warning is given.
        if (fim > 0 && fim < System.currentTimeMillis() / 1000)
            return "Sua lista venceu. Renove com o seu fornecedor para usar a pasta PEDIDOS.";
        return null;
    }

    private static volatile String bloqServidor;
    private static volatile long bloqServidorEm;
    private static volatile boolean conferindoAcesso;
    private static volatile long liberadoEm;

    /**
     * Consulta o bloqueio da conta pelo TgAcesso, fora da main: nunca trava
     * o clique.
     */
    private static void conferirAcesso()
    {
        // Only one check thread at a time. The flag is cleared in finally, including after the
        // early return for a missing username.
        if (conferindoAcesso) return;
        conferindoAcesso = true;
        Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE)
                            .getString("username", "").isEmpty())
                        {
                            // sem usuário da lista ainda: a próxima passada confere de novo
                            liberadoEm = 0;
                            return;
                        }
                        String bloqueio = TgAcesso.bloqueio(app);
                        bloqServidor = bloqueio;
                        bloqServidorEm = System.currentTimeMillis();
                        // quem já está dentro da pasta vê o novo estado na hora
                        if (bloqueio != null)
                            MAIN.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        recarregar(filmesTela.get());
                                        recarregar(seriesTela.get());
                                    }
                                });
                    }
                    catch (Throwable ignorar) {}
                    finally
                    {
                        conferindoAcesso = false;
                    }
                }
            }, "priv8-acesso");
        t.setDaemon(true);
        t.start();
    }

    /** Procura o modelo em todos os mapas de cada grade. */
    private static Object doCanal(Object o)
    {
        // These maps compare by identity. Only the exact model object built here resolves, not an
        // equal copy made elsewhere.
        for (Map<Object, Object> m : new Map[]{GRADE_FILMES, GRADE_SERIES,
                CONT_FILMES, CONT_SERIES})
        {
            Object r = m.get(o);
            if (r != null) return r;
        }
        return null;
    }

    /** Nota TMDb como texto, ou vazio quando não há. */
    private static String nota(boolean serie, String titulo)
    {
        JSONObject d = TgTmdb.dados(app, serie, titulo);
        double v = d == null ? 0 : d.optDouble("v", 0);
        // Locale.US keeps the dot as the decimal separator. 7.46 gives "7.5", while 0 or a missing
        // value gives an empty string.
        return v > 0 ? String.format(Locale.US, "%.1f", v) : "";
    }

    /** Contexto do app. */
    static Context contexto()
    {
        return app;
    }

    /** Modelo para qualquer lista onde aparece o mesmo c.h.a.i.f. */
    static Object modeloFilme(TgFilmes.Filme f) throws Exception
    {
        return filmeDoApp(Class.forName("c.h.a.i.f"), f);
    }

    /** Modelo de série no tipo SeriesDBModel do app. */
    static Object modeloSerie(TgFilmes.Serie s) throws Exception
    {
        return serieDoApp(Class.forName("com.cynorix.iptvsmarterstvbox.model.callback.SeriesDBModel"), s);
    }

    /** Um modelo do próprio app, no formato em que a grade entrega para o toque. */
    private static Object filmeDoApp(Class<?> c, TgFilmes.Filme f) throws Exception
    {
        Object o = c.newInstance();
        por(o, "t0", String.class, f.titulo);
        por(o, "C0", String.class, "movie");
        por(o, "B0", String.class, String.valueOf(TgNativo.idFilme(f)));
        por(o, "g0", String.class, "0");
        por(o, "A0", String.class, TgCapas.endereco(app, f));
        por(o, "u0", String.class, "0");
        // "a.b.mkv" gives "mkv", and a name with no dot gives "mp4". A name ending in a dot gives
        // an empty extension.
        String ext = f.nomeArq.contains(".")
            ? f.nomeArq.substring(f.nomeArq.lastIndexOf('.') + 1) : "mp4";
        por(o, "i0", String.class, ext);
        por(o, "y0", String.class,
            !f.nota.isEmpty() ? f.nota : nota(false, f.titulo));
        return o;
    }

    private static Object serieDoApp(Class<?> c, TgFilmes.Serie s) throws Exception
    {
        Object o = c.newInstance();
        JSONObject tmdb = TgTmdb.dados(app, true, s.nome);
        por(o, "v", String.class, s.nome);
        por(o, "x", String.class, "series");
        por(o, "I", int.class, s.id());
        por(o, "B", String.class, TgCapas.endereco(app, s.capa()));
        // sinopse, gênero e lançamento vêm do TMDb quando a série não os tem
        String sinopse = s.sinopse.isEmpty() && tmdb != null ? tmdb.optString("o") : s.sinopse;
        por(o, "F", String.class, sinopse);
        String genero = s.genero.isEmpty() && tmdb != null ? tmdb.optString("g") : s.genero;
        por(o, "D", String.class, genero);
        String ano = s.lancamento.isEmpty() && tmdb != null ? tmdb.optString("d") : s.lancamento;
        por(o, "H", String.class, ano);
        String nota = !s.nota.isEmpty() ? s.nota : nota(true, s.nome);
        por(o, "G", String.class, nota);
        return o;
    }

    /**
     * Quando a tela de filmes ou séries desenha a grade, preenche a lista com
     * os itens do cache.
     */
    public static void categoria(Activity a)
    {
        long inicio = System.currentTimeMillis();
        try
        {
            if (app == null) return;
            // só mexe nesta grade quando a pasta aberta é a nossa
            if (!ID.equals(campo(a, "J"))) return;
            ArrayList lista = (ArrayList) campo(a, "z");
            if (lista == null)
            {
                lista = new ArrayList();
                definir(a, "z", lista);
            }
            // The list is cleared before the hide and warning checks, so in those cases the grid
            // shows empty instead of keeping older entries.
            lista.clear();

            // pasta escondida ou com aviso: a lista fica vazia
            if (!Tg.mostrar(app)) return;
            if (aviso(app) != null) return;

            if (FILMES.equals(a.getClass().getName()))
            {
                // The map is cleared on each redraw so models from an earlier grid no longer
                // resolve to an item.
                GRADE_FILMES.clear();
                Class<?> cEntrada = Class.forName("c.h.a.i.f");
                Set<String> vistos = new HashSet<>();
                // uids que têm uma versão com capa forçada: só essa versão entra
                Set<String> comUrl = new HashSet<>();
                for (TgFilmes.Filme f : TgFilmes.filmes(app))
                    if (f.capaForcada && !f.uid.isEmpty()) comUrl.add(f.uid);
                for (TgFilmes.Filme f : TgFilmes.filmes(app))
                {
                    // e cada uid aparece uma vez só
                    if ((!f.uid.isEmpty() && comUrl.contains(f.uid) && !f.capaForcada) ||
                        (!f.uid.isEmpty() && !vistos.add(f.uid))) continue;
                    Object model = filmeDoApp(cEntrada, f);
                    // o mapa leva o próprio item, que guarda canal e arquivo
                    GRADE_FILMES.put(model, f);
                    lista.add(model);
                }
            }
            else
            {
                GRADE_SERIES.clear();
                Class<?> cEntrada = Class.forName("com.cynorix.iptvsmarterstvbox.model.callback.SeriesDBModel");
                for (TgFilmes.Serie s : TgFilmes.series(app))
                {
                    Object model = serieDoApp(cEntrada, s);
                    GRADE_SERIES.put(model, s);
                    lista.add(model);
                }
            }
        }
        catch (Throwable t)
        {
            Log.w(ID, "pasta PEDIDOS: " + t);
        }
        // The time is logged on every path, including the early returns and failures.
        Log.i("priv8tg", "PEDIDOS grade montada em " + (System.currentTimeMillis() - inicio) + " ms");
    }

    /** Junta os filmes da pasta em andamento à faixa "Continuar assistindo". */
    public static void recentes(ArrayList lista)
    {
        if (lista == null) return;
        try
        {
            if (app == null || !Tg.mostrar(app)) return;
            // The map is cleared before the empty check, so items that are no longer in progress
            // stop resolving.
            CONT_FILMES.clear();
            List<TgFilmes.Filme> andamento = TgProgresso.emAndamento(app);
            if (andamento.isEmpty()) return;
            Class<?> c = lista.isEmpty() ? Class.forName("c.h.a.i.f") : lista.get(0).getClass();
            // hora em que cada item foi assistido, para ordenar a faixa inteira
            Map<Object, Long> hora = new IdentityHashMap<>();
            // The existing native entries get their watch time through getter Y, so they and the
            // folder items sort together.
            for (Object o : lista)
                hora.put(o, TgProgresso.quandoApp(app,
                    String.valueOf(c.getMethod("Y").invoke(o))));
            for (TgFilmes.Filme f : andamento)
            {
                Object o = filmeDoApp(c, f);
                long[] posicao = TgProgresso.ler(app, f.uid);
                // The second stored value goes in divided by 1000. For example, 90000 becomes 90.
                por(o, "r0", long.class, posicao[0]);
                por(o, "q0", long.class, posicao[1] / 1000L);
                CONT_FILMES.put(o, f);
                hora.put(o, TgProgresso.quando(app, f.uid));
                lista.add(o);
            }
            ordenarPorHora(lista, hora);
        }
        catch (Throwable t)
        {
            Log.w(ID, "continuar assistindo: " + t);
        }
    }

    /** Junta os episódios da pasta em andamento à faixa "Continuar assistindo" das séries. */
    public static void recentesSeries(List lista)
    {
        if (lista == null) return;
        try
        {
            if (app == null || !Tg.mostrar(app)) return;
            CONT_SERIES.clear();
            List<TgFilmes.Filme> andamento = TgProgresso.emAndamentoSeries(app);
            if (andamento.isEmpty()) return;
            Class<?> c = lista.isEmpty()
                ? Class.forName("com.cynorix.iptvsmarterstvbox.model.callback.GetEpisdoeDetailsCallback")
                : lista.get(0).getClass();
            Map<Object, Long> hora = new IdentityHashMap<>();
            for (Object o : lista)
                hora.put(o, TgProgresso.quandoApp(app,
                    String.valueOf(c.getMethod("j").invoke(o))));
            for (TgFilmes.Filme f : andamento)
            {
                // When no series matches the first part of the key, the card falls back to the
                // episode's own cover.
                TgFilmes.Serie serie = TgFilmes.serie(app, TgFilmes.chave(f.titulo)[0]);
                Object o = c.newInstance();
                // a capa da série, quando ela existe
                por(o, "J", String.class, TgCapas.endereco(app, serie != null ? serie.capa() : f));
                por(o, "P", String.class, f.titulo);
                por(o, "Q", String.class, f.epTitulo);
                por(o, "M", Integer.class, f.temporada);
                por(o, "E", Integer.class, f.episodio);
                long[] posicao = TgProgresso.ler(app, f.uid);
                por(o, "D", String.class, String.valueOf(posicao[0]));
                por(o, "C", String.class, String.valueOf(posicao[1] / 1000L));
                por(o, "w", String.class, "");
                por(o, "G", String.class, String.valueOf(TgNativo.idFilme(f)));
                String ext = f.nomeArq.contains(".")
                    ? f.nomeArq.substring(f.nomeArq.lastIndexOf('.') + 1) : "mp4";
                por(o, "x", String.class, ext);
                por(o, "R", String.class,
                    f.epTitulo.isEmpty() ? "Episódio " + f.episodio : f.epTitulo);
                CONT_SERIES.put(o, f);
                hora.put(o, TgProgresso.quando(app, f.uid));
                lista.add(o);
            }
            ordenarPorHora(lista, hora);
        }
        catch (Throwable t)
        {
            Log.w(ID, "continuar assistindo séries: " + t);
        }
    }

    /** Ordena do assistido mais recente para o mais antigo; sem hora conta como 0. */
    private static void ordenarPorHora(List lista, final Map<Object, Long> hora)
    {
        // Newest first, and a missing time counts as 0, so those items go last. Collections.sort
        // is stable, so items with equal times keep their current order.
        Collections.sort(lista, new Comparator<Object>()
            {
                @Override
                public int compare(Object a, Object b)
                {
                    Long ha = hora.get(a);
                    Long hb = hora.get(b);
                    long va = ha == null ? 0L : ha;
                    long vb = hb == null ? 0L : hb;
                    if (va < vb) return 1;
                    if (va > vb) return -1;
                    return 0;
                }
            });
    }

    /**
     * Ao desenhar um cartão: pinta a barra de progresso dos itens da pasta e
     * liga o toque longo para removê-los do "Continuar assistindo".
     */
    public static void cartao(Object adapter, Object holder, int pos)
    {
        try
        {
            // The holder's class name decides which adapter list applies: h for the
            // continue-watching row, f for the others.
            boolean continuando = holder.getClass().getName().endsWith("ContinueWatchingViewHolder");
            List lista = (List) campo(adapter, continuando ? "h" : "f");
            // A position outside the list leaves the card as the app drew it.
            if (lista == null || pos < 0 || pos >= lista.size()) return;
            final Object alvo = doCanal(lista.get(pos));
            // The tint is reset to null for items that are not from the folder. Holders are reused
            // across positions, and a reused holder would otherwise keep the blue color.
            if (continuando)
                ((ProgressBar) holder.getClass().getField("pb_recent_watch").get(holder))
                    .setProgressTintList(alvo == null ? null : ColorStateList.valueOf(AZUL));
            if (alvo != null && continuando)
            {
                View.OnLongClickListener longo = new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            // Only films and episodes (TgFilmes.Filme) can be removed. Any other
                            // mapped item ignores the long press, which still returns true.
                            if (alvo instanceof TgFilmes.Filme)
                                remover(atividade(v), (TgFilmes.Filme) alvo);
                            return true;
                        }
                    };
                for (String nome : new String[] { "cardView", "MovieImage", "Movie" })
                    ((View) holder.getClass().getField(nome).get(holder)).setOnLongClickListener(longo);
            }
        }
        catch (Throwable t)
        {
            Log.w(ID, "card da pasta: " + t);
        }
    }

    /** A Activity por trás do contexto da view, ou null. */
    private static Activity atividade(View v)
    {
        Context c = v.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity))
            c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** Pergunta e apaga o progresso do item. */
    private static void remover(final Activity a, final TgFilmes.Filme f)
    {
        if (a == null) return;
        // An episode title gets a zero-padded suffix. Season 1, episode 2 gives " - S01E02".
        String titulo = f.ehEpisodio()
            ? f.titulo + String.format(Locale.US, " - S%02dE%02d", f.temporada, f.episodio)
            : f.titulo;
        new AlertDialog.Builder(a).setTitle(titulo).setMessage("Remover do Continuar assistindo?")
            .setPositiveButton("Remover", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int qual)
                    {
                        TgProgresso.apagar(a, f.uid);
                        try
                        {
                            // A failure calling q1 is ignored, and the sidebar number is still
                            // recomputed.
                            a.getClass().getMethod("q1").invoke(a);
                        }
                        catch (Throwable ignorar) {}
                        renovarContinuar(a);
                    }
                })
            .setNegativeButton("Cancelar", null).show();
    }

    /** Soma os filmes em andamento da pasta à contagem do app. */
    public static int continuar(int n)
    {
        // The native count is kept so renovarContinuar can recompute the sidebar number later
        // without the app calling this again.
        nativoFilmes = n;
        return somar(n, false);
    }

    /** Soma os episódios em andamento da pasta à contagem do app. */
    public static int continuarSeries(int n)
    {
        nativoSeries = n;
        return somar(n, true);
    }

    private static int somar(int n, boolean series)
    {
        try
        {
            if (app != null && Tg.mostrar(app))
            {
                int extra = (series ? TgProgresso.emAndamentoSeries(app) : TgProgresso.emAndamento(app))
                    .size();
                // Negative native counts become 0 only when there are extra items. n = -1 with 2
                // in progress gives 2; with 0 in progress, n is returned unchanged.
                if (extra != 0) n = Math.max(0, n) + extra;
            }
        }
        catch (Throwable ignorar) {}
        return n;
    }

    /** Atualiza o número da faixa "Continuar assistindo" na barra lateral. */
    private static void renovarContinuar(Activity a)
    {
        try
        {
            boolean series = SERIES.equals(a.getClass().getName());
            Integer nativo = series ? nativoSeries : nativoFilmes;
            if (nativo == null) return;
            // The label is looked up first in the running package, then in the fixed package. If
            // neither has it, the number is left as is.
            int rotulo = a.getResources().getIdentifier("recent_watch", "string", a.getPackageName());
            if (rotulo == 0)
                rotulo = a.getResources().getIdentifier("recent_watch", "string", "com.cynorix.iptvsmarterstvbox");
            if (rotulo == 0) return;
            trocarQtd((View) a.getClass().getField("recycler_view_left_sidebar").get(a),
                a.getString(rotulo), String.valueOf(somar(nativo, series)));
        }
        catch (Throwable t)
        {
            Log.i(ID, "continuar assistindo: " + t);
        }
    }

    static boolean tgIniciado()
    {
        return Tg.iniciado();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Depois do login do Telegram: relê tudo e reabre a pasta ao voltar. */
    static void depoisDoLogin()
    {
        // Clearing capasFeitas and forcing a reload make the next pass redo covers and reopen the
        // folder even if the data did not change.
        capasFeitas = false;
        recarregarAoVoltar = true;
        loginOk = true;
        emFundo(false);
    }

    /** Recarrega as telas na próxima passada em fundo. */
    private static volatile boolean recarregarAoVoltar;

    private static volatile boolean capasFeitas;

    /**
     * Relê o canal e baixa capas e dados TMDb em outra thread. Não roda
     * enquanto o player está na frente; o pedido fica pendente.
     */
    private static void emFundo(final boolean primeiro)
    {
        boolean atualizar;
        try
        {
            if (app == null || !Tg.ativo(app) ||
                !Tg.conectado(app)) return;
            // While the player is in front, nothing runs and the request is only marked.
            // onActivityPaused of the player turns pendente into a canalMudou.
            if (tocando) { pendente = true; return; }
            // uma só passada por vez; um pedido forçado fica na fila
            if (ocupado)
            {
                if (primeiro) deNovo = true;
                return;
            }
            // A reread is due when forced, when the last read is older than INTERVALO_MS (60 s),
            // or when nothing is saved yet. filmes_em = 0 always counts as older.
            atualizar = primeiro || System.currentTimeMillis() -
                app.getSharedPreferences("priv8_tg", Context.MODE_PRIVATE)
                    .getLong("filmes_em", 0) > INTERVALO_MS ||
                TgFilmes.salvos(app).isEmpty();
            // Nothing to do when the data is fresh and a previous pass finished all covers.
            // depoisDoLogin and a pass cut short by the player clear capasFeitas so this does not
            // skip.
            if (!atualizar && capasFeitas) return;
        }
        catch (Throwable t) { return; }
        // ocupado is set on the calling thread before the worker starts, so a second call arriving
        // meanwhile already sees it. The finally block in the worker is the only place that clears
        // it.
        ocupado = true;
        Thread fundo = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Access is checked at most once per CONFERENCIA_MS (10 min). An expired
                        // list ends the pass before any Telegram work starts.
                        if (System.currentTimeMillis() - liberadoEm > CONFERENCIA_MS)
                        {
                            if (aviso(app) != null) return;
                            liberadoEm = System.currentTimeMillis();
                            conferirAcesso();
                        }
                        Tg tg = Tg.get(app);
                        tg.garantirBot();
                        // espera até 20 s pelo cliente
                        for (int t = 0; t < 40 && !tg.pronto(); t++) Thread.sleep(500);
                        if (!tg.pronto())
                        {
                            if (tg.erroBot != null) Log.w(ID, tg.erroBot);
                            return;
                        }
                        HashMap<Long, String> nomes = new HashMap<>();
                        List<Long> chats = TgFilmes.chatsMembro(app, tg, nomes);
                        if (chats.isEmpty()) return;
                        boolean mudou = false;
                        boolean capas = true;
                        if (atualizar)
                        {
                            String antes = assinatura();
                            TgFilmes.atualizar(app, tg, chats, nomes);
                            mudou = !antes.equals(assinatura());
                            Log.i(ID, "canal relido: " + TgFilmes.filmes(app).size() +
                                " filmes, " + TgFilmes.series(app).size() + " séries");
                        }
                        if (mudou || recarregarAoVoltar)
                        {
                            recarregarAoVoltar = false;
                            atualizarTelas();
                        }
                        List<TgFilmes.Filme> todas = TgFilmes.filmes(app);
                        List<TgFilmes.Serie> series = TgFilmes.series(app);
                        List<TgFilmes.Filme> capasSeries = new ArrayList<>();
                        for (TgFilmes.Serie s : series) capasSeries.add(s.capa());
                        int ini = 0;
                        boolean maisCapas = false;
                        // em blocos de BLOCO_CAPAS filmes; as séries vão no primeiro
                        for (int pag = 0; ini < todas.size() || pag == 0; pag++)
                        {
                            int a = Math.min(ini, todas.size());
                            ini += BLOCO_CAPAS;
                            int b = Math.min(ini, todas.size());
                            List<TgFilmes.Filme> filmesPagina = todas.subList(a, b);
                            List<TgFilmes.Serie> metadadosSeries = pag == 0
                                ? series : new ArrayList<TgFilmes.Serie>();
                            List<TgFilmes.Filme> capasPagina =
                                new ArrayList<TgFilmes.Filme>(filmesPagina);
                            if (pag == 0) capasPagina.addAll(0, capasSeries);
                            // With |=, all three calls always run. Metadata is completed both
                            // before and after the covers are downloaded, and a change from any of
                            // them counts.
                            boolean tmdb = TgTmdb.completar(app, filmesPagina, metadadosSeries);
                            tmdb |= TgCapas.baixarTodas(app, tg, capasPagina);
                            tmdb |= TgTmdb.completar(app, filmesPagina, metadadosSeries);
                            // Only the first block refreshes the screens immediately. Later blocks
                            // just flag the change, so the screens refresh once at the end of the
                            // pass.
                            if (pag == 0 && tmdb)
                            {
                                // o primeiro bloco aparece logo
                                atualizarTelas();
                            }
                            else maisCapas |= tmdb;
                            // com o player aberto, o resto fica para depois
                            if (tocando)
                            {
                                pendente = true;
                                capas = false;
                                break;
                            }
                        }
                        boolean lingua = TgIdioma.conferir(app, tg);
                        capasFeitas = capas;
                        if (maisCapas || lingua) atualizarTelas();
                    }
                    catch (Throwable t)
                    {
                        Log.w(ID, "telegram em fundo: " + t);
                    }
                    finally
                    {
                        // This also runs on every early return above (warning shown, client not
                        // ready, no chats). Without it, ocupado would stay true and block every
                        // later pass.
                        ocupado = false;
                        // A forced request that arrived while busy is not lost. It is replayed
                        // through canalMudou, so it runs 3 s after this pass ends.
                        if (deNovo)
                        {
                            deNovo = false;
                            canalMudou();
                        }
                    }
                }
            }, "priv8-tg-fundo");
        fundo.setDaemon(true);
        fundo.start();
    }

    /** Intervalo mínimo entre duas releituras do canal. */
    private static final long INTERVALO_MS = 60L * 1000;
    /**
     * Daqui a quanto a sessão já conferida revalida o acesso no servidor.
     */
    private static final long CONFERENCIA_MS = 10L * 60 * 1000;
    private static final int BLOCO_CAPAS = 40;

    /**
     * Com a prévia pronta, atualiza as telas e baixa as capas e os dados TMDb
     * do primeiro bloco de filmes e das séries.
     */
    static void previaPronta()
    {
        atualizarTelas();
        Thread previa = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Tg tg = Tg.get(app);
                        List<TgFilmes.Filme> todas = TgFilmes.filmes(app);
                        List<TgFilmes.Filme> metadadosFilmes =
                            new ArrayList<TgFilmes.Filme>(todas.subList(0, Math.min(BLOCO_CAPAS, todas.size())));
                        List<TgFilmes.Serie> metadadosSeries =
                            new ArrayList<TgFilmes.Serie>(TgFilmes.series(app));
                        List<TgFilmes.Filme> baixar = new ArrayList<>(metadadosFilmes);
                        // Series covers are inserted one by one at index 0, so they come before
                        // the films and in reverse order. Series [A, B] give [cover B, cover A,
                        // films...].
                        for (TgFilmes.Serie s : metadadosSeries) baixar.add(0, s.capa());
                        boolean tmdb = TgTmdb.completar(app, metadadosFilmes, metadadosSeries);
                        // The non-short-circuit | makes the download and both completar calls run
                        // even when an earlier one already returned true.
                        if (TgCapas.baixarTodas(app, tg, baixar) | tmdb |
                            TgTmdb.completar(app, metadadosFilmes, metadadosSeries))
                        {
                            atualizarTelas();
                        }
                    }
                    catch (Throwable t) { Log.i(ID, "capas da prévia: " + t); }
                }
            }, "priv8-capas-previa");
        previa.setDaemon(true);
        previa.start();
    }

    private static void atualizarTelas()
    {
        // This can be called from worker threads, so the view work is posted to the main thread.
        MAIN.post(new Runnable()
            {
                @Override public void run()
                {
                    mostrarQtd();
                    recarregar(filmesTela.get());
                    recarregar(seriesTela.get());
                }
            });
    }

    /** Identidade do que está salvo, para saber se a releitura mudou algo. */
    private static String assinatura()
    {
        // Only msg, capaMsg, capaUid and titulo count. A reread that changes only other fields is
        // not seen as a change.
        StringBuilder sb = new StringBuilder();
        for (TgFilmes.Filme f : TgFilmes.salvos(app))
        {
            sb.append(f.msg).append(':').append(f.capaMsg).append(':')
                .append(f.capaUid).append(':').append(f.titulo).append(';');
        }
        return sb.toString();
    }

    /** Reabre a pasta PEDIDOS se ela estiver aberta na tela. */
    private static void recarregar(Activity tela)
    {
        try
        {
            if (tela == null || tela.isFinishing()) return;
            // The folder is reopened only when field J shows it is the open one. Other folders on
            // the same screen are left alone.
            if (!ID.equals(campo(tela, "J"))) return;
            tela.getClass().getMethod("j1", String.class, String.class)
                .invoke(tela, ID, NOME);
        }
        catch (Throwable t)
        {
            Log.i(ID, "recarregar PEDIDOS: " + t);
        }
    }

    // telas de filmes e de séries abertas
    private static WeakReference<Activity> filmesTela = new WeakReference<>(null);
    private static WeakReference<Activity> seriesTela = new WeakReference<>(null);

    /** Atualiza o número da pasta na categoria e na barra lateral já desenhada. */
    private static void mostrarQtd()
    {
        // Each loop iteration has its own try, so a failure on the films screen still lets the
        // series screen update.
        for (boolean filmes : new boolean[] { true, false })
        try
        {
            int total = qtd(filmes);
            Object cat = (filmes ? catFilmes : catSeries).get();
            if (cat != null) cat.getClass().getMethod("i", int.class).invoke(cat, total);
            // a tela já desenhada, se houver, troca o texto no lugar
            Activity b = (filmes ? filmesTela : seriesTela).get();
            if (b == null || b.isFinishing()) continue;
            View lateral = (View) b.getClass().getField("recycler_view_left_sidebar").get(b);
            trocarQtd(lateral, NOME, String.valueOf(total));
        }
        catch (Throwable t)
        {
            Log.i(ID, "número da categoria: " + t);
        }
    }

    /**
     * Acha o texto com o nome e troca o número ao lado, subindo até três
     * níveis para achá-lo.
     */
    private static boolean trocarQtd(View v, String nome, String numero)
    {
        // The name matches trimmed and case-insensitive. Up to three ancestors are then searched,
        // nearest first, for an all-digit TextView. The first match found stops the whole walk.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim()
            .equalsIgnoreCase(nome.trim()))
        {
            for (int sobe = 0; sobe < 3 && v.getParent() instanceof ViewGroup; sobe++)
            {
                v = (View) v.getParent();
                TextView n = numero(v);
                if (n != null) { n.setText(numero); return true; }
            }
            return false;
        }
        if (!(v instanceof ViewGroup)) return false;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++)
            if (trocarQtd(g.getChildAt(i), nome, numero)) return true;
        return false;
    }

    private static TextView numero(View v)
    {
        if (v instanceof TextView)
        {
            TextView t = (TextView) v;
            // Only texts made entirely of digits after trimming match, such as "12". An empty text
            // does not match.
            return t.getText().toString().trim().matches("\\d+") ? t : null;
        }
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++)
        {
            TextView n = numero(g.getChildAt(i));
            if (n != null) return n;
        }
        return null;
    }

    // guarda a tela de filmes ou de séries e atualiza em fundo
    @Override
    public void onActivityCreated(final Activity a, Bundle b)
    {
        // tela is updated for every created screen, but only the films and series screens are kept
        // and trigger a background read.
        tela = a.getClass().getName();
        if (FILMES.equals(tela)) filmesTela = new WeakReference<>(a);
        else if (SERIES.equals(tela)) seriesTela = new WeakReference<>(a);
        else return;
        emFundo(false);
    }

    /** Se o player está na frente. */
    static boolean tocando()
    {
        return tocando;
    }

    static void vaiTocarPedidos()
    {
        pedidosNoPlayer = true;
    }

    /**
     * Fecha o player se ele estiver tocando algo da pasta PEDIDOS.
     */
    static void pararPlayerPedidos()
    {
        if (!pedidosNoPlayer) return;
        // Only a player screen that is still referenced is closed. The toast and finish run on the
        // main thread.
        final Activity p = playerTela.get();
        if (p == null) return;
        MAIN.post(new Runnable()
            {
                @Override public void run()
                {
                    try
                    {
                        Toast.makeText(p,
                            "A pasta PEDIDOS está desligada no momento.", Toast.LENGTH_LONG).show();
                        p.finish();
                    }
                    catch (Throwable ignorar) {}
                }
            });
    }

    /**
     * Aplica o estado da pasta: com ela desligada, fecha o player; depois
     * atualiza as telas e relê o canal.
     */
    static void aplicarEstado()
    {
        // With the folder off, the player closes first, then the screens refresh and a forced
        // reread is scheduled.
        try { if (app != null && !PedidosCmd.ligada(app)) pararPlayerPedidos(); }
        catch (Throwable ignorar) {}
        recarregarAoVoltar = true;
        MAIN.post(new Runnable()
            {
                @Override public void run()
                {
                    try
                    {
                        mostrarQtd();
                        recarregar(filmesTela.get());
                        recarregar(seriesTela.get());
                    }
                    catch (Throwable ignorar) {}
                }
            });
        canalMudou();
    }

    @Override
    public void onActivityResumed(final Activity a)
    {
        tela = a.getClass().getName();
        // Each resume is paired with a decrement in onActivityPaused. PERIODICO reads the count to
        // decide whether anyone is on screen.
        telasAbertas++;
        // Any resumed screen other than the player clears pedidosNoPlayer, so pararPlayerPedidos
        // acts only on playback that started from the folder.
        if (PLAYER.equals(tela)) { tocando = true; playerTela = new WeakReference<>(a); }
        else pedidosNoPlayer = false;

        // No modo bot, o trabalho em fundo começa na primeira tela aberta.
        if (!fundoIniciado && app != null && Tg.modoBot(app))
        {
            fundoIniciado = true;
            MAIN.postDelayed(new Runnable()
                {
                    @Override public void run() { emFundo(false); }
                }, 4000);
            // e se repete a cada PERIODO_MS enquanto houver tela aberta
            MAIN.postDelayed(PERIODICO, PERIODO_MS);
        }

        if (!FILMES.equals(tela) && !SERIES.equals(tela)) return;
        // The folder reopens only on the same screen that started the login, and only after the
        // login finished. Clearing loginOk makes this happen once.
        boolean abrir = loginOk && tela.equals(loginDe);
        if (abrir) loginOk = false;
        // adia para o próximo quadro, fora do resume
        MAIN.post(new Runnable()
            {
                @Override public void run()
                {
                    // The post runs after the resume has finished. A screen already closing by
                    // then is skipped.
                    if (a.isFinishing()) return;
                    renovarContinuar(a);
                    if (abrir)
                    {
                        try
                        {
                            a.getClass().getMethod("j1", String.class, String.class)
                                .invoke(a, ID, NOME);
                        }
                        catch (Throwable t) { Log.i(ID, "abrir PEDIDOS: " + t); }
                    }
                }
            });
    }

    private static volatile boolean fundoIniciado;
    private static final long PERIODO_MS = 15L * 60 * 1000;
    private static final Runnable PERIODICO = new Runnable()
        {
            @Override public void run()
            {
                // The runnable always reschedules itself, but it reads only while a screen is open
                // and the player is not in front.
                if (telasAbertas > 0 && !tocando) emFundo(false);
                MAIN.postDelayed(this, PERIODO_MS);
            }
        };

    /** Agenda uma releitura forçada do canal daqui a 3 s, juntando pedidos seguidos. */
    static void canalMudou()
    {
        // Removing the pending RELER before posting it again merges bursts of calls. Three calls
        // within 3 s give a single emFundo(true), 3 s after the last call.
        MAIN.removeCallbacks(RELER);
        MAIN.postDelayed(RELER, 3000);
    }

    private static final Runnable RELER = new Runnable()
        {
            @Override public void run() { emFundo(true); }
        };

    @Override
    public void onActivityPaused(Activity a)
    {
        // The count never goes below 0, even if a pause has no matching resume.
        if (telasAbertas > 0) telasAbertas--;
        if (PLAYER.equals(a.getClass().getName()))
        {
            tocando = false;
            // A request that arrived during playback is replayed as soon as the player leaves the
            // front.
            if (pendente) { pendente = false; canalMudou(); }
        }
    }

    @Override
    public void onActivityStarted(Activity a) {}

    @Override
    public void onActivityStopped(Activity a) {}

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {}

    @Override
    public void onActivityDestroyed(Activity a) {}
}
