/*
 * Holds a copied array of integer counts. The inherited integer value is the number of counts.
 * get() and the int overload return counts by zero-based index, giving 0 out of range. Label
 * lookup matches the labels "1" to "n".
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Integer value holding several counts, labelled from 1.
 */
public class CountMultiValue extends IntegerValue implements Serializable {

  private final int[] values;

  public CountMultiValue(int[] values) {
    // The parent value is the number of counts, not any one count.
    super(values.length);
    this.values = Arrays.copyOf(values, values.length);
  }

  /**
   * Returns the first count.
   */
  @Override
  public Object get() {
    return get(0);
  }

  public int get(int slice) {
    return (slice >= 0) && (slice < values.length) ? values[slice] : 0;
  }

  public int getSize() {
    return values.length;
  }

  @Override
  public Object get(String label) {
    if (label != null) {
      String[] labels = getRawLabels();
      for (int i = 0; i < labels.length; i++) {
        if (label.equals(labels[i])) {
          return get(i);
        }
      }
      // A numeric label matching no raw label is read as a 1-based index; out of range it yields
      // 0.
      if (Property.isNumeric(label)) {
        return get(Property.toInt(label) - 1);
      }
    }
    return super.get(label);
  }

  public String[] getRawLabels() {
    ArrayList<String> labels = new ArrayList<>();
    for (int i = 0; i < values.length; i++) {
      labels.add(Integer.toString(i + 1));
    }
    return labels.toArray(new String[0]);
  }

  @Override
  public String[] getLabels() {
    return getRawLabels();
  }

}
