/*
 * Long-press handler for an episode row that queries the adapter's stores on every press and hands
 * the records to one of the adapter's popup builders. The playlist type, read from PreferenceStore
 * at press time, picks the source: m3u rows are looked up by series name in the adapter's db
 * helper, other types by series id and category in the Xtream store. Both lookups are scoped to
 * the current user id, and both popups receive the adapter's series source plus the holder and
 * position captured at construction.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;

import core.shared.app.model.M3uSeriesRecord;
import core.shared.app.model.SeriesRecord;
import core.shared.app.model.storage.PreferenceStore;

import java.util.ArrayList;

public class EpisodeLongClickListener implements View.OnLongClickListener {
    public final SeriesAllDataRightSideAdapter adapter;
    public final String seriesName;
    public final SeriesAllDataRightSideAdapter.ViewHolder holder;
    public final int position;
    public final int seriesId;
    public final String categoryId;
    public final int seasonNumber;

    public EpisodeLongClickListener(SeriesAllDataRightSideAdapter adapter,
            String seriesName,
            SeriesAllDataRightSideAdapter.ViewHolder holder,
            int position,
            int seriesId,
            String categoryId,
            int seasonNumber) {
        this.adapter = adapter;
        this.seriesName = seriesName;
        this.holder = holder;
        this.position = position;
        this.seriesId = seriesId;
        this.categoryId = categoryId;
        this.seasonNumber = seasonNumber;
    }

    @Override
    public boolean onLongClick(View v) {
        if (PreferenceStore.getPlaylistType(SeriesAllDataRightSideAdapter.getContext(adapter))
                .equals("m3u")) {
            // Only seriesName and the user id key this query; seriesId, categoryId and
            // seasonNumber go unused on the m3u path.
            ArrayList<M3uSeriesRecord> m3uData = SeriesAllDataRightSideAdapter.getDbHelper(adapter)
                    .getM3uSeriesRecords(seriesName, PreferenceStore.getUserId(SeriesAllDataRightSideAdapter.getContext(adapter)));
            SeriesAllDataRightSideAdapter.showM3uPopup(adapter, m3uData, holder, position, SeriesAllDataRightSideAdapter.getSeriesSource(adapter));
        } else {
            // The literal "series" is passed on every call, so only seriesId, categoryId and the
            // user id vary between rows; the popup also gets the selected category, the season
            // number and the row's Movie layout.
            ArrayList<SeriesRecord> allData = SeriesAllDataRightSideAdapter.getXtreamDb(adapter)
                    .getSeriesRecords(seriesId, categoryId, "series",
                            PreferenceStore.getUserId(SeriesAllDataRightSideAdapter.getContext(adapter)));
            SeriesAllDataRightSideAdapter.showXtreamPopup(adapter, allData, holder, position, SeriesAllDataRightSideAdapter.getSeriesSource(adapter), SeriesAllDataRightSideAdapter
                    .getSelectedCategory(adapter), seasonNumber, holder.Movie);
        }
        // Returning true marks the long press as consumed, so Android does not also deliver a
        // click to the row when the finger lifts.
        return true;
    }
}
