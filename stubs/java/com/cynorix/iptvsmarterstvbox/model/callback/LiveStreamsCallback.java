// Stand-in for the host's live channel model, one item of get_live_streams (fields named as its JSON keys).
package com.cynorix.iptvsmarterstvbox.model.callback;

public class LiveStreamsCallback {
    public String num, name, stream_type, stream_id, stream_icon, epg_channel_id, added, category_id;
}
