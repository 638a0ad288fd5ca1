package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultTest {

    @Test
    public void childRowsAreLinkedToTheirParentRow() {
        Result cells = new Result("Bacteria");
        Data cell = new Data();
        cell.set("NAME", "b1");
        Result children = new Result();
        Result maxima = new Result("maxima");
        for (int i = 1; i <= 3; i++) {
            Data m = new Data();
            m.set("INTENSITY", i);
            maxima.add(m);
        }
        children.put("maxima", maxima);
        cells.add(cell, children);
        Data other = new Data();
        cells.add(other);

        Result sub = cells.getSubResult("maxima", true);
        Data first = sub.getListItem().get(0);
        assertSame(cell, first.getParent());
        assertSame(cell, sub.getParentData(first, "bacteria"));
        assertArrayEquals(new double[]{1, 2, 3}, sub.getDataD("INTENSITY", cell.getId()), 0);
        assertEquals(0, sub.getDataD("INTENSITY", other.getId()).length);
        assertEquals("maxima", sub.getName(true));
        assertSame(sub, cells.getResultByFullName("maxima"));
    }

    @Test
    public void valuesSortNumbersFirstThenTextThenNull() {
        assertTrue(Result.compareObject(new FloatValue(2.5), new IntegerValue(3)) < 0);
        assertTrue(Result.compareObject(2, "10") < 0);
        assertTrue(Result.compareObject(5.0, "abc") < 0);
        assertTrue(Result.compareObject("B", "a") > 0);
        assertTrue(Result.compareObject(null, "a") > 0);
    }
}
