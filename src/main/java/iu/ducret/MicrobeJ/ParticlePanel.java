package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Base of the detection panels (maxima, bacteria). It keeps what every detection panel shares:
 * the owner that supplies the image settings, the current image and calibration, the on/off and
 * association states set by the main window, the loading state and the index of the panel among
 * its siblings, which names it.
 */
public abstract class ParticlePanel extends ParameterPanel implements ParentPanel, ImageChangedListener, MouseWheelListener {

    /**
     * May be null; getParentParameters then returns an empty Property instead of asking the owner.
     */
    protected final ParentPanel parent;
    protected final boolean addAssociation;
    protected final ImageIcon panelOpen, panelClose, stopIcon;
    private ImageIcon tempIcon;
    private ImPlus image;
    private ImCalibration calibration;
    /**
     * A panel starts on, and isOn reports false while loading is set, whatever on holds.
     */
    private boolean on, associationActive, trackingActive, loading;
    private int index, count;

    public ParticlePanel(ParentPanel parent, boolean addAssociation) {
        this.parent = parent;
        this.addAssociation = addAssociation;
        panelOpen = MJ.getIcon("extend");
        panelClose = MJ.getIcon("collapse");
        stopIcon = MJ.getIcon("stop2");
        on = true;
        // Index and count start at 1, so the first name is the label followed by " 1" until
        // setIndex is called.
        index = 1;
        count = 1;
    }

    /**
     * The label of the kind of particle the panel detects, as chosen in the panel.
     */
    public abstract String getLabel();

    /**
     * Redraws the labels that show the unit of the calibration.
     */
    public abstract void updateUnit();

    /**
     * Called after a new image was set.
     */
    public abstract void updateImage();

    /**
     * Called when the panel is shown.
     */
    public abstract void open();

    /**
     * Disposes the windows the panel opened.
     */
    public abstract void close();

    /**
     * The panels of the same window, the first being the parent (bacteria) panel; the others can
     * be used as a source of this one.
     */
    public abstract void setListPanel(ParameterPanel[] listPanels);

    public abstract void updateColors(Color[] colors);

    /**
     * A mouse-wheel step on a component of the panel, given by the component's name.
     */
    public abstract void mouseWheelMoved(String command, int wheelRotation);

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        Object source = e.getSource();
        // The source may not be a Component or may have no name; the subclass then receives ""
        // rather than null.
        String name = (source instanceof Component) ? ((Component) source).getName() : null;
        mouseWheelMoved(name != null ? name : "", e.getWheelRotation());
    }

    /**
     * A fixed particle type for this panel, or -1 when the user chooses it.
     */
    public int getType() {
        return -1;
    }

    /**
     * Reads the settings this base owns: the panel name, if stored.
     */
    @Override
    public void setParameters(Property parameters) {
        // Null parameters read as empty, so the current name is kept.
        Property p = parameters != null ? parameters : new Property();
        if (p.contains("NAME")) {
            setName(p.getS("NAME"));
        }
    }

    /**
     * Starts from a copy of preParameters (or an empty Property) and writes the states kept here;
     * nFrames (the frames of the image the settings are for) matters to the subclasses.
     */
    public Property getParameters(Property preParameters, int nFrames) {
        Property p = preParameters != null ? preParameters.duplicate() : new Property();
        p.set("ACTIVE", on);
        p.set("ASSOCIATION", associationActive);
        p.set("ASSOCIATION_DISPLAYED", addAssociation);
        // Without a name set on the component, the label is stored instead.
        p.set("NAME", getName() != null ? getName() : getLabel());
        p.set("UNIT", getUnit());
        return p;
    }

    @Override
    public Property getParameters(Property parameters) {
        // An image without frames is not special-cased; with no image the count is 1.
        return getParameters(parameters, getFrameCount());
    }

    public int getFrameCount() {
        return image != null ? image.getNFrames() : 1;
    }

    /**
     * The image settings of the owner, laid into the detection settings.
     */
    public Property getParentParameters() {
        return parent != null ? parent.getDetectionParameters() : new Property();
    }

    @Override
    public Property getDetectionParameters() {
        return getParentParameters();
    }

    @Override
    public void refreshControls() {
        // Both overloads keep the stored association state, so toggling on alone never clears it.
        refreshControls(on, associationActive);
    }

    public void refreshControls(boolean on) {
        refreshControls(on, associationActive);
    }

    /**
     * on switches the whole panel; associationActive tells whether the parent particles are
     * detected, so that association with them can be used.
     */
    public void refreshControls(boolean on, boolean associationActive) {
        this.on = on;
        this.associationActive = associationActive;
    }

    public boolean isOn() {
        // Loading masks the on state without changing it, so the panel is on again once loading
        // ends.
        return on && !loading;
    }

    public boolean isAssociationActive() {
        return associationActive;
    }

    public boolean isTrackingActive() {
        return trackingActive;
    }

    public void setTrackingActive(boolean active) {
        trackingActive = active;
        refreshControls();
    }

    public void setLoadingState(boolean loading) {
        this.loading = loading;
        refreshControls();
    }

    @Override
    public void setImage(ImPlus image) {
        this.image = image;
        // The new image is stored before updateImage runs, and refreshControls comes after, so
        // both see the new image.
        updateImage();
        refreshControls();
    }

    @Override
    public void setCalibration(ImCalibration calibration) {
        this.calibration = calibration;
        updateUnit();
    }

    public ImPlus getImage() {
        return image;
    }

    public ImCalibration getCalibration() {
        return calibration;
    }

    public String getUnit() {
        // Without a calibration, lengths are in pixels.
        return calibration != null ? calibration.getUnit() : "pixel";
    }

    /**
     * Whether the given channel of the image exists (-1 being the binary mask).
     */
    public boolean isImageActive(int channel) {
        return image != null && image.isChannelActive(channel);
    }

    /**
     * Whether an image with at least one channel is set.
     */
    public boolean isImageActive() {
        // The image counts as active if it has channel 0 or a binary mask (-1).
        return image != null && (image.isChannelActive(0) || image.isChannelActive(-1));
    }

    public boolean isImageShowing() {
        return image != null && image.isShowing();
    }

    /**
     * The place of the panel (from 1) among the count panels of the same kind in its window.
     */
    public void setIndex(int index, int count) {
        this.index = index;
        this.count = count;
        // Renames at once, so a name read from the settings by setParameters is replaced by label
        // and index.
        udpateName();
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    /**
     * Names the panel after its label and index, e.g. "Foci 2"; other panels list it by this name.
     */
    public void udpateName() {
        setName(getLabel() + " " + index);
    }

    /**
     * Opens or closes an option sub-panel.
     */
    public void switchPanel(JPanel panel) {
        if (panel != null) {
            // Toggles visibility; a null panel is ignored, with no refresh.
            panel.setVisible(!panel.isVisible());
            refreshControls();
            revalidate();
            repaint();
        }
    }

    public void setTempIcon(ImageIcon icon) {
        tempIcon = icon;
    }

    public ImageIcon getTempIcon() {
        return tempIcon;
    }
}
