/*
 * Reads a chart class's public static fields by reflection: FIELDS, CHECKBOXES and OPTIONS, each
 * with a _DEFAULT twin, plus CATEGORY and ICON. The arrays are stored as fixed tables of 15
 * strings each. The result describes one chart type, for example as a combo box entry. Getters
 * index fields[label][type], where type 0 holds labels and type 1 holds defaults. Two instances
 * count as equal when their chart ids match.
 */
package iu.ducret.MicrobeJ;

import java.util.Arrays;

import javax.swing.Icon;

public class ResultChartField implements JComboBoxIconItem {

    /**
     * Indexed by LABELS row, then TYPES row, then slot 0 to 14; every slot holds a non-null
     * string.
     */
    private final String[][][] fields;
    private final Icon icon;
    private final int category;
    private final String name;
    private final String id;
    // paired arrays of identifiers and values
    private static final String[] LABELS = new String[] {"FIELDS", "CHECKBOXES", "OPTIONS"};
    private static final String[] TYPES = new String[] {"", "_DEFAULT"};
    /**
     * Each array read from a chart class is padded or cut to this length.
     */
    private static final int FIELD_COUNT = 15;

    public ResultChartField() {
        this(ResultChart.class);
    }

    public ResultChartField(String name) {
        this(ResultChart.getChartClass(name));
    }

    public ResultChartField(Class resultClass) {
        this.id = ResultChart.getChartId(resultClass);

        this.fields = new String[ResultChartField.LABELS.length][ResultChartField.TYPES.length][FIELD_COUNT];
        for (int l = 0; l < ResultChartField.LABELS.length; l++) {
            for (int t = 0; t < ResultChartField.TYPES.length; t++) {
                // The field name is built from both arrays, for example "CHECKBOXES" + "_DEFAULT".
                this.fields[l][t] = getStringArrayFields(resultClass, ResultChartField.LABELS[l] + ResultChartField.TYPES[t], FIELD_COUNT);
            }
        }

        // The chart's display name is the first FIELDS entry, such as "Bar" for the bar graph.
        this.name = this.fields[0][0][0];
        this.category = getIntField(resultClass, "CATEGORY");
        final String icon = getStringField(resultClass, "ICON");
        // An empty ICON means no icon; an empty string is also what comes back when the field is
        // missing or is not a String.
        this.icon = !icon.isEmpty() ? MJ.getIcon(icon) : null;
    }

    /**
     * Equality and hashing both use only the id, so instances built separately for the same chart
     * class behave as one key.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ResultChartField && this.id.equals(((ResultChartField) o).id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public String getName() {
        return this.name;
    }

    public String getID() {
        return this.id;
    }

    @Override
    public Icon getIcon() {
        return this.icon;
    }

    @Override
    public String getLabel() {
        return this.name;
    }

    public int getCategory() {
        return this.category;
    }

    public boolean isCategory(int category) {
        return category == this.category;
    }

    public String[] getFieldLabels() {
        return this.fields[0][0];
    }

    public String[] getDisplayLabels() {
        return this.fields[1][0];
    }

    public String[] getOptionLabels() {
        return this.fields[2][0];
    }

    public String[] getLegendLabels() {
        return this.fields[3][0];
    }

    public String[] getFieldValues() {
        return this.fields[0][1];
    }

    public String[] getDisplayValues() {
        return this.fields[1][1];
    }

    public String[] getOptionValues() {
        return this.fields[2][1];
    }

    public String getFieldLabel(int index) {
        return this.fields[0][0][index];
    }

    public String getDisplayLabel(int index) {
        return this.fields[1][0][index];
    }

    public String getOptionLabel(int index) {
        return this.fields[2][0][index];
    }

    public String getFieldValue(int index) {
        return this.fields[0][1][index];
    }

    public String getDisplayValue(int index) {
        return this.fields[1][1][index];
    }

    public String getOptionValue(int index) {
        return this.fields[2][1][index];
    }

    public String getLegendValue(int index) {
        return this.fields[3][1][index];
    }

    /**
     * Falls back to "" when the class is null, the field is absent or inaccessible, or the value
     * is not a String; the two exception cases also show an error.
     */
    private static String getStringField(Class chartClass, String field) {
        if (chartClass != null) {
            try {
                final Object value = chartClass.getField(field).get(null);
                if (value instanceof String) {
                    return (String) value;
                }
            } catch (NoSuchFieldException ex) {
                MJ.showError("ChartType.getChartFields: " + ex);
            } catch (IllegalAccessException ex) {
                MJ.showError("ChartType.getChartFields: " + ex);
            }
        }
        return "";
    }

    /**
     * Falls back to 0 under the same conditions as getStringField.
     */
    private static int getIntField(Class chartClass, String field) {
        if (chartClass != null) {
            try {
                return chartClass.getField(field).getInt(null);
            } catch (NoSuchFieldException ex) {
                MJ.showError("ChartType.getChartFields: " + ex);
            } catch (IllegalAccessException ex) {
                MJ.showError("ChartType.getChartFields: " + ex);
            }
        }
        return 0;
    }

    /**
     * A String[] is taken as it is, a boolean[] is turned into "1" and "0", and any other type
     * leaves the array empty. For example, {false, true, false, false} becomes "0", "1", "0", "0",
     * and the rest of the 15 slots are padded with "".
     */
    private static String[] getStringArrayFields(Class chartClass, String field, int nbField) {
        String[] array = new String[0];
        if (chartClass != null) {
            try {
                final Object value = chartClass.getField(field).get(null);
                if (value instanceof String[]) {
                    array = (String[]) value;
                } else if (value instanceof boolean[]) {
                    final boolean[] boolArray = (boolean[]) value;
                    array = new String[boolArray.length];
                    for (int i = 0; i < boolArray.length; i++) {
                        array[i] = boolArray[i] ? "1" : "0";
                    }
                }
            } catch (NoSuchFieldException ex) {
                MJ.showError("ChartType.getChartFields: " + ex);
            } catch (IllegalAccessException ex) {
                MJ.showError("ChartType.getChartFields: " + ex);
            }
        }
        // copyOf makes a new array, so replacing nulls below never writes into the chart class's
        // own static array.
        array = Arrays.copyOf(array, nbField);
        for (int i = 0; i < array.length; i++) {
            array[i] = array[i] != null ? array[i] : "";
        }
        return array;
    }
}
