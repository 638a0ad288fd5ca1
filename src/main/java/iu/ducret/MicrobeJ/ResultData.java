/*
 * Loads chosen columns of values from a ResultModel into a column-major table. It can drop rows
 * whose filter column is false, and it splits the rows by the series column so callers can fetch
 * one column for a given series and group. The constructors put the requested headings first and
 * add four bookkeeping columns (item, filter, series, group) whose indexes are fixed at
 * construction. setModel fills rawData, the per-series map and the distinct series and group
 * values, and getO, getP and getD then read from those. The static helpers filter, split, sort,
 * transpose and compare the arrays.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResultData {

    private String idParent;
    /**
     * Indexed by column, then row, so rawData[c][r] is the value of heading c in row r; all
     * columns share one row count.
     */
    private Object[][] rawData;
    /**
     * Distinct values of the series and group columns, used to pick rows in getO and as labels.
     */
    private Object[] series, groups;
    /**
     * Maps the text of each series value (null stored as "null") to the sub-table of rows having
     * that value. In multi-heading mode it maps each heading name to the block loaded for it.
     */
    private Map<String, Object[][]> data;
    /**
     * The bookkeeping columns sit right after the rawCount requested columns, in the order item,
     * filter, series, group.
     */
    private final int iSerie, iGroup, iID, iFilter;
    private boolean filterActive;
    private final String[] headings;
    private final int rawCount;
    /**
     * Set only by the three-axis constructor, when the x or y heading holds several names
     * separated by ';'.
     */
    private final boolean multiX, multiY;

    public static final String ALL = "all";
    public static final int X_VALUE = 0, Y_VALUE = 1, Z_VALUE = 2;

    public ResultData(ResultModel model, String heading, String serie, String group) {
        this(model, new String[]{heading}, serie, group);
    }

    public ResultData(ResultModel model, String[] headings, String serie, String group) {
        this(model, headings, serie, group, null, null, null);
    }

    public ResultData(ResultModel model, String[] headings, String serie, String group, String filter) {
        this(model, headings, serie, group, filter, null, null);
    }

    public ResultData(ResultModel model, String[] headings, String serie, String group, String filter, String id, Property idCol) {
        rawCount = headings.length;
        // Arrays.copyOf pads with four null slots, which the next lines fill. For example,
        // headings {"A","B"} give rawCount 2, iID 2, iFilter 3, iSerie 4 and iGroup 5.
        this.headings = Arrays.copyOf(headings, rawCount + 4); // [rawData series] [P] [filter] [serie] [group]
        iID = rawCount;
        iFilter = rawCount + 1;
        iSerie = rawCount + 2;
        iGroup = rawCount + 3;
        this.multiX = false;
        this.multiY = false;
        this.headings[iID] = "@item";
        // Without a filter, the heading is empty and filterActive stays false, so the column is
        // requested but never applied.
        this.headings[iFilter] = filter != null ? filter : "";
        this.headings[iSerie] = serie;
        this.headings[iGroup] = group;
        this.filterActive = (filter != null && !filter.isEmpty());
        setModel(model, id);
    }
    
    public ResultData(ResultModel model, String x, String y, String z, String serie, String group, String filter) {
        this(model, x, y, z, serie, group, filter, null, null);
    }

    public ResultData(ResultModel model, String x, String y, String z, String serie, String group, String filter, String id, Property idCol) {
        this.rawCount = 3;
        this.headings = new String[rawCount + 4]; // [x y z] [P] [filter] [serie] [group]
        iID = rawCount;
        iFilter = rawCount + 1;
        iSerie = rawCount + 2;
        iGroup = rawCount + 3;
        this.multiX = x.contains(";");
        this.multiY = y.contains(";");
        this.headings[X_VALUE] = x;
        this.headings[Y_VALUE] = y;
        this.headings[Z_VALUE] = z;
        this.headings[iID] = "@item";
        this.headings[iFilter] = filter != null ? filter : "";
        // When x or y holds several names, each name becomes a series, so the series heading is
        // cleared.
        this.headings[iSerie] = (multiX || multiY) ? "" : serie;
        this.headings[iGroup] = group;
        this.filterActive = (filter != null && !filter.isEmpty());
        setModel(model, id);
    }

    public final void setResult(Result result, String id) {
        setModel(result.getModel(), id);
    }

    private void setModel(ResultModel model, String id) {
        this.idParent = id;
        if (model != null) {
            if (!multiX && !multiY) {
                // The model is asked for every heading, bookkeeping columns included, restricted
                // to the parent id.
                Object[][] array = model.getValues(headings, idParent);
                // Filtering happens before splitting, so the series and group lists only reflect
                // rows that pass the filter.
                rawData = filterActive ? getActiveData(array, iFilter) : array;
                data = splitObjectArray(rawData, iSerie);
                series = getUniqueObject(rawData[iSerie]);
                groups = getUniqueObject(rawData[iGroup]);
            } else {
                // split the multi-valued heading and load one data block per entry
                String[] ySerie = headings[multiX ? X_VALUE : Y_VALUE].split(";");
                // rawData starts with null columns; concatenate treats a null first array as
                // empty, so the first block is copied in whole.
                data = new HashMap<String, Object[][]>();
                rawData = new Object[headings.length][];
                final int i = multiX ? X_VALUE : Y_VALUE;
                for (final String y : ySerie) {
                    // Empty names are skipped, so "a;;b" yields two blocks.
                    if (!y.isEmpty()) {
                        final String[] h = Arrays.copyOf(headings, headings.length);
                        h[i] = y;
                        // Each per-name request blanks the series heading, because the name itself
                        // stands for the series.
                        h[iSerie] = "";
                        final Object[][] values = model.getValues(h, idParent);
                        final Object[][] array = filterActive ? getActiveData(values, iFilter) : values;
                        data.put(y, array);
                        for (int j = 0; j < headings.length; j++) {
                            rawData[j] = concatenate(rawData[j], array[j]);
                        }
                    }
                }
                // Series here are the keys of a HashMap, so their order is unspecified, unlike the
                // sorted list of the single-heading path.
                series = data.keySet().toArray(new String[0]);
                groups = getUniqueObject(rawData[iGroup]);
            }
        } else {
            // With no model, every column is empty, and series and groups are empty too.
            rawData = new Object[headings.length][0];
            data = splitObjectArray(rawData, iSerie);
            series = new Object[0];
            groups = new Object[0];
        }
    }

    /**
     * Prints one line per row: the row index, then each column's value, tab-separated. The row
     * count is taken from the first column.
     */
    public void log(Object[][] array) {
        int e = array.length > 0 ? array[0].length : 0;
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < e; r++) {
            sb.setLength(0);
            sb.append(Integer.toString(r));
            for (int c = 0; c < array.length; c++) {
                sb.append("\t ").append(array[c][r]);
            }
            IJ.log(sb.toString());
        }
    }

    public String getSeriesHeading() {
        return headings[iSerie];
    }

    /**
     * With at most one series, the series heading itself is returned. A Boolean series value gives
     * the heading or "not " plus the heading; any other value gives its own text. A result of
     * "null" is turned into an empty string.
     */
    public String getSeriesHeading(Object name) {
        String s;
        if (series.length <= 1) {
            s = headings[iSerie];
        } else if (name instanceof Boolean) {
            s = ((Boolean) name) ? headings[iSerie] : "not " + headings[iSerie];
        } else {
            s = name.toString();
        }
        return "null".equals(s) ? "" : s;
    }

    public String getLabelHeading(Object name) {
        // Property.toString formats a non-null label; null and the text "null" both give an empty
        // string.
        String s = name != null ? Property.toString(name) : "";
        return "null".equals(s) ? "" : s;
    }

    public int seriesCount() {
        return series().length;
    }

    public Object[] series() {
        return series(null);
    }

    public Object[] series(String[] subSeries) {
        // A non-null subset replaces the stored series list. The same rule applies to groups
        // below.
        return subSeries != null ? subSeries : series;
    }

    public String[] getSeriesLabels() {
        return Property.toString(series);
    }

    public int groupsCount() {
        return groups().length;
    }

    public Object[] groups() {
        return groups(null);
    }

    public Object[] groups(String[] subGroup) {
        return subGroup != null ? subGroup : groups;
    }

    public String getGroupsHeading() {
        return headings[iGroup];
    }

    public String[] getGroupsLabels() {
        return Property.toString(groups);
    }

    public Object[] getO(int col) {
        return getO(col, ALL, ALL);
    }

    public Object[] getO(int col, Object serie) {
        return getO(col, serie, ALL);
    }

    /**
     * An out-of-range column gives an empty array. The unfiltered path returns the stored column
     * array itself, so changes made by the caller alter the table.
     */
    public Object[] getO(int col, Object serie, Object group) {
        if (col < 0 || col >= headings.length) {
            return new Object[0];
        }
        // A null series means every row only when there is not exactly one series. With exactly
        // one series, the next branch uses rawData, and the series argument is ignored.
        if ((series.length != 1 && serie == null) || (all(serie) && all(group))) {
            return rawData[col];
        } else {
            // The series is looked up by its text, so a name not in the map gives columns with
            // zero rows.
            final Object[][] array = (series.length != 1 && !all(serie)) ? data.containsKey(toString(serie)) ? data.get(toString(serie)) : new Object[headings.length][0] : rawData;
            // Group filtering applies only when there is more than one group. The group must equal
            // the stored value via equals, so Integer 3 does not match "3".
            return (groups.length > 1 && !all(group)) ? getSubData(group, array[iGroup], array[col]) : array[col];
        }
    }

    public int getCount(int col, Object serie, Object group) {
        return getO(col, serie, group).length;
    }

    public Object[] getP() {
        // The item column holds whatever the model returned for the "@item" heading.
        return getO(iID, ALL, ALL);
    }

    public Object[] getP(Object serie) {
        return getO(iID, serie, ALL);
    }

    public Object[] getP(Object serie, Object group) {
        return getO(iID, serie, group);
    }

    public int getPIndex() {
        return iID;
    }

    /**
     * Only the rawCount requested columns are returned, never the bookkeeping ones.
     */
    public Object[][] getO(Object serie) {
        Object[][] result = new Object[rawCount][0];
        for (int i = 0; i < rawCount; i++) {
            result[i] = getO(i, serie);
        }
        return result;
    }

    public Object[][] getO(Object serie, Object group) {
        Object[][] result = new Object[rawCount][0];
        for (int i = 0; i < rawCount; i++) {
            result[i] = getO(i, serie, group);
        }
        return result;
    }

    public Object[][] getSortedO(Object serie, int col) {
        // Rows are sorted by column col of the requested columns, so col must be below rawCount.
        return getSortedArrayCol(getO(serie), col);
    }

    public Object[][] getSortedO(Object serie, Object group, int col) {
        return getSortedArrayCol(getO(serie, group), col);
    }

    public double[] getD(int col) {
        return Property.toDouble(getO(col));
    }

    public double[] getD(int col, Object serieName) {
        return Property.toDouble(getO(col, serieName));
    }

    public double[] getD(int col, Object serieName, Object groupName) {
        return Property.toDouble(getO(col, serieName, groupName));
    }

    public double[][] getD(Object serieName) {
        return Property.toDouble(getO(serieName));
    }

    public static String toString(Object o) {
        return toObject(o).toString();
    }

    public static Object toObject(Object o) {
        // Null is replaced by the text "null", which is how null series values are keyed in the
        // data map.
        return o != null ? o : "null";
    }

    /**
     * Groups rows by the text of the series column. For example, series [A,B,A] give "A" with rows
     * 0 and 2 and "B" with row 1. Rows keep their original order, and the returned TreeMap orders
     * keys as strings.
     */
    public static Map<String, Object[][]> splitObjectArray(Object[][] array, int colSerie) {
        Map<String, Object[][]> map = new HashMap<String, Object[][]>();
        // An empty table or an out-of-range series column gives an empty map.
        if (array.length <= 0 || colSerie < 0 || colSerie >= array.length) {
            return new TreeMap<String, Object[][]>(map);
        }
        final int size = array[0].length;
        final int horiz = array.length;
        // Marks rows not yet assigned. Each outer pass collects every later row with the same name
        // and clears its mark, so each row lands in exactly one sub-table.
        final boolean[] a = new boolean[size];
        Arrays.fill(a, true);
        for (int i = 0; i < size; i++) {
            if (a[i]) {
                final String name = toString(array[colSerie][i]);

                // select subMatrix for name
                final Object[][] subArray = new Object[horiz][size];
                int n = 0;
                for (int j = i; j < size; j++) {
                    final String name_j = toString(array[colSerie][j]);
                    if (a[j] && name.equals(name_j)) {
                        for (int k = 0; k < horiz; k++) {
                            subArray[k][n] = array[k][j];
                        }
                        n++;
                        a[j] = false;
                    }
                }
                if (n > 0) {
                    // copy subMatrix to object array
                    for (int k = 0; k < horiz; k++) {
                        subArray[k] = Arrays.copyOf(subArray[k], n);
                    }
                    map.put(name, subArray);
                }
            }
        }
        return new TreeMap<String, Object[][]>(map);
    }

    public static Object[] getUniqueObject(Object[] array) {
        return getUniqueObject(array, null);
    }

    public static Object[] getUniqueObject(Object[] array, Object[] boolArray) {
        return getUniqueObject(array, boolArray, true, true, true);
    }

    /**
     * Nulls become the text "null". Values are compared with equals, so Integer 1 and "1" are both
     * kept. boolArray is used only when its length matches array; then rows whose flag is false
     * are skipped. With inclNull false, values whose text is "null" are dropped.
     */
    public static Object[] getUniqueObject(Object[] array, Object[] boolArray, boolean inclNull, boolean inclBools, boolean sort) {
        List<Object> list = new ArrayList<Object>();
        if (array != null) {
            final boolean filterBool = boolArray != null && boolArray.length == array.length;
            for (int i = 0; i < array.length; i++) {
                Object o = toObject(array[i]);
                if ((!filterBool || Property.toBoolean(boolArray[i])) && !list.contains(o)) {
                    if (inclNull || (!inclNull && !"null".equals(o.toString()))) {
                        list.add(o);
                    }
                }
            }
        }
        return sort ? sortArray(list.toArray(new Object[0])) : list.toArray(new Object[0]);
    }

    public static Object[] getContinuousObject(int min, int max) {
        // Inclusive range: (2, 4) gives [2, 3, 4], and max equal to min - 1 gives an empty array.
        final Integer[] o = new Integer[max - min + 1];
        for (int i = 0; i < o.length; i++) {
            o[i] = new Integer(min + i);
        }
        return (Object[]) o;
    }

    public static Object[] sortArray(Object[] array) {
        // Sorts in place with compareObject and returns the same array.
        Arrays.sort(array, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareObject(o1, o2);
            }
        });
        return array;
    }

    public static Object[][] getSortedArrayRow(Object[][] array, final int col) {
        // Sorts the rows in place by their value at col. A null or empty row compares as equal to
        // any row.
        Arrays.sort(array, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                return (o1 == null || o1.length <= 0 || o2 == null || o2.length <= 0) ? 0 : compareObject(o1[col], o2[col]);
            }
        });
        return array;
    }

    public static Object[][] getSortedArrayCol(Object[][] array, int col) {
        // Transposing a table whose first column is empty would give zero rows and lose the column
        // count, so such a table is returned as is.
        if (array.length > 0 && array[0].length == 0) {
            return array;
        }
        // The table is column-major, so it is transposed to rows, sorted by col, and transposed
        // back.
        return reverseDimension(getSortedArrayRow(reverseDimension(array), col));
    }

    public static Object[][] reverseDimension(Object[][] array) {
        if (array.length > 0) {
            // The result has array[0].length rows, so every column needs at least that length; an
            // empty outer array is returned unchanged.
            Object[][] r = new Object[array[0].length][array.length];
            for (int i = 0; i < array.length; i++) {
                for (int j = 0; j < array[i].length; j++) {
                    r[j][i] = array[i][j];
                }
            }
            return r;
        }
        return array;
    }

    /**
     * Two numeric values compare as doubles, so 9 sorts before 10. Anything else compares as text.
     * A null operand sorts before any non-null value; two nulls compare as equal.
     */
    public static int compareObject(Object o1, Object o2) {
        if (o1 != null && o2 != null) {
            if (Property.isNumeric(o1.toString()) && Property.isNumeric(o2.toString())) {
                Double i1 = new Double(Property.toDouble(o1));
                Double i2 = new Double(Property.toDouble(o2));
                return i1.compareTo(i2);
            } else {
                return o1.toString().compareTo(o2.toString());
            }
        }
        return o1 == null ? (o2 == null ? 0 : -1) : 1;
    }

    public static boolean containsAlphaNumericValues(Object[] array) {
        // Returns true at the first value whose text is not numeric; an empty array gives false.
        // Elements must be non-null.
        for (final Object o : array) {
            if (!Property.isNumeric(o.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps every row whose value in boolRow reads as true, keeping row order. For example, flags
     * [true, false, true] keep rows 0 and 2 in all columns.
     */
    public static Object[][] getActiveData(Object[][] array, int boolRow) {
        final int size = array.length > 0 ? array[0].length : 0;
        final Object[][] newArray = new Object[array.length][size];
        int n = 0;
        for (int i = 0; i < size; i++) {
            if (Property.toBoolean(array[boolRow][i])) {
                for (int j = 0; j < array.length; j++) {
                    newArray[j][n] = array[j][i];
                }
                n++;
            }
        }
        // copy array to new array
        for (int j = 0; j < array.length; j++) {
            newArray[j] = Arrays.copyOf(newArray[j], n);
        }
        return newArray;
    }

    public static Object[] getActiveData(Object[] array, boolean[] boolArray) {
        if (array != null) {
            final Object[] newArray = new Object[array.length];
            int n = 0;
            for (int i = 0; i < newArray.length; i++) {
                // A null boolArray keeps every element; otherwise it must be at least as long as
                // array.
                if (boolArray == null || boolArray[i]) {
                    newArray[n] = array[i];
                    n++;
                }
            }
            return Arrays.copyOf(newArray, n);
        }
        return new Object[0];
    }

    public static Object[] getSubData(Object id, Object[] id_array) {
        return getSubData(id, id_array, null);
    }

    public static Object[] getSubData(Object id, Object[] id_array, Object[] value_array) {
        return getSubData(id, id_array, value_array, null);
    }

    /**
     * Picks the positions where id_array equals id, with nulls on both sides matched as "null". It
     * returns value_array's entries there, or the ids themselves when value_array is null. For
     * example, id "B", ids [A,B,B] and values [1,2,3] give [2,3].
     */
    public static Object[] getSubData(Object id, Object[] id_array, Object[] value_array, boolean[] bool_array) {
        if (id_array != null) {
            final Object[] newArray = new Object[id_array.length];
            int n = 0;
            for (int i = 0; i < newArray.length; i++) {
                if (toObject(id_array[i]).equals(toObject(id)) && (bool_array == null || bool_array[i])) {
                    newArray[n] = value_array != null ? value_array[i] : id_array[i];
                    n++;
                }
            }
            return Arrays.copyOf(newArray, n);
        }
        return new Object[0];
    }

    /**
     * Returns two rows for the matching positions: the values, or the ids when value_array is
     * null, paired with object_array's entries, or nulls. A null id_array gives a 0 by 0 array.
     */
    public static Object[][] getSubDataObject(Object id, Object[] id_array, Object[] value_array, Object[] object_array) {
        if (id_array != null) {
            final Object[][] newArray = new Object[2][id_array.length];
            int n = 0;
            for (int i = 0; i < id_array.length; i++) {
                if (toObject(id_array[i]).equals(toObject(id))) {
                    newArray[0][n] = value_array != null ? value_array[i] : id_array[i];
                    newArray[1][n] = object_array != null ? object_array[i] : null;
                    n++;
                }
            }
            // copy array to new array
            newArray[0] = Arrays.copyOf(newArray[0], n);
            newArray[1] = Arrays.copyOf(newArray[1], n);
            return newArray;
        }
        return new Object[0][0];
    }

    public static int getObjectCount(Object o, Object[] array) {
        int n = 0;
        if (array != null) {
            for (final Object value : array) {
                // Unlike getSubData, null matches only a real null, not the text "null".
                if ((o != null && o.equals(value)) || (o == null && value == null)) {
                    n++;
                }
            }
        }
        return n;
    }

    public boolean all(Object o) {
        // Only the exact string "all" counts; null or other objects do not.
        return (o instanceof String && ALL.equals(o));
    }

    public static int getBin(String str, int defaultValue) {
        // Non-numeric, null or empty text gives the default, so "12" gives 12 and "" gives
        // defaultValue.
        return (str != null && !str.isEmpty() && Property.isNumeric(str)) ? Integer.parseInt(str) : defaultValue;
    }

    public static Range getRange(String txt) {
        return getRange(txt, Double.NaN, Double.NaN);
    }

    /**
     * Text that Range.isRange rejects keeps both defaults. A leading '-' is stripped and
     * re-applied to the minimum so it can be negative; the rest is split on '-'. For example,
     * "-5-10" gives min -5 and max 10; "min-3" gives defaultMin and 3; "4" gives min 4 and
     * defaultMax.
     */
    public static Range getRange(String txt, double defaultMin, double defaultMax) {
        boolean negativeFirst = false;
        Range range = new Range(defaultMin, defaultMax);
        if (Range.isRange(txt)) {
            if (txt.substring(0, 1).equals("-")) {
                txt = txt.substring(1);
                negativeFirst = true;
            }
            double min = (txt.length() > 0) ? txt.split("-")[0].equals("min") ? defaultMin : Double.parseDouble(txt.split("-")[0]) : defaultMin;
            range.min = negativeFirst ? -min : min;
            range.max = txt.contains("-") ? txt.split("-")[1].equals("max") ? defaultMax : Double.parseDouble(txt.split("-")[1]) : defaultMax;
        }
        return range;
    }

    /**
     * Used by setModel to append each block's column to rawData. When array1 is null, a copy of
     * array2 is returned, or an empty array if both are null; otherwise array2 must be non-null.
     */
    public Object[] concatenate(Object[] array1, Object[] array2) {
        if (array1 != null) {
            int l1 = array1.length;
            int l2 = array2.length;
            final Object[] array3 = new Object[l1 + l2];
            System.arraycopy(array1, 0, array3, 0, l1);
            System.arraycopy(array2, 0, array3, l1, l2);
            return array3;
        }
        return array2 != null ? Arrays.copyOf(array2, array2.length) : new Object[0];
    }
}
