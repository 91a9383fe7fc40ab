/*
 * Click handler that snapshots one row's identifiers and metadata at construction and replays them
 * to the adapter on each click. The branch is chosen when the click happens, by comparing
 * PreferenceStore's playlist type for the adapter's context with "m3u". That branch passes only
 * the title, category id, stream id and view to onM3uItemClick; the other passes the remaining
 * metadata to onXtreamItemClick, leaving the title out.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;

import core.shared.app.model.storage.PreferenceStore;

public class SeasonClickListener implements View.OnClickListener {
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

    public SeasonClickListener(SeriesAllDataRightSideAdapter adapter, String title, String categoryId, String streamId,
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
        // equals is called on the returned string, so an exact lowercase "m3u" is the only match;
        // "M3U" or an empty string takes the Xtream branch.
        if (PreferenceStore.getPlaylistType(SeriesAllDataRightSideAdapter.getContext(adapter))
                .equals("m3u")) {
            SeriesAllDataRightSideAdapter.onM3uItemClick(adapter, title, categoryId, streamId, v);
        } else {
            // Positions matter: the handler expects episodeId before categoryId and streamId after
            // seasonNumber, an order that differs from the constructor's; most are Strings, so a
            // swap compiles silently.
            SeriesAllDataRightSideAdapter.onXtreamItemClick(adapter, episodeId, categoryId, extension, seasonNumber,
                    streamId, imageUrl, rating, plot, duration, releaseDate, genre,
                    cast, director, year, description, containerExtension, seriesName,
                    episodeNumber);
        }
    }
}
