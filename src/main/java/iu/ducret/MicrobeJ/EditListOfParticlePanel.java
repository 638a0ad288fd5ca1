/*
 * Edits a list of particles from an image overlay and a row of six tool buttons. Button presses
 * reach toolAction, and overlay clicks reach handleOverlayEvent, which picks an action from its
 * own pending state or from the name of the active toolbar tool. Both routes call the list to add,
 * cut, join, retype or reset particles, select the particles it returns in the table and clear the
 * active ROI. editActive and polygonActive carry a two-step interaction across events: the first
 * event switches the ImageJ toolbar to the polygon tool and saves the previous tool in selecterId,
 * and a later event commits the shape and restores that tool.
 */
package iu.ducret.MicrobeJ;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.gui.Toolbar;
import ij.process.FloatPolygon;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.JButton;

public class EditListOfParticlePanel extends EditListPanelTool {
    
    /**
     * Replaced by setList; every list action checks it for null first.
     */
    public ListOfParticle listOfParticle;
    
    /**
     * typeIndex is the cell type applied by the type tool, kept between 1 and 6 by the wheel
     * listener.
     */
    private int typeIndex; private JButton typeButton;
    
    private Particle activeParticle;
    /**
     * The two flags are never both true: each is set only in a branch reached while both are
     * false, and is cleared when its interaction ends.
     */
    private boolean editActive, polygonActive;
    /**
     * activeParticleRoi is the ROI placed on the image when editing starts; tempRoi is the last
     * active ROI seen while it still equalled that one, and it is the shape that gets committed.
     */
    private Roi activeParticleRoi, tempRoi;
    private int selecterId; private String selecterName;
    
    public EditListOfParticlePanel(ListOfParticle listOfParticle) {
        this(listOfParticle, true);
    }
    
    public EditListOfParticlePanel(ListOfParticle listOfParticle, boolean active) {
        super(listOfParticle, active);
        this.listOfParticle = listOfParticle;
        initTools(new EditTool[] {
            new EditTool("accept_mini", 
                "Enable/Disable the Particle", "E"),
            new EditTool("cut", 
                "Segment the Particle", "C"), 
            new EditTool("join", 
                "Join The Particle", "J"), 
            new EditTool("remove", 
                "Cancel Segmentation", "R"),
            new EditTool("type_mini", 
                "Define the Cell Type (Turn the mouseWheel to define type number)", "T"),
            new EditTool("flipZposition", 
                "Flip the particle Z-position", "Z")
        });
        // The type button must exist before its wheel listener is attached; updateTools(0) then
        // disables all six tools, since each condition needs a status above zero.
        initTypeButton();
        setAddState(true);
        updateTools(0);
    }
    
    @Override
    public void setList(EditList list) {
        listOfParticle = (ListOfParticle)list;
        super.setList(list);
    }
    
    public final void initTypeButton() {
        typeIndex = 1;
        typeButton = getTool(4);
        typeButton.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Rotation is negated, so a negative rotation raises the type; for example
                // typeIndex 6 with a rotation of -1 becomes 7 and is clamped back to 6.
                typeIndex += - e.getWheelRotation();
                if (typeIndex < 1) {
                    typeIndex = 1;
                } else if (typeIndex > 6) {
                    typeIndex = 6;
                }
                typeButton.setIcon(MJ.getIcon("type"+typeIndex));
            }
        });
    }
    
    @Override
    public void updateTools(int status) {
        super.updateTools(status);
        boolean listNotNull = listOfParticle != null;
        boolean segmented = false;
        boolean joined = false;
        // Remove needs at least one selected particle with a parent; accept needs at least one
        // that is not relevant.
        for (Particle p : getSelectedParticles()) {
            if (p != null) {
                if (p.getParent() != null) {
                    segmented = true;
                }
                if (!p.isRelevant()) {
                    joined = true;
                }
            }
        }
        setToolActive(0, listNotNull && status > 0 && joined); // accept
        setToolActive(1, listNotNull && status > 0); // cut
        setToolActive(2, listNotNull && status > 1); // join
        setToolActive(3, listNotNull && status > 0 && segmented); // remove
        setToolActive(4, listNotNull && status > 0); // type
        setToolActive(5, listNotNull && status > 0); // Flip Z position
    }
    
    public Particle[] getSelectedParticles() {
        return ListOfParticle.toArray(getSelectedObject());
    }
    
    @Override
    public void toolAction(int key) {
        // Cases 1 to 6 run, in order, enable, cut, join, reset segmentation, set type and flip Z,
        // each selecting the rows the list returns.
        switch (key) {
            case 1:
                if (listOfParticle != null) {
                    listOfParticle.accept(getSelectedParticles(), true);
                }
                break;
            case 2:
                cutItem(getSelectedParticles(), activeRoi);
                break;
            case 3:
                joinItem(getSelectedParticles(), activeRoi);
                break;
            case 4:
                if (listOfParticle != null) {
                    Particle[] rows = listOfParticle.resetSegmentation(getSelectedParticles());
                    table.selectRows(rows);
                    clearActiveRoi();
                }
                break;
            case 5:
                if (listOfParticle != null) {
                    // Applies the type chosen with the wheel to every selected particle.
                    Particle[] rows = listOfParticle.setType(getSelectedParticles(), typeIndex);
                    table.selectRows(rows);
                    clearActiveRoi();
                }
                break;
            case 6:
                 if (listOfParticle != null) {
                    Particle[] rows = listOfParticle.switchZPosition(getSelectedParticles());
                    table.selectRows(rows);
                    clearActiveRoi();
                }
                break;
        }
    }
    
    @Override
    public void addItem() {
        addItem(getActiveRoi());
    }
    
    public void addItem(Roi roi) {
        if (roi != null && listOfParticle != null) {
            // The particle is placed at the current position, slice and frame, and the ROI is
            // cleared before the new rows are selected.
            ArrayList<Particle> addedRows = listOfParticle.add(getActivePosition(), getActiveSlice(), getActiveFrame(), roi);
            clearActiveRoi();
            table.selectRows(addedRows.toArray(new Particle[0]));
        }
    }
    
    @Override
    public void handleOverlayEvent(OverlaySelectionEvent e) {
        Toolbar tb = Toolbar.getInstance();
        // While the active ROI still equals the one placed at the start it is tracked in tempRoi;
        // the first event with a different ROI commits the last tracked shape, revalidates the row
        // and restores the earlier tool.
        if (editActive) {
            e.consume();
            if (!activeParticleRoi.equals(activeRoi)) {
                activeParticle.updateBoundary(tempRoi);
                listOfParticle.updateSubListAssociation(activeParticle.getPosition());
                table.validRow(activeParticle);
                editActive = false;
                tb.setTool(selecterId);
            } else {
                tempRoi = activeRoi;
            }
        } else if (polygonActive) {
            Roi roi = e.getActiveRoi();
            if (roi != null) {
                if (roi.getState() == Roi.NORMAL) {
                    polygonActive = false;
                    FloatPolygon outlinePolygon = roi.getFloatPolygon();
                    // The last vertex is dropped, so a 5-point outline keeps points 0 to 3.
                    PolygonRoi polygonRoi = new PolygonRoi(outlinePolygon.xpoints, outlinePolygon.ypoints, outlinePolygon.npoints - 1, Roi.POLYGON);
                    if (roi instanceof PolygonRoi && ((PolygonRoi)roi).isSplineFit()) {
                        polygonRoi.fitSpline();
                    }
                    // Only the outliner arms this mode, so this test holds; selected items are
                    // joined with the outline, otherwise it becomes a new particle.
                    if ("outliner".equals(selecterName)) {
                        if (e.getSelectedItemCount() > 0) {
                            joinItem(toParticle(e.getSelectedItem()), polygonRoi);
                        } else {
                            addItem(polygonRoi);
                        }
                    }
                    tb.setTool(selecterId);
                    e.consume();
                    e.resetRoi();
                }
            } else {
                polygonActive = false;
                tb.setTool(selecterId);
                e.consume();
                e.resetRoi();
            }
        } else if (e.getClickCount() >= 2 && e.isParticleSelector() && e.getSelectedItemCount() == 1) { 
            e.consume();
            activeParticle = (Particle)e.getSelectedItem()[0];
            int rowIndex = e.getSelectedItemIndex()[0];
            if (activeParticle != null) {
                editActive = true;
                table.editRow(rowIndex);
                activeParticleRoi = getRoi(activeParticle);
                activeImage.setRoi(activeParticleRoi);
                tempRoi = activeParticleRoi;
                selecterId = Toolbar.getToolId();
                tb.setTool(Toolbar.POLYGON);
            }
        } else if (e.isTool("Particle cutter") || e.isTool("Particle slicer")) {
            cutItem(toParticle(e.getSelectedItem()), e.getActiveRoi());
            e.consume();
            e.resetRoi();
        } else if (e.isTool("Particle deleter")) {
            table.selectRows(e.getSelectedItem());
            table.deleteSelection();
            e.consume();
            e.resetRoi();
        } else if (e.isTool("Particle joiner")) {
            joinItem(toParticle(e.getSelectedItem()), e.getActiveRoi());
            e.consume();
            e.resetRoi();
        } else if (e.isTool("Particle drawer")) {
            if (e.getSelectedItemCount() > 0) {
                joinItem(toParticle(e.getSelectedItem()), e.getActiveRoi());
            } else {
                addItem(e.getActiveRoi());
            }
            e.consume();
            e.resetRoi();
        } else if (e.isTool("Particle outliner")) {
            selecterId = Toolbar.getToolId();
            selecterName = "outliner";
            tb.setTool(Toolbar.POLYGON);
            polygonActive = true;
        } else if (e.isTool("Maxima drawer")) {
            addItem(e.getActiveRoi());
            e.consume();
            e.resetRoi();
            // With Alt held, the event's position is incremented after the add.
            if (e.isAltDown()) {
                e.incrementPosition();
            }
        } else {
            overlayAction(e);
        }
    }
    
    public Particle[] toParticle(Object[] list) {
        // Anything that is not a Particle is dropped, so the result can be shorter than the input
        // or empty.
        ArrayList<Particle> ps = new ArrayList<>();
        for (Object o : list) {
            if (o instanceof Particle) {
                ps.add((Particle)o);
            }
        }
        return ps.toArray(new Particle[0]);
    }
    
    public void cutItem(Particle[] particle, Roi roi) {
        // Without a ROI nothing is cut; the single ROI is wrapped as the array of cut shapes that
        // segment takes.
        if (listOfParticle != null && roi != null) {
            Roi[] cutRois = new Roi[] {roi};
            Particle[] newParticles = listOfParticle.segment(particle, cutRois, false);
            table.selectRows(newParticles);
            clearActiveRoi();
        }
    }
    
    /**
     * Only a traced, polygon or freehand ROI, or a ShapeRoi that converts to one, is passed as the
     * join outline; any other shape is replaced by null.
     */
    public void joinItem(Particle[] particles, Roi roi) {
        if (listOfParticle != null) {
            // Unlike cutItem, the join still runs when no outline qualifies, with null passed.
            Roi polygonRoi = null;
            if (roi != null) {
                Roi polyRoi = (roi instanceof ShapeRoi) ? ((ShapeRoi)roi).shapeToRoi() : roi;
                if (polyRoi != null && (polyRoi.getType() == Roi.TRACED_ROI || polyRoi.getType() == Roi.POLYGON || polyRoi.getType() == Roi.FREEROI)) {
                    polygonRoi = polyRoi;
                }
            }
            Particle[] newParticles = listOfParticle.join(particles, polygonRoi);
            table.selectRows(newParticles);
            clearActiveRoi();
        }
    }
    
    public void overlayAction(OverlaySelectionEvent e) {
        // Only a point click with Shift or Alt adds a particle; any other event reaching here is
        // ignored.
        if (e.isPoint() && (e.isShiftDown() || e.isAltDown())) {
            clearActiveRoi();
            // One is subtracted from the event's position, slice and frame before they reach the
            // particle; a click at slice 3 stores 2.
            Particle newParticle = addParticle(e.getActivePosition() - 1, e.getStartPosition().x, e.getStartPosition().y);
            if (newParticle != null) {
                newParticle.setPosition(e.getActiveSlice() - 1, e.getActiveFrame() - 1);
                table.selectRow(newParticle);
            }
            if (e.isAltDown()) {
                e.incrementPosition();
            }
        }
    }
    public Particle addParticle(int fieldIndex, double x, double y) {
        return listOfParticle.add(fieldIndex, x, y);
    }
    
    public Roi getRoi(Particle item) {
        if (item != null) {
            // Builds an editable copy of the outline: for a mode above zero it is simplified and
            // spline-fitted, otherwise the raw polygon is returned.
            DoublePolygon polygon = new DoublePolygon(item.getRoi());
            int mode = item.getMode();
            if (mode > 0) {
                polygon.simplify(0, 2);
            }
            // Cloned so that editing on the image does not alter the polygon's own ROI.
            PolygonRoi polygonRoi = (PolygonRoi)polygon.getRoi().clone();
            if (mode > 0) {
                polygonRoi.fitSpline();
            }
            return polygonRoi;
        }
        return null;
    }
    
    /**
     * Does nothing unless the list, item and ROI are all present; index is passed on to refresh
     * the sublist association.
     */
    public void modify(EditableObject item, Roi roi, int index) {
        if (listOfParticle != null && item != null && roi != null) {
            ((Particle)item).updateBoundary(roi);
            listOfParticle.updateSubListAssociation(index);
        }
    }
}
