package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.gui.Toolbar;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * A mouse action on the overlay of an image: the tool in use, the ROI drawn, the position in
 * image pixels where it started and the list items found there. Positions (stack index, slice,
 * frame) are 1-based as in ImageJ.
 */
public class OverlaySelectionEvent {

    private final ImagePlus image;
    private final MouseEvent event;
    private final Point2D.Double start;
    private final Object[] selectedItem;
    private final int[] selectedItemIndex;
    private final String tool;
    private boolean consumed;

    public OverlaySelectionEvent(ImagePlus image, MouseEvent event, Point2D.Double start, Object[] selectedItem, int[] selectedItemIndex) {
        this.image = image;
        this.event = event;
        this.start = start;
        this.selectedItem = selectedItem;
        this.selectedItemIndex = selectedItemIndex;
        // Read when the event is built, so a later tool change does not alter isTool.
        this.tool = Toolbar.getToolName();
    }

    /**
     * Marks the action as handled, so ImageJ and the other listeners leave it.
     */
    public void consume() {
        consumed = true;
        event.consume();
    }

    public boolean isConsumed() {
        return consumed;
    }

    public Roi getActiveRoi() {
        return image.getRoi();
    }

    public void resetRoi() {
        image.deleteRoi();
    }

    /**
     * A click rather than a drawn shape: no ROI, or a point ROI.
     */
    public boolean isPoint() {
        Roi roi = getActiveRoi();
        return roi == null || roi.getType() == Roi.POINT;
    }

    public boolean isShiftDown() {
        return event.isShiftDown();
    }

    public boolean isAltDown() {
        return event.isAltDown();
    }

    public int getClickCount() {
        return event.getClickCount();
    }

    public boolean isTool(String name) {
        // name must not be null; a null current tool just gives false.
        return name.equals(tool);
    }

    public boolean isParticleSelector() {
        return isTool("Particle selector");
    }

    public Point2D.Double getStartPosition() {
        return start;
    }

    public int getActivePosition() {
        // The 1-based index in the whole stack, unlike getActiveSlice and getActiveFrame, which
        // give the z and t positions.
        return image.getCurrentSlice();
    }

    public int getActiveSlice() {
        return image.getSlice();
    }

    public int getActiveFrame() {
        return image.getFrame();
    }

    /**
     * Moves the image to the next stack position, if there is one.
     */
    public void incrementPosition() {
        // Stops at the last position and never wraps to the first.
        if (image.getCurrentSlice() < image.getStackSize()) {
            image.setSlice(image.getCurrentSlice() + 1);
        }
    }

    public Object[] getSelectedItem() {
        return selectedItem;
    }

    public int[] getSelectedItemIndex() {
        return selectedItemIndex;
    }

    public int getSelectedItemCount() {
        // Needs a non-null item array; an event built with null throws here.
        return selectedItem.length;
    }
}
