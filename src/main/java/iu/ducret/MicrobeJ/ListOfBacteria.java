package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.plugin.filter.EDM;
import ij.process.ImageProcessor;

import java.util.ArrayList;

import org.apache.commons.lang3.SerializationUtils;

/**
 * The bacteria detected on one image: outlines of the thresholded (or given) mask, filtered by the
 * shape filters; clusters too large for the filter are split by watershed when cluster
 * segmentation is on, and chains are cut along their septa when feature segmentation is on.
 */
public class ListOfBacteria extends ListOfParticle {

    private static final long serialVersionUID = 1L;

    /**
     * -1 means no mode was given, so getMode takes it from the parameters.
     */
    private int mode = -1;

    public ListOfBacteria(int mode) {
        this((Property) null);
        // Set after the chained constructor, which leaves it at -1.
        this.mode = mode;
    }

    public ListOfBacteria(Property prop) {
        super(prop);
    }

    @Override
    public String getTitle() {
        return "Bacteria";
    }

    /**
     * The mode given to the list, else the one of the first active shape filter.
     */
    private int getMode() {
        return mode >= 0 ? mode : getMode(getParameters());
    }

    /**
     * Filaments (MODE_DETECTION 3) are traced along their axis; bacteria take the mode of the
     * first active shape filter.
     */
    private static int getMode(Parameter parameters) {
        // MODE_DETECTION defaults to 2 when unset.
        return parameters.getI("MODE_DETECTION", 2) == 3 ? Boundary.MODE_FILAMENT : parameters.getShape(parameters.getFirstActiveShape()).mode;
    }

    @Override
    public ListOfBacteria newList() {
        // The new list keeps the given mode but not the parameters.
        return new ListOfBacteria(mode);
    }

    @Override
    public Particle newParticle(double x, double y, int position) {
        return new Bacteria(getMode(), "b" + getIncrement(), new Contour(x, y, position, getCalibration()), getParameters());
    }

    @Override
    public Particle newParticle(Roi roi, int slice) {
        return new Bacteria(getMode(), "b" + getIncrement(), roi, slice, getCalibration(), getParameters());
    }

    @Override
    public ListOfBacteria duplicate() {
        // Deep copy by serialization: everything reachable must be Serializable, or this throws.
        return SerializationUtils.clone(this);
    }

    @Override
    protected ArrayList<Particle> detect(ImMask mask, int position) {
        return get(mask, getChannel(), position, getParameters());
    }

    /**
     * The bacteria of the mask (or thresholded plane) of a channel at a position, categorized by
     * the shape filters. Returns null when the user pressed Escape.
     */
    public static ArrayList<Particle> get(ImMask mask, int channel, int position, Parameter parameters) {
        ContourRoi[] rois = getContourRoi(mask, parameters, position);
        ArrayList<Particle> list = new ArrayList<Particle>();
        int mode = getMode(parameters);
        FeatureParameter feature = parameters.getShape(parameters.getFirstActiveShape()).feature;
        // Features need the plane, so a mask without a processor skips them.
        boolean features = feature != null && feature.isActive() && mask.getProcessor() != null;
        for (int i = 0; i < rois.length; i++) {
            // Null slots are skipped, but names follow the slot index, so "b" numbers may have
            // gaps.
            if (rois[i] == null) {
                continue;
            }
            Bacteria b = new Bacteria(mode, "b" + (i + 1), rois[i], position, parameters.getCalibration(), parameters);
            b.setPosition(mask.slice, mask.frame);
            b.setChannel(channel);
            b.setIntensity(mask.getProcessor());
            if (features) {
                // the features count in the category (getFeatureCategory)
                b.setFeature(new ImageProcessor[]{mask.getProcessor()}, feature);
            }
            // Must come after setFeature, since the category reads the features.
            b.setCategory(parameters);
            // A split bacterium is replaced by its parts.
            list.addAll(segment(b, mask.getProcessor(), parameters));
            // Escape is checked between bacteria and drops those already found.
            if (MJ.escapePressed()) {
                return null;
            }
        }
        return list;
    }

    /**
     * The bacteria of the mask lying in the parent (a segmented cluster), which they take as
     * parent.
     */
    public static ArrayList<Particle> get(ImMask mask, Particle parent, Parameter parameters) {
        ArrayList<Particle> list = new ArrayList<Particle>();
        for (ContourRoi roi : getContourRoi(mask, parameters, parent.getPosition())) {
            if (roi != null) {
                // No name. Kept only when it lies inside the parent.
                Bacteria b = new Bacteria(parent.getMode(), "", roi, parent.getPosition(), parameters.getCalibration(), parameters);
                if (parent.contains(b)) {
                    b.setPosition(parent.getSlice(), parent.getFrame());
                    b.setChannel(parent.getChannel());
                    b.setParent(parent);
                    b.setIntensity(mask.getProcessor());
                    b.setCategory(parameters);
                    list.add(b);
                }
            }
        }
        return list;
    }

    /**
     * A cluster (at least twice the minimal area but out of the filter) is split by watershed
     * when cluster segmentation is on; a chain (category segment feature) is cut along its septa.
     * The bacterium itself is returned when it is not split.
     */
    private static ArrayList<Particle> segment(Bacteria b, ImageProcessor ip, Parameter parameters) {
        ArrayList<Particle> result = new ArrayList<Particle>();
        // Used only by the chain branch.
        ShapeFilter shape = parameters.getShape(b.getMorphology());
        // Splitting needs the plane. A bacterium on the edge is split only when edge segmentation
        // is allowed.
        if (ip != null && b.getCategory() == Boundary.CATEGORY_SEGMENT && parameters.isClusterSegmentationActive()
                && (!b.isOnEdge() || parameters.isSegmentationEdgeActive())) {
            Segmentation segmentation = new Segmentation(b, ip, parameters, parameters.threshold.darkBackground);
            // The watershed runs on a copy, leaving the segmentation's own mask untouched.
            ImageProcessor binary = segmentation.mask.duplicate();
            new EDM().toWatershed(binary);
            ArrayList<Particle> parts = segmentation.getParticles(binary, parameters.featureSegmentationAxis);
            // One part or none means the watershed cut nothing, so b is kept whole.
            if (parts.size() > 1) {
                b.setSegmentationActive(true);
                for (Particle p : parts) {
                    p.setSegmented(true);
                    result.add(p);
                }
                return result;
            }
        } else if (b.getCategory() == Boundary.CATEGORY_SEGMENT_FEATURE && shape.chainFilter != null && ip != null) {
            ArrayList<Particle> chains = b.setChain(0, new ImageProcessor[]{ip}, shape, true);
            if (chains.size() > 1) {
                for (Particle p : chains) {
                    p.setSegmented(true);
                    result.add(p);
                }
                return result;
            }
        }
        result.add(b);
        return result;
    }
}
