/*
 * Checks result cells of the Value family through toString, get and duplicate. Each test builds
 * the cells directly and reads them by key, using dotted keys for nested entries and digit keys
 * for numbered ones, then compares the results with values worked out by hand.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules of the result cells (group E): text and copies of values, computed summaries and key
 * paths.
 */
public class ValueTest {

    @Test
    public void valueTextReadsBackAsNumberAndSurvivesCopy() {
        Value index = new Value(0.25);
        // The "abs" entry is held inside the value, and after duplicate it is still reachable as
        // INDEX.abs.
        index.set("abs", 3);
        assertEquals("0.25", index.toString());
        assertEquals(0.25, Property.toDouble(index), 0);
        assertEquals("3", new Value(3).toString());
        assertEquals("1.500, 2.000", new CoordinateValue(1.5, 2).toString());
        Property row = new Property();
        row.set("INDEX", index);
        row.set("TRACK", new TextValue("t1"));
        // duplicate must keep the cell types, so INDEX stays a Value and does not turn into a
        // plain number.
        Property copy = row.duplicate();
        assertTrue(copy.get("INDEX") instanceof Value);
        assertEquals(3, copy.get("INDEX.abs"));
        assertEquals("t1", copy.get("TRACK").toString());
    }

    @Test
    public void summariesLeaveOutNaNAndSectionsSumUp() {
        // NaN is left out, which leaves 1, 3, 8: mean 4, median 3 and count 3, all returned as
        // floats.
        StatValue stat = new StatValue(new double[]{1, Double.NaN, 3, 8});
        assertEquals(4f, stat.get());
        assertEquals(3f, stat.get("median"));
        assertEquals(3f, stat.get("count"));
        // Counts 2 and 5 are labelled pole1 and pole2 from the prefix. "polar" holds the total 7,
        // which the bare get also returns.
        SectionCountValue poles = new SectionCountValue("pole", new int[]{2, 5}, "polar");
        assertEquals(7, poles.get());
        assertEquals(7, poles.get("polar"));
        assertEquals(5, poles.get("pole2"));
        assertArrayEquals(new String[]{"pole1", "pole2", "polar"}, poles.getLabels());
    }

    @Test
    public void keysReachNestedAndNumberedEntries() {
        ShapeValue shape = new ShapeValue(1);
        shape.setFeret(2f, 6f);
        shape.setMorphology(3);
        assertEquals(6, Property.toDouble(shape.get("feret")), 0);
        assertEquals(2f, shape.get("feret.min"));
        assertEquals(3, shape.get("morphology"));
        FloatMultiValue channels = new FloatMultiValue(new float[]{4f, 9f});
        // Keys count channels from 1, so "2" gives 9. "3" is out of range and gives NaN rather
        // than an error.
        assertEquals(9f, channels.get("2"));
        assertTrue(Float.isNaN((Float) channels.get("3")));
    }
}
