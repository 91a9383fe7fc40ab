/*
 * Builds the detail screen for one series as a view tree: a faded backdrop, a poster beside
 * release date, genre and synopsis, a main play button, a season picker and an episode list with
 * progress bars. The constructor picks the starting season (the requested episode's, else the last
 * watched one's, else the first season's), lays everything out, then calls mostrarTemporada to
 * fill the shared eps list. The adapter and both click handlers read that list. Switching season
 * rewrites eps and relabels; renovar re-reads saved progress. Playback only starts through
 * tocarEpisodio on a click.
 */
package com.melnofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Tela de detalhes de uma SÉRIE: backdrop suave, painel de info à esquerda,
 *  botão "Reproduzir - S1:E1" / "Continuar - S..:E..", seletor de TEMPORADA
 *  e a lista de EPISÓDIOS (miniatura 16:9). Abrir a tela em si NÃO reproduz nada. */
final class TgSerieTela {

    /**
     * ARGB colours: BOTAO is the resting button fill, AZUL the focus border and progress fill,
     * CINZA the episode synopsis text, ABA the underline of the episodes tab.
     */
    private static final int BOTAO = 0xCC3A3A3A, AZUL = 0xFF2AABEE, CINZA = 0xFFB8B8B8, ABA = 0xFFD58CFF;

    private final TelegramActivity activity;
    private final Tg tg;
    private final TgFilmes.Serie serie;
    /**
     * Thumbnail width is a fifth of the screen, and its height is 9/16 of that; a 1920 px screen
     * gives 384 × 216.
     */
    private final int largMini;

    /**
     * Season whose episodes are in eps; set by the constructor and by the season dialog.
     */
    private int temporada;               // temporada exibida
    /**
     * Uid that focar() selects in the list; null when no requested or last-watched episode was
     * found.
     */
    private String focarUid;             // episódio a focar

    private final FrameLayout raiz;
    private final TextView reproduzir;   // botão principal
    private final TextView aba;          // aba "Episódios (N)"
    private final TextView temporadaBtn; // seletor de temporada
    private final ListView lista;
    private final BaseAdapter adaptador;
    /**
     * Sole data source for the adapter and for item clicks: list positions are indices here, so
     * every refill must be followed by notifyDataSetChanged.
     */
    private final List<TgFilmes.Filme> eps = new ArrayList<>();
    /**
     * Episode the main button plays; rotular sets it, and it stays null only until the
     * constructor's first mostrarTemporada call.
     */
    private TgFilmes.Filme alvoBotao;

    TgSerieTela(TelegramActivity activity, Tg tg, TgFilmes.Serie serie, String focarUid) {
        this.activity = activity; this.tg = tg; this.serie = serie;
        int largTela = activity.getResources().getDisplayMetrics().widthPixels;
        this.largMini = largTela / 5;

        // temporada inicial = a do episódio pedido, ou a do último assistido da série, ou a primeira existente
        TgFilmes.Filme reto = null;
        // Scans every episode and keeps the last match; a focarUid not found in this series falls
        // through to the last watched episode.
        for (TgFilmes.Filme e : serie.eps) if (focarUid != null && focarUid.equals(e.uid)) reto = e;
        if (reto == null) reto = TgProgresso.ultimoDaSerie(activity, serie);
        // With no episode found, this takes the first entry of temporadas(), so the series needs
        // at least one season or get(0) throws.
        temporada = reto != null ? reto.temporada : serie.temporadas().get(0);
        // Replaces the requested uid with the chosen episode's uid, so an unknown uid never
        // reaches focar().
        this.focarUid = reto != null ? reto.uid : null;

        raiz = new FrameLayout(activity);

        // 1) BACKDROP atrás de tudo: a capa/poster da série ampliada e bem suave
        ImageView fundoImg = new ImageView(activity);
        fundoImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        fundoImg.setAlpha(0.16f);   // backdrop suave
        raiz.addView(fundoImg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The backdrop uses the same cover as the poster, passing half the screen width as the
        // size.
        TgCapas.mostrar(activity, tg, serie.capa(), fundoImg, largTela / 2);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        raiz.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // título central grande
        TextView titulo = texto(serie.nome, 22, 0xFFFFFFFF);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setGravity(Gravity.CENTER);
        titulo.setPadding(0, 0, 0, dp(10));
        col.addView(titulo);

        LinearLayout topo = new LinearLayout(activity);

        // 2) CARTÃO-PAINEL de informações à esquerda (poster + dados)
        int painelLarg = largTela * 17 / 100;
        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(0xFF1A1A1A);
        topo.addView(poster, new LinearLayout.LayoutParams(painelLarg, painelLarg * 3 / 2));
        TgCapas.mostrar(activity, tg, serie.capa(), poster, painelLarg);

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(24), 0, dp(8), 0);
        JSONObject meta = TgTmdb.dados(activity, true, serie.nome);
        // Each field prefers the series' own value, then the metadata key ("d", "g", "o"); only
        // the release date has a third fallback, the year in the name.
        String lanc = !serie.lancamento.isEmpty() ? serie.lancamento : (meta != null && !meta.optString("d").isEmpty() ? meta.optString("d") : ano(serie.nome));
        String genero = !serie.genero.isEmpty() ? serie.genero : (meta == null ? "" : meta.optString("g"));
        String sinopse = !serie.sinopse.isEmpty() ? serie.sinopse : (meta == null ? "" : meta.optString("o"));
        // Empty values show "N/A"; the synopsis may wrap to five lines, the others to one.
        info.addView(linha("Data de Lançamento:", lanc.isEmpty() ? "N/A" : lanc, 1));
        info.addView(linha("Gênero:", genero.isEmpty() ? "N/A" : genero, 1));
        info.addView(linha("Sinopse:", sinopse.isEmpty() ? "N/A" : sinopse, 5));

        // botões: "Reproduzir - S..:E.." (principal) e seletor de TEMPORADA
        LinearLayout botoes = new LinearLayout(activity);
        botoes.setPadding(0, dp(14), 0, 0);
        reproduzir = botao("");
        reproduzir.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // alvoBotao is read at click time, so a renovar or season change before the click
                // changes what plays.
                if (alvoBotao != null) activity.tocarEpisodio(alvoBotao);
            }
        });
        botoes.addView(reproduzir, new LinearLayout.LayoutParams(dp(250), WRAP_CONTENT));
        temporadaBtn = botao("");
        temporadaBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { escolherTemporada(); }
        });
        LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(dp(250), WRAP_CONTENT);
        lpT.leftMargin = dp(14);
        botoes.addView(temporadaBtn, lpT);
        info.addView(botoes);
        // Zero width with weight 1 makes the info column take whatever the poster leaves in the
        // row.
        topo.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        col.addView(topo);

        // 3) ABA "Episódios (N)" com traço embaixo
        LinearLayout abaWrap = new LinearLayout(activity);
        abaWrap.setPadding(0, dp(16), 0, 0);
        LinearLayout abaCol = new LinearLayout(activity); abaCol.setOrientation(LinearLayout.VERTICAL);
        aba = texto("", 17, 0xFFFFFFFF);
        aba.setGravity(Gravity.CENTER);
        aba.setPadding(dp(24), dp(8), dp(24), dp(8));
        aba.setBackgroundColor(0x33FFFFFF);
        abaCol.addView(aba);
        View barra = new View(activity); barra.setBackgroundColor(ABA);
        abaCol.addView(barra, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        abaWrap.addView(abaCol, new LinearLayout.LayoutParams(dp(250), WRAP_CONTENT));
        col.addView(abaWrap);

        // linha fina separando abas do conteúdo
        View sep = new View(activity); sep.setBackgroundColor(0x55FFFFFF);
        col.addView(sep, new LinearLayout.LayoutParams(MATCH_PARENT, 1));

        lista = new ListView(activity);
        lista.setDivider(new ColorDrawable(0x00000000));
        lista.setDividerHeight(dp(8));
        // The selector built with fundo 0 is a translucent blue fill with a blue border, drawn
        // above the row content.
        lista.setSelector(foco(0, AZUL, dp(6)));
        lista.setDrawSelectorOnTop(true);
        lista.setPadding(0, dp(10), 0, dp(10)); lista.setClipToPadding(false);
        adaptador = new Adaptador();
        lista.setAdapter(adaptador);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // pos indexes eps directly, which holds because the adapter's count and items come
                // from the same list.
                activity.tocarEpisodio(eps.get(pos));
            }
        });
        // Zero height with weight 1 lets the list fill the vertical space left under the header
        // and tab.
        col.addView(lista, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Must run last: it writes to aba, temporadaBtn, reproduzir, adaptador and lista, which
        // are all assigned above.
        mostrarTemporada();   // popula eps + botões
    }

    View view() { return raiz; }

    /**
     * Focus goes to the main button, then the list selection moves to focarUid's row. Right after
     * construction that row is in eps; after a season switch it may be absent, and the selection
     * is left as it is.
     */
    void focar() {
        reproduzir.requestFocus();
        if (focarUid != null) for (int i = 0; i < eps.size(); i++)
            if (focarUid.equals(eps.get(i).uid)) lista.setSelection(i);
    }

    /**
     * Keeps the current season and re-reads saved progress: rotular may switch the button to
     * "Continuar", and rebinding redraws every row's bar.
     */
    void renovar() { rotular(); adaptador.notifyDataSetChanged(); }

    /** Reaponta a lista + botões para a temporada corrente. NUNCA reproduz. */
    private void mostrarTemporada() {
        // Refills from scratch so no episode of the previous season remains.
        eps.clear();
        eps.addAll(serie.daTemporada(temporada));
        aba.setText("Episódios (" + eps.size() + ")");
        temporadaBtn.setText("Temporada - " + temporada + "   ▾");
        temporadaBtn.setVisibility(View.VISIBLE);
        rotular();
        adaptador.notifyDataSetChanged();
        // Scrolls back to the first row on every refill, including reselecting the same season.
        lista.setSelection(0);
    }

    /** Rótulo do botão: "Reproduzir - S1:E1" ou, se já assistiu algo, "Continuar - S2:E5". */
    private void rotular() {
        TgFilmes.Filme ult = TgProgresso.ultimoDaSerie(activity, serie);
        // Prefers the last watched episode of the whole series, even one outside the shown season;
        // otherwise the first episode of the shown season, else the series' first episode, which
        // throws if the series has none.
        alvoBotao = ult != null ? ult : (eps.isEmpty() ? serie.eps.get(0) : eps.get(0));
        // Season 2, episode 5 gives "S2:E5".
        String cod = "S" + alvoBotao.temporada + ":E" + alvoBotao.episodio;
        reproduzir.setText((ult != null ? "Continuar - " : "Reproduzir - ") + cod);
    }

    /** Seletor de temporada: lista enxuta (uma linha cada) num diálogo,
     *  com a temporada corrente marcada. */
    private void escolherTemporada() {
        final List<Integer> ts = serie.temporadas();
        String[] rotulos = new String[ts.size()];
        // Stays 0 when the current season is missing from the list, so the dialog then marks the
        // first entry.
        int atual = 0;
        for (int i = 0; i < ts.size(); i++) {
            int n = serie.daTemporada(ts.get(i)).size();
            // Builds labels such as "Temporada 3   (1 episódio)" or "Temporada 1   (10
            // episódios)".
            rotulos[i] = "Temporada " + ts.get(i) + "   (" + n + (n == 1 ? " episódio)" : " episódios)");
            // Comparing Integer with int unboxes, so this compares values, not references.
            if (ts.get(i) == temporada) atual = i;
        }
        new AlertDialog.Builder(activity)
            .setTitle(serie.nome)
            .setSingleChoiceItems(rotulos, atual, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    // Dismisses first, then refills; picking the season already shown still
                    // refills and resets the scroll.
                    d.dismiss();
                    temporada = ts.get(which);
                    mostrarTemporada();
                }
            })
            .show();
    }

    /** Primeiro ano entre parênteses no nome ("Picanha - Fluxo (2013)" → 2013). */
    private static String ano(String nome) {
        // Only a parenthesised four-digit year from 1900 to 2099 matches; for "Nome (1999) (2005)"
        // the first find gives "1999", and no match gives "".
        Matcher m = Pattern.compile("\\((19|20)\\d\\d\\)").matcher(nome);
        return m.find() ? m.group().replaceAll("[()]", "") : "";
    }

    /**
     * Label column is a fixed 190dp; the value takes the rest of the row and is cut with an
     * ellipsis after maxLinhas lines.
     */
    private LinearLayout linha(String label, String valor, int maxLinhas) {
        LinearLayout l = new LinearLayout(activity);
        l.setPadding(0, dp(4), 0, dp(4));
        TextView k = texto(label, 16, 0xFFE0E0E0); k.setTypeface(Typeface.DEFAULT_BOLD);
        l.addView(k, new LinearLayout.LayoutParams(dp(190), WRAP_CONTENT));
        TextView v = texto(valor, 16, 0xFFFFFFFF);
        v.setMaxLines(maxLinhas); v.setEllipsize(TextUtils.TruncateAt.END);
        l.addView(v, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return l;
    }

    private TextView texto(String s, int sp, int cor) {
        TextView t = new TextView(activity);
        t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(cor);
        return t;
    }

    /**
     * Buttons are focusable as well as clickable, so keyboard or remote focus can reach them and
     * show the bordered state.
     */
    private TextView botao(String s) {
        TextView b = texto(s, 16, 0xFFFFFFFF);
        b.setGravity(Gravity.CENTER); b.setSingleLine(true);
        b.setPadding(dp(16), dp(11), dp(16), dp(11));
        b.setFocusable(true); b.setClickable(true);
        b.setBackgroundDrawable(foco(BOTAO, AZUL, dp(4)));
        return b;
    }

    /**
     * Converts dp to pixels and truncates; at density 2.0, dp(4) is 8 and dp(6.5f) would be 13.
     */
    private int dp(float d) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, activity.getResources().getDisplayMetrics());
    }

    /**
     * Focused, pressed and selected share one bordered drawable. The empty state set is added last
     * because a StateListDrawable uses the first matching entry, and it matches every state.
     */
    private static StateListDrawable foco(int fundo, int borda, int radius) {
        StateListDrawable r = new StateListDrawable();
        GradientDrawable foc = new GradientDrawable();
        // A fundo of 0 stays transparent at rest but turns light blue when active.
        foc.setColor(fundo == 0 ? 0x332AABEE : fundo);
        // Border is half the radius, at least 2 px; a radius of 12 gives 6, and a radius of 2
        // gives 2.
        foc.setStroke(Math.max(2, radius / 2), borda);
        foc.setCornerRadius(radius);
        GradientDrawable nor = new GradientDrawable();
        nor.setColor(fundo); nor.setCornerRadius(radius);
        r.addState(new int[]{android.R.attr.state_focused}, foc);
        r.addState(new int[]{android.R.attr.state_pressed}, foc);
        r.addState(new int[]{android.R.attr.state_selected}, foc);
        r.addState(new int[]{}, nor);
        return r;
    }

    /** Linha da lista: miniatura + título/duração + sinopse.
     *  Episódios com progresso salvo ganham uma barra azul fina nos 4dp de baixo da miniatura. */
    private final class Adaptador extends BaseAdapter {
        @Override public int getCount() { return eps.size(); }
        @Override public Object getItem(int p) { return eps.get(p); }
        /**
         * Ids are just positions, so they change when the season changes.
         */
        @Override public long getItemId(int p) { return p; }

        @Override public View getView(int pos, View cv, ViewGroup parent) {
            // A recycled row keeps the structure built below. Binding reads children by index
            // (thumbnail frame with image then bar, and a column with title, duration and
            // synopsis), so this order must match.
            LinearLayout c = (LinearLayout) cv;
            if (c == null) {
                c = new LinearLayout(activity);
                c.setPadding(dp(6), dp(6), dp(6), dp(6));

                FrameLayout mini = new FrameLayout(activity);
                ImageView img = new ImageView(activity);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setBackgroundColor(0xFF1A1A1A);
                mini.addView(img, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                Barra barra = new Barra(activity);
                mini.addView(barra, new FrameLayout.LayoutParams(MATCH_PARENT, dp(4), Gravity.BOTTOM));
                c.addView(mini, new LinearLayout.LayoutParams(largMini, largMini * 9 / 16));

                LinearLayout col = new LinearLayout(activity);
                col.setOrientation(LinearLayout.VERTICAL);
                col.setPadding(dp(18), 0, dp(8), 0);
                TextView tit = texto("", 18, 0xFFFFFFFF);
                tit.setSingleLine(true); tit.setEllipsize(TextUtils.TruncateAt.END);
                col.addView(tit);
                // etiqueta de duração como caixinha clara
                TextView dur = texto("", 13, 0xFFFFFFFF);
                dur.setPadding(dp(8), dp(2), dp(8), dp(2));
                GradientDrawable durBg = new GradientDrawable(); durBg.setColor(0x66FFFFFF); durBg.setCornerRadius(dp(4));
                dur.setBackgroundDrawable(durBg);
                LinearLayout.LayoutParams lpd = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                lpd.topMargin = dp(6); lpd.bottomMargin = dp(6);
                col.addView(dur, lpd);
                TextView sin = texto("", 14, CINZA);
                sin.setMaxLines(3); sin.setEllipsize(TextUtils.TruncateAt.END);
                col.addView(sin);
                c.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            TgFilmes.Filme e = eps.get(pos);
            FrameLayout mini = (FrameLayout) c.getChildAt(0);
            TgCapas.mostrarEpisodio(activity, tg, e, (ImageView) mini.getChildAt(0), largMini);
            ((Barra) mini.getChildAt(1)).mostrar(TgProgresso.ler(activity, e.uid));
            LinearLayout col = (LinearLayout) c.getChildAt(1);
            ((TextView) col.getChildAt(0)).setText(
                "Episódio " + e.episodio + (e.epTitulo.isEmpty() ? "" : " - " + e.epTitulo));
            TextView dur = (TextView) col.getChildAt(1);
            // Duration is in seconds: 3725 gives "1h02m", 2700 gives "45m", and values of zero or
            // less hide the label.
            dur.setText(e.dur >= 3600 ? (e.dur / 3600) + "h" + String.format(Locale.US, "%02d", (e.dur / 60) % 60) + "m" : (e.dur / 60) + "m");
            dur.setVisibility(e.dur > 0 ? View.VISIBLE : View.GONE);
            ((TextView) col.getChildAt(2)).setText(e.sinopse);
            return c;
        }
    }

    /** Barra de progresso fina colada no rodapé da miniatura. */
    private static final class Barra extends View {
        private final Paint fundo = new Paint(), cheio = new Paint();
        private float fracao;
        Barra(Context c) {
            super(c);
            fundo.setColor(0xB0000000); cheio.setColor(AZUL);
        }
        void mostrar(long[] prog) {
            // Watched over total, clamped to [0.04, 1], so a started episode shows at least 4%;
            // 600 of 2400 gives 0.25, and 3000 of 2400 gives 1.
            fracao = prog != null && prog[1] > 0 ? Math.max(0.04f, Math.min(1f, (float) prog[0] / prog[1])) : 0;
            // A null array or a total of zero or less hides the bar, and fracao stays 0.
            setVisibility(prog == null || prog[1] <= 0 ? View.GONE : View.VISIBLE);
            invalidate();
        }
        @Override protected void onDraw(Canvas cv) {
            // Dark track across the full width first, then the blue fill up to width × fracao on
            // top of it.
            cv.drawRect(0, 0, getWidth(), getHeight(), fundo);
            cv.drawRect(0, 0, getWidth() * fracao, getHeight(), cheio);
        }
    }
}
