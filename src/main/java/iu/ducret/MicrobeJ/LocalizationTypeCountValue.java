/*
 * Holds counts per localisation type, labelled with the association's localisation names.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.Arrays;

public class LocalizationTypeCountValue extends CountMultiValue implements Serializable{

	public LocalizationTypeCountValue(final int[] counts) {
		super(counts);
	}
	
	@Override
	public String[] getRawLabels() {
		return Association.LOCALISATION_NAME;
	}

	@Override
	public String[] getLabels() {
		// Labels are truncated to the count size, or padded with nulls if there are more counts
		// than names.
		return Arrays.copyOf(getRawLabels(), getSize());
	}
}
