package iu.ducret.MicrobeJ;

import java.io.File;
import java.io.Serializable;

/**
 * A named set of settings read from a settings file and applied to an analysis in place of (or on
 * top of) the current ones; a file without settings leaves the template inactive.
 */
public class Template implements Serializable {

    private final String name;
    private final String path;
    private final Property parameters;
    private static final long serialVersionUID = 1L;

    /**
     * Reads the settings file; the name is the file name without extension.
     */
    public Template(String path) {
        String n = new File(path).getName();
        // Only the last extension is cut: "cells.v2.xml" gives "cells.v2".
        this.name = n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
        this.path = path;
        // Read once here; later edits of the file are seen only by a new Template.
        this.parameters = Property.load(path);
    }

    public String getPath() {
        return path;
    }

    public Property getParameters() {
        return parameters;
    }

    public boolean isActive() {
        // Active only when the file gave at least one setting.
        return !parameters.isEmpty();
    }

    @Override
    public String toString() {
        return name;
    }
}
