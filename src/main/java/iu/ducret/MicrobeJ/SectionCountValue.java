package iu.ducret.MicrobeJ;

/**
 * Counts of associated objects per section of a cell (pole1, pole2 / side1, side2 / half1,
 * half2); the cell and the total label (polar, lateral, longitudinal) give their sum.
 */
public class SectionCountValue extends CountMultiValue {

    private static final long serialVersionUID = 1L;
    private final String section, total;

    public SectionCountValue(String section, int[] counts, String total) {
        super(counts);
        this.section = section;
        this.total = total;
        setName(section);
    }

    private int total() {
        int sum = 0;
        for (int i = 0; i < getSize(); i++)
            sum += get(i);
        return sum;
    }

    @Override
    public Object get() {
        // The plain value is the total of all sections.
        return total();
    }

    @Override
    public Object get(String label) {
        // The total label is checked first, so it resolves to the sum.
        if (total.equals(label))
            return total();
        return super.get(label);
    }

    @Override
    public String[] getRawLabels() {
        String[] labels = new String[getSize()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = section + (i + 1);
        return labels;
    }

    @Override
    public String[] getLabels() {
        String[] raw = getRawLabels();
        String[] labels = java.util.Arrays.copyOf(raw, raw.length + 1);
        // The total comes last; getRawLabels leaves it out.
        labels[raw.length] = total;
        return labels;
    }
}
