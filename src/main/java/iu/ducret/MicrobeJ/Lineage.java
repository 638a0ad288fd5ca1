/*
 * Groups the time-tracked particles that descend from one root into a lineage, derives
 * lineage-wide statistics (frame span, member count, division count, life spans, mean doubling
 * time) and tags every member's particles with lineage data. updateSliceEnd is the main pass: the
 * constructor runs it, and it fills the division list that getDivisionResult reads later. The
 * member list is taken lazily from root.getLineage() on the first toList call and then reused by
 * results, overlays and hit tests, all of which skip null entries. Because that list is transient,
 * serialization carries it through an array snapshot, while the division list comes back null
 * until updateSliceEnd runs again.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Overlay;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Exposes the lineage as an editable list item, with activity, visibility, index and property
 * access routed to the fields and property map below.
 */
public class Lineage implements Serializable, EditListItem {

    private String name;
    private boolean active;
    private boolean visible;
    private int index;

    /**
     * Holds NAME, FRAME, COUNT, DIVISION, LIFESPAN and DOUBLING_TIME as written by updateSliceEnd;
     * fit, get and set all go through this map.
     */
    public Property properties = new Property();
    public final TimeParticle root;
    /**
     * start and end are 0-based frames, the minimum start and maximum end over all non-null
     * members; lifeSpan is their difference, clamped at zero.
     */
    public int start, end, lifeSpan, count, divisionCount;

    /**
     * Cached member list, filled once by toList and never refreshed, so later changes to the
     * root's lineage are not seen here.
     */
    private transient ArrayList<TimeParticle> lineage;
    private transient ArrayList<TimeParticle> division;

    /**
     * Snapshot of the cached list, written by default serialization in place of the transient
     * list.
     */
    private TimeParticle[] lineageTemp;

    public Lineage(String name, TimeParticle root) {
        // The name must be set before updateSliceEnd, which copies it into every history and
        // particle tag.
        setName(name);
        this.root = root;
        active = true;
        updateSliceEnd();
    }

    public final void setName(String name) {
        this.name = name;
        properties.set("NAME", name);
    }

    public final void updateSliceEnd() {
        // MAX_VALUE is a sentinel for "no member seen"; it is replaced by 0 after the loop when no
        // non-null member exists.
        start = Integer.MAX_VALUE;
        end = 0;
        count = 0;
        divisionCount = 0;
        root.setDivisionIndex(0);
        division = new ArrayList<TimeParticle>();
        ArrayList<TimeParticle> list = toList();
        // Both arrays are sized for the worst case; i and j count the filled entries, and copyOf
        // trims each array before use.
        double[] division_times = new double[list.size()];
        double[] life_span = new double[list.size()];
        int i = 0, j = 0;
        ImCalibration calibration = null;
        for (TimeParticle p : list) {
            if (p != null) {
                count++;
                start = Math.min(start, p.start);
                end = Math.max(end, p.end);
                StringValue history = new StringValue(name);
                for (Particle r : p.toArray()) {
                    if (r != null) {
                        // computing particle properties
                        calibration = calibration != null ? calibration : r.getCalibration();
                        StringValue sv = new StringValue(name);
                        sv.set("name", name);
                        // Slice is relative to the root's start, e.g. root start 3 and particle
                        // position 5 give slice 2.
                        int slice = r.getPosition() - root.start;
                        sv.set("slice", slice);
                        sv.set("time", new TimeValue(calibration.getTime(slice)));
                        sv.set("index", p.lineageIndex);
                        sv.set("history", p.lineageName);
                        r.setProperty(p, "lineage", sv);
                    }
                }
                life_span[i++] = p.lifeSpan;
                // appending analysis to history
                history.set("swarmer", p.start > 0 && p.childIndex != 1);
                history.set("stalked", p.childIndex == 1);
                p.setProperty("LINEAGE", history);
                // generating particle division
                if (p.lineageChilds.size() > 0) {
                    // divisionCount includes the root if it has children, but only members with a
                    // parent enter the division list and doubling times. For example, a root
                    // splitting into A and B, with A splitting again, gives divisionCount 2 and a
                    // division list of [A].
                    divisionCount++;
                    if (p.lineageParent != null) {
                        division.add(p);
                        // Without any calibrated particle the raw frame life span is used as the
                        // division time.
                        division_times[j++] = (calibration != null ? calibration.getTime(p.lifeSpan) : p.lifeSpan);
                    }
                }
            }
        }

        start = start != Integer.MAX_VALUE ? start : 0;
        // Frames are reported 1-based: start 0 and end 9 give FRAME 1 to 10 and a lifeSpan of 9.
        Value frame = new Value(start + 1);
        frame.set("start", start + 1);
        frame.set("end", end + 1);
        properties.set("FRAME", frame);
        lifeSpan = end - start > 0 ? end - start : 0;
        properties.set("COUNT", count);
        properties.set("DIVISION", divisionCount);
        StatValue sv = new StatValue(Arrays.copyOf(life_span, i));
        sv.set("total", lifeSpan);
        properties.set("LIFESPAN", sv);
        double v = Geometry.mean(Arrays.copyOf(division_times, j));
        properties.set("DOUBLING_TIME", new TimeValue(v));
    }

    public Result getResult() {
        return setToResult(new Result(getTitle()));
    }

    public Result setToResult(Result results) {
        return setToResult(results, true, true);
    }

    /**
     * Builds one Data row from the lineage properties, with the root's overlay of the whole
     * lineage and a selected overlay built from each member. It can add a "division" table and,
     * under the root's title, a table of the member particles.
     */
    public Result setToResult(Result results, boolean addTimeParticle, boolean addParticleProperties) {

        Result particle_list = new Result();
        Data data = new Data(properties);

        data.setImage(root.getParameters().getImage());
        data.setOverlay(getOverlay(false));

        Overlay overlay = new Overlay();
        ArrayList<TimeParticle> list = toList();
        for (int i = 0; i < list.size(); i++) {
            TimeParticle p = list.get(i);
            if (p != null) {
                p.setToOverlay(overlay);
            }
        }
        data.setOverlaySelected(overlay);

        // add division data
        if (root.getParameters().tracking.lineageDivisionResult) {
            String division_title = "division";
            particle_list.put(division_title, getDivisionResult(division_title));
        }

        if (addTimeParticle) {
            Result tp_result = new Result(root.getTitle(), root.getIcon());
            ArrayList<TimeParticle> list2 = toList();
            for (int i = 0; i < list2.size(); i++) {
                TimeParticle t = list2.get(i);
                if (t != null) {
                    t.setToResult(tp_result, addParticleProperties);
                }
            }
            particle_list.put(root.getTitle(), tp_result);
        }

        results.add(data, particle_list);

        return results;
    }

    /**
     * Builds one row per entry of the division list from updateSliceEnd, returning an empty result
     * when that list is null, e.g. after deserialization.
     */
    public Result getDivisionResult(String title) {
        Result division_result = new Result(title, MJ.getIcon("division"));
        if (root != null && division != null) {
            for (TimeParticle p : division) {
                if (p != null) {
                    Data d = new Data();
                    TimeParticle c1 = p.lineageChilds.size() > 0 ? p.lineageChilds.get(0) : null;
                    TimeParticle c2 = p.lineageChilds.size() > 1 ? p.lineageChilds.get(1) : null;
                    d.setImage(root.getParameters().getImage());
                    Particle p2 = p.getLast();
                    if (p2 != null) {
                        d.setOverlaySelected(p2.getOverlay());
                    }
                    d.set("NAME", name);
                    Value frame = new Value(p.start);
                    frame.set("s", p.start);
                    // "s" is the absolute start frame and "r" is the start relative to the
                    // lineage, e.g. start 12 with lineage start 4 gives r = 8.
                    frame.set("r", p.start - start);
                    d.set("FRAME", frame);
                    // This uses the root's calibration rather than the particle's, and "f" keeps
                    // the raw frame count.
                    TimeValue tv = new TimeValue(root.getCalibration().getTime(p.lifeSpan));
                    tv.set("f", p.lifeSpan);
                    d.set("DOUBLING_TIME", tv);
                    d.set("PARENT", p.lineageParent);
                    d.set("CHILD_COUNT", p.lineageChilds.size());
                    // A missing child gives an empty name rather than null.
                    d.set("CHILD_1", c1 != null ? c1.name : "");
                    d.set("CHILD_2", c2 != null ? c2.name : "");
                    division_result.add(d);
                }
            }
        }
        return division_result;
    }

    @Override
    public boolean fit(Criteria criteria) {
        return properties.fit(criteria);
    }

    @Override
    public boolean isItemActive() {
        return isActive();
    }

    @Override
    public void setItemVisible(boolean value) {
        visible = value;
    }

    @Override
    public boolean isItemVisible() {
        return visible;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean setItemActive(boolean value) {
        // Always reports false after storing the flag.
        active = value;
        return false;
    }

    public void setActive(boolean value) {
        active = value;
    }

    @Override
    public void setIndex(int value) {
        index = value;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public boolean isChildOf(String value) {
        return false;
    }

    @Override
    public Set<String> keys() {
        // getValueAt answers all of these keys except CHILD, for which it returns null.
        Set<String> keys = new HashSet<String>();
        keys.add("NAME");
        keys.add("START");
        keys.add("END");
        keys.add("LIFESPAN");
        keys.add("CHILD");
        return keys;
    }

    @Override
    public void setValueAt(int value, Object aValue) {
    }

    @Override
    public Object getValueAt(int row, Heading column) {
        String key = column.getLabel();
        if ("NAME".equals(key)) {
            return name;
        } else if ("START".equals(key)) {
            // START and END are shown 1-based, matching FRAME in the properties.
            return start + 1;
        } else if ("END".equals(key)) {
            return end + 1;
        } else if ("LIFESPAN".equals(key)) {
            return lifeSpan;
        }
        return null;
    }

    @Override
    public void set(String key, Object value) {
        properties.set(key, value);
    }

    @Override
    public Object get(String key) {
        return properties.get(key);
    }

    @Override
    public Property getProperty() {
        return properties;
    }

    @Override
    public ImPlus[] getImages() {
        return properties.getImages();
    }

    @Override
    public Overlay getItemOverlay() {
        return getOverlay();
    }

    @Override
    public Overlay setItemToOverlay(Overlay overlay) {
        return setToOverlay(overlay);
    }

    @Override
    public Overlay setSelectedItemToOverlay(Overlay overlay) {
        return setItemToOverlay(overlay);
    }

    public Overlay getOverlay() {
        return getOverlay(false);
    }

    /**
     * Returns a fresh overlay on each call, drawn by the root over the whole lineage, or empty
     * when there is no root.
     */
    public Overlay getOverlay(boolean full_trajectory) {
        Overlay overlay = new Overlay();
        if (root != null) {
            root.setLineageToOverlay(overlay);
        }
        return overlay;
    }

    public Overlay setToOverlay(Overlay overlay) {
        return setToOverlay(overlay, false);
    }

    public Overlay setToOverlay(Overlay overlay, boolean full_trajectory) {
        // When given null, a new overlay is created so the caller always gets the overlay that was
        // filled.
        Overlay out = overlay != null ? overlay : new Overlay();
        ListOfRoi.copyOverlay(out, getOverlay(full_trajectory));
        return out;
    }

    public boolean isOverlapped(DoublePolygon polygon, int slice) {
        // Returns on the first member that overlaps; members are tested in list order.
        for (TimeParticle p : toList()) {
            if (p != null && p.isOverlapped(polygon, slice)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(double x, double y, int slice) {
        for (TimeParticle p : toList()) {
            if (p != null && p.contains(x, y, slice)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isItemSelected(int slice_min, int slice_max, int channel_min, DoublePolygon polygon) {
        // A lineage counts as selected when any member overlaps the polygon within the slice range
        // and channel.
        for (TimeParticle p : toList()) {
            if (p != null && p.isOverlapped(polygon, slice_min, slice_max, channel_min)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isItemSelected(int slice_min, int slice_max, int channel_min, double x, double y) {
        for (TimeParticle p : toList()) {
            if (p != null && p.contains(x, y, slice_min, slice_max, channel_min)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean contains(ImPlus imp) {
        return root != null ? root.contains(imp) : false;
    }

    @Override
    public boolean contains(ImagePlus imp) {
        return root != null ? root.contains(imp) : false;
    }

    public String getTitle() {
        // For example, a root titled "Trajectories_12" gives "Lineage_12".
        return root != null ? "Lineage_" + root.getTitle().replace("Trajectories_", "") : "Lineage";
    }

    public TimeParticle[] toArray() {
        return toList().toArray(new TimeParticle[0]);
    }

    public ArrayList<TimeParticle> toList() {
        // The first call fixes the list; later calls return the same instance, which callers
        // share.
        lineage = lineage != null ? lineage : root.getLineage();
        return lineage;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The cached list is copied so that default serialization writes it as the lineageTemp
        // array.
        lineageTemp = lineage.toArray(new TimeParticle[0]);
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Rebuilds a modifiable list from the snapshot, so toList uses it rather than asking the
        // root again.
        lineage = new ArrayList<TimeParticle>(Arrays.asList(lineageTemp));
    }

}
