// Stand-in for the host's film detail answer (the server's get_vod_info), as the host's Gson copy fills it.
package com.cynorix.iptvsmarterstvbox.model.callback;

import java.util.List;

public class VodInfoCallback {
    public Info info;

    public static class Info {
        public String movie_image, genre, plot, releasedate, rating, duration, cast, director;
        public List<String> backdrop_path;
    }
}
