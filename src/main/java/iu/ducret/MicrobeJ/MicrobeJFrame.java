package iu.ducret.MicrobeJ;

/**
 * The window that hosts the settings panels (MicrobeJPanel, TrackJ). Panels talk to it to refresh
 * its controls, read the whole settings and free memory.
 */
public interface MicrobeJFrame {

    public void refreshControls();

    public void clearMemory();

    public Property getParameters();

    public Property getDetectionParameters();

    /**
     * Whether the template is applied on top of the settings when the analysis runs.
     */
    public void setTemplateActive(boolean active);
}
