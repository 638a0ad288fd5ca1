/*
 * Builds and runs the particle-tracking window. It is a tabbed Swing frame whose Experiment,
 * Images, Detection, Tracking, Templates and Log tabs each hold a panel placed in a layered pane,
 * with a toolbar below for opening, saving and showing results. Settings travel as Property trees:
 * the constructor loads TrackJ.ini, setParameters pushes a tree into every panel and the particle
 * list, and getParameters gathers a fresh tree back for storing, saving or display. The shared
 * fields image, particles, experiment and parameters are kept in step with the panels by setImage,
 * load and the tab listener. Experiments come either from .exp files or from tab-separated .txt
 * track tables parsed by loadFromTxt.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.Overlay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**  
 * The TrackJ frame displays different panels for the particle tracking.
 * The experiment panel displays the information of the experiment.
 * The image and the detection panels hold the general settings to load
 * and the parameters for the particle detection respectively.
 * The tracking panel enables the particle tracking.
 * The template panel specifies the templates used to display the results.
 **/
public class TrackJ extends JFrame implements MicrobeJFrame, ImageChangedListener, TemplateChangedListener {

    /**
     * Mirrors the selected tab index and is set by the tab change listener; addStatus reads it to
     * decide whether the log panel repaints at once, and 5 is the Log tab.
     */
    private int indexPanel; // index of the selected panel
    //components
    private final iu.ducret.MicrobeJ.InfoPanel infoPanel; // experiment panel
    private final iu.ducret.MicrobeJ.ImagePanel imagePanel; // image panel
    private final iu.ducret.MicrobeJ.EditListPanel jPanelDetection; // detection panel
    private final iu.ducret.MicrobeJ.EditListPanel jPanelEditing; // tracking panel
    private final iu.ducret.MicrobeJ.TemplatePanel templatePanel;
    private final iu.ducret.MicrobeJ.LogPanel logPanel;

    //icons and buttons colors
    private boolean warning;  // set when a status with a non-zero type has been logged
    private final ImageIcon warningIconActive;  //Icon of the log tab: warning activated
    private final ImageIcon warningIconInactive; //Icon of the log tab: warning desactivated
    private final ImageIcon experimentIconActive; //Icon of the experiment tab
    private final ImageIcon imageIconActive; //Icon of the images tab
    private final ImageIcon templateIconActive; //Icon of the templates tab
    private final ImageIcon maximaIconActive; //Icon of the detection tab
    private final ImageIcon trackingIconActive; //Icon of the tracking tab

    /**
     * True while work is in progress; refreshControls disables the Save and Start buttons while it
     * is set.
     */
    private boolean loading;
    private final ImageIcon loadingIcon; // icon disappears when idle
    

    //parameters
    public ImPlus image; // active image
    /**
     * Particle list in use. It is also stored in the experiment's particle lists under
     * particleIndex, and both edit panels are bound to it, the tracking panel through its
     * time-particle view.
     */
    public iu.ducret.MicrobeJ.ListOfParticle particles;
    /**
     * Experiment that save and displayResult work on; load replaces it, and setImage clears it
     * when a different image object arrives while clear is true.
     */
    public Experiment experiment;
    /**
     * Settings tree loaded at start from INI_PATH, or taken from a loaded .exp file;
     * getParameters() builds a new tree rather than returning this one.
     */
    public iu.ducret.MicrobeJ.Property parameters;
    public static final String INI_PATH = "TrackJ.ini"; // parameter file path

    /**
     * Picks both the key in the experiment's particle lists and the settings sub-tree named
     * "particle_" plus the index, e.g. "particle_1".
     */
    public int particleIndex = 1; // index of the particle list in use
    public int particleChannelIndex = 0;
    public boolean associationActive=false;
    
    /**
     * Empty until a .ini or .xml file is opened or saved; while it is empty SaveButton1 stays
     * disabled and storeParameters writes only INI_PATH.
     */
    public String currentParametersFilePath=""; // the path of the storing parameter file
    public String currentExperimentFilePath = ""; // the path of the storing experiment file
    public String currentTemplatePath = "";
    
    public boolean displayParticle = false;
    
    /**
     * When false, setImage keeps the experiment even for a new image; load sets it false while it
     * applies loaded state and sets it back to true afterwards.
     */
    public boolean clear = true;
    
    /**
     * Order matters here. initComponents must run first because the panels are added to layered
     * panes it creates. Parameters must be loaded before particles, since the list is built from
     * the "particle_N" sub-tree. The list must exist before the detection and tracking panels that
     * wrap it.
     */
    public TrackJ() {
        MJ.initTrackJ(this); // unique frame needs to record its adress
        MJ.setLookAndFeel();
        indexPanel = 0;
        experimentIconActive =  MJ.getIcon("experiment_active");
        warningIconActive = MJ.getIcon("warning_active");
        warningIconInactive = MJ.getIcon("warning_inactive");
        imageIconActive = MJ.getIcon("image_active");
        maximaIconActive = MJ.getIcon("maxima_active");
        templateIconActive = MJ.getIcon("template_active");
        trackingIconActive = MJ.getIcon("tracking_inactive");
        loadingIcon = MJ.getLoadingIcon();
        initComponents();
        warning = false;
        // Reads the stored settings from TrackJ.ini through Property.load.
        parameters = getParameters(INI_PATH);
        image = new ImPlus();
        experiment = new Experiment();
        // Builds the list from the sub-tree for the current index and files it in the experiment
        // under the same index, so the experiment and the frame share one list object.
        particles = ListOfParticle.getListOfParticle(parameters.getP("particle_" + particleIndex));
        experiment.getListParticle().put(particleIndex, particles);
        infoPanel = new InfoPanel(this);
        infoPanel.setLocation(0, 0);
        jLayeredPane4.add(infoPanel,javax.swing.JLayeredPane.DEFAULT_LAYER);
        jPanelDetection = new EditListOfParticlePanel(particles);
        jPanelDetection.setEnabled(true);
        jPanelDetection.setLocation(0, 0);
        jLayeredPaneDetection.add(jPanelDetection, javax.swing.JLayeredPane.DEFAULT_LAYER);
        // The tracking panel gets the time-particle view of the same list, so work in either panel
        // acts on one set of particles.
        jPanelEditing = new EditListOfTimeParticlePanel(particles.getTimeParticles(true));
        jLayeredPaneEdit.setLocation(0, 0);
        jLayeredPaneEdit.add(jPanelEditing, javax.swing.JLayeredPane.DEFAULT_LAYER);
        imagePanel = new ImagePanel(this, false);
        jLayeredPaneImage.add(imagePanel, javax.swing.JLayeredPane.DEFAULT_LAYER);
        imagePanel.setLocation(0, 0);
        templatePanel = new TemplatePanel(this);
        jLayeredPaneTemplate.add(templatePanel, javax.swing.JLayeredPane.DEFAULT_LAYER);
        templatePanel.setLocation(0, 0);
        logPanel = new LogPanel(this);
        jLayeredLogPanel.add(logPanel, javax.swing.JLayeredPane.DEFAULT_LAYER);
        logPanel.setLocation(0, 0);
        // The frame registers as listener before the image list is refreshed, so any image change
        // the refresh reports can reach setImage.
        imagePanel.addImageChangedListener(this);
        imagePanel.refreshListOfImages();
        
                               
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("TrackJ v.2.1");
        setIconImages(null);
        // The frame is not resizable and no resize listener is added, so updateDimension runs only
        // once, during construction.
        setResizable(false);
        setSize(new Dimension(519, 549));
        setIconImage(MJ.getIcon("icone_tracking").getImage());

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowDeactivated(WindowEvent e) {
            }

            // Shutdown order: panels close first, then the current settings are written (to the
            // chosen parameter file if one is set, and always to TrackJ.ini), and finally the
            // frame reference held by MJ is cleared.
            @Override
            public void windowClosing(WindowEvent e) {
                close();
                storeParameters(currentParametersFilePath);
                MJ.initTrackJ(null);
            }
        });

        // Tab indices follow the addTab order in initComponents: 0 Experiment, 1 Images, 2
        // Detection, 3 Tracking, 4 Templates, 5 Log. Reordering the tabs breaks the index checks
        // below and in addStatus and refreshMainPanels.
        jTabbedPane1.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                indexPanel = jTabbedPane1.getSelectedIndex();
                if (image != null) {
                    Overlay overlay = new Overlay();
                    // On every tab change the image panel's current settings are handed to the
                    // particle list, so detection and tracking use the latest image settings.
                    particles.addParameters(getDetectionParameters());
                    // At most one edit panel is made active here: Detection activates
                    // jPanelDetection and Tracking activates jPanelEditing, while the other tabs
                    // leave both as they were.
                    if (indexPanel == 2) {
                        jPanelDetection.setActive(true);
                        jPanelEditing.setActive(false);
                    }else if(indexPanel == 3){
                        // Before the tracking panel becomes active, the time-particle view runs
                        // its changed-particle check.
                        particles.getTimeParticles(true).checkFlagParticleChanged();
                        jPanelDetection.setActive(false);
                        jPanelEditing.setActive(true);
                    } else if (indexPanel==5) {
                        warning = false;
                        logPanel.updatePanel();
                    }                   
                }
            }
        });

        //main buttons icons                
        OpenButton1.setIcon(MJ.getIcon("open_mini"));
        SaveExperimentButton1.setIcon(MJ.getIcon("save_exp_mini"));
        SaveButton1.setIcon(MJ.getIcon("save_mini"));
        SaveButton2.setIcon(MJ.getIcon("save_as_mini"));
        StartButton5.setIcon(MJ.getIcon("graph_mini"));
        // Two tools cycled by the mouse wheel on StartButton1; the chosen index maps to display
        // modes 6 and 7 in displayResult.
        final EditTool etG[] = new EditTool[]{
            new EditTool(MJ.getIcon("data_mini"), "", ""),
            new EditTool(MJ.getIcon("data_table_mini"), "", "")
        };
        
        
        StartButton1.addMouseWheelListener(new JButtonWheelListener(StartButton1, etG) {

            @Override
            public void action(int index) {
                // Wheel index 0 shows results with mode 6 and index 1 with mode 7; any other index
                // does nothing.
                switch (index) {
                    case 0:
                        displayResult(6);
                        break;
                    case 1:
                        displayResult(7);
                        break;
                }
            }
        });
        
        //custom buttons UI
        OpenButton1.setUI(new MicrobeJButtonUI());
        SaveButton1.setUI(new MicrobeJButtonUI());
        SaveButton2.setUI(new MicrobeJButtonUI());
        SaveExperimentButton1.setUI(new MicrobeJButtonUI());
        StartButton1.setUI(new MicrobeJButtonUI());
        StartButton5.setUI(new MicrobeJButtonUI());
        jTabbedPane1.setUI(new MicrobeJTabbedPaneUI());
        cbLog1.setUI(new MicrobeJCheckBoxUI());

        // pack and validate lay out the frame first, so the layered panes have real sizes by the
        // time updateDimension copies them.
        pack();
        validate();
        updateDimension();
        // The template listener is attached before setParameters, so any template change fired
        // while the stored settings are applied reaches setTemplate and the experiment.
        templatePanel.addTemplateChangedListener(this);
        // Stored settings are pushed into the panels only now, after every panel exists and has
        // been sized.
        setParameters(parameters);
        updateFrame();
        imagePanel.updatePanel();
        refreshMainPanels();
        
    }
    
    /**
     * Sizes each panel from its layered pane, one pixel shorter in height; for example a pane of
     * 494 x 448 gives a panel of 494 x 447. The panes must be laid out first, which is why the
     * constructor calls this after pack.
     */
    public final void updateDimension(){
        
        //sets the size of each panel from its layered pane
        Dimension infoPanelDimension = jLayeredPaneDetection.getSize();
        infoPanel.setSize(infoPanelDimension.width, infoPanelDimension.height-1);
        
        Dimension editTabDimension = jLayeredPaneDetection.getSize();
        jPanelDetection.setSize(editTabDimension.width, editTabDimension.height-1);
        
        Dimension plotTabDimension = jLayeredPaneEdit.getSize();
        jPanelEditing.setSize(plotTabDimension.width, plotTabDimension.height-1);
                
        Dimension imagePanelDimension = jLayeredPaneImage.getSize();
        imagePanel.setSize(imagePanelDimension.width, imagePanelDimension.height-1);
        
        Dimension templatePanelDimension = jLayeredPaneTemplate.getSize();
        templatePanel.setSize(templatePanelDimension.width, templatePanelDimension.height-1);
        
        Dimension logPanelDimension = jLayeredLogPanel.getSize();
        logPanel.setSize(logPanelDimension.width, logPanelDimension.height-1);
             
    }
    
    /**
     * Sets the busy state. It shows the loading icon only while busy, re-evaluates the buttons,
     * then passes the state to both edit panels; the null checks let it run before those panels
     * are assigned.
     */
    public void setLoadingState(boolean loadingState){
        loading = loadingState;
        jLabelLoading.setIcon(loading ? loadingIcon : null);   
        refreshControls();
        
        if (jPanelDetection!=null){
            jPanelDetection.setLoadingState(loadingState);
        }
        if (jPanelEditing!=null){
            jPanelEditing.setLoadingState(loadingState);
        }
    }
    
    @Override
    public final void refreshControls() {
        // SaveButton1 needs an idle frame and a known parameter file path; with no file opened yet
        // the path is empty and the button stays disabled. StartButton5 also needs the template
        // panel to exist and report itself active.
        SaveButton1.setEnabled(!loading && currentParametersFilePath.length()>0);
        SaveButton1.setToolTipText("Saves settings to "+currentParametersFilePath);
        StartButton1.setEnabled(!loading);
        StartButton5.setEnabled(!loading && templatePanel!=null && templatePanel.isActive());
    }
           
    @Override
    public void setTemplateActive(boolean active){
    }

    /**
     * Resets every reference to 'image' to the given image.
     * Clears the experiment when the image changes.
     *
     * @param img the new image of reference.
     */    
    @Override
    public void setImage(ImPlus img) {
        // Compares references, not content. Passing the same object again keeps the experiment,
        // while a different object clears it unless load has set clear to false.
        if ((image != img) && clear){
            experiment.clear();
        }
        image = img;
        // The new image is then handed to both edit panels and to the particle list's settings, so
        // all three work on the same image.
        jPanelDetection.setImage(image);
        jPanelEditing.setImage(image);
        particles.getParameters().setImage(image);
    }
        
    @Override
    public final void setCalibration(iu.ducret.MicrobeJ.ImCalibration calibration) {
        // Passes the calibration on to the detection and tracking panels.
        jPanelDetection.setCalibration(calibration);
        jPanelEditing.setCalibration(calibration);
    }
    
    /**
     * Updates frame when only required.
     *
     */
    public final void updateFrame() {
        // Only re-evaluates button states.
        refreshControls();
    }

    @Override
    public void setTemplate(Template template){
        // Stores the chosen template in the experiment and re-evaluates the buttons, since
        // StartButton5 depends on the template panel state.
        experiment.setTemplate(template);
        refreshControls();
    }
    
    /**
     * Closes all panels.
     *
     */
    public void close() {
        // Closes the image, detection, tracking and log panels; the info and template panels are
        // not closed here.
        imagePanel.close();
        jPanelDetection.close();
        jPanelEditing.close();
        logPanel.close();
    }
    
    /**
     * Loads an Experiment from an experiment (*.exp) or a track (*.txt) file path.
     *
     */
    public final boolean load(String path) {
            // The path is matched with contains rather than a suffix test, and .exp is tried
            // before .txt; any other path only changes the status text. The method returns false
            // in every case.
            IJ.showStatus("Loading...");
            if (path.contains(".exp")){
                // If Experiment.load yields null, nothing changes and the frame keeps its current
                // experiment.
                Experiment experiment_this = Experiment.load(path);
                if (experiment_this!=null){
                    experiment = experiment_this;   //affects experiment structure to the global experiment (same adresses)
                    // The stored index is read with -1 as fallback. When it is missing or
                    // negative, the loop picks the first array index whose list is non-null and
                    // non-empty, keeping 1 when none is; e.g. lists [null, empty, 3 particles]
                    // give index 2.
                    particleIndex = experiment.getParameters().getI("PARTICLE_INDEX", -1);
                    if (particleIndex < 0) {        //if particle index is negative
                        particleIndex = 1;
                        ListOfParticle[] lops = experiment.getListParticle().toArray();
                        for (int i = 0; i < lops.length; i++) {
                            if (lops[i]!=null && lops[i].size() > 0) {
                                particleIndex = i;
                                break;
                            }
                        }
                    }
                    // clear stays false while the loaded state is applied, so a setImage call
                    // triggered meanwhile does not empty the experiment just loaded.
                    clear = false;
                    particles = experiment.getListParticle().get(particleIndex);
                    // Parameters and image come from the loaded experiment; the image is shown
                    // before setParameters pushes those settings into the panels.
                    parameters = experiment.getParameters();
                    image = parameters.getImage();
                    image.show();
                    setParameters(parameters);
                    // Both edit panels are rebound to the loaded list, the tracking panel through
                    // its time-particle view.
                    jPanelDetection.setList(particles);
                    jPanelEditing.setList(particles.getTimeParticles(true));
                    updateFrame();
                    clear = true;
                }
            } else if (path.contains(".txt")){ // *.txt tracks do not contain the parameters
                // A .txt file holds only tracks, so a fresh experiment is built and settings are
                // taken from the panels as they stand; the field image keeps the previous image.
                experiment = new Experiment();
                parameters = getParameters();
                // The new list is a ListOfMaxima built from the current "particle_N" settings and
                // stored under particleIndex.
                particles = new ListOfMaxima(parameters.getP("particle_" + particleIndex));
                experiment.getListParticle().put(particleIndex, particles);
                Hashtable<String, double[][]> values= loadFromTxt(path);
                // Positions are divided by the current image's length calibration; e.g. a
                // calibration of 0.5 turns X = 4.0 into 8.0. With no image the factor stays 1 and
                // values are used unchanged.
                double factor = 1;
                if (image!=null){
                    factor = 1d/image.getLengthCalibration();
                }
                clear = false;
                // The tracks are given to the new list only once built: until then it has no track
                // list, so the particles added here are not each made a track of their own, as a
                // new detection would be. Hashtable key order is unspecified, so tracks are added
                // in no particular order, not in file order.
                ArrayList<TimeParticle> tracks = new ArrayList<TimeParticle>();
                for (String o: values.keySet()){
                    double[][] pos = values.get(o);
                    TimeParticle timeParticle = null;
                    if (pos!=null && pos.length>0){
                        for (int i=0; i<pos.length; i++){
                            // SLICE is 1-based in the file and frames are 0-based here, so SLICE 3
                            // gives frameIndex 2.
                            int frameIndex = (int) (pos[i][0]-1);
                            double X = pos[i][1]*factor;
                            double Y = pos[i][2]*factor;
                            Particle particle = particles.add(frameIndex, X, Y);
                            // The first point of a name starts the track with that name and frame;
                            // later points are set into it at their own frames. loadFromTxt hands
                            // the points over sorted on SLICE.
                            if (timeParticle==null){
                                timeParticle = new TimeParticle(o, particle, particles.getParameters(), frameIndex);
                                tracks.add(timeParticle);
                            } else {
                                timeParticle.set(frameIndex, particle);
                            }
                        }
                        if (timeParticle!=null){
                            // Once all points of a track are in, its time-derived data are
                            // computed from the list settings.
                            timeParticle.updateTemporalData(particles.getParameters());
                        }
                    }
                }
                // All tracks are attached in one call after every particle has been added.
                particles.getTimeParticles(true).add(tracks.toArray(new TimeParticle[0]));
                jPanelDetection.setList(particles);
                jPanelEditing.setList(particles.getTimeParticles(true));
                updateFrame();
                clear = true;
            }
            IJ.showStatus("done");
            return false;
        }
    
    /**
     * Parses a tab-separated table whose first line names the columns and groups the rows by
     * T_NAME into per-track arrays of [SLICE, X, Y]. If T_NAME, SLICE, X or Y is missing from the
     * header, or the file is empty or unreadable, the map comes back empty. E.g. rows "a 2 10 20"
     * and "a 1 11 21" give a mapped to [[1,11,21],[2,10,20]].
     */
    private Hashtable<String, double[][]> loadFromTxt(String txtPath){
        String[] lines = readFile(txtPath);
        Hashtable<String, double[][]> map = new Hashtable<String, double[][]>();
        if (lines.length>0){
            String[][] header = new String[lines.length][];
            for (int i=0; i<lines.length; i++){
                // Every line, header included, is split on tabs. A data row with fewer fields than
                // a needed column index raises ArrayIndexOutOfBoundsException, which nothing here
                // catches.
                header[i]=lines[i].split("\t");
            }
            String[] search = {"T_NAME", "SLICE", "X", "Y"};
            int[] exist = new int[search.length];               
            for (int e=0; e<exist.length; e++){
                exist[e]=-1;
                // When a header name appears more than once, the last matching column wins, since
                // the loop does not stop at the first match.
                for (int i=0; i<header[0].length; i++) {
                    if(search[e].equals(header[0][i])) {
                        exist[e]=i;
                    }
                }
                if (exist[e]<0){
                    return map;
                }
            }
            // The set removes duplicate names, so each track is built once; its iteration order is
            // unspecified.
            Set<String> names = new HashSet<String>();
            for (int i=1; i<header.length; i++) {
                names.add(header[i][exist[0]]);
            }
            for (String name: names){
                // Sized for every line as an upper bound, then cut down by Arrays.copyOf to the j
                // rows that matched.
                double[][] tmp = new double[header.length][3];
                int j = 0;
                for (int i=1; i<header.length; i++) {
                    if (name.equals(header[i][exist[0]])){
                        tmp[j][0]= Property.toDouble(header[i][exist[1]]);
                        tmp[j][1]= Property.toDouble(header[i][exist[2]]);
                        tmp[j][2]= Property.toDouble(header[i][exist[3]]);
                        j++;
                    }
                }
                tmp = Arrays.copyOf(tmp, j);
                // Sorting on SLICE lets load start each track at its earliest frame.
                Geometry.sort(tmp, 0); //sort by time (column zero)
                map.put(name, tmp);
            }
        }
        return map;
    }
    
    /**
     * Reads all lines. On any error it reports through MJ.showError and returns what was read so
     * far, possibly an empty array; try-with-resources closes the reader in both cases.
     */
    private String[] readFile(String filePath) {
        File file =new File(filePath);
        ArrayList<String> stringList = new ArrayList<String>();
        String line;
        try (BufferedReader reader= new BufferedReader(new FileReader(file))) {
            while ((line=reader.readLine())!=null){
                stringList.add(line);
            }
        }catch (Exception e){
            MJ.showError("TrackJ.readFile: "+e);
        }
        return stringList.toArray(new String[]{});
    }

    /* Stores the actual parameters to the TrackJ.ini parameter file.
     *
     */
    public void storeParameters() {
        storeParameters("");
    }

    /**
     * Stores the parameters to a user-defined parameter file afterwards called storage file.
     *
     * @param storingFilePath the path of the user-defined parameter file where to store parameters.
     */
    public void storeParameters(String storingFilePath) {
        // Parameters are gathered fresh from the panels, and this local hides the field, which
        // stays unchanged. TrackJ.ini is always rewritten; the given file is written only when its
        // path is non-empty.
        iu.ducret.MicrobeJ.Property parameters = getParameters();
        if (storingFilePath.length() > 0) {
            parameters.store(storingFilePath);
        }
        parameters.store(INI_PATH);
    }
    
    /** 
     * Saves the Experiment according to a user-defined saving path.
     * 
     * @param savePath the user-defined saving path.
     */
    public void save(String savePath) {
        IJ.showStatus("Saving...");
        // The current panel settings go into the experiment first, so the saved file carries them
        // and load can restore them, including PARTICLE_INDEX.
        experiment.setParameters(getParameters());
        experiment.store(savePath);
        IJ.showStatus("done");
    }
    
    /**
     * Displays the results of the Experiment.
     *
     * @param mode the display mode passed to the Experiment.
     **/
    public void displayResult(int mode) {
        // Name, image and current settings are handed to the experiment before show, so the output
        // reflects the frame's state. Mode 5 comes from StartButton5, and modes 6 and 7 from the
        // wheel on StartButton1.
        MJ.loadingState(true);
        experiment.setName(getExperimentName());
        experiment.setImage(image);
        experiment.setResult(getParameters());
        experiment.show(mode);
        MJ.loadingState(false);
    }

    /**
     * Loads the parameters from the storage file.
     *
     * @param storingFilePath the path to the storage file.
     * @return a Property instance containing all the panel parameters.
     */
    public final iu.ducret.MicrobeJ.Property getParameters(String storingFilePath) {
        // Reads a settings file through Property.load. It is used at start with TrackJ.ini and for
        // .ini or .xml files the user opens.
        return iu.ducret.MicrobeJ.Property.load(storingFilePath);
    }

    /**
     *Sets all the panel parameters from a Property instance.
     *
     * @param parameters Property instance containing all the panel parameters.
     */
    public final void setParameters(iu.ducret.MicrobeJ.Property parameters) {
        // Order: the experiment path is taken from PREVIOUS_EXPERIMENT, then the info, image and
        // template panels read their keys, then the sub-tree for the current particle index is
        // prepared.
        currentExperimentFilePath = parameters.getS("PREVIOUS_EXPERIMENT");
        infoPanel.setParameters(parameters);
        imagePanel.setParameters(parameters);
        templatePanel.setParameters(parameters);
        iu.ducret.MicrobeJ.Property parametersP = parameters.getP("particle_" + particleIndex);
        iu.ducret.MicrobeJ.Property tracking = parametersP.getP("TRACKING");
        // Tracking is set on in that sub-tree, whatever the file held, and written back before the
        // same tree is given to the particle list and both edit panels.
        tracking.set("ACTIVE", true);
        parametersP.set("TRACKING", tracking);
        particles.setParameters(parametersP);
        jPanelDetection.setParameters(parametersP);
        jPanelEditing.setParameters(parametersP);
    }

    /**
     * Returns all the panel parameters collected from the panels.
     *
     */
    @Override
    public iu.ducret.MicrobeJ.Property getParameters() {
        // Builds a new tree on each call. The keys PREVIOUS_EXPERIMENT, PARTICLE_INDEX and
        // "particle_N" written here are the ones setParameters and load read back; only the list
        // at the current index is included.
        iu.ducret.MicrobeJ.Property parameters = new iu.ducret.MicrobeJ.Property();
        infoPanel.getParameters(parameters);
        imagePanel.getParameters(parameters);
        templatePanel.getParameters(parameters);
        parameters.set("PREVIOUS_EXPERIMENT", currentExperimentFilePath);
        parameters.set("PARTICLE_INDEX", particleIndex);
        // The particle settings are wrapped in a new Property before they are stored under the
        // current index key.
        parameters.set("particle_" + particleIndex, new iu.ducret.MicrobeJ.Property(particles.getParameters(true)));
        return parameters;
    }

    /**
     * Returns settings for the particle detection.
     *
     * @return Property instance containing particle detection settings.
     */
    @Override
    public iu.ducret.MicrobeJ.Property getDetectionParameters() {
        // Returns an empty tree while imagePanel has not been assigned.
        return imagePanel != null ? imagePanel.getParameters() : new iu.ducret.MicrobeJ.Property();
    }
    
    /**
     * Returns an empty name while infoPanel has not been assigned.
     */
    public String getExperimentName(){   
        return infoPanel!=null ? infoPanel.getExperimentName() : "";
    }
    
    //components handlers
    public final void refreshMainPanels() {
        // Icons are set by tab index, matching the addTab order in initComponents; only the log
        // tab icon varies, following warning.
        if (jTabbedPane1 != null) {
            jTabbedPane1.setIconAt(0, experimentIconActive);
            jTabbedPane1.setIconAt(1, imageIconActive);
            jTabbedPane1.setIconAt(2, maximaIconActive);
            jTabbedPane1.setIconAt(3, trackingIconActive);
            jTabbedPane1.setIconAt(4, templateIconActive);
            jTabbedPane1.setIconAt(5, warning ? warningIconActive : warningIconInactive);
        }
    }
    
    public void setStatus(String status) { // writes message to the status bar
        jLog.setText(status);
    }

    /**
     * Any status whose type is not 0 raises the warning flag and redraws the tab icons. The status
     * is always passed to the log panel, even when null, and the panel repaints at once only while
     * the Log tab (index 5) is selected.
     */
    public void addStatus(Status status) {
        if (status != null) {
            if (status.getType() != 0) {
                warning = true;
                refreshMainPanels();
            }
        }
        if (logPanel != null) {
            if (indexPanel == 5) {
                logPanel.addAndUpdate(status);
            } else {
                logPanel.add(status);
            }
        }
    }

    @Override
    public void clearMemory(){
        MJ.clearMemory();
    }
       

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT
     * modify this code. The content of this method is always regenerated*
     */
    private void initComponents() {

        // Builds the Swing layout with GroupLayout: six tabs, each a bold title above a layered
        // pane, plus a toolbar row at the bottom. The order of the addTab calls fixes the indices
        // used by the tab listener, addStatus and refreshMainPanels.
        jTabbedPane1 = new JTabbedPane();
        jPanelInfo = new JPanel();
        jLabel4 = new JLabel();
        jLayeredPane4 = new JLayeredPane();
        jPanel1 = new JPanel();
        jLayeredPaneImage = new JLayeredPane();
        jLabel269 = new JLabel();
        jPanel4 = new JPanel();
        jLabel270 = new JLabel();
        jLayeredPaneDetection = new JLayeredPane();
        jPanel3 = new JPanel();
        jLabel276 = new JLabel();
        jLayeredPaneEdit = new JLayeredPane();
        jPanel2 = new JPanel();
        jLabel277 = new JLabel();
        jLayeredPaneTemplate = new JLayeredPane();
        jPanel5 = new JPanel();
        jLayeredLogPanel = new JLayeredPane();
        jLabel278 = new JLabel();
        cbLog1 = new JCheckBox();
        jPanel6 = new JPanel();
        OpenButton1 = new JButton();
        SaveButton1 = new JButton();
        SaveButton2 = new JButton();
        SaveExperimentButton1 = new JButton();
        StartButton1 = new JButton();
        StartButton5 = new JButton();
        jLabelLoading = new JLabel();
        jLog = new JLabel();

        jTabbedPane1.setFont(new Font("Tahoma", 0, 12));

        jPanelInfo.setOpaque(false);

        jLabel4.setFont(new Font("Tahoma", 1, 14));
        jLabel4.setText("Experiment");

        GroupLayout jLayeredPane4Layout = new GroupLayout(jLayeredPane4);
        jLayeredPane4.setLayout(jLayeredPane4Layout);
        // The layered panes start at zero minimum width and 451 or 448 pixels high and may grow;
        // updateDimension later sizes the panels inside them from the resulting sizes.
        jLayeredPane4Layout.setHorizontalGroup(jLayeredPane4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPane4Layout.setVerticalGroup(jLayeredPane4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 451, Short.MAX_VALUE)
        );

        GroupLayout jPanelInfoLayout = new GroupLayout(jPanelInfo);
        jPanelInfo.setLayout(jPanelInfoLayout);
        jPanelInfoLayout.setHorizontalGroup(jPanelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelInfoLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelInfoLayout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addGap(0, 415, Short.MAX_VALUE))
                    .addComponent(jLayeredPane4, GroupLayout.Alignment.TRAILING))
                .addGap(5, 5, 5))
        );
        jPanelInfoLayout.setVerticalGroup(jPanelInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelInfoLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel4)
                .addGap(5, 5, 5)
                .addComponent(jLayeredPane4)
                .addGap(5, 5, 5))
        );

        // Tab 0; tabs 1 to 5 follow as Images, Detection, Tracking, Templates and Log.
        jTabbedPane1.addTab("Experiment", jPanelInfo);

        jPanel1.setOpaque(false);

        GroupLayout jLayeredPaneImageLayout = new GroupLayout(jLayeredPaneImage);
        jLayeredPaneImage.setLayout(jLayeredPaneImageLayout);
        jLayeredPaneImageLayout.setHorizontalGroup(jLayeredPaneImageLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPaneImageLayout.setVerticalGroup(jLayeredPaneImageLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 448, Short.MAX_VALUE)
        );

        jLabel269.setFont(new Font("Tahoma", 1, 14));
        jLabel269.setText("Images");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel269, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                        .addGap(56, 398, Short.MAX_VALUE))
                    .addComponent(jLayeredPaneImage, GroupLayout.Alignment.LEADING))
                .addGap(5, 5, 5))
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel269, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(jLayeredPaneImage)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Images", jPanel1);

        jPanel4.setOpaque(false);

        jLabel270.setFont(new Font("Tahoma", 1, 14));
        jLabel270.setText("Detection");

        GroupLayout jLayeredPaneDetectionLayout = new GroupLayout(jLayeredPaneDetection);
        jLayeredPaneDetection.setLayout(jLayeredPaneDetectionLayout);
        jLayeredPaneDetectionLayout.setHorizontalGroup(jLayeredPaneDetectionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPaneDetectionLayout.setVerticalGroup(jLayeredPaneDetectionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 448, Short.MAX_VALUE)
        );

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLayeredPaneDetection)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabel270, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 342, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel270, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(jLayeredPaneDetection)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Detection", jPanel4);

        jPanel3.setOpaque(false);

        jLabel276.setFont(new Font("Tahoma", 1, 14));
        jLabel276.setText("Tracking");

        GroupLayout jLayeredPaneEditLayout = new GroupLayout(jLayeredPaneEdit);
        jLayeredPaneEdit.setLayout(jLayeredPaneEditLayout);
        jLayeredPaneEditLayout.setHorizontalGroup(jLayeredPaneEditLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPaneEditLayout.setVerticalGroup(jLayeredPaneEditLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 448, Short.MAX_VALUE)
        );

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLayeredPaneEdit)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabel276, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 342, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel276, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(jLayeredPaneEdit)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Tracking", jPanel3);

        jPanel2.setOpaque(false);

        jLabel277.setFont(new Font("Tahoma", 1, 14));
        jLabel277.setText("Templates");

        GroupLayout jLayeredPaneTemplateLayout = new GroupLayout(jLayeredPaneTemplate);
        jLayeredPaneTemplate.setLayout(jLayeredPaneTemplateLayout);
        jLayeredPaneTemplateLayout.setHorizontalGroup(jLayeredPaneTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jLayeredPaneTemplateLayout.setVerticalGroup(jLayeredPaneTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 448, Short.MAX_VALUE)
        );

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel277, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 342, Short.MAX_VALUE))
                    .addComponent(jLayeredPaneTemplate))
                .addGap(5, 5, 5))
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel277, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(jLayeredPaneTemplate)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Templates", jPanel2);

        jPanel5.setOpaque(false);

        GroupLayout jLayeredLogPanelLayout = new GroupLayout(jLayeredLogPanel);
        jLayeredLogPanel.setLayout(jLayeredLogPanelLayout);
        jLayeredLogPanelLayout.setHorizontalGroup(jLayeredLogPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 494, Short.MAX_VALUE)
        );
        jLayeredLogPanelLayout.setVerticalGroup(jLayeredLogPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 448, Short.MAX_VALUE)
        );

        jLabel278.setFont(new Font("Tahoma", 1, 14));
        jLabel278.setText("Log");

        // Toggling this box switches MJ logging on or off through cbLog1ActionPerformed.
        cbLog1.setToolTipText("Enables or disables the Particles detection.");
        cbLog1.setMargin(new Insets(0, 0, 0, 0));
        cbLog1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cbLog1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLayeredLogPanel, GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(jLabel278)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cbLog1)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        jPanel5Layout.setVerticalGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel278, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbLog1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5)
                .addComponent(jLayeredLogPanel)
                .addGap(5, 5, 5))
        );

        jTabbedPane1.addTab("Log", jPanel5);

        OpenButton1.setToolTipText("Loads existing settings(*.ini or *.xml) or experiment (*.exp)");
        OpenButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                OpenButton1ActionPerformed(evt);
            }
        });

        // Starts disabled; refreshControls enables it once a parameter file path is known and
        // rewrites its tooltip with that path.
        SaveButton1.setToolTipText("Saves settings to");
        SaveButton1.setEnabled(false);
        SaveButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SaveButton1ActionPerformed(evt);
            }
        });

        SaveButton2.setToolTipText("Saves settings at the specified path");
        SaveButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SaveButton2ActionPerformed(evt);
            }
        });

        SaveExperimentButton1.setToolTipText("Saves the actual Experiment at the specified path");
        SaveExperimentButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SaveExperimentButton1ActionPerformed(evt);
            }
        });

        // StartButton1 gets no action listener here; it acts through the mouse-wheel listener
        // added in the constructor.
        StartButton1.setFont(new Font("Tahoma", 1, 18));
        StartButton1.setToolTipText("Displays the numerical and the graphical outputs into a MicrobeJ ResultsTable");
        StartButton1.setMargin(new Insets(0, 0, 0, 0));

        StartButton5.setFont(new Font("Tahoma", 1, 18));
        StartButton5.setToolTipText("Displays the specified Template");
        StartButton5.setMargin(new Insets(0, 0, 0, 0));
        StartButton5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                StartButton5ActionPerformed(evt);
            }
        });

        jLog.setFont(new Font("Tahoma", 0, 10));
        jLog.setForeground(new Color(102, 102, 102));

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        // Toolbar row: Open, Save and Save As, a wider gap, Save Experiment, the loading icon, the
        // status label taking the spare width, then StartButton5 and StartButton1, each button 25
        // pixels wide.
        jPanel6Layout.setHorizontalGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(OpenButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(SaveButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(SaveButton2, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(22, 22, 22)
                .addComponent(SaveExperimentButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addComponent(jLabelLoading, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(jLog, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(StartButton5, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(StartButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        jPanel6Layout.setVerticalGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelLoading, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(StartButton5, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLog, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(SaveExperimentButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(StartButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(SaveButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(SaveButton2, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(OpenButton1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The tab pane sits above the toolbar with 5-pixel margins, and pack then sizes the frame
        // to this layout.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPane1)
                    .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(5, 5, 5))
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jTabbedPane1)
                .addGap(2, 2, 2)
                .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5))
        );

        pack();
    }

    /**
     * Dispatch is by lowercase extension. .ini and .xml replace the parameter file path and apply
     * its settings, while .exp and .txt become the experiment path and go to load. Other
     * extensions are ignored, and a cancelled dialog gives a null file and does nothing.
     */
    private void OpenButton1ActionPerformed(ActionEvent evt) {
        FileDialog fDialog = new FileDialog(this, "Open Experiment/Parameters", FileDialog.LOAD);
        fDialog.setVisible(true);
        if (fDialog.getFile() != null) {
            String selectedFilePath = fDialog.getDirectory() + fDialog.getFile();
            if (selectedFilePath.toLowerCase().endsWith(".ini") || selectedFilePath.toLowerCase().endsWith(".xml")) {
                currentParametersFilePath = selectedFilePath;
                setParameters(getParameters(currentParametersFilePath));
            } else if (selectedFilePath.toLowerCase().endsWith(".exp") || selectedFilePath.toLowerCase().endsWith(".txt")) {
                currentExperimentFilePath = selectedFilePath;
                load(currentExperimentFilePath);
            }
             refreshControls();
        }
    }

    private void SaveButton1ActionPerformed(ActionEvent evt) {
        // Rewrites the current parameter file and TrackJ.ini; the button is enabled only when that
        // path is set.
        storeParameters(currentParametersFilePath);
    }

    private void SaveButton2ActionPerformed(ActionEvent evt) {
        FileDialog fDialog = new FileDialog(this, "Save Tracking Parameters As", FileDialog.SAVE);
        fDialog.setVisible(true);
        if (fDialog.getFile() != null) {
            currentParametersFilePath = fDialog.getDirectory() + fDialog.getFile();
            // A file name without a dot gets .ini appended: "run" becomes "run.ini", while
            // "run.v2" is kept as typed. Buttons are refreshed even after a cancel.
            if (!fDialog.getFile().contains(".")) {
                currentParametersFilePath += ".ini";
            }
            storeParameters(currentParametersFilePath);
        }
        refreshControls();
    }

    private void SaveExperimentButton1ActionPerformed(ActionEvent evt) {
        FileDialog fDialog = new FileDialog(this, "Save Experiment As", FileDialog.SAVE);
        fDialog.setVisible(true);
        if (fDialog.getFile() != null) {
            currentExperimentFilePath = fDialog.getDirectory() + fDialog.getFile();
            // Same rule with .exp: "exp1" becomes "exp1.exp", and a name with a dot is used as
            // typed.
            if (!fDialog.getFile().contains(".")) {
                currentExperimentFilePath += ".exp";
            }
            save(currentExperimentFilePath);
        }
        refreshControls();
    }

    private void StartButton5ActionPerformed(ActionEvent evt) {
        // Mode 5 displays the selected template; the button is enabled only while the template
        // panel is active.
        displayResult(5);
    }

    private void cbLog1ActionPerformed(ActionEvent evt) {
        // Passes the checkbox state to MJ.initLog.
        MJ.initLog(cbLog1.isSelected());
    }

    private JButton OpenButton1;
    private JButton SaveButton1;
    private JButton SaveButton2;
    private JButton SaveExperimentButton1;
    private JButton StartButton1;
    private JButton StartButton5;
    private JCheckBox cbLog1;
    private JLabel jLabel269;
    private JLabel jLabel270;
    private JLabel jLabel276;
    private JLabel jLabel277;
    private JLabel jLabel278;
    private JLabel jLabel4;
    private JLabel jLabelLoading;
    private JLayeredPane jLayeredLogPanel;
    private JLayeredPane jLayeredPane4;
    private JLayeredPane jLayeredPaneDetection;
    private JLayeredPane jLayeredPaneEdit;
    private JLayeredPane jLayeredPaneImage;
    private JLayeredPane jLayeredPaneTemplate;
    private JLabel jLog;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanelInfo;
    private JTabbedPane jTabbedPane1;
}
