// Stand-in for the host's live category model, one item of the server's list (fields named as its JSON keys).
package com.cynorix.iptvsmarterstvbox.model.callback;

public class LiveStreamCategoriesCallback {
    public String category_id, category_name, parent_id;
}
