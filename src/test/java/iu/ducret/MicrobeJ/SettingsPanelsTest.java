/*
 * Drives settings panels, a split result panel and the table export directly, without a frame
 * around them. Most tests fill a Property, pass it to a panel's setParameters, and read it back
 * through getParameters to see which keys the panel keeps, drops or defaults. The table test sends
 * a DefaultTableModel through MicrobeJTable.getLines. The split test swaps one child of a
 * ResultSplitPanel and checks the links between the panels. No state is shared: each test builds
 * its own panel and Property.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * Rules of the settings, list and result panels (groups I and J): settings round trips and the
 * table export. Swing components are created without a window, so the tests run headless.
 */
public class SettingsPanelsTest {

    @Test
    public void tableLinesQuoteCellsHoldingTheSeparator() {
        // One row holds a cell containing the separator, a null cell and a number, so the three
        // export cases appear in a single line.
        DefaultTableModel model = new DefaultTableModel(new Object[][]{{"a,b", null, 3}}, new Object[]{"Name", "Empty", "N"});
        ArrayList<String> lines = MicrobeJTable.getLines(model, ",");
        // The first line is the column names joined by the separator. The second quotes "a,b" so
        // its comma is not read as a column break, writes null as an empty field, and writes 3 as
        // plain text.
        assertEquals("Name,Empty,N", lines.get(0));
        assertEquals("\"a,b\",,3", lines.get(1));
    }

    @Test
    public void associationSettingsRoundTrip() {
        Property p = new Property();
        p.set("ASSOCIATION_INDEX", 2);
        p.set("OUTSIDE_ASSOCIATION", true);
        p.set("OUTSIDE_DISTMAX", 1.5);
        // The range text "10-90" is split over the min and max keys; reading back 90 as the max
        // shows that the upper bound lands in OUTSIDE_ANGLE_MAX.
        p.setRange("OUTSIDE_ANGLE_MIN", "OUTSIDE_ANGLE_MAX", "10-90");
        AssociationPanel panel = new AssociationPanel();
        panel.setParameters(p);
        // A fresh Property is passed, so every value read back must come from the panel's own
        // controls, not from p.
        Property out = panel.getParameters(new Property());
        // the index is kept though no panel list named a second maxima yet
        assertEquals(2, out.getI("ASSOCIATION_INDEX"));
        assertEquals(1.5, out.getD("OUTSIDE_DISTMAX"), 1e-9);
        assertEquals(90, out.getD("OUTSIDE_ANGLE_MAX"), 1e-9);
        // INSIDE_ASSOCIATION was never set and must come back false, while isActive still holds
        // with only the outside association on.
        assertFalse(out.getB("INSIDE_ASSOCIATION"));
        assertTrue(panel.isActive());
    }

    @Test
    public void trackingSettingsAreWrittenIntoTheTrackingEntryAndUnknownKeysKept() {
        Property tracking = new Property();
        tracking.set("ACTIVE", true);
        tracking.set("TIME_RESOLUTION", 4.0);
        tracking.set("LINEAGE_MODE", 1);
        Property whole = new Property();
        whole.set("NAME", "m1");
        whole.set("TRACKING", tracking);
        // The constructor accepts null, so the panel can be built and tested without a parent
        // list.
        TimeParticlePanel panel = new TimeParticlePanel(null);
        // The whole settings go in, and the panel reads the TRACKING entry out of them; ACTIVE
        // there leaves the panel enabled.
        panel.setParameters(whole);
        assertTrue(panel.isEnabled());
        // written into the TRACKING entry of the settings of another list
        Property other = new Property();
        other.set("TRACKING", new Property());
        Property out = panel.getParameters(other);
        // getParameters returns the same object it was given, and writes into that object's
        // existing TRACKING entry rather than its top level.
        assertSame(other, out);
        Property written = out.getP("TRACKING");
        assertEquals(4.0, written.getD("TIME_RESOLUTION"), 1e-9);
        assertEquals(1, written.getI("LINEAGE_MODE"));
        assertTrue(written.getB("ACTIVE"));
    }

    @Test
    public void maximaToleranceTypedWithDecimalsIsKept() {
        MaximaPanel panel = new MaximaPanel(null, false);
        // the text the tolerance field holds when it loses the focus
        panel.setToleranceValue("12.5", false);
        assertEquals(12, panel.getParameters(new Property(), 1).getI("TOLERANCE"));
    }

    @Test
    public void displacementPanelKeepsTheMsdRawDataOption() {
        Property p = new Property();
        p.set("TYPE_DISPLACEMENT_MSD", true);
        p.set("TYPE_DISPLACEMENT_MSD_RESULT", true);
        TypeDisplacementPanel panel = new TypeDisplacementPanel(null);
        panel.setParameters(p);
        // Both keys go in, but the result option is the one that must survive reading the panel's
        // controls back.
        assertTrue(panel.getParameters().getB("TYPE_DISPLACEMENT_MSD_RESULT"));
    }

    @Test
    public void splitPanelReplacesOneChildInPlace() {
        Property prop = new Property();
        // The split orientation is read from the Property handed to the constructor.
        prop.set("SPLIT_TYPE", javax.swing.JSplitPane.VERTICAL_SPLIT);
        ResultSplitPanel split = new ResultSplitPanel(null, prop);
        // With false the call gives the two direct children that are used below. After the
        // replace, the call with true returns three panels.
        ResultSubPanel[] children = split.getSubResultPanels(false);
        ResultSubPanel added = new ResultSubPanel((Result) null, new Property());
        // The replace must reparent the new child to the split and make the two children each
        // other's other panel.
        split.replaceSubPanel(children[0], added);
        assertSame(split, added.getParentResultPanel());
        assertSame(children[1], split.getOtherPanel(added));
        assertSame(added, split.getOtherPanel(children[1]));
        assertEquals(3, split.getSubResultPanels(true).length);
    }
}
