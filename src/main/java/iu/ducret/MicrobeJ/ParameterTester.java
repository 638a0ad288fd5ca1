package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;

/**
 * Runs a detection with the settings of a panel on the test image and shows the particles found
 * as overlay (over the overlay of the parent particles, if any), without keeping them.
 */
public class ParameterTester implements Runnable {

    private final ImPlus image;
    private final Property parameters;
    private final boolean currentPosition, showDetails;
    private final Overlay parentOverlay;

    /**
     * @param image           the test image (null for the current image)
     * @param parameters      the detection settings of one particle type
     * @param currentPosition only the displayed position is tested
     * @param showDetails     the counts are written to the log
     * @param parentOverlay   drawn below the particles found (may be null)
     */
    public ParameterTester(ImPlus image, Property parameters, boolean currentPosition, boolean showDetails, Overlay parentOverlay) {
        this.image = image;
        this.parameters = parameters;
        this.currentPosition = currentPosition;
        this.showDetails = showDetails;
        this.parentOverlay = parentOverlay;
    }

    @Override
    public void run() {
        // With no given image and no current one, nothing is drawn.
        ImPlus img = getImPlus(image);
        if (img == null) {
            return;
        }
        Overlay overlay = new Overlay();
        // The parent outlines are copied first, so the particles are drawn over them.
        if (parentOverlay != null) {
            ListOfRoi.copyOverlay(overlay, parentOverlay);
        }
        ListOfParticle list = detect(img, parameters, currentPosition);
        int accepted = 0;
        for (Particle p : list.toArray()) {
            // the refused particles in the colour of the rejected ones
            p.setToOverlay(overlay, p.isRelevant(), false);
            if (p.isRelevant()) {
                accepted++;
            }
        }
        // Replaces the image's overlay; the list itself is not kept once run ends.
        img.setOverlay(overlay);
        if (showDetails) {
            IJ.log(list.getTitle() + ": " + list.size() + " detected, " + accepted + " accepted");
        }
    }

    private static ListOfParticle detect(ImPlus image, Property parameters, boolean currentPosition) {
        ListOfParticle list = ListOfParticle.getListOfParticle(parameters);
        if (currentPosition) {
            // The image position is 1-based and the list index 0-based, e.g. position 3 gives
            // index 2; position 0 stays at 0.
            list.set(image, Math.max(0, image.getPosition() - 1));
        } else {
            // Every position of the image is tested.
            list.set(image);
        }
        return list;
    }

    /**
     * The image to test on: the given one, else the current image.
     */
    public static ImPlus getImPlus(ImPlus image) {
        // Can still be null when no image is open.
        return image != null ? image : ImPlus.getCurrentImPlus();
    }

    /**
     * The accepted particles found with the settings, drawn with the given transparency (0-255),
     * e.g. to show the parent particles while testing an association.
     */
    public static Overlay getOverlay(ImPlus image, Property parameters, boolean activeSlice, int alpha) {
        Overlay overlay = new Overlay();
        for (Particle p : detect(image, parameters, activeSlice).toArray()) {
            // Only accepted particles are drawn here, unlike run(), which also draws the refused
            // ones.
            if (p.isRelevant()) {
                p.setToOverlay(overlay, true, false);
            }
        }
        // Only stroke colours get the alpha, e.g. 128 for half transparent; ROIs without a stroke
        // colour stay unchanged.
        for (Roi roi : overlay.toArray()) {
            Color c = roi.getStrokeColor();
            if (c != null) {
                roi.setStrokeColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
            }
        }
        return overlay;
    }
}
