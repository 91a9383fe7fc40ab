// Stand-in for the host's preference store, over the login the host saves (loginPrefs).
package core.shared.app.model.storage;

import android.content.Context;

public class PreferenceStore {
    /** "m3u" for a playlist login, else "api". */
    public static String getPlaylistType(Context c) {
        return prefs(c).getString("playlist_type", "api");
    }

    public static int getUserId(Context c) {
        return prefs(c).getInt("user_id", 1);
    }

    private static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
    }
}
