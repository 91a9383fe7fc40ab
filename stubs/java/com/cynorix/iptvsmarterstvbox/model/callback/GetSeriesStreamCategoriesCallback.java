// Stand-in for the host's series category model, one item of the server's list (fields named as its JSON keys).
package com.cynorix.iptvsmarterstvbox.model.callback;

public class GetSeriesStreamCategoriesCallback {
    public String category_id, category_name, parent_id;
}
