/*
 * Edits a list of TimeParticle objects through ten tool buttons that act on the selected rows at
 * the current position. toolAction reads the selection and the active position once, then each key
 * calls one list operation, selects the rows it returns and clears the active ROI; nothing happens
 * when the list is null or nothing is selected. A wheel on the flag button sets the flag number
 * used by the flag tool. updateTools enables each button from the status value and, for analyze,
 * from the table's row count.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.Roi;
import ij.gui.YesNoCancelDialog;

import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class EditListOfTimeParticlePanel extends EditListPanelTool {
    
    public ListOfTimeParticle listOfTimeParticle;
    
    /**
     * flagIndex, kept between 1 and 6, is the flag number and also selects the button icon.
     */
    private int flagIndex; private JButton flagButton;
    
    public EditListOfTimeParticlePanel(ListOfTimeParticle listOfTimeParticle) {
        this(listOfTimeParticle, true);
    }
    
    public EditListOfTimeParticlePanel(ListOfTimeParticle listOfTimeParticle, boolean active) {
        super(listOfTimeParticle, active);
        this.listOfTimeParticle = listOfTimeParticle;
        initTools(new EditTool[] {
            new EditTool("cut",
                "Split the TimeParticle(s) at the current slice", "C"),
            new EditTool("join",
                "Join the TimeParticle(s)", "J"),
            new EditTool("flip",
                "Flip the two TimeParticles at the current slice", "S"),
            new EditTool("subrun",
                "Add/Remove a subRun to the Trajectory at the current slice", "R"),
            new EditTool("flipZposition",
                "Flip the particle Z-position", ""),
            new EditTool("flag",
                "Add/Remove a Flag to the Trajectory at the current slice (Turn the mouseWheel to define flag number)", "F"),
            new EditTool("removeParticle",
                "Remove Particle from the Trajectory", "P"),
            new EditTool("remove",
                "Remove All the Particles from the Trajectory", "X"),
            new EditTool("lineage",
                "Add Lineage between the TimeParticles", "L"),
            new EditTool("analyze",
                "Re-Analyze the TimeParticles", "A")
        });
        flagButton = getTool(5);
        flagIndex = 1;
        // The icon name follows the index: index 3 loads flag3.gif as a class resource.
        flagButton.setIcon(new ImageIcon(getClass().getResource("flag"+flagIndex+".gif")));
        flagButton.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Rotation is added unchanged, the opposite direction from the particle panel's
                // type wheel; values below 1 or above 6 are clamped.
                flagIndex += e.getWheelRotation();
                if (flagIndex < 1) {
                    flagIndex = 1;
                } else if (flagIndex > 6) {
                    flagIndex = 6;
                }
                flagButton.setIcon(new ImageIcon(getClass().getResource("flag"+flagIndex+".gif")));
            }
        });
        updateTools(0);
    }
    
    @Override
    public void setList(EditList list) {
        // Throws ClassCastException if the list is not a ListOfTimeParticle.
        listOfTimeParticle = (ListOfTimeParticle)list;
        super.setList(list);
    }
    
    @Override
    public void updateTools(int status) {
        super.updateTools(status);
        boolean listNotNull = listOfTimeParticle != null;
        setToolActive(0, listNotNull && status > 0); // cut
        setToolActive(1, listNotNull && status > 1); // join
        // Flip needs status exactly 2 and link 2 or 3; analyze ignores status and needs only a
        // non-empty table.
        setToolActive(2, listNotNull && status == 2); // flip
        setToolActive(3, listNotNull && status > 0); // addSubRun
        setToolActive(4, listNotNull && status > 0); // flip Z position
        setToolActive(5, listNotNull && status > 0); // Flag
        setToolActive(6, listNotNull && status > 0); // removeObject
        setToolActive(7, listNotNull && status > 0); // removeAllObjects
        setToolActive(8, listNotNull && (status == 2 || status == 3)); // link
        setToolActive(9, listNotNull && table.getRowCount() > 0); // analyze 
    }
    
    public TimeParticle[] getSelectedTimeParticles() {
        return ListOfTimeParticle.toArray(getSelectedObject());
    }
    @Override
    public void toolAction(int key) {
        if (listOfTimeParticle != null) {
            TimeParticle[] timeParticles = getSelectedTimeParticles();
            // The active position is the frame index for every per-frame operation below.
            int frameIndex = getActivePosition();
            if (timeParticles.length > 0) {
                switch (key) {
                    case 1: // split
                        TimeParticle[] newTP = listOfTimeParticle.split(timeParticles, frameIndex);
                        table.selectRows(newTP);
                        clearActiveRoi();
                        break;
                    case 2: // concatenate
                        TimeParticle[] concatenatedTimeParticles = listOfTimeParticle.concatenate(timeParticles);
                        table.selectRows(concatenatedTimeParticles);
                        clearActiveRoi();
                        break;
                    case 3: // flip
                        // Only the first two selected are flipped; any further ones are left
                        // alone.
                        if (timeParticles.length > 1) {
                            TimeParticle[] rows = listOfTimeParticle.flip(timeParticles[0], timeParticles[1], frameIndex);
                            table.selectRows(rows);
                            clearActiveRoi();
                        }
                        break;
                    case 4: // add subRun
                        TimeParticle[] flipTimeParticles = listOfTimeParticle.addSubRun(timeParticles, frameIndex, 1);
                        table.selectRows(flipTimeParticles);
                        clearActiveRoi();
                        break;
                    case 5: // switchZ
                        TimeParticle[] rows = listOfTimeParticle.switchZPosition(timeParticles, frameIndex);
                        table.selectRows(rows);
                        clearActiveRoi();
                        break;
                    case 6: // add Flag
                        // The flag uses the number chosen on the wheel and the colour green.
                        TimeParticle[] flaggedTimeParticles = listOfTimeParticle.setFlag(timeParticles, frameIndex, flagIndex, Color.green);
                        table.selectRows(flaggedTimeParticles);
                        clearActiveRoi();
                        break;
                    case 7: // removeObject
                        TimeParticle[] newTimeParticles = listOfTimeParticle.removeParticle(timeParticles, frameIndex);
                        table.selectRows(newTimeParticles);
                        clearActiveRoi();
                        break;
                    case 8: // removeAllObjects
                        // removeAllParticle returns nothing, so the selection is cleared instead
                        // of reselected.
                        listOfTimeParticle.removeAllParticle(timeParticles, frameIndex);
                        table.clearSelection();
                        clearActiveRoi();
                        break;
                    case 9: // link
                        // Linking is tried only for two or three selected.
                        if ((timeParticles.length == 2) || (timeParticles.length == 3)) {
                            boolean linked = listOfTimeParticle.link(timeParticles);
                            if (!linked) {
                            
                            }
                        }
                        break;
                    case 10:
                        // Re-analysis runs only after the user answers Yes; parameters are
                        // refreshed before analyzeTimeParticle reads them.
                        YesNoCancelDialog ynd = new YesNoCancelDialog(IJ.getInstance(), "Tracking", "Are you sure you want to re-Analyze these TimeParticles?");
                        if (ynd.yesPressed()) {
                            listOfTimeParticle.updateParameters();
                            listOfTimeParticle.analyzeTimeParticle(listOfTimeParticle.getParameters());
                        }
                        break;
                }
            }
        }
    }
    @Override
    public boolean isParameterActive() {
        return false;
    }
    /**
     * Returns true only when both the ROI and the list are present, without changing the list.
     */
    public boolean addEditableObject(int fieldIndex, Roi roi) {
        if (roi != null && listOfTimeParticle != null) {
            return true;
        } else {
            return false;
        }
    }
}
