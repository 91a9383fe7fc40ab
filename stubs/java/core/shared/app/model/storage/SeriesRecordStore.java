// Stand-in for the host's database handlers as the series grid's long press uses them: a series'
// records per user (own file, so it never meets the host's list database c.h.a.i.q.f).
package core.shared.app.model.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import core.shared.app.model.M3uSeriesRecord;
import core.shared.app.model.SeriesRecord;

import java.util.ArrayList;

public class SeriesRecordStore extends SQLiteOpenHelper {
    public SeriesRecordStore(Context c) {
        super(c, "series_records.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE series_records (series_id INTEGER, category_id TEXT, type TEXT, name TEXT, user_id INTEGER)");
        db.execSQL("CREATE TABLE m3u_series_records (series_name TEXT, name TEXT, user_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int antes, int depois) {
    }

    public ArrayList<SeriesRecord> getSeriesRecords(int seriesId, String categoryId, String type, int userId) {
        ArrayList<SeriesRecord> r = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM series_records WHERE series_id=? AND category_id=? AND type=? AND user_id=?",
                new String[]{String.valueOf(seriesId), categoryId, type, String.valueOf(userId)})) {
            while (c.moveToNext()) r.add(new SeriesRecord(c.getString(0)));
        }
        return r;
    }

    public ArrayList<M3uSeriesRecord> getM3uSeriesRecords(String seriesName, int userId) {
        ArrayList<M3uSeriesRecord> r = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM m3u_series_records WHERE series_name=? AND user_id=?",
                new String[]{seriesName, String.valueOf(userId)})) {
            while (c.moveToNext()) r.add(new M3uSeriesRecord(c.getString(0)));
        }
        return r;
    }
}
