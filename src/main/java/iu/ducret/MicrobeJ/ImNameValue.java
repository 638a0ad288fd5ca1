package iu.ducret.MicrobeJ;

/**
 * The title of an image with the label and metadata of the plane an object lies on (IMAGE,
 * IMAGE.name, IMAGE.label, IMAGE.meta).
 */
public class ImNameValue extends StringValue {

    private static final long serialVersionUID = 1L;
    /**
     * get() tests the keys by their index in this array, so the order matters.
     */
    private static final String[] LABELS = {"name", "label", "meta"};
    private String label = "", meta = "";

    public ImNameValue(String title) {
        super(title);
    }

    public void setLabel(String label) {
        // Null is stored as "", so get("label") never returns null.
        this.label = label != null ? label : "";
    }

    public void setMeta(String meta) {
        this.meta = meta != null ? meta : "";
    }

    @Override
    public Object get(String key) {
        // "name" gives the image title itself.
        if (LABELS[0].equals(key))
            return get();
        if (LABELS[1].equals(key))
            return label;
        if (LABELS[2].equals(key))
            return meta;
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
