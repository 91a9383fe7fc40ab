// Stand-in for the host's series model, one item of get_series (fields named as its JSON keys).
package com.cynorix.iptvsmarterstvbox.model.callback;

public class GetSeriesStreamCallback {
    public String num, name, series_id, cover, plot, genre, releaseDate, rating, last_modified, category_id;
}
