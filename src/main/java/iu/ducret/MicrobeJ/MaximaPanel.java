/*
 * Builds the settings panel for one maxima or particle detection, loads it from a Property in
 * setParameters and writes it back in getParameters under the same keys. Any checkbox or combo
 * change re-runs refreshControls, which recomputes every enable state from the selected type, the
 * selected image entry and the Options checkbox. Tolerance and z-score each pair a text field with
 * a slider, kept in step by setToleranceValue and setZscoreValue. Test runs build a tester
 * Runnable through Experiment and run it on a NotifyingThread whose start and end events this
 * panel receives. Sub-panels for color, profile, type, tracking, shape and the optional
 * association are created once and shown in their own frames on demand.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusListener;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import java.awt.event.FocusEvent;
import java.awt.Font;
import java.util.Arrays;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.ImageIcon;

/**
 * Parameter panel for maxima
 *
 * Settings panel for maxima detection. It maps its controls to Property keys both ways, so any
 * key, default or index offset changed in setParameters needs the matching change in
 * getParameters.
 *
 * Settings panel for one maxima detection. Control enable states follow from isOn(), whether the
 * selected image entry is active, the particle type, and the Options checkbox. refreshControls()
 * recomputes all of them in one pass.
 */
public class MaximaPanel extends ParticlePanel implements ThreadListener, ColorSelectorListener, FocusListener {

    /**
     * Draws entries of the image list. The first five positions (Binary and Channels 1 to 4) are
     * shown light gray when the matching image is not active. Position minus one is the channel
     * index, so Binary is checked as -1 and Channel 1 as 0. Entries from position 5 on, which name
     * other detection panels, are always drawn normally.
     */
    class ChannelBoxRenderer extends BasicComboBoxRenderer {

        /**
         * Kept only to ask the owning panel whether an image position is active.
         */
        private final ParticlePanel parent;

        public ChannelBoxRenderer(ParticlePanel parent) {
            this.parent = parent;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component item = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // The inactive test comes before the selection test, so an inactive entry stays gray
            // on white even while it is highlighted.
            if (index <= 4 && !parent.isImageActive(index - 1)) {
                item.setBackground(Color.WHITE);
                item.setForeground(Color.LIGHT_GRAY);
            } else if (isSelected) {
                item.setBackground(list.getSelectionBackground());
                item.setForeground(list.getSelectionForeground());
            } else {
                item.setBackground(Color.WHITE);
                item.setForeground(list.getForeground());
            }
            return item;
        }
    }

    /**
     * Draws entries of the bacteria mode combo from the current particle type of the outer panel.
     * For bacteria every entry looks available, for filaments only positions 0 and 1, and for any
     * other type every entry is grayed. Only the look changes; the combo still accepts any
     * selection.
     */
    class BacteriaBoxRenderer extends BasicComboBoxRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // all modes are available for bacteria, only the first two for filaments
            boolean active = isBacteria() || (isFilament() && index < 2);
            boolean selection = active;
            Component item = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (selection) {
                if (isSelected) {
                    item.setBackground(list.getSelectionBackground());
                    item.setForeground(list.getSelectionForeground());
                } else {
                    item.setBackground(Color.WHITE);
                    item.setForeground(list.getForeground());
                }
            } else {
                item.setBackground(Color.WHITE);
                item.setForeground(Color.LIGHT_GRAY);
            }
            return item;
        }
    }
    /**
     * Last committed tolerance. Values of zero or less are shown as "off". It starts at -1, so the
     * first setToleranceValue call with any other value updates the field and the slider.
     */
    private int tolerance;
    /**
     * Last committed z-score, never below 0. It starts at 0, so a first call with 0 leaves the
     * text field as it was.
     */
    private double zscore;
    /**
     * Null when the panel is built without association; each use checks for null first.
     */
    private final AssociationPanel pAssociation;
    private final MaximaPanelColor pColor;
    private final MultiProfilePanel pProfile;
    private final MultiTypePanel pType;
    private final TimeParticlePanel pTracking;
    private final BacteriaContourPanel pShape;
    /**
     * Frames are created lazily when their button or switch is clicked, and a new one is created
     * whenever the previous one is no longer showing. close() disposes the color, output, type and
     * tracking frames.
     */
    private JFrame colorFrame, outputFrame, typeFrame, trackingFrame, shapeFrame;
    /**
     * False while setToleranceValue moves jSlider1 itself, so jSlider1StateChanged ignores those
     * change events instead of calling back into setToleranceValue.
     */
    private boolean sliderActive;
    /**
     * Same guard for jSlider2 and setZscoreValue.
     */
    private boolean sliderZscoreActive;
    /**
     * Fixed head of the image list. Position 0 is the binary image and positions 1 to 4 are
     * channels; later positions are added by setListPanel or setChannelIndex.
     */
    public static final String CHANNEL_NAME[] = {"Binary", "Channel 1", "Channel 2", "Channel 3", "Channel 4"};
    /**
     * options lists the option checkboxes in the same order as optionsPanel. options2 holds
     * further checkboxes that only receive the custom UI.
     */
    private final JCheckBox options[], options2[];
    private final JPanel optionsPanel[];
    /**
     * Every text field that gets the custom text UI in the constructor.
     */
    private final JTextField texts[];
    /**
     * Cache for getParentOverlay. The overlay is reused while the association index, image, slice,
     * frame, active-slice flag and ROI all match the values stored with it.
     */
    private Overlay overlayTemp;
    private ImPlus imTemp;
    private boolean activeSliceTemp;
    private int sliceTemp, frameTemp;
    private int indexTemp;
    private Roi roiTemp;
    /**
     * Last position selected in the image list, -1 until the first selection. The displayed
     * channel of the image changes only when this differs from the new selection.
     */
    private int channelTemp = -1;
    private final ColorSelector pointColor, boundaryColor;
    /**
     * The most recent test run. Both test methods interrupt it before starting another.
     */
    private NotifyingThread testerThread;
    /**
     * Copy of all detection panels. Entry 0 is skipped when naming list entries, and the
     * association index selects the panel whose test overlay is drawn.
     */
    private ParameterPanel listPanels[];
    /**
     * Same names as CHANNEL_NAME, used by the static getSettingsTreeNode.
     */
    public static final String[] CHANNEL = {"Binary", "Channel 1", "Channel 2", "Channel 3", "Channel 4"};
    /**
     * Index 0 is dark, which is why isDarkBackground tests for selected index 0.
     */
    public static final String BACKGROUND[] = {"Dark", "Bright"};
    /**
     * Background of the image list while the selected image is not active.
     */
    public static final Color CHANNEL_INACTIVE = new Color(255, 204, 204);
    public static final Color CHANNEL_SELECTION = new Color(215, 226, 234);
    private JComboBox FilterBacteriaFitMode;
    private JComboBox FilterBacteriaMode;
    private JTextField FilterFilamentSmoothFactor1;
    private JTextField FilterFilamentThreshold;
    private JToggleButton bContour;
    private JButton bSubParticleColor;
    private JButton bSubParticleTracking;
    private JButton bTestPartFilter1;
    private JComboBox cbBackground1;
    private JCheckBox cbBinary;
    private JCheckBox cbBranchingDetection;
    private JCheckBox cbChannelAssociation;
    private JButton cbColorSubPart1;
    private JButton cbColorSubPart2;
    private JCheckBox cbContactDetection1;
    private JCheckBox cbDistance;
    private JCheckBox cbDistanceBoundary;
    private JCheckBox cbDistanceCentroid;
    private JCheckBox cbDistanceSubParticle;
    private JCheckBox cbExcludePartOnEdge1;
    private JCheckBox cbFilamentCorrection;
    private JCheckBox cbFilter;
    private JComboBox cbFilterMethod;
    private JCheckBox cbGaussianFit1;
    private JComboBox cbGaussianFitMethod;
    private JComboBox cbListImage;
    private JCheckBox cbOptions;
    private JCheckBox cbOverlapping;
    private JCheckBox cbProfile;
    private JCheckBox cbSegmentation1;
    private JCheckBox cbShape;
    private JCheckBox cbSignalCorrelation;
    private JCheckBox cbSignalDetection1;
    private JCheckBox cbSignalPixel1;
    private JCheckBox cbSignalRatio;
    private JCheckBox cbSubParticleExcludeBoundary1;
    private JTextField cbSubParticleFilamentCorrectionDelta1;
    private JComboBox cbSubParticleType1;
    private JCheckBox cbType;
    private JComboBox cbTypeBoundary;
    private JLayeredPane fAssociation;
    private JLabel jLabel10;
    private JLabel jLabel130;
    private JLabel jLabel131;
    private JLabel jLabel132;
    private JLabel jLabel133;
    private JLabel jLabel135;
    private JLabel jLabel138;
    private JLabel jLabel139;
    private JLabel jLabel140;
    private JLabel jLabel142;
    private JLabel jLabel143;
    private JLabel jLabel144;
    private JLabel jLabel145;
    private JLabel jLabel146;
    private JLabel jLabel147;
    private JLabel jLabel148;
    private JLabel jLabel149;
    private JLabel jLabel150;
    private JLabel jLabel151;
    private JLabel jLabel154;
    private JLabel jLabel155;
    private JLabel jLabel156;
    private JLabel jLabel158;
    private JLabel jLabel159;
    private JLabel jLabel160;
    private JLabel jLabel161;
    private JLabel jLabel162;
    private JLabel jLabel163;
    private JLabel jLabel164;
    private JLabel jLabel165;
    private JLabel jLabel176;
    private JLabel jLabel178;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JLabel jLabel94;
    private JLabel jLabelArea;
    private JLabel jLabelArea1;
    private JLabel jLabelContact;
    private JLabel jLabelLength;
    private JLabel jLabelReset;
    private JLabel jLabelWidth;
    private JLayeredPane jLayeredPane2;
    private JPanel jPanel1;
    private JPanel jPanel11;
    private JPanel jPanel12;
    private JPanel jPanel13;
    private JPanel jPanel14;
    private JPanel jPanel15;
    private JPanel jPanel16;
    private JPanel jPanel17;
    private JPanel jPanel18;
    private JPanel jPanel19;
    private JPanel jPanel2;
    private JPanel jPanel20;
    private JPanel jPanel21;
    private JPanel jPanel22;
    private JPanel jPanel23;
    private JPanel jPanel3;
    private JPanel jPanel35;
    private JPanel jPanel36;
    private JPanel jPanel37;
    private JPanel jPanel38;
    private JPanel jPanel4;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JPanel jPanel9;
    private JPanel jPanelBacteria;
    private JPanel jPanelBinary;
    private JPanel jPanelColocalization;
    private JPanel jPanelContact;
    private JPanel jPanelDistance;
    private JPanel jPanelFilamentCorrection;
    private JPanel jPanelFilter;
    private JPanel jPanelGaussian;
    private JPanel jPanelMaxima;
    private JPanel jPanelOverlapping;
    private JPanel jPanelSegmentation;
    private JPanel jPanelSignal;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JSlider jSlider1;
    private JSlider jSlider2;
    private JLabel switchPanelBinary;
    private JLabel switchPanelColocalisation;
    private JLabel switchPanelContact;
    private JLabel switchPanelDistance;
    private JLabel switchPanelFilamentCorrection;
    private JLabel switchPanelFilter;
    private JLabel switchPanelGaussian;
    private JLabel switchPanelIntensity;
    private JLabel switchPanelOverlapping;
    private JLabel switchPanelProfile;
    private JLabel switchPanelSegmentation;
    private JLabel switchPanelSegmentation1;
    private JLabel switchPanelSeptum1;
    private JLabel switchPanelType;
    private JTextField tColocalisationDistance;
    private JTextField tExcludeDilate;
    private JTextField tFilterIntensity;
    private JTextField tFilterSize;
    private JTextField tFilterSubParticle1;
    private JTextField tFilterSubParticleArea1;
    private JTextField tFilterSubParticleLength1;
    private JTextField tFilterSubParticleShape1;
    private JTextField tFilterSubParticleWidth1;
    private JTextField tGaussianFitIteration;
    private JTextField tGaussianFitRadius;
    private JTextField tGaussianFitThreshold;
    private JTextField tResolutionSignal1;
    private JTextField tSegmentationThickness;
    private JTextField tSignalZscore;
    private JTextField tSubParticleMaxArea2;
    private JTextField tSubParticleNbMax1;
    private JTextField tSubParticleRemoveOverlappingP1;
    private JTextField tSubParticleThreshold1;
    private JTextField tSubParticleTolerance1;
    private JTextField tThresholdContact1;
    private JTextField tThresholdDistance;
    private JTextField tThresholdSignal1;

    /**
     * Creates new form MaximaPanel
     *
     * @param parent
     */
    public MaximaPanel(ParentPanel parent) {
        // Builds the panel with the association area.
        this(parent, true);
    }

    /**
     * initComponents must run first, because the control arrays and every later call refer to the
     * components it creates. The sub-panels receive this panel as their owner before the listeners
     * and UIs are attached.
     */
    public MaximaPanel(ParentPanel parent, boolean addAssociation) {
        super(parent, addAssociation);
        initComponents();
        // -1 is not a value setParameters loads with its defaults, so the first load always
        // reaches the text field and the slider.
        tolerance = -1;

        /* Panel list */
        options = new JCheckBox[]{cbExcludePartOnEdge1, cbShape, cbSignalDetection1, cbType, cbSegmentation1, cbGaussianFit1, cbFilter, cbContactDetection1, cbProfile, cbBinary, cbOverlapping, cbFilamentCorrection, cbDistance, cbChannelAssociation, cbBranchingDetection};
        // Parallel to options: entry i is the collapsible panel of checkbox i, or null if it has
        // none. jPanelBinary is not listed here, so setOptionPanelVisible leaves it alone;
        // refreshControls hides it on every pass.
        optionsPanel = new JPanel[]{null, null, jPanelSignal, null, jPanelSegmentation, jPanelGaussian, jPanelFilter, jPanelContact, null, null, jPanelOverlapping, jPanelFilamentCorrection, jPanelDistance, jPanelColocalization, null};
        texts = new JTextField[]{tColocalisationDistance, tFilterSubParticle1, tFilterSubParticleArea1, tFilterSubParticleLength1, tFilterSubParticleShape1, tFilterSubParticleWidth1, tGaussianFitIteration, tGaussianFitRadius, tGaussianFitThreshold, tSegmentationThickness, tSubParticleMaxArea2, tSubParticleNbMax1, tSubParticleRemoveOverlappingP1, tSubParticleThreshold1, tFilterSize, tSubParticleTolerance1, tThresholdContact1, tThresholdDistance, tThresholdSignal1, cbSubParticleFilamentCorrectionDelta1, tFilterIntensity, FilterFilamentSmoothFactor1, FilterFilamentThreshold, tSignalZscore, tResolutionSignal1, tExcludeDilate};
        options2 = new JCheckBox[]{cbOptions, cbSignalRatio, cbSignalCorrelation, cbSignalPixel1, cbDistanceBoundary, cbDistanceCentroid, cbDistanceSubParticle, cbSubParticleExcludeBoundary1};

        // Both slider guards stay off until a setter has placed the sliders for the first time.
        sliderActive = false;
        sliderZscoreActive = false;

        /* Color Panel */
        pColor = new MaximaPanelColor(this);

        /* Profile Panel */
        pProfile = new MultiProfilePanel(this);

        /* Type Panel */
        pType = new MultiTypePanel(this);

        /* Tracking Panel */
        pTracking = new TimeParticlePanel(this);

        /* Shape Panel */
        pShape = new BacteriaContourPanel(this);
        // Gives the type panel the list of particle properties for automatic completion.
        pType.setAutoTextField(Particle.getListProperty());

        /* Icons */
        bSubParticleColor.setIcon(MJ.getIcon("color_mini"));
        bSubParticleTracking.setIcon(MJ.getIcon("tracking_mini"));
        switchPanelType.setIcon(MJ.getIcon("expandFrame"));
        switchPanelProfile.setIcon(MJ.getIcon("expandFrame"));

        /* Reset Maxima values */
        jLabelReset.setIcon(MJ.getIcon("reset_gray"));

        /* Options icon */
        jLabel165.setIcon(MJ.getIcon("option2"));

        /* Detection type */
        cbSubParticleType1.setModel(new DefaultComboBoxModel(Experiment.SUB_PARTICLE_TYPE));

        /* Bacteria mode */
        FilterBacteriaMode.setModel(new DefaultComboBoxModel(Bacteria.MODE_NAME));
        FilterBacteriaFitMode.setModel(new DefaultComboBoxModel(Bacteria.INTERPOLATION_NAME));

        /* Detection type boundary */
        cbTypeBoundary.setModel(new DefaultComboBoxModel(Maxima.AREA_MODE_NAME));

        /* Filter type */
        cbFilterMethod.setModel(new DefaultComboBoxModel(ListOfParticle.FILTER_NAME));

        // The ColorSelectors wrap the two color buttons. This panel listens to both, so a color
        // picked by the user reaches selectColor.
        pointColor = new ColorSelector(cbColorSubPart1);
        boundaryColor = new ColorSelector(cbColorSubPart2);
        pointColor.addColorSelectorListener(this);
        boundaryColor.addColorSelectorListener(this);

        // Resets the image list to the five fixed names. setListPanel and setChannelIndex can
        // append to it later.
        cbListImage.setModel(new DefaultComboBoxModel(CHANNEL_NAME));

        // A JLayeredPane does not lay out its children, so the association panel is sized to the
        // pane on every resize and again in open().
        if (addAssociation) {
            pAssociation = new AssociationPanel();
            fAssociation.add(pAssociation, JLayeredPane.DEFAULT_LAYER);
            fAssociation.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    pAssociation.setSize(fAssociation.getSize());
                }
            });
        } else {
            pAssociation = null;
        }

        /* Add text components listener */
        tSubParticleTolerance1.getDocument().addDocumentListener(new JTextFieldListener(tSubParticleTolerance1, "[-]{0,1}[0-9]+[.]{0,1}[0-9]*"));
        tSubParticleThreshold1.getDocument().addDocumentListener(new JTextFieldListener(tSubParticleThreshold1, "[-]{0,1}[0-9]+[.]{0,1}[0-9]*"));
        // Range pattern "min-max". For "0-max": "0" matches the first [a-z0-9]+, the single "-" is
        // the separator and "max" matches the second part. "-1-5" also matches, with a leading
        // minus on the lower bound.
        tFilterSubParticleArea1.getDocument().addDocumentListener(new JTextFieldListener(tFilterSubParticleArea1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        tFilterSubParticleLength1.getDocument().addDocumentListener(new JTextFieldListener(tFilterSubParticleLength1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        tFilterSubParticleShape1.getDocument().addDocumentListener(new JTextFieldListener(tFilterSubParticleShape1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        tFilterSubParticleWidth1.getDocument().addDocumentListener(new JTextFieldListener(tFilterSubParticleWidth1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        // Criteria text accepts letters, digits, underscore, semicolon, period and minus.
        tFilterSubParticle1.getDocument().addDocumentListener(new JTextFieldListener(tFilterSubParticle1, "[A-Za-z0-9_;.-]+"));
        tFilterIntensity.getDocument().addDocumentListener(new JTextFieldListener(tFilterIntensity, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        tGaussianFitIteration.getDocument().addDocumentListener(new JTextFieldListener(tGaussianFitIteration, "[-]{0,1}[0-9]+[.]{0,1}[0-9]*"));
        tGaussianFitThreshold.getDocument().addDocumentListener(new JTextFieldListener(tGaussianFitThreshold, "[A-Za-z0-9_;.-]+"));
        tGaussianFitRadius.getDocument().addDocumentListener(new JTextFieldListener(tGaussianFitRadius, "[-]{0,1}[0-9]+[.]{0,1}[0-9]*"));

        /* Tests on the active position or on all positions */
        EditTool tools[] = new EditTool[]
        {
            new EditTool(MJ.getIcon("run_1"), "Tests the current Maxima settings on the active position", ""),
            new EditTool(MJ.getIcon("run_2"), "Tests the current Maxima settings on all positions of the selected Image", "")
        };
        // Wheel position 0 tests on the active position only and position 1 on every position of
        // the selected image. Both runs keep any test already drawn (overwriteTest false).
        bTestPartFilter1.addMouseWheelListener(new JButtonWheelListener(bTestPartFilter1, tools) {
            @Override
            public void action(int index) {
                switch (index) {
                    case 0:
                        testParameters(true, false);
                        break;
                    case 1:
                        testParameters(false, false);
                        break;
                }
            }
        });

        /* Window initialization */
        setOptionPanelVisible(false);

        // This name is the command that mouseWheelMoved checks.
        bSubParticleTracking.setName("tracking");
        bSubParticleTracking.addMouseWheelListener(this);

        cbSubParticleType1.setUI(new MicrobeJComboBoxUI());
        cbListImage.setUI(new MicrobeJComboBoxUI());
        cbBackground1.setUI(new MicrobeJComboBoxUI());
        cbTypeBoundary.setUI(new MicrobeJComboBoxUI());
        cbGaussianFitMethod.setUI(new MicrobeJComboBoxUI());
        cbFilterMethod.setUI(new MicrobeJComboBoxUI());
        cbColorSubPart1.setUI(new MicrobeJButtonUI());
        cbColorSubPart2.setUI(new MicrobeJButtonUI());
        bSubParticleColor.setUI(new MicrobeJButtonUI());
        bSubParticleTracking.setUI(new MicrobeJButtonUI());
        bTestPartFilter1.setUI(new MicrobeJMultiButtonUI());
        bContour.setUI(new MicrobeJOptionButtonUI());
        jScrollPane3.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        jScrollPane4.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        FilterBacteriaMode.setUI(new MicrobeJComboBoxUI());
        FilterBacteriaFitMode.setUI(new MicrobeJComboBoxUI());
        for (JTextField text : texts) {
            text.setUI(new MicrobeJTextUI());
        }
        for (JCheckBox cbOption : options) {
            cbOption.setUI(new MicrobeJCheckBoxUI());
        }
        for (JCheckBox cbOption : options2) {
            cbOption.setUI(new MicrobeJCheckBoxUI());
        }
        // Slider units: jSlider1 holds tolerance directly and jSlider2 holds tenths of a z-score,
        // so 200 is 20.0. Both setters raise the maximum when a larger value arrives.
        jSlider1.setUI(new MicrobeJSliderUI(jSlider1));
        jSlider2.setUI(new MicrobeJSliderUI(jSlider2));

        jSlider1.setMinimum(0);
        jSlider1.setMaximum(2000);
        jSlider2.setMinimum(0);
        jSlider2.setMaximum(200);
        // Leaving the tolerance field commits its text without starting a test.
        tSubParticleTolerance1.addFocusListener(this);

        // The ratio label and checkbox stay hidden. Both association containers start collapsed
        // and are toggled together by clicking jLabel133.
        jLabel143.setVisible(false);
        jLabel144.setVisible(true);
        cbSignalRatio.setVisible(false);
        cbSignalCorrelation.setVisible(true);
        jPanel4.setVisible(false);
        jPanel3.setVisible(false);

        cbListImage.setRenderer(new ChannelBoxRenderer(this));
        FilterBacteriaMode.setRenderer(new BacteriaBoxRenderer());
        bContour.setIcon(MJ.getIcon("shapeOption"));

    }

	/**
	 * Shows or hides every option sub-panel at once, skipping the null entries of optionsPanel.
	 */
	public final void setOptionPanelVisible(final boolean visible) {
		for (final JPanel panel : this.optionsPanel) {
			if (panel != null)
				panel.setVisible(visible);
		}
	}

	/**
	 * Wheel on the tracking button: a negative rotation disables tracking, zero or positive
	 * enables it.
	 */
	@Override
	public void mouseWheelMoved(final String command, final int wheelRotation) {
		if ("tracking".equals(command))
			pTracking.setEnabled(wheelRotation >= 0);
	}

	@Override
	public void focusGained(final FocusEvent e) {
	}

	/**
	 * Commits the tolerance text with force false, so no test starts. Text that is neither "off"
	 * nor a number ends in a NumberFormatException.
	 */
	@Override
	public void focusLost(final FocusEvent e) {
		setToleranceValue(tSubParticleTolerance1.getText(), false);
	}

	/**
	 * The name of the selected detection type.
	 */
	@Override
	public String getLabel() {
		return (String) cbSubParticleType1.getSelectedItem();
	}

	/**
	 * Writes the current unit into every label with a dimension; area labels get the unit followed
	 * by a superscript two.
	 */
	@Override
	public void updateUnit() {
		final String unit = getUnit();
		jLabelArea.setText("Area [" + unit + "\u00b2]:");
		jLabelLength.setText("Length [" + unit + "]:");
		jLabelWidth.setText("Width [" + unit + "]:");
		jLabelContact.setText("Tol. [" + unit + "]:");
		jLabel151.setText("Tol. [" + unit + "]:");
		jLabel156.setText("Tol. [" + unit + "]:");
		jLabel159.setText("Width [" + unit + "]:");
		if (this.pAssociation != null)
			this.pAssociation.setUnits(unit);
	}

	@Override
	public boolean isDarkBackground() {
		return cbBackground1.getSelectedIndex() == 0;
	}

	/**
	 * Index into Experiment.SUB_PARTICLE_TYPE. Type 0 is the only one without a boundary, 2 is
	 * bacteria and 3 is filament; the helpers below test exactly these indexes.
	 */
	public int getParticleType() {
		return cbSubParticleType1.getSelectedIndex();
	}

	public boolean isBoundary() {
		return getParticleType() >= 1;
	}

	public boolean isBacteria() {
		return getParticleType() == 2;
	}

	public boolean isFilament() {
		return getParticleType() == 3;
	}

	/**
	 * A null Property is replaced by an empty one, so every default below applies. Sub-panels load
	 * first, the controls next, and refreshControls runs once every checkbox is set, so enable
	 * states follow the loaded values. The association panel and the bacteria combos are filled
	 * after that pass.
	 */
	@Override
	public void setParameters(final Property p) {
		final Property r = p != null ? p : new Property();
		super.setParameters(r);
		// the stored channel index is one below the position in the image list
		setChannelIndex(r.getI("CHANNEL_INDEX", 0) + 1);
		pColor.setParameters(r);
		// A one-element array holding null is the default when no profiles or types are stored.
		pProfile.setParameters(r.getArrayP("PROFILES", new Property[1]));
		// older parameter sets are converted before the types are read
		if (r.contains("TYPE_CRITERIUM"))
			TypeParameters.convertToNewFormat(r);
		pType.setParameters(r.getArrayP("TYPES", new Property[1]));
		pTracking.setParameters(r.getP("TRACKING", new Property()));

		pShape.setParameters(r);
		cbOptions.setSelected(r.getB("OPTION", true));
		// A negative getType() means the owner imposes no type, so the stored MODE_DETECTION is
		// used; otherwise the owner's type wins.
		cbSubParticleType1.setSelectedIndex(getType() < 0 ? r.getI("MODE_DETECTION", 0) : getType());
		cbTypeBoundary.setSelectedIndex(r.getI("MODE_AREA", 0));
		cbBackground1.setSelectedIndex(r.getI("BACKGROUND", 0));
		// force false: loading only updates the field and the slider and does not start a test.
		setToleranceValue(r.getI("TOLERANCE", 1000), false);
		setZscoreValue(r.getS("ADJUSTED_ZSCORE", "5"), false, false);
		// Each range is read from a min key and a max key into one text for the field;
		// getParameters splits it back with setRange under the same keys.
		tFilterSubParticleArea1.setText(r.getRange("MIN_AREA", "MAX_AREA", "0", "max"));
		tFilterSubParticleShape1.setText(r.getRange("MIN_CIRCULARITY", "MAX_CIRCULARITY", "0", "max"));
		tFilterIntensity.setText(r.getRange("MIN_INTENSITY", "MAX_INTENSITY", "0", "max"));
		tSignalZscore.setText(r.getRange("MIN_ZSCORE", "MAX_ZSCORE", "0", "max"));
		tFilterSubParticleLength1.setText(r.getRange("MIN_LENGTH", "MAX_LENGTH", "0", "max"));
		tFilterSubParticleWidth1.setText(r.getRange("MIN_WIDTH", "MAX_WIDTH", "0", "max"));
		// Defaults are orange points and cyan boundaries. updateColor also passes them to the
		// color and type sub-panels.
		updateColor(r.getC("COLOR_ACCESSORY", Color.orange), r.getC("COLOR_BOUNDARY", Color.cyan));
		cbFilter.setSelected(r.getB("FILTER"));
		cbFilterMethod.setSelectedIndex(r.getI("FILTER_TYPE"));
		tFilterSize.setText(r.getS("FILTER_SIZE", "1"));
		cbExcludePartOnEdge1.setSelected(r.getB("EXCLUDE_ON_EDGE"));
		cbGaussianFit1.setSelected(r.getB("GAUSSIAN_FIT"));
		// The stored method is 1-based while the combo is 0-based, so the default 1 selects
		// "Symmetric Gaussian"; getParameters adds the 1 back.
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
		// The concatenation gives "10000", the same limit that resetAttributes writes.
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
		cbDistanceBoundary.setSelected(r.getB("CONTACT_DISTANCE"));
		cbDistance.setSelected(r.getB("DISTANCE"));
		cbDistanceCentroid.setSelected(r.getB("DISTANCE_CENTROID"));
		// No default is given for this key, unlike the keys around it.
		tThresholdDistance.setText(r.getS("DISTANCE_CENTROID_THRESHOLD"));
		cbDistanceSubParticle.setSelected(r.getB("DISTANCE_SUBPARTICLE"));
		cbShape.setSelected(r.getB("SHAPE"));
		// The stored ACTIVE and ASSOCIATION flags drive the enable pass.
		refreshControls(r.getB("ACTIVE"), r.getB("ASSOCIATION", false));
		if (this.pAssociation != null)
			this.pAssociation.setParameters(r);
		// Mode index 2 is the default bacteria mode.
		FilterBacteriaMode.setSelectedIndex(r.getI("MODE", 2));
		FilterBacteriaFitMode.setSelectedIndex(r.getI("INTERPOLATION_MODE", 0));
	}

	/**
	 * Starts from the base class Property, merges the parent parameters, then lets the color and
	 * shape sub-panels write into the same object. Keys and index offsets mirror setParameters, so
	 * a loaded Property saves back unchanged when the controls are left alone.
	 */
	@Override
	public Property getParameters(final Property preParameters, final int nFrames) {
		final Property p = super.getParameters(preParameters, nFrames);
		p.add(getParentParameters());
		pColor.getParameters(p);
		// The type panel gets the boundary color as its main color just before its types are read.
		pType.setMainColor(boundaryColor.getColor());
		p.set("TYPES", pType.getParameters());
		p.set("TRACKING", pTracking.getParameters());
		pShape.getParameters(p);
		p.set("OPTION", cbOptions.isSelected());
		p.set("MODE_DETECTION", getParticleType());
		p.set("MODE_AREA", cbTypeBoundary.getSelectedIndex());
		// The committed tolerance is stored, not the field text; text typed without Enter or focus
		// loss is not saved here.
		p.set("TOLERANCE", this.tolerance);
		p.set("ADJUSTED_ZSCORE", tSubParticleThreshold1.getText());
		// Position minus one: Binary at position 0 is stored as -1, and an appended panel at
		// position 6 as 5.
		p.set("CHANNEL_INDEX", cbListImage.getSelectedIndex() - 1);
		p.set("BACKGROUND", cbBackground1.getSelectedIndex());
		p.setRange("MIN_AREA", "MAX_AREA", tFilterSubParticleArea1.getText());
		p.setRange("MIN_CIRCULARITY", "MAX_CIRCULARITY", tFilterSubParticleShape1.getText());
		p.setRange("MIN_INTENSITY", "MAX_INTENSITY", tFilterIntensity.getText());
		p.setRange("MIN_ZSCORE", "MAX_ZSCORE", tSignalZscore.getText());
		p.setRange("MIN_LENGTH", "MAX_LENGTH", tFilterSubParticleLength1.getText());
		p.setRange("MIN_WIDTH", "MAX_WIDTH", tFilterSubParticleWidth1.getText());
		// The length range is also saved as the skeleton range.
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
		// Back to 1-based, the inverse of the offset in setParameters.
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
		// Profiles are only written when frames are present; testParameters passes 0, so test runs
		// carry no profile settings.
		if (nFrames >= 1) {
			p.set("PROFILE", cbProfile.isSelected());
			p.set("PROFILES", pProfile.getParameters());
		}
		p.set("CONTACT", cbContactDetection1.isSelected());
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

   /**
    * Builds a read-only summary tree from a saved Property without touching any panel. Example:
    * MODE_DETECTION 0, CHANNEL_INDEX 0 and BACKGROUND 1 at index 3 give the type 0 name followed
    * by " 3 : Channel 1 (Bright)". CHANNEL_INDEX 5 gives "Maxima 2", since 5 + 2 - 5 is 2.
    */
   public static DefaultMutableTreeNode getSettingsTreeNode(int index, Property settings) {
      boolean isActive = settings.getB("ACTIVE", true);
      int type = settings.getI("MODE_DETECTION", 0);
      int channelIndex = settings.getI("CHANNEL_INDEX", 0);
      int background = settings.getI("BACKGROUND", 0);
      // CHANNEL_INDEX is stored one lower than the CHANNEL position, so -1 reads as "Binary" and 0
      // as "Channel 1". Only -1 to 3 index this array; higher values name other panels with the
      // same placeholder names as setChannelIndex.
      String text = " : " + (channelIndex + 1 < CHANNEL.length ? CHANNEL[channelIndex + 1] : "Maxima " + (channelIndex + 2 - CHANNEL.length)) + " (" + BACKGROUND[background] + ")";
      DefaultMutableTreeNode node = new IconNode(Experiment.SUB_PARTICLE_TYPE[type] + " " + index + text, MJ.getIcon("setting"));
      settings.getS("UNIT", "p");
      String[] attrs = {"Area", "Length", "Width", "Circularity", "Intensity"};
      IconNode tAttr = new IconNode("Attributes", MJ.getIcon("attributes"));
      for (String attr : attrs) {
         // The range is read with 0 as the default minimum and NaN as the default maximum.
         Range range = settings.getRange("MIN_" + attr.toUpperCase(), "MAX_" + attr.toUpperCase(), 0, Double.NaN);
         // An attribute is listed only when its range passes isNotMax; circularity is also skipped
         // when its maximum is 1.
         if (range.isNotMax() && (!"Circularity".equals(attr) || ("Circularity".equals(attr) && range.max != 1))) {
            tAttr.add(new IconNode(attr + " : " + range, MJ.getIcon("attribute")));
         }
      }
      node.add(tAttr);
      Property tracking = settings.getP("TRACKING", new Property());
      // The tracking branch is added whether or not the detection is active.
      if (tracking.getB("ACTIVE")) {
         node.add(TimeParticlePanel.getSettingsTreeNode(tracking));
      }
      if (isActive) {
         // The Options node needs both ACTIVE and OPTION. Its children use defaults of their own:
         // edges and shape descriptors count as on when their keys are absent.
         if (settings.getB("OPTION", false)) {
            IconNode tOptions = new IconNode("Options", MJ.getIcon("setting"));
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
         // The association branch is only added for active settings.
         if (settings.getB("ASSOCIATION")) {
            node.add(AssociationPanel.getSettingsTreeNode(settings));
         }
      }
      return node;
   }


   /**
    * Recomputes every enable state in one pass. isActiveUserDefined (panel on and selected image
    * active) gates the main controls, and isOptionActivated adds the Options checkbox for the
    * option checkboxes. Each sub-control then also needs its own checkbox selected. Later
    * setEnabled calls on the same control override earlier ones.
    */
   @Override
   public void refreshControls(boolean isEnabled, boolean isActive) {
      super.refreshControls(isEnabled, isActive);
      boolean isTypeActive = getParticleType() > 0;
      // Position minus one, so Binary gives -1.
      int channelIndex = cbListImage.getSelectedIndex() - 1;
      boolean isChannelActive = isImageActive(channelIndex);
      boolean isActiveUserDefined = isOn() && isChannelActive;

      cbListImage.setEnabled(isOn());
      cbListImage.setBackground(isChannelActive ? Color.white : CHANNEL_INACTIVE);
      if (!isChannelActive) {
         cbSubParticleType1.requestFocus();
      }
      cbOptions.setEnabled(isActiveUserDefined);
      boolean isOptionActivated = isActiveUserDefined && cbOptions.isSelected();
      // Turning options off collapses every sub-panel; turning them on again does not reopen them.
      if (!isOptionActivated) {
         setOptionPanelVisible(false);
      }
      // Bacteria and filament show the bacteria parameters, any other type the maxima parameters.
      // The hidden panel is moved 30 pixels to the right.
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
      // Tolerance needs a real channel: with Binary selected channelIndex is -1 and the field and
      // slider are disabled, as they are while the binary option is checked.
      tSubParticleTolerance1.setEnabled(isActiveUserDefined && !cbBinary.isSelected() && channelIndex >= 0);
      jSlider1.setEnabled(isActiveUserDefined && !cbBinary.isSelected() && channelIndex >= 0);
      bTestPartFilter1.setEnabled(isActiveUserDefined && isImageShowing());
      // The z-score additionally needs a type with a boundary.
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
      // The fit mode is only available for bacteria whose mode index is above 2.
      FilterBacteriaFitMode.setEnabled(isActiveUserDefined && isBacteria() && FilterBacteriaMode.getSelectedIndex() > 2);

      // Color buttons also stay usable when the selection is an appended panel entry (position 5
      // or later), whatever the image state.
      pointColor.setEnabled(isOn() && (isChannelActive || cbListImage.getSelectedIndex() >= CHANNEL_NAME.length));
      boundaryColor.setEnabled(isOn() && isTypeActive && (isChannelActive || cbListImage.getSelectedIndex() >= CHANNEL_NAME.length));
      cbExcludePartOnEdge1.setEnabled(isOptionActivated);
      cbShape.setEnabled(isOptionActivated);
      cbSignalDetection1.setEnabled(isOptionActivated);
      // Each switch icon shows whether its sub-panel is open.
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
      // Co-localization needs more than one detection (getCount() above 1).
      cbChannelAssociation.setEnabled(isOptionActivated && getCount() > 1);
      switchPanelColocalisation.setIcon(jPanelColocalization.isVisible() ? panelClose : panelOpen);
      switchPanelColocalisation.setEnabled(isOptionActivated && cbChannelAssociation.isSelected() && getCount() > 1);
      tColocalisationDistance.setEnabled(isOptionActivated && cbChannelAssociation.isSelected() && getCount() > 1);
      cbBinary.setEnabled(isOptionActivated && isTypeActive);
      // The binary sub-panel is hidden on every pass, whatever the checkbox state.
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
      // These calls replace the option-based states set earlier for the filter method and size, so
      // both follow isActiveUserDefined alone.
      cbFilterMethod.setEnabled(isActiveUserDefined);
      tFilterSize.setEnabled(isActiveUserDefined);
      bSubParticleColor.setEnabled(isActiveUserDefined);
      bSubParticleTracking.setEnabled(isActiveUserDefined && isTrackingActive());
      if (pAssociation != null) {
         // Association controls follow the association flag and the same image rule as the color
         // buttons.
         pAssociation.refreshControls(isAssociationActive() && isOn() && (isChannelActive || cbListImage.getSelectedIndex() >= CHANNEL_NAME.length));
      }
      pType.refreshControls(isActiveUserDefined);
      pProfile.refreshControls(isActiveUserDefined);
      pTracking.refreshControls(isActiveUserDefined, isAssociationActive());
      pColor.refreshControls(isActiveUserDefined);
      // The tracking icon is read after pTracking.refreshControls has run, so it shows the state
      // just computed.
      bSubParticleTracking.setIcon(MJ.getIcon(pTracking.isEnabled() ? "tracking_active" : "tracking_inactive"));
      // Selected option checkboxes are drawn bold black, unselected ones light gray.
      for (JCheckBox o : options) {
         if (o != null) {
            o.setFont(new Font("Tahoma", Font.BOLD, 11));
            o.setForeground(o.isSelected() ? Color.BLACK : Color.LIGHT_GRAY);
         }
      }
      // The contour button needs bacteria or filament and a mode index above 0.
      bContour.setEnabled(isActiveUserDefined && (isBacteria() || isFilament()) && FilterBacteriaMode.getSelectedIndex() > 0);
      pShape.refreshControls(isActiveUserDefined && (isBacteria() || isFilament()), isBacteria(), FilterBacteriaMode.getSelectedIndex(), FilterBacteriaFitMode.getSelectedIndex());
      // The association header shows the open or closed icon and a darker color from jPanel4's
      // visibility.
      jLabel133.setIcon(jPanel4.isVisible() ? panelClose : panelOpen);
      jLabel133.setForeground(jPanel4.isVisible() ? Color.BLACK : Color.darkGray);
   }

   /**
    * Selects a list position, growing the list with placeholder names if it is too short. Example:
    * index 6 with five entries copies CHANNEL_NAME into an array of 7, names positions 5 and 6
    * "Maxima 1" and "Maxima 2", then selects 6.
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

   /**
    * Appends the names of listPanels[1] onward after the five fixed entries. Example: three panels
    * give seven entries, where positions 5 and 6 name panels 1 and 2. A zero-length array gives
    * four entries, dropping "Channel 4". Null only clears the stored panels and leaves the list as
    * it is.
    */
   @Override
   public void setListPanel(ParameterPanel[] listPanels) {
      if (listPanels != null) {
         // The array is copied; the panels themselves are shared.
         this.listPanels = Arrays.copyOf(listPanels, listPanels.length);
         String[] array = Arrays.copyOf(CHANNEL_NAME, CHANNEL_NAME.length + listPanels.length - 1);
         for (int i = 0; i < listPanels.length - 1; i++) {
            array[i + CHANNEL_NAME.length] = listPanels[i + 1].getName();
         }
         // setModel resets the selection, so the previous position is reapplied. When the new
         // list is shorter than that position, the last entry is selected instead.
         int index = cbListImage.getSelectedIndex();
         cbListImage.setModel(new DefaultComboBoxModel<>(array));
         cbListImage.setSelectedIndex(Math.min(index, array.length - 1));
         if (pAssociation != null) {
            pAssociation.setListParent(listPanels);
         }
      } else {
         this.listPanels = null;
      }
   }

   /**
    * Does nothing while the panel is disabled. Only text changes: the committed z-score and its
    * slider keep their values until the field is committed again, and the tolerance is not
    * touched.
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
    * The argument is not used; both selectors are read again so the sub-panels receive the pair.
    */
   @Override
   public void selectColor(Color color) {
      updateColor(pointColor.getColor(), boundaryColor.getColor());
   }

   /**
    * A transparent boundary color sends the new color to the points; otherwise it becomes the
    * boundary color and the point color stays.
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
    * The type panel's main color is the boundary color, or the point color when the boundary is
    * fully transparent.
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

   /**
    * Delegates to Experiment with the caller's image, Property and flags.
    */
   @Override
   public ParameterTester getTester(ImPlus ip, Property property, boolean imgWindowActive, boolean imgTableActive, Overlay overlay) {
      return Experiment.getMaximaTester(ip, property, imgWindowActive, imgTableActive, overlay);
   }
    
    /**
     * A running test is signalled through MJ.setEscape and interrupted. A new test starts only if
     * no thread is alive or the running one is silent, so one that is still winding down after the
     * interrupt blocks this call. The Property is built with zero frames.
     */
    public void testParameters(boolean overlay, boolean overwriteTest) {
        if (testerThread != null && testerThread.isAlive()) {
            MJ.setEscape();
            testerThread.interrupt();
        }
        if ((testerThread == null || !testerThread.isAlive()) || testerThread.isSilent()) {
            Property p = getParameters(null, 0);
            // The overlay flag is passed both to the tester and as the active-slice flag for the
            // parent overlay.
            Runnable particleTester = Experiment.getMaximaTester(getImage(), p, overlay, true, getParentOverlay(overlay));
            runTester(particleTester, overwriteTest);
        }
    }
        
    /**
     * Without an association panel the parent overlay is an empty one.
     */
    private Overlay getParentOverlay(boolean activeSlice) {
        if (pAssociation == null)
            return new Overlay();
        int index = pAssociation.getAssciationIndex();
        return getParentOverlay(index, activeSlice);
    }
    
    /**
     * Returns an empty overlay unless association is on at both levels. When the index is outside
     * listPanels or no image is found, the cached overlay is returned as it stands, which is null
     * before any has been built.
     */
    private Overlay getParentOverlay(int index, boolean activeSlice) {
        if (isAssociationActive() && pAssociation != null && pAssociation.isActive()) {
            if (listPanels != null && index >= 0 && index < listPanels.length) {
                ImPlus img = ParameterTester.getImPlus(getImage());
                if(img != null) {
                    int slice = img.getSlice();
                    int frame = img.getFrame();
                    Roi roi = img.getRoi();
                    if (overlayTemp == null || indexTemp != index || sliceTemp != slice || frameTemp != frame || 
                                activeSliceTemp != activeSlice || !img.equals(imTemp) || areDifferent(roi, roiTemp)) {
                        // The ROI is cloned so later edits to the image's ROI show up as a
                        // difference in areDifferent.
                        roiTemp = (roi != null) ? (Roi)roi.clone() : null;
                        indexTemp = index;
                        imTemp = img;
                        sliceTemp = slice;
                        frameTemp = frame;
                        activeSliceTemp = activeSlice;
                        overlayTemp = ParameterTester.getOverlay(imTemp, listPanels[indexTemp].getTestParameters(), activeSliceTemp, 150);
                    }
                }
            }
            return overlayTemp;
        } else {
            return new Overlay();
        }
    }
    
    /**
     * Two nulls are equal, a null and a non-null differ, otherwise Roi.equals decides.
     */
    public static boolean areDifferent(Roi roi1, Roi roi2) {
        if(roi1 == null && roi2 == null)
            return false;
        else if(roi1 == null && roi2 != null)
            return true;
        else if(roi1 != null && roi2 == null)
            return true;
        else
            return !roi1.equals(roi2);
    }
        
    /**
     * Runs a tolerance-only test on the selected channel (position minus one) with the point color
     * and background index. Unlike testParameters it always starts a new thread, even if the
     * interrupted one is still alive.
     */
    public void testTolerance(int id) {
        if (testerThread != null && testerThread.isAlive()) {
            MJ.setEscape();
            testerThread.interrupt();
        }
        Runnable particleTester = Experiment.getMaximaTester(cbListImage.getSelectedIndex() - 1, getImage(), id, pointColor.getColor(), cbBackground1.getSelectedIndex(), true, getParentOverlay(true));
        runTester(particleTester, true);
    }
    
    /**
     * A null tester is ignored. Otherwise a new NotifyingThread replaces testerThread, reports to
     * this panel and starts at normal priority.
     */
    public void runTester(Runnable particleTester, boolean overwriteTest) {
        if(particleTester != null) {
            testerThread = new NotifyingThread(particleTester, overwriteTest);
            testerThread.addListener(this);
            testerThread.setPriority(Thread.NORM_PRIORITY);
            testerThread.start();
        }
    }
    
    /**
     * Only the tracking panel needs the new image; the null check matters because the panel may be
     * null when this runs.
     */
    @Override
    public void updateImage() {
        ImPlus img = getImage();
        if(pTracking != null)
            pTracking.setImage(img);
    }
    
    public void setToleranceValue(int val) {
        setToleranceValue(val, true);
    }
    
    public void setToleranceValue(String val, boolean force) {
        // "off" is stored as -10. Any value of zero or less is displayed as "off". Text that is
        // neither "off" nor a number throws NumberFormatException; decimals are truncated.
        if("off".equals(val))
            setToleranceValue(-10, force);
        else
            setToleranceValue((int) Double.parseDouble(val), force);
    }
    
    /**
     * Returns at once when the value is unchanged. Example: 2500 with a maximum of 2000 gives
     * newMax ceil(2.5) * 1000 = 3000; the slider is set to the old maximum, the maximum raised,
     * then the value set. "off" (-10) is clamped by the slider model to its minimum 0.
     */
    public void setToleranceValue(int val, boolean force) {
        if(val != tolerance) {
            sliderActive = false;
            tolerance = val;
            if(tolerance > 0)
                tSubParticleTolerance1.setText(Integer.toString(tolerance));        
            else
                tSubParticleTolerance1.setText("off");        
            if(tolerance >= jSlider1.getMaximum()) {
                int newMax = (int)Math.ceil(tolerance / 1000.0) * 1000;
                jSlider1.setValue(jSlider1.getMaximum());
                jSlider1.setMaximum(newMax);
                jSlider1.setValue(tolerance);
            } else {
                jSlider1.setValue(tolerance);        
            }
            sliderActive = true;
            // force starts a tolerance test with the new value.
            if(force)
                testTolerance(tolerance);
        }
    }
    
    /**
     * Slider units are tenths: 37 becomes 3.7.
     */
    public double getZscoreValue(int val) {
       return ((double)val / 10.0);
    }
    
    public void setZscoreValue(String val, boolean force, boolean overwriteTest) {
        setZscoreValue(Property.toDouble(val), force, overwriteTest);
    }
    
    /**
     * Negative input becomes 0. Example: 25 gives slider value 250, above the maximum 200, so
     * newMax is ceil(2.5) * 100 = 300. The field shows Double.toString, e.g. "25.0".
     */
    public void setZscoreValue(double val, boolean force, boolean overwriteTest) {
        if(val < 0)
            val = 0;
        if(val != zscore) {
            sliderZscoreActive = false;
            zscore = val;
            tSubParticleThreshold1.setText(Double.toString(zscore));
            int sliderValue = (int)Math.round(zscore * 10);
            if(sliderValue >= jSlider2.getMaximum()) {
                int newMax = (int)Math.ceil(zscore / 10.0) * 100;
                jSlider2.setValue(jSlider2.getMaximum());
                jSlider2.setMaximum(newMax);
                jSlider2.setValue(sliderValue);
            } else {
                jSlider2.setValue(sliderValue);        
            }
            sliderZscoreActive = true;
            if(force)
                testParameters(true, overwriteTest);
        }
    }

    /**
     * Sizes the association panel to its pane once the panel is shown.
     */
    @Override
    public void open() {
        if(pAssociation != null)
            pAssociation.setSize(fAssociation.getSize());
    }
    
    /**
     * Disposes the frames that were opened and closes the tracking panel.
     */
    @Override
    public void close() {
        if(colorFrame != null)
            colorFrame.dispose();
        if(outputFrame != null)
            outputFrame.dispose();
        if(typeFrame != null)
            typeFrame.dispose();
        if(trackingFrame != null)
            trackingFrame.dispose();
        pTracking.close();
    }

    /**
     * Keeps the test button's icon so threadCompleted can restore it, and shows the stop icon
     * while the test runs.
     */
    @Override
    public void threadStarted(Thread thread) {
        MJ.loadingState(true);
        setTempIcon((ImageIcon) bTestPartFilter1.getIcon());
        bTestPartFilter1.setIcon(stopIcon);
    }

    /**
     * An interrupted run reports an error and clears the overlay of the active image; a finished
     * one shows "Done".
     */
    @Override
    public void threadCompleted(Thread thread) {
        MJ.loadingState(false);
        bTestPartFilter1.setIcon(getTempIcon());
        if(!thread.isInterrupted()) {
            MJ.showStatus("Done");
        } else {
            MJ.showError("The Analysis was interrupted");
            if(isImageActive())
                getImage().resetOverlay();
        }
    }

    @Override
    public void threadInterrupted(Thread thread) {

    }

    /**
     * Creates the controls and lays them out plainly: the detection row, the maxima or bacteria
     * parameters, the attributes, the options (each with its collapsible sub-panel) and the
     * association area. The handlers are the *ActionPerformed / *MouseClicked methods below; the
     * test button's click is wired by its JButtonWheelListener in the constructor.
     */
    private void initComponents() {
        cbSubParticleType1 = new JComboBox();
        cbListImage = new JComboBox();
        cbBackground1 = new JComboBox(new DefaultComboBoxModel(BACKGROUND));
        cbTypeBoundary = new JComboBox();
        cbGaussianFitMethod = new JComboBox(new DefaultComboBoxModel(new String[]{"Symmetric Gaussian", "Elliptical Gaussian", "Rotated Elliptical Gaussian"}));
        cbFilterMethod = new JComboBox();
        FilterBacteriaMode = new JComboBox();
        FilterBacteriaFitMode = new JComboBox();
        bSubParticleColor = new JButton();
        bSubParticleTracking = new JButton();
        bTestPartFilter1 = new JButton();
        cbColorSubPart1 = new JButton();
        cbColorSubPart2 = new JButton();
        bContour = new JToggleButton();
        jSlider1 = new JSlider();
        jSlider2 = new JSlider();
        cbOptions = new JCheckBox("Options");
        cbExcludePartOnEdge1 = new JCheckBox("Exclude on Edges");
        cbShape = new JCheckBox("Shape Descriptors");
        cbSignalDetection1 = new JCheckBox("Intensity");
        cbType = new JCheckBox("Type");
        cbSegmentation1 = new JCheckBox("Segmentation");
        cbGaussianFit1 = new JCheckBox("Gaussian Fit");
        cbFilter = new JCheckBox("Filter");
        cbContactDetection1 = new JCheckBox("Contact");
        cbProfile = new JCheckBox("Profile");
        cbBinary = new JCheckBox("Binary");
        cbOverlapping = new JCheckBox("Overlapping");
        cbFilamentCorrection = new JCheckBox("Filament Correction");
        cbDistance = new JCheckBox("Distance");
        cbChannelAssociation = new JCheckBox("Co-Localization");
        cbBranchingDetection = new JCheckBox("Branching");
        cbSignalRatio = new JCheckBox("Ratio");
        cbSignalCorrelation = new JCheckBox("Correlation");
        cbSignalPixel1 = new JCheckBox("Raw pixels");
        cbDistanceBoundary = new JCheckBox("Boundary distance");
        cbDistanceCentroid = new JCheckBox("Centroid");
        cbDistanceSubParticle = new JCheckBox("Sub-particle");
        cbSubParticleExcludeBoundary1 = new JCheckBox("Exclude boundary");
        // Twenty-six fields of six columns each; the assignments below fix which field is which,
        // so their order matters only here.
        JTextField[] fields = new JTextField[26];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new JTextField(6);
        }
        tSubParticleTolerance1 = fields[0];
        tSubParticleThreshold1 = fields[1];
        tFilterSubParticleArea1 = fields[2];
        tFilterSubParticleLength1 = fields[3];
        tFilterSubParticleWidth1 = fields[4];
        tFilterSubParticleShape1 = fields[5];
        tFilterIntensity = fields[6];
        tSignalZscore = fields[7];
        tFilterSubParticle1 = fields[8];
        tSubParticleMaxArea2 = fields[9];
        tSubParticleNbMax1 = fields[10];
        tExcludeDilate = fields[11];
        tThresholdSignal1 = fields[12];
        tResolutionSignal1 = fields[13];
        tSegmentationThickness = fields[14];
        tGaussianFitIteration = fields[15];
        tGaussianFitRadius = fields[16];
        tGaussianFitThreshold = fields[17];
        tFilterSize = fields[18];
        tThresholdContact1 = fields[19];
        tSubParticleRemoveOverlappingP1 = fields[20];
        cbSubParticleFilamentCorrectionDelta1 = fields[21];
        FilterFilamentThreshold = fields[22];
        FilterFilamentSmoothFactor1 = fields[23];
        tThresholdDistance = fields[24];
        tColocalisationDistance = fields[25];
        jLabelArea = new JLabel("Area:");
        jLabelLength = new JLabel("Length:");
        jLabelWidth = new JLabel("Width:");
        jLabelContact = new JLabel("Tol.:");
        jLabel151 = new JLabel("Tol.:");
        jLabel156 = new JLabel("Tol.:");
        jLabel159 = new JLabel("Width:");
        jLabel143 = new JLabel("Ratio:");
        jLabel144 = new JLabel("Correlation:");
        jLabel133 = new JLabel("Association");
        jLabel165 = new JLabel();
        jLabelReset = new JLabel();
        jLabelReset.setToolTipText("Resets the attributes");
        switchPanelIntensity = new JLabel();
        switchPanelType = new JLabel();
        switchPanelSegmentation = new JLabel();
        switchPanelGaussian = new JLabel();
        switchPanelFilter = new JLabel();
        switchPanelContact = new JLabel();
        switchPanelProfile = new JLabel();
        switchPanelBinary = new JLabel();
        switchPanelOverlapping = new JLabel();
        switchPanelFilamentCorrection = new JLabel();
        switchPanelDistance = new JLabel();
        switchPanelColocalisation = new JLabel();
        jPanelSignal = new JPanel();
        jPanelSegmentation = new JPanel();
        jPanelGaussian = new JPanel();
        jPanelFilter = new JPanel();
        jPanelContact = new JPanel();
        jPanelBinary = new JPanel();
        jPanelOverlapping = new JPanel();
        jPanelFilamentCorrection = new JPanel();
        jPanelDistance = new JPanel();
        jPanelColocalization = new JPanel();
        jPanelMaxima = new JPanel();
        jPanelBacteria = new JPanel();
        jPanel3 = new JPanel();
        jPanel4 = new JPanel(new java.awt.BorderLayout());
        fAssociation = new JLayeredPane();
        fAssociation.setPreferredSize(new java.awt.Dimension(300, 190));
        jPanel4.add(fAssociation, java.awt.BorderLayout.CENTER);

        // listeners
        cbSubParticleType1.addActionListener(e -> cbSubParticleType1ActionPerformed(e));
        cbListImage.addActionListener(e -> cbListImageActionPerformed(e));
        cbListImage.addItemListener(e -> cbListImageItemStateChanged(e));
        cbBackground1.addActionListener(e -> cbBackground1ActionPerformed(e));
        cbTypeBoundary.addActionListener(e -> cbTypeBoundaryActionPerformed(e));
        cbGaussianFitMethod.addActionListener(e -> cbGaussianFitMethodActionPerformed(e));
        cbFilterMethod.addActionListener(e -> cbFilterMethodActionPerformed(e));
        FilterBacteriaMode.addActionListener(e -> FilterBacteriaModeActionPerformed(e));
        FilterBacteriaFitMode.addActionListener(e -> FilterBacteriaFitModeActionPerformed(e));
        bSubParticleColor.addActionListener(e -> bSubParticleColorActionPerformed(e));
        bSubParticleTracking.addActionListener(e -> bSubParticleTrackingActionPerformed(e));
        bContour.addActionListener(e -> bContourActionPerformed(e));
        jSlider1.addChangeListener(e -> jSlider1StateChanged(e));
        jSlider1.addMouseWheelListener(e -> jSlider1MouseWheelMoved(e));
        jSlider2.addChangeListener(e -> jSlider2StateChanged(e));
        jSlider2.addMouseWheelListener(e -> jSlider2MouseWheelMoved(e));
        tSubParticleTolerance1.addActionListener(e -> tSubParticleTolerance1ActionPerformed(e));
        tSubParticleThreshold1.addActionListener(e -> tSubParticleThreshold1ActionPerformed(e));
        tFilterSubParticle1.addActionListener(e -> tFilterSubParticle1ActionPerformed(e));
        tFilterSubParticleWidth1.addActionListener(e -> tFilterSubParticleWidth1ActionPerformed(e));
        tSegmentationThickness.addActionListener(e -> tSegmentationThicknessActionPerformed(e));
        tThresholdContact1.addActionListener(e -> tThresholdContact1ActionPerformed(e));
        tSubParticleRemoveOverlappingP1.addActionListener(e -> tSubParticleRemoveOverlappingP1ActionPerformed(e));
        cbSubParticleFilamentCorrectionDelta1.addActionListener(e -> cbSubParticleFilamentCorrectionDelta1ActionPerformed(e));
        cbOptions.addActionListener(e -> cbOptionsActionPerformed(e));
        cbExcludePartOnEdge1.addActionListener(e -> cbExcludePartOnEdge1ActionPerformed(e));
        cbShape.addActionListener(e -> cbShapeActionPerformed(e));
        cbSignalDetection1.addActionListener(e -> cbSignalDetection1ActionPerformed(e));
        cbType.addActionListener(e -> cbTypeActionPerformed(e));
        cbSegmentation1.addActionListener(e -> cbSegmentation1ActionPerformed(e));
        cbGaussianFit1.addActionListener(e -> cbGaussianFit1ActionPerformed(e));
        cbFilter.addActionListener(e -> cbFilterActionPerformed(e));
        cbContactDetection1.addActionListener(e -> cbContactDetection1ActionPerformed(e));
        cbProfile.addActionListener(e -> cbProfileActionPerformed(e));
        cbBinary.addActionListener(e -> cbBinaryActionPerformed(e));
        cbOverlapping.addActionListener(e -> cbOverlappingActionPerformed(e));
        cbFilamentCorrection.addActionListener(e -> cbFilamentCorrectionActionPerformed(e));
        cbDistance.addActionListener(e -> cbDistanceActionPerformed(e));
        cbChannelAssociation.addActionListener(e -> cbChannelAssociationActionPerformed(e));
        cbBranchingDetection.addActionListener(e -> cbBranchingDetectionActionPerformed(e));
        cbSubParticleExcludeBoundary1.addActionListener(e -> cbSubParticleExcludeBoundary1ActionPerformed(e));
        onClick(switchPanelIntensity, e -> switchPanelIntensityMouseClicked(e));
        onClick(switchPanelType, e -> switchPanelTypeMouseClicked(e));
        onClick(switchPanelSegmentation, e -> switchPanelSegmentationMouseClicked(e));
        onClick(switchPanelGaussian, e -> switchPanelGaussianMouseClicked(e));
        onClick(switchPanelFilter, e -> switchPanelFilterMouseClicked(e));
        onClick(switchPanelContact, e -> switchPanelContactMouseClicked(e));
        onClick(switchPanelProfile, e -> switchPanelProfileMouseClicked(e));
        onClick(switchPanelBinary, e -> switchPanelBinaryMouseClicked(e));
        onClick(switchPanelOverlapping, e -> switchPanelOverlappingMouseClicked(e));
        onClick(switchPanelFilamentCorrection, e -> switchPanelFilamentCorrectionMouseClicked(e));
        onClick(switchPanelDistance, e -> switchPanelDistanceMouseClicked(e));
        onClick(switchPanelColocalisation, e -> switchPanelColocalisationMouseClicked(e));
        onClick(jLabel133, e -> jLabel133MouseClicked(e));
        onClick(jLabelReset, e -> jLabelResetMouseClicked(e));

        // layout
        JPanel top = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 2));
        for (java.awt.Component c : new java.awt.Component[]{cbSubParticleType1, cbListImage, cbBackground1, cbColorSubPart1, cbColorSubPart2, bSubParticleColor, bSubParticleTracking, bTestPartFilter1}) {
            top.add(c);
        }
        addRow(jPanelMaxima, 0, "Tolerance:", tSubParticleTolerance1, jSlider1);
        addRow(jPanelMaxima, 1, "Z-score:", tSubParticleThreshold1, jSlider2);
        addRow(jPanelMaxima, 2, "Area mode:", cbTypeBoundary);
        addRow(jPanelBacteria, 0, "Mode:", FilterBacteriaMode, bContour);
        addRow(jPanelBacteria, 1, "Shape:", FilterBacteriaFitMode);
        JPanel attributes = new JPanel();
        addRow(attributes, 0, "", jLabelArea, tFilterSubParticleArea1, jLabelLength, tFilterSubParticleLength1, jLabelReset);
        addRow(attributes, 1, "", jLabelWidth, tFilterSubParticleWidth1, new JLabel("Circularity:"), tFilterSubParticleShape1);
        addRow(attributes, 2, "", new JLabel("Intensity:"), tFilterIntensity, new JLabel("Z-score:"), tSignalZscore);
        addRow(attributes, 3, "", new JLabel("Max. area:"), tSubParticleMaxArea2, new JLabel("Max. count:"), tSubParticleNbMax1);
        addRow(attributes, 4, "", new JLabel("Criteria:"), tFilterSubParticle1, cbSubParticleExcludeBoundary1, tExcludeDilate);
        addRow(jPanelSignal, 0, "Z-score:", tThresholdSignal1, new JLabel("Resolution:"), tResolutionSignal1);
        addRow(jPanelSignal, 1, "", jLabel143, cbSignalRatio, jLabel144, cbSignalCorrelation, cbSignalPixel1);
        addRow(jPanelSegmentation, 0, "Thickness:", tSegmentationThickness);
        addRow(jPanelGaussian, 0, "Method:", cbGaussianFitMethod);
        addRow(jPanelGaussian, 1, "Iterations / Radius:", tGaussianFitIteration, tGaussianFitRadius);
        addRow(jPanelGaussian, 2, "Max. std dev:", tGaussianFitThreshold);
        addRow(jPanelFilter, 0, "Filter:", cbFilterMethod, tFilterSize);
        addRow(jPanelContact, 0, "", jLabelContact, tThresholdContact1, cbDistanceBoundary);
        addRow(jPanelOverlapping, 0, "Property:", tSubParticleRemoveOverlappingP1);
        addRow(jPanelFilamentCorrection, 0, "", jLabel159, cbSubParticleFilamentCorrectionDelta1, jLabel151, FilterFilamentThreshold);
        addRow(jPanelFilamentCorrection, 1, "Smoothing:", FilterFilamentSmoothFactor1);
        addRow(jPanelDistance, 0, "", cbDistanceCentroid, tThresholdDistance, cbDistanceSubParticle);
        addRow(jPanelColocalization, 0, "", jLabel156, tColocalisationDistance);
        JPanel optionList = new JPanel();
        optionList.setLayout(new javax.swing.BoxLayout(optionList, javax.swing.BoxLayout.Y_AXIS));
        // Three parallel arrays: row i shows checkbox i with its switch label if any, and
        // sub-panel i, if any, goes directly below that row.
        JCheckBox[] boxes = {cbExcludePartOnEdge1, cbShape, cbSignalDetection1, cbType, cbSegmentation1, cbGaussianFit1, cbFilter, cbContactDetection1, cbProfile, cbBinary, cbOverlapping, cbFilamentCorrection, cbDistance, cbChannelAssociation, cbBranchingDetection};
        JLabel[] switches = {null, null, switchPanelIntensity, switchPanelType, switchPanelSegmentation, switchPanelGaussian, switchPanelFilter, switchPanelContact, switchPanelProfile, switchPanelBinary, switchPanelOverlapping, switchPanelFilamentCorrection, switchPanelDistance, switchPanelColocalisation, null};
        JPanel[] subPanels = {null, null, jPanelSignal, null, jPanelSegmentation, jPanelGaussian, jPanelFilter, jPanelContact, null, jPanelBinary, jPanelOverlapping, jPanelFilamentCorrection, jPanelDistance, jPanelColocalization, null};
        for (int i = 0; i < boxes.length; i++) {
            JPanel row = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 0));
            row.add(boxes[i]);
            if (switches[i] != null) {
                row.add(switches[i]);
            }
            optionList.add(row);
            if (subPanels[i] != null) {
                optionList.add(subPanels[i]);
            }
        }
        jScrollPane3 = new JScrollPane(optionList);
        JPanel options = new JPanel(new java.awt.BorderLayout());
        JPanel optionsHead = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 0));
        optionsHead.add(cbOptions);
        optionsHead.add(jLabel165);
        options.add(optionsHead, java.awt.BorderLayout.NORTH);
        options.add(jScrollPane3, java.awt.BorderLayout.CENTER);
        JPanel content = new JPanel();
        content.setLayout(new javax.swing.BoxLayout(content, javax.swing.BoxLayout.Y_AXIS));
        // Stacks the parts top to bottom inside one vertical scroll pane.
        for (java.awt.Component c : new java.awt.Component[]{top, jPanelMaxima, jPanelBacteria, attributes, options, jLabel133, jPanel3, jPanel4}) {
            content.add(c);
        }
        jScrollPane4 = new JScrollPane(content);
        setLayout(new java.awt.BorderLayout());
        add(jScrollPane4, java.awt.BorderLayout.CENTER);
    }

    /**
     * Clicks on a disabled label are ignored, so refreshControls gates the switches through
     * setEnabled.
     */
    private static void onClick(JLabel label, java.util.function.Consumer<java.awt.event.MouseEvent> action) {
        label.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (label.isEnabled()) {
                    action.accept(e);
                }
            }
        });
    }

    /**
     * Enter commits the tolerance text and starts a test.
     */
    private void tSubParticleTolerance1ActionPerformed(java.awt.event.ActionEvent evt) {
        setToleranceValue(tSubParticleTolerance1.getText(), true);
    }

    /**
     * While the thumb is dragged only the text follows; on release the value is committed and a
     * test starts.
     */
    private void jSlider1StateChanged(javax.swing.event.ChangeEvent evt) {
        if (!sliderActive) {
            return;
        }
        JSlider s = (JSlider) evt.getSource();
        if (!s.getValueIsAdjusting()) {
            setToleranceValue(jSlider1.getValue());
        } else {
            tSubParticleTolerance1.setText(Integer.toString(jSlider1.getValue()));
        }
    }

    /**
     * Each wheel notch moves the tolerance by 10, and the int setter always starts a test.
     */
    private void jSlider1MouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
        setToleranceValue(jSlider1.getValue() + evt.getWheelRotation() * 10);
    }

    /**
     * The tracking panel is added to a new frame whenever the previous one is not showing. Closing
     * the frame calls pTracking.close().
     */
    private void bSubParticleTrackingActionPerformed(java.awt.event.ActionEvent evt) {
        if (trackingFrame == null || !trackingFrame.isShowing()) {
            trackingFrame = new JFrame();
            trackingFrame.getContentPane().add(pTracking);
            trackingFrame.pack();
            trackingFrame.setTitle("Tracking Parameters");
            trackingFrame.setResizable(false);
            trackingFrame.setIconImage(MJ.getIcon("tracking_inactive").getImage());
            trackingFrame.setVisible(true);
            trackingFrame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent e) {
                    pTracking.close();
                }
            });
        }
    }

    /**
     * A type change alters both the enable states and the panel name.
     */
    private void cbSubParticleType1ActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
        udpateName();
    }

    /**
     * When the selection changed and the image is showing, the image's channel is switched if the
     * channel at position minus one is active; setC receives the position itself.
     */
    private void cbListImageActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
        ImPlus i = getImage();

        int idx = cbListImage.getSelectedIndex();

        if ((channelTemp < 0 || channelTemp != idx) && i != null && i.isShowing()) {
            if (i.isChannelActive(idx - 1)) {
                i.setC(idx);
            }
        }
        channelTemp = idx;

    }

    /**
     * The color panel gets its own frame, created again whenever the previous one is not showing.
     */
    private void bSubParticleColorActionPerformed(java.awt.event.ActionEvent evt) {
        if (colorFrame == null || !colorFrame.isShowing()) {
            colorFrame = new JFrame();
            colorFrame.getContentPane().add(pColor);
            colorFrame.pack();
            colorFrame.setTitle("Color Maxima");
            colorFrame.setResizable(false);
            colorFrame.setIconImage(MJ.getIcon("icone_color").getImage());
            colorFrame.setVisible(true);
        }
    }

    private void cbBackground1ActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void tSegmentationThicknessActionPerformed(java.awt.event.ActionEvent evt) {
    
    }

    private void cbGaussianFitMethodActionPerformed(java.awt.event.ActionEvent evt) {
    
    }

    private void cbFilterMethodActionPerformed(java.awt.event.ActionEvent evt) {
    
    }

    private void tThresholdContact1ActionPerformed(java.awt.event.ActionEvent evt) {
    
    }

    /**
     * Selection changes the enable state of this option's own controls.
     */
    private void cbSignalDetection1ActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbGaussianFit1ActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbFilterActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbContactDetection1ActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbChannelAssociationActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbSegmentation1ActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbExcludePartOnEdge1ActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbBinaryActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbOverlappingActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void tSubParticleRemoveOverlappingP1ActionPerformed(java.awt.event.ActionEvent evt) {
    
    }

    private void cbSubParticleFilamentCorrectionDelta1ActionPerformed(java.awt.event.ActionEvent evt) {
    
    }

    private void cbFilamentCorrectionActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbProfileActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbDistanceActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    /**
     * Hands the segmentation sub-panel to switchPanel; the next refresh updates its icon.
     */
    private void switchPanelSegmentationMouseClicked(java.awt.event.MouseEvent evt) {
        switchPanel(jPanelSegmentation);
    }

    private void switchPanelIntensityMouseClicked(java.awt.event.MouseEvent evt) {
        switchPanel(jPanelSignal);
    }

    private void switchPanelGaussianMouseClicked(java.awt.event.MouseEvent evt) {
        switchPanel(jPanelGaussian);
    }

    private void switchPanelFilterMouseClicked(java.awt.event.MouseEvent evt) {
        switchPanel(jPanelFilter);
    }

    private void switchPanelContactMouseClicked(java.awt.event.MouseEvent evt) {
        switchPanel(jPanelContact);
    }

    private void switchPanelDistanceMouseClicked(java.awt.event.MouseEvent evt) {
        switchPanel(jPanelDistance);
    }

    private void switchPanelColocalisationMouseClicked(java.awt.event.MouseEvent evt) {
        switchPanel(jPanelColocalization);
    }

    private void switchPanelBinaryMouseClicked(java.awt.event.MouseEvent evt) {
        switchPanel(jPanelBinary);
    }

    private void switchPanelOverlappingMouseClicked(java.awt.event.MouseEvent evt) {
        switchPanel(jPanelOverlapping);
    }

    private void switchPanelFilamentCorrectionMouseClicked(java.awt.event.MouseEvent evt) {
        switchPanel(jPanelFilamentCorrection);
    }

    /**
     * The profile frame only opens while the panel is enabled; the controls refresh either way.
     */
    private void switchPanelProfileMouseClicked(java.awt.event.MouseEvent evt) {
        if (isEnabled()) {
            if (outputFrame == null || !outputFrame.isShowing()) {
                outputFrame = new JFrame();
                outputFrame.getContentPane().add(pProfile);
                outputFrame.pack();
                outputFrame.setTitle("Profile Options");
                outputFrame.setResizable(false);
                outputFrame.setIconImage(MJ.getIcon("icone_output").getImage());
                outputFrame.setVisible(true);
            }
        }
        refreshControls();
    }

    private void cbShapeActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void switchPanelSegmentation1MouseClicked(java.awt.event.MouseEvent evt) {
    }

    private void tFilterSubParticle1ActionPerformed(java.awt.event.ActionEvent evt) {
        
    }

    private void tFilterSubParticleWidth1ActionPerformed(java.awt.event.ActionEvent evt) {
        
    }

    /**
     * Each notch moves the z-score by one slider unit, a tenth: 5.0 becomes 5.1. The test keeps
     * earlier results (overwriteTest true).
     */
    private void jSlider2MouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
        setZscoreValue(getZscoreValue(jSlider2.getValue() + evt.getWheelRotation() * 1), true, true);
    }

    /**
     * Same pattern as jSlider1: text only while dragging, commit and test on release.
     */
    private void jSlider2StateChanged(javax.swing.event.ChangeEvent evt) {
        if (!sliderZscoreActive) {
            return;
        }
        JSlider s = (JSlider) evt.getSource();
        if (!s.getValueIsAdjusting()) {
            setZscoreValue(getZscoreValue(jSlider2.getValue()), true, true);
        } else {
            tSubParticleThreshold1.setText(Double.toString(getZscoreValue(jSlider2.getValue())));

        }
    }

    /**
     * Enter commits the z-score text and starts a test.
     */
    private void tSubParticleThreshold1ActionPerformed(java.awt.event.ActionEvent evt) {

        setZscoreValue(tSubParticleThreshold1.getText(), true, true);
    }

    private void cbOptionsActionPerformed(java.awt.event.ActionEvent evt) {
     
        refreshControls();
    }

    private void FilterBacteriaModeActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    /**
     * Toggles both association containers together.
     */
    private void jLabel133MouseClicked(java.awt.event.MouseEvent evt) {

        switchPanel(jPanel4);
        switchPanel(jPanel3);
    }

    private void jLabelResetMouseClicked(java.awt.event.MouseEvent evt) {
        resetAttributes();
    }

    private void cbTypeActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    /**
     * Unlike the other frames, the type frame can be resized.
     */
    private void switchPanelTypeMouseClicked(java.awt.event.MouseEvent evt) {
        if (typeFrame == null || !typeFrame.isShowing()) {
            typeFrame = new JFrame();
            typeFrame.getContentPane().add(pType);
            typeFrame.pack();
            typeFrame.setTitle("Type Maxima");
            typeFrame.setResizable(true);
            typeFrame.setIconImage(MJ.getIcon("type_mini").getImage());
            typeFrame.setVisible(true);
        }
    }

    private void cbTypeBoundaryActionPerformed(java.awt.event.ActionEvent evt) {
       
    }

    private void FilterBacteriaFitModeActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    /**
     * The shape frame only opens while the panel is enabled; the controls refresh either way.
     */
    private void bContourActionPerformed(java.awt.event.ActionEvent evt) {
        if (isEnabled()) {
            if (shapeFrame == null || !shapeFrame.isShowing()) {
                shapeFrame = new JFrame();
                shapeFrame.getContentPane().add(pShape);
                shapeFrame.pack();
                shapeFrame.setTitle("Bacteria Contour Parameters");
                shapeFrame.setResizable(false);
                shapeFrame.setIconImage(MJ.getIcon("shapeOption").getImage());
                shapeFrame.setVisible(true);
            }
        }
        refreshControls();
    }

    private void cbBranchingDetectionActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void switchPanelSeptum1MouseClicked(java.awt.event.MouseEvent evt) {
    }

    private void cbSubParticleExcludeBoundary1ActionPerformed(java.awt.event.ActionEvent evt) {        
        refreshControls();
    }

    private void cbListImageItemStateChanged(java.awt.event.ItemEvent evt) {
      
    }}
