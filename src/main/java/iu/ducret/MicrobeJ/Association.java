/*
 * Links a child particle to a parent particle through one or two seed points and derives where the
 * child sits on the parent: the link polygon, its length, the absolute and reference end points,
 * the relative position and a polar, midcell or betwixt class. The constructor stores the seeds
 * and then calls setRelativePosition, which fills these fields. getProperties wraps them into
 * value objects according to the child's association parameters. Static helpers count localisation
 * classes over a list and number associations by their distance to the second pole.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * This class contains information about particle-particle associations.
 *
 */
public class Association implements Serializable {

    public Roi linkRoi;
    private final Particle parentParticle, childParticle;
    private Property properties;
    public boolean relativeToCenter;
    /**
     * Seed points of the association; a second point is present only when two seeds were requested
     * and both of its coordinates are numbers.
     */
    public DoublePolygon coordParent, link;
    /**
     * The link length plus, for an outside child, the gap to the parent; distT stays NaN until
     * set, and getDistCorrelation prefers it once it is set.
     */
    public double dist, distT;
    public boolean inside;
    public int aClass;
    private int localisationType;
    public int indicePole, indiceSide, indiceAxis;
    public boolean above;
    public int type;
    public FloatPoint abs, ref;
    private RelativePosition relPosition;
    public ColoredLabel typeLabel;

    /**
     * Values of localisationType, and also indices into LOCALISATION_NAME and into the count array
     * of getLocalisationTypeCount.
     */
    public final static int POLAR = 0;
    public final static int MIDCELL = 1;
    public final static int BETWIXT = 2;
    public final static int UNDEFINED = 3;
    public final static String[] LOCALISATION_NAME = new String[]{"polar", "midcell", "betwixt", "undefined"};

    public final static int REF_MIDCELL = 0;
    public final static int REF_POLE1 = 1;
    public final static int REF_POLE2 = 2;

    public final static String[] POINT_REFERENCE = new String[]{"Center", "Pole1", "Pole2"};

    /**
     * Create an association between two particles.
     *
     * @param parent           the parent particle
     * @param child            the child particle
     * @param x                the x-coordinate in pixel units
     * @param y                the y-coordinate in pixel units
     * @param x2               the x-coordinate of the second point
     * @param y2               the y-coordinate of the second point
     * @param inside           define whether the point lies inside or outside the parent
     * @param relativeToCenter define whether the coordinate are provided relative to the center
     * @param twoSeeds         whether the second point is used
     */
    public Association(Particle parent, Particle child, double x, double y, double x2, double y2, boolean inside,
                       boolean relativeToCenter, boolean twoSeeds) {
        // The constructor calls setRelativePosition and so requires a non-null parent and child.
        this.relativeToCenter = relativeToCenter;
        this.inside = inside;
        type = 1;
        above = true;
        distT = Double.NaN;
        parentParticle = parent;
        childParticle = child;
        localisationType = UNDEFINED;

        coordParent = new DoublePolygon();
        coordParent.addPoint(x, y);
        // With two seeds the link is built through both points in setRelativePosition.
        if (twoSeeds && !Double.isNaN(x2) && !Double.isNaN(y2))
            coordParent.addPoint(x2, y2);
        setRelativePosition();
    }

    public final void setRelativePosition() {
        // Reset first so that an irrelevant parent leaves the association UNDEFINED.
        localisationType = UNDEFINED;
        if (parentParticle.isRelevant()) {
            AssociationParameter association = childParticle.getParameters().association;
            // The link runs from abs, its first point, to ref, its last point.
            link = coordParent.npoints > 1
                    ? childParticle.getLinkPolygon(coordParent.xpoints[0], coordParent.ypoints[0],
                    coordParent.xpoints[1], coordParent.ypoints[1])
                    : childParticle.getLinkPolygon(coordParent.xpoints[0], coordParent.ypoints[0]);
            dist = link.getLength(true);
            abs = new FloatPoint(link.xpoints[0], link.ypoints[0]);
            ref = new FloatPoint(link.xpoints[link.npoints - 1], link.ypoints[link.npoints - 1]);
            relPosition = parentParticle.getRelativePosition(abs.x, abs.y, association.locationOrigin);
            int mode = parentParticle.getMode();
            // For an outside child, the distance from the link end to the parent's reference point
            // is added to the link length.
            dist += inside ? 0 : Geometry.getDist(ref.x, ref.y, relPosition.ref.x, relPosition.ref.y);
            // Inside the parent and with mode 2 or higher, the drawn link is rebuilt toward the
            // parent's reference point, while dist keeps the value computed above.
            if (inside && mode >= 2)
                link = childParticle.getLinkPolygon(relPosition.ref.x, relPosition.ref.y);
            if (parentParticle instanceof Bacteria) {
                // Pole 0 for a non-negative relative x and 1 otherwise; side likewise from
                // relative y.
                indicePole = relPosition.rel.x >= 0 ? 0 : 1;
                indiceSide = relPosition.rel.y >= 0 ? 0 : 1;
                indiceAxis = relPosition.indiceAxis;
            }
            // An outside child is classified from the position of the link end, not of the child
            // itself.
            RelativePosition pos = inside ? relPosition
                    : parentParticle.getRelativePosition(ref.x, ref.y, association.locationOrigin);
            double absrpos = Math.abs(pos.position);
            // The midcell and polar bands scale with the cell's aspect ratio: width 1 and length 4
            // give 0.275, so in auto mode |position| 0.8 is polar (at least 0.725), 0.2 is midcell
            // and 0.5 is betwixt.
            double width = 1.1 * pos.width / pos.length;
            // Automatic bands apply when localization is disabled or polar localisation is set to
            // auto; otherwise the configured ranges are tested.
            boolean autoLocalisation = !association.isLocalizationActive() || association.polarLocalisationAuto;

            // Polar is tested first, so it wins when the two bands overlap.
            if (autoLocalisation && absrpos >= 1 - width || !autoLocalisation && association.polarLocalisation
                    .contains(absrpos))
                localisationType = POLAR;
            else if (autoLocalisation && absrpos <= width
                    || !autoLocalisation && association.midCellLocalisation.contains(absrpos))
                localisationType = MIDCELL;
            else
                localisationType = BETWIXT;

            // A single-point link has no drawable ROI.
            linkRoi = link.npoints > 1 ? link.getRoi() : null;
        } else
            abs = ref = new FloatPoint(childParticle.getX(), childParticle.getY());
    }

    public boolean hasParent() {
        return parentParticle != null;
    }

    public Particle getParent() {
        return parentParticle;
    }

    public Particle getChild() {
        return childParticle;
    }

    public RelativePosition getRelativePosition() {
        return relPosition;
    }

    /**
     * Starts from the parent's label for this child, or an empty-named value without a parent,
     * then attaches location, distance and localization values only for the options that are
     * active.
     */
    public StringValue getProperties() {
        AssociationValue property = parentParticle != null ? parentParticle.getParentLabel(childParticle)
                : new AssociationValue("");
        AssociationParameter association = childParticle.getParameters().association;
        if (association.isLocationActive())
            property.setLocation(new AssociationLocationValue(this));
        if (association.isDistanceActive())
            property.setDistance(new AssociationDistanceValue(this));
        if (association.isLocalizationActive())
            property.setLocalization(new AssociationLocalizationValue(this));
        if (properties != null)
            property.add(properties);
        if (typeLabel != null) {
        }
        return property;
    }

    /**
     * Requires relPosition, which is set only when the parent was relevant in setRelativePosition.
     */
    public void setZPosition(boolean above) {
        this.above = above;
        relPosition.setZPosition(this.above);
    }

    public void switchZPosition() {
        setZPosition(!above);
    }

    public void setType(int type, String name, Color color) {
        typeLabel = new ColoredLabel(name, color);
        this.type = type;
    }

    public double getDistCorrelation() {
        return Double.isNaN(distT) ? dist : distT;
    }

    public void setProperty(String key, Object value) {
        if (properties == null)
            properties = new Property();
        properties.set(key, value);
    }

    /**
     * Returns the distance between the two relative positions, or between the two absolute points
     * when relative is false, and NaN if the other association or either point is missing.
     */
    public double getDist(Association association, boolean relative) {
        if (association != null) {
            if (relative)
                return relPosition != null && association.relPosition != null
                        ? Geometry.getDist(relPosition.rel.x, relPosition.rel.y, association.relPosition.rel.x,
                        association.relPosition.rel.y)
                        : Double.NaN;
            else
                return abs != null && association.abs != null
                        ? Geometry.getDist(abs.x, abs.y, association.abs.x, association.abs.y)
                        : Double.NaN;
        } else
            return Double.NaN;
    }

    public boolean isPolar() {
        return localisationType == POLAR;
    }

    public boolean isMidCell() {
        return localisationType == MIDCELL;
    }

    public boolean isBetwixt() {
        return localisationType == BETWIXT;
    }

    public boolean isUndefined() {
        return localisationType == UNDEFINED;
    }

    public int getLocalisation() {
        return localisationType;
    }

    /**
     * Each key is prefixed with "PARENT.", e.g. "PARENT.distance.pole1".
     */
    public static ArrayList<String> getListProperty() {
        String[] keys = new String[]{"name", "id", "location", "location.cartesian", "location.cartesian.x",
                "location.cartesian.y", "location.othogonal", "location.othogonal.x", "location.othogonal.y",
                "location.othogonal.z", "location.normalized", "location.normalized.x", "location.normalized.y",
                "location.normalized.z", "location.cylindrical", "location.cylindrical.a", "location.cylindrical.p",
                "location.cylindrical.r", "location.cylindrical.b", "location.cylindrical.l",
                "location.cylindrical.t", "distance", "distance.center", "distance.pole1", "distance.pole2",
                "distance.side1", "distance.side2", "distance.axis", "distance.linker", "localization",
                "localization.title", "localization.index", "localization.side", "localization.center",
                "localization.inside", "localization.outside", "localization.axis", "localization.pole",
                "localization.midcell", "localization.polar", "localization.betwixt", "localization.tip",};
        ArrayList<String> list = new ArrayList<String>();
        for (String key : keys)
            list.add("PARENT." + key);
        return list;
    }

    /**
     * For example two polar and one midcell association give counts {2, 1, 0, 0}.
     */
    public static LocalizationTypeCountValue getLocalisationTypeCount(ArrayList<Association> associations) {
        int[] typeCount = new int[LOCALISATION_NAME.length];
        Arrays.fill(typeCount, 0);
        for (Association a : associations)
            typeCount[a.getLocalisation()]++;
        return new LocalizationTypeCountValue(typeCount);
    }

    /**
     * True as soon as any non-null entry has a defined localisation.
     */
    public static boolean isLocalizationActive(ArrayList<Association> associations) {
        for (Association a : associations)
            if (a != null && !a.isUndefined())
                return true;
        return false;
    }

    /**
     * Sorts in place by ascending distance to the second pole, then numbers positions from 1;
     * distances 3, 1 and 2 get indices 3, 1 and 2, each with size 3.
     */
    public static void setAssociationIndex(ArrayList<Association> associations) {
        Collections.sort(associations, new Comparator<Association>() {
            @Override
            public int compare(Association association1, Association association2) {
                // Entries with a null association or position are sorted after the others.
                if (association1 == null || association2 == null)
                    return association1 == association2 ? 0 : association1 == null ? 1 : -1;
                RelativePosition position1 = association1.getRelativePosition();
                RelativePosition position2 = association2.getRelativePosition();
                return position1 != null && position2 != null ? Double.compare(position1.distPole2, position2.distPole2)
                        : position1 == position2 ? 0 : position1 == null ? 1 : -1;
            }
        });
        // The size passed on counts every list entry, including null associations or positions
        // that get no index.
        int i = 1, size = associations.size();
        for (Association a : associations)
            if (a != null) {
                RelativePosition p = a.getRelativePosition();
                if (p != null)
                    p.setIndex(i++, size);
            }
    }

}
