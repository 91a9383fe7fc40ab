// Stand-in for the host's series grid adapter: builds each cell's holder, image callbacks, clicks and long
// presses as the files beside it take them; f is the grid list, h the "continue watching" list.
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;

import com.squareup.picasso.Picasso;

import com.cynorix.iptvsmarterstvbox.model.callback.GetEpisdoeDetailsCallback;
import com.cynorix.iptvsmarterstvbox.model.callback.SeriesDBModel;
import com.cynorix.iptvsmarterstvbox.view.activity.SeriesDetailActivity;
import com.cynorix.priv8cast.R;
import com.melnofen.TgPasta;

import core.shared.app.model.M3uSeriesRecord;
import core.shared.app.model.SeriesRecord;
import core.shared.app.model.storage.SeriesRecordStore;

import java.util.ArrayList;
import java.util.Locale;

public class SeriesAllDataRightSideAdapter extends BaseAdapter {
    private final Context contexto;
    /** A grade (SeriesDBModel). */
    final ArrayList f;
    /** O "Continuar assistindo" (GetEpisdoeDetailsCallback); null nas outras categorias. */
    final ArrayList h;
    private final String categoria;
    private final SeriesRecordStore banco;

    public SeriesAllDataRightSideAdapter(Context contexto, ArrayList f, ArrayList h, String categoria) {
        this.contexto = contexto;
        this.f = f;
        this.h = h;
        this.categoria = categoria;
        this.banco = new SeriesRecordStore(contexto);
    }

    @Override
    public int getCount() {
        return (h != null ? h : f).size();
    }

    @Override
    public Object getItem(int pos) {
        return (h != null ? h : f).get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View v, ViewGroup pai) {
        // O GridView pede a mesma célula para medir e para desenhar; como num RecyclerView, ela só é
        // preenchida uma vez (um segundo pedido com fit() antes do layout perde o callback do primeiro).
        if (v != null && v.getTag(R.id.card_view) == getItem(pos)) return v;
        if (v == null) {
            v = LayoutInflater.from(contexto).inflate(R.layout.series_grid_item, pai, false);
            v.setTag(h != null ? new ContinueWatchingViewHolder(v) : new ViewHolder(v));
        }
        if (h != null) episodio(pos, (ContinueWatchingViewHolder) v.getTag());
        else serie(pos, (ViewHolder) v.getTag());
        TgPasta.cartao(this, v.getTag(), pos);
        v.setTag(R.id.card_view, getItem(pos));
        return v;
    }

    private void serie(int pos, ViewHolder holder) {
        SeriesDBModel s = (SeriesDBModel) f.get(pos);
        holder.SeriesName.setText(s.nome);
        holder.tv_rating.setText(s.nota);
        holder.cv_rating.setVisibility(s.nota.isEmpty() ? View.GONE : View.VISIBLE);
        // Sem capa, a imagem padrão e o nome; com capa, o nome só aparece se ela falhar.
        holder.SeriesName.setVisibility(s.capa.isEmpty() ? View.VISIBLE : View.GONE);
        if (s.capa.isEmpty()) Picasso.with(contexto).load(R.drawable.rounded_edge_3).fit().centerCrop().into(holder.MovieImage, new EmptyAdapterCallback(this));
        else Picasso.with(contexto).load(s.capa).fit().centerCrop().into(holder.MovieImage, new ViewHolderImageLoader(this, holder));
        String id = String.valueOf(s.id);
        toques(holder.Movie, holder.cardView, holder.MovieImage, s.nome, id, "", "", 0, s.capa, s.nota, s.sinopse, "",
                s.lancamento, s.genero, 0);
        holder.Movie.setOnLongClickListener(new MovieLongClickListener(this, s.nome, holder, pos, s.id, categoria, 0));
        holder.cardView.setOnLongClickListener(new SeasonLongClickListener(this, s.nome, holder, pos, s.id, categoria, 0));
        holder.MovieImage.setOnLongClickListener(new EpisodeLongClickListener(this, s.nome, holder, pos, s.id, categoria, 0));
    }

    private void episodio(int pos, ContinueWatchingViewHolder holder) {
        GetEpisdoeDetailsCallback e = (GetEpisdoeDetailsCallback) h.get(pos);
        holder.SeriesName.setText(e.titulo);
        holder.SeriesAndEpisode.setText(String.format(Locale.US, "S%02dE%02d", e.temporada, e.episodio));
        holder.SeriesAndEpisode.setVisibility(View.VISIBLE);
        holder.ll_pb_recent_watch.setVisibility(View.VISIBLE);
        long duracao = Long.parseLong(e.duracao);
        holder.pb_recent_watch.setProgress(duracao > 0 ? (int) (Long.parseLong(e.posicao) / (duracao * 10)) : 0);
        holder.SeriesName.setVisibility(e.capa.isEmpty() ? View.VISIBLE : View.GONE);
        if (e.capa.isEmpty()) Picasso.with(contexto).load(R.drawable.rounded_edge_3).fit().centerCrop().into(holder.MovieImage, new EmptyAdapterCallbackAlt(this));
        else Picasso.with(contexto).load(e.capa).fit().centerCrop().into(holder.MovieImage, new ContinueWatchingImageLoader(this, holder));
        toques(holder.Movie, holder.cardView, holder.MovieImage, e.titulo, e.id, e.id, e.extensao, e.temporada, e.capa,
                "", "", e.duracao, "", "", e.episodio);
    }

    /** O mesmo toque nas três partes do cartão. */
    private void toques(View movie, View card, View imagem, String titulo, String id, String episodio, String ext,
            int temporada, String capa, String nota, String sinopse, String duracao, String lancamento, String genero,
            int numero) {
        movie.setOnClickListener(new MovieClickListener(this, titulo, categoria, id, episodio, ext, temporada, capa,
                nota, sinopse, duracao, lancamento, genero, "", "", lancamento, sinopse, ext, titulo, numero));
        card.setOnClickListener(new SeasonClickListener(this, titulo, categoria, id, episodio, ext, temporada, capa,
                nota, sinopse, duracao, lancamento, genero, "", "", lancamento, sinopse, ext, titulo, numero));
        imagem.setOnClickListener(new EpisodeClickListener(this, titulo, categoria, id, episodio, ext, temporada, capa,
                nota, sinopse, duracao, lancamento, genero, "", "", lancamento, sinopse, ext, titulo, numero));
    }

    static Context getContext(SeriesAllDataRightSideAdapter a) {
        return a.contexto;
    }

    static SeriesRecordStore getDbHelper(SeriesAllDataRightSideAdapter a) {
        return a.banco;
    }

    static SeriesRecordStore getXtreamDb(SeriesAllDataRightSideAdapter a) {
        return a.banco;
    }

    static ArrayList getSeriesSource(SeriesAllDataRightSideAdapter a) {
        return a.f;
    }

    static String getSelectedCategory(SeriesAllDataRightSideAdapter a) {
        return a.categoria;
    }

    /** Abre a série de uma lista M3U. */
    static void onM3uItemClick(SeriesAllDataRightSideAdapter a, String title, String categoryId, String streamId, View v) {
        a.contexto.startActivity(new Intent(a.contexto, SeriesDetailActivity.class).putExtra("m3u", true)
                .putExtra("series_name", title).putExtra("category_id", categoryId).putExtra("stream_id", streamId));
    }

    /** Abre a série (ou o episódio) do servidor. */
    static void onXtreamItemClick(SeriesAllDataRightSideAdapter a, String episodeId, String categoryId, String extension,
            int seasonNumber, String streamId, String imageUrl, String rating, String plot, String duration,
            String releaseDate, String genre, String cast, String director, String year, String description,
            String containerExtension, String seriesName, int episodeNumber) {
        a.contexto.startActivity(new Intent(a.contexto, SeriesDetailActivity.class)
                .putExtra("series_name", seriesName).putExtra("category_id", categoryId).putExtra("stream_id", streamId)
                .putExtra("episode_id", episodeId).putExtra("season", seasonNumber).putExtra("episode", episodeNumber)
                .putExtra("extension", extension).putExtra("container_extension", containerExtension)
                .putExtra("cover", imageUrl).putExtra("rating", rating).putExtra("plot", plot)
                .putExtra("duration", duration).putExtra("release_date", releaseDate).putExtra("genre", genre)
                .putExtra("cast", cast).putExtra("director", director).putExtra("year", year)
                .putExtra("description", description));
    }

    /** Os registros da série, num menu sobre o cartão. */
    static void showM3uPopup(SeriesAllDataRightSideAdapter a, ArrayList<M3uSeriesRecord> registros, ViewHolder holder,
            int position, ArrayList source) {
        PopupMenu p = new PopupMenu(a.contexto, holder.Movie);
        for (M3uSeriesRecord r : registros) p.getMenu().add(r.name);
        p.show();
    }

    static void showXtreamPopup(SeriesAllDataRightSideAdapter a, ArrayList<SeriesRecord> registros, ViewHolder holder,
            int position, ArrayList source, String category, int seasonNumber, RelativeLayout movie) {
        PopupMenu p = new PopupMenu(a.contexto, movie);
        for (SeriesRecord r : registros) p.getMenu().add(r.name);
        p.show();
    }

    public static class ViewHolder {
        public TextView SeriesName;
        public RelativeLayout Movie;
        public ImageView MovieImage;
        public CardView cardView;
        public TextView tvStreamOptions;
        public ImageView ivFavourite;
        public LinearLayout llMenu;
        public CardView cv_rating;
        public TextView tv_rating;
        public final Unbinder unbinder;

        public ViewHolder(View v) {
            unbinder = new SeriesAllDataRightSideAdapter$ViewHolder_ViewBinding(this, v);
        }
    }

    public static class ContinueWatchingViewHolder {
        public TextView SeriesName;
        public TextView SeriesAndEpisode;
        public RelativeLayout Movie;
        public ImageView MovieImage;
        public CardView cardView;
        public ImageView ivFavourite;
        public LinearLayout ll_pb_recent_watch;
        public ProgressBar pb_recent_watch;
        public CardView cv_rating;
        public TextView tv_rating;
        public final Unbinder unbinder;

        public ContinueWatchingViewHolder(View v) {
            unbinder = new SeriesAllDataRightSideAdapter$ContinueWatchingViewHolder_ViewBinding(this, v);
        }
    }
}
