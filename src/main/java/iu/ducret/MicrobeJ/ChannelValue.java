/*
 * Float values per channel whose labels are IntensityValue.LABELS, copied and truncated or
 * null-padded to the value count.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.Arrays;

public class ChannelValue extends FloatMultiValue implements Serializable {

	public ChannelValue(float[] value) {
		super(value);
	}

	@Override
	public String[] getRawLabels() {
		return IntensityValue.LABELS;
	}

	@Override
	public String[] getLabels() {
		return Arrays.copyOf(getRawLabels(), getSize());
	}
}
