package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings panel for maxima detection. It maps its controls to Property keys both ways, so any
 * key, default or index offset changed in setParameters needs the matching change in
 * getParameters.
 */
public class MaximaPanel extends ParticlePanel implements ThreadListener, ColorSelectorListener, FocusListener {

	private int tolerance;
	private final AssociationPanel pAssociation;
	private final MaximaPanelColor pColor;
	private final MultiProfilePanel pProfile;
	private final MultiTypePanel pType;
	private final TimeParticlePanel pTracking;
	private final BacteriaContourPanel pShape;
	private final JPanel[] optionsPanel;
	private final ColorSelector boundaryColor;

	/**
	 * Null slots in optionsPanel are skipped, so the array may be partly filled.
	 */
	public final void setOptionPanelVisible(final boolean visible) {
		for (final JPanel panel : this.optionsPanel) {
			if (panel != null)
				panel.setVisible(visible);
		}
	}

	@Override
	public void mouseWheelMoved(final String command, final int wheelRotation) {
		// Only the "tracking" command is handled. A rotation of zero or more enables tracking, and
		// a negative one disables it.
		if ("tracking".equals(command))
			pTracking.setEnabled(wheelRotation >= 0);
	}

	@Override
	public void focusGained(final FocusEvent e) {
	}

	@Override
	public void focusLost(final FocusEvent e) {
		// Typed tolerance text is passed to setToleranceValue when the field loses focus, with the
		// same false flag used when parameters are loaded.
		setToleranceValue(tSubParticleTolerance1.getText(), false);
	}

	@Override
	public String getLabel() {
		return (String) cbSubParticleType1.getSelectedItem();
	}

	@Override
	public void updateUnit() {
		final String unit = getUnit();
		// The unit is squared for area, for example "Area [µm²]:".
		jLabelArea.setText("Area [" + unit + "\u00b2]:");
		jLabelLength.setText("Length [" + unit + "]:");
		jLabelWidth.setText("Width [" + unit + "]:");
		jLabelContact.setText("Tol. [" + unit + "]:");
		jLabel151.setText("Tol. [" + unit + "]:");
		jLabel156.setText("Tol. [" + unit + "]:");
		jLabel159.setText("Width [" + unit + "]:");
		// pAssociation may be null, and every use of it is guarded.
		if (this.pAssociation != null)
			this.pAssociation.setUnits(unit);
	}

	@Override
	public boolean isDarkBackground() {
		// Background index 0 means a dark background.
		return cbBackground1.getSelectedIndex() == 0;
	}

	public int getParticleType() {
		return cbSubParticleType1.getSelectedIndex();
	}

	public boolean isBoundary() {
		// Index 0 is the only non-boundary mode, so bacteria (2) and filament (3) also count as
		// boundary.
		return getParticleType() >= 1;
	}

	public boolean isBacteria() {
		return getParticleType() == 2;
	}

	public boolean isFilament() {
		return getParticleType() == 3;
	}

	@Override
	public void setParameters(final Property p) {
		// A null argument is treated as an empty Property, so every key below falls back to its
		// default.
		final Property r = p != null ? p : new Property();
		super.setParameters(r);
		// the stored channel index is one below the position in the image list
		setChannelIndex(r.getI("CHANNEL_INDEX", 0) + 1);
		pColor.setParameters(r);
		// A missing key yields a one-element array whose only entry is null, not an empty array.
		pProfile.setParameters(r.getArrayP("PROFILES", new Property[1]));
		// older parameter sets are converted before the types are read
		if (r.contains("TYPE_CRITERIUM"))
			TypeParameters.convertToNewFormat(r);
		// Same one-null-element default as PROFILES.
		pType.setParameters(r.getArrayP("TYPES", new Property[1]));
		pTracking.setParameters(r.getP("TRACKING", new Property()));

		pShape.setParameters(r);
		cbOptions.setSelected(r.getB("OPTION", true));
		// A non-negative getType() overrides the stored MODE_DETECTION. Only a negative one lets
		// the saved mode through.
		cbSubParticleType1.setSelectedIndex(getType() < 0 ? r.getI("MODE_DETECTION", 0) : getType());
		cbTypeBoundary.setSelectedIndex(r.getI("MODE_AREA", 0));
		cbBackground1.setSelectedIndex(r.getI("BACKGROUND", 0));
		// The default tolerance is 1000 when the key is absent.
		setToleranceValue(r.getI("TOLERANCE", 1000), false);
		setZscoreValue(r.getS("ADJUSTED_ZSCORE", "5"), false, false);
		// A missing bound falls back to "0" for the minimum and "max" for the maximum.
		tFilterSubParticleArea1.setText(r.getRange("MIN_AREA", "MAX_AREA", "0", "max"));
		tFilterSubParticleShape1.setText(r.getRange("MIN_CIRCULARITY", "MAX_CIRCULARITY", "0", "max"));
		tFilterIntensity.setText(r.getRange("MIN_INTENSITY", "MAX_INTENSITY", "0", "max"));
		tSignalZscore.setText(r.getRange("MIN_ZSCORE", "MAX_ZSCORE", "0", "max"));
		tFilterSubParticleLength1.setText(r.getRange("MIN_LENGTH", "MAX_LENGTH", "0", "max"));
		tFilterSubParticleWidth1.setText(r.getRange("MIN_WIDTH", "MAX_WIDTH", "0", "max"));
		updateColor(r.getC("COLOR_ACCESSORY", Color.orange), r.getC("COLOR_BOUNDARY", Color.cyan));
		cbFilter.setSelected(r.getB("FILTER"));
		cbFilterMethod.setSelectedIndex(r.getI("FILTER_TYPE"));
		tFilterSize.setText(r.getS("FILTER_SIZE", "1"));
		cbExcludePartOnEdge1.setSelected(r.getB("EXCLUDE_ON_EDGE"));
		cbGaussianFit1.setSelected(r.getB("GAUSSIAN_FIT"));
		// The default of 1 maps to combo index 0.
		cbGaussianFitMethod.setSelectedIndex(r.getI("GAUSSIAN_FIT_METHOD", 1) - 1);
		tGaussianFitIteration.setText(r.getS("GAUSSIAN_FIT_ITERATION", "200"));
		tGaussianFitRadius.setText(r.getS("GAUSSIAN_FIT_RADIUS", "2"));
		tGaussianFitThreshold.setText(r.getS("GAUSSIAN_FIT_THRESHOLD", "max"));
		cbBranchingDetection.setSelected(r.getB("BRANCHING"));
		cbChannelAssociation.setSelected(r.getB("COLOCALIZATION"));
		tColocalisationDistance.setText(r.getS("COLOCALIZATION_THRESHOLD", "" + 0));
		cbOverlapping.setSelected(r.getB("OVERLAPPING"));
		tSubParticleRemoveOverlappingP1.setText(r.getS("OVERLAPPING_PROPERTY", ""));
		cbSegmentation1.setSelected(r.getB("SEGMENTATION"));
		tSegmentationThickness.setText(r.getS("SEGMENTATION_THICKNESS", "0.1"));
		cbBinary.setSelected(r.getB("BINARY"));
		cbSignalDetection1.setSelected(r.getB("SIGNAL", false));
		tThresholdSignal1.setText(r.getS("SIGNAL_ZSCORE", "2"));
		tResolutionSignal1.setText(r.getS("SIGNAL_RESOLUTION", "1"));
		cbSignalRatio.setSelected(r.getB("SIGNAL_RATIO", true));
		cbSignalCorrelation.setSelected(r.getB("SIGNAL_CORRELATION", false));
		cbSignalPixel1.setSelected(r.getB("SIGNAL_RAW", false));
		cbType.setSelected(r.getB("TYPE_DETECTION", false));
		cbSubParticleExcludeBoundary1.setSelected(r.getB("EXCLUDE_BOUNDARY"));
		tExcludeDilate.setText(r.getS("EXCLUDE_BOUNDARY_DILATE", "1"));
		// The concatenation gives a default of "10000".
		tSubParticleNbMax1.setText(r.getS("NB_LIMIT", "1000" + "0"));
		cbFilamentCorrection.setSelected(r.getB("AXIS_CORRECTION", false));
		cbSubParticleFilamentCorrectionDelta1.setText(r.getS("AXIS_CORRECTION_WIDTH", "2"));
		FilterFilamentThreshold.setText(r.getS("AXIS_CORRECTION_TOLERANCE", "0"));
		FilterFilamentSmoothFactor1.setText(r.getS("AXIS_SMOOTH", "1"));
		tSubParticleMaxArea2.setText(r.getS("MAX_BACKGROUND_AREA", "max"));
		tFilterSubParticle1.setText(r.getS("CRITERIA", ""));
		cbProfile.setSelected(r.getB("PROFILE"));
		cbContactDetection1.setSelected(r.getB("CONTACT"));
		tThresholdContact1.setText(r.getS("CONTACT_DISTMAX", "0"));
		cbDistance.setSelected(r.getB("DISTANCE"));
		cbDistanceCentroid.setSelected(r.getB("DISTANCE_CENTROID"));
		tThresholdDistance.setText(r.getS("DISTANCE_CENTROID_THRESHOLD"));
		cbDistanceSubParticle.setSelected(r.getB("DISTANCE_SUBPARTICLE"));
		cbShape.setSelected(r.getB("SHAPE"));
		refreshControls(r.getB("ACTIVE"), r.getB("ASSOCIATION", false));
		if (this.pAssociation != null)
			this.pAssociation.setParameters(r);
		FilterBacteriaMode.setSelectedIndex(r.getI("MODE", 2));
		FilterBacteriaFitMode.setSelectedIndex(r.getI("INTERPOLATION_MODE", 0));
	}

	@Override
	public Property getParameters(final Property preParameters, final int nFrames) {
		final Property p = super.getParameters(preParameters, nFrames);
		p.add(getParentParameters());
		pColor.getParameters(p);
		// The boundary colour is pushed into pType before its parameters are read, so TYPES
		// carries the current colour.
		pType.setMainColor(boundaryColor.getColor());
		p.set("TYPES", pType.getParameters());
		p.set("TRACKING", pTracking.getParameters());
		pShape.getParameters(p);
		p.set("OPTION", cbOptions.isSelected());
		p.set("MODE_DETECTION", getParticleType());
		p.set("MODE_AREA", cbTypeBoundary.getSelectedIndex());
		// The saved value is the tolerance field, not the current text of tSubParticleTolerance1.
		p.set("TOLERANCE", this.tolerance);
		p.set("ADJUSTED_ZSCORE", tSubParticleThreshold1.getText());
		// Written one below the combo position to match the +1 applied when reading it back, so a
		// selected position of 3 is stored as 2.
		p.set("CHANNEL_INDEX", cbListImage.getSelectedIndex() - 1);
		p.set("BACKGROUND", cbBackground1.getSelectedIndex());
		p.setRange("MIN_AREA", "MAX_AREA", tFilterSubParticleArea1.getText());
		p.setRange("MIN_CIRCULARITY", "MAX_CIRCULARITY", tFilterSubParticleShape1.getText());
		p.setRange("MIN_INTENSITY", "MAX_INTENSITY", tFilterIntensity.getText());
		p.setRange("MIN_ZSCORE", "MAX_ZSCORE", tSignalZscore.getText());
		p.setRange("MIN_LENGTH", "MAX_LENGTH", tFilterSubParticleLength1.getText());
		p.setRange("MIN_WIDTH", "MAX_WIDTH", tFilterSubParticleWidth1.getText());
		// The skeleton range has no control of its own and is always saved with the same text as
		// the length range.
		p.setRange("MIN_SKELETON", "MAX_SKELETON", tFilterSubParticleLength1.getText());
		p.set("EXCLUDE_BOUNDARY", cbSubParticleExcludeBoundary1.isSelected());
		p.set("EXCLUDE_BOUNDARY_DILATE", tExcludeDilate.getText());
		p.set("FILTER", cbFilter.isSelected());
		p.set("FILTER_TYPE", cbFilterMethod.getSelectedIndex());
		p.set("FILTER_SIZE", tFilterSize.getText());
		p.set("SIGNAL", cbSignalDetection1.isSelected());
		p.set("SIGNAL_ZSCORE", tThresholdSignal1.getText());
		p.set("SIGNAL_RESOLUTION", tResolutionSignal1.getText());
		p.set("SIGNAL_RATIO", cbSignalRatio.isSelected());
		p.set("SIGNAL_CORRELATION", cbSignalCorrelation.isSelected());
		p.set("SIGNAL_RAW", cbSignalPixel1.isSelected());
		p.set("EXCLUDE_ON_EDGE", cbExcludePartOnEdge1.isSelected());
		p.set("TYPE_DETECTION", cbType.isSelected());
		p.set("GAUSSIAN_FIT", cbGaussianFit1.isSelected());
		// The method is stored 1-based while the combo is 0-based, so the first entry is saved as
		// 1. Reading subtracts 1 again, and the default of 1 selects the first entry.
		p.set("GAUSSIAN_FIT_METHOD", cbGaussianFitMethod.getSelectedIndex() + 1);
		p.set("GAUSSIAN_FIT_ITERATION", tGaussianFitIteration.getText());
		p.set("GAUSSIAN_FIT_RADIUS", tGaussianFitRadius.getText());
		p.set("GAUSSIAN_FIT_THRESHOLD", tGaussianFitThreshold.getText());
		p.set("BRANCHING", cbBranchingDetection.isSelected());
		p.set("COLOCALIZATION", cbChannelAssociation.isSelected());
		p.set("COLOCALIZATION_THRESHOLD", tColocalisationDistance.getText());
		p.set("OVERLAPPING", cbOverlapping.isSelected());
		p.set("OVERLAPPING_PROPERTY", tSubParticleRemoveOverlappingP1.getText());
		p.set("SEGMENTATION", cbSegmentation1.isSelected());
		p.set("SEGMENTATION_THICKNESS", tSegmentationThickness.getText());
		p.set("BINARY", cbBinary.isSelected());
		p.set("NB_LIMIT", tSubParticleNbMax1.getText());
		p.set("AXIS_CORRECTION", cbFilamentCorrection.isSelected());
		p.set("AXIS_CORRECTION_WIDTH", cbSubParticleFilamentCorrectionDelta1.getText());
		p.set("AXIS_CORRECTION_TOLERANCE", FilterFilamentThreshold.getText());
		p.set("AXIS_SMOOTH", FilterFilamentSmoothFactor1.getText());
		p.set("MAX_BACKGROUND_AREA", tSubParticleMaxArea2.getText());
		p.set("SIGNAL", cbSignalDetection1.isSelected());
		p.set("CRITERIA", tFilterSubParticle1.getText());
		// With nFrames of 0 or less, neither PROFILE nor PROFILES is set here.
		if (nFrames >= 1) {
			p.set("PROFILE", cbProfile.isSelected());
			p.set("PROFILES", pProfile.getParameters());
		}
		p.set("CONTACT_DISTMAX", tThresholdContact1.getText());
		p.set("CONTACT_DISTANCE", cbDistanceBoundary.isSelected());
		p.set("DISTANCE", cbDistance.isSelected());
		p.set("DISTANCE_CENTROID", cbDistanceCentroid.isSelected());
		p.set("DISTANCE_CENTROID_THRESHOLD", tThresholdDistance.getText());
		p.set("DISTANCE_SUBPARTICLE", cbDistanceSubParticle.isSelected());
		p.set("SHAPE", cbShape.isSelected());
		p.set("MODE", FilterBacteriaMode.getSelectedIndex());
		p.set("INTERPOLATION_MODE", FilterBacteriaFitMode.getSelectedIndex());
		if (this.pAssociation != null)
			this.pAssociation.getParameters(p);
		return p;
	}

	private JCheckBox cbBinary;
	private JCheckBox cbBranchingDetection;
	private JCheckBox cbChannelAssociation;
	private JCheckBox cbDistance;
	private JCheckBox cbDistanceSubParticle;
	private JCheckBox cbExcludePartOnEdge1;
	private JCheckBox cbFilamentCorrection;
	private JCheckBox cbFilter;
	private JCheckBox cbGaussianFit1;
	private JCheckBox cbOptions;
	private JCheckBox cbOverlapping;
	private JCheckBox cbProfile;
	private JCheckBox cbSegmentation1;
	private JCheckBox cbShape;
	private JCheckBox cbSignalDetection1;
	private JCheckBox cbSignalPixel1;
	private JCheckBox cbType;
	private JCheckBox cbDistanceBoundary;
	private JCheckBox cbContactDetection1;
	private JCheckBox cbDistanceCentroid;
	private JComboBox cbListImage;
	private JCheckBox cbSubParticleExcludeBoundary1;

	private JTextField tExcludeDilate;
	private JTextField tGaussianFitIteration;
	private JTextField tGaussianFitRadius;
	private JTextField tGaussianFitThreshold;
	private JTextField tSegmentationThickness;
	private JTextField tSubParticleMaxArea2;
	private JTextField tSubParticleNbMax1;
	private JTextField tSubParticleThreshold1;
	private JTextField tSubParticleTolerance1;
	private JCheckBox cbSignalRatio;
	private JCheckBox cbSignalCorrelation;
	private JTextField tResolutionSignal1;
	private JTextField tThresholdSignal1;
	private JTextField tThresholdDistance;
	private JTextField tColocalisationDistance;
	private JTextField cbSubParticleFilamentCorrectionDelta1;
	private JTextField FilterFilamentSmoothFactor1;
	private JTextField FilterFilamentThreshold;
	private JComboBox cbSubParticleType1;
	private JTextField tFilterSubParticleArea1;
	private JTextField tFilterSubParticleLength1;
	private JTextField tSubParticleRemoveOverlappingP1;
	private JComboBox cbTypeBoundary;
	private JComboBox cbGaussianFitMethod;
	private JTextField tFilterSubParticle1;
	private JTextField tFilterSubParticleShape1;
	private JTextField tFilterSubParticleWidth1;
	private JTextField tThresholdContact1;
	private JComboBox cbFilterMethod;
	private JTextField tFilterSize;
	private JTextField tFilterIntensity;
	private JTextField tSignalZscore;
	private JComboBox cbBackground1;

	private JLabel jLabelArea;
	private JLabel jLabelLength;
	private JLabel jLabelWidth;
	private JLabel jLabelContact;
	private JLabel jLabel151;
	private JLabel jLabel156;
	private JLabel jLabel159;

	private JComboBox FilterBacteriaFitMode;
	private JComboBox FilterBacteriaMode;

}
