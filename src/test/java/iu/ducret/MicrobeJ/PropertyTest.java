/*
 * Unit tests of the Property key-value record: typed getters with their conversions and defaults,
 * dotted keys into nested records, colours and ranges held as text, the static expression
 * classifiers, matching criteria, and storing to and loading from a settings file. Each test
 * builds its own Property, so the tests share no state and can run in any order.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PropertyTest {

    @Test
    public void gettersConvertStoredTextAndFallBackToTheDefault() {
        Property p = new Property();
        p.set("N", "2.6");
        p.set("B", "1");
        p.set("T", "abc");
        // 2.6 read as an int gives 3, so getI rounds the stored text rather than truncating it.
        assertEquals(3, p.getI("N", 0));
        assertEquals(2.6, p.getD("N", 0), 1e-12);
        // The text "1" counts as true for getB.
        assertTrue(p.getB("B", false));
        // Text that is not a number falls back to the default, as a missing key does on the next
        // line.
        assertEquals(7, p.getI("T", 7));
        assertEquals(7, p.getI("MISSING", 7));
        // With the default true, text that is neither true nor false still yields true.
        assertTrue(p.getB("T", true));
        // The cast selects the Object overload of set; storing null removes the key instead of
        // keeping a null entry.
        p.set("T", (Object) null);
        assertFalse(p.contains("T"));
    }

    @Test
    public void dottedKeyReadsTheValueOfTheNestedRecord() {
        Property inner = new Property();
        inner.set("abs", 4);
        Property p = new Property();
        p.set("LENGTH", inner);
        // A dot splits the key, so "LENGTH.abs" looks up abs inside the record stored under
        // LENGTH, for contains as for the typed getters.
        assertTrue(p.contains("LENGTH.abs"));
        assertEquals(4, p.getI("LENGTH.abs", 0));
        // The key listing built with the prefix X and true includes X.LENGTH for the nested
        // record.
        assertTrue(p.keys("X", true).contains("X.LENGTH"));
    }

    @Test
    public void colourKeysReadNoneAndRandomAndText() {
        Property p = new Property();
        p.set("A", "none");
        p.set("B", "random");
        p.set("C", "255;0;0;255");
        // "none" turns the colour off even when the default is active, and getC then returns the
        // given fallback.
        assertFalse(p.isColorActive("A", true));
        assertEquals(Color.cyan, p.getC("A", Color.cyan));
        assertTrue(p.isRandomColor("B"));
        // Colour text of four semicolon-separated channels, 255;0;0;255, is read back as
        // Color.red.
        assertEquals(Color.red, p.getC("C", Color.cyan));
        // A missing key takes the default passed to isColorActive.
        assertTrue(p.isColorActive("MISSING", true));
    }

    @Test
    public void textRangeIsStoredAsTwoEndsAndReadBack() {
        Property p = new Property();
        // setRange splits the text into two numeric keys: MIN gets 2, and MAX gets
        // Double.MAX_VALUE for the word max.
        p.setRange("MIN", "MAX", "2-max");
        assertEquals(2, p.getD("MIN", 0), 0);
        assertEquals(Double.MAX_VALUE, p.getD("MAX", 0), 0);
        // getRange rebuilds the text and writes max again for Double.MAX_VALUE; a record without
        // either key yields the two defaults joined by a dash, 0-max.
        assertEquals("2-max", p.getRange("MIN", "MAX", "0", "max"));
        assertEquals("0-max", new Property().getRange("MIN", "MAX", "0", "max"));
    }

    @Test
    public void staticParsersClassifyExpressions() {
        // isNumeric accepts surrounding spaces, a sign and an exponent, but rejects a second
        // decimal point.
        assertTrue(Property.isNumeric(" -1.5e3"));
        assertFalse(Property.isNumeric("1.2.3"));
        // An equation holds arithmetic on literals only; one that names a key, as LENGTH*2, is not
        // an equation.
        assertTrue(Property.isEquation("2*(3+1)"));
        assertFalse(Property.isEquation("LENGTH*2"));
        // Criteria combine comparisons, & and boolean literals; a comparison inside quotes is
        // text, not a criterion.
        assertTrue(Property.isCriteria("2>1&true"));
        assertFalse(Property.isCriteria("'a>b'"));
        assertTrue(Property.isAlphaNumeric("INTENSITY_1"));
        // toString rounds to the given number of decimals but drops trailing zeros, so 3.0 with
        // nine decimals gives "3".
        assertEquals("0.333", Property.toString(1 / 3.0, 3));
        assertEquals("3", Property.toString(3.0, 9));
    }

    @Test
    public void criteriaUseTheValuesOfTheRecord() {
        Property p = new Property();
        p.set("LENGTH", 3.0);
        p.set("NAME", "b1");
        // Criteria compare keys of the record with numbers and quoted text, joined by &&; an empty
        // criterion matches any record.
        assertTrue(p.fit(new Criteria("LENGTH>2 && NAME='b1'")));
        assertFalse(p.fit(new Criteria("LENGTH>=4")));
        assertTrue(p.fit(new Criteria("")));
    }

    @Test
    public void storeCreatesTheMissingFolderOfTheSettingsFile() throws Exception {
        // The folder new under the fresh temporary directory does not exist yet, so store must
        // create it before writing the file.
        File ini = new File(Files.createTempDirectory("prefs").toFile(), "new/MicrobeJ.ini");
        Property p = new Property();
        p.set("I", 3);
        assertTrue(p.store(ini.getPath()));
        // Loading the same path gives a new Property that holds the stored int.
        assertEquals(3, Property.load(ini.getPath()).getI("I", 0));
    }

    @Test
    public void storedSettingsLoadBackAndIniLinesAreRead() throws Exception {
        Property p = new Property();
        p.set("I", 3);
        p.set("S", "text");
        // Arrays of colours with a null entry, of doubles and of nested Property records must all
        // survive the round trip.
        p.set("COLORS", new Color[]{Color.red, null});
        p.set("BINS", new double[]{0.5, 2});
        Property sub = new Property();
        sub.set("D", 1.5);
        p.set("maxima", new Property[]{sub});
        File xml = File.createTempFile("PropertyTest", ".ini");
        // deleteOnExit removes the temporary file when the JVM ends.
        xml.deleteOnExit();
        assertTrue(p.store(xml.getPath()));
        Property q = Property.load(xml.getPath());
        assertEquals(3, q.getI("I", 0));
        assertEquals("text", q.getS("S"));
        // The null colour comes back as null, not as some default colour.
        assertEquals(Color.red, ((Color[]) q.get("COLORS"))[0]);
        assertNull(((Color[]) q.get("COLORS"))[1]);
        assertArrayEquals(new double[]{0.5, 2}, (double[]) q.get("BINS"), 0);
        // getArrayP returns the nested records, and the first keeps its double.
        assertEquals(1.5, q.getArrayP("maxima")[0].getD("D", 0), 0);
        // The loaded record matches the original under isIdentical, given the array keys COLORS
        // and maxima as its second argument.
        assertTrue(q.isIdentical(p, new String[]{"COLORS", "maxima"}));

        File ini = File.createTempFile("PropertyTest", ".ini");
        ini.deleteOnExit();
        // Plain key=value lines, as an ini file holds them, are also read by load, and RUN_MODE=9
        // overrides the default 6.
        Files.write(ini.toPath(), "RUN_MODE=9\nNAME=a\n".getBytes("UTF-8"));
        assertEquals(9, Property.load(ini.getPath()).getI("RUN_MODE", 6));
        // A path that does not exist loads as an empty Property instead of failing.
        assertTrue(Property.load(ini.getPath() + ".missing").isEmpty());
    }
}
