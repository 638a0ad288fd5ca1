package iu.ducret.MicrobeJ;

import ij.plugin.PlugIn;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * The main window: it holds a MicrobeJPanel and is its MicrobeJFrame. ImageJ starts it from
 * Plugins>MicrobeJ; with the argument "TrackJ" it opens the TrackJ window instead. Run analyzes
 * the panel's image with the panel's settings and its active template, which are stored in
 * MJ.INI_PATH when the window closes, where MicrobeJ_r reads them. While it is open, the panel's
 * Log tab receives the messages.
 */
public class MicrobeJ extends JFrame implements MicrobeJFrame, PlugIn {

    /**
     * Null until run builds the window; refreshControls checks for it, and the other frame methods
     * need run to have been called first.
     */
    private MicrobeJPanel panel;

    @Override
    public void run(String arg) {
        if ("TrackJ".equals(arg)) {
            // The main window is then not built, and the panel stays null.
            new TrackJ().setVisible(true);
            return;
        }
        // Set before any component is created, so the new components take this look and feel.
        MJ.setLookAndFeel();
        setTitle("MicrobeJ");
        setIconImage(MJ.getIcon("experiment_active").getImage());
        panel = new MicrobeJPanel(this);
        MJ.initMicrobeJ(panel);
        JButton runButton = new JButton("Run");
        runButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Property parameters = getParameters();
                // An image in "Current" mode stands for the image active in ImageJ.
                ImPlus image = panel.getImage();
                parameters.setImage(image != null && image.isCurrent() ? ImPlus.getCurrentImPlus() : image);
                // The template is applied only while it is active. RUN_MODE picks the display, and
                // it is SHOW_DATA when unset.
                run(panel.getExperimentName(), parameters, panel.isTemplateActive() ? panel.getTemplate() : null, parameters.getI("RUN_MODE", Experiment.SHOW_DATA));
            }
        });
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(runButton, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The settings are stored first, while the panel can still give them. The panel is
                // then closed and the MicrobeJ registration made in run is cleared.
                getParameters().store(MJ.INI_PATH);
                panel.close();
                MJ.initMicrobeJ(null);
            }
        });
        setSize(new Dimension(520, 600));
        setVisible(true);
    }

    /**
     * Detects the particles of the settings' image, with the template (if any) on top of the
     * settings, and shows them in the given display mode.
     */
    private static void run(String name, Property parameters, Template template, int mode) {
        // The template is set before run so that the detection uses it.
        Experiment experiment = new Experiment(name, parameters);
        experiment.setTemplate(template);
        experiment.run();
        experiment.show(mode);
    }

    /**
     * Runs the detection on the image that is active in ImageJ and draws it on that image.
     */
    public static void runOnActiveImPlus(String name, Property parameters) {
        parameters.setImage(ImPlus.getCurrentImPlus());
        run(name, parameters, null, Experiment.SHOW_OVERLAY);
    }

    @Override
    public void refreshControls() {
        // The panel refreshes its window while it is being built, before it is assigned here.
        if (panel != null) {
            setTitle("MicrobeJ " + panel.getExperimentName());
        }
    }

    @Override
    public void clearMemory() {
        MJ.clearMemory();
    }

    @Override
    public Property getParameters() {
        return panel.getParameters();
    }

    @Override
    public Property getDetectionParameters() {
        return panel.getDetectionParameters();
    }

    @Override
    public void setTemplateActive(boolean active) {
        panel.setTemplateActive(active);
    }
}
