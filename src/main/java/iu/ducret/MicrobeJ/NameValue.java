package iu.ducret.MicrobeJ;

/**
 * The name of an object with its unique id, read as NAME, NAME.name and NAME.id.
 */
public class NameValue extends StringValue {

    private static final long serialVersionUID = 1L;
    private static final String[] LABELS = {"name", "id"};
    /**
     * Empty means no id was set; get("id") then falls back to the stored keys.
     */
    private String id = "";

    public NameValue(String name) {
        super(name);
    }

    public void setId(String id) {
        // Null is stored as empty, so id is never null.
        this.id = id != null ? id : "";
    }

    @Override
    public Object get(String key) {
        // "name" gives the value itself.
        if (LABELS[0].equals(key))
            return get();
        // Without setId, an id stored as a plain key (set("id", ...)) is read.
        if (LABELS[1].equals(key) && !id.isEmpty())
            return id;
        return super.get(key);
    }

    /**
     * name and id, unless already stored as plain keys (which keys() lists anyway).
     */
    @Override
    public String[] getLabels() {
        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        // With no stored property, both labels are listed.
        for (String label : LABELS)
            if (property == null || !property.contains(label))
                labels.add(label);
        return labels.toArray(new String[0]);
    }
}
