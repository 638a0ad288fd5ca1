/*
 * Reads every association setting from a Property store once, in the constructor, into final
 * public fields. The accessor methods just return some of those fields. The settings cover
 * association inside and outside an object, a cap on how many associations are kept, polar and
 * mid-cell localisation ranges, and distance and location output. Since nothing is reassigned
 * after construction, a changed Property needs a new instance to take effect.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class AssociationParameter implements Serializable{

    public final boolean active;
    public final boolean displayed;
    public final int index;
    public final boolean location;
    public final boolean localisation;
    public final int locationOrigin;
    public final boolean distance;
    public final boolean filter;
    public final int filterMaxCount;
    public final int filterMode;
    public final String filterProperty;
    public final boolean outside;
    public final boolean inside;
    public final boolean result;
    public final float outsideDistMax;
    public final Float insideDistMax;
    public final Range outsideAngle;
    public final Range insideAngle;
    public final int outsideMode;
    public final int insideMode;
    public final boolean polarLocalisationAuto;
    public final boolean midCellLocalisationAuto;
    public final Range polarLocalisation;
    public final Range midCellLocalisation;
    public final boolean center;
    public final Criteria outsideFilter;
    public final Criteria insideFilter;
    public final float insideTolerance;
    public final float insideZscore;
    public final boolean insideExclusive;
    public final boolean insideOverlap;
    public final boolean outsideExclusive;
    public final boolean outsideOverlap;
    public final boolean bezierLinker;
    public final double bezierLinkerFactor;
    


    /**
     * Several keys are read without an explicit fallback argument, for example
     * OUTSIDE_ASSOCIATION, OUTSIDE_MODE and the NB_MAX_ASSOCIATION mode and property keys. For
     * those keys, the value used when the key is missing comes from Property's single-argument
     * getters.
     */
    public AssociationParameter(Property property) {
        this.active = property.getB("ASSOCIATION", false);
        this.displayed = property.getB("ASSOCIATION_DISPLAYED", false);
        this.index = property.getI("ASSOCIATION_INDEX", 0);
        
        this.inside = property.getB("INSIDE_ASSOCIATION", false);
        this.insideTolerance = property.getF("INSIDE_TOLERANCE", 0);
        this.insideZscore = property.getF("INSIDE_ZSCORE", 0);
        // The float from getF is autoboxed into the Float field, so insideDistMax is never null
        // after construction.
        this.insideDistMax = property.getF("INSIDE_DISTMAX", 0);
        this.insideMode = property.getI("INSIDE_MODE", 0);
        this.insideFilter = new Criteria(property.getS("INSIDE_CRITERIUM", ""));
        this.insideExclusive = property.getB("INSIDE_EXCLUSIVE", true);
        this.insideOverlap = property.getB("INSIDE_OVERLAP", true);
        this.insideAngle = Geometry.toRadian(property.getRange("OUTSIDE_ANGLE_MIN", "OUTSIDE_ANGLE_MAX", 0, 0));

        this.outside = property.getB("OUTSIDE_ASSOCIATION");
        this.outsideDistMax = property.getF("OUTSIDE_DISTMAX", 0);
        this.outsideMode = property.getI("OUTSIDE_MODE");
        this.outsideExclusive = property.getB("OUTSIDE_EXCLUSIVE", false);
        this.outsideOverlap = property.getB("OUTSIDE_OVERLAP", true);
        this.outsideFilter = new Criteria(property.getS("OUTSIDE_CRITERIUM", ""));
        // The angle bounds are turned into a radian Range by Geometry.toRadian before storing. The
        // outside range falls back to the bounds 0 and 180, which are converted in the same way.
        this.outsideAngle = Geometry.toRadian(property.getRange("OUTSIDE_ANGLE_MIN", "OUTSIDE_ANGLE_MAX", 0, 180));
        this.bezierLinker = property.getB("OUTSIDE_BEZIER_LINK");
        this.bezierLinkerFactor = property.getD("OUTSIDE_BEZIER_FACTOR", 1);

        this.filter = property.getB("FILTER_ASSOCIATION");
        // Unless NB_MAX_ASSOCIATION is set, the association filter keeps at most one association.
        this.filterMaxCount = property.getI("NB_MAX_ASSOCIATION", 1);
        this.filterMode = property.getI("NB_MAX_ASSOCIATION_MODE");
        this.filterProperty = property.getS("NB_MAX_ASSOCIATION_PROPERTY");

        this.result = property.getB("ASSOCIATION_RESULT_LIST");
        this.center = property.getB("RELATIVE_TO_CENTER");

        this.localisation = property.getB("LOCALISATION", false);
        // The literal "auto" means no explicit range was given. In that case the flag is set and a
        // placeholder Range("0-max") is stored, so consumers must check the flag before trusting
        // the range. Any other string is handed to Range exactly as written.
        String polar = property.getS("POLAR_LOCALISATION", "auto");
        this.polarLocalisationAuto = "auto".equals(polar);
        this.polarLocalisation = polarLocalisationAuto ? new Range("0-max") : new Range(polar);
        String cell = property.getS("MIDCELL_LOCALISATION", "auto");
        this.midCellLocalisationAuto = "auto".equals(cell);
        this.midCellLocalisation = midCellLocalisationAuto ? new Range("0-max") : new Range(cell);

        this.distance = property.getB("ASSOCIATION_DISTANCE", false);
        // Location output falls back to true, unlike distance and localisation, which fall back to
        // false.
        this.location = property.getB("ASSOCIATION_LOCATION", true);
        this.locationOrigin = property.getI("ASSOCIATION_LOCATION_ORIGIN", 0);
        
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public boolean isLocationActive() {
        return location;
    }

    public boolean isLocalizationActive() {
        return localisation;
    }

    public boolean isDistanceActive() {
        return distance;
    }
}
