/*
 * Long-press handler for a season row that loads the series records for the current user and shows
 * them in a popup built by the adapter. It checks PreferenceStore's playlist type at press time:
 * "m3u" selects the db helper lookup by series name and showM3uPopup, any other value selects the
 * Xtream lookup by series id and category id and showXtreamPopup. The captured holder and position
 * go to both popups along with the adapter's series source.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;

import core.shared.app.model.M3uSeriesRecord;
import core.shared.app.model.SeriesRecord;
import core.shared.app.model.storage.PreferenceStore;

import java.util.ArrayList;

public class SeasonLongClickListener implements View.OnLongClickListener {
    public final SeriesAllDataRightSideAdapter adapter;
    public final String seriesName;
    public final SeriesAllDataRightSideAdapter.ViewHolder holder;
    public final int position;
    public final int seriesId;
    public final String categoryId;
    public final int seasonNumber;

    public SeasonLongClickListener(SeriesAllDataRightSideAdapter adapter,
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
            // Results depend only on seriesName and the user id, so rows sharing a series name get
            // the same list.
            ArrayList<M3uSeriesRecord> m3uData = SeriesAllDataRightSideAdapter.getDbHelper(adapter)
                    .getM3uSeriesRecords(seriesName, PreferenceStore.getUserId(SeriesAllDataRightSideAdapter.getContext(adapter)));
            SeriesAllDataRightSideAdapter.showM3uPopup(adapter, m3uData, holder, position, SeriesAllDataRightSideAdapter.getSeriesSource(adapter));
        } else {
            // The literal "series" is sent on every call; seriesId, categoryId and the user id are
            // the only inputs that vary, and seasonNumber only reaches the popup.
            ArrayList<SeriesRecord> allData = SeriesAllDataRightSideAdapter.getXtreamDb(adapter)
                    .getSeriesRecords(seriesId, categoryId, "series",
                            PreferenceStore.getUserId(SeriesAllDataRightSideAdapter.getContext(adapter)));
            SeriesAllDataRightSideAdapter.showXtreamPopup(adapter, allData, holder, position, SeriesAllDataRightSideAdapter.getSeriesSource(adapter), SeriesAllDataRightSideAdapter
                    .getSelectedCategory(adapter), seasonNumber, holder.Movie);
        }
        // Returning true consumes the gesture, so no click is delivered to the row after the long
        // press.
        return true;
    }
}
