// Stand-in for the host's film grid adapter: a film (c.h.a.i.f) a cell, f the grid list, h the "continue
// watching" list; each drawn cell goes through TgPasta.cartao, as the host's patched adapter does.
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import c.h.a.i.f;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.cynorix.iptvsmarterstvbox.view.activity.ViewDetailsActivity;
import com.cynorix.priv8cast.R;
import com.melnofen.TgPasta;

import java.util.ArrayList;

public class VodAllDataRightSideAdapter extends BaseAdapter {
    private final Context contexto;
    /** A grade (c.h.a.i.f). */
    final ArrayList f;
    /** O "Continuar assistindo"; null nas outras categorias. */
    final ArrayList h;

    public VodAllDataRightSideAdapter(Context contexto, ArrayList f, ArrayList h) {
        this.contexto = contexto;
        this.f = f;
        this.h = h;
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
        if (v != null && v.getTag(R.id.card_view) == getItem(pos)) return v;
        if (v == null) {
            v = LayoutInflater.from(contexto).inflate(R.layout.series_grid_item, pai, false);
            v.setTag(h != null ? new ContinueWatchingViewHolder(v) : new ViewHolder(v));
        }
        final f filme = (f) getItem(pos);
        Object holder = v.getTag();
        ViewHolder cel = holder instanceof ViewHolder ? (ViewHolder) holder : ((ContinueWatchingViewHolder) holder).celula;
        cel.MovieName.setText(filme.titulo);
        cel.tv_rating.setText(filme.nota);
        if (!filme.capa.isEmpty()) Picasso.with(contexto).load(filme.capa).fit().centerCrop().into(cel.MovieImage, new Callback() {
            public void onSuccess() {}
            public void onError() {}
        });
        if (holder instanceof ContinueWatchingViewHolder) {
            ContinueWatchingViewHolder c = (ContinueWatchingViewHolder) holder;
            v.findViewById(R.id.ll_pb_recent_watch).setVisibility(View.VISIBLE);
            c.pb_recent_watch.setProgress(filme.duracao > 0 ? (int) (filme.posicao / (filme.duracao * 10)) : 0);
        }
        cel.Movie.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                contexto.startActivity(new Intent(contexto, ViewDetailsActivity.class)
                        .putExtra("stream_id", filme.streamId).putExtra("movie", filme.titulo)
                        .putExtra("container_extension", filme.extensao));
            }
        });
        TgPasta.cartao(this, holder, pos);
        v.setTag(R.id.card_view, filme);
        return v;
    }

    public static class ViewHolder {
        public TextView MovieName;
        public RelativeLayout Movie;
        public ImageView MovieImage;
        public CardView cardView;
        public TextView tv_rating;

        public ViewHolder(View v) {
            MovieName = v.findViewById(R.id.tv_series_name);
            MovieName.setVisibility(View.VISIBLE);
            Movie = v.findViewById(R.id.rl_movie);
            MovieImage = v.findViewById(R.id.iv_movie_image);
            cardView = v.findViewById(R.id.card_view);
            tv_rating = v.findViewById(R.id.tv_rating);
        }
    }

    public static class ContinueWatchingViewHolder {
        final ViewHolder celula;
        public RelativeLayout Movie;
        public ImageView MovieImage;
        public CardView cardView;
        public ProgressBar pb_recent_watch;

        public ContinueWatchingViewHolder(View v) {
            celula = new ViewHolder(v);
            Movie = celula.Movie;
            MovieImage = celula.MovieImage;
            cardView = celula.cardView;
            pb_recent_watch = v.findViewById(R.id.pb_recent_watch);
        }
    }
}
