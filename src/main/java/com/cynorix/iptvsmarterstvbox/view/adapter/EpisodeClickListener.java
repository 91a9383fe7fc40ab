/*
 * Click handler that captures one episode row's values when it is built and, on each click, routes
 * them to one of two adapter entry points. The playlist type is read from PreferenceStore through
 * the adapter's context at click time, not at construction, so a changed setting applies to rows
 * already bound. The m3u path uses only the title, category id and stream id; every other type
 * sends the full episode metadata down the Xtream path.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;

import core.shared.app.model.storage.PreferenceStore;

public class EpisodeClickListener implements View.OnClickListener {
    public final SeriesAllDataRightSideAdapter adapter;
    public final String title;
    public final String categoryId;
    public final String streamId;
    public final String episodeId;
    public final String extension;
    public final int seasonNumber;
    public final String imageUrl;
    public final String rating;
    public final String plot;
    public final String duration;
    public final String releaseDate;
    public final String genre;
    public final String cast;
    public final String director;
    public final String year;
    public final String description;
    public final String containerExtension;
    public final String seriesName;
    public final int episodeNumber;

    public EpisodeClickListener(SeriesAllDataRightSideAdapter adapter, String title, String categoryId, String streamId,
            String episodeId, String extension, int seasonNumber,
            String imageUrl, String rating, String plot, String duration,
            String releaseDate, String genre, String cast, String director,
            String year, String description, String containerExtension,
            String seriesName, int episodeNumber) {
        this.adapter = adapter;
        this.title = title;
        this.categoryId = categoryId;
        this.streamId = streamId;
        this.episodeId = episodeId;
        this.extension = extension;
        this.seasonNumber = seasonNumber;
        this.imageUrl = imageUrl;
        this.rating = rating;
        this.plot = plot;
        this.duration = duration;
        this.releaseDate = releaseDate;
        this.genre = genre;
        this.cast = cast;
        this.director = director;
        this.year = year;
        this.description = description;
        this.containerExtension = containerExtension;
        this.seriesName = seriesName;
        this.episodeNumber = episodeNumber;
    }

    @Override
    public void onClick(View v) {
        // String.equals is exact and case-sensitive: a stored type of "m3u" takes the first
        // branch, while any other value, such as "M3U", falls to the Xtream branch.
        if (PreferenceStore.getPlaylistType(SeriesAllDataRightSideAdapter.getContext(adapter))
                .equals("m3u")) {
            SeriesAllDataRightSideAdapter.onM3uItemClick(adapter, title, categoryId, streamId, v);
        } else {
            // Arguments run episodeId, categoryId, extension, seasonNumber, then streamId, unlike
            // the constructor's order, so keep positions aligned when adding or moving a
            // parameter; the title is not passed on this path.
            SeriesAllDataRightSideAdapter.onXtreamItemClick(adapter, episodeId, categoryId, extension, seasonNumber,
                    streamId, imageUrl, rating, plot, duration, releaseDate, genre,
                    cast, director, year, description, containerExtension, seriesName,
                    episodeNumber);
        }
    }
}
