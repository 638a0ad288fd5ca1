/*
 * Builds the Swing panel where the user chooses the images to analyse, in one of five input modes,
 * and keeps its lists of ImageJ's open images current. ImageJ open and close events rebuild the
 * three rows of open images and the combo boxes that list them. getImages turns the mode, the
 * combo selections, the folder path and the filename filters into an ImPlus, and updateImages
 * pushes it to every ImageChangedListener followed by a calibration. Settings enter through
 * setParameters and leave through getParameters as Property keys. Loading a hyperstack runs on a
 * NotifyingThread whose start and end callbacks swap the load buttons' icons.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.measure.Calibration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Listens to ImageJ for images opening and closing, and to its own loading thread. The static
 * registration made in the constructor lasts until close is called, so a panel that is thrown away
 * without close keeps receiving ImageJ events.
 */
public class ImagePanel extends javax.swing.JPanel implements ImageListener, ThreadListener {

    /**
     * Enabled state used by the no-argument refreshControls. It is package-visible, so other
     * classes in the package may change it before refreshControls runs.
     */
    boolean active = true;
    String name;
    /**
     * Image description last built by updateImages from the widgets. It is public and is replaced
     * as a whole, so a caller holding an earlier reference keeps the old object unless getImages
     * judged the new one equal and returned the same instance.
     */
    public ImPlus image;
    private final MicrobeJFrame parentFrame;
    /**
     * Titles kept parallel to aOpenedImg, row by row. Each combo model is built from one of these
     * rows, so a combo's selected index is also the index into the matching aOpenedImg row.
     */
    private String[][] aOpenedImgTitle;
    /**
     * Open images sorted into three rows by refreshListOfImages. Row 0 holds images that are
     * neither multi-channel nor binary. Row 1 holds the multi-channel images plus those same plain
     * images. Row 2 holds the binary images. After a refresh, each row ends with a null entry
     * paired with the title *none*.
     */
    private ImagePlus[][] aOpenedImg;
    /**
     * Width of the placeholder arrays built in the constructor; refreshListOfImages replaces them
     * with arrays sized by the number of open windows, so this value does not limit how many
     * images can be listed.
     */
    public static int NB_CHANNEL = 5;
    /**
     * Cleared while refreshListOfImages swaps combo models and reselects titles. This stops the
     * action events fired by those calls from rebuilding the image once per combo. It is set back
     * to true at the end of the refresh.
     */
    private boolean updateComboBox = true;
    /**
     * Fixed at construction. When true, the image combos and the folder picker stay locked, the
     * mode renderer greys all modes but the two folder modes, and isImageActive accepts folder and
     * Current modes without a path or an open window.
     */
    private final boolean batchModeActive;
    /**
     * Set by setModeCurrentImage. While true, the mode combo, the refresh button and the folder
     * controls stay disabled, so the Current mode cannot be left from this panel.
     */
    private boolean batchImageModeActive;
    /**
     * Mode used when no saved mode is known: 2 (Folder) in batch mode, 0 (Image) otherwise.
     */
    private final int defaultMode;
    /**
     * Slot 0 is the binary-mask combo, slots 1 to 4 are the channel combos, and slot 5 is the
     * single-image combo cbListImage6. The slot number matches the Property key suffix
     * IMAGE_NAME_0 to IMAGE_NAME_5, so the order here must not change.
     */
    private final JComboBox cbListImage[];
    /**
     * Filename filters in the same slot order as cbListImage: 0 is the mask, 1 to 4 the channels,
     * and 5 the single folder image. The slot number is the suffix of the IMAGE_FILTER_ keys.
     */
    private final JTextField tbCritImage[];
    /**
     * One sub-panel for each of modes 0 to 3, in IMAGE_MODE order. Mode 4 has no entry, so
     * updatePanel hides all four panels for it.
     */
    private final JPanel panels[];
    /**
     * Hold the load buttons' own icons while a loading thread shows the stop icon on both;
     * threadCompleted puts them back.
     */
    private ImageIcon tempIcon1, tempIcon2;
    private final ImageIcon stop;
    /**
     * Last loading thread started. While it is alive, loadImage interrupts it instead of starting
     * another.
     */
    private NotifyingThread openingThread;
    private final ImageIcon panelOpen;
    private final ImageIcon panelClose;
    /**
     * Notified in registration order. Duplicates are kept, so a listener added twice receives
     * every image and calibration twice.
     */
    private ArrayList<ImageChangedListener> imageChangedListeners;
    /**
     * Folder used by modes 2 and 3. It starts empty, never null; an empty path disables the folder
     * hyperstack button and, outside batch mode, makes isImageActive false for folder modes.
     */
    private String imagePath = "";
    /**
     * Mode read by setParameters, or -1 when none was stored. refreshListOfImages falls back to
     * it, then to defaultMode, whenever it gets a negative mode, as it does after every ImageJ
     * open or close event.
     */
    private int loadedMode;
    /**
     * Set only through setLoadingState. While true, imageOpened and imageClosed skip rebuilding
     * the lists.
     */
    private boolean loading;

    /**
     * Labels of the mode combo; the position of each label is the mode number used throughout: 0
     * Image, 1 Channel(s), 2 Folder, 3 Folder Ch., 4 Current. getSettingsTreeNode indexes this
     * array directly with a stored mode.
     */
    public static final String IMAGE_MODE[] = {"Image", "Channel(s)", "Folder", "Folder Ch.", "Current"};

    /**
     * Builds a panel that is not in batch mode and has no parent frame.
     */
    public ImagePanel() {
        this(null, false);
    }

    /**
     * initComponents must run first, because it creates every widget that the following lines
     * group into arrays and restyle. addImageListener makes ImageJ call this panel for every image
     * opened or closed until close is called. The image combos stay empty until setParameters or a
     * refresh fills them with open images.
     */
    public ImagePanel(MicrobeJFrame parentFrame, final boolean batchModeActive) {
        initComponents();
        imageChangedListeners = new ArrayList<>();
        cbListImage = new JComboBox[]{cbListImage0, cbListImage1, cbListImage2, cbListImage3, cbListImage4, cbListImage6};
        tbCritImage = new JTextField[]{tbCritImage0, tbCritImage1, tbCritImage2, tbCritImage3, tbCritImage4, tbCritImage6};
        panels = new JPanel[]{jPanelOpenHyperStack, jPanelOpenImage, jPanelFolderImage2, jPanelFolderImage};
        this.parentFrame = parentFrame;
        image = new ImPlus();
        cbTypeOpening.setModel(new DefaultComboBoxModel(IMAGE_MODE));
        aOpenedImg = new ImagePlus[3][NB_CHANNEL];
        aOpenedImgTitle = new String[3][NB_CHANNEL];
        stop = MJ.getIcon("stop2");
        loadImage1.setIcon(MJ.getIcon("hyperstack"));
        loadImage2.setIcon(MJ.getIcon("merge_channel"));
        refresh.setIcon(MJ.getIcon("redo"));
        panelOpen = MJ.getIcon("extend");
        panelClose = MJ.getIcon("collapse");
        ImagePlus.addImageListener(this);
        this.batchModeActive = batchModeActive;
        this.batchImageModeActive = false;
        // Batch panels start in Folder mode because the renderer leaves only the folder modes
        // shown as available there.
        this.defaultMode = this.batchModeActive ? 2 : 0;
        // The pattern accepts a range written as low-high, where each bound is an optional minus
        // sign, a run of lowercase letters or digits, and an optional decimal part, such as 1-max
        // or 2.5-10.
        tbSliceRange1.getDocument().addDocumentListener(new JTextFieldListener(tbSliceRange1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        tbSliceRange2.getDocument().addDocumentListener(new JTextFieldListener(tbSliceRange1, "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*"));
        tbSliceRange1.setUI(new MicrobeJTextUI());
        tbSliceRange2.setUI(new MicrobeJTextUI());
        tbOriginX.setUI(new MicrobeJTextUI());
        tbOriginY.setUI(new MicrobeJTextUI());
        tbScalePixel.setUI(new MicrobeJTextUI());
        tbScaleUnitName.setUI(new MicrobeJTextUI());
        for (JComboBox box : cbListImage) {
            box.setUI(new MicrobeJComboBoxUI());
        }
        cbBinary.setUI(new MicrobeJCheckBoxUI());
        cbPosition.setUI(new MicrobeJCheckBoxUI());
        cbLocation.setUI(new MicrobeJCheckBoxUI());
        cbOrigin.setUI(new MicrobeJCheckBoxUI());
        cbVirtual.setUI(new MicrobeJCheckBoxUI());
        cbScale.setUI(new MicrobeJCheckBoxUI());
        updateScale.setUI(new MicrobeJButtonUI());
        updateScale1.setUI(new MicrobeJButtonUI());
        cbTypeOpening.setUI(new MicrobeJComboBoxUI());
        jToggleButton1.setUI(new MicrobeJButtonUI());
        jToggleButton3.setUI(new MicrobeJButtonUI());
        refresh.setUI(new MicrobeJButtonUI());
        OpenFileFolder.setUI(new MicrobeJButtonUI());
        loadImage1.setUI(new MicrobeJButtonUI());
        loadImage2.setUI(new MicrobeJButtonUI());
        updateLocation.setUI(new MicrobeJButtonUI());
        updatePosition1.setUI(new MicrobeJButtonUI());
        updatePosition2.setUI(new MicrobeJButtonUI());
        updatePosition3.setUI(new MicrobeJButtonUI());
        updatePosition1.setIcon(MJ.getIcon("sliceStart"));
        updatePosition2.setIcon(MJ.getIcon("sliceActive"));
        updatePosition3.setIcon(MJ.getIcon("sliceEnd"));
        PathFolder.setUI(new MicrobeJTextUI());
        for (JTextField field : tbCritImage) {
            field.setUI(new MicrobeJTextUI());
        }
        jToggleButton1.setIcon(MJ.getIcon("overlay"));
        updateLocation.setIcon(MJ.getIcon("redo"));
        updateScale.setIcon(MJ.getIcon("redo"));
        updateScale1.setIcon(MJ.getIcon("test_2"));
        jToggleButton3.setIcon(MJ.getIcon("hyperstack"));
        updateScale1.setVisible(true);
        // The custom renderer greys the modes that are not offered in batch mode.
        cbTypeOpening.setRenderer(new ModeBoxRenderer());
    }

    /**
     * Unregisters from ImageJ. Without this call ImageJ keeps the panel in its listener list and
     * keeps calling imageOpened and imageClosed on it.
     */
    public void close() {
        ImagePlus.removeImageListener(this);
    }

    /**
     * The listener receives setImage on each updateImages and setCalibration on each scale change.
     */
    public void addImageChangedListener(ImageChangedListener listener) {
        imageChangedListeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching registration, so a listener added twice must
     * be removed twice.
     */
    public void removeImageChangedListener(ImageChangedListener listener) {
        imageChangedListeners.remove(listener);
    }

    /**
     * Restores the panel from saved settings; a null Property is treated as empty, so every field
     * falls back to its default. The order matters: the combo lists and the mode come first, with
     * the saved names selected, then the check boxes and text fields, then the folder, and only
     * then updateImages, so the rebuilt image reflects every restored value. Example: in batch
     * mode, a saved mode of 0, or a missing mode read as -1, becomes 2.
     */
    public final void setParameters(Property props) {
        Property props1 = props == null ? new Property() : props;
        // The directory is read here but applied only after the mode is restored, because
        // setDirectory shows the path in the field only while a folder mode is selected.
        final String directory = props1.getS("IMAGE_DIRECTORY", "");
        for (int i = 0; i < tbCritImage.length; i++) {
            tbCritImage[i].setText(props1.getS("IMAGE_FILTER_" + i, ""));
        }
        final String[] names = new String[cbListImage.length];
        for (int i = 0; i < cbListImage.length; i++) {
            names[i] = props1.getS("IMAGE_NAME_" + i, "");
        }
        this.loadedMode = props1.getI("IMAGE_OPENING_MODE", -1);
        if (batchModeActive && loadedMode < 2) {
            loadedMode = 2;
        }
        // Saved names are matched against the titles of images open right now; an empty name
        // selects *none*.
        refreshListOfImages(loadedMode, names);
        cbPosition.setSelected(props1.getB("POSITION_RANGE", false));// Position
        // getRange turns the min and max keys into the text of one range field, using 1 and max
        // when the keys are absent.
        tbSliceRange1.setText(props1.getRange("POSITION_MIN", "POSITION_MAX", "1", "max"));
        tbSliceRange2.setText(props1.getRange("SLICE_MIN", "SLICE_MAX", "1", "max"));
        cbLocation.setSelected(props1.getB("LOCATION_RANGE", false));// Location
        tbLocationX.setText(props1.getRange("LOCATION_X_MIN", "LOCATION_X_MAX", "0", "max"));
        tbLocationY.setText(props1.getRange("LOCATION_Y_MIN", "LOCATION_Y_MAX", "0", "max"));
        cbOrigin.setSelected(props1.getB("IMG_ORIGIN", false)); //Origin
        tbOriginX.setText(props1.getS("IMG_ORIGIN_X", "0"));
        tbOriginY.setText(props1.getS("IMG_ORIGIN_Y", "0"));
        cbScale.setSelected(props1.getB("CALIBRATION_ACTIVE", false));// Scale
        tbScalePixel.setText(props1.getS("CALIBRATION_PIXELSIZE", "1"));
        tbScaleUnitName.setText(props1.getS("CALIBRATION_UNIT", "pixel"));
        cbVirtual.setSelected(props1.getB("VIRTUAL", false)); // Virtual
        cbBinary.setSelected(props1.getB("SET_BINARY", false)); // Binary Mask
        setDirectory(directory);
        // updateImages sends the new image and a calibration to listeners; updateImageScale sends
        // the calibration again after the scale fields are restored, and refreshControls then
        // applies the enable and visibility rules for the restored mode.
        updateImages();
        updateImageScale();
        refreshControls();
    }

    /**
     * Shorthand that writes into a fresh Property.
     */
    public Property getParameters() {
        return getParameters(null);
    }

    /**
     * Writes the current state into props, or into a new Property when props is null, and returns
     * that same object. The keys mirror those read by setParameters, so a round trip restores the
     * panel. The image attached with setImage and the CALIBRATION object are written here but are
     * not read back by setParameters.
     */
    public Property getParameters(Property props) {
        Property props1 = props == null ? new Property() : props;
        // Stores the image as last built; this method does not call updateImages, so widget
        // changes since the last rebuild are not reflected in it.
        props1.setImage(image);
        props1.set("IMAGE_OPENING_MODE", getMode());
        props1.set("IMAGE_DIRECTORY", imagePath);
        props1.set("POSITION_RANGE", cbPosition.isSelected());// Position
        props1.setRange("POSITION_MIN", "POSITION_MAX", tbSliceRange1.getText());
        props1.setRange("SLICE_MIN", "SLICE_MAX", tbSliceRange2.getText());
        props1.set("LOCATION_RANGE", cbLocation.isSelected());// Location
        props1.setRange("LOCATION_X_MIN", "LOCATION_X_MAX", tbLocationX.getText());
        props1.setRange("LOCATION_Y_MIN", "LOCATION_Y_MAX", tbLocationY.getText());
        props1.set("IMG_ORIGIN", cbOrigin.isSelected()); // Origin
        props1.set("IMG_ORIGIN_X", tbOriginX.getText());
        props1.set("IMG_ORIGIN_Y", tbOriginY.getText());
        props1.set("CALIBRATION_ACTIVE", cbScale.isSelected()); // Scale
        props1.set("CALIBRATION_PIXELSIZE", tbScalePixel.getText());
        props1.set("CALIBRATION_UNIT", tbScaleUnitName.getText());
        // A calibration object is stored only while Scale is checked. Otherwise the CALIBRATION
        // key keeps whatever props already held, or stays absent in a new Property.
        if (cbScale.isSelected()) {
            props1.set("CALIBRATION", Im.getImCalibration(Property.toDouble(tbScalePixel.getText()), tbScaleUnitName.getText()));
        }
        props1.set("VIRTUAL", cbVirtual.isSelected()); // Virtual
        for (int i = 0; i < tbCritImage.length; i++) {
            props1.set("IMAGE_FILTER_" + i, tbCritImage[i].getText());
        }
        for (int i = 0; i < cbListImage.length; i++) {
            // A null selection, as with an empty combo, is stored as an empty string, which
            // setParameters turns back into the *none* entry.
            final Object selected = cbListImage[i] != null ? cbListImage[i].getSelectedItem() : null;
            props1.set("IMAGE_NAME_" + i, selected != null ? (String) selected : "");
        }
        props1.set("SET_BINARY", cbBinary.isSelected()); // Binary Mask
        return props1;
    }

    /**
     * Builds a summary tree from stored settings without needing a panel. The image line depends
     * on the mode: mode 0 shows the single-image name from slot 5, mode 1 the four channel names
     * from slots 1 to 4, modes 2 and 3 the matching filters, and mode 4 adds no image line. Mask,
     * position, location, origin and virtual stack nodes follow only when their flags are set.
     * Example: mode 3 with SET_BINARY true gives four Ch. lines, then a Binary Mask node showing
     * IMAGE_FILTER_0.
     */
    public static DefaultMutableTreeNode getSettingsTreeNode(Property props) {
        // Unlike setParameters, a missing mode defaults to 0 here, and the value indexes
        // IMAGE_MODE, so a stored mode must lie between 0 and 4.
        final int mode = props.getI("IMAGE_OPENING_MODE", 0);
        final DefaultMutableTreeNode node = new IconNode("Images [" + IMAGE_MODE[mode] + "]", MJ.getIcon("image_active"));
        switch (mode) {
            case 0:
                node.add(new IconNode("Im: " + props.getS("IMAGE_NAME_5"), MJ.getIcon("setting")));
                break;
            case 1:
                node.add(new IconNode("Ch.1: " + props.getS("IMAGE_NAME_1"), MJ.getIcon("setting")));
                node.add(new IconNode("Ch.2: " + props.getS("IMAGE_NAME_2"), MJ.getIcon("setting")));
                node.add(new IconNode("Ch.3: " + props.getS("IMAGE_NAME_3"), MJ.getIcon("setting")));
                node.add(new IconNode("Ch.4: " + props.getS("IMAGE_NAME_4"), MJ.getIcon("setting")));
                break;
            case 2:
                node.add(new IconNode("Im: " + props.getS("IMAGE_FILTER_5"), MJ.getIcon("setting")));
                break;
            case 3:
                node.add(new IconNode("Ch.1: " + props.getS("IMAGE_FILTER_1"), MJ.getIcon("setting")));
                node.add(new IconNode("Ch.2: " + props.getS("IMAGE_FILTER_2"), MJ.getIcon("setting")));
                node.add(new IconNode("Ch.3: " + props.getS("IMAGE_FILTER_3"), MJ.getIcon("setting")));
                node.add(new IconNode("Ch.4: " + props.getS("IMAGE_FILTER_4"), MJ.getIcon("setting")));
                break;
        }
        // The mask line reads IMAGE_NAME_0 for the open-image modes and IMAGE_FILTER_0 for the
        // folder modes; in mode 4 the Binary Mask node is added with no child.
        if (props.getB("SET_BINARY", false)) {
            DefaultMutableTreeNode sub = new IconNode("Binary Mask", MJ.getIcon("active"));
            switch (mode) {
                case 0:
                case 1:
                    sub.add(new IconNode("Im: " + props.getS("IMAGE_NAME_0"), MJ.getIcon("setting")));
                    break;
                case 2:
                case 3:
                    sub.add(new IconNode("Im: " + props.getS("IMAGE_FILTER_0"), MJ.getIcon("setting")));
                    break;
            }
            node.add(sub);
        }
        if (props.getB("POSITION_RANGE", false)) {
            DefaultMutableTreeNode sub = new IconNode("Position", MJ.getIcon("active"));
            // Missing bounds are shown as 0 and max, while setParameters uses 1 as the lower
            // default for the same keys.
            String frames = "Frame [" + props.getS("POSITION_MIN", "0") + "-" + props.getS("POSITION_MAX", "max") + "]";
            String slices = "Slice [" + props.getS("SLICE_MIN", "0") + "-" + props.getS("SLICE_MAX", "max") + "]";
            sub.add(new IconNode(frames, MJ.getIcon("setting")));
            sub.add(new IconNode(slices, MJ.getIcon("setting")));
            node.add(sub);
        }
        if (props.getB("LOCATION_RANGE", false)) {
            DefaultMutableTreeNode sub = new IconNode("Location", MJ.getIcon("active"));
            // The x range is joined with a bare dash and the y range with spaces around it, for
            // example x[0-max] y[0 - max].
            String active = "x[" + props.getS("LOCATION_X_MIN", "0") + "-" + props.getS("LOCATION_X_MAX", "max") + "]";
            active = active + " y[" + props.getS("LOCATION_Y_MIN", "0") + " - " + props.getS("LOCATION_Y_MAX", "max") + "]";
            sub.add(new IconNode(active, MJ.getIcon("setting")));
            node.add(sub);
        }
        if (props.getB("IMG_ORIGIN", false)) {
            DefaultMutableTreeNode sub = new IconNode("Origin", MJ.getIcon("active"));
            // X and Y are joined by a dash, so X 12 and Y 30 read [12-30].
            String active = "[" + props.getS("IMG_ORIGIN_X", "0") + "-" + props.getS("IMG_ORIGIN_Y", "0") + "]";
            sub.add(new IconNode(active, MJ.getIcon("setting")));
            node.add(sub);
        }
        if (props.getB("VIRTUAL", false)) {
            node.add(new IconNode("Virtual Stack", MJ.getIcon("active")));
        }
        return node;
    }

    /**
     * The mode is the selected index of the mode combo, so it is -1 when nothing is selected;
     * every switch on it then falls through to its default path.
     */
    public int getMode() {
        return cbTypeOpening.getSelectedIndex();
    }

    /**
     * Values outside 0 to 4 are ignored and the current mode stays. Changing the selection fires
     * the combo's action event, which runs updatePanel, and so refreshControls and updateImages.
     */
    public void setMode(int mode) {
        if (mode >= 0 && mode < cbTypeOpening.getItemCount()) {
            cbTypeOpening.setSelectedIndex(mode);
        }
    }

    /**
     * Modes 2 and 3 read images from imagePath instead of from open windows.
     */
    public boolean isFolderActive() {
        final int mode = getMode();
        return mode == 2 || mode == 3;
    }

    /**
     * The virtual stack option applies to both folder modes and to Current; refreshControls
     * enables its check box only in these modes.
     */
    public boolean isVirtualModeActive() {
        final int mode = getMode();
        return mode == 2 || mode == 3 || mode == 4;
    }

    public final void refreshControls() {
        refreshControls(active);
    }

    /**
     * Recomputes enable state, visibility and label colours from the mode, the batch flags and the
     * check boxes, without reading or rebuilding the image, so it is cheap to call after any
     * toggle. enabled false greys every input, and the batch flags lock further controls. Example:
     * in batch mode with Folder selected and enabled true, the path field, the browse button, the
     * hyperstack button, the refresh button and every image combo are disabled, while the filter
     * fields stay editable.
     */
    public final void refreshControls(boolean enabled) {
        final int mode = getMode();
        final boolean folderActive = isFolderActive();
        refresh.setEnabled(enabled && !batchImageModeActive && !isFolderActive());
        cbTypeOpening.setEnabled(enabled && !batchImageModeActive);
        tbSliceRange1.setEnabled(enabled);
        tbSliceRange2.setEnabled(enabled);
        PathFolder.setEnabled(enabled && folderActive && !batchModeActive && !batchImageModeActive);
        OpenFileFolder.setEnabled(enabled && folderActive && !batchModeActive && !batchImageModeActive);
        // Outside folder modes the field is blanked but imagePath keeps its value, so switching
        // back to a folder mode shows the path again.
        PathFolder.setText(folderActive ? imagePath : "");
        // Requires a non-empty folder, because the folder hyperstack is built from imagePath.
        loadImage1.setEnabled(enabled && !batchModeActive && folderActive && imagePath.length() > 0);
        loadImage2.setEnabled(enabled && !batchModeActive);
        // The mask row shows the filter field in folder modes and the open-image combo in modes 0
        // and 1; in Current mode both are hidden even when Binary mask is checked.
        jPanel8.setVisible(cbBinary.isSelected());
        jPanel10.setVisible(cbBinary.isSelected() && (mode == 2 || mode == 3));
        jPanel11.setVisible(cbBinary.isSelected() && (mode == 0 || mode == 1));
        jPanelPosition.setVisible(cbPosition.isSelected());
        jPanelLocation1.setVisible(cbLocation.isSelected());
        jPanelOrigin.setVisible(cbOrigin.isSelected());
        // Binary
        cbBinary.setForeground(cbBinary.isSelected() ? Color.BLACK : Color.darkGray);
        // Advanced settings        
        cbPosition.setForeground(cbPosition.isSelected() ? Color.BLACK : Color.darkGray);
        // Checked options are drawn black and unchecked ones dark grey, so the active filters
        // stand out.
        cbLocation.setForeground(cbLocation.isSelected() ? Color.BLACK : Color.darkGray);
        cbOrigin.setForeground(cbOrigin.isSelected() ? Color.BLACK : Color.darkGray);
        // Enabled only in modes 2, 3 and 4; in other modes the box keeps its checked state but
        // cannot be changed.
        cbVirtual.setEnabled(enabled && isVirtualModeActive());
        cbVirtual.setForeground(cbVirtual.isSelected() ? Color.BLACK : Color.darkGray);
        cbScale.setEnabled(enabled);
        cbScale.setForeground(cbScale.isSelected() ? Color.BLACK : Color.darkGray);
        jPanelScale.setVisible(cbScale.isSelected());
        for (JTextField field : tbCritImage) {
            field.setEnabled(enabled);
        }
        // In batch mode the open-image combos stay disabled whatever enabled is.
        for (JComboBox box : cbListImage) {
            box.setEnabled(enabled && !batchModeActive);
        }
    }

    /**
     * Reports whether the current mode has something to analyse. In modes 0 and 1 a combo counts
     * as set when its index is below the last one, which after a refresh is the *none* entry: with
     * three plain images open, a channel combo holds four entries and only indexes 0 to 2 count.
     * Folder modes need a non-empty path and Current needs at least one open ImageJ window, except
     * in batch mode, where both pass at once.
     */
    public boolean isImageActive() {
        switch (getMode()) {
            case 0:
                return cbListImage[5].getSelectedIndex() < cbListImage[5].getItemCount() - 1;
            case 1:
                for (int i = 1; i < 5; i++) {
                    if (cbListImage[i].getSelectedIndex() < cbListImage[i].getItemCount() - 1) {
                        return true;
                    }
                }
                // When no channel combo is set, control falls through to the final false.
                break;
            case 2:
            case 3:
                return batchModeActive || imagePath.length() > 0;
            case 4:
                return batchModeActive || WindowManager.getImageCount() > 0;
        }
        return false;
    }

    /**
     * Lets a caller stop list rebuilding while it opens or closes many images. The caller must
     * clear the flag again, or later ImageJ events will keep being ignored.
     */
    public void setLoadingState(boolean loading) {
        this.loading = loading;
    }

    /**
     * Shows the sub-panel of the current mode and moves the others out of view, then refreshes the
     * controls and rebuilds the image. Hidden panels are disabled, made invisible and placed 1000
     * pixels past the right edge of the layered pane, so only one panel can take input. Each panel
     * is sized from the pane's current size, which is zero before the pane has been laid out.
     */
    public final void updatePanel() {
        final int mode = getMode();
        for (int i = 0; i < panels.length; i++) {
            final Dimension size = jLayeredPaneImages.getSize();
            panels[i].setSize(size.width, size.height);
            if (i == mode) {
                panels[i].setEnabled(true);
                panels[i].setVisible(true);
                panels[i].setLocation(0, 0);
                jLayeredPaneImages.moveToFront(panels[i]);
            } else {
                panels[i].setEnabled(false);
                panels[i].setVisible(false);
                panels[i].setLocation(size.width + 1000, 0);
            }
        }
        refreshControls();
        updateImages();
    }

    /**
     * Only a selection change, or a direct call with null, switches panels; other commands the
     * combo may send are ignored.
     */
    private void cbTypeOpeningActionPerformed(java.awt.event.ActionEvent evt) {
        if (evt == null || evt.getActionCommand().equals("comboBoxChanged")) {
            updatePanel();
        }
    }

    /**
     * If the chooser yields null, setDirectory keeps the previous folder. The image is not rebuilt
     * here, so it follows the new folder only at the next updateImages.
     */
    private void OpenFileFolderActionPerformed(java.awt.event.ActionEvent evt) {
        setDirectory(new DirectoryChooser("Choose your directory").getDirectory());
        refreshControls();
    }

    /**
     * && binds tighter than ||, so a null event always rebuilds, while a combo event rebuilds only
     * when it is a selection change and updateComboBox is set, that is, outside
     * refreshListOfImages.
     */
    public final void updateImages(java.awt.event.ActionEvent evt) {
        if (evt == null || evt.getActionCommand().equals("comboBoxChanged") && updateComboBox) {
            updateImages();
        }
    }

    /**
     * Rebuilds image from the widgets and notifies listeners. The overlay toggle is enabled only
     * for images with more than one channel. The range label switches to Frames, and the slice
     * field appears, for frame/slice stacks and for any folder mode. In folder modes the virtual
     * flag is copied onto the image on every rebuild.
     */
    public final void updateImages() {
        image = getImages();
        if (image != null) {
            jToggleButton1.setEnabled(image.getNChannels() > 1);
            boolean showFrames = image.isFrameSliceStack() || isFolderActive();
            jLabelSlice.setText(showFrames ? "Frames (>):" : "Positions (>):");
            jLabelFrame.setVisible(showFrames);
            tbSliceRange2.setVisible(showFrames);
            if (isFolderActive()) {
                image.setVirtual(cbVirtual.isSelected());
            }
        }
        // Listeners are notified even when getImages returned the unchanged instance.
        fireImageChangedListener();
    }

    /**
     * Each listener gets the same image instance, then a calibration through updateImageScale, so
     * every listener sees setImage before setCalibration.
     */
    public void fireImageChangedListener() {
        for (ImageChangedListener listener : imageChangedListeners) {
            listener.setImage(image);
        }
        updateImageScale();
    }

    /**
     * A text field fires its action on Enter, so the image follows an edited channel filter only
     * then; editing without pressing Enter leaves the old image until another rebuild. The
     * handlers for filter fields 2 to 4 below work the same way.
     */
    private void tbCritImage1ActionPerformed(java.awt.event.ActionEvent evt) {
        updateImages();
    }

    private void tbCritImage2ActionPerformed(java.awt.event.ActionEvent evt) {
        updateImages();
    }

    private void tbCritImage3ActionPerformed(java.awt.event.ActionEvent evt) {
        updateImages();
    }

    private void tbCritImage4ActionPerformed(java.awt.event.ActionEvent evt) {
        updateImages();
    }

    /**
     * Returns the last built image without rebuilding it; call updateImages first if the widgets
     * may have changed.
     */
    public ImPlus getImage() {
        return image;
    }

    /**
     * Converts ImageJ's one-based position to a zero-based one: position 3 gives 2. With no image
     * it returns 0.
     */
    public int getPosition() {
        return image != null ? image.getPosition() - 1 : 0;
    }

    /**
     * Turns the mode and the widget contents into a fresh ImPlus: mode 0 wraps the chosen open
     * image, mode 1 the four chosen channel images, modes 2 and 3 a folder with one or four name
     * filters, and mode 4 a marker for the current image. In modes 0 to 3 a mask is attached when
     * Binary mask is checked and a mask is chosen. If the result equals the current image, the
     * current instance is returned, so state set on it earlier, such as a calibration from
     * updateScale1, stays.
     */
    public ImPlus getImages() {
        ImPlus out = new ImPlus();
        switch (getMode()) {
            case 0: // Single Image
                if (cbListImage[5].getSelectedIndex() >= 0) {
                    // Slot 5 indexes row 1; choosing *none* picks the trailing null entry.
                    out = new ImPlus(aOpenedImg[1][cbListImage[5].getSelectedIndex()]);
                    if (cbBinary.isSelected() && cbListImage[0].getSelectedIndex() >= 0) {
                        // The mask combo indexes row 2, the binary images; choosing *none* there
                        // passes a null mask.
                        out.setMask(aOpenedImg[2][cbListImage[0].getSelectedIndex()]);
                    }
                }
                break;
            case 1: { // Stored Channels
                // Channels left unselected stay null in the four-element array.
                ImagePlus channels[] = new ImagePlus[4];
                for (int i = 1; i < 5; i++) {
                    if (cbListImage[i] != null && cbListImage[i].getSelectedIndex() >= 0) {
                        // Channel combos index row 0, the plain images; channel n of the result
                        // comes from slot n.
                        channels[i - 1] = aOpenedImg[0][cbListImage[i].getSelectedIndex()];
                    }
                }
                out = new ImPlus(channels);
                if (cbBinary.isSelected() && cbListImage[0].getSelectedIndex() >= 0) {
                    out.setMask(aOpenedImg[2][cbListImage[0].getSelectedIndex()]);
                }
                break;
            }
            case 2: // Folder
                // The slot 5 filter selects the files for the single-image folder mode.
                out = new ImPlus(imagePath, tbCritImage[5].getText());
                // An empty mask filter means no mask, even when Binary mask is checked.
                if (cbBinary.isSelected() && tbCritImage[0].getText().length() > 0) {
                    out.setMask(new ImPlus(imagePath, tbCritImage[0].getText()));
                }
                break;
            case 3: { // Folder Channels
                // All four channel filters are passed, including empty ones, so the channel order
                // is kept.
                String channels[] = new String[4];
                for (int i = 1; i < 5; i++) {
                    if (tbCritImage[i] != null) {
                        channels[i - 1] = tbCritImage[i].getText();
                    }
                }
                out = new ImPlus(imagePath, channels);
                if (cbBinary.isSelected() && tbCritImage[0].getText().length() > 0) {
                    out.setMask(new ImPlus(imagePath, tbCritImage[0].getText()));
                }
                break;
            }
            case 4: // Current
                // Current mode carries no source of its own; setCurrent marks it, and
                // updateLocation checks that mark to read ImPlus.getCurrentImPlus instead.
                out = new ImPlus();
                out.setCurrent(true);
                break;
        }
        return out.equals(image) ? image : out;
    }

    /**
     * Selects the open image with this title in the single-image combo and sets every other combo
     * to *none*. Mode 0 is requested, but when no image is open the saved or default mode is used
     * instead.
     */
    public void selectImage(String title) {
        String[] selection = new String[6];
        Arrays.fill(selection, "");
        selection[5] = title;
        refreshListOfImages(0, selection);
    }

    /**
     * Rebuilds the lists, keeping each combo's current selection by title. The mode is reset to
     * the one read by setParameters, or to defaultMode when none was read.
     */
    public void refreshListOfImages() {
        refreshListOfImages(-1, null);
    }

    /**
     * Re-reads all ImageJ windows, sorts them into the three rows, rebuilds every combo model from
     * its row, reselects by title and finally sets the mode. names gives one title per slot; null
     * keeps each combo's current title, and an empty title selects *none*. Example: a plain image
     * A and a binary image B give row 0 {A, *none*}, row 1 {A, *none*} and row 2 {B, *none*}, so
     * the channel and single-image combos list A and *none*, and the mask combo lists B and
     * *none*.
     */
    private void refreshListOfImages(int mode, String[] names) {
        updateComboBox = false;
        if (WindowManager.getImageCount() > 0) {
            // Each row is sized for the worst case, one entry per window, since every plain image
            // is added to both row 0 and row 1.
            int[] list = WindowManager.getIDList();
            final int[] indexes = new int[3];
            Arrays.fill(indexes, 0);
            aOpenedImgTitle = new String[3][list.length];
            aOpenedImg = new ImagePlus[3][list.length];
            int index;
            for (int k = 0; k < list.length; k++) {
                ImagePlus image = WindowManager.getImage(list[k]);
                // The multi-channel test comes first, so a multi-channel binary image goes to row
                // 1, and binary images never reach row 0.
                if (ImPlus.isMultiChannel(image)) {// Stored Channels
                    index = 1;
                    aOpenedImg[index][indexes[index]] = image;
                    aOpenedImgTitle[index][indexes[index]] = image != null ? image.getTitle() : "";
                    indexes[index]++;
                } else if (ImPlus.isBinary(image)) {// Stored Stacks B&W
                    index = 2;
                    aOpenedImg[index][indexes[index]] = image;
                    aOpenedImgTitle[index][indexes[index]] = image != null ? image.getTitle() : "";
                    indexes[index]++;
                } else {//Add general images
                    // Plain images go into both row 0 and row 1, so each can serve as a channel or
                    // as the single image.
                    index = 0;
                    aOpenedImg[index][indexes[index]] = image;
                    aOpenedImgTitle[index][indexes[index]] = image != null ? image.getTitle() : "";
                    indexes[index]++;
                    //Add single images to the Channel list
                    index = 1;
                    aOpenedImg[index][indexes[index]] = image;
                    aOpenedImgTitle[index][indexes[index]] = image != null ? image.getTitle() : "";
                    indexes[index]++;
                }
            }
            for (int k = 0; k < aOpenedImgTitle.length; k++) {
                // Trims each row to its filled length plus one slot, which takes the *none* title
                // and a null image, so the last index of every combo means no image.
                aOpenedImg[k] = Arrays.copyOf(aOpenedImg[k], indexes[k] + 1);
                aOpenedImgTitle[k] = Arrays.copyOf(aOpenedImgTitle[k], indexes[k] + 1);
                aOpenedImgTitle[k][aOpenedImgTitle[k].length - 1] = "*none*";
                aOpenedImg[k][aOpenedImg[k].length - 1] = null;
            }
            // Maps each combo slot to a row: slot 0 (mask) uses row 2, slots 1 to 4 (channels) use
            // row 0, and slot 5 (single image) uses row 1.
            final int titles[] = new int[]{2, 0, 0, 0, 0, 1};
            for (int k = 0; k < cbListImage.length; k++) {
                // When names is shorter than the slot count, the remaining slots keep their
                // current selection.
                final String name = (names != null && k < names.length) ? names[k] : (String) cbListImage[k].getSelectedItem();
                // Replacing the model drops the old selection, so the remembered name is
                // reselected on the next lines.
                cbListImage[k].setModel(new DefaultComboBoxModel(aOpenedImgTitle[titles[k]]));
                if (name != null && name.length() > 0) {
                    cbListImage[k].setSelectedItem(name);
                } else {
                    // Without a name, the last entry, *none*, is chosen.
                    cbListImage[k].setSelectedIndex(aOpenedImgTitle[titles[k]].length - 1);
                }
            }
            // A negative mode is replaced by the saved mode or defaultMode; a non-negative mode
            // passed in is kept.
            if (mode < 0) {
                mode = loadedMode >= 0 ? loadedMode : defaultMode;
            }
        } else {
            // With no window open, every combo shows only *none* and every row holds a single
            // null, so the indexes used by getImages stay valid.
            final String noneList[] = {"*none*"};
            aOpenedImg = new ImagePlus[3][1];
            aOpenedImgTitle = new String[][]{noneList.clone(), noneList.clone(), noneList.clone()};
            for (JComboBox box : cbListImage) {
                box.setModel(new DefaultComboBoxModel(noneList));
                box.setSelectedIndex(0);
            }
            // In this branch the mode passed in is always replaced by the saved or default mode.
            mode = loadedMode >= 0 ? loadedMode : defaultMode;
        }
        // setMode runs while updateComboBox is still false, but the mode combo's handler does not
        // consult that flag, so the image is still rebuilt once through updatePanel.
        setMode(mode);
        updateComboBox = true;
    }

    /**
     * Enter in the path field reruns refreshControls.
     */
    private void PathFolderActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    /**
     * Called when a loading thread starts. Both load buttons save their icons and show the stop
     * icon; while the thread is alive, loadImage treats another click as a request to interrupt.
     */
    @Override
    public void threadStarted(Thread thread) {
        MJ.loadingState(true);
        tempIcon1 = (ImageIcon) loadImage1.getIcon();
        loadImage1.setIcon(stop);
        tempIcon2 = (ImageIcon) loadImage2.getIcon();
        loadImage2.setIcon(stop);
    }

    /**
     * Restores the icons saved in threadStarted and reports success or interruption on the status
     * line, judged by the thread's interrupted flag at that moment.
     */
    @Override
    public void threadCompleted(Thread thread) {
        MJ.loadingState(false);
        loadImage1.setIcon(tempIcon1);
        loadImage2.setIcon(tempIcon2);
        if (!thread.isInterrupted()) {
            MJ.showStatus("Done");
        } else {
            MJ.showError("Image loading was interrupted");
        }
    }

    @Override
    public void threadInterrupted(Thread thread) {
    }

    /**
     * Every window ImageJ opens rebuilds the lists unless loading is set, which keeps the combos
     * in step with ImageJ.
     */
    @Override
    public void imageOpened(ImagePlus ip) {
        if (!loading) {
            refreshListOfImages();
        }
    }

    @Override
    public void imageClosed(ImagePlus ip) {
        // Closing a window rebuilds the lists too, so a closed image's title disappears and any
        // combo that had chosen it gets a new selection.
        if (!loading) {
            refreshListOfImages();
        }
    }

    /**
     * Changes to an image that is already open do not rebuild the lists; only opening and closing
     * do.
     */
    @Override
    public void imageUpdated(ImagePlus ip) {
    }

    /**
     * A null path is ignored and the previous folder stays. The field shows the path only in
     * folder modes, and the image is not rebuilt here.
     */
    public void setDirectory(String imagePath) {
        if (imagePath != null) {
            this.imagePath = imagePath;
            PathFolder.setText(isFolderActive() ? this.imagePath : "");
        }
    }

    /**
     * True when the current image has more than one field; false when there is no image.
     */
    public boolean isMultiField() {
        return image != null ? image.getNFields() > 1 : false;
    }

    /**
     * true forces mode 4 through setMode, whose combo event runs updatePanel and so
     * refreshControls. false only refreshes the controls and leaves the mode as it was, so the
     * caller must choose another mode if one is needed.
     */
    public void setModeCurrentImage(boolean current) {
        batchImageModeActive = current;
        if (batchImageModeActive) {
            setMode(4);
        } else {
            refreshControls();
        }
    }

    /**
     * Draws the entries of the mode list. In batch mode only indexes 2 and 3, the two folder
     * modes, keep normal colours, and every other entry is light grey on white; outside batch mode
     * every entry is normal. Swing renders the closed box with index -1, so in batch mode the
     * value shown in the closed box is grey too. The renderer only sets colours.
     */
    class ModeBoxRenderer extends BasicComboBoxRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            boolean active = !batchModeActive || (batchModeActive && index > 1 && index < 4);
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (active) {
                if (isSelected) {
                    c.setBackground(list.getSelectionBackground());
                    c.setForeground(list.getSelectionForeground());
                } else {
                    c.setBackground(Color.white);
                    c.setForeground(list.getForeground());
                }
            } else {
                c.setBackground(Color.white);
                c.setForeground(Color.lightGray);
            }
            return c;
        }
    }

    public ImCalibration getImCalibration() {
        return Im.getImCalibration(Property.toDouble(tbScalePixel.getText()), tbScaleUnitName.getText());
    }

    /**
     * Picks which calibration listeners receive: the typed one when Scale is checked, otherwise
     * the current image's own, otherwise 1.0 per pixel. Example: Scale unchecked and no image
     * gives a pixel size of 1.0 with unit pixel.
     */
    public void updateImageScale() {
        if (cbScale.isSelected()) {
            fireCalibrationChanged(getImCalibration());
        } else if (image != null) {
            fireCalibrationChanged(image.getImCalibration());
        } else {
            fireCalibrationChanged(Im.getImCalibration(1.0, "pixel"));
        }
    }

    /**
     * Sends the calibration to each listener in registration order; unlike
     * fireImageChangedListener it does not send the image.
     */
    public void fireCalibrationChanged(ImCalibration scale) {
        for (ImageChangedListener listener : imageChangedListeners) {
            listener.setCalibration(scale);
        }
    }

    /**
     * Works as a toggle: while a loading thread is alive it only interrupts it. Otherwise it
     * rebuilds image, then for mode 1 merges the chosen channels into a hyperstack, or for modes 2
     * and 3 duplicates the folder image, and shows the result on a new thread. Modes 0 and 4 leave
     * nothing to load, so no thread starts.
     */
    public void loadImage() {
        if (openingThread != null && openingThread.isAlive()) {
            openingThread.interrupt();
        } else {
            updateImages();
            if (image != null) {
                ImPlus loadedImage = null;
                switch (getMode()) {
                    case 1:
                        loadedImage = image.getHyperStack(true);
                        break;
                    case 2:
                    case 3:
                        loadedImage = image.duplicate();
                        break;
                }
                if (loadedImage != null) {
                    openingThread = new NotifyingThread(new ImageLoader(loadedImage));
                    // The listener is added before start so that the start and completion
                    // callbacks reach this panel.
                    openingThread.addListener(this);
                    openingThread.setPriority(Thread.NORM_PRIORITY);
                    openingThread.start();
                }
            }
        }
    }

    /**
     * Keeps the default tree look but gives every leaf the image2 icon; branch nodes keep the
     * default icons.
     */
    class ResultTreeRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded,
                    leaf, row, hasFocus);

            if (leaf) {
                setIcon(MJ.getIcon("image2"));
            }
            return this;
        }
    }

    /**
     * Runs on the loading thread: shows the image and its mask, then rebuilds the lists with the
     * new image chosen in the single-image slot and its mask in the mask slot, requesting mode 0.
     */
    class ImageLoader implements Runnable {

        ImPlus image;

        public ImageLoader(ImPlus image) {
            this.image = image;
        }

        @Override
        public void run() {
            MJ.loadingState(true);
            image.show();
            image.showMask();
            // Slots 1 to 4 stay empty, so the channel combos fall back to *none* after loading.
            final String[] selection = new String[6];
            Arrays.fill(selection, "");
            selection[0] = image.getMaskTitle();
            selection[5] = image.getTitle();
            refreshListOfImages(0, selection);
            MJ.loadingState(false);
        }
    }

    /**
     * Combo handlers go through updateImages(evt), so events fired while the lists are rebuilt do
     * not rebuild the image. The other combo handlers below work the same way.
     */
    private void cbListImage1ActionPerformed(java.awt.event.ActionEvent evt) {
        updateImages(evt);
    }

    private void cbListImage2ActionPerformed(java.awt.event.ActionEvent evt) {
        updateImages(evt);
    }

    private void cbListImage3ActionPerformed(java.awt.event.ActionEvent evt) {
        updateImages(evt);
    }

    private void cbListImage4ActionPerformed(java.awt.event.ActionEvent evt) {
        updateImages(evt);
    }

    private void cbListImage6ActionPerformed(java.awt.event.ActionEvent evt) {
        updateImages(evt);
    }

    private void tbCritImage6ActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Keeps the combo selections by title; the mode goes back to the saved or default one.
     */
    private void refreshActionPerformed(java.awt.event.ActionEvent evt) {
        refreshListOfImages();
    }

    /**
     * Acts only when there is an image; updateImages enables this button only for images with more
     * than one channel.
     */
    private void jToggleButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (image != null) {
            image.switchCompositeMode();
        }
    }

    /**
     * Controls are refreshed first so the mask chooser appears, then the image is rebuilt with or
     * without the mask.
     */
    private void cbBinaryActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
        updateImages();
    }

    private void tbCritImage0ActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void cbListImage0ActionPerformed(java.awt.event.ActionEvent evt) {
        updateImages(evt);
    }

    /**
     * Toggling Position only shows or hides its range row; the values are read when getParameters
     * collects the settings.
     */
    private void cbPositionActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    /**
     * The virtual flag reaches the image only at the next updateImages, and only in folder modes.
     */
    private void cbVirtualActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    private void cbLocationActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    /**
     * Fills the location fields from the bounding box of the ROI on the panel's image, or on
     * ImageJ's current image in Current mode. Bounds are written as start-end: a box at x 10 and y
     * 20, 30 wide and 40 high, gives 10-40 and 20-60. Without a ROI both fields go back to 0-max;
     * without an image nothing changes.
     */
    private void updateLocationActionPerformed(java.awt.event.ActionEvent evt) {
        ImPlus imp = image != null && image.isCurrent() ? ImPlus.getCurrentImPlus() : image;
        if (imp != null) {
            Roi roi = imp.getRoi();
            if (roi != null) {
                Rectangle bounds = roi.getBounds();
                tbLocationX.setText(bounds.x + "-" + (bounds.x + bounds.width));
                tbLocationY.setText(bounds.y + "-" + (bounds.y + bounds.height));
            } else {
                tbLocationX.setText("0-max");
                tbLocationY.setText("0-max");
            }
        }
    }

    /**
     * Toggling Origin only shows or hides the X and Y fields.
     */
    private void cbOriginActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
    }

    /**
     * Sets the lower bound from the displayed position and keeps the upper bound found after the
     * first dash. For frame/slice stacks the frame goes to the first field and the slice to the
     * second: at frame 5, slice 2, with 1-max and 1-10, the fields become 5-max and 2-10. Other
     * images put their single position into the first field.
     */
    private void updatePosition1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (image != null) {
            if (image.isFrameSliceStack()) {
                final String bounds1[] = tbSliceRange1.getText().split("-");
                final String bounds2[] = tbSliceRange2.getText().split("-");
                final int slice = image.getSlice();
                final int frame = image.getFrame();
                tbSliceRange1.setText(frame + "-" + bounds1[1]);
                tbSliceRange2.setText(slice + "-" + bounds2[1]);
            } else {
                final String bounds1[] = tbSliceRange1.getText().split("-");
                final int postion = image.getPosition();
                tbSliceRange1.setText(postion + "-" + bounds1[1]);
            }
        }
    }

    /**
     * Narrows both ranges to the displayed position: frame 5 and slice 2 give 5-5 and 2-2, and an
     * image without frames and slices gets its position on both sides of the first field.
     */
    private void updatePosition2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (image != null) {
            if (image.isFrameSliceStack()) {
                final int slice = image.getSlice();
                final int frame = image.getFrame();
                tbSliceRange1.setText(frame + "-" + frame);
                tbSliceRange2.setText(slice + "-" + slice);
            } else {
                final int postion = image.getPosition();
                tbSliceRange1.setText(postion + "-" + postion);
            }
        }
    }

    /**
     * Sets the upper bound from the displayed position and keeps the lower one: at frame 7, a
     * first field of 3-max becomes 3-7.
     */
    private void updatePosition3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (image != null) {
            if (image.isFrameSliceStack()) {
                final String bounds1[] = tbSliceRange1.getText().split("-");
                final String bounds2[] = tbSliceRange2.getText().split("-");
                final int slice = image.getSlice();
                final int frame = image.getFrame();
                tbSliceRange1.setText(bounds1[0] + "-" + frame);
                tbSliceRange2.setText(bounds2[0] + "-" + slice);
            } else {
                final String bounds1[] = tbSliceRange1.getText().split("-");
                final int postion = image.getPosition();
                tbSliceRange1.setText(bounds1[0] + "-" + postion);
            }
        }
    }

    /**
     * Listeners get the new calibration before the controls show or hide the scale row.
     */
    private void cbScaleActionPerformed(java.awt.event.ActionEvent evt) {
        updateImageScale();
        refreshControls();
    }

    /**
     * Copies the image's pixel width and unit into the fields without notifying listeners; they
     * hear of it at the next focus loss, key release with code 10, or Scale toggle.
     */
    private void updateScaleActionPerformed(java.awt.event.ActionEvent evt) {
        if (image != null) {
            final Calibration scale = image.getCalibration();
            tbScalePixel.setText(IJ.d2s(scale.pixelWidth));
            tbScaleUnitName.setText(scale.getUnit());
        }
    }

    private void tbSliceRange2ActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Writes the typed calibration onto the image, then notifies listeners; with no image only the
     * notification happens.
     */
    private void updateScale1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (image != null) {
            image.setCalibration(getImCalibration());
        }
        updateImageScale();
    }

    private void tbScaleUnitNameActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Leaving either scale field resends the calibration, so typed values reach listeners without
     * a button press.
     */
    private void tbScalePixelFocusLost(java.awt.event.FocusEvent evt) {
        updateImageScale();
    }

    private void tbScaleUnitNameFocusLost(java.awt.event.FocusEvent evt) {
        updateImageScale();
    }

    /**
     * Only a key release with key code 10 resends the calibration; other keys just edit the text.
     */
    private void tbScalePixelKeyReleased(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == 10) {
            updateImageScale();
        }
    }

    private void tbScaleUnitNameKeyReleased(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == 10) {
            updateImageScale();
        }
    }

    /**
     * All three load buttons call loadImage, so any of them also stops a running load.
     */
    private void loadImage1ActionPerformed(java.awt.event.ActionEvent evt) {
        loadImage();
    }

    private void loadImage2ActionPerformed(java.awt.event.ActionEvent evt) {
        loadImage();
    }

    private void jToggleButton3ActionPerformed(java.awt.event.ActionEvent evt) {
        loadImage();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Widgets are created here, then configured and laid out below; the constructor groups
        // these instances into arrays, so they must exist before it continues.
        jPanel7 = new javax.swing.JPanel();
        cbTypeOpening = new javax.swing.JComboBox<>();
        PathFolder = new javax.swing.JTextField();
        OpenFileFolder = new javax.swing.JButton();
        refresh = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLayeredPaneImages = new javax.swing.JLayeredPane();
        jPanelFolderImage = new javax.swing.JPanel();
        jLabel67 = new javax.swing.JLabel();
        jLabel68 = new javax.swing.JLabel();
        jLabel69 = new javax.swing.JLabel();
        jLabel70 = new javax.swing.JLabel();
        tbCritImage1 = new javax.swing.JTextField();
        tbCritImage2 = new javax.swing.JTextField();
        tbCritImage3 = new javax.swing.JTextField();
        tbCritImage4 = new javax.swing.JTextField();
        loadImage1 = new javax.swing.JButton();
        jPanelOpenImage = new javax.swing.JPanel();
        cbListImage4 = new javax.swing.JComboBox<>();
        cbListImage3 = new javax.swing.JComboBox<>();
        cbListImage2 = new javax.swing.JComboBox<>();
        cbListImage1 = new javax.swing.JComboBox<>();
        jLabel64 = new javax.swing.JLabel();
        jLabel62 = new javax.swing.JLabel();
        jLabel63 = new javax.swing.JLabel();
        jLabel65 = new javax.swing.JLabel();
        loadImage2 = new javax.swing.JButton();
        jPanelOpenHyperStack = new javax.swing.JPanel();
        jLabel72 = new javax.swing.JLabel();
        cbListImage6 = new javax.swing.JComboBox<>();
        jToggleButton1 = new javax.swing.JToggleButton();
        jPanelFolderImage2 = new javax.swing.JPanel();
        jLabel74 = new javax.swing.JLabel();
        tbCritImage6 = new javax.swing.JTextField();
        jToggleButton3 = new javax.swing.JToggleButton();
        jPanel3 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        cbBinary = new javax.swing.JCheckBox();
        jPanel8 = new javax.swing.JPanel();
        jPanel10 = new javax.swing.JPanel();
        tbCritImage0 = new javax.swing.JTextField();
        jLabel75 = new javax.swing.JLabel();
        jPanel11 = new javax.swing.JPanel();
        jLabel76 = new javax.swing.JLabel();
        cbListImage0 = new javax.swing.JComboBox<>();
        jPanel9 = new javax.swing.JPanel();
        cbPosition = new javax.swing.JCheckBox();
        jPanelPosition = new javax.swing.JPanel();
        jLabelSlice = new javax.swing.JLabel();
        tbSliceRange1 = new javax.swing.JTextField();
        jLabelFrame = new javax.swing.JLabel();
        tbSliceRange2 = new javax.swing.JTextField();
        updatePosition1 = new javax.swing.JButton();
        updatePosition2 = new javax.swing.JButton();
        updatePosition3 = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        cbVirtual = new javax.swing.JCheckBox();
        jPanel12 = new javax.swing.JPanel();
        cbLocation = new javax.swing.JCheckBox();
        jPanelLocation1 = new javax.swing.JPanel();
        jLabelSlice1 = new javax.swing.JLabel();
        tbLocationX = new javax.swing.JTextField();
        jLabelFrame1 = new javax.swing.JLabel();
        tbLocationY = new javax.swing.JTextField();
        updateLocation = new javax.swing.JButton();
        jPanel13 = new javax.swing.JPanel();
        cbOrigin = new javax.swing.JCheckBox();
        jPanelOrigin = new javax.swing.JPanel();
        jLabelSlice2 = new javax.swing.JLabel();
        tbOriginX = new javax.swing.JTextField();
        jLabelFrame2 = new javax.swing.JLabel();
        tbOriginY = new javax.swing.JTextField();
        jPanel14 = new javax.swing.JPanel();
        cbScale = new javax.swing.JCheckBox();
        jPanelScale = new javax.swing.JPanel();
        jLabelSlice3 = new javax.swing.JLabel();
        tbScalePixel = new javax.swing.JTextField();
        jLabelFrame4 = new javax.swing.JLabel();
        tbScaleUnitName = new javax.swing.JTextField();
        updateScale = new javax.swing.JButton();
        updateScale1 = new javax.swing.JButton();

        // Top bar, left to right: the mode combo, the refresh button, the folder path field and
        // the browse button.
        jPanel7.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 1, 0, 1, new java.awt.Color(204, 204, 204)));

        cbTypeOpening.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        cbTypeOpening.setToolTipText("Selects the image input mode");
        cbTypeOpening.setMinimumSize(new java.awt.Dimension(80, 19));
        // Mode changes reach updatePanel through this listener.
        cbTypeOpening.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbTypeOpeningActionPerformed(evt);
            }
        });

        PathFolder.setToolTipText("The directory containing the Image(s) to be analyzed");
        PathFolder.setAutoscrolls(false);
        PathFolder.setMaximumSize(new java.awt.Dimension(6, 40));
        PathFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PathFolderActionPerformed(evt);
            }
        });

        OpenFileFolder.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        OpenFileFolder.setText("...");
        OpenFileFolder.setToolTipText("Locates the directory containing the Image(s) to be analyzed");
        OpenFileFolder.setMargin(new java.awt.Insets(0, 0, 0, 0));
        OpenFileFolder.setMaximumSize(new java.awt.Dimension(45, 21));
        OpenFileFolder.setMinimumSize(new java.awt.Dimension(45, 21));
        OpenFileFolder.setPreferredSize(new java.awt.Dimension(45, 21));
        OpenFileFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OpenFileFolderActionPerformed(evt);
            }
        });

        refresh.setToolTipText("Updates the list of the opened images in dropdown menus");
        refresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshActionPerformed(evt);
            }
        });

        // The path field takes all spare width, while the mode combo, the refresh button and the
        // browse button keep fixed widths of 94, 20 and 20.
        javax.swing.GroupLayout jPanel7Layout = new javax.swing.GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(cbTypeOpening, javax.swing.GroupLayout.PREFERRED_SIZE, 94, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(refresh, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(PathFolder, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(2, 2, 2)
                .addComponent(OpenFileFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5))
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(OpenFileFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(PathFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(refresh, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbTypeOpening, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        // The border leaves out the bottom edge, so this strip joins the options panel below
        // without a double line.
        jPanel2.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 1, 0, 1, new java.awt.Color(204, 204, 204)));

        jLabel67.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel67.setForeground(new java.awt.Color(51, 51, 51));
        jLabel67.setText("Ch. 1 :");

        jLabel68.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel68.setForeground(new java.awt.Color(51, 51, 51));
        jLabel68.setText("Ch. 2 :");

        jLabel69.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel69.setForeground(new java.awt.Color(51, 51, 51));
        jLabel69.setText("Ch. 3 :");

        jLabel70.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel70.setForeground(new java.awt.Color(51, 51, 51));
        jLabel70.setText("Ch. 4 :");

        // Channel filter fields for Folder Ch. mode, slots 1 to 4 of tbCritImage.
        tbCritImage1.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbCritImage1.setToolTipText("File Name must Contain");
        tbCritImage1.setMinimumSize(new java.awt.Dimension(170, 20));
        tbCritImage1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbCritImage1ActionPerformed(evt);
            }
        });

        tbCritImage2.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbCritImage2.setToolTipText("File Name must Contain");
        tbCritImage2.setMinimumSize(new java.awt.Dimension(170, 20));
        tbCritImage2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbCritImage2ActionPerformed(evt);
            }
        });

        tbCritImage3.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbCritImage3.setToolTipText("File Name must Contain");
        tbCritImage3.setMinimumSize(new java.awt.Dimension(170, 20));
        tbCritImage3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbCritImage3ActionPerformed(evt);
            }
        });

        tbCritImage4.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbCritImage4.setToolTipText("File Name must Contain");
        tbCritImage4.setMinimumSize(new java.awt.Dimension(170, 20));
        tbCritImage4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbCritImage4ActionPerformed(evt);
            }
        });

        // Folder hyperstack button; refreshControls enables it only in folder modes, outside batch
        // mode, and with a folder set.
        loadImage1.setToolTipText("Loads the specified images into a hyperstack");
        loadImage1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadImage1ActionPerformed(evt);
            }
        });

        // Four label and filter rows, with the load button on the right stretched to their full
        // height.
        javax.swing.GroupLayout jPanelFolderImageLayout = new javax.swing.GroupLayout(jPanelFolderImage);
        jPanelFolderImage.setLayout(jPanelFolderImageLayout);
        jPanelFolderImageLayout.setHorizontalGroup(
            jPanelFolderImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFolderImageLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelFolderImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelFolderImageLayout.createSequentialGroup()
                        .addGroup(jPanelFolderImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jLabel69, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel68, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel67, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(2, 2, 2)
                        .addGroup(jPanelFolderImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(tbCritImage1, javax.swing.GroupLayout.DEFAULT_SIZE, 336, Short.MAX_VALUE)
                            .addComponent(tbCritImage2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(tbCritImage3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(jPanelFolderImageLayout.createSequentialGroup()
                        .addComponent(jLabel70, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(tbCritImage4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addGap(2, 2, 2)
                .addComponent(loadImage1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        jPanelFolderImageLayout.setVerticalGroup(
            jPanelFolderImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFolderImageLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelFolderImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(loadImage1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelFolderImageLayout.createSequentialGroup()
                        .addGroup(jPanelFolderImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(tbCritImage1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel67, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(5, 5, 5)
                        .addGroup(jPanelFolderImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(tbCritImage2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel68, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(5, 5, 5)
                        .addGroup(jPanelFolderImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel69, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(tbCritImage3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(5, 5, 5)
                        .addGroup(jPanelFolderImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(tbCritImage4, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel70, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)))))
        );

        // Channel combos for mode 1, listed from row 0, the plain images.
        cbListImage4.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        cbListImage4.setMinimumSize(new java.awt.Dimension(170, 20));
        cbListImage4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbListImage4ActionPerformed(evt);
            }
        });

        cbListImage3.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        cbListImage3.setMinimumSize(new java.awt.Dimension(170, 20));
        cbListImage3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbListImage3ActionPerformed(evt);
            }
        });

        cbListImage2.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        cbListImage2.setMinimumSize(new java.awt.Dimension(170, 20));
        cbListImage2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbListImage2ActionPerformed(evt);
            }
        });

        cbListImage1.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        cbListImage1.setMinimumSize(new java.awt.Dimension(170, 20));
        cbListImage1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbListImage1ActionPerformed(evt);
            }
        });

        jLabel64.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel64.setForeground(new java.awt.Color(51, 51, 51));
        jLabel64.setText("Ch. 3 :");

        jLabel62.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel62.setForeground(new java.awt.Color(51, 51, 51));
        jLabel62.setText("Ch. 1 :");

        jLabel63.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel63.setForeground(new java.awt.Color(51, 51, 51));
        jLabel63.setText("Ch. 2 :");

        jLabel65.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel65.setForeground(new java.awt.Color(51, 51, 51));
        jLabel65.setText("Ch. 4 :");

        // Merge button for mode 1; loadImage merges the chosen channels with getHyperStack.
        loadImage2.setToolTipText("Merges the specified images into a hyperstack");
        loadImage2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadImage2ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelOpenImageLayout = new javax.swing.GroupLayout(jPanelOpenImage);
        jPanelOpenImage.setLayout(jPanelOpenImageLayout);
        jPanelOpenImageLayout.setHorizontalGroup(
            jPanelOpenImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOpenImageLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelOpenImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel62, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel63, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel64, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel65, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanelOpenImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(cbListImage3, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cbListImage2, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cbListImage4, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cbListImage1, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(2, 2, 2)
                .addComponent(loadImage2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        jPanelOpenImageLayout.setVerticalGroup(
            jPanelOpenImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOpenImageLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelOpenImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(loadImage2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelOpenImageLayout.createSequentialGroup()
                        .addGroup(jPanelOpenImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel62, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(cbListImage1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(5, 5, 5)
                        .addGroup(jPanelOpenImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel63, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(cbListImage2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(5, 5, 5)
                        .addGroup(jPanelOpenImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel64, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(cbListImage3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(5, 5, 5)
                        .addGroup(jPanelOpenImageLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel65, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(cbListImage4, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addGap(5, 5, 5))
        );

        jLabel72.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel72.setForeground(new java.awt.Color(51, 51, 51));
        jLabel72.setText("Im :");

        // Single-image combo for mode 0, slot 5 of cbListImage, listed from row 1.
        cbListImage6.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        cbListImage6.setMinimumSize(new java.awt.Dimension(170, 20));
        cbListImage6.setPreferredSize(new java.awt.Dimension(170, 20));
        cbListImage6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbListImage6ActionPerformed(evt);
            }
        });

        // Overlay toggle; updateImages enables it only for images with more than one channel.
        jToggleButton1.setToolTipText("Toggle Overlay mode : Composite - Overlay");
        jToggleButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton1ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelOpenHyperStackLayout = new javax.swing.GroupLayout(jPanelOpenHyperStack);
        jPanelOpenHyperStack.setLayout(jPanelOpenHyperStackLayout);
        jPanelOpenHyperStackLayout.setHorizontalGroup(
            jPanelOpenHyperStackLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOpenHyperStackLayout.createSequentialGroup()
                .addComponent(jLabel72, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(cbListImage6, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(2, 2, 2)
                .addComponent(jToggleButton1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        jPanelOpenHyperStackLayout.setVerticalGroup(
            jPanelOpenHyperStackLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOpenHyperStackLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelOpenHyperStackLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jToggleButton1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbListImage6, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel72, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        jLabel74.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel74.setForeground(new java.awt.Color(51, 51, 51));
        jLabel74.setText("Im :");

        // Single filter for Folder mode, slot 5 of tbCritImage.
        tbCritImage6.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbCritImage6.setToolTipText("File Name must Contain");
        tbCritImage6.setMinimumSize(new java.awt.Dimension(170, 20));
        tbCritImage6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbCritImage6ActionPerformed(evt);
            }
        });

        // Its action calls loadImage, so in Folder mode it loads the folder image.
        jToggleButton3.setToolTipText("Toggle Overlay mode : Composite - Overlay");
        jToggleButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton3ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelFolderImage2Layout = new javax.swing.GroupLayout(jPanelFolderImage2);
        jPanelFolderImage2.setLayout(jPanelFolderImage2Layout);
        jPanelFolderImage2Layout.setHorizontalGroup(
            jPanelFolderImage2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFolderImage2Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabel74, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(tbCritImage6, javax.swing.GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE)
                .addGap(2, 2, 2)
                .addComponent(jToggleButton3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        jPanelFolderImage2Layout.setVerticalGroup(
            jPanelFolderImage2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFolderImage2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelFolderImage2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jToggleButton3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanelFolderImage2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel74)
                        .addComponent(tbCritImage6, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // All four mode panels share one layer; updatePanel brings the active one to the front and
        // moves the others out of view.
        jLayeredPaneImages.setLayer(jPanelFolderImage, javax.swing.JLayeredPane.DEFAULT_LAYER);
        jLayeredPaneImages.setLayer(jPanelOpenImage, javax.swing.JLayeredPane.DEFAULT_LAYER);
        jLayeredPaneImages.setLayer(jPanelOpenHyperStack, javax.swing.JLayeredPane.DEFAULT_LAYER);
        jLayeredPaneImages.setLayer(jPanelFolderImage2, javax.swing.JLayeredPane.DEFAULT_LAYER);

        javax.swing.GroupLayout jLayeredPaneImagesLayout = new javax.swing.GroupLayout(jLayeredPaneImages);
        jLayeredPaneImages.setLayout(jLayeredPaneImagesLayout);
        jLayeredPaneImagesLayout.setHorizontalGroup(
            jLayeredPaneImagesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanelOpenImage, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanelOpenHyperStack, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanelFolderImage, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanelFolderImage2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The layout stacks the four panels vertically, but updatePanel later sets their size and
        // location directly.
        jLayeredPaneImagesLayout.setVerticalGroup(
            jLayeredPaneImagesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jLayeredPaneImagesLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jPanelFolderImage, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelOpenImage, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelOpenHyperStack, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelFolderImage2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLayeredPaneImages)
                .addGap(5, 5, 5))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(jLayeredPaneImages, javax.swing.GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jPanel4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        // Options panel: each option is a check box row followed by a detail row that
        // refreshControls shows only while the box is checked.
        jPanel3.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        // Binary mask check box; refreshControls shows the mask chooser that fits the current
        // mode.
        cbBinary.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        cbBinary.setText("Binary mask");
        cbBinary.setToolTipText("If checked, a specified binary image or stack can be used instead of automatic thresholding");
        cbBinary.setHideActionText(true);
        cbBinary.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        cbBinary.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbBinary.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbBinaryActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel6Layout = new javax.swing.GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(cbBinary)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addComponent(cbBinary, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        // Mask filter for folder modes, slot 0 of tbCritImage; getImages ignores it when it is
        // empty.
        tbCritImage0.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbCritImage0.setToolTipText("File Name must Contain");
        tbCritImage0.setMinimumSize(new java.awt.Dimension(170, 20));
        tbCritImage0.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbCritImage0ActionPerformed(evt);
            }
        });

        jLabel75.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel75.setText("Im. :");

        javax.swing.GroupLayout jPanel10Layout = new javax.swing.GroupLayout(jPanel10);
        jPanel10.setLayout(jPanel10Layout);
        jPanel10Layout.setHorizontalGroup(
            jPanel10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel10Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabel75, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(tbCritImage0, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
        jPanel10Layout.setVerticalGroup(
            jPanel10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel10Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel75, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tbCritImage0, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0))
        );

        jLabel76.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jLabel76.setText("Im. :");

        // Mask combo for modes 0 and 1, slot 0 of cbListImage, listed from row 2, the binary
        // images.
        cbListImage0.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        cbListImage0.setMinimumSize(new java.awt.Dimension(170, 20));
        cbListImage0.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbListImage0ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel11Layout = new javax.swing.GroupLayout(jPanel11);
        jPanel11.setLayout(jPanel11Layout);
        jPanel11Layout.setHorizontalGroup(
            jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addComponent(jLabel76, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(cbListImage0, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel11Layout.setVerticalGroup(
            jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addGroup(jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel76, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbListImage0, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0))
        );

        // Holds both mask choosers; refreshControls shows jPanel10 in folder modes and jPanel11 in
        // modes 0 and 1.
        javax.swing.GroupLayout jPanel8Layout = new javax.swing.GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel10, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel11, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(5, 5, 5))
        );
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addComponent(jPanel10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel11, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2))
        );

        cbPosition.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        cbPosition.setText("Position");
        cbPosition.setToolTipText("If checked, analysis will be performed only on the specified range of Slices (z) and/or Frames (t)");
        cbPosition.setHideActionText(true);
        cbPosition.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        cbPosition.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbPosition.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbPositionActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel9Layout = new javax.swing.GroupLayout(jPanel9);
        jPanel9.setLayout(jPanel9Layout);
        jPanel9Layout.setHorizontalGroup(
            jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(cbPosition)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel9Layout.setVerticalGroup(
            jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addComponent(cbPosition, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        jPanelPosition.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        jLabelSlice.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jLabelSlice.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelSlice.setText("Positions:");

        // Frames or positions range; updateImages relabels it Frames for frame/slice stacks and
        // folder modes.
        tbSliceRange1.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbSliceRange1.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        tbSliceRange1.setText("1-max");
        tbSliceRange1.setToolTipText("Specifies the range of slice to be analyzed (1<=n<=max). Use '1-max' to analyze the entire stack of images");

        jLabelFrame.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jLabelFrame.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelFrame.setText("Slices (Z):");

        // Slices range, shown only for frame/slice stacks or in folder modes.
        tbSliceRange2.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbSliceRange2.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        tbSliceRange2.setText("1-max");
        tbSliceRange2.setToolTipText("Specifies the range of slice to be analyzed (1<=n<=max). Use '1-max' to analyze the entire stack of images");
        tbSliceRange2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbSliceRange2ActionPerformed(evt);
            }
        });

        // The three position buttons set the lower bound, both bounds, or the upper bound from the
        // displayed position.
        updatePosition1.setToolTipText("Defines the lower range of Slices and/or Frames using the active position of the current image");
        updatePosition1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updatePosition1ActionPerformed(evt);
            }
        });

        updatePosition2.setToolTipText("Restricts the analysis to the active position of the current image");
        updatePosition2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updatePosition2ActionPerformed(evt);
            }
        });

        updatePosition3.setToolTipText("Defines the upper range of Slices and/or Frames using the active position of the current image");
        updatePosition3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updatePosition3ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelPositionLayout = new javax.swing.GroupLayout(jPanelPosition);
        jPanelPosition.setLayout(jPanelPositionLayout);
        jPanelPositionLayout.setHorizontalGroup(
            jPanelPositionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelPositionLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabelSlice, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(tbSliceRange1, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jLabelFrame, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(tbSliceRange2, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(updatePosition1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(updatePosition2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(updatePosition3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(98, Short.MAX_VALUE))
        );
        jPanelPositionLayout.setVerticalGroup(
            jPanelPositionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelPositionLayout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(jPanelPositionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(updatePosition3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(updatePosition2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(updatePosition1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSlice, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tbSliceRange2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tbSliceRange1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFrame, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        // Virtual stack check box; refreshControls enables it only in modes 2, 3 and 4.
        cbVirtual.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        cbVirtual.setText("Virtual Stack");
        cbVirtual.setHideActionText(true);
        cbVirtual.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        cbVirtual.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbVirtual.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbVirtualActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(cbVirtual)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(cbVirtual, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        cbLocation.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        cbLocation.setText("Location");
        cbLocation.setToolTipText("If checked, analysis will be performed only on the specified region of interest");
        cbLocation.setHideActionText(true);
        cbLocation.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        cbLocation.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbLocation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbLocationActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel12Layout = new javax.swing.GroupLayout(jPanel12);
        jPanel12.setLayout(jPanel12Layout);
        jPanel12Layout.setHorizontalGroup(
            jPanel12Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel12Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(cbLocation)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel12Layout.setVerticalGroup(
            jPanel12Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel12Layout.createSequentialGroup()
                .addComponent(cbLocation, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        jPanelLocation1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        jLabelSlice1.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jLabelSlice1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelSlice1.setText("X:");

        // Location ranges in start-end form; updateLocation fills them from a ROI.
        tbLocationX.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbLocationX.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        tbLocationX.setText("0-max");
        tbLocationX.setToolTipText("");

        jLabelFrame1.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jLabelFrame1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelFrame1.setText("Y:");

        tbLocationY.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbLocationY.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        tbLocationY.setText("0-max");
        tbLocationY.setToolTipText("");

        updateLocation.setToolTipText("Specifies the region of interest based on the active Region of Interest (ROI) of the current image");
        updateLocation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateLocationActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelLocation1Layout = new javax.swing.GroupLayout(jPanelLocation1);
        jPanelLocation1.setLayout(jPanelLocation1Layout);
        jPanelLocation1Layout.setHorizontalGroup(
            jPanelLocation1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelLocation1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabelSlice1, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(tbLocationX, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jLabelFrame1, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(tbLocationY, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(updateLocation, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelLocation1Layout.setVerticalGroup(
            jPanelLocation1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelLocation1Layout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(jPanelLocation1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(updateLocation, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSlice1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tbLocationY, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tbLocationX, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFrame1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        cbOrigin.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        cbOrigin.setText("Origin");
        cbOrigin.setHideActionText(true);
        cbOrigin.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        cbOrigin.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbOrigin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbOriginActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel13Layout = new javax.swing.GroupLayout(jPanel13);
        jPanel13.setLayout(jPanel13Layout);
        jPanel13Layout.setHorizontalGroup(
            jPanel13Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel13Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(cbOrigin)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel13Layout.setVerticalGroup(
            jPanel13Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel13Layout.createSequentialGroup()
                .addComponent(cbOrigin, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        jPanelOrigin.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        jLabelSlice2.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jLabelSlice2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelSlice2.setText("X:");

        // Origin coordinates are stored as two plain strings under IMG_ORIGIN_X and IMG_ORIGIN_Y,
        // not as ranges.
        tbOriginX.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbOriginX.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        tbOriginX.setText("0");
        tbOriginX.setToolTipText("Specifies the range of slice to be analyzed (1<=n<=max). Use '1-max' to analyze the entire stack of images");

        jLabelFrame2.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jLabelFrame2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelFrame2.setText("Y:");

        tbOriginY.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbOriginY.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        tbOriginY.setText("0");
        tbOriginY.setToolTipText("Specifies the range of slice to be analyzed (1<=n<=max). Use '1-max' to analyze the entire stack of images");

        javax.swing.GroupLayout jPanelOriginLayout = new javax.swing.GroupLayout(jPanelOrigin);
        jPanelOrigin.setLayout(jPanelOriginLayout);
        jPanelOriginLayout.setHorizontalGroup(
            jPanelOriginLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOriginLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabelSlice2, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(tbOriginX, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jLabelFrame2, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(tbOriginY, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelOriginLayout.setVerticalGroup(
            jPanelOriginLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOriginLayout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(jPanelOriginLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelSlice2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tbOriginY, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tbOriginX, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFrame2, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        cbScale.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        cbScale.setText("Scale");
        cbScale.setHideActionText(true);
        cbScale.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        cbScale.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbScale.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbScaleActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel14Layout = new javax.swing.GroupLayout(jPanel14);
        jPanel14.setLayout(jPanel14Layout);
        jPanel14Layout.setHorizontalGroup(
            jPanel14Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel14Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(cbScale)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel14Layout.setVerticalGroup(
            jPanel14Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel14Layout.createSequentialGroup()
                .addComponent(cbScale, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        jPanelScale.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        jLabelSlice3.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jLabelSlice3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelSlice3.setText("Scale [p/u]:");

        // The starting text is replaced by setParameters with the stored pixel size, or with 1
        // when none is stored.
        tbScalePixel.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbScalePixel.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        tbScalePixel.setText("0");
        tbScalePixel.setToolTipText("Specifies the range of slice to be analyzed (1<=n<=max). Use '1-max' to analyze the entire stack of images");
        // Focus loss and key release both resend the calibration.
        tbScalePixel.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                tbScalePixelFocusLost(evt);
            }
        });
        tbScalePixel.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                tbScalePixelKeyReleased(evt);
            }
        });

        jLabelFrame4.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jLabelFrame4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelFrame4.setText("Unit:");

        tbScaleUnitName.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        tbScaleUnitName.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // The starting unit is replaced by setParameters with the stored unit, or with pixel when
        // none is stored.
        tbScaleUnitName.setText("micron");
        tbScaleUnitName.setToolTipText("Specifies the range of slice to be analyzed (1<=n<=max). Use '1-max' to analyze the entire stack of images");
        tbScaleUnitName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbScaleUnitNameActionPerformed(evt);
            }
        });
        tbScaleUnitName.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                tbScaleUnitNameFocusLost(evt);
            }
        });
        tbScaleUnitName.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                tbScaleUnitNameKeyReleased(evt);
            }
        });

        // Copies the image's scale into the fields without applying it.
        updateScale.setToolTipText("Retrieves the scale from the current Image");
        updateScale.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateScaleActionPerformed(evt);
            }
        });

        // Applies the typed scale to the image through updateScale1ActionPerformed.
        updateScale1.setToolTipText("Applies the specified scale to the current Image");
        updateScale1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateScale1ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelScaleLayout = new javax.swing.GroupLayout(jPanelScale);
        jPanelScale.setLayout(jPanelScaleLayout);
        jPanelScaleLayout.setHorizontalGroup(
            jPanelScaleLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelScaleLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabelSlice3, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(tbScalePixel, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jLabelFrame4, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(tbScaleUnitName, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(updateScale, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(updateScale1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanelScaleLayout.setVerticalGroup(
            jPanelScaleLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelScaleLayout.createSequentialGroup()
                .addGap(1, 1, 1)
                .addGroup(jPanelScaleLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(updateScale1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSlice3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tbScalePixel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFrame4, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tbScaleUnitName, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(updateScale, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        // Rows are stacked with no gaps; GroupLayout leaves out invisible components by default,
        // so hidden detail rows take no room.
        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel8, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel9, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel12, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel13, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel14, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelLocation1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelPosition, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelOrigin, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelScale, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(2, 2, 2))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jPanel6, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel8, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel9, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelPosition, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel12, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelLocation1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel13, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelOrigin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel14, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelScale, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(43, Short.MAX_VALUE))
        );

        // Top bar, mode panels and options panel, stacked; only the options panel stretches
        // vertically.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel7, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel7, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton OpenFileFolder;
    private javax.swing.JTextField PathFolder;
    private javax.swing.JCheckBox cbBinary;
    /**
     * cbListImage0 to cbListImage4 and cbListImage6 fill the six slots of cbListImage; no widget
     * named cbListImage5 is declared.
     */
    private javax.swing.JComboBox cbListImage0;
    private javax.swing.JComboBox cbListImage1;
    private javax.swing.JComboBox cbListImage2;
    private javax.swing.JComboBox cbListImage3;
    private javax.swing.JComboBox cbListImage4;
    private javax.swing.JComboBox cbListImage6;
    private javax.swing.JCheckBox cbLocation;
    private javax.swing.JCheckBox cbOrigin;
    private javax.swing.JCheckBox cbPosition;
    private javax.swing.JCheckBox cbScale;
    /**
     * The only typed combo; it holds the IMAGE_MODE labels.
     */
    private javax.swing.JComboBox<String> cbTypeOpening;
    private javax.swing.JCheckBox cbVirtual;
    private javax.swing.JLabel jLabel62;
    private javax.swing.JLabel jLabel63;
    private javax.swing.JLabel jLabel64;
    private javax.swing.JLabel jLabel65;
    private javax.swing.JLabel jLabel67;
    private javax.swing.JLabel jLabel68;
    private javax.swing.JLabel jLabel69;
    private javax.swing.JLabel jLabel70;
    private javax.swing.JLabel jLabel72;
    private javax.swing.JLabel jLabel74;
    private javax.swing.JLabel jLabel75;
    private javax.swing.JLabel jLabel76;
    private javax.swing.JLabel jLabelFrame;
    private javax.swing.JLabel jLabelFrame1;
    private javax.swing.JLabel jLabelFrame2;
    private javax.swing.JLabel jLabelFrame4;
    private javax.swing.JLabel jLabelSlice;
    private javax.swing.JLabel jLabelSlice1;
    private javax.swing.JLabel jLabelSlice2;
    private javax.swing.JLabel jLabelSlice3;
    private javax.swing.JLayeredPane jLayeredPaneImages;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel13;
    private javax.swing.JPanel jPanel14;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JPanel jPanelFolderImage;
    private javax.swing.JPanel jPanelFolderImage2;
    private javax.swing.JPanel jPanelLocation1;
    private javax.swing.JPanel jPanelOpenHyperStack;
    private javax.swing.JPanel jPanelOpenImage;
    private javax.swing.JPanel jPanelOrigin;
    private javax.swing.JPanel jPanelPosition;
    private javax.swing.JPanel jPanelScale;
    private javax.swing.JToggleButton jToggleButton1;
    private javax.swing.JToggleButton jToggleButton3;
    private javax.swing.JButton loadImage1;
    private javax.swing.JButton loadImage2;
    private javax.swing.JButton refresh;
    /**
     * tbCritImage0 to tbCritImage4 and tbCritImage6 fill the six slots of tbCritImage, with
     * tbCritImage6 in slot 5.
     */
    private javax.swing.JTextField tbCritImage0;
    private javax.swing.JTextField tbCritImage1;
    private javax.swing.JTextField tbCritImage2;
    private javax.swing.JTextField tbCritImage3;
    private javax.swing.JTextField tbCritImage4;
    private javax.swing.JTextField tbCritImage6;
    private javax.swing.JTextField tbLocationX;
    private javax.swing.JTextField tbLocationY;
    private javax.swing.JTextField tbOriginX;
    private javax.swing.JTextField tbOriginY;
    private javax.swing.JTextField tbScalePixel;
    private javax.swing.JTextField tbScaleUnitName;
    /**
     * Both range fields hold low-high text, read by getParameters and split on the dash by the
     * position buttons.
     */
    private javax.swing.JTextField tbSliceRange1;
    private javax.swing.JTextField tbSliceRange2;
    private javax.swing.JButton updateLocation;
    private javax.swing.JButton updatePosition1;
    private javax.swing.JButton updatePosition2;
    private javax.swing.JButton updatePosition3;
    private javax.swing.JButton updateScale;
    private javax.swing.JButton updateScale1;
    // End of variables declaration//GEN-END:variables
}
