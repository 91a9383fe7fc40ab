/*
 * Butter Knife binding that wires a ContinueWatchingViewHolder's view fields to child views of an
 * inflated item layout and later clears them. The constructor must run against the row's root view
 * before the holder's fields are read; unbind releases the holder once. Besides the views the
 * plain ViewHolder binding also looks up, this card binds the season-and-episode label and the
 * recent-watch progress bar with its container.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cynorix.priv8cast.R;

public class SeriesAllDataRightSideAdapter$ContinueWatchingViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; unbind sets it to null, which is how a second unbind is detected.
   */
  public SeriesAllDataRightSideAdapter.ContinueWatchingViewHolder target;

  public SeriesAllDataRightSideAdapter$ContinueWatchingViewHolder_ViewBinding(SeriesAllDataRightSideAdapter.ContinueWatchingViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from source or the view is not the
    // requested class, and the quoted field description appears in that exception's message.
    target.SeriesName = Utils.findRequiredViewAsType(source, R.id.tv_series_name, "field 'SeriesName'", TextView.class);
    target.SeriesAndEpisode = Utils.findRequiredViewAsType(source, R.id.tv_season_and_episode, "field 'SeriesAndEpisode'", TextView.class);
    target.Movie = Utils.findRequiredViewAsType(source, R.id.rl_movie, "field 'Movie'", RelativeLayout.class);
    target.MovieImage = Utils.findRequiredViewAsType(source, R.id.iv_movie_image, "field 'MovieImage'", ImageView.class);
    target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
    target.ivFavourite = Utils.findRequiredViewAsType(source, R.id.iv_favourite, "field 'ivFavourite'", ImageView.class);
    target.ll_pb_recent_watch = Utils.findRequiredViewAsType(source, R.id.ll_pb_recent_watch, "field 'll_pb_recent_watch'", LinearLayout.class);
    target.pb_recent_watch = Utils.findRequiredViewAsType(source, R.id.pb_recent_watch, "field 'pb_recent_watch'", ProgressBar.class);
    target.cv_rating = Utils.findRequiredViewAsType(source, R.id.cv_rating, "field 'cv_rating'", CardView.class);
    target.tv_rating = Utils.findRequiredViewAsType(source, R.id.tv_rating, "field 'tv_rating'", TextView.class);
  }

  @Override
  public void unbind() {
    SeriesAllDataRightSideAdapter.ContinueWatchingViewHolder target = this.target;
    // A second call finds target null and throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the holder's references to the row's views, so reads after unbind
    // yield null.
    target.SeriesName = null;
    target.SeriesAndEpisode = null;
    target.Movie = null;
    target.MovieImage = null;
    target.cardView = null;
    target.ivFavourite = null;
    target.ll_pb_recent_watch = null;
    target.pb_recent_watch = null;
    target.cv_rating = null;
    target.tv_rating = null;
  }
}
