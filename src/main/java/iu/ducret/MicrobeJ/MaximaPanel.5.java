package iu.ducret.MicrobeJ;

import java.awt.event.FocusListener;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class MaximaPanel extends ParticlePanel implements ThreadListener, ColorSelectorListener, FocusListener {

    /**
     * The boolean is passed along with the typed text; the slider path calls the int overload
     * instead.
     */
    private void tSubParticleTolerance1ActionPerformed(java.awt.event.ActionEvent evt) {
        setToleranceValue(tSubParticleTolerance1.getText(), true);
    }

    /**
     * Events are ignored while sliderActive is false. During a drag only the text field follows
     * the thumb, and setToleranceValue runs once, when the thumb is released.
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

    private void jSlider1MouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
        // Each wheel notch moves the tolerance by 10 slider units, and a negative rotation lowers
        // it: at 50, a rotation of 2 gives 70 and -1 gives 40.
        setToleranceValue(jSlider1.getValue() + evt.getWheelRotation() * 10);
    }

    private void bSubParticleTrackingActionPerformed(java.awt.event.ActionEvent evt) {
        // A hidden or closed frame is not reused. A new JFrame is built, and adding pTracking to
        // it detaches the panel from the old frame, since a Swing component has one parent.
        if (trackingFrame == null || !trackingFrame.isShowing()) {
            trackingFrame = new JFrame();
            trackingFrame.getContentPane().add(pTracking);
            trackingFrame.pack();
            trackingFrame.setTitle("Tracking Parameters");
            trackingFrame.setResizable(false);
            trackingFrame.setIconImage(MJ.getIcon("tracking_inactive").getImage());
            trackingFrame.setVisible(true);
            // The listener belongs to this frame only. Each rebuilt frame gets its own, so
            // pTracking.close() runs whenever the current tracking window is closed.
            trackingFrame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent e) {
                    pTracking.close();
                }
            });
        }
    }

    /**
     * Changing the type refreshes the controls before the name is updated.
     */
    private void cbSubParticleType1ActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
        udpateName();
    }

    private void cbListImageActionPerformed(java.awt.event.ActionEvent evt) {
        refreshControls();
        ImPlus i = getImage();

        int idx = cbListImage.getSelectedIndex();

        // The channel is only switched when the selection differs from the last one, or on the
        // first selection while channelTemp is -1, and only if the image is showing.
        if ((channelTemp < 0 || channelTemp != idx) && i != null && i.isShowing()) {
            // The activity check is asked about idx - 1 while setC receives idx; the order of the
            // cbListImage entries must keep this offset.
            if (i.isChannelActive(idx - 1)) {
                i.setC(idx);
            }
        }
        // This is recorded even when no image is showing, so a later re-selection of the same
        // entry does not switch the channel.
        channelTemp = idx;

    }

    private void bSubParticleColorActionPerformed(java.awt.event.ActionEvent evt) {
        // Same rule as the tracking frame: reuse the color window only while it is showing,
        // otherwise rebuild it around the same pColor panel.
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
     * The profile window opens only while this panel is enabled, but refreshControls runs on every
     * click either way.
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

    private void jSlider2MouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
        // The wheel moves one slider position per notch, and getZscoreValue converts that
        // position, so one notch is not a fixed z-score step.
        setZscoreValue(getZscoreValue(jSlider2.getValue() + evt.getWheelRotation() * 1), true, true);
    }

    /**
     * Same pattern as jSlider1, but the slider position is an index that getZscoreValue turns into
     * the z-score. The text field shows that converted double, not the raw position.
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
     * The typed text goes through the same setter as the slider release, with both flags set to
     * true.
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

    private void jLabel133MouseClicked(java.awt.event.MouseEvent evt) {

        // One click switches both panels, jPanel4 first and then jPanel3.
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
     * Unlike the other option windows, this one stays resizable.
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
     * Like the profile window, the contour window needs the panel enabled, while refreshControls
     * always runs.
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
      
    }

    private final MaximaPanelColor pColor;
    private final MultiProfilePanel pProfile;
    private final MultiTypePanel pType;
    private final TimeParticlePanel pTracking;
    private final BacteriaContourPanel pShape;
    private JFrame colorFrame;
    private JFrame typeFrame;
    private JFrame trackingFrame;
    private JFrame shapeFrame;
    private boolean sliderActive;
    private boolean sliderZscoreActive;
    // last channel selected in cbListImage, -1 until a selection was made
    private int channelTemp = -1;

    private javax.swing.JTextField tSubParticleThreshold1;
    private javax.swing.JPanel jPanelSegmentation;
    private javax.swing.JPanel jPanelSignal;
    private javax.swing.JPanel jPanelBinary;
    private javax.swing.JPanel jPanelFilamentCorrection;
    private javax.swing.JPanel jPanelContact;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JSlider jSlider1;
    private javax.swing.JPanel jPanelColocalization;
    private javax.swing.JPanel jPanelDistance;
    private javax.swing.JPanel jPanelOverlapping;
    private javax.swing.JTextField tSubParticleTolerance1;
    private javax.swing.JSlider jSlider2;
    private JPanel jPanelGaussian;
    private JComboBox cbListImage;
    private JFrame outputFrame;
    private JPanel jPanelFilter;

}
