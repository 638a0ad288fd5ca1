package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A detected object (cell, spot, feature) of one image position. It links to the particles it is
 * associated with (its parents, through Association) and holds the particles associated with it
 * (its children, through ListOfAssociation), its sectors (segmented parts) and its features.
 */
public class Particle extends Boundary implements Serializable, EditListItem, EditableObject {

    private static final long serialVersionUID = 1L;

    /** Created on first use: the super constructor already calls overridden hooks. */
    private ArrayList<Association> association;
    /**
     * Children of this particle; null until setParticle first runs.
     */
    protected ListOfAssociation subParticles;
    /**
     * Keyed by the 0-based sector index, in the order the sets were stored.
     */
    protected LinkedHashMap<Integer, PositionList> sectors;
    /**
     * Keyed by the feature kind (FeatureParameter type).
     */
    protected HashMap<Integer, ArrayList<Particle>> features;
    /**
     * Null until the first addColocalization; setColocalization then counts 0.
     */
    protected ArrayList<Particle> colocalized;
    /** Trajectory values of the tracks this particle belongs to, by track id. */
    public HashMap<String, Property> timeProperties = new HashMap<String, Property>();
    /** Index of the particle in its position, used by the MATLAB export. */
    public int matlabIndex;
    /**
     * A new particle is active and visible, but relevant only once its category is accepted.
     */
    protected boolean inside, segmented, active = true, visible = true;
    protected int index;
    /**
     * NaN until set, and also NaN for a missing property.
     */
    protected double sortingValue = Double.NaN;
    /** The table values of the particle, cached until it changes. */
    private transient Data values;

    public Particle(String name, Roi roi, int position) {
        this(name, roi, position, null, null);
    }

    public Particle(String name, Roi roi, int position, ImCalibration calibration, Parameter parameter) {
        super(name, roi, position, calibration, parameter);
    }

    public Particle(int mode, String name, Roi roi, int position, ImCalibration calibration, Parameter parameter) {
        super(mode, name, roi, position, calibration, parameter);
    }

    public Particle(String name, double x, double y, int position, ImCalibration calibration, Parameter parameter) {
        super(name, x, y, position, calibration, parameter);
    }

    public Particle(String name, Contour contour, Parameter parameter) {
        super(name, contour, parameter);
    }

    public Particle(int mode, String name, Contour contour, Parameter parameter) {
        super(mode, name, contour, parameter);
    }

    /**
     * A copy of the particle's shape under another name, with the same parameters.
     */
    public Particle(String name, Particle particle) {
        this(MODE_RAW, name, particle);
    }

    public Particle(int mode, String name, Particle particle) {
        super(mode, name, particle, particle.getParameters());
        // Image, signal, intensity and z-score come from the source; associations, sectors and
        // features are not taken over here.
        setImage(particle.getImage());
        signal = particle.signal;
        setIntensity(particle.getIntensity());
        setZscore(particle.getZscore());
    }

    /**
     * The value shown for a type: its 1-based index, with its title as label and its color.
     */
    public static IntegerValue getTypeValue(int index, String title, Color color) {
        IntegerValue value = new IntegerValue(index);
        value.set("index", index);
        // A null title is stored as empty text.
        value.set("label", title != null ? title : "");
        value.set("color", (Object) color);
        return value;
    }

    // Detection ///////////////////////////////////////////////////////////

    /**
     * A new particle of the same kind built on the ROI, at the same position.
     */
    public Particle toParticle(Roi roi) {
        // The new particle has an empty name and shares this particle's calibration and
        // parameters.
        Particle p = new Particle("", roi, getPosition(), getCalibration(), getParameters());
        // Slice and frame are set on their own, apart from the stack position.
        p.setPosition(getSlice(), getFrame());
        return p;
    }

    /**
     * Null ROIs are skipped.
     */
    public ArrayList<Particle> toParticle(Roi[] rois) {
        ArrayList<Particle> particles = new ArrayList<Particle>();
        for (Roi roi : rois) {
            if (roi != null) {
                particles.add(toParticle(roi));
            }
        }
        return particles;
    }

    /**
     * Particles of the same kind found in the mask (or the thresholded plane) of the given channel
     * and position.
     */
    public ArrayList<Particle> get(ImMask mask, int channel, int position, Parameter parameters) {
        ArrayList<Particle> list = toParticle(ListOfParticle.getContourRoi(mask, parameters, position));
        for (Particle p : list) {
            p.setPosition(position);
            // Position, slice and frame come from the mask, not from this particle.
            p.setPosition(mask.slice, mask.frame);
            p.setChannel(channel);
            p.setIntensity(mask.getProcessor());
            p.setCategory(parameters);
        }
        return list;
    }

    /**
     * Particles found in the mask inside this particle: they take it as parent.
     */
    public ArrayList<Particle> get(ImMask mask, Parameter parameters) {
        ArrayList<Particle> list = new ArrayList<Particle>();
        for (Particle p : toParticle(ListOfParticle.getContourRoi(mask, parameters, getPosition()))) {
            // Only contours lying within this particle are kept; the others are dropped.
            if (contains(p)) {
                p.setPosition(getSlice(), getFrame());
                p.setChannel(getChannel());
                p.setParent(this);
                p.setCategory(parameters);
                list.add(p);
            }
        }
        return list;
    }

    public ListOfParticle newList() {
        return new ListOfParticle();
    }

    public void updateBoundary(Roi roi) {
        if (roi != null) {
            updateRoi(roi);
            resetProfile();
            // The cached table values still hold the old shape measures.
            values = null;
        }
    }

    public void updateBoundary(DoublePolygon polygon, int modeArea) {
        // A null or empty polygon leaves the boundary unchanged.
        if (polygon != null && polygon.npoints > 0) {
            updateBoundary(getBoundaryRoi(polygon, modeArea, getDisplayFilter().boundary.color));
        }
    }

    public void setSegmented(boolean segmented) {
        this.segmented = segmented;
    }

    public boolean isSegmented() {
        return segmented;
    }

    // State ///////////////////////////////////////////////////////////////

    /**
     * Shown and kept in the analysis: active and accepted by its shape filter.
     */
    public boolean isRelevant() {
        // An active particle in any category other than accepted is not relevant.
        return active && category == CATEGORY_ACCEPTED;
    }

    public boolean isRelevant(Particle parent) {
        // Also needs a link to that exact parent, compared by identity.
        return isRelevant() && getAssociation(parent) != null;
    }

    /**
     * Relevant and with a valid shape, so it can host associated particles.
     */
    public boolean isLegit() {
        return isRelevant() && !isWrong();
    }

    public boolean isVisible(Particle parent) {
        return visible && isRelevant(parent);
    }

    /**
     * True once a track has stored its values on the particle.
     */
    public boolean isTracked() {
        return !timeProperties.isEmpty();
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }

    public boolean isInside() {
        return inside;
    }

    public void setSortingValue(double value) {
        sortingValue = value;
    }

    /**
     * The numeric value of the property (e.g. "SHAPE.area"), NaN when missing.
     */
    public void setSortingValue(String property) {
        setSortingValue(getProperties().getD(property, Double.NaN));
    }

    public double getSortingValue() {
        return sortingValue;
    }

    /**
     * Flips the z position (above/below the parent) of every association.
     */
    public void switchZPosition() {
        for (Association a : associations()) {
            // Associations without a relative position are skipped.
            if (a.getRelativePosition() != null) {
                a.switchZPosition();
            }
        }
        values = null;
    }

    /**
     * Types this particle with the active type settings ("TYPES") of its parameters; the
     * criteria see the association with the parent as PARENT.
     */
    public void setType(Particle parent) {
        Property p = getProperties(parent != null ? getAssociation(parent) : null);
        // A missing TYPES array gives no types; null and inactive entries are skipped without
        // using up a number.
        TypeParameters[] types = TypeParameters.toArray(parameters.getArrayP("TYPES", new Property[0]));
        int n = 0;
        for (TypeParameters t : types) {
            if (t != null && t.isActive()) {
                int type = t.getType(p);
                // The first active classification is stored as TYPE, the next as TYPE_2, TYPE_3;
                // the type index is shown 1-based, e.g. type 0 as 1.
                properties.set(n == 0 ? "TYPE" : "TYPE_" + (n + 1), getTypeValue(type + 1, t.getTitle(type), t.getColor(type)));
                n++;
            }
        }
        values = null;
    }

    public void setColocalization() {
        // 0 when no particle was recorded.
        properties.set("COLOCALIZATION", colocalized != null ? colocalized.size() : 0);
    }

    /**
     * Records a particle of another list found at the colocalization distance.
     */
    public void addColocalization(Particle p) {
        colocalized = colocalized != null ? colocalized : new ArrayList<Particle>();
        // Null, this particle itself and duplicates are ignored.
        if (p != null && p != this && !colocalized.contains(p)) {
            colocalized.add(p);
        }
    }

    public ArrayList<Particle> getArrayList() {
        ArrayList<Particle> list = new ArrayList<Particle>();
        list.add(this);
        return list;
    }

    // Associations (this particle as child) //////////////////////////////

    public void addAssociation(Association a) {
        if (a != null) {
            // One association per parent: an earlier link to the same parent is replaced.
            removeAssociationWith(a.getParent());
            associations().add(a);
            values = null;
        }
    }

    public Association getAssociation(Particle parent) {
        for (Association a : associations()) {
            // Compared by identity, not equals.
            if (a.getParent() == parent) {
                return a;
            }
        }
        return null;
    }

    public int getAssociationCount() {
        return associations().size();
    }

    public boolean isAssociated() {
        // Checks the field directly, so no list is created.
        return association != null && !association.isEmpty();
    }

    private ArrayList<Association> associations() {
        if (association == null) {
            association = new ArrayList<Association>();
        }
        return association;
    }

    public void removeAssociationWith(Particle parent) {
        // Iterates over a copy, since removing during a for-each over the list itself throws
        // ConcurrentModificationException.
        for (Association a : associations().toArray(new Association[0])) {
            if (a.getParent() == parent) {
                associations().remove(a);
                values = null;
            }
        }
    }

    public Association getAssociation(Particle parent, String name, boolean inside, double x, double y, double x2, double y2, boolean relativeToCenter, boolean twoSeeds) {
        Association a = new Association(parent, this, x, y, x2, y2, inside, relativeToCenter, twoSeeds);
        // No name property is set for a null or empty name.
        if (name != null && !name.isEmpty()) {
            a.setProperty("name", name);
        }
        return a;
    }

    /**
     * Where the child of the pair (the smaller one) meets the parent: {x, y, accepted (1/0),
     * distance, x2, y2} in pixels. Inside, the point is the child's center (mode 0) or the child's
     * contour point nearest to the parent's contour (other modes), accepted within maxDist of the
     * parent's contour when maxDist is positive. Outside, the point is the parent's contour point
     * nearest to the child, accepted within maxDist. A polyline child gives its two ends.
     */
    public double[] getAssociation(int mode, boolean outside, Particle other, double maxDist, Parameter parameter) {
        // The larger area plays parent whichever side was called; on equal areas this particle is
        // the parent.
        Particle parent = getArea() >= other.getArea() ? this : other;
        Particle child = parent == this ? other : this;
        // Defaults: the child's center, refused, distance 0, no second point.
        double[] r = new double[]{child.getX(), child.getY(), 0, 0, Double.NaN, Double.NaN};
        DoublePolygon contour = parent.getPolygon();
        if (contour == null || contour.npoints == 0) {
            // Without a parent contour, the center is returned as refused.
            return r;
        }
        // Holds {distance, x, y} of the parent's contour point nearest to the child's center.
        double[] nearest = getMinimalDistWith(contour, child.getX(), child.getY());
        r[3] = nearest[0];
        if (mode != 0 && !outside) {
            DoublePolygon cp = child.getPolygon();
            double best = Double.MAX_VALUE;
            for (int i = 0; cp != null && i < cp.npoints; i++) {
                double d = getMinimalDistWith(contour, cp.xpoints[i], cp.ypoints[i])[0];
                // The closest child contour point wins; on a tie the first one is kept.
                if (d < best) {
                    best = d;
                    r[3] = d;
                    r[0] = cp.xpoints[i];
                    r[1] = cp.ypoints[i];
                }
            }
        }
        if (outside) {
            r[0] = nearest[1];
            r[1] = nearest[2];
        }
        if (child.isPolyLine()) {
            DoublePolygon line = child.getPolygon();
            // Needs at least two points; otherwise the second point stays NaN.
            if (line != null && line.npoints > 1) {
                r[4] = line.xpoints[line.npoints - 1];
                r[5] = line.ypoints[line.npoints - 1];
            }
        }
        // Outside needs distance <= maxDist, so a negative maxDist refuses every child; inside,
        // maxDist <= 0 accepts any distance. E.g. maxDist 0: inside always 1, outside only at
        // distance 0.
        r[2] = (outside ? r[3] <= maxDist : maxDist <= 0 || r[3] <= maxDist) ? 1 : 0;
        return r;
    }

    /**
     * Hook to refit the particle on its parent before the association is recorded; the base
     * particle keeps its shape and stays associated unless it was refused.
     */
    public boolean adjustAssociation(Particle particle, boolean insideContour, Parameter parameter) {
        // Refused particles are never associated.
        return category != CATEGORY_REFUSED;
    }

    public boolean adjustAssociation(Particle particle, boolean insideContour) {
        return adjustAssociation(particle, insideContour, getParameters());
    }

    public void updateAssociation(Particle parent) {
        Association a = getAssociation(parent);
        if (a != null) {
            a.setRelativePosition();
            values = null;
        }
    }

    /**
     * Orders the associations from the nearest parent to the farthest once they are all set.
     */
    public void settleAssociation() {
        // Nearest first, so getProperties reads the nearest parent as PARENT.
        Collections.sort(associations(), new Comparator<Association>() {
            @Override
            public int compare(Association a1, Association a2) {
                return Double.compare(a1.getDistCorrelation(), a2.getDistCorrelation());
            }
        });
    }

    /**
     * With exclusive association, a child linked to several parents keeps only the nearest one of
     * the same kind (inside or outside).
     */
    public void removeSharedAssociation(int index, boolean inside, Parameter filter) {
        Association nearest = null;
        for (Association a : associations()) {
            // On a tie, the first association found is kept.
            if (a.inside == inside && (nearest == null || a.getDistCorrelation() < nearest.getDistCorrelation())) {
                nearest = a;
            }
        }
        for (Association a : associations().toArray(new Association[0])) {
            if (a.inside == inside && a != nearest) {
                Particle parent = a.getParent();
                if (parent != null && parent.subParticles != null) {
                    // The parent's child list is updated too, so both sides agree.
                    parent.subParticles.remove(index, this);
                }
                associations().remove(a);
            }
        }
    }

    /**
     * Without overlap, an outside child lying on another particle of the list loses its outside
     * associations.
     */
    public void removeOverlappingAssociation(int index, ArrayList<Particle> particlesList) {
        for (Particle p : particlesList) {
            // Only the first particle found lying on it counts; the method returns after it.
            if (p != null && p != this && (p.contains(this) || p.overlaps(this))) {
                for (Association a : associations().toArray(new Association[0])) {
                    // Inside associations are kept.
                    if (!a.inside) {
                        Particle parent = a.getParent();
                        if (parent != null && parent.subParticles != null) {
                            parent.subParticles.remove(index, this);
                        }
                        associations().remove(a);
                    }
                }
                return;
            }
        }
    }

    public ArrayList<Association> toAssociations(ArrayList<Particle> list) {
        ArrayList<Association> result = new ArrayList<Association>();
        for (Particle p : list) {
            // Null entries and particles not linked to this one are skipped.
            Association a = p != null ? p.getAssociation(this) : null;
            if (a != null) {
                result.add(a);
            }
        }
        return result;
    }

    public AssociationValue getParentLabel(Particle child) {
        AssociationValue value = new AssociationValue(getName());
        value.set("name", getName());
        value.set("id", getId());
        return value;
    }

    public void setProperty(Particle parent, String key, Object value) {
        Association a = getAssociation(parent);
        if (a != null) {
            a.setProperty(key, value);
            values = null;
        }
    }

    // Associated particles (this particle as parent) //////////////////////

    private ListOfAssociation getSubParticles() {
        if (subParticles == null) {
            subParticles = new ListOfAssociation(this);
        }
        return subParticles;
    }

    /**
     * Associates the candidates inside this particle (replacing the list; null clears it) or
     * outside it (added to the inside ones of the same pass).
     */
    public void setParticle(int index, String name, ArrayList<Particle> list, Parameter filter, boolean outside) {
        ListOfAssociation sub = getSubParticles();
        // With a null list, an inside pass clears the children of that index and an outside pass
        // changes nothing.
        if (list == null) {
            if (!outside) {
                sub.clear(index);
            }
        } else if (outside) {
            sub.addOutside(index, name, list, filter);
        } else {
            sub.setInside(index, name, list, filter);
        }
        values = null;
    }

    public void filterAssociation(int index, Parameter parameter) {
        if (subParticles != null) {
            subParticles.filterAssociation(index, parameter);
        }
    }

    /**
     * The association counts and link distances of the given children.
     */
    public AssociationPropertyValue getAssociationProperties(ArrayList<Particle> targetList) {
        AssociationPropertyValue value = new AssociationPropertyValue(targetList.size());
        ArrayList<Association> list = toAssociations(targetList);
        if (!list.isEmpty()) {
            double[] dist = new double[list.size()];
            for (int i = 0; i < dist.length; i++) {
                // Link distances are converted from pixels to calibrated units.
                dist[i] = getCalibration().getDistance(list.get(i).getDistCorrelation());
            }
            value.setDistance(new StatValue(dist));
        }
        return value;
    }

    /**
     * The link from the particle to the point: from its nearest contour point (its center for a
     * point particle) to (x, y).
     */
    public DoublePolygon getLinkPolygon(double x, double y) {
        DoublePolygon link = new DoublePolygon(3 * POLYLINE);
        // Only for an outline that does not hold the point; a point inside it, or a point
        // particle, links from the center.
        if (isRoi() && getPolygon() != null && getPolygon().npoints > 0 && !getPolygon().contains(x, y)) {
            double[] n = getMinimalDistWith(x, y);
            link.addPoint(n[1], n[2]);
        } else {
            link.addPoint(getX(), getY());
        }
        link.addPoint(x, y);
        return link;
    }

    public DoublePolygon getLinkPolygon(float x, float y) {
        return getLinkPolygon((double) x, (double) y);
    }

    /**
     * A quadratic Bezier curve from the particle's center to (x1, y1), bent by (x2, y2).
     */
    public DoublePolygon getLinkPolygon(float x1, float y1, float x2, float y2) {
        DoublePolygon link = new DoublePolygon(3 * POLYLINE);
        double x0 = getX(), y0 = getY();
        // 21 points, t from 0 to 1 in steps of 0.05: t = 0 is the center, t = 1 is (x1, y1).
        int n = 20;
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n, u = 1 - t;
            link.addPoint(u * u * x0 + 2 * u * t * x2 + t * t * x1, u * u * y0 + 2 * u * t * y2 + t * t * y1);
        }
        return link;
    }

    /**
     * The outlines at the particle's place in the hyperstack (channel, slice, frame), where the
     * image windows (Im.setOverlay) and the table selections (ListOfRoi) look for them.
     */
    @Override
    public Overlay getOverlay() {
        Overlay overlay = new Overlay();
        setToOverlay(overlay, true, false);
        return overlay;
    }

    @Override
    public void setToOverlay(Overlay overlay, boolean display, boolean invertColor) {
        // The particle keeps channel, slice and frame 0-based; the overlay takes them 1-based.
        ListOfRoi.copyOverlay(overlay, getOverlayBoundary(display, invertColor), getChannel() + 1, getSlice() + 1, getFrame() + 1);
    }

    public void setToOverlay(Overlay overlay, Particle parent, boolean invertColor) {
        setToOverlay(overlay, true, invertColor);
        Association a = getAssociation(parent);
        if (a != null && a.linkRoi != null) {
            // A clone, so the overlay gets its own copy of the stored link.
            overlay.add((Roi) a.linkRoi.clone());
        }
    }

    public void setToResult(Result result, Particle parent) {
        // The row holds the association with this parent as PARENT.
        Data data = new Data(getProperties(getAssociation(parent)));
        data.setOverlay(getOverlay());
        result.add(data);
    }

    // Sectors and features ///////////////////////////////////////////////

    /**
     * Stores the segmented parts of this particle, which take it as parent.
     */
    public void setSector(int index, String name, ArrayList<Particle> list, Parameter filter) {
        sectors = sectors != null ? sectors : new LinkedHashMap<Integer, PositionList>();
        PositionList sector = new PositionList();
        // The sector index is 1-based and the map key 0-based: key 0 is sector 1.
        sector.setIndex(index + 1);
        sector.setName(name);
        sector.setFilter(filter);
        for (Particle p : list) {
            if (p != null) {
                p.setParent(this);
                sector.add(p);
            }
        }
        // Replaces any earlier set stored under the same index.
        sectors.put(index, sector);
        // SECTOR holds the count of the set just stored.
        properties.set("SECTOR", sector.size());
    }

    /**
     * Measures the features of the settings on the channel planes and stores them by kind.
     */
    public void setFeature(ImageProcessor[] stacks, FeatureParameter parameter) {
        if (parameter != null && parameter.isActive()) {
            ArrayList<Particle> list = getFeatures(stacks, parameter);
            for (Particle p : list) {
                p.setParent(this);
            }
            features = features != null ? features : new HashMap<Integer, ArrayList<Particle>>();
            features.put(parameter.type, list);
            // Any feature kind other than SEPTUM is counted as PATCH.
            properties.set(parameter.type == FeatureParameter.SEPTUM ? "SEPTUM" : "PATCH", list.size());
            values = null;
        }
    }

    @Override
    public Particle[] getFeature(int attribute) {
        // An empty array for a kind that was never measured.
        return features != null && features.containsKey(attribute) ? features.get(attribute).toArray(new Particle[0]) : new Particle[0];
    }

    /**
     * The features (septa or patches) defined by the feature settings of the parameter's shape.
     */
    public ArrayList<Feature> getFeatures(ImageProcessor[] stacks, Parameter parameter) {
        ArrayList<Feature> list = new ArrayList<Feature>();
        FeatureParameter fp = parameter != null ? parameter.getShape().feature : null;
        if (fp != null) {
            for (Particle p : getFeatures(stacks, fp)) {
                // Only Feature instances are kept.
                if (p instanceof Feature) {
                    list.add((Feature) p);
                }
            }
        }
        return list;
    }

    /**
     * Accepted (1), or to be cut along its features (3) when feature segmentation is on and the
     * particle has features; refused (0) when the feature count is out of the settings' range.
     */
    public int getFeatureCategory(ShapeFilter shapeFilter) {
        if (shapeFilter != null && shapeFilter.feature != null && shapeFilter.feature.isActive()) {
            int count = getFeature(shapeFilter.feature.type).length;
            if (!shapeFilter.feature.count.contains(count)) {
                return CATEGORY_REFUSED;
            }
            // With segmentation on but no features, the particle is simply accepted.
            return shapeFilter.featureSegmentation && count > 0 ? CATEGORY_SEGMENT_FEATURE : CATEGORY_ACCEPTED;
        }
        return CATEGORY_ACCEPTED;
    }

    // Properties //////////////////////////////////////////////////////////

    /**
     * The properties with the association to the parent as PARENT and the type counts of the
     * associated particles as ASSOCIATION.
     */
    @Override
    public Property getProperties() {
        Property p = super.getProperties();
        if (!associations().isEmpty()) {
            // The first association is the nearest one once settleAssociation has sorted them.
            p.set("PARENT", associations().get(0).getProperties());
        }
        if (subParticles != null && subParticles.isActive()) {
            p.set("ASSOCIATION", subParticles.getProperties());
        }
        return p;
    }

    private Property getProperties(Association a) {
        Property p = getProperties();
        if (a != null) {
            // The given association replaces the default PARENT.
            p.set("PARENT", a.getProperties());
        }
        return p;
    }

    /**
     * The properties with the values of the track as TRAJECTORY.
     */
    public Property getProperties(TimeParticle timeParticle) {
        Property p = getProperties();
        // A track with no stored values adds no TRAJECTORY.
        Property t = timeParticle != null ? timeProperties.get(timeParticle.id) : null;
        if (t != null) {
            p.set("TRAJECTORY", t);
        }
        return p;
    }

    public void setProperty(TimeParticle timeParticle, String key, Object value) {
        // timeParticle must not be null; the first value creates the track's entry.
        Property t = timeProperties.get(timeParticle.id);
        if (t == null) {
            t = new Property();
            timeProperties.put(timeParticle.id, t);
        }
        t.set(key, value);
        values = null;
    }

    public boolean fit(Criteria criteria, Association a) {
        return getProperties(a).fit(criteria);
    }

    /**
     * The object is the context of the criteria: a track, an association or a parent particle.
     */
    public boolean fit(Criteria criteria, Object object) {
        // Tracks are checked first; any other object type falls back to the plain properties.
        if (object instanceof TimeParticle) {
            return getProperties((TimeParticle) object).fit(criteria);
        } else if (object instanceof Association) {
            return fit(criteria, (Association) object);
        } else if (object instanceof Particle) {
            // A parent with no link gives PARENT from the nearest association.
            return fit(criteria, getAssociation((Particle) object));
        }
        return fit(criteria);
    }

    // EditListItem ////////////////////////////////////////////////////////

    /**
     * A property set from the table or an edit also drops the cached column values.
     */
    @Override
    public void set(String key, Object value) {
        super.set(key, value);
        values = null;
    }

    @Override
    public boolean fit(Criteria criteria) {
        return getProperties().fit(criteria);
    }

    @Override
    public boolean isItemActive() {
        return active;
    }

    @Override
    public boolean setItemActive(boolean active) {
        // Returns true only when the flag really changed.
        boolean changed = this.active != active;
        this.active = active;
        return changed;
    }

    @Override
    public void setItemVisible(boolean show) {
        visible = show;
    }

    @Override
    public boolean isItemVisible() {
        return visible;
    }

    @Override
    public boolean isChildOf(String objId) {
        // The direct parent is checked first, then every associated parent, by id.
        if (parent != null && parent.getId().equals(objId)) {
            return true;
        }
        for (Association a : associations()) {
            if (a.getParent() != null && a.getParent().getId().equals(objId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> keys() {
        return getProperties().keys();
    }

    @Override
    public void setValueAt(int id, Object val) {
        getValues().setValueAt(id, val);
    }

    @Override
    public Object getValueAt(int id, Heading headline) {
        return getValues().getValueAt(id, headline);
    }

    private Data getValues() {
        if (values == null) {
            // Rebuilt from the current properties after a change has reset it.
            values = new Data(getProperties());
        }
        return values;
    }

    @Override
    public Overlay getItemOverlay() {
        return getOverlay();
    }

    @Override
    public Overlay setItemToOverlay(Overlay overlay) {
        setToOverlay(overlay, true, false);
        return overlay;
    }

    @Override
    public Overlay setSelectedItemToOverlay(Overlay overlay) {
        // A selected item is drawn with inverted colours.
        setToOverlay(overlay, true, true);
        return overlay;
    }

    @Override
    public boolean isItemSelected(int z, int t, int resolution, DoublePolygon polygon) {
        return isPresent(-1, z, t) && isOverlapped(polygon);
    }

    @Override
    public boolean isItemSelected(int z, int t, int resolution, double x, double y) {
        return isPresent(-1, z, t) && containsD(x, y, 0);
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public String getTitle() {
        return "Particle";
    }
}
