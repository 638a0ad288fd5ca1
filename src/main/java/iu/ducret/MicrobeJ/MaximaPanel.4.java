package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusListener;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class MaximaPanel extends ParticlePanel implements ThreadListener, ColorSelectorListener, FocusListener {
    
    // GUI variables
    private JFrame colorFrame;
    private JFrame outputFrame;
    private JFrame typeFrame;
    private JFrame trackingFrame;
    // declare associations panel
    private final AssociationPanel pAssociation;
    private final TimeParticlePanel pTracking;
    
    private boolean sliderActive;
    private boolean sliderZscoreActive;
    
    private Overlay overlayTemp;
    private ImPlus imTemp;
    private boolean activeSliceTemp;
    private int sliceTemp;
    private int frameTemp;
    private int indexTemp;
    private Roi roiTemp;
    
    private final ColorSelector pointColor;

    private ParameterPanel[] listPanels;
    private JButton bTestPartFilter1;
    private JComboBox cbBackground1;
    private JComboBox cbListImage;
    private JLayeredPane fAssociation;
    private JSlider jSlider1;
    private JSlider jSlider2;
    private JTextField tSubParticleThreshold1;
    private JTextField tSubParticleTolerance1;
    
    // test slider
    private int tolerance;
    private double zscore;
    private NotifyingThread testerThread;
    
    /**
     * Interrupting does not stop the tester at once. If the old thread is still alive and not
     * silent, no new test is started on this call.
     */
    public void testParameters(boolean overlay, boolean overwriteTest) {
        if (testerThread != null && testerThread.isAlive()) {
            MJ.setEscape();
            testerThread.interrupt();
        }
        // Also true when no thread exists yet or the previous one has finished.
        if ((testerThread == null || !testerThread.isAlive()) || testerThread.isSilent()) {
            Property p = getParameters(null, 0);
            Runnable particleTester = Experiment.getMaximaTester(getImage(), p, overlay, true, getParentOverlay(overlay));
            runTester(particleTester, overwriteTest);
        }
    }
        
    private Overlay getParentOverlay(boolean activeSlice) {
        if (pAssociation == null)
            return new Overlay();
        int index = pAssociation.getAssciationIndex();
        return getParentOverlay(index, activeSlice);
    }
    
    /**
     * The parent overlay is cached. It is rebuilt only when the association index, slice, frame,
     * activeSlice flag, image or ROI changes. If the index is out of range or no image is found,
     * the last cached overlay is returned, and that can still be null.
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
                        // The ROI is cloned so that a later in-place edit of the image's ROI still
                        // compares as different.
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
     * Null-aware comparison. Two nulls count as equal, and one null counts as different.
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
     * Unlike testParameters, this always starts a new tester after interrupting the running one.
     */
    public void testTolerance(int id) {
        if (testerThread != null && testerThread.isAlive()) {
            MJ.setEscape();
            testerThread.interrupt();
        }
        // Entry 0 of the image list maps to -1, so image entries start at 0.
        Runnable particleTester = Experiment.getMaximaTester(cbListImage.getSelectedIndex() - 1, getImage(), id, pointColor.getColor(), cbBackground1.getSelectedIndex(), true, getParentOverlay(true));
        runTester(particleTester, true);
    }
    
    public void runTester(Runnable particleTester, boolean overwriteTest) {
        // A null runnable leaves testerThread untouched.
        if(particleTester != null) {
            testerThread = new NotifyingThread(particleTester, overwriteTest);
            testerThread.addListener(this);
            testerThread.setPriority(Thread.NORM_PRIORITY);
            testerThread.start();
        }
    }
    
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
        // neither "off" nor an integer throws NumberFormatException.
        if("off".equals(val))
            setToleranceValue(-10, force);
        else
            setToleranceValue(Integer.parseInt(val), force);
    }
    
    public void setToleranceValue(int val, boolean force) {
        // Unchanged values do nothing, so a forced test only runs on a real change.
        if(val != tolerance) {
            // The flag is cleared while the slider is moved from code and raised again once it has
            // its final value.
            sliderActive = false;
            tolerance = val;
            if(tolerance > 0)
                tSubParticleTolerance1.setText(Integer.toString(tolerance));        
            else
                tSubParticleTolerance1.setText("off");        
            if(tolerance >= jSlider1.getMaximum()) {
                // The maximum is raised to the next multiple of 1000. For example, 2500 gives 3000
                // and 3000 stays 3000.
                int newMax = (int)Math.ceil(tolerance / 1000.0) * 1000;
                jSlider1.setValue(jSlider1.getMaximum());
                jSlider1.setMaximum(newMax);
                jSlider1.setValue(tolerance);
            } else {
                jSlider1.setValue(tolerance);        
            }
            sliderActive = true;
            if(force)
                testTolerance(tolerance);
        }
    }
    
    /**
     * Slider ticks are tenths of a z-score, so 23 gives 2.3.
     */
    public double getZscoreValue(int val) {
       return ((double)val / 10.0);
    }
    
    public void setZscoreValue(String val, boolean force, boolean overwriteTest) {
        setZscoreValue(Property.toDouble(val), force, overwriteTest);
    }
    
    public void setZscoreValue(double val, boolean force, boolean overwriteTest) {
        // Negative z-scores are clamped to 0.
        if(val < 0)
            val = 0;
        if(val != zscore) {
            sliderZscoreActive = false;
            zscore = val;
            tSubParticleThreshold1.setText(Double.toString(zscore));
            // For example, 2.35 gives round(23.5) = 24 ticks.
            int sliderValue = (int)Math.round(zscore * 10);
            if(sliderValue >= jSlider2.getMaximum()) {
                // The maximum is raised in steps of 100 ticks (10.0). For example, 12.3 gives
                // ceil(1.23) * 100 = 200 ticks.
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

    @Override
    public void open() {
        if(pAssociation != null)
            pAssociation.setSize(fAssociation.getSize());
    }
    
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

    @Override
    public void threadStarted(Thread thread) {
        MJ.loadingState(true);
        // The current icon is kept so threadCompleted can restore it after showing the stop icon.
        setTempIcon((ImageIcon) bTestPartFilter1.getIcon());
        bTestPartFilter1.setIcon(stopIcon);
    }

    @Override
    public void threadCompleted(Thread thread) {
        MJ.loadingState(false);
        bTestPartFilter1.setIcon(getTempIcon());
        if(!thread.isInterrupted()) {
            MJ.showStatus("Done");
        } else {
            MJ.showError("The Analysis was interrupted");
            // After an interrupt, the partial test overlay is cleared from the active image.
            if(isImageActive())
                getImage().resetOverlay();
        }
    }

    @Override
    public void threadInterrupted(Thread thread) {

    }    
    
    class ChannelBoxRenderer extends BasicComboBoxRenderer {
        private final ParticlePanel parent;
        public ChannelBoxRenderer(ParticlePanel parent) {
            this.parent = parent;
        }
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Rows 0 to 4 and the combo's display cell (index -1) are greyed when the matching
            // image (index - 1) is not active. Rows after 4 are never greyed. This only changes
            // colours and does not block selection.
            if(index <= 4 && !parent.isImageActive(index - 1)) {
                component.setBackground(Color.WHITE);
                component.setForeground(Color.LIGHT_GRAY);
            } else if (isSelected) {
                component.setBackground(list.getSelectionBackground());
                component.setForeground(list.getSelectionForeground());
            } else {
                component.setBackground(Color.WHITE);
                component.setForeground(list.getForeground());
            }
            return component;
        }
    }
    
    class BacteriaBoxRenderer extends BasicComboBoxRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Bacteria enable every entry, filaments only the first two, and every other type
            // greys them all.
            boolean isNotDisabled = (isBacteria()) || (isFilament() && index < 2);
            Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if(isNotDisabled) {
                if (isSelected) {
                    component.setBackground(list.getSelectionBackground());
                    component.setForeground(list.getSelectionForeground());
                } else {
                    component.setBackground(Color.WHITE);
                    component.setForeground(list.getForeground());
                }
            } else {
                component.setBackground(Color.WHITE);
                component.setForeground(Color.LIGHT_GRAY);
            }
            return component;
        }
    }
}
