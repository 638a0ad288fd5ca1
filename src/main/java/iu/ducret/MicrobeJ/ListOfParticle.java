/*
 * Keeps the particles found on an image as one list per position, with the settings that produced
 * them. Detection clears the content and then fills each position through a prototype particle of
 * the list's kind, naming particles from a shared counter. Edits (adding, accepting, segmenting,
 * joining, typing) change the per-position lists directly and then call fireListChanged, which
 * notifies the table listeners and the trajectory list if it exists. Settings live in an editable
 * Property; the Parameter built from it is rebuilt on each change and carries the image across
 * rebuilds, so parameters is never null once construction finishes.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.ImageProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.SerializationUtils;

/**
 * The particles detected on one image, one list per position (slice or frame), with the settings
 * they were detected with. Edits are told to the trajectories built from it (ListOfTimeParticle)
 * and to the table listeners.
 */
public class ListOfParticle implements Serializable, Cloneable, EditList {

    private static final long serialVersionUID = 1L;

    /** Filters applied on the plane before maxima detection (ShapeFilter.imageFilterType). */
    public static final String[] FILTER_NAME = {"Gaussian", "Mean", "Median", "Minimum", "Maximum", "Variance"};

    /**
     * The outer index is the 0-based position; getList pads it with empty lists, so positions
     * without particles can hold an empty list.
     */
    protected final ArrayList<ArrayList<Particle>> particles = new ArrayList<ArrayList<Particle>>();
    /**
     * The editable source of the settings; parameters below is always rebuilt from it rather than
     * edited itself.
     */
    protected Property property;
    protected Parameter parameters;
    /**
     * Source of particle numbers; set(ImPlus) resets it to 0 and detect undoes the number its
     * prototype consumes.
     */
    protected final AtomicInteger increment = new AtomicInteger(0);
    /**
     * The array index of each sub list is passed as the association index in
     * updateSubListAssociation.
     */
    protected ListOfParticle[] subLists = new ListOfParticle[0];
    /**
     * Created only by getTimeParticles(true); once present, it receives the event of every
     * fireListChanged call.
     */
    protected ListOfTimeParticle timeParticles;
    /**
     * The transient fields are not serialized, so a copy made by duplicate() starts with no panel,
     * table model or listeners.
     */
    protected transient ParameterPanel pParameters;
    private transient EditListTableModel editModel;
    private transient ArrayList<ListListener> listListener;

    public ListOfParticle() {
        this(null);
    }

    public ListOfParticle(Property prop) {
        // At this point parameters is still null and the lists are empty, so no image is carried
        // over and no particle is updated.
        setParameters(prop);
    }

    /**
     * A list of the kind of particle of the settings (MODE_DETECTION, Experiment.SUB_PARTICLE_TYPE):
     * bacteria for "Bacteria" and "Filament", maxima for "Point" and "Particle". Settings without
     * that key are maxima settings when they hold a tolerance.
     */
    public static ListOfParticle getListOfParticle(Property p) {
        // A missing MODE_DETECTION defaults to 0 when TOLERANCE is present and to 2 otherwise; any
        // value of 2 or more gives bacteria, and 0 or 1 gives maxima.
        int type = p.getI("MODE_DETECTION", p.contains("TOLERANCE") ? 0 : 2);
        return type >= 2 ? new ListOfBacteria(p) : new ListOfMaxima(p);
    }

    public String getTitle() {
        return "Particle";
    }

    // Settings ////////////////////////////////////////////////////////////

    /**
     * Settings without an image (an edit of the settings) keep the image of the list.
     */
    public final void setParameters(Property prop) {
        // The image is read before parameters is replaced; on the first call from the constructor
        // it is null.
        ImPlus image = parameters != null ? parameters.getImage() : null;
        property = prop != null ? prop : new Property();
        parameters = new Parameter(property);
        // The old image is restored only when the new settings bring none.
        if (parameters.getImage() == null) {
            parameters.setImage(image);
        }
        // Every stored particle is pointed at the new Parameter object, so the list and its
        // particles share one settings instance.
        for (Particle p : toArray()) {
            p.setParameters(parameters);
        }
    }

    public void addParameters(Property prop) {
        // A null argument is ignored; otherwise the keys are added to the current property and
        // everything is rebuilt through setParameters.
        if (prop != null) {
            property.add(prop);
            setParameters(property);
        }
    }

    public Parameter getParameters() {
        return getParameters(false);
    }

    /**
     * With refresh, the settings are read again from their property (after an edit).
     */
    public Parameter getParameters(boolean refresh) {
        // Unlike setParameters, a refresh replaces only the list's own Parameter; stored particles
        // keep the object they already hold.
        if (refresh) {
            ImPlus image = parameters.getImage();
            parameters = new Parameter(property);
            if (image != null) {
                parameters.setImage(image);
            }
        }
        return parameters;
    }

    public ImCalibration getCalibration() {
        return parameters.getCalibration();
    }

    public int getChannel() {
        return parameters.getI("CHANNEL_INDEX", 0);
    }

    public int getIndex() {
        return parameters.getI("INDEX", 0);
    }

    public int getIncrement() {
        // This returns the incremented value, so the first name after a reset ends in 1, as in
        // "p1".
        return increment.incrementAndGet();
    }

    // Content /////////////////////////////////////////////////////////////

    public int getNPosition() {
        // The larger of the stored positions and the image's positions; for example, an image of
        // 10 positions with particles only up to index 2 gives 10.
        ImPlus image = parameters.getImage();
        return Math.max(particles.size(), image != null ? image.getNPositions() : 0);
    }

    public int size() {
        int n = 0;
        for (ArrayList<Particle> list : particles) {
            n += list.size();
        }
        return n;
    }

    private ArrayList<Particle> getList(int position) {
        // Pads with empty lists until the index exists; for example, with 2 lists a request for
        // position 4 adds three.
        while (particles.size() <= position) {
            particles.add(new ArrayList<Particle>());
        }
        return particles.get(position);
    }

    public void put(int position, Particle p) {
        // Null particles, negative positions and particles already in that position's list are
        // ignored, so a particle is stored at most once per position.
        if (p != null && position >= 0) {
            ArrayList<Particle> list = getList(position);
            if (!list.contains(p)) {
                list.add(p);
                // matlabIndex becomes the 1-based rank of the particle in its position's list at
                // the time it is inserted.
                p.matlabIndex = list.size();
            }
        }
    }

    public void put(int position, ArrayList<Particle> parts) {
        // No event is fired here; callers fire their own after storing.
        for (Particle p : parts) {
            put(position, p);
        }
    }

    public Particle[] toArray() {
        ArrayList<Particle> all = new ArrayList<Particle>();
        for (ArrayList<Particle> list : particles) {
            all.addAll(list);
        }
        return all.toArray(new Particle[0]);
    }

    public Particle[] toArray(int position) {
        // An out-of-range position gives an empty array and, unlike getList, adds no lists.
        return position >= 0 && position < particles.size() ? particles.get(position).toArray(new Particle[0]) : new Particle[0];
    }

    /**
     * The particles among the objects (e.g. a table selection).
     */
    public static Particle[] toArray(Object[] objects) {
        ArrayList<Particle> list = new ArrayList<Particle>();
        // A null array gives an empty result, and objects that are not particles are skipped.
        if (objects != null) {
            for (Object o : objects) {
                if (o instanceof Particle) {
                    list.add((Particle) o);
                }
            }
        }
        return list.toArray(new Particle[0]);
    }

    public void remove(Particle[] parts) {
        boolean changed = false;
        for (Particle p : parts) {
            // Each particle is looked for in every position list, so callers need not know its
            // position.
            for (ArrayList<Particle> list : particles) {
                changed |= list.remove(p);
            }
        }
        // The event is fired only when at least one particle was actually removed, and it carries
        // the whole argument array.
        if (changed) {
            fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.REMOVED, parts));
        }
    }

    /**
     * Drops the particles added by tracking to fill the gaps of trajectories.
     */
    public void removeInterpolated() {
        ArrayList<Particle> removed = new ArrayList<Particle>();
        for (Particle p : toArray()) {
            // Only a stored Boolean.TRUE counts; a missing or other value keeps the particle.
            if (Boolean.TRUE.equals(p.get("INTERPOLATED"))) {
                removed.add(p);
            }
        }
        if (!removed.isEmpty()) {
            remove(removed.toArray(new Particle[0]));
        }
    }

    public ListOfParticle newList() {
        return new ListOfParticle();
    }

    public ParameterPanel newParameterPanel(ParentPanel parent) {
        return new BacteriaPanel(parent, false);
    }

    public Particle newParticle(double x, double y, int position) {
        // Each call consumes one number from the counter.
        return new Particle("p" + getIncrement(), x, y, position, getCalibration(), getParameters());
    }

    public Particle newParticle(Roi roi, int slice) {
        return new Particle("p" + getIncrement(), roi, slice, getCalibration(), getParameters());
    }

    public ListOfParticle duplicate() {
        // A deep copy made through Java serialization; every reachable field must be serializable,
        // and the transient fields are absent from the copy.
        return SerializationUtils.clone(this);
    }

    // Detection ///////////////////////////////////////////////////////////

    /**
     * Detects the particles of every position of the image (of the range of positions, 1-based,
     * when it is on), replacing the content.
     */
    public void set(ImPlus image) {
        // The content and the counter are cleared first, so names restart at 1 and positions
        // outside the range end up empty.
        particles.clear();
        increment.set(0);
        parameters.setImage(image);
        // The range is compared with 1-based positions; for example, POSITION_MIN 2 and
        // POSITION_MAX 4 process the 0-based positions 1 to 3, and a missing maximum leaves the
        // range open.
        Range range = parameters.getB("POSITION_RANGE", false) ? parameters.getRange("POSITION_MIN", "POSITION_MAX", 1, Double.MAX_VALUE) : null;
        ArrayList<Particle> all = new ArrayList<Particle>();
        for (int position = 0; position < image.getNPositions(); position++) {
            if (range == null || range.contains(position + 1)) {
                all.addAll(set(image, position));
            }
            // The stop check runs after each position, skipped ones included; positions not yet
            // reached stay empty because the content was already cleared.
            if (MJ.escapePressed() || Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        // A single ADDED event covers every particle kept, and it is fired even after an early
        // stop.
        fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.ADDED, all.toArray(new Particle[0])));
    }

    /**
     * Detects the particles of one position (the plane of the list's channel) and stores them.
     */
    public ArrayList<Particle> set(ImPlus image, int position) {
        // This overload fires no event; set(ImPlus) fires one for all positions.
        Parameter p = getParameters();
        ArrayList<Particle> detected = detect(image.getImMask(getChannel(), position, p), position);
        ArrayList<Particle> kept = new ArrayList<Particle>();
        if (detected != null) {
            // One signal object is built per position and shared by all the particles kept there,
            // only when the shape settings turn signal on.
            ImSignal signal = p.getShape().isSignalActive() ? new ImSignal(image, position) : null;
            ProfileParameters[] profiles = ProfileParameters.toArray(p.getB("PROFILE", false) ? p.getArrayP("PROFILES") : null);
            for (Particle q : detected) {
                // Edge particles are dropped before the cut-off check, so they do not count toward
                // it.
                if (q == null || (p.isExcludeOnEdges() && q.isOnEdge())) {
                    continue;
                }
                // The check comes before adding, so with a cut-off of 100 exactly 100 particles
                // are kept and the warning appears at the 101st; a cut-off of 0 keeps none.
                if (kept.size() >= p.getCutOff()) {
                    MJ.showWarning("Cut-off (" + p.getCutOff() + ") has been reached for position " + (position + 1));
                    break;
                }
                // Numbers are drawn only for kept particles, so excluded particles leave no gaps
                // in the names.
                q.setName(q.getParticlePrefix() + getIncrement());
                if (signal != null) {
                    q.setSignal(signal);
                }
                q.setImage(image);
                for (ProfileParameters profile : profiles) {
                    if (profile.isActive()) {
                        q.set(profile.getName(), q.getProfileValue(profile));
                    }
                }
                kept.add(q);
            }
        }
        // The position is cleared before storing, so detecting again replaces its particles and
        // put re-ranks matlabIndex from 1.
        getList(position).clear();
        put(position, kept);
        return kept;
    }

    /**
     * The particles of the mask at the position, found by a particle of the list's kind.
     */
    protected ArrayList<Particle> detect(ImMask mask, int position) {
        // The prototype only selects the detection of the list's kind; the decrement returns the
        // number newParticle consumed, so the first detected particle still gets 1.
        Particle prototype = newParticle(0, 0, position);
        increment.decrementAndGet();
        return prototype.get(mask, getChannel(), position, getParameters());
    }

    /**
     * Outlines of the objects of the mask, or of the thresholded plane when the mask has none,
     * limited to its active ROI, in image coordinates at the position.
     */
    public static ContourRoi[] getContourRoi(ImMask mask, Parameter parameters, int position) {
        // Either the mask's own binary plane, copied below, or a mask thresholded from the plane.
        ImageProcessor binary = mask.getMaskProcessor();
        if (binary == null) {
            ImageProcessor ip = mask.getProcessor();
            if (ip == null) {
                return new ContourRoi[0];
            }
            ThresholdParameter threshold = new ThresholdParameter(parameters);
            // The dark or light background is decided from the plane itself before thresholding.
            threshold.darkBackground = ImProcessor.isDarkBackground(ip, parameters);
            binary = ImProcessor.getThresholdedMask(ip, threshold);
            // Nearest-neighbour resizing keeps the mask binary; for example, a scale of 0.5 on a
            // 200 by 100 plane gives 100 by 50.
            if (mask.scale != 1) {
                binary.setInterpolationMethod(ImageProcessor.NONE);
                binary = binary.resize((int) Math.round(ip.getWidth() * mask.scale), (int) Math.round(ip.getHeight() * mask.scale));
            }
            // The LUT is made non-inverted before the contours are traced.
            if (binary.isInvertedLut()) {
                binary.invertLut();
            }
        } else {
            // The copy keeps setRoi below from changing the mask's own processor.
            binary = binary.duplicate();
        }
        if (mask.activeRoi != null) {
            // The active ROI is moved into the processor's frame by subtracting the offset and
            // then scaling; for example, x = 110 with deltaX 10 and scale 2 becomes 200.
            DoublePolygon dp = new DoublePolygon(mask.activeRoi);
            dp.translate(-mask.deltaX, -mask.deltaY);
            dp.scale(mask.scale);
            // a rectangle (a location range up to "max") is clipped to the plane as a rectangle
            binary.setRoi(mask.activeRoi.getType() == Roi.RECTANGLE ? new Roi(dp.getRoi().getBounds()) : dp.getRoi());
        }
        // Holes are traced as well only when the settings' includeHoles flag is set.
        ContourRoi[] rois = ListOfRoi.getContourRoi(binary, false, parameters.includeHoles);
        return ListOfRoi.translate(rois, mask.deltaX, mask.deltaY, mask.scale, position);
    }

    /**
     * Smooths the plane with the filter FILTER_NAME[type] of the given radius, on a copy when
     * duplicate is set.
     */
    public static ImageProcessor applyImageFilter(ImageProcessor ip, int type, double size, boolean duplicate) {
        // Without duplicate, the given processor itself is filtered and returned.
        ImageProcessor out = duplicate ? ip.duplicate() : ip;
        int[] ranks = {RankFilters.MEAN, RankFilters.MEDIAN, RankFilters.MIN, RankFilters.MAX, RankFilters.VARIANCE};
        // Type 0 blurs with sigma equal to size and accuracy 0.01; types 1 to 5 pick ranks[type -
        // 1], so type 2 is the median, matching FILTER_NAME[2]; any other type returns the plane
        // unchanged.
        if (type == 0) {
            new GaussianBlur().blurGaussian(out, size, size, 0.01);
        } else if (type > 0 && type <= ranks.length) {
            new RankFilters().rank(out, size, ranks[type - 1]);
        }
        return out;
    }

    /**
     * Of two overlapping particles, only the one with the larger property value (intensity when
     * the property is empty) is kept.
     */
    public static ArrayList<Particle> removeOverlapping(ArrayList<Particle> parts, String property) {
        ArrayList<Particle> sorted = new ArrayList<Particle>();
        for (Particle p : parts) {
            if (p != null) {
                // Values are negated so the ascending sort puts the largest first; for example,
                // intensities 50 and 80 become -80 and -50, and the 80 particle is kept. A missing
                // property gives NaN, which sorts last.
                p.setSortingValue(property == null || property.isEmpty() ? -p.getIntensity() : -p.getProperties().getD(property, Double.NaN));
                sorted.add(p);
            }
        }
        sort(sorted);
        ArrayList<Particle> kept = new ArrayList<Particle>();
        // This is a greedy pass: each particle is checked only against those already kept, so one
        // that overlaps a discarded particle can still be kept.
        for (Particle p : sorted) {
            boolean overlapping = false;
            for (Particle k : kept) {
                if (k.overlaps(p)) {
                    overlapping = true;
                    break;
                }
            }
            if (!overlapping) {
                kept.add(p);
            }
        }
        return kept;
    }

    // Static rules ////////////////////////////////////////////////////////

    /**
     * Ascending sorting values, NaN last.
     */
    public static void sort(ArrayList<Particle> list) {
        Collections.sort(list, new Comparator<Particle>() {
            @Override
            public int compare(Particle p1, Particle p2) {
                // Double.compare places NaN above every number, which puts such particles at the
                // end.
                return Double.compare(p1.getSortingValue(), p2.getSortingValue());
            }
        });
    }

    /**
     * Each particle of one list takes as colocalized the particles of the other list whose center
     * lies within the distance (calibrated).
     */
    public static void setColocalization(Particle[] list1, Particle[] list2, double distance) {
        for (Particle p1 : list1) {
            if (p1 == null) {
                continue;
            }
            // The calibrated distance is converted to raw units with the calibration of the first
            // particle of each pair.
            double max = p1.getCalibration().getRawDistance(distance);
            for (Particle p2 : list2) {
                // The identity check stops a particle from pairing with itself when both arrays
                // hold it; every match is recorded on both particles.
                if (p2 != null && p2 != p1 && p1.getDistWith(p2) <= max) {
                    p1.addColocalization(p2);
                    p2.addColocalization(p1);
                }
            }
        }
    }

    /**
     * The distances (calibrated) between each pair of the particles associated with the parent.
     */
    public static Result getDistanceResult(Particle[] list, Particle parent) {
        // The result is named after the parent plus "_dist", or just "_dist" when there is no
        // parent.
        Result result = new Result((parent != null ? parent.getName() : "") + "_dist", MJ.getIcon("maxima_active"));
        for (int i = 0; i < list.length; i++) {
            // Each unordered pair appears once, so n particles give n(n-1)/2 rows; for example, 4
            // particles give 6. Pairs with a null member are skipped.
            for (int j = i + 1; j < list.length; j++) {
                if (list[i] != null && list[j] != null) {
                    Data data = new Data();
                    data.set("NAME_1", list[i].getNameLabel());
                    data.set("NAME_2", list[j].getNameLabel());
                    data.set("PARENT", parent != null ? parent.getNameLabel() : new StringValue(""));
                    // The raw distance is converted to calibrated units with the first particle's
                    // calibration.
                    data.set("DISTANCE", list[i].getCalibration().getDistance(list[i].getDistWith(list[j])));
                    result.add(data);
                }
            }
        }
        return result;
    }

    /**
     * Merges the particles of each position into one particle (outside the list). The result
     * holds one particle per position, in the order of the positions.
     */
    public static Particle[] merge(Particle[] parts) {
        ArrayList<Particle> merged = new ArrayList<Particle>();
        for (ArrayList<Particle> group : byPosition(parts).values()) {
            // A position with one particle contributes that same object, not a copy.
            merged.add(union(group, null));
        }
        return merged.toArray(new Particle[0]);
    }

    /**
     * The particles grouped by position, in the order of the positions.
     */
    private static TreeMap<Integer, ArrayList<Particle>> byPosition(Particle[] parts) {
        TreeMap<Integer, ArrayList<Particle>> groups = new TreeMap<Integer, ArrayList<Particle>>();
        for (Particle p : parts) {
            // The TreeMap keeps the keys in ascending position order, which fixes the order of the
            // output.
            groups.computeIfAbsent(p.getPosition(), k -> new ArrayList<Particle>()).add(p);
        }
        return groups;
    }

    /**
     * One particle covering the group (and the bridging ROI): the union when it is in one piece,
     * its convex hull otherwise. A single particle is returned as it is.
     */
    private static Particle union(ArrayList<Particle> group, Roi bridge) {
        // The group is never empty here: byPosition groups hold at least one particle, and
        // join(int, Particle[]) returns early below two.
        Particle first = group.get(0);
        if (group.size() == 1 && bridge == null) {
            return first;
        }
        ShapeRoi shape = null;
        for (Particle p : group) {
            ShapeRoi s = new ShapeRoi(p.getRoi());
            shape = shape == null ? s : shape.or(s);
        }
        // A bridge is added only when it encloses an area; a line bridge is ignored.
        if (bridge != null && bridge.isArea()) {
            shape = shape.or(new ShapeRoi(bridge));
        }
        Roi[] pieces = shape.getRois();
        // The union is split into its pieces; for example, two separate particles with no bridge
        // give two pieces and therefore a convex-hull polygon.
        Roi roi = pieces.length == 1 ? pieces[0] : new PolygonRoi(shape.getFloatConvexHull(), Roi.POLYGON);
        // The new particle copies the first member's name, channel and shape filters; both join
        // methods then give it a fresh name.
        Particle p = first.toParticle(roi);
        p.setName(first.getName());
        p.setChannel(first.getChannel());
        p.setCategory(first.getShapeFilters());
        return p;
    }

    // Edition /////////////////////////////////////////////////////////////

    public Particle add(int position, double x, double y) {
        Particle p = newParticle(x, y, position);
        ImPlus image = parameters.getImage();
        if (image != null) {
            // With an image, the position index is turned into its slice and frame; without one,
            // those are left as newParticle set them.
            p.setPosition(image.getSliceFromPosition(position), image.getFrameFromPosition(position));
        }
        p.setCategory(Boundary.CATEGORY_ACCEPTED);
        p.setImage(image);
        put(position, p);
        fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.ADDED, new Particle[]{p}));
        return p;
    }

    /**
     * One particle per piece of the ROI, at the given position, slice and frame.
     */
    public ArrayList<Particle> add(int position, int slice, int frame, Roi roi) {
        ArrayList<Particle> added = new ArrayList<Particle>();
        // A composite ROI gives one particle per piece; a null ROI is skipped, and an ADDED event
        // with no particles is still fired.
        Roi[] rois = roi instanceof ShapeRoi ? ((ShapeRoi) roi).getRois() : new Roi[]{roi};
        for (Roi r : rois) {
            if (r != null) {
                Particle p = newParticle(r, position);
                p.setPosition(slice, frame);
                p.setCategory(Boundary.CATEGORY_ACCEPTED);
                p.setImage(parameters.getImage());
                put(position, p);
                added.add(p);
            }
        }
        fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.ADDED, added.toArray(new Particle[0])));
        return added;
    }

    /**
     * Accepted particles are active and in the accepted category; refused ones are neither.
     */
    public Particle[] accept(Particle[] parts, boolean accept) {
        for (Particle p : parts) {
            p.setCategory(accept ? Boundary.CATEGORY_ACCEPTED : Boundary.CATEGORY_REFUSED);
            p.setItemActive(accept);
        }
        // Both accepting and refusing fire an ADDED event carrying the same array.
        fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.ADDED, parts));
        return parts;
    }

    /**
     * Replaces the segmented particles by the particle they were cut from, which is returned.
     */
    public Particle[] resetSegmentation(Particle[] parts) {
        ArrayList<Particle> parents = new ArrayList<Particle>();
        ArrayList<Particle> removed = new ArrayList<Particle>();
        for (Particle p : parts) {
            Particle parent = p.getParent();
            // Each parent is handled once even when several of its pieces are passed.
            if (parent != null && !parents.contains(parent)) {
                parents.add(parent);
                // Every particle at that position with the same parent object is removed,
                // including pieces that were not passed.
                for (Particle q : toArray(p.getPosition())) {
                    if (q.getParent() == parent) {
                        getList(p.getPosition()).remove(q);
                        removed.add(q);
                    }
                }
                parent.setItemActive(true);
                parent.setCategory(Boundary.CATEGORY_ACCEPTED);
                // When the parent was kept in the list by segment(..., true), put finds it already
                // present, and only its active state and category change.
                put(parent.getPosition(), parent);
            }
        }
        fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.REPLACED, parents.toArray(new Particle[0]), removed.toArray(new Particle[0])));
        return parents.toArray(new Particle[0]);
    }

    /**
     * Cuts the particles along the line ROIs; the pieces take the particle as parent and replace
     * it (the particle stays in the list, disabled, when keep is set).
     */
    public Particle[] segment(Particle[] parts, Roi[] cuts, boolean keep) {
        ArrayList<Particle> pieces = new ArrayList<Particle>();
        ArrayList<Particle> removed = new ArrayList<Particle>();
        for (Particle p : parts) {
            ContourRoi[] rois = FeatureSegmentation.cut(p, cuts, false);
            ArrayList<Particle> cutParticles = p.toParticle(rois);
            // Only a cut that yields more than one piece replaces the particle; otherwise it is
            // left untouched and adds nothing to the result.
            if (cutParticles.size() > 1) {
                for (Particle q : cutParticles) {
                    q.setName(q.getParticlePrefix() + getIncrement());
                    q.setParent(p);
                    q.setPosition(p.getSlice(), p.getFrame());
                    q.setChannel(p.getChannel());
                    q.setCategory(Boundary.CATEGORY_ACCEPTED);
                    q.setImage(p.getImage());
                    // The pieces take the original's slice, frame, channel and image and are
                    // stored at its position.
                    put(p.getPosition(), q);
                }
                // With keep, the original stays listed but inactive and is not reported as
                // removed.
                if (keep) {
                    p.setItemActive(false);
                } else {
                    getList(p.getPosition()).remove(p);
                    removed.add(p);
                }
                pieces.addAll(cutParticles);
            }
        }
        fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.REPLACED, pieces.toArray(new Particle[0]), removed.toArray(new Particle[0])));
        return pieces.toArray(new Particle[0]);
    }

    /**
     * Joins the particles of each position (with the ROI as bridge) into one particle replacing
     * them.
     */
    public Particle[] join(Particle[] parts, Roi roi) {
        ArrayList<Particle> joined = new ArrayList<Particle>();
        ArrayList<Particle> removed = new ArrayList<Particle>();
        for (Map.Entry<Integer, ArrayList<Particle>> e : byPosition(parts).entrySet()) {
            int position = e.getKey();
            ArrayList<Particle> group = e.getValue();
            // A single particle is also joined when a bridge ROI is given, which extends it; a
            // single particle without a ROI is left untouched.
            if (group.size() > 1 || roi != null) {
                Particle p = union(group, roi);
                p.setName(p.getParticlePrefix() + getIncrement());
                p.setCategory(Boundary.CATEGORY_ACCEPTED);
                p.setImage(group.get(0).getImage());
                // The members are removed and the union is stored at the group's position, so the
                // event reports one new particle per position.
                getList(position).removeAll(group);
                removed.addAll(group);
                put(position, p);
                joined.add(p);
            }
        }
        fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.REPLACED, joined.toArray(new Particle[0]), removed.toArray(new Particle[0])));
        return joined.toArray(new Particle[0]);
    }

    /**
     * Joins the particles found at the position into one particle of the list, or null when none.
     */
    public Particle join(int position, Particle[] parts) {
        // Null entries are dropped; none gives null, and one is returned unchanged without any
        // event.
        ArrayList<Particle> group = new ArrayList<Particle>();
        for (Particle p : parts) {
            if (p != null) {
                group.add(p);
            }
        }
        if (group.isEmpty()) {
            return null;
        }
        if (group.size() == 1) {
            return group.get(0);
        }
        // Unlike the other join, this one sets no category or image on the union.
        Particle p = union(group, null);
        p.setName(p.getParticlePrefix() + getIncrement());
        getList(position).removeAll(group);
        put(position, p);
        fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.REPLACED, new Particle[]{p}, group.toArray(new Particle[0])));
        return p;
    }

    /**
     * Gives the particles the type (1-based) of the first active type setting.
     */
    public Particle[] setType(Particle[] parts, int typeIndex) {
        // Only the first active type setting is used; typeIndex is 1-based, so index typeIndex - 1
        // picks its title and colour.
        TypeParameters[] types = TypeParameters.toArray(parameters.getArrayP("TYPES", new Property[0]));
        TypeParameters type = null;
        for (TypeParameters t : types) {
            if (t != null && t.isActive()) {
                type = t;
                break;
            }
        }
        // Without an active type setting, the title is "Type " plus the index and the colour is
        // null; for example, 3 gives "Type 3".
        String title = type != null ? type.getTitle(typeIndex - 1) : "Type " + typeIndex;
        for (Particle p : parts) {
            p.set("TYPE", Particle.getTypeValue(typeIndex, title, type != null ? type.getColor(typeIndex - 1) : null));
        }
        fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.CHANGED, parts));
        return parts;
    }

    public Particle[] switchZPosition(Particle[] parts) {
        for (Particle p : parts) {
            p.switchZPosition();
        }
        // Only the overlay listeners are told; the trajectories get no event.
        fireListOverlayChanged();
        return parts;
    }

    // Associated lists ////////////////////////////////////////////////////

    public void setSubParticleLists(ListOfParticle[] lists) {
        // The array is copied, so later changes to the caller's array do not reach the list; null
        // gives an empty array.
        subLists = lists != null ? Arrays.copyOf(lists, lists.length) : new ListOfParticle[0];
    }

    public ArrayList<ListOfParticle> getSubParticleLists() {
        // A new mutable list is returned; changing it leaves the sub lists untouched.
        return new ArrayList<ListOfParticle>(Arrays.asList(subLists));
    }

    /**
     * Associates again the particles of the position with those of the associated lists.
     */
    public void updateSubListAssociation(int position) {
        ArrayList<Particle> parents = new ArrayList<Particle>(Arrays.asList(toArray(position)));
        for (int i = 0; i < subLists.length; i++) {
            ListOfParticle sub = subLists[i];
            // Only sub lists whose association settings are active take part; each one's settings
            // are passed for both settings arguments.
            if (sub != null && sub.getParameters().association.isActive()) {
                ArrayList<Particle> children = new ArrayList<Particle>(Arrays.asList(sub.toArray(position)));
                ListOfAssociation.setAssociation(i, sub.getTitle(), parents, children, sub.getParameters(), sub.getParameters());
            }
        }
        // The event carries no particles, yet it still reaches both the listeners and the
        // trajectories.
        fireListChanged(new ListParticleChangedEvent());
    }

    public ListOfTimeParticle getTimeParticles(boolean create) {
        // Without create, this can return null.
        if (timeParticles == null && create) {
            timeParticles = new ListOfTimeParticle(this);
        }
        return timeParticles;
    }

    // Events //////////////////////////////////////////////////////////////

    private void addListListener(ListListener listener) {
        // The listener list is created on first use, and a listener is registered once however
        // often it is passed.
        listListener = listListener != null ? listListener : new ArrayList<ListListener>();
        if (!listListener.contains(listener)) {
            listListener.add(listener);
        }
    }

    public void fireListChanged(ListParticleChangedEvent event) {
        if (listListener != null) {
            // Table listeners get no event details; only the trajectory list receives the event
            // itself.
            for (ListListener listener : listListener) {
                listener.listChanged();
            }
        }
        if (timeParticles != null) {
            timeParticles.fireParticleListChanged(event);
        }
    }

    private void fireListOverlayChanged() {
        if (listListener != null) {
            for (ListListener listener : listListener) {
                listener.listOverlayChanged();
            }
        }
    }

    // EditList ////////////////////////////////////////////////////////////

    @Override
    public ArrayList<? extends EditListItem> getListItem() {
        // A new list is built on each call from the current content.
        return new ArrayList<Particle>(Arrays.asList(toArray()));
    }

    @Override
    public ImPlus[] getImages() {
        return parameters.getImages();
    }

    @Override
    public EditListTableModel getModel() {
        // The model is created once and registered as a listener, so it hears later changes; being
        // transient, it is built again after deserialization.
        if (editModel == null) {
            editModel = new EditListTableModel(this);
            addListListener(editModel);
        }
        return editModel;
    }

    @Override
    public FormatTable getFormat() {
        return new FormatTable();
    }

    /**
     * The trajectories follow the active state of the particles.
     */
    @Override
    public void updateChildList() {
        if (timeParticles != null) {
            // Only the trajectories are told, with every particle in one ADDED event; the table
            // listeners are not.
            timeParticles.fireParticleListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.ADDED, toArray()));
        }
    }

    @Override
    public void addObject(Object object) {
        // Objects that are not particles are ignored; a particle is stored at its own position.
        if (object instanceof Particle) {
            Particle p = (Particle) object;
            put(p.getPosition(), p);
            fireListChanged(new ListParticleChangedEvent(ListParticleChangedEvent.ADDED, new Particle[]{p}));
        }
    }

    @Override
    public void removeObject(ArrayList<Object> selection) {
        // Only the particles in the selection are removed.
        remove(toArray(selection.toArray()));
    }

    /**
     * Detects the particles again on the image of the settings.
     */
    @Override
    public void reset() {
        // The panel is read first so detection uses the edited settings; the refresh then keeps
        // the current image.
        updateParametersPanel();
        ImPlus image = getParameters(true).getImage();
        if (image != null) {
            set(image);
        }
    }

    @Override
    public Overlay getImOverlay(ImPlus image, boolean editMode) {
        Overlay overlay = new Overlay();
        // An empty overlay is returned for an image that does not belong to the settings; in edit
        // mode, particles that are not relevant are drawn too.
        if (parameters.contains(image)) {
            for (Particle p : toArray()) {
                if (p.isItemVisible() && (editMode || p.isRelevant())) {
                    p.setToOverlay(overlay, true, false);
                }
            }
        }
        return overlay;
    }

    @Override
    public ParameterPanel getParametersPanel(ParentPanel parent) {
        // Each call builds a new panel and replaces the stored one; it must be a ParticlePanel, or
        // the cast throws.
        pParameters = newParameterPanel(parent);
        ((ParticlePanel) pParameters).setTrackingActive(true);
        // Settings without the on/off key are on, as their shape filters read them.
        if (!property.contains("ACTIVE")) {
            // This writes ACTIVE into the list's own property, so the value persists after the
            // panel is closed.
            property.set("ACTIVE", true);
        }
        pParameters.setParameters(property);
        return pParameters;
    }

    @Override
    public void updateParametersPanel() {
        if (pParameters != null) {
            // Nothing happens before a panel exists; otherwise the panel's values go through
            // setParameters, so particles get the new settings.
            setParameters(pParameters.getParameters(property));
        }
    }

    @Override
    public String toString() {
        // For example, a list of 12 particles prints as "Particle[12]".
        return getTitle() + "[" + size() + "]";
    }
}
