package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.plugin.Colors;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import com.fathzer.soft.javaluator.DoubleEvaluator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A record of keyed values: settings read from a settings file, or the measures of one object.
 * Values keep the type they were set with (text, number, boolean, colour, nested Property, arrays,
 * value objects) and the getters convert them, so a setting read back as text from a file reads
 * the same as the typed one. A key "a.b" that is not stored reads the sub-value "b" of the value
 * stored under "a". The record also carries a name, an id, an active flag and the image it was
 * measured on.
 */
public class Property implements Serializable, Xmlable {

    public String name;
    protected String id;
    protected boolean active;
    protected ImPlus image;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern ALPHA_NUMERIC = Pattern.compile("\\w+");
    private static final Pattern EQUATION = Pattern.compile("[\\w.+\\-*/^%(), ]+");
    private static final Random RANDOM = new Random();
    private static final long serialVersionUID = 1L;

    public Property() {
        this("", null, true);
    }

    public Property(String name) {
        this(name, null, true);
    }

    public Property(Property property) {
        this(property != null ? property.name : "", property, true);
    }

    /**
     * Copies the values (nested Property values are copied too) and the image of property, when
     * given. An empty name takes the name and id of property.
     */
    public Property(String name, Property property, boolean active) {
        this.name = name != null ? name : "";
        // The id starts out equal to the name; only an empty name takes the id of the copied
        // record.
        this.id = this.name;
        this.active = active;
        if (property != null) {
            if (this.name.isEmpty()) {
                this.name = property.name != null ? property.name : "";
                this.id = property.id != null ? property.id : this.name;
            }
            // The image is shared with the source record, not copied.
            image = property.image;
            for (Map.Entry<String, Object> e : property.values.entrySet()) {
                // Nested records are duplicated so edits to the copy do not reach the source;
                // every other value object is shared.
                values.put(e.getKey(), copy(e.getValue()));
            }
        }
    }

    private static Object copy(Object o) {
        if (o instanceof Property) {
            return ((Property) o).duplicate();
        } else if (o instanceof Property[]) {
            // The array is cloned before its entries are replaced, so the source keeps its own
            // records; null entries stay null.
            Property[] p = ((Property[]) o).clone();
            for (int i = 0; i < p.length; i++) {
                p[i] = p[i] != null ? p[i].duplicate() : null;
            }
            return p;
        }
        return o;
    }

    public Property duplicate() {
        return duplicate(active);
    }

    public Property duplicate(boolean active) {
        Property p = new Property(name, this, active);
        // Restores the id, which the constructor sets to the name whenever the name is not empty.
        p.id = id;
        return p;
    }

    // <editor-fold desc="identity">
    public String getId() {
        return id != null ? id : "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setImage(ImPlus image) {
        this.image = image;
    }

    public ImPlus getImage() {
        return image;
    }

    public ImPlus[] getImages() {
        return image != null ? new ImPlus[]{image} : new ImPlus[0];
    }

    public boolean contains(ImPlus ip) {
        return image != null && image.equals(ip);
    }

    public boolean contains(ImagePlus imp) {
        return image != null && imp != null && image.contains(imp);
    }
    // </editor-fold>

    // <editor-fold desc="keys">
    public boolean contains(String key) {
        // Also true for a dotted key that reaches a sub-value. Since set never stores null, a
        // stored key always has a value.
        return key != null && (values.containsKey(key) || g(key) != null);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public Set<String> keys() {
        // A copy, so callers may remove keys while iterating over it.
        return new LinkedHashSet<>(values.keySet());
    }

    public ArrayList<String> sortedKeys() {
        ArrayList<String> list = new ArrayList<>(values.keySet());
        Collections.sort(list);
        return list;
    }

    /**
     * The keys as "prefix.key"; with excludeEmpty, null values, empty text and empty nested
     * records are left out.
     */
    public Set<String> keys(String prefix, boolean excludeEmpty) {
        Set<String> keys = new LinkedHashSet<>();
        // A null or empty prefix gives the bare keys.
        String p = prefix != null && !prefix.isEmpty() ? prefix + "." : "";
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            boolean empty = v == null || (v instanceof String && ((String) v).isEmpty())
                    || (v instanceof Property && ((Property) v).isEmpty()) || (v instanceof Headable && ((Headable) v).isEmpty());
            if (!excludeEmpty || !empty) {
                keys.add(p + e.getKey());
            }
        }
        return keys;
    }
    // </editor-fold>

    // <editor-fold desc="set">
    /**
     * A null value removes the key.
     */
    public void set(String key, Object value) {
        // Storing null is a removal, so a stored value is never null and containsKey agrees with
        // get.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void set(String key, boolean value) {
        set(key, (Object) Boolean.valueOf(value));
    }

    public void set(String key, int value) {
        set(key, (Object) Integer.valueOf(value));
    }

    public void set(String key, double value) {
        set(key, (Object) Double.valueOf(value));
    }

    public void set(String key, float value) {
        set(key, (Object) Float.valueOf(value));
    }

    public void setNotNaN(String key, float value) {
        if (!Float.isNaN(value)) {
            set(key, value);
        }
    }

    public void setNotNaN(String key, double value) {
        if (!Double.isNaN(value)) {
            set(key, value);
        }
    }

    /**
     * Stores the range text ("2-10", "0-max", "5") as its two ends; "max" is stored as
     * Double.MAX_VALUE. Text that is not a range stores 0 and Double.MAX_VALUE.
     */
    public void setRange(String minKey, String maxKey, String text) {
        Range r = new Range(text);
        set(minKey, r.min);
        set(maxKey, r.max);
    }

    public void add(Property property) {
        add(property, true);
    }

    /**
     * Copies the values of property into this record; without replace, keys already present keep
     * their value.
     */
    public void add(Property property, boolean replace) {
        // Adding a record to itself is skipped, because it would rewrite the map while iterating
        // over it.
        if (property != null && property != this) {
            for (Map.Entry<String, Object> e : property.values.entrySet()) {
                if (replace || !values.containsKey(e.getKey())) {
                    set(e.getKey(), e.getValue());
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="get">
    /**
     * The stored value, or for "a.b" the sub-value b of the value stored under a (a nested
     * Property or Headable value); null when absent.
     */
    protected Object g(String key) {
        if (key == null) {
            return null;
        }
        Object o = values.get(key);
        // A key actually stored with a dot wins over the path. A leading dot is no path (index 0),
        // and only the first dot splits: "a.b.c" asks the nested record under "a" for "b.c".
        if (o == null && key.indexOf('.') > 0) {
            Object parent = values.get(key.substring(0, key.indexOf('.')));
            String sub = key.substring(key.indexOf('.') + 1);
            if (parent instanceof Property) {
                return ((Property) parent).g(sub);
            } else if (parent instanceof Headable) {
                return ((Headable) parent).get(sub);
            }
        }
        return o;
    }

    public Object get(String key) {
        return g(key);
    }

    public Object get(String key, Object def) {
        Object o = g(key);
        return o != null ? o : def;
    }

    public String getS(String key) {
        return getS(key, "");
    }

    public String getS(String key, String def) {
        Object o = get(key);
        return o != null ? toString(o) : def;
    }

    /**
     * The text of the field for a table cell; Data reads it through its result columns.
     */
    public String getField(String id) {
        return getS(id);
    }

    public int getI(String key) {
        return getI(key, 0);
    }

    public int getI(String key, int def) {
        // Read through getD, so text and booleans convert; "2.5" gives 3 and true gives 1.
        double d = getD(key, Double.NaN);
        return Double.isNaN(d) ? def : (int) Math.round(d);
    }

    public double getD(String key) {
        return getD(key, Double.NaN);
    }

    public double getD(String key, double def) {
        Object o = get(key);
        // A value that does not read as a number, and a stored NaN, both give def.
        double d = o != null ? toDouble(o) : Double.NaN;
        return Double.isNaN(d) ? def : d;
    }

    public float getF(String key) {
        return getF(key, Float.NaN);
    }

    public float getF(String key, float def) {
        // The float default passes through getD as a double and comes back unchanged when the key
        // is absent.
        return (float) getD(key, def);
    }

    public boolean getB(String key) {
        return getB(key, false);
    }

    /**
     * Booleans, "true"/"false" text, and numbers (non-zero is true) are read; anything else gives
     * def.
     */
    public boolean getB(String key, boolean def) {
        Object o = get(key);
        String s = o != null ? o.toString().trim() : "";
        // Text such as "yes" gives def rather than false; only recognised values go through
        // toBoolean.
        return o instanceof Boolean || o instanceof Number || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")
                || isNumeric(s) ? toBoolean(o) : def;
    }

    public Color getC(String key) {
        return getC(key, null);
    }

    /**
     * A stored colour, or text read as a colour ("r;g;b;a", "#rrggbb", a colour name); "random"
     * gives a new random colour; anything else (e.g. "none") gives def.
     */
    public Color getC(String key, Color def) {
        // Checked before anything else, so each call for a "random" key gives a new colour.
        if (isRandomColor(key)) {
            return getRandomColor();
        }
        Color c = toColor(get(key));
        return c != null ? c : def;
    }

    /**
     * The colour stored under key with its on/off state: absent keys give def and defActive.
     */
    public DisplayColor getDC(String key, Color def, boolean defActive) {
        // Colour and state are read separately: "none" gives def as the colour and false as the
        // state.
        return new DisplayColor(getC(key, def), isColorActive(key, defActive));
    }

    /**
     * A colour key is off when it holds "none", empty text, false or a fully transparent colour,
     * and def when absent.
     */
    public boolean isColorActive(String key, boolean def) {
        Object o = get(key);
        if (o == null) {
            return def;
        } else if (o instanceof Color) {
            // A fully transparent colour (alpha 0) reads as off.
            return ((Color) o).getAlpha() > 0;
        } else if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = o.toString().trim();
        return !(s.isEmpty() || s.equalsIgnoreCase("none") || s.equalsIgnoreCase("false"));
    }

    public boolean isRandomColor(String key) {
        Object o = get(key);
        return o instanceof String && ((String) o).trim().equalsIgnoreCase("random");
    }

    public Property getP(String key) {
        // The default is a new record named after the key and is not stored, so changes to it are
        // lost.
        return getP(key, new Property(key));
    }

    /**
     * A nested record; the first one when an array is stored.
     */
    public Property getP(String key, Property def) {
        Object o = get(key);
        if (o instanceof Property) {
            return (Property) o;
        } else if (o instanceof Object[] && ((Object[]) o).length > 0 && ((Object[]) o)[0] instanceof Property) {
            return (Property) ((Object[]) o)[0];
        }
        return def;
    }

    public Property[] getArrayP(String key) {
        return getArrayP(key, new Property[0]);
    }

    /**
     * The records stored under key: an array, or a single record as an array of one; def when
     * absent or of another type.
     */
    public Property[] getArrayP(String key, Property[] def) {
        Object o = get(key);
        if (o instanceof Property[]) {
            // The stored array itself is returned, so writes to its entries change this record.
            return (Property[]) o;
        } else if (o instanceof Property) {
            return new Property[]{(Property) o};
        } else if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            Property[] p = new Property[a.length];
            for (int i = 0; i < a.length; i++) {
                // One entry that is not a record makes the whole array give def; null entries are
                // kept.
                if (a[i] != null && !(a[i] instanceof Property)) {
                    return def;
                }
                p[i] = (Property) a[i];
            }
            return p;
        }
        return def;
    }

    public Range getRange(String minKey, String maxKey, double defMin, double defMax) {
        return new Range(getD(minKey, defMin), getD(maxKey, defMax));
    }

    /**
     * The range as text "min-max" for a text field; a maximum of Double.MAX_VALUE reads "max".
     */
    public String getRange(String minKey, String maxKey, String defMin, String defMax) {
        double max = getD(maxKey, Double.NaN);
        String min = contains(minKey) ? toString(get(minKey), 9) : defMin;
        // E.g. 2 and Double.MAX_VALUE give "2-max", 2 and 10.5 give "2-10.5". The max check comes
        // first because toString would print Double.MAX_VALUE as a long run of digits.
        String maxS = Double.isNaN(max) ? getS(maxKey, defMax) : (max >= Double.MAX_VALUE ? "max" : toString(max, 9));
        return min + "-" + maxS;
    }
    // </editor-fold>

    // <editor-fold desc="compare">
    /**
     * True when every key of other holds the same value here.
     */
    public boolean equivalent(Property other) {
        // One-sided: keys present only in this record are not compared.
        return other != null && equivalent(other, other.values.keySet().toArray(new String[0]));
    }

    /**
     * True when both records hold the same value under each of the keys.
     */
    public boolean equivalent(Property other, String[] keys) {
        if (other == null) {
            return false;
        }
        for (String key : keys) {
            if (!same(get(key), other.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when both records hold the same keys with the same values, the excluded keys aside.
     */
    public boolean isIdentical(Property other, String[] exclude) {
        if (other == null) {
            return false;
        }
        Set<String> keys = keys();
        // Union of both key sets, so a key on one side only compares a value against null and
        // fails.
        keys.addAll(other.keys());
        for (String e : exclude) {
            keys.remove(e);
        }
        return equivalent(other, keys.toArray(new String[0]));
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        } else if (a instanceof Property && b instanceof Property) {
            return ((Property) a).isIdentical((Property) b, new String[0]);
        } else if (a instanceof Object[] && b instanceof Object[]) {
            Object[] x = (Object[]) a, y = (Object[]) b;
            if (x.length != y.length) {
                return false;
            }
            for (int i = 0; i < x.length; i++) {
                if (!same(x[i], y[i])) {
                    return false;
                }
            }
            return true;
        }
        // The text fallback makes Integer 2, Double 2.0 and "2" the same, and also 0.12341 and
        // 0.12344, which both print as "0.1234".
        return a.equals(b) || java.util.Objects.deepEquals(a, b) || toString(a).equals(toString(b));
    }

    /**
     * An inactive or missing criterion accepts every record.
     */
    public boolean fit(Criteria criterion) {
        return criterion == null || !criterion.isActive() || criterion.eval(this);
    }
    // </editor-fold>

    // <editor-fold desc="files">
    /**
     * Reads a settings file: XML (as written by store) or "KEY=value" lines; a missing or
     * unreadable file gives an empty record.
     */
    public static Property load(String path) {
        File file = path != null ? new File(path) : null;
        if (file == null || !file.isFile()) {
            return new Property();
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            // XML is told apart by its first non-blank character only.
            if (text.startsWith("<")) {
                Object o = XmlParser.getObject(XmlParser.read(path));
                if (o instanceof Property) {
                    return (Property) o;
                }
                MJ.showError("Property.load: no settings in " + path);
                return new Property();
            }
            // Anything else is read in java.util.Properties format (ISO 8859-1, "key=value" or
            // "key:value", '#' comments). Values stay text and the getters convert them.
            java.util.Properties ini = new java.util.Properties();
            try (InputStream in = new FileInputStream(file)) {
                ini.load(in);
            }
            Property p = new Property();
            for (String key : ini.stringPropertyNames()) {
                p.set(key, ini.getProperty(key));
            }
            return p;
        } catch (IOException e) {
            MJ.showError("Property.load: " + e);
            return new Property();
        }
    }

    /**
     * Writes the record as XML to path, creating its folder when missing; returns whether it was
     * written.
     */
    public boolean store(String path) {
        XmlParser parser = new XmlParser();
        Document document = parser.getDocument();
        if (document == null || path == null || path.isEmpty()) {
            return false;
        }
        document.appendChild(XmlParser.getElement(document, this));
        // The folder must exist before the parser can write the file.
        ResultSubPanel.mkdir(new File(path).getParentFile());
        parser.write(path);
        // Success is judged by the file being present after the write.
        return new File(path).isFile();
    }

    /**
     * Writes the record to a temporary file and returns its path ("" if it could not be
     * written), e.g. to drag settings from one window to another.
     */
    public String storeTemp() {
        try {
            File f = File.createTempFile("MicrobeJ_", ".xml");
            // Removed when the JVM exits, so the path stays readable for the rest of the session.
            f.deleteOnExit();
            return store(f.getPath()) ? f.getPath() : "";
        } catch (IOException e) {
            MJ.showError("Property.storeTemp: " + e);
            return "";
        }
    }

    /**
     * Values XmlParser cannot read back (objects that are neither simple, arrays nor Xmlable) are
     * left out.
     */
    @Override
    public Element getElement(Document document) {
        Element element = document.createElement("property");
        element.setAttribute("name", getName());
        element.setAttribute("identifier", getId());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (isWritable(v)) {
                XmlParser.appendChild(document, element, e.getKey(), v);
            }
        }
        return element;
    }

    private static boolean isWritable(Object v) {
        if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                // Null entries are allowed; one unwritable entry leaves out the whole array.
                if (o != null && !isWritable(o)) {
                    return false;
                }
            }
            return true;
        }
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character
                || v instanceof Color || v instanceof java.awt.Font || v instanceof Xmlable
                || (v != null && v.getClass().isArray() && v.getClass().getComponentType().isPrimitive());
    }

    /**
     * Reads the element written by getElement; a subclass with a Property constructor is rebuilt
     * as that subclass, any other as a plain Property.
     */
    @Override
    public Object getObject(Element element) {
        Property p = new Property(element.getAttribute("name"));
        if (element.hasAttribute("identifier")) {
            // Without the attribute, the id stays equal to the name.
            p.id = element.getAttribute("identifier");
        }
        for (Element child : XmlParser.getChildElement(element)) {
            Object v = XmlParser.getObject(child);
            if (v != null) {
                // Keys come from each child's "id" attribute; children that read as null are
                // dropped.
                p.values.put(child.getAttribute("id"), v);
            }
        }
        // The class of the receiver decides the result, so the reader must be an instance of the
        // class the element is meant to become.
        if (getClass() != Property.class) {
            try {
                return getClass().getConstructor(Property.class).newInstance(p);
            } catch (NoSuchMethodException e) {
                return p;
            } catch (ReflectiveOperationException e) {
                // Other reflection failures are reported and fall back to the plain record.
                MJ.showError("Property.getObject: " + e);
            }
        }
        return p;
    }
    // </editor-fold>

    // <editor-fold desc="static parsing">
    public static boolean isNumeric(String s) {
        return s != null && NUMBER.matcher(s.trim()).matches();
    }

    /**
     * True when the array holds at least one value and every non-null value is a number or
     * numeric text.
     */
    public static boolean isNumeric(Object[] a) {
        int n = 0;
        if (a != null) {
            for (Object o : a) {
                if (o != null) {
                    // Booleans are not numbers here, so an array holding one fails.
                    if (!(o instanceof Number) && !isNumeric(o.toString())) {
                        return false;
                    }
                    n++;
                }
            }
        }
        // An empty or all-null array is not numeric.
        return n > 0;
    }

    public static boolean isInteger(double v) {
        return !Double.isInfinite(v) && !Double.isNaN(v) && v == Math.rint(v);
    }

    /**
     * True when every non-null value reads as a whole number (NaN values aside).
     */
    public static boolean isInteger(Object[] a) {
        if (a == null) {
            return false;
        }
        for (Object o : a) {
            // Nulls and non-numeric text read as NaN and are skipped, so ["a", "b"] and an empty
            // array count as whole numbers.
            double d = o != null ? toDouble(o) : Double.NaN;
            if (!Double.isNaN(d) && !isInteger(d)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isColor(Object[] a) {
        int n = 0;
        if (a != null) {
            for (Object o : a) {
                if (o != null) {
                    if (!(o instanceof Color)) {
                        return false;
                    }
                    n++;
                }
            }
        }
        // An empty or all-null array is not a colour array.
        return n > 0;
    }

    /**
     * A plain name made of letters, digits and '_' only (e.g. "LENGTH", "INTENSITY_1").
     */
    public static boolean isAlphaNumeric(String s) {
        return s != null && ALPHA_NUMERIC.matcher(s).matches();
    }

    /**
     * True for an arithmetic expression (numbers, + - * / ^ %, brackets, functions such as
     * sqrt(4)) that is not a plain number and that the evaluator computes.
     */
    public static boolean isEquation(String s) {
        // Requires at least one digit and one operator or bracket, and must not be a plain number:
        // "2*3" and "sqrt(4)" pass; "LENGTH" and "-5" do not.
        if (s == null || isNumeric(s) || !EQUATION.matcher(s).matches() || !s.matches(".*[0-9].*")
                || !s.matches(".*[+\\-*/^%(].*")) {
            return false;
        }
        try {
            // Only the evaluator's verdict counts. Text it throws a runtime exception on, such as
            // an unknown name in "LENGTH+1", is no equation.
            new DoubleEvaluator().evaluate(s.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * True for a comparison or logical expression: it holds &lt;, &gt;, =, !, &amp; or | outside
     * quotes.
     */
    public static boolean isCriteria(String s) {
        if (s == null) {
            return false;
        }
        boolean quote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Single quotes toggle a quoted span, and an unclosed quote hides the rest: "LENGTH>2"
            // is a criterion, "'a<b'" is not.
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && "<>=!&|".indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers, booleans (1/0) and numeric text; anything else is NaN.
     */
    public static double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        } else if (o instanceof String) {
            return toDouble((String) o);
        } else if (o instanceof AbstractValue) {
            // Wrapped values are read through their content.
            return toDouble(((AbstractValue) o).get());
        }
        // Any other object is read through its text.
        return o != null ? toDouble(o.toString()) : Double.NaN;
    }

    public static double toDouble(String s) {
        // The text is trimmed before parsing, and only text NUMBER matches is parsed, so
        // parseDouble never sees invalid input.
        return isNumeric(s) ? Double.parseDouble(s.trim()) : Double.NaN;
    }

    public static double[] toDouble(Object[] a) {
        // A null array gives an empty result.
        double[] d = new double[a != null ? a.length : 0];
        for (int i = 0; i < d.length; i++) {
            d[i] = toDouble(a[i]);
        }
        return d;
    }

    public static double[][] toDouble(Object[][] a) {
        double[][] d = new double[a != null ? a.length : 0][];
        for (int i = 0; i < d.length; i++) {
            d[i] = toDouble(a[i]);
        }
        return d;
    }

    /**
     * Rounded to the nearest whole number; 0 when the text is not numeric.
     */
    public static int toInt(String s) {
        double d = toDouble(s);
        // Math.round rounds halves up: "2.5" gives 3 and "-2.5" gives -2.
        return Double.isNaN(d) ? 0 : (int) Math.round(d);
    }

    public static float toFloat(String s) {
        // NaN when the text is not numeric.
        return (float) toDouble(s);
    }

    public static boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        } else if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        } else if (o != null) {
            String s = o.toString().trim();
            // "2" is true; "0", "0.0", "false" and "yes" are false.
            return s.equalsIgnoreCase("true") || (isNumeric(s) && toDouble(s) != 0);
        }
        return false;
    }

    /**
     * "r;g;b" or "r;g;b;a", "#rrggbb", "r,g,b" or a colour name; null when the text is no colour.
     */
    public static Color toColor(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // Splits at ';' or ','. E.g. "255;0;0" gives opaque red, "255,0,0,128" half-transparent
        // red, and "300;-5;0" is clamped to 255;0;0.
        String[] parts = t.split("[;,]");
        if (parts.length >= 3 && isNumeric(parts[0]) && isNumeric(parts[1]) && isNumeric(parts[2])) {
            // A missing or non-numeric fourth part leaves the colour opaque.
            int a = parts.length > 3 && isNumeric(parts[3]) ? toInt(parts[3]) : 255;
            return new Color(clamp(toInt(parts[0])), clamp(toInt(parts[1])), clamp(toInt(parts[2])), clamp(a));
        }
        // Other text is lower-cased and passed to ImageJ's Colors.decode with null as its
        // fallback.
        return t.isEmpty() || t.equalsIgnoreCase("none") ? null : Colors.decode(t.toLowerCase(), null);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    public static Color toColor(Object o) {
        return o instanceof Color ? (Color) o : (o != null ? toColor(o.toString()) : null);
    }

    public static Color[] toColor(Object[] a) {
        Color[] c = new Color[a != null ? a.length : 0];
        for (int i = 0; i < c.length; i++) {
            c[i] = toColor(a[i]);
        }
        return c;
    }

    /**
     * A bright colour of random hue.
     */
    public static Color getRandomColor() {
        // Any hue, saturation between 0.6 and 1, full brightness.
        return Color.getHSBColor(RANDOM.nextFloat(), 0.6f + 0.4f * RANDOM.nextFloat(), 1f);
    }

    /**
     * "LENGTH" and "length" give "Length".
     */
    public static String getFirstLetterUpperCase(String s) {
        return s == null || s.isEmpty() ? "" : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    public static String toString(Object o) {
        return toString(o, 4);
    }

    /**
     * The text of each value.
     */
    public static String[] toString(Object[] a) {
        String[] s = new String[a != null ? a.length : 0];
        for (int i = 0; i < s.length; i++) {
            s[i] = toString(a[i]);
        }
        return s;
    }

    /**
     * Text of a value: whole numbers without decimals, other numbers with at most digits
     * decimals, colours as "r;g;b;a", arrays joined with ","; null is "".
     */
    public static String toString(Object o, int digits) {
        if (o == null) {
            return "";
        } else if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                // Gives "NaN", "Infinity" or "-Infinity".
                return Double.toString(d);
            } else if (isInteger(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
            // Rounds half up on the exact binary value and strips zeros: with 4 digits, 3.14159
            // gives "3.1416", 1.50 gives "1.5" and 0.00001 gives "0". A negative digits counts as
            // 0.
            return new BigDecimal(d).setScale(Math.max(0, digits), BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
        } else if (o instanceof Color) {
            return XmlParser.toString((Color) o);
        } else if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < a.length; i++) {
                // Nested arrays are flattened into the same comma list.
                b.append(i > 0 ? "," : "").append(toString(a[i], digits));
            }
            return b.toString();
        }
        return o.toString();
    }
    // </editor-fold>
}
