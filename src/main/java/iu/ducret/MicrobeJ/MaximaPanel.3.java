package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusListener;
import java.util.Arrays;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Settings panel for one maxima detection. Control enable states follow from isOn(), whether the
 * selected image entry is active, the particle type, and the Options checkbox. refreshControls()
 * recomputes all of them in one pass.
 */
public class MaximaPanel extends ParticlePanel implements ThreadListener, ColorSelectorListener, FocusListener {

   private final ColorSelector pointColor;
   private final ColorSelector boundaryColor;
   private ParameterPanel[] listPanels;
   private final MaximaPanelColor pColor;
   /**
    * The length of this list marks the boundary in the image combo. Entries below it are the fixed
    * Binary and channel slots. Entries at or above it are added by setListPanel or
    * setChannelIndex.
    */
   public final static String[] CHANNEL_NAME = new String[]{"Binary", "Channel 1", "Channel 2", "Channel 3", "Channel 4"};
   public final static String[] CHANNEL = new String[]{"Binary", "Channel 1", "Channel 2", "Channel 3", "Channel 4"};
   public final static String[] BACKGROUND = new String[]{"Dark", "Bright"};
   /**
    * Background of the image combo while the selected entry is not an active image.
    */
   public final static Color CHANNEL_INACTIVE = new Color(255, 204, 204);
   private final JCheckBox[] options;
   private final MultiTypePanel pType;
   private final MultiProfilePanel pProfile;
   private final TimeParticlePanel pTracking;
   private final AssociationPanel pAssociation;
   private final BacteriaContourPanel pShape;
   private javax.swing.JPanel jPanelMaxima;
   private javax.swing.JPanel jPanelBacteria;
   private javax.swing.JCheckBox cbContactDetection1;
   private javax.swing.JCheckBox cbDistance;
   private javax.swing.JCheckBox cbDistanceCentroid;
   private javax.swing.JCheckBox cbExcludePartOnEdge1;
   private javax.swing.JCheckBox cbOverlapping;
   private javax.swing.JCheckBox cbSegmentation1;
   private javax.swing.JCheckBox cbShape;
   private javax.swing.JCheckBox cbSignalDetection1;
   private javax.swing.JCheckBox cbType;
   
   private javax.swing.JButton bSubParticleColor;
   private javax.swing.JButton bSubParticleTracking;
   private javax.swing.JButton bTestPartFilter1;
   private javax.swing.JToggleButton bContour;
   private javax.swing.JCheckBox cbBinary;
   private javax.swing.JCheckBox cbChannelAssociation;
   private javax.swing.JCheckBox cbDistanceBoundary;
   private javax.swing.JCheckBox cbFilamentCorrection;
   private javax.swing.JCheckBox cbGaussianFit1;
   private javax.swing.JCheckBox cbFilter;
   private javax.swing.JCheckBox cbOptions;
   private javax.swing.JCheckBox cbDistanceSubParticle;
   private javax.swing.JCheckBox cbSignalCorrelation;
   private javax.swing.JCheckBox cbSignalPixel1;
   private javax.swing.JCheckBox cbSignalRatio;
   private javax.swing.JCheckBox cbProfile;
   private javax.swing.JCheckBox cbSubParticleExcludeBoundary1;
   private javax.swing.JComboBox cbSubParticleType1;
   private javax.swing.JComboBox cbListImage;
   private javax.swing.JComboBox cbTypeBoundary;
   private javax.swing.JComboBox cbFilterMethod;
   private javax.swing.JComboBox cbGaussianFitMethod;
   private javax.swing.JComboBox FilterBacteriaFitMode;
   private javax.swing.JComboBox FilterBacteriaMode;
   
   private javax.swing.JLabel jLabel133;
   private javax.swing.JPanel jPanel4;
   private javax.swing.JPanel jPanelBinary;
   private javax.swing.JPanel jPanelColocalization;
   private javax.swing.JPanel jPanelContact;
   private javax.swing.JPanel jPanelDistance;
   private javax.swing.JPanel jPanelFilamentCorrection;
   private javax.swing.JPanel jPanelFilter;
   private javax.swing.JPanel jPanelGaussian;
   
   private javax.swing.JPanel jPanelOverlapping;
   private javax.swing.JPanel jPanelSegmentation;
   private javax.swing.JPanel jPanelSignal;
   private javax.swing.JSlider jSlider1;
   private javax.swing.JSlider jSlider2;
   private javax.swing.JLabel switchPanelColocalisation;
   private javax.swing.JLabel switchPanelContact;
   private javax.swing.JLabel switchPanelDistance;
   private javax.swing.JLabel switchPanelFilamentCorrection;
   private javax.swing.JLabel switchPanelFilter;
   private javax.swing.JLabel switchPanelGaussian;
   private javax.swing.JLabel switchPanelOverlapping;
   private javax.swing.JLabel switchPanelIntensity;
   private javax.swing.JLabel switchPanelProfile;
   private javax.swing.JLabel switchPanelSegmentation;
   private javax.swing.JLabel switchPanelType;
   
   private javax.swing.JComboBox cbBackground1;
   private javax.swing.JTextField FilterFilamentSmoothFactor1;
   private javax.swing.JTextField FilterFilamentThreshold;
   private javax.swing.JTextField cbSubParticleFilamentCorrectionDelta1;
   private javax.swing.JTextField tColocalisationDistance;
   private javax.swing.JTextField tExcludeDilate;
   private javax.swing.JTextField tFilterIntensity;
   private javax.swing.JTextField tFilterSize;
   private javax.swing.JTextField tFilterSubParticle1;
   private javax.swing.JTextField tFilterSubParticleArea1;
   private javax.swing.JTextField tFilterSubParticleLength1;
   private javax.swing.JTextField tFilterSubParticleShape1;
   private javax.swing.JTextField tFilterSubParticleWidth1;
   private javax.swing.JTextField tGaussianFitIteration;
   private javax.swing.JTextField tGaussianFitRadius;
   private javax.swing.JTextField tGaussianFitThreshold;
   private javax.swing.JTextField tResolutionSignal1;
   private javax.swing.JTextField tSegmentationThickness;
   private javax.swing.JTextField tSignalZscore;
   private javax.swing.JTextField tSubParticleMaxArea2;
   private javax.swing.JTextField tSubParticleNbMax1;
   private javax.swing.JTextField tSubParticleRemoveOverlappingP1;
   private javax.swing.JTextField tSubParticleThreshold1;
   private javax.swing.JTextField tSubParticleTolerance1;
   private javax.swing.JTextField tThresholdContact1;
   private javax.swing.JTextField tThresholdSignal1;

   /**
    * Builds the summary tree for one saved setting. Attributes and tracking are always listed.
    * Options and association are listed only when ACTIVE is true.
    */
   public static DefaultMutableTreeNode getSettingsTreeNode(int index, Property settings) {
      boolean isActive = settings.getB("ACTIVE", true);
      int type = settings.getI("MODE_DETECTION", 0);
      int channelIndex = settings.getI("CHANNEL_INDEX", 0);
      int background = settings.getI("BACKGROUND", 0);
      // CHANNEL_INDEX is stored one lower than the CHANNEL position, so -1 reads as "Binary" and 0
      // as "Channel 1". Only -1 to 3 index this array.
      String text = " : " + CHANNEL[channelIndex + 1] + " (" + BACKGROUND[background] + ")";
      DefaultMutableTreeNode node = new IconNode(Experiment.SUB_PARTICLE_TYPE[type] + " " + index + text, MJ.getIcon("setting"));
      settings.getS("UNIT", "p");
      String[] attrs = {"Area", "Length", "Width", "Circularity", "Intensity"};
      IconNode tAttr = new IconNode("Attributes", MJ.getIcon("attributes"));
      for (String attr : attrs) {
         // A missing maximum defaults to NaN, so an attribute with no upper bound is left out of
         // the tree.
         Range range = settings.getRange("MIN_" + attr.toUpperCase(), "MAX_" + attr.toUpperCase(), 0, Double.NaN);
         // Circularity is also left out when its maximum is 1, since that bound filters nothing
         // for this attribute.
         if (range.isNotMax() && (!"Circularity".equals(attr) || ("Circularity".equals(attr) && range.max != 1))) {
            tAttr.add(new IconNode(attr + " : " + range, MJ.getIcon("attribute")));
         }
      }
      node.add(tAttr);
      Property tracking = settings.getP("TRACKING", new Property());
      // Tracking is listed even when the setting itself is inactive.
      if (tracking.getB("ACTIVE")) {
         node.add(TimeParticlePanel.getSettingsTreeNode(tracking));
      }
      if (isActive) {
         if (settings.getB("OPTION", false)) {
            IconNode tOptions = new IconNode("Options", MJ.getIcon("setting"));
            // Exclude on Edges and Shape default to on, so they appear unless explicitly switched
            // off. Every other option defaults to off.
            if (settings.getB("EXCLUDE_ON_EDGE", true)) {
               tOptions.add(new IconNode("Exclude on Edges", MJ.getIcon("active")));
            }
            if (settings.getB("SHAPE", true)) {
               tOptions.add(new IconNode("Shape Descriptors", MJ.getIcon("active")));
            }
            if (settings.getB("SEGMENTATION", false)) {
               tOptions.add(new IconNode("Segmentation", MJ.getIcon("active")));
            }
            if (settings.getB("SIGNAL", false)) {
               tOptions.add(new IconNode("Intensity", MJ.getIcon("active")));
            }
            if (settings.getB("GAUSSIAN_FIT", false)) {
               tOptions.add(new IconNode("Gaussian Fit", MJ.getIcon("active")));
            }
            if (settings.getB("FILTER", false)) {
               tOptions.add(new IconNode("Filter", MJ.getIcon("active")));
            }
            if (settings.getB("CONTACT", false)) {
               tOptions.add(new IconNode("Contact", MJ.getIcon("active")));
            }
            if (settings.getB("PROFILE", false)) {
               tOptions.add(new IconNode("Profile", MJ.getIcon("active")));
            }
            if (settings.getB("DISTANCE", false)) {
               tOptions.add(new IconNode("Distance", MJ.getIcon("active")));
            }
            if (settings.getB("COLOCALIZATION", false)) {
               tOptions.add(new IconNode("Co-Localization", MJ.getIcon("active")));
            }
            if (settings.getB("BINARY", false)) {
               tOptions.add(new IconNode("Binary", MJ.getIcon("active")));
            }
            if (settings.getB("OVERLAPPING", false)) {
               tOptions.add(new IconNode("Overlapping", MJ.getIcon("active")));
            }
            if (settings.getB("AXIS_CORRECTION", false)) {
               tOptions.add(new IconNode("Filament Correction", MJ.getIcon("active")));
            }
            node.add(tOptions);
         }
         if (settings.getB("ASSOCIATION")) {
            node.add(AssociationPanel.getSettingsTreeNode(settings));
         }
      }
      return node;
   }


   @Override
   public void refreshControls(boolean isEnabled, boolean isActive) {
      super.refreshControls(isEnabled, isActive);
      // Type 0 leaves all boundary, threshold, attribute, segmentation and binary controls
      // disabled.
      boolean isTypeActive = getParticleType() > 0;
      // The combo includes the Binary entry at position 0, so this is -1 for Binary. That value
      // disables tolerance and threshold below.
      int channelIndex = cbListImage.getSelectedIndex() - 1;
      boolean isChannelActive = isImageActive(channelIndex);
      boolean isActiveUserDefined = isOn() && isChannelActive;

      cbListImage.setEnabled(isOn());
      cbListImage.setBackground(isChannelActive ? Color.white : CHANNEL_INACTIVE);
      if (!isChannelActive) {
         // Moves focus off the image combo when its selection is not an active image.
         cbSubParticleType1.requestFocus();
      }
      cbOptions.setEnabled(isActiveUserDefined);
      boolean isOptionActivated = isActiveUserDefined && cbOptions.isSelected();
      if (!isOptionActivated) {
         // Collapses the option panels whenever options cannot be used, so no hidden sub-panel
         // stays open.
         setOptionPanelVisible(false);
      }
      // Only one of the two parameter panels is shown at a time. The shown one sits at the origin
      // and the other is shifted aside.
      if (isBacteria() || isFilament()) {
         jPanelBacteria.setVisible(true);
         jPanelBacteria.setLocation(0, 0);
         jPanelMaxima.setVisible(false);
         jPanelMaxima.setLocation(30, 0);
      } else {
         jPanelMaxima.setVisible(true);
         jPanelMaxima.setLocation(0, 0);
         jPanelBacteria.setVisible(false);
         jPanelBacteria.setLocation(30, 0);
      }
      cbBackground1.setEnabled(isActiveUserDefined);
      cbTypeBoundary.setEnabled(isActiveUserDefined && isTypeActive);
      cbSubParticleType1.setEnabled(isActiveUserDefined);
      tSubParticleTolerance1.setEnabled(isActiveUserDefined && !cbBinary.isSelected() && channelIndex >= 0);
      jSlider1.setEnabled(isActiveUserDefined && !cbBinary.isSelected() && channelIndex >= 0);
      bTestPartFilter1.setEnabled(isActiveUserDefined && isImageShowing());
      tSubParticleThreshold1.setEnabled(isActiveUserDefined && isTypeActive && !cbBinary.isSelected() && channelIndex >= 0);
      jSlider2.setEnabled(isActiveUserDefined && isTypeActive && !cbBinary.isSelected() && channelIndex >= 0);
      tFilterSubParticleArea1.setEnabled(isActiveUserDefined && isTypeActive);
      tFilterSubParticleShape1.setEnabled(isActiveUserDefined && isTypeActive);
      tFilterIntensity.setEnabled(isActiveUserDefined && isTypeActive);
      tSignalZscore.setEnabled(isActiveUserDefined && isTypeActive);
      tFilterSubParticleLength1.setEnabled(isActiveUserDefined && isTypeActive);
      tFilterSubParticleWidth1.setEnabled(isActiveUserDefined && isTypeActive);
      tFilterSubParticle1.setEnabled(isActiveUserDefined && isTypeActive);
      tSubParticleMaxArea2.setEnabled(isActiveUserDefined && isTypeActive);
      cbSubParticleExcludeBoundary1.setEnabled(isActiveUserDefined && isFilament());
      tExcludeDilate.setEnabled(isActiveUserDefined && isFilament() && cbSubParticleExcludeBoundary1.isSelected());
      FilterBacteriaMode.setEnabled(isActiveUserDefined && (isBacteria() || isFilament()));
      // The fit mode applies only to bacteria with a contour mode past the third entry, that is,
      // index 3 or higher.
      FilterBacteriaFitMode.setEnabled(isActiveUserDefined && isBacteria() && FilterBacteriaMode.getSelectedIndex() > 2);

      // Entries at or above CHANNEL_NAME.length refer to other panels rather than images, so
      // colours stay editable for them even when isImageActive is false.
      pointColor.setEnabled(isOn() && (isChannelActive || cbListImage.getSelectedIndex() >= CHANNEL_NAME.length));
      boundaryColor.setEnabled(isOn() && isTypeActive && (isChannelActive || cbListImage.getSelectedIndex() >= CHANNEL_NAME.length));
      cbExcludePartOnEdge1.setEnabled(isOptionActivated);
      cbShape.setEnabled(isOptionActivated);
      cbSignalDetection1.setEnabled(isOptionActivated);
      switchPanelIntensity.setIcon(jPanelSignal.isVisible() ? panelClose : panelOpen);
      switchPanelIntensity.setEnabled(isOptionActivated && cbSignalDetection1.isSelected());
      cbSignalCorrelation.setEnabled(isOptionActivated && cbSignalDetection1.isSelected());
      tThresholdSignal1.setEnabled(isOptionActivated && cbSignalDetection1.isSelected());
      tResolutionSignal1.setEnabled(isOptionActivated && cbSignalDetection1.isSelected());
      cbSignalRatio.setEnabled(false);
      cbSignalPixel1.setEnabled(isOptionActivated && cbSignalDetection1.isSelected());
      cbType.setEnabled(isOptionActivated);
      switchPanelType.setEnabled(cbType.isSelected() && isOptionActivated);
      cbSegmentation1.setEnabled(isOptionActivated && isTypeActive);
      switchPanelSegmentation.setIcon(jPanelSegmentation.isVisible() ? panelClose : panelOpen);
      switchPanelSegmentation.setEnabled(isOptionActivated && cbSegmentation1.isSelected() && isTypeActive);
      tSegmentationThickness.setEnabled(isOptionActivated && cbSegmentation1.isSelected() && isTypeActive);
      cbGaussianFit1.setEnabled(isOptionActivated);
      switchPanelGaussian.setIcon(jPanelGaussian.isVisible() ? panelClose : panelOpen);
      switchPanelGaussian.setEnabled(isOptionActivated && cbGaussianFit1.isSelected());
      cbGaussianFitMethod.setEnabled(isOptionActivated && cbGaussianFit1.isSelected());
      tGaussianFitIteration.setEnabled(isOptionActivated && cbGaussianFit1.isSelected());
      tGaussianFitRadius.setEnabled(isOptionActivated && cbGaussianFit1.isSelected());
      tGaussianFitThreshold.setEnabled(isOptionActivated && cbGaussianFit1.isSelected());
      cbFilter.setEnabled(isOptionActivated);
      switchPanelFilter.setIcon(jPanelFilter.isVisible() ? panelClose : panelOpen);
      switchPanelFilter.setEnabled(isOptionActivated && cbFilter.isSelected());
      cbFilterMethod.setEnabled(isOptionActivated && cbFilter.isSelected());
      tFilterSize.setEnabled(isOptionActivated && cbFilter.isSelected());
      cbContactDetection1.setEnabled(isOptionActivated);
      switchPanelContact.setIcon(jPanelContact.isVisible() ? panelClose : panelOpen);
      switchPanelContact.setEnabled(isOptionActivated && cbContactDetection1.isSelected());
      tThresholdContact1.setEnabled(isOptionActivated && cbContactDetection1.isSelected());
      cbDistanceBoundary.setEnabled(isOptionActivated && cbContactDetection1.isSelected());
      cbProfile.setEnabled(isOptionActivated);
      switchPanelProfile.setEnabled(cbProfile.isSelected() && isOptionActivated);
      // Co-localization needs at least two detections to pair, hence the count check.
      cbChannelAssociation.setEnabled(isOptionActivated && getCount() > 1);
      switchPanelColocalisation.setIcon(jPanelColocalization.isVisible() ? panelClose : panelOpen);
      switchPanelColocalisation.setEnabled(isOptionActivated && cbChannelAssociation.isSelected() && getCount() > 1);
      tColocalisationDistance.setEnabled(isOptionActivated && cbChannelAssociation.isSelected() && getCount() > 1);
      cbBinary.setEnabled(isOptionActivated && isTypeActive);
      jPanelBinary.setVisible(false);
      cbOverlapping.setEnabled(isOptionActivated && isTypeActive);
      switchPanelOverlapping.setIcon(jPanelOverlapping.isVisible() ? panelClose : panelOpen);
      switchPanelOverlapping.setEnabled(isOptionActivated && cbOverlapping.isSelected());
      tSubParticleRemoveOverlappingP1.setEnabled(isOptionActivated && cbOverlapping.isSelected());
      cbFilamentCorrection.setEnabled(isOptionActivated && isFilament());
      switchPanelFilamentCorrection.setIcon(jPanelFilamentCorrection.isVisible() ? panelClose : panelOpen);
      switchPanelFilamentCorrection.setEnabled(isOptionActivated && isFilament() && cbFilamentCorrection.isSelected());
      cbSubParticleFilamentCorrectionDelta1.setEnabled(isOptionActivated && isFilament() && cbFilamentCorrection.isSelected());
      FilterFilamentThreshold.setEnabled(isOptionActivated && isFilament() && cbFilamentCorrection.isSelected());
      FilterFilamentSmoothFactor1.setEnabled(isOptionActivated && isFilament() && cbFilamentCorrection.isSelected());
      cbDistance.setEnabled(isOptionActivated);
      switchPanelDistance.setIcon(jPanelDistance.isVisible() ? panelClose : panelOpen);
      switchPanelDistance.setEnabled(isOptionActivated && cbDistance.isSelected());
      cbDistanceCentroid.setEnabled(isOptionActivated && cbDistance.isSelected());
      cbDistanceSubParticle.setEnabled(isOptionActivated && cbDistance.isSelected());
      tSubParticleNbMax1.setEnabled(isActiveUserDefined);
      cbFilterMethod.setEnabled(isActiveUserDefined);
      tFilterSize.setEnabled(isActiveUserDefined);
      bSubParticleColor.setEnabled(isActiveUserDefined);
      bSubParticleTracking.setEnabled(isActiveUserDefined && isTrackingActive());
      if (pAssociation != null) {
         // Association follows the same channel rule as the colours, plus its own active flag.
         pAssociation.refreshControls(isAssociationActive() && isOn() && (isChannelActive || cbListImage.getSelectedIndex() >= CHANNEL_NAME.length));
      }
      pType.refreshControls(isActiveUserDefined);
      pProfile.refreshControls(isActiveUserDefined);
      pTracking.refreshControls(isActiveUserDefined, isAssociationActive());
      pColor.refreshControls(isActiveUserDefined);
      bSubParticleTracking.setIcon(MJ.getIcon(pTracking.isEnabled() ? "tracking_active" : "tracking_inactive"));
      // Selected option boxes are drawn black and the rest light gray. Empty slots in the array
      // are skipped.
      for (JCheckBox o : options) {
         if (o != null) {
            o.setFont(new Font("Tahoma", Font.BOLD, 11));
            o.setForeground(o.isSelected() ? Color.BLACK : Color.LIGHT_GRAY);
         }
      }
      // Contour editing needs a contour mode other than the first entry.
      bContour.setEnabled(isActiveUserDefined && (isBacteria() || isFilament()) && FilterBacteriaMode.getSelectedIndex() > 0);
      pShape.refreshControls(isActiveUserDefined && (isBacteria() || isFilament()), isBacteria(), FilterBacteriaMode.getSelectedIndex(), FilterBacteriaFitMode.getSelectedIndex());
      jLabel133.setIcon(jPanel4.isVisible() ? panelClose : panelOpen);
      jLabel133.setForeground(jPanel4.isVisible() ? Color.BLACK : Color.darkGray);
   }

   /**
    * Selects an entry by position. If the combo is too short, the list is rebuilt from the fixed
    * names with numbered placeholders. For example, index 6 with 5 fixed names gives 7 entries,
    * the last two "Maxima 1" and "Maxima 2". Any names set by setListPanel are replaced in that
    * case.
    */
   private void setChannelIndex(int index) {
      if (index >= cbListImage.getItemCount()) {
         String[] array = Arrays.copyOf(CHANNEL_NAME, index + 1);
         // placeholder names for the entries beyond the fixed channels, up to the requested index
         for (int i = 0; i <= index - CHANNEL_NAME.length; i++) {
            array[i + CHANNEL_NAME.length] = "Maxima " + (i + 1);
         }
         cbListImage.setModel(new DefaultComboBoxModel<>(array));
      }
      cbListImage.setSelectedIndex(index);
   }

   @Override
   public void setListPanel(ParameterPanel[] listPanels) {
      if (listPanels != null) {
         // Keeps a copy of the array, so later changes to the caller's array do not change this
         // list. The panels themselves are shared.
         this.listPanels = Arrays.copyOf(listPanels, listPanels.length);
         // The first panel is not offered as a source, so n panels add n-1 entries. For example, 3
         // panels give 5 + 2 = 7 entries, named after panels 1 and 2.
         String[] array = Arrays.copyOf(CHANNEL_NAME, CHANNEL_NAME.length + listPanels.length - 1);
         for (int i = 0; i < listPanels.length - 1; i++) {
            array[i + CHANNEL_NAME.length] = listPanels[i + 1].getName();
         }
         // setModel resets the selection, so the previous position is reapplied. That position
         // must still exist in the new list, or setSelectedIndex throws IllegalArgumentException.
         int index = cbListImage.getSelectedIndex();
         cbListImage.setModel(new DefaultComboBoxModel<>(array));
         cbListImage.setSelectedIndex(index);
         if (pAssociation != null) {
            pAssociation.setListParent(listPanels);
         }
      } else {
         this.listPanels = null;
      }
   }

   /**
    * Restores the default detection threshold, object count and attribute ranges. It does nothing
    * while the panel is disabled.
    */
   public void resetAttributes() {
      if (this.isEnabled()) {
         tSubParticleThreshold1.setText("5");
         tFilterSubParticleArea1.setText("0-max");
         tFilterSubParticleShape1.setText("0-max");
         tFilterIntensity.setText("0-max");
         tSignalZscore.setText("0-max");
         tFilterSubParticleLength1.setText("0-max");
         tSubParticleNbMax1.setText("10000");
         tFilterSubParticleWidth1.setText("0-max");
         tFilterSubParticle1.setText("");
         tSubParticleMaxArea2.setText("max");
      }
   }

   /**
    * The chosen colour is not used directly. Both selectors are re-read and pushed to the
    * dependent panels, so they stay consistent.
    */
   @Override
   public void selectColor(Color color) {
      updateColor(pointColor.getColor(), boundaryColor.getColor());
   }

   /**
    * A single colour goes to the boundary while the boundary is visible. When the boundary alpha
    * is 0, it goes to the point instead.
    */
   @Override
   public void updateColor(Color color) {
      Color boundary = boundaryColor.getColor();
      if (boundary.getAlpha() == 0) {
         updateColor(color, boundary);
      } else {
         updateColor(pointColor.getColor(), color);
      }
   }

   /**
    * Keeps both selectors, the colour panel and the type panel in step. The type panel shows the
    * boundary colour unless that is fully transparent, in which case it shows the point colour.
    */
   public void updateColor(Color pointColor, Color boundaryColor) {
      this.pointColor.setColor(pointColor);
      this.boundaryColor.setColor(boundaryColor);
      pColor.setMainColor(pointColor, boundaryColor);
      pType.setMainColor(boundaryColor.getAlpha() == 0 ? pointColor : boundaryColor);
   }

   @Override
   public void updateColors(Color[] colors) {
   }

   @Override
   public ParameterTester getTester(ImPlus ip, Property property, boolean imgWindowActive, boolean imgTableActive, Overlay overlay) {
      return Experiment.getMaximaTester(ip, property, imgWindowActive, imgTableActive, overlay);
   }
}
