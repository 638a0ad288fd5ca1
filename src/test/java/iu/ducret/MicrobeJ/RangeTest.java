/*
 * Unit tests of Range: parsing text with negative ends, a single number, the word max or
 * unreadable text, and membership when an end is NaN or the range is switched off.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RangeTest {

    @Test
    public void textIsParsedWithNegativeEndsAndOpenMaximum() {
        // The dash between the ends is told apart from the minus signs, giving -5 to -2.
        Range r = new Range("-5--2");
        assertEquals(-5, r.min, 0);
        assertEquals(-2, r.max, 0);
        assertEquals(Double.MAX_VALUE, new Range("0-max").max, 0);
        assertEquals(3, new Range("3").max, 0);
        // Unreadable text leaves min at 0 and max open, so isNotMax is false.
        Range invalid = new Range("abc");
        assertEquals(0, invalid.min, 0);
        assertFalse(invalid.isNotMax());
        assertEquals("2-max", new Range("2-max").toString());
    }

    @Test
    public void nanEndsAndInactiveRangesHoldEveryValue() {
        // A NaN minimum leaves the low end open.
        Range r = new Range(Double.NaN, 10);
        assertTrue(r.contains(-100));
        assertFalse(r.contains(11));
        r.setActive(false);
        assertTrue(r.contains(11));
    }
}
