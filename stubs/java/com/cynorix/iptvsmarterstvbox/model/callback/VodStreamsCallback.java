// Stand-in for the host's film model, one item of get_vod_streams (fields named as its JSON keys).
package com.cynorix.iptvsmarterstvbox.model.callback;

public class VodStreamsCallback {
    public String num, name, stream_type, stream_id, stream_icon, rating, added, category_id, container_extension;
}
