package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Cuts a particle (a chain of cells) along the lines of its features (septa): result 0, the only
 * one made, holds the pieces (none when the lines do not cut it in two or more).
 */
public class FeatureSegmentation {

    /** Pixels added at both ends of a feature line so that it crosses the whole contour. */
    private static final double EXTENSION = 3;
    /**
     * Only index 0 is ever filled, so getParticles with any other index throws.
     */
    private final ArrayList<ArrayList<Particle>> results = new ArrayList<ArrayList<Particle>>();

    /**
     * @param particle  the particle to cut
     * @param features  its features; their ROIs are the cut lines
     * @param ip        the plane the pieces' intensity is measured on (may be null)
     * @param parameter the settings of the pieces (null keeps those of the particle)
     * @param extend    lengthen the lines by EXTENSION pixels at both ends
     * @param setParent the pieces take the particle as parent
     */
    public FeatureSegmentation(Particle particle, ArrayList<Feature> features, ImageProcessor ip, Parameter parameter, boolean extend, boolean setParent) {
        // Added to results even when empty, so getParticles(0) always returns a list.
        ArrayList<Particle> pieces = new ArrayList<Particle>();
        if (!features.isEmpty()) {
            Roi[] lines = new Roi[features.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = features.get(i).getRoi();
            }
            ContourRoi[] rois = cut(particle, lines, extend);
            // A single region means the lines did not split the particle, so no pieces are made.
            if (rois.length > 1) {
                for (Particle p : particle.toParticle(rois)) {
                    if (parameter != null) {
                        p.setParameters(parameter);
                    }
                    p.setPosition(particle.getSlice(), particle.getFrame());
                    p.setChannel(particle.getChannel());
                    if (setParent) {
                        p.setParent(particle);
                    }
                    if (ip != null) {
                        p.setIntensity(ip);
                    }
                    // Set after setParameters, so the category follows the pieces' new settings.
                    p.setCategory(p.getParameters());
                    pieces.add(p);
                }
            }
        }
        // Always reached, including with no features, which keeps index 0 present.
        results.add(pieces);
    }

    public ArrayList<Particle> getParticles(int index) {
        return results.get(index);
    }

    /**
     * The pieces of the particle's area left once the lines are drawn across it (2 pixels wide),
     * in image coordinates.
     */
    static ContourRoi[] cut(Particle particle, Roi[] lines, boolean extend) {
        Rectangle b = particle.getRoi().getBounds();
        // Margin around the bounds so that extended lines still land inside the mask: 4 pixels
        // with extend (ceil(3) + 1), otherwise 1.
        int pad = extend ? (int) Math.ceil(EXTENSION) + 1 : 1;
        ByteProcessor mask = new ByteProcessor(b.width + 2 * pad, b.height + 2 * pad);
        DoublePolygon shape = new DoublePolygon(particle.getRoi());
        // Moves the bounds' origin to (pad, pad) in mask coordinates.
        shape.translate(pad - b.x, pad - b.y);
        mask.setValue(255);
        mask.fill(shape.getRoi());
        mask.setValue(0);
        mask.setLineWidth(2);
        for (Roi line : lines) {
            if (line != null) {
                DoublePolygon l = new DoublePolygon(line);
                // Extending needs a direction, so it takes at least two points.
                if (extend && l.npoints > 1) {
                    l = l.extend(EXTENSION);
                }
                l.translate(pad - b.x, pad - b.y);
                // A line of a single point draws nothing.
                for (int i = 1; i < l.npoints; i++) {
                    mask.drawLine(Math.round(l.xpoints[i - 1]), Math.round(l.ypoints[i - 1]),
                            Math.round(l.xpoints[i]), Math.round(l.ypoints[i]));
                }
            }
        }
        // Clears the ROI, so the contours are taken over the whole mask.
        mask.resetRoi();
        // Shifts by (b.x - pad, b.y - pad), the reverse of the earlier shift, to return to image
        // coordinates.
        return ListOfRoi.translate(ListOfRoi.getContourRoi(mask, false, false), b.x - pad, b.y - pad, 1, particle.getPosition());
    }
}
