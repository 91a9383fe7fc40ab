// Stand-in for the host's record of an M3U series in its database (one row, as the long press reads it).
package core.shared.app.model;

public class M3uSeriesRecord {
    public final String name;

    public M3uSeriesRecord(String name) {
        this.name = name;
    }
}
