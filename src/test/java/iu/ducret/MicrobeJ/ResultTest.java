/*
 * Tests of Result: child rows linked to their parent, heading formulas over a row, its children
 * and its parent, ordering of values of mixed types, the statistic names of the stat chart, and
 * splitting a graph window. The constructor builds one Bacteria cell of length 3 with a maxima
 * child result of three spots, and JUnit makes a new instance for each test, so a test may add
 * rows to cells without affecting the others. closeWindows disposes every window after each test.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JSplitPane;

import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.junit.After;
import org.junit.Test;

public class ResultTest {

    @After
    public void closeWindows() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /** A cell of length 3 with three spots of intensity 1, 2 and 3. */
    private final Result cells = new Result("Bacteria");
    private final Data cell = new Data();

    public ResultTest() {
        cell.set("LENGTH", 3.0);
        Result children = new Result();
        Result maxima = new Result("maxima");
        for (int i = 1; i <= 3; i++) {
            Data m = new Data();
            m.set("INTENSITY", i);
            maxima.add(m);
        }
        children.put("maxima", maxima);
        // Adding the children together with the cell ties each spot row to this cell as its
        // parent.
        cells.add(cell, children);
    }

    @Test
    public void childRowsAreLinkedToTheirParentRow() {
        Data other = new Data();
        // A second cell without spots shows that filtering by parent id gives nothing for it.
        cells.add(other);

        Result sub = cells.getSubResult("maxima", true);
        Data first = sub.getListItem().get(0);
        assertSame(cell, first.getParent());
        // The parent row is also reached through the name bacteria.
        assertSame(cell, sub.getParentData(first, "bacteria"));
        // getDataD with a parent id returns only the values of that parent's children, in their
        // order.
        assertArrayEquals(new double[]{1, 2, 3}, sub.getDataD("INTENSITY", cell.getId()), 0);
        assertEquals(0, sub.getDataD("INTENSITY", other.getId()).length);
        assertEquals("maxima", sub.getName(true));
        assertSame(sub, cells.getResultByFullName("maxima"));
    }

    @Test
    public void headingFormulasReadTheRowItsChildrenAndItsParent() {
        // A heading is a name, a #, then a formula: LENGTH*2 gives 6 for length 3, a comparison
        // gives a Boolean, and maxima.mean and maxima.max reduce the spots 1, 2 and 3 to 2 and 3.
        assertEquals(6.0, new Heading("Twice#LENGTH*2").getValue(cells, cell));
        assertEquals(Boolean.TRUE, new Heading("Long#LENGTH>2").getValue(cells, cell));
        assertEquals(2.0, new Heading("Spots#maxima.mean(INTENSITY)").getValue(cells, cell));
        assertEquals(3.0, new Heading("Brightest#maxima.max(INTENSITY)").getValue(cells, cell));
        // A key the row lacks makes the formula give null, not 0.
        assertEquals(null, new Heading("Missing#WIDTH+1").getValue(cells, cell));
        // a spot row reads the length of its cell
        Result spots = cells.getSubResult("maxima", true);
        // The third spot, intensity 3, times its cell's length 3 gives 9.
        assertEquals(9.0, new Heading("X#INTENSITY*bacteria.LENGTH").getValue(spots, spots.getListItem().get(2)));
    }

    @Test
    public void valuesSortNumbersFirstThenTextThenNull() {
        // Value wrappers compare by number, 2.5 before 3; any number sorts before text, so 2
        // precedes "10"; "B" sorts after "a"; null sorts after text.
        assertTrue(Result.compareObject(new FloatValue(2.5), new IntegerValue(3)) < 0);
        assertTrue(Result.compareObject(2, "10") < 0);
        assertTrue(Result.compareObject(5.0, "abc") < 0);
        assertTrue(Result.compareObject("B", "a") > 0);
        assertTrue(Result.compareObject(null, "a") > 0);
    }

    @Test
    public void statisticNamesSayWhatTheStatChartDraws() {
        Result r = new Result();
        // X 1 holds Y 1 and 3, X 2 holds Y 2 and 6.
        double[][] rows = {{1, 1}, {1, 3}, {2, 2}, {2, 6}};
        for (double[] row : rows) {
            Property p = new Property();
            p.set("X", row[0]);
            p.set("Y", row[1]);
            r.add(p);
        }
        // STAT 0 and 1 are both checked, with the same axes and rows.
        for (int stat = 0; stat <= 1; stat++) {
            Property p = new Property();
            p.set("X_AXIS", "X");
            p.set("Y_AXIS", "Y");
            p.set("STAT", stat);
            ResultChart_XYStatPlot chart = new ResultChart_XYStatPlot(r, p);
            XYIntervalSeriesCollection points = (XYIntervalSeriesCollection) chart.buildCharts()[0].chart.getXYPlot().getDataset();
            // Y 1 and 3 at X 1: a mean of 2, with error bars from 1 to 3 only where the name says so
            assertEquals(2, points.getYValue(0, 0), 0);
            assertTrue(chart.getStatName().startsWith("mean"));
            // The stat name is the failure message; a ± in it must go with error bars of positive
            // height.
            assertEquals(chart.getStatName(), chart.getStatName().contains("\u00B1"), points.getEndYValue(0, 0) > points.getStartYValue(0, 0));
        }
    }

    @Test
    public void splitOfAGraphWindowChartIsShown() {
        Property p = new Property();
        p.set("Y_AXIS", "LENGTH");
        // Clicking SPLIT_VERTICAL in the Layout menu must open a visible frame holding a split
        // pane.
        ResultChartTest.layoutItem(ResultChartTest.chartPanel(cells, p), "SPLIT_VERTICAL").doClick();
        JFrame shown = null;
        for (Window w : Window.getWindows()) {
            // Any visible JFrame with a JSplitPane counts, as windows of earlier tests are already
            // disposed.
            if (w.isVisible() && w instanceof JFrame && WindowsTest.find(w, JSplitPane.class, null) != null) {
                shown = (JFrame) w;
            }
        }
        assertNotNull(shown);
    }
}
