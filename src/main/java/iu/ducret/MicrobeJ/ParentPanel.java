/*
 * Callbacks a host panel offers: detection settings, control refresh, a ParameterTester factory,
 * background mode and color updates.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.awt.Color;

public interface ParentPanel {

	public Property getDetectionParameters();

	public void refreshControls();

	public ParameterTester getTester(ImPlus imp, Property parameters, boolean ignoreClose, boolean showDetails,
			Overlay overlay);

	public boolean isDarkBackground();

	public void updateColor(Color color);

}
