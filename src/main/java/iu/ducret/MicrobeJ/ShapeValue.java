/*
 * Holds a particle's morphology code as the integer value of the cell, and its shape measures by
 * name. Numbers, Stat objects and a feret FloatValue are kept under one key each. get resolves a
 * dotted key such as "width.min" by looking up the part before the first dot and asking that
 * object for the rest. getLabels lists "morphology" and then the stored keys in the order they
 * were first set. The contour shape is stored beside the measures and has no key.
 */
package iu.ducret.MicrobeJ;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The shape descriptors of a particle (SHAPE.area, SHAPE.width.min, ...). The cell shows the
 * 1-based morphology; the contour shape, once known, feeds the shape plots.
 */
public class ShapeValue extends IntegerValue {

    private static final long serialVersionUID = 1L;
    /**
     * A LinkedHashMap keeps the keys in first-insertion order for getLabels; setting a key again
     * replaces its value but keeps its place.
     */
    private final LinkedHashMap<String, Object> measures = new LinkedHashMap<>();
    /**
     * Stays null until setShape is called, and isShapeActive reports whether it has been set.
     */
    private ContourShape shape;

    public ShapeValue(int morphology) {
        super(morphology);
    }

    public void setMorphology(int morphology) {
        set(morphology);
    }

    public void setArea(float area) {
        measures.put("area", area);
    }

    public void setPerimeter(float perimeter) {
        measures.put("perimeter", perimeter);
    }

    public void setLength(float length) {
        measures.put("length", length);
    }

    public void setCircularity(float circularity) {
        measures.put("circularity", circularity);
    }

    public void setRoundness(float roundness) {
        measures.put("roundness", roundness);
    }

    public void setSolidity(float solidity) {
        measures.put("solidity", solidity);
    }

    public void setAspectRatio(float aspectRatio) {
        measures.put("aspectRatio", aspectRatio);
    }

    public void setWidth(float width) {
        measures.put("width", width);
    }

    /**
     * Width statistics along the axis; their own keys are read as width.min, width.max, ...
     */
    public void setWidth(Stat width) {
        // Shares the "width" key with setWidth(float), so whichever of the two is called last
        // wins.
        put("width", width);
    }

    /**
     * The cell shows the largest diameter; feret.min and feret.max read both.
     */
    public void setFeret(float min, float max) {
        // The cell value is the maximum diameter; both bounds are also kept under the keys "min"
        // and "max".
        FloatValue feret = new FloatValue(max);
        feret.setName("feret");
        feret.set("min", min);
        feret.set("max", max);
        measures.put("feret", feret);
    }

    public void setCurvature(float curvature) {
        measures.put("curvature", curvature);
    }

    public void setSinuosity(float sinuosity) {
        measures.put("sinuosity", sinuosity);
    }

    public void setOrientation(float orientation) {
        measures.put("orientation", orientation);
    }

    public void setAngularity(float angularity) {
        measures.put("angularity", angularity);
    }

    public void setAngularity(Stat angularity) {
        put("angularity", angularity);
    }

    private void put(String key, Stat stat) {
        if (stat != null)
            stat.setName(key);
        // A null stat is still stored, so its key appears in getLabels, but get then falls through
        // to super.get.
        measures.put(key, stat);
    }

    public void setPoleCount(int poles) {
        measures.put("pole", poles);
    }

    public void setShape(ContourShape shape) {
        this.shape = shape;
    }

    public ContourShape getShape() {
        return shape;
    }

    public boolean isShapeActive() {
        return shape != null;
    }

    @Override
    public Object get(String key) {
        if (key != null) {
            // "morphology" is not in measures; it is answered from the integer value.
            if ("morphology".equals(key))
                return get();
            int i = key.indexOf('.');
            // "width.min" gives i = 5, so "width" is looked up and "min" is passed on below.
            Object o = measures.get(i >= 0 ? key.substring(0, i) : key);
            if (o != null) {
                if (i < 0)
                    return o;
                // A dotted key whose stored object is not Headable falls through to super.get.
                if (o instanceof Headable)
                    return ((Headable) o).get(key.substring(i + 1));
            }
        }
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        ArrayList<String> labels = new ArrayList<>();
        labels.add("morphology");
        labels.addAll(measures.keySet());
        return labels.toArray(new String[0]);
    }
}
