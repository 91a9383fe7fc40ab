// Stand-in for the host's Gson JSON tree type as its series detail screen reads it (get_series_info's shape).
package c.f.d;

import java.util.List;
import java.util.Map;

public class j {
    public Map<String, Object> info;
    public List<Map<String, Object>> seasons;
    public Map<String, List<Map<String, Object>>> episodes;
}
