package iu.ducret.MicrobeJ;

import java.io.File;
import java.io.Serializable;

/**
 * A named set of settings read from a settings file and applied to an analysis in place of (or on
 * top of) the current ones while it is active.
 */
public class Template implements Serializable {

    private final String name;
    private final String path;
    private final Property parameters;
    private boolean active = true;
    private static final long serialVersionUID = 1L;

    /**
     * Reads the settings file; the name is the file name without extension.
     */
    public Template(String path) {
        this(getName(path), path, Property.load(path));
    }

    public Template(String name, Property parameters) {
        this(name, "", parameters);
    }

    public Template(String name, String path, Property parameters) {
        this.name = name != null ? name : "";
        this.path = path != null ? path : "";
        this.parameters = parameters != null ? parameters : new Property();
    }

    private static String getName(String path) {
        String n = path != null ? new File(path).getName() : "";
        return n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Property getParameters() {
        return parameters;
    }

    public boolean isActive() {
        return active && !parameters.isEmpty();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return name;
    }
}
