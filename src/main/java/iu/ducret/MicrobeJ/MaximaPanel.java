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

/**
 * Parameter panel for maxima
 *
 */
public class MaximaPanel extends ParticlePanel implements ThreadListener, ColorSelectorListener, FocusListener {

    /**
     * Draws the channel list and greys out channels whose image the parent reports as inactive. It
     * relies on the entry order of CHANNEL_NAME.
     */
    class ChannelBoxRenderer extends BasicComboBoxRenderer {

        private final ParticlePanel parent;

        public ChannelBoxRenderer(ParticlePanel parent) {
            this.parent = parent;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component item = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Entries 1 to 4 map to images 0 to 3, so "Channel 1" asks about image 0. "Binary"
            // (entry 0) asks about -1. Swing renders the closed box with index -1, which asks
            // about -2. Greyed entries are still selectable because only colours change here.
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
     * Draws the bacteria mode list and greys the modes the current particle kind cannot use.
     */
    class BacteriaBoxRenderer extends BasicComboBoxRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // all modes are available for bacteria, only the first two for filaments
            boolean active = isBacteria() || (isFilament() && index < 2);
            // Greying only changes colours and does not block choosing a greyed mode. The closed
            // box is rendered with index -1, which passes the filament test, so it is never greyed
            // for filaments.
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
    private int tolerance;
    private double zscore;
    private final AssociationPanel pAssociation;
    private final MaximaPanelColor pColor;
    private final MultiProfilePanel pProfile;
    private final MultiTypePanel pType;
    private final TimeParticlePanel pTracking;
    private final BacteriaContourPanel pShape;
    private JFrame colorFrame, outputFrame, typeFrame, trackingFrame, shapeFrame;
    private boolean sliderActive;
    private boolean sliderZscoreActive;
    public static final String CHANNEL_NAME[] = {"Binary", "Channel 1", "Channel 2", "Channel 3", "Channel 4"};
    private final JCheckBox options[], options2[];
    private final JPanel optionsPanel[];
    private final JTextField texts[];
    private Overlay overlayTemp;
    private ImPlus imTemp;
    private boolean activeSliceTemp;
    private int sliceTemp, frameTemp;
    private int indexTemp;
    private Roi roiTemp;
    private int channelTemp = -1;
    private final ColorSelector pointColor, boundaryColor;
    private NotifyingThread testerThread;
    private ParameterPanel listPanels[];
    public static final String[] CHANNEL = {"Binary", "Channel 1", "Channel 2", "Channel 3", "Channel 4"};
    public static final String BACKGROUND[] = {"Dark", "Bright"};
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
        // Defaults to including the association panel.
        this(parent, true);
    }

    public MaximaPanel(ParentPanel parent, boolean addAssociation) {
        super(parent, addAssociation);
        // Must run before the arrays below, because they read the components it creates.
        initComponents();
        // Set after initComponents, so no generated setup can overwrite it.
        tolerance = -1;

        /* Panel list */
        options = new JCheckBox[]{cbExcludePartOnEdge1, cbShape, cbSignalDetection1, cbType, cbSegmentation1, cbGaussianFit1, cbFilter, cbContactDetection1, cbProfile, cbBinary, cbOverlapping, cbFilamentCorrection, cbDistance, cbChannelAssociation, cbBranchingDetection};
        // Index-aligned with options: entry i is the sub-panel of checkbox i, or null when that
        // checkbox has none. Both arrays hold 15 entries, so add or remove items in both at the
        // same place.
        optionsPanel = new JPanel[]{null, null, jPanelSignal, null, jPanelSegmentation, jPanelGaussian, jPanelFilter, jPanelContact, null, null, jPanelOverlapping, jPanelFilamentCorrection, jPanelDistance, jPanelColocalization, null};
        // These fields get the shared text UI in the loop below. Each entry must already exist
        // after initComponents, or that loop fails on null.
        texts = new JTextField[]{tColocalisationDistance, tFilterSubParticle1, tFilterSubParticleArea1, tFilterSubParticleLength1, tFilterSubParticleShape1, tFilterSubParticleWidth1, tGaussianFitIteration, tGaussianFitRadius, tGaussianFitThreshold, tSegmentationThickness, tSubParticleMaxArea2, tSubParticleNbMax1, tSubParticleRemoveOverlappingP1, tSubParticleThreshold1, tFilterSize, tSubParticleTolerance1, tThresholdContact1, tThresholdDistance, tThresholdSignal1, cbSubParticleFilamentCorrectionDelta1, tFilterIntensity, FilterFilamentSmoothFactor1, FilterFilamentThreshold, tSignalZscore, tResolutionSignal1, tExcludeDilate};
        options2 = new JCheckBox[]{cbOptions, cbSignalRatio, cbSignalCorrelation, cbSignalPixel1, cbDistanceBoundary, cbDistanceCentroid, cbDistanceSubParticle, cbSubParticleExcludeBoundary1};

        // Both slider flags start off.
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
        // Runs after pType is created. Moving it above the type panel's construction would fail on
        // null.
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

        // Each selector drives one of the two colour buttons. This panel listens to both for
        // colour changes.
        pointColor = new ColorSelector(cbColorSubPart1);
        boundaryColor = new ColorSelector(cbColorSubPart2);
        pointColor.addColorSelectorListener(this);
        boundaryColor.addColorSelectorListener(this);

        // CHANNEL_NAME order sets the index-to-image mapping used by ChannelBoxRenderer. "Binary"
        // must stay first.
        cbListImage.setModel(new DefaultComboBoxModel(CHANNEL_NAME));

        // pAssociation is final, so both branches assign it. It is null when no association panel
        // is requested, and later uses must allow for that.
        if (addAssociation) {
            pAssociation = new AssociationPanel();
            fAssociation.add(pAssociation, JLayeredPane.DEFAULT_LAYER);
            fAssociation.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // JLayeredPane has no layout manager by default, so the association panel is
                    // resized by hand to keep it filling the pane.
                    pAssociation.setSize(fAssociation.getSize());
                }
            });
        } else {
            pAssociation = null;
        }

        /* Add text components listener */
        tSubParticleTolerance1.getDocument().addDocumentListener(new JTextFieldListener(tSubParticleTolerance1, "[-]{0,1}[0-9]+[.]{0,1}[0-9]*"));
        tSubParticleThreshold1.getDocument().addDocumentListener(new JTextFieldListener(tSubParticleThreshold1, "[-]{0,1}[0-9]+[.]{0,1}[0-9]*"));
        // Accepts a "min-max" range. A token may be a number or lowercase letters, and the
        // optional minus after the separator allows a negative upper bound. For example, "10-20",
        // "-5--1" and "0-max" match, while a single number such as "10" does not.
        tFilterSubParticleArea1.getDocument().addDocumentListener(new JTextFieldListener(tFilterSubParticleArea1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        tFilterSubParticleLength1.getDocument().addDocumentListener(new JTextFieldListener(tFilterSubParticleLength1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        tFilterSubParticleShape1.getDocument().addDocumentListener(new JTextFieldListener(tFilterSubParticleShape1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        tFilterSubParticleWidth1.getDocument().addDocumentListener(new JTextFieldListener(tFilterSubParticleWidth1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        // Accepts names or numbers joined by ';', '_', '.' or '-', with no spaces.
        tFilterSubParticle1.getDocument().addDocumentListener(new JTextFieldListener(tFilterSubParticle1, "[A-Za-z0-9_;.-]+"));
        tFilterIntensity.getDocument().addDocumentListener(new JTextFieldListener(tFilterIntensity, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        tGaussianFitIteration.getDocument().addDocumentListener(new JTextFieldListener(tGaussianFitIteration, "[-]{0,1}[0-9]+[.]{0,1}[0-9]*"));
        // Uses the name-list pattern rather than the numeric one, so words are accepted here too.
        tGaussianFitThreshold.getDocument().addDocumentListener(new JTextFieldListener(tGaussianFitThreshold, "[A-Za-z0-9_;.-]+"));
        tGaussianFitRadius.getDocument().addDocumentListener(new JTextFieldListener(tGaussianFitRadius, "[-]{0,1}[0-9]+[.]{0,1}[0-9]*"));

        /* Tests on the active position or on all positions */
        EditTool tools[] = new EditTool[]
        {
            new EditTool(MJ.getIcon("run_1"), "Tests the current Maxima settings on the active position", ""),
            new EditTool(MJ.getIcon("run_2"), "Tests the current Maxima settings on all positions of the selected Image", "")
        };
        // Each mouse-wheel step switches between the two tools. Entry 0 tests only the active
        // position, and entry 1 tests every position of the selected image.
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
        // Needs the texts, options and options2 arrays built above, so this block must stay after
        // them.
        for (JTextField text : texts) {
            text.setUI(new MicrobeJTextUI());
        }
        for (JCheckBox cbOption : options) {
            cbOption.setUI(new MicrobeJCheckBoxUI());
        }
        for (JCheckBox cbOption : options2) {
            cbOption.setUI(new MicrobeJCheckBoxUI());
        }
        jSlider1.setUI(new MicrobeJSliderUI(jSlider1));
        jSlider2.setUI(new MicrobeJSliderUI(jSlider2));

        // The UI is set before the ranges. Slider 1 spans 0 to 2000 and slider 2 spans 0 to 200.
        jSlider1.setMinimum(0);
        jSlider1.setMaximum(2000);
        jSlider2.setMinimum(0);
        jSlider2.setMaximum(200);
        tSubParticleTolerance1.addFocusListener(this);

        jLabel143.setVisible(false);
        jLabel144.setVisible(true);
        cbSignalRatio.setVisible(false);
        cbSignalCorrelation.setVisible(true);
        jPanel4.setVisible(false);
        jPanel3.setVisible(false);

        // Renderers are installed after the models have been set above.
        cbListImage.setRenderer(new ChannelBoxRenderer(this));
        FilterBacteriaMode.setRenderer(new BacteriaBoxRenderer());
        bContour.setIcon(MJ.getIcon("shapeOption"));

    }
}
