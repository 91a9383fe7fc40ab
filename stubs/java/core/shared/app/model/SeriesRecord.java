// Stand-in for the host's record of a server series in its database (one row, as the long press reads it).
package core.shared.app.model;

public class SeriesRecord {
    public final String name;

    public SeriesRecord(String name) {
        this.name = name;
    }
}
