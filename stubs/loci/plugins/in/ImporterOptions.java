/*
 * Stand-in for Bio-Formats, which is not served here: only the members that ImPlus calls.
 */
package loci.plugins.in;

import java.io.IOException;
import java.util.TreeMap;

public class ImporterOptions {

    private String id;
    private boolean virtual;
    private final TreeMap<Integer, Boolean> series = new TreeMap<>();

    public ImporterOptions() throws IOException {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setSeriesOn(int s, boolean value) {
        series.put(s, value);
    }

    /**
     * Series 0 is on unless it was turned off.
     */
    public boolean isSeriesOn(int s) {
        return series.getOrDefault(s, s == 0);
    }
}
