/*
 * Builds the main tabbed settings panel with six tabs: Experiment, Images, Bacteria, Maxima,
 * Templates and Log. Each tab holds one sub-panel placed into a layered pane that initComponents
 * creates, so the constructor must run initComponents before adding the sub-panels. Settings
 * travel as a Property tree: setParameters hands it out to the sub-panels and checkboxes, and
 * getParameters gathers a new tree back in the same keys. Checkbox toggles, image changes and
 * status messages call refreshMainPanels, which recolours the tabs and swaps their icons using tab
 * indices fixed by the order of addTab calls.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as the MicrobeJFrame that its sub-panels receive as their owner, and forwards refresh and
 * memory requests up to its own parent frame when there is one. It also listens to its own
 * resizes, to image changes from the image panel and to template changes from the template panel.
 */
public class MicrobeJPanel extends JPanel implements MicrobeJFrame, ParentPanel, ComponentListener, ImageChangedListener, TemplateChangedListener {

    /**
     * May be null. refreshControls and refreshTemplateControls then do nothing upward, and
     * clearMemory falls back to MJ.clearMemory.
     */
    private final MicrobeJFrame parent;
    private final InfoPanel infoPanel;
    private final ImagePanel imagePanel;
    private final BacteriaPanel bacteriaPanel;
    private final MultiMaximaPanel maximaPanel;
    private final TemplatePanel templatePanel;
    private final LogPanel logPanel;
    /**
     * getListPanel hands this null out as is, so its callers must handle null outside dev mode.
     */
    private final EditListPanel listPanel; // only created in dev mode
    /**
     * Mirrors the selected tab index, which the tab listener updates. addStatus compares it with 5
     * to decide whether the Log view is redrawn at once.
     */
    private int indexPanel;
    /**
     * Starts as an empty ImPlus so it is never null before setImage first replaces it.
     */
    private ImPlus image;
    private final ImageIcon experimentIconActive;
    private final ImageIcon warningIconActive;
    private final ImageIcon warningIconInactive;
    private final ImageIcon bacteriaIconActive;
    private final ImageIcon bacteriaIconInactive;
    private final ImageIcon maximaIconActive;
    private final ImageIcon maximaIconInactive;
    private final ImageIcon templateIconActive;
    private final ImageIcon templateIconInactive;
    private final ImageIcon imageIconActive;
    private final ImageIcon imageIconInactive;
    /**
     * Set by addStatus for any status whose type is not 0, and cleared when the Log tab is
     * selected. It decides which icon tab 5 shows.
     */
    private boolean warning;
    /**
     * Read from BATCH_FOLDER in setParameters and written back unchanged by getParameters. No
     * control on this panel edits it.
     */
    private String batchPath;

    /**
     * Same as the two-argument constructor with debug turned off.
     */
    public MicrobeJPanel(MicrobeJFrame frame) {
        this(frame, false);
    }
    
    /**
     * The order of steps matters. Icons and the placeholder image are set first, initComponents
     * then creates the layered panes, the sub-panels are added into those panes, and listeners are
     * wired. Settings are loaded last because setParameters reads every checkbox and sub-panel.
     */
    public MicrobeJPanel(MicrobeJFrame parent, boolean debug) {

        this.parent = parent;
        warning = false;
        indexPanel = 0;
        experimentIconActive = MJ.getIcon("experiment_active");
        warningIconActive = MJ.getIcon("warning_active");
        warningIconInactive = MJ.getIcon("warning_inactive");
        bacteriaIconActive = MJ.getIcon("bacteria_active");
        bacteriaIconInactive = MJ.getIcon("bacteria_inactive");
        templateIconActive = MJ.getIcon("template_active");
        templateIconInactive = MJ.getIcon("template_inactive");
        maximaIconActive = MJ.getIcon("maxima_active");
        maximaIconInactive = MJ.getIcon("maxima_inactive");
        imageIconActive = MJ.getIcon("image_active");
        imageIconInactive = MJ.getIcon("image_inactive");
        image = new ImPlus();

        // Must run before any sub-panel is added, since the layered panes that receive them are
        // created here.
        initComponents();

        // Only the info and image panels receive the debug flag. The bacteria panel is always
        // built with false.
        infoPanel = new InfoPanel(this, debug);
        infoPanel.setLocation(0, 0);
        jLayeredPane4.add(infoPanel, JLayeredPane.DEFAULT_LAYER);

        // The image panel fills its controls and its list of images right away, so the Images tab
        // is populated before any settings are loaded.
        imagePanel = new ImagePanel(this, debug);
        jLayeredPane1.add(imagePanel, JLayeredPane.DEFAULT_LAYER);
        imagePanel.setLocation(0, 0);
        imagePanel.updatePanel();
        imagePanel.refreshListOfImages();

        bacteriaPanel = new BacteriaPanel(this, false);
        jLayeredPane2.add(bacteriaPanel, JLayeredPane.DEFAULT_LAYER);
        bacteriaPanel.setLocation(0, 0);

        // The maxima panel is built with true and has tracking turned on. Its parameter panel is
        // set to the bacteria panel, which links the two detection stages.
        maximaPanel = new MultiMaximaPanel(this, true);
        maximaPanel.setTrackingActive(true);
        jMaximaPane.add(maximaPanel, JLayeredPane.DEFAULT_LAYER);
        // The maxima pane gets its own resize listener that matches the sub-panel to the pane's
        // full size. That is why componentResized here leaves maximaPanel out.
        jMaximaPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                maximaPanel.setSize(jMaximaPane.getSize());
            }
        });
        maximaPanel.setLocation(0, 0);
        maximaPanel.setParameterPanel(bacteriaPanel);

        templatePanel = new TemplatePanel(this);
        jLayeredPaneTemplate.add(templatePanel, JLayeredPane.DEFAULT_LAYER);
        templatePanel.setLocation(0, 0);

        logPanel = new LogPanel(this);
        jLayeredLogPanel.add(logPanel, JLayeredPane.DEFAULT_LAYER);
        logPanel.setLocation(0, 0);
        
        // The list panel starts with an empty ListOfParticle and exists only when MJ reports dev
        // mode.
        listPanel = MJ.isDevMode() ? new EditListPanel(new ListOfParticle(), true) : null;

        // The tabbed pane and the four checkboxes get custom UI delegates so they match the
        // plugin's look.
        jTabbedPaneMain.setUI(new MicrobeJTabbedPaneUI());
        cbLog1.setUI(new MicrobeJCheckBoxUI());
        cbMaximaDetection.setUI(new MicrobeJCheckBoxUI());
        cbParticleDetection.setUI(new MicrobeJCheckBoxUI());
        cbTemplate.setUI(new MicrobeJCheckBoxUI());
        
        // The index checks follow the tab order from initComponents: 2 is Bacteria, 3 is Maxima
        // and 5 is Log. Index 5 is tested twice. The first test clears the warning and redraws the
        // icons, and the second refreshes the log view. Selecting Bacteria also pushes the current
        // maxima labels into the bacteria panel, so it shows labels edited on the Maxima tab.
        ChangeListener tabListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent ce) {
                JTabbedPane source = (JTabbedPane) ce.getSource();
                indexPanel = source.getSelectedIndex();
                if (indexPanel == 5) {
                    warning = false;
                    refreshMainPanels();
                }
                if (indexPanel == 2) {
                    bacteriaPanel.refreshControls();
                    bacteriaPanel.updateMaximaLabels(maximaPanel.getLabels());
                }
                if (indexPanel == 3) {
                    maximaPanel.refreshControls();
                }
                if (indexPanel == 5) {
                    logPanel.updatePanel();
                }
            }
        };
        jTabbedPaneMain.addChangeListener(tabListener);

        // Resize events from this panel drive componentResized, which sizes every sub-panel except
        // the maxima panel.
        addComponentListener(this);

        // Image changes from the image panel reach this panel, the bacteria and maxima panels, and
        // the parent frame when it also implements ImageChangedListener.
        imagePanel.addImageChangedListener(this);
        imagePanel.addImageChangedListener(bacteriaPanel);
        imagePanel.addImageChangedListener(maximaPanel);
        if (this.parent instanceof ImageChangedListener) {
            imagePanel.addImageChangedListener((ImageChangedListener) this.parent);
        }
        templatePanel.addTemplateChangedListener(this);

        // Loads the stored settings last. An empty path skips loading, so no refresh or status
        // message happens here in that case.
        setParameters(MJ.INI_PATH);
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    /**
     * Gives each sub-panel this panel's size less fixed margins of 15 and 63 pixels. For example,
     * 800x600 gives 785x537. The maxima panel is sized by its own pane listener instead.
     */
    @Override
    public void componentResized(ComponentEvent e) {
        Dimension size = getSize();
        Dimension dimension = new Dimension(size.width - 15, size.height - 63);
        if (infoPanel != null) {
            infoPanel.setSize(dimension);
        }
        if (imagePanel != null) {
            imagePanel.setSize(dimension);
        }
        if (bacteriaPanel != null) {
            bacteriaPanel.setSize(dimension);
        }
        if (templatePanel != null) {
            templatePanel.setSize(dimension);
        }
        if (logPanel != null) {
            logPanel.setSize(dimension);
        }
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    public void setModeCurrentImage(boolean modeCurrentImage) {
        if (imagePanel != null) {
            imagePanel.setModeCurrentImage(modeCurrentImage);
        }
    }

    /**
     * Passes the loading flag to the image, bacteria and maxima panels only. The info, template
     * and log panels are not told.
     */
    public void setLoadingState(boolean loading) {
        if (imagePanel != null) {
            imagePanel.setLoadingState(loading);
        }
        if (bacteriaPanel != null) {
            bacteriaPanel.setLoadingState(loading);
        }
        if (maximaPanel != null) {
            maximaPanel.setLoadingState(loading);
        }
    }

    /**
     * Forwards to the parent frame and does nothing when there is none.
     */
    @Override
    public void refreshControls() {
        if (parent != null) {
            parent.refreshControls();
        }
    }

    /**
     * The maxima controls are refreshed afterwards because they depend on the particle detection
     * checkbox as well as their own.
     */
    public void refreshBacteriaControls() {
        if (bacteriaPanel != null) {
            bacteriaPanel.refreshControls(cbParticleDetection.isSelected());
        }
        refreshMaximaControls();
    }

    /**
     * Gives the maxima panel both checkbox states, because maxima detection relies on the particle
     * detection choice too.
     */
    public void refreshMaximaControls() {
        if (maximaPanel != null) {
            maximaPanel.refreshControls(cbMaximaDetection.isSelected(), cbParticleDetection.isSelected());
        }
    }

    /**
     * After the template panel follows its checkbox, the parent frame is asked to refresh its own
     * controls.
     */
    public void refreshTemplateControls() {
        if (templatePanel != null) {
            templatePanel.refreshControls(cbTemplate.isSelected());
        }
        if (parent != null) {
            parent.refreshControls();
        }
    }

    /**
     * Tab indices 0 to 5 follow the addTab order in initComponents. Tabs 1 to 4 turn black and
     * show the active icon when their stage is on, and turn gray otherwise. Tab 0 always shows the
     * active icon, and tab 5 shows the warning icon only while warning is set. If there is no
     * image panel, the Images tab counts as active.
     */
    public void refreshMainPanels() {
        Color black = Color.black;
        Color gray = Color.gray;
        if (jTabbedPaneMain != null) {
            boolean imageActive = imagePanel != null ? imagePanel.isImageActive() : true;
            jTabbedPaneMain.setForegroundAt(1, imageActive ? black : gray);
            jTabbedPaneMain.setForegroundAt(2, cbParticleDetection.isSelected() ? black : gray);
            jTabbedPaneMain.setForegroundAt(3, cbMaximaDetection.isSelected() ? black : gray);
            jTabbedPaneMain.setForegroundAt(4, cbTemplate.isSelected() ? black : gray);

            jTabbedPaneMain.setIconAt(0, experimentIconActive);
            jTabbedPaneMain.setIconAt(1, imageActive ? imageIconActive : imageIconInactive);
            jTabbedPaneMain.setIconAt(2, cbParticleDetection.isSelected() ? bacteriaIconActive : bacteriaIconInactive);
            jTabbedPaneMain.setIconAt(3, cbMaximaDetection.isSelected() ? maximaIconActive : maximaIconInactive);
            jTabbedPaneMain.setIconAt(4, cbTemplate.isSelected() ? templateIconActive : templateIconInactive);
            jTabbedPaneMain.setIconAt(5, warning ? warningIconActive : warningIconInactive);
        }
    }

    /**
     * This panel supplies no parameter tester and always returns null.
     */
    @Override
    public ParameterTester getTester(ImPlus testImage, Property parameters, boolean currentPosition, boolean detection, Overlay overlay) {
        return null;
    }

    /**
     * Passes the stored settings to the panels composing the user interface
     */
    public final void setParameters(String path) {
        // Uses repair code 0, which reports "Settings loaded".
        setParameters(path, 0);
    }

    /**
     * An empty path does nothing at all: nothing is loaded, nothing is refreshed and no status is
     * shown.
     */
    public final void setParameters(String path, int repair) {
        if (path.length() > 0) {
            this.setParameters(Property.load(path), repair);
        }
    }

    public final void setParameters(Property parameters) {
        setParameters(parameters, 0);
    }

    /**
     * A null Property is replaced by an empty one, so every key falls back to its default;
     * particle detection, for example, defaults to true. The checkboxes are set first so that the
     * refresh calls at the end see the new states. Info and template settings are applied before
     * old-format keys are converted, and bacteria, maxima and image settings after. The repair
     * code only chooses the status message.
     */
    public final void setParameters(Property parameters, int repair) {
        Property theProperties = parameters != null ? parameters : new Property();
        batchPath = theProperties.getS("BATCH_FOLDER", "");
        
        cbParticleDetection.setSelected(theProperties.getB("DETECTION_BACTERIA", true));
        cbMaximaDetection.setSelected(theProperties.getB("DETECTION_SUBPARTICLE"));
        cbTemplate.setSelected(theProperties.getB("TEMPLATE"));
        infoPanel.setParameters(theProperties);
        templatePanel.setParameters(theProperties);
        
        // Compatibility with settings stored in the older "particle_N" format
        if (theProperties.contains("particle_0")) {
            MJ.showWarning("Settings were updated to include new features available from the version 5.10n. Please save them fo future use.");
            Property particleProperties = theProperties.getP("particle_0");
            // Old settings stored the bacteria stage as particle_0 and the maxima as particle_1 to
            // particle_N. With MAXIMA_NB = 2, particle_1 and particle_2 become maxima[0] and
            // maxima[1]. MAXIMA_NB defaults to 1, and the old keys are left in place beside the
            // new ones.
            int maximaNb = theProperties.getI("MAXIMA_NB", 1);
            Property[] maximaProperties = new Property[maximaNb];
            for (int index = 0; index < maximaNb; index++) {
                maximaProperties[index] = theProperties.getP("particle_" + (index + 1));
            }
            theProperties.set("bacteria", particleProperties);
            theProperties.set("maxima", maximaProperties);
        }
        
        bacteriaPanel.setParameters(theProperties.getP("bacteria"));
        // When there is no maxima entry, the fallback is a one-element array whose only entry is
        // null.
        maximaPanel.setParameters(theProperties.getArrayP("maxima", new Property[1]));
        imagePanel.setParameters(theProperties);
        // Refreshes the controls in the same order as updateFrame, except that the tab colours are
        // redrawn after the sub-panel controls.
        refreshBacteriaControls();
        refreshTemplateControls();
        refreshMainPanels();
        refreshControls();
        // Code 1 marks default settings and code 2 marks previous settings. Any other value gives
        // the plain message.
        switch (repair) {
            case 1:
                MJ.showStatus("Default settings loaded");
                break;
            case 2:
                MJ.showStatus("Previous settings loaded");
                break;
            default:
                MJ.showStatus("Settings loaded");
        }
    }

    /**
     * Gives every sub-panel an empty Property so each uses its own defaults, and reports "Default
     * settings loaded".
     */
    public void setDefaultParameters() {
        setParameters(new Property(), 1);
    }

    @Override
    public Property getParameters() {
        // Collects the settings as for a full run: not limited to the current position, and with
        // detection on.
        return getParameters(false, true);
    }

    /**
     * Returns the parameters collected from all panels
     */
    public Property getParameters(boolean currentPosition, boolean detection) {
        Property generalProperties = new Property();
        generalProperties.set("BATCH_FOLDER", batchPath);
        generalProperties.set("DETECTION_BACTERIA", cbParticleDetection.isSelected());
        generalProperties.set("DETECTION_SUBPARTICLE", cbMaximaDetection.isSelected());
        generalProperties.set("TEMPLATE", cbTemplate.isSelected());
        infoPanel.getParameters(generalProperties);
        imagePanel.getParameters(generalProperties);
        templatePanel.getParameters(generalProperties);
        
        Property bacteriaProperties = bacteriaPanel.getParameters();
        bacteriaProperties.set("CURRENT_POSITION", currentPosition);
        bacteriaProperties.set("DETECTION", detection);
        generalProperties.set("bacteria", bacteriaProperties);

        Property[] maximaProperties = maximaPanel.getParameters();
        for (int i=0; i<maximaProperties.length; i++) {
            maximaProperties[i].set("CURRENT_POSITION", currentPosition);
            maximaProperties[i].set("DETECTION", detection);
        }
        generalProperties.set("maxima", maximaProperties);
        return generalProperties;
    }

    @Override
    public Property getDetectionParameters() {
        // Returns only the image panel's settings, or an empty Property when there is no image
        // panel.
        return imagePanel != null ? imagePanel.getParameters() : new Property();
    }

    /**
     * Redraws the tab icons first, then the bacteria, maxima and template controls, and finally
     * the parent frame.
     */
    public void updateFrame() {
        refreshMainPanels();
        refreshBacteriaControls();
        refreshTemplateControls();
        refreshControls();
    }
    
    @Override
    public void setTemplate(Template template) {
        refreshControls();
    }

    /**
     * Stores the current image and refreshes the tabs
     */
    @Override
    public final void setImage(ImPlus currentImage) {
        // Redraws the tabs after storing the image, since the Images tab's colour and icon follow
        // the image panel's state.
        image = currentImage;
        refreshMainPanels();
    }

    @Override
    public final void setCalibration(ImCalibration calibration) {
        
    }

    /**
     * Rebuilds the image the Images tab names now (e.g. a folder chosen since) and returns it
     */
    public ImPlus getImage() {
        // image is read only after updateImages returns, so any replacement made through setImage
        // during that call is the one returned.
        imagePanel.updateImages();
        return image;
    }

    /**
     * Stop all process before closing Microbej
     */
    public void close() {
        // Closes the image, bacteria, maxima and log panels in that order. The info and template
        // panels are not closed here.
        imagePanel.close();
        bacteriaPanel.close();
        maximaPanel.close();
        logPanel.close();
    }

    public String getExperimentName() {
        return infoPanel != null ? infoPanel.getExperimentName() : "";
    }
    
    /**
     * Reflects only the checkbox. Unlike isTemplateActive, it does not ask the sub-panel.
     */
    public boolean isBacteriaActive() {
        return cbParticleDetection.isSelected();
    }
    
    public boolean isMaximaActive() {
        return cbMaximaDetection.isSelected();
    }
    
    public boolean isTemplateActive() {
        // True only when the checkbox is ticked and the template panel itself reports an active
        // template.
        return cbTemplate.isSelected() && templatePanel != null && templatePanel.isActive();
    }

    public Template getTemplate() {
        return templatePanel.getTemplate();
    }
    
    @Override
    public void setTemplateActive(boolean active) {
        cbTemplate.setSelected(active);
        refreshMainPanels();
        refreshTemplateControls();
        refreshControls();
    }
    
    public boolean isImageActive() {
        // False when there is no image panel. refreshMainPanels instead treats that case as
        // active.
        return imagePanel != null ? imagePanel.isImageActive() : false;
    }
    
    @Override
    public boolean isDarkBackground() {
        // Always false, whatever the images contain.
        return false;
    }
    
    @Override
    public void updateColor(Color color) {
    }
    
    /**
     * False when there is no image panel.
     */
    public boolean isMultiField() {
        return imagePanel != null ? imagePanel.isMultiField() : false;
    }

    public void addStatus(Status status) {
        // A null status or a status of type 0 leaves the warning alone. Any other type sets it and
        // turns the Log tab icon to its warning form.
        if (status != null && status.getType() != 0) {
            warning = true;
            refreshMainPanels();
        }
        // While the Log tab is showing, the status is added and the view redrawn at once.
        // Otherwise it is only stored, and the view updates when the tab is next selected.
        if (logPanel != null) {
            if (indexPanel == 5) {
                logPanel.addAndUpdate(status);
            } else {
                logPanel.add(status);
            }
        }
    }
    
    public void selectImage(String path) {
        if (imagePanel != null) {
            imagePanel.selectImage(path);
        }
    }
    
    public void addTemplate(String path) {
        // Only a successful load switches templates on and moves to tab 4, the Templates tab. That
        // tab change fires the tab listener, which has no branch for index 4.
        if (templatePanel != null && templatePanel.addTemplate(path)) {
            cbTemplate.setSelected(true);
            jTabbedPaneMain.setSelectedIndex(4);
            refreshMainPanels();
            refreshControls();
            MJ.showStatus("Template loaded");
        }
    }

    @Override
    public void clearMemory() {
         // Lets the parent frame free memory its own way. Only when there is no parent is
         // MJ.clearMemory called directly.
         if (parent != null) {
             parent.clearMemory();
         } else {
             MJ.clearMemory();
         }
    }
    
    public EditListPanel getListPanel() {
        return listPanel;
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jTabbedPaneMain = new JTabbedPane();
        jPanelExperiment = new JPanel();
        jLabel4 = new JLabel();
        jLayeredPane4 = new JLayeredPane();
        PanelImages = new JPanel();
        jLayeredPane1 = new JLayeredPane();
        jLabel3 = new JLabel();
        PanelDetection = new JPanel();
        jLabel1 = new JLabel();
        cbParticleDetection = new JCheckBox();
        jLayeredPane2 = new JLayeredPane();
        PanelSubParticles = new JPanel();
        cbMaximaDetection = new JCheckBox();
        jLabel2 = new JLabel();
        jMaximaPane = new JLayeredPane();
        PanelOutput = new JPanel();
        jLabel48 = new JLabel();
        jLayeredPaneTemplate = new JLayeredPane();
        cbTemplate = new JCheckBox();
        jPanel1 = new JPanel();
        jLabel49 = new JLabel();
        jLayeredLogPanel = new JLayeredPane();
        cbLog1 = new JCheckBox();

        // The style argument 0 is plain and 1 is bold, so the tab names are plain while each tab
        // title is bold at 14 points.
        jTabbedPaneMain.setFont(new Font("Tahoma", 0, 12)); // NOI18N

        jPanelExperiment.setOpaque(false);

        jLabel4.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel4.setText("Experiment");

        // Each empty layered pane has a single gap that can shrink to 0 and stretch to
        // Short.MAX_VALUE, with a preferred height of 415. Its size therefore comes from the tab
        // it sits in, not from the sub-panel placed in it later.
        GroupLayout jLayeredPane4Layout = new GroupLayout(jLayeredPane4);
        jLayeredPane4.setLayout(jLayeredPane4Layout);
        jLayeredPane4Layout.setHorizontalGroup(
            jLayeredPane4Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane4Layout.setVerticalGroup(
            jLayeredPane4Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 415, Short.MAX_VALUE)
        );

        GroupLayout jPanelExperimentLayout = new GroupLayout(jPanelExperiment);
        jPanelExperiment.setLayout(jPanelExperimentLayout);
        jPanelExperimentLayout.setHorizontalGroup(
            jPanelExperimentLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelExperimentLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelExperimentLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanelExperimentLayout.createSequentialGroup()
                        .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                        .addGap(82, 524, Short.MAX_VALUE))
                    .addGroup(jPanelExperimentLayout.createSequentialGroup()
                        .addComponent(jLayeredPane4)
                        .addGap(5, 5, 5)))
            )
        );
        jPanelExperimentLayout.setVerticalGroup(
            jPanelExperimentLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelExperimentLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(jLayeredPane4)
                .addGap(5, 5, 5))
        );

        // Tab index 0, which refreshMainPanels always shows with the active experiment icon.
        jTabbedPaneMain.addTab("Experiment", jPanelExperiment);

        PanelImages.setOpaque(false);

        GroupLayout jLayeredPane1Layout = new GroupLayout(jLayeredPane1);
        jLayeredPane1.setLayout(jLayeredPane1Layout);
        jLayeredPane1Layout.setHorizontalGroup(
            jLayeredPane1Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane1Layout.setVerticalGroup(
            jLayeredPane1Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 415, Short.MAX_VALUE)
        );

        jLabel3.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel3.setText("Images");

        GroupLayout PanelImagesLayout = new GroupLayout(PanelImages);
        PanelImages.setLayout(PanelImagesLayout);
        PanelImagesLayout.setHorizontalGroup(
            PanelImagesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(PanelImagesLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelImagesLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(PanelImagesLayout.createSequentialGroup()
                        .addComponent(jLayeredPane1)
                        .addGap(5, 5, 5))
                    .addGroup(PanelImagesLayout.createSequentialGroup()
                        .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(524, Short.MAX_VALUE)))
            )
        );
        PanelImagesLayout.setVerticalGroup(
            PanelImagesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(PanelImagesLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(jLayeredPane1)
                .addGap(5, 5, 5))
        );

        // Tab index 1, coloured by whether the image panel reports an active image.
        jTabbedPaneMain.addTab("Images", PanelImages);

        PanelDetection.setOpaque(false);
        // The focus handler this calls has an empty body.
        PanelDetection.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                PanelDetectionFocusGained(evt);
            }
        });

        jLabel1.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel1.setText("Bacteria");

        cbParticleDetection.setToolTipText("Enables or disables the Particles detection.");
        cbParticleDetection.setMargin(new Insets(0, 0, 0, 0));
        cbParticleDetection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cbParticleDetectionActionPerformed(evt);
            }
        });

        GroupLayout jLayeredPane2Layout = new GroupLayout(jLayeredPane2);
        jLayeredPane2.setLayout(jLayeredPane2Layout);
        jLayeredPane2Layout.setHorizontalGroup(
            jLayeredPane2Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane2Layout.setVerticalGroup(
            jLayeredPane2Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 415, Short.MAX_VALUE)
        );

        GroupLayout PanelDetectionLayout = new GroupLayout(PanelDetection);
        PanelDetection.setLayout(PanelDetectionLayout);
        PanelDetectionLayout.setHorizontalGroup(
            PanelDetectionLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(PanelDetectionLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelDetectionLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLayeredPane2)
                    .addGroup(PanelDetectionLayout.createSequentialGroup()
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5)
                        .addComponent(cbParticleDetection, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 534, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        PanelDetectionLayout.setVerticalGroup(
            PanelDetectionLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(PanelDetectionLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelDetectionLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(cbParticleDetection, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addComponent(jLayeredPane2)
                .addGap(5, 5, 5))
        );

        // Tab index 2. Its colour follows cbParticleDetection, and selecting it refreshes the
        // bacteria panel.
        jTabbedPaneMain.addTab("Bacteria", PanelDetection);

        // Calling setEnabled on a JPanel does not pass down to its children, so the checkbox and
        // the maxima pane stay usable.
        PanelSubParticles.setEnabled(false);
        PanelSubParticles.setOpaque(false);

        cbMaximaDetection.setToolTipText("Enables or disables the Sub-Particles detection.");
        cbMaximaDetection.setMargin(new Insets(0, 0, 0, 0));
        cbMaximaDetection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cbMaximaDetectionActionPerformed(evt);
            }
        });

        jLabel2.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel2.setText("Maxima");

        // The 413 preferred height here, plus the one-pixel line border on top and bottom, matches
        // the 415 used by the other tabs.
        jMaximaPane.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        GroupLayout jMaximaPaneLayout = new GroupLayout(jMaximaPane);
        jMaximaPane.setLayout(jMaximaPaneLayout);
        jMaximaPaneLayout.setHorizontalGroup(
            jMaximaPaneLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jMaximaPaneLayout.setVerticalGroup(
            jMaximaPaneLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 413, Short.MAX_VALUE)
        );

        GroupLayout PanelSubParticlesLayout = new GroupLayout(PanelSubParticles);
        PanelSubParticles.setLayout(PanelSubParticlesLayout);
        PanelSubParticlesLayout.setHorizontalGroup(
            PanelSubParticlesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(PanelSubParticlesLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelSubParticlesLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(PanelSubParticlesLayout.createSequentialGroup()
                        .addComponent(jMaximaPane)
                        .addGap(5, 5, 5))
                    .addGroup(PanelSubParticlesLayout.createSequentialGroup()
                        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5)
                        .addComponent(cbMaximaDetection, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addGap(339, 539, Short.MAX_VALUE)))
            )
        );
        PanelSubParticlesLayout.setVerticalGroup(
            PanelSubParticlesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(PanelSubParticlesLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelSubParticlesLayout.createParallelGroup(Alignment.CENTER)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbMaximaDetection, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addComponent(jMaximaPane)
                .addGap(5, 5, 5))
        );

        // Tab index 3. Its colour follows cbMaximaDetection, and selecting it refreshes the maxima
        // panel.
        jTabbedPaneMain.addTab("Maxima", PanelSubParticles);

        PanelOutput.setOpaque(false);

        jLabel48.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel48.setText("Templates");

        GroupLayout jLayeredPane5Layout = new GroupLayout(jLayeredPaneTemplate);
        jLayeredPaneTemplate.setLayout(jLayeredPane5Layout);
        jLayeredPane5Layout.setHorizontalGroup(
            jLayeredPane5Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane5Layout.setVerticalGroup(
            jLayeredPane5Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 415, Short.MAX_VALUE)
        );

        cbTemplate.setToolTipText("Enables or disables the Sub-Particles detection.");
        cbTemplate.setMargin(new Insets(0, 0, 0, 0));
        cbTemplate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cbTemplateActionPerformed(evt);
            }
        });

        GroupLayout PanelOutputLayout = new GroupLayout(PanelOutput);
        PanelOutput.setLayout(PanelOutputLayout);
        PanelOutputLayout.setHorizontalGroup(
            PanelOutputLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(PanelOutputLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelOutputLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(PanelOutputLayout.createSequentialGroup()
                        .addComponent(jLabel48, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5)
                        .addComponent(cbTemplate, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 519, Short.MAX_VALUE))
                    .addComponent(jLayeredPaneTemplate))
                .addGap(5, 5, 5))
        );
        PanelOutputLayout.setVerticalGroup(
            PanelOutputLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(PanelOutputLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(PanelOutputLayout.createParallelGroup(Alignment.CENTER)
                    .addComponent(cbTemplate, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel48, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addComponent(jLayeredPaneTemplate)
                .addGap(5, 5, 5))
        );

        // Tab index 4. Its colour follows cbTemplate, and addTemplate selects it after a
        // successful load.
        jTabbedPaneMain.addTab("Templates", PanelOutput);

        jPanel1.setOpaque(false);

        jLabel49.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel49.setText("Log");

        GroupLayout jLayeredPane6Layout = new GroupLayout(jLayeredLogPanel);
        jLayeredLogPanel.setLayout(jLayeredPane6Layout);
        jLayeredPane6Layout.setHorizontalGroup(
            jLayeredPane6Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane6Layout.setVerticalGroup(
            jLayeredPane6Layout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 415, Short.MAX_VALUE)
        );

        // This checkbox switches logging through MJ.initLog. No setting is stored for it, so
        // getParameters and setParameters never touch it.
        cbLog1.setToolTipText("Enables or disables the Particles detection.");
        cbLog1.setMargin(new Insets(0, 0, 0, 0));
        cbLog1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cbLog1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLayeredLogPanel)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel49, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5)
                        .addComponent(cbLog1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 554, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.CENTER)
                    .addComponent(cbLog1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel49, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addComponent(jLayeredLogPanel)
                .addGap(5, 5, 5))
        );

        // Tab index 5. Its icon shows the warning state, and selecting it clears the warning and
        // updates the log view.
        jTabbedPaneMain.addTab("Log", jPanel1);

        // The tabbed pane fills this whole panel with zero gaps on every side.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jTabbedPaneMain)
                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jTabbedPaneMain)
                .addGap(0, 0, 0))
        );
    }

    /**
     * Each detection checkbox handler redraws the tabs, refreshes the sub-panels tied to that
     * checkbox, then notifies the parent. Here both the bacteria and maxima controls are refreshed
     * because maxima depend on particle detection.
     */
    private void cbParticleDetectionActionPerformed(ActionEvent evt) {
        refreshMainPanels();
        refreshBacteriaControls();
        refreshControls();
    }

    private void PanelDetectionFocusGained(FocusEvent evt) {
    }

    /**
     * Only the maxima controls are refreshed, since the bacteria panel does not read this
     * checkbox.
     */
    private void cbMaximaDetectionActionPerformed(ActionEvent evt) {
        refreshMainPanels();
        refreshMaximaControls();
        refreshControls();
    }

    private void cbTemplateActionPerformed(ActionEvent evt) {
        refreshMainPanels();
        refreshTemplateControls();
        refreshControls();
    }

    /**
     * The parent frame is not notified, and the tab colours do not depend on this checkbox.
     */
    private void cbLog1ActionPerformed(ActionEvent evt) {
        refreshMainPanels();
        MJ.initLog(cbLog1.isSelected());
    }

    /**
     * Assigned only inside initComponents, so these stay null until the constructor has called it.
     */
    private JPanel PanelDetection;
    private JPanel PanelImages;
    private JPanel PanelOutput;
    private JPanel PanelSubParticles;
    private JCheckBox cbLog1;
    private JCheckBox cbMaximaDetection;
    private JCheckBox cbParticleDetection;
    private JCheckBox cbTemplate;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel48;
    private JLabel jLabel49;
    private JLayeredPane jLayeredLogPanel;
    private JLayeredPane jLayeredPane1;
    private JLayeredPane jLayeredPane2;
    private JLayeredPane jLayeredPane4;
    private JLayeredPane jLayeredPaneTemplate;
    private JLayeredPane jMaximaPane;
    private JPanel jPanel1;
    private JPanel jPanelExperiment;
    private JTabbedPane jTabbedPaneMain;

}
