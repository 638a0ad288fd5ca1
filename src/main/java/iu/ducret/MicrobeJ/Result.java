package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Icon;

/**
 * A table of measured rows (Data), with named sub-tables whose rows are children of the rows of
 * this one (e.g. the maxima of each bacterium). Charts and result panels read it through its
 * ResultModel; the result windows opened on it are kept as its template.
 */
public class Result implements EditList, Serializable {

    /**
     * Names of the statistics a chart can show, in the order Geometry.getStat numbers them; at 0,
     * where getStat has none, ResultChart_XYStatPlot draws the mean with its standard deviation.
     */
    public static final String[] STATISTIC_NAME_DEFAULT = {"mean\u00B1stdv", "mean", "stdv", "max", "upper quartile",
        "median", "lower quartile", "min", "sum", "count", "percentage"};
    /**
     * This counter is static and so is not serialized. After a restart it begins again at 1, which
     * is why add draws until an id is free.
     */
    private static final AtomicLong ROW_ID = new AtomicLong();
    private String name;
    private Result parent;
    private final ArrayList<Data> data = new ArrayList<>();
    /**
     * This map holds the same rows as data, keyed by id; add and removeObject keep the two in
     * step.
     */
    private final HashMap<String, Data> dataById = new HashMap<>();
    private final LinkedHashMap<String, Result> subResults = new LinkedHashMap<>();
    /**
     * The model and panels are transient. After loading, the model is rebuilt on demand and panels
     * is null until a window opens.
     */
    private transient ResultModel model;
    private transient ArrayList<ResultSubPanel> panels;
    private static final long serialVersionUID = 1L;

    public Result() {
        this("Result");
    }

    public Result(String name) {
        this.name = name != null ? name : "";
    }

    /**
     * The icon is not kept: nothing shows it.
     */
    public Result(String name, Icon icon) {
        this(name);
    }

    // <editor-fold desc="names and tree">
    public String getName() {
        return name;
    }

    /**
     * With full, the names from the top result's children down, joined by "." ("Bacteria.maxima");
     * the top result gives its own name.
     */
    public String getName(boolean full) {
        // The top result and its direct children both give their plain name, so the top's name
        // never appears in a full name. Under a top "Result", "maxima" inside "Bacteria" gives
        // "Bacteria.maxima".
        if (!full || parent == null || parent.parent == null) {
            return name;
        }
        return parent.getName(true) + "." + name;
    }

    public Result getParent() {
        return parent;
    }

    private Result getRoot() {
        return parent != null ? parent.getRoot() : this;
    }

    /**
     * The result of the tree with that full name; this one for an empty name, null if none.
     */
    public Result getResultByFullName(String fullName) {
        if (fullName == null || fullName.isEmpty()) {
            return this;
        }
        // The search starts at the root, so a full name resolves the same from any result of the
        // tree. The first match in depth-first order wins.
        return getRoot().find(fullName);
    }

    private Result find(String fullName) {
        if (fullName.equals(getName(true))) {
            return this;
        }
        for (Result r : subResults.values()) {
            Result found = r.find(fullName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public boolean containsSubResult(String name) {
        return subResults.containsKey(name);
    }

    public Result getSubResult(String name) {
        return subResults.get(name);
    }

    /**
     * With deep, sub-results of sub-results are searched too (nearest first).
     */
    public Result getSubResult(String name, boolean deep) {
        Result r = subResults.get(name);
        if (r == null && deep) {
            for (Result sub : subResults.values()) {
                r = sub.getSubResult(name, true);
                if (r != null) {
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Adds r as the sub-result name; when one exists under that name, r's rows and sub-results
     * are merged into it.
     */
    public void put(String name, Result r) {
        if (r == null) {
            return;
        }
        Result existing = subResults.get(name);
        // r itself is not attached here. Its rows are re-added to existing, so they report
        // existing as their result, and its sub-results are put under existing.
        if (existing != null && existing != r) {
            existing.add(r);
        } else {
            // parent and name are set before the map entry, so full names in r's subtree already
            // reflect the new place.
            r.parent = this;
            r.name = name;
            subResults.put(name, r);
        }
        fireChanged();
    }
    // </editor-fold>

    // <editor-fold desc="rows">
    public void add(Property p) {
        if (p != null) {
            add(p instanceof Data ? (Data) p : new Data(p));
        }
    }

    /**
     * A row entering its first result gets a unique id, so that child rows can point to it; a row
     * moved from another result keeps its id (and so its children) unless the id is taken.
     */
    public void add(Data d) {
        if (d != null) {
            // A row keeps its id only when it already belongs to a result, has an id, and that id
            // is free here. Otherwise it gets a new one, such as "Bacteria_12", prefixed with this
            // result's name.
            if (d.getResult() == null || d.getId().isEmpty() || dataById.containsKey(d.getId())) {
                // Rows that came in with their ids may already hold a value the counter now
                // produces, so it keeps drawing until the id is unused here.
                do {
                    d.setId(name + "_" + ROW_ID.incrementAndGet());
                } while (dataById.containsKey(d.getId()));
            }
            d.setResult(this);
            d.setIndex(data.size());
            data.add(d);
            dataById.put(d.getId(), d);
            fireChanged();
        }
    }

    /**
     * Adds the row d and makes the rows of each sub-result of children (and children's own rows,
     * under children's name) its child rows, in the sub-results of this result with the same
     * names.
     */
    public void add(Data d, Result children) {
        // d is added before the null check, so a row without children still enters this table.
        add(d);
        if (d == null || children == null) {
            return;
        }
        if (!children.data.isEmpty()) {
            // children's own rows go into a new result of the same name, beside its sub-results.
            // put merges it with any sub-result already under that name.
            Result own = new Result(children.name);
            own.add(children.data);
            adopt(d, own);
            put(children.name, own);
        }
        for (Map.Entry<String, Result> e : children.subResults.entrySet()) {
            adopt(d, e.getValue());
            put(e.getKey(), e.getValue());
        }
    }

    private static void adopt(Data d, Result r) {
        ArrayList<Data> childs = new ArrayList<>();
        for (Data c : r.data) {
            // Only rows without a parent are adopted, so rows of deeper levels stay under the rows
            // they already belong to.
            if (c != null && (c.getIdParent() == null || c.getIdParent().isEmpty())) {
                childs.add(c);
            }
        }
        d.addChilds(childs);
    }

    private void add(ArrayList<Data> rows) {
        // The loop runs over a copy, so the source list may change while rows are added.
        for (Data d : new ArrayList<>(rows)) {
            add(d);
        }
    }

    /**
     * Merges the rows and the sub-results of other into this result.
     */
    public void add(Result other) {
        // Merging a result into itself would add every row a second time.
        if (other == null || other == this) {
            return;
        }
        add(other.data);
        for (Map.Entry<String, Result> e : other.subResults.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    public Data getDataById(String id) {
        return id != null ? dataById.get(id) : null;
    }

    /**
     * The ancestor row of d that lies in the result named resultName (case ignored), or null.
     */
    public Data getParentData(Data d, String resultName) {
        Data p = d != null ? d.getParent() : null;
        while (p != null) {
            Result r = p.getResult();
            if (r != null && r.getName().equalsIgnoreCase(resultName)) {
                return p;
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * The values of the column for the active rows that descend from the row parentId (all
     * active rows when parentId is null); an empty column gives one 1 per row, for counting.
     */
    public double[] getDataD(String column, String parentId) {
        ArrayList<Double> list = new ArrayList<>();
        ResultModel m = model;
        // The heading is looked up once. It supplies values for columns a row does not store, and
        // without a model only stored values are read.
        Heading heading = m != null && column != null && !column.isEmpty() ? m.getHeading(column) : null;
        for (Data d : data) {
            if (d != null && d.isItemActive() && (parentId == null || d.isChildOf(parentId))) {
                // An empty column gives 1.0 per row, so a sum counts the rows.
                if (column == null || column.isEmpty()) {
                    list.add(1.0);
                } else {
                    Object v = d.get(column);
                    if (v == null && heading != null) {
                        v = d.getValueAt(heading.getIndex(), heading);
                    }
                    list.add(Property.toDouble(v));
                }
            }
        }
        double[] values = new double[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list.get(i);
        }
        return values;
    }

    /**
     * The percentage of the rows descending from parentId whose column value is true (non-zero).
     */
    public double getPercentage(String column, String parentId) {
        return Geometry.percentage(getDataD(column, parentId));
    }
    // </editor-fold>

    // <editor-fold desc="comparison">
    /**
     * Orders table values: nulls last, numbers (and numeric text) by value before other text,
     * text alphabetically (case ignored).
     */
    public static int compareObject(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            // A null sorts after any value; two nulls are equal.
            return o1 == o2 ? 0 : (o1 == null ? 1 : -1);
        }
        double d1 = Property.toDouble(o1);
        double d2 = Property.toDouble(o2);
        if (!Double.isNaN(d1) && !Double.isNaN(d2)) {
            return Double.compare(d1, d2);
        } else if (!Double.isNaN(d1) || !Double.isNaN(d2)) {
            // When exactly one side is numeric, it comes first. For example, 3 sorts before "abc",
            // while "10" and "9" compare as 10 > 9.
            return Double.isNaN(d1) ? 1 : -1;
        }
        return Property.toString(o1).compareToIgnoreCase(Property.toString(o2));
    }

    /**
     * True when at least one value is a number (not NaN).
     */
    public static boolean containsNumericValues(double[] values) {
        if (values != null) {
            for (double v : values) {
                if (!Double.isNaN(v)) {
                    return true;
                }
            }
        }
        return false;
    }
    // </editor-fold>

    // <editor-fold desc="model and panels">
    public ResultModel getModel() {
        return getModel(true);
    }

    /**
     * The table model, built on first use when create is set (null otherwise until then).
     */
    public ResultModel getModel(boolean create) {
        // A result without a model fires no change events.
        if (model == null && create) {
            model = new ResultModel(this);
        }
        return model;
    }

    private void fireChanged() {
        if (model != null) {
            model.listChanged();
        }
    }

    /**
     * Opens the panel in its own window and keeps it in the template of this result.
     */
    public void addPanel(ResultSubPanel panel) {
        if (panel != null) {
            if (panels == null) {
                panels = new ArrayList<>();
            }
            panels.add(panel);
            panel.show();
        }
    }

    public void removePanel(ResultSubPanel panel) {
        if (panels != null) {
            panels.remove(panel);
        }
    }

    /**
     * Puts newPanel in the place of oldPanel in the template; when oldPanel is not in it (a chart
     * of a graph window), newPanel opens in its own window.
     */
    public void switchPanel(ResultSubPanel oldPanel, ResultSubPanel newPanel) {
        if (panels == null) {
            panels = new ArrayList<>();
        }
        int index = panels.indexOf(oldPanel);
        if (index >= 0) {
            panels.set(index, newPanel);
        } else {
            addPanel(newPanel);
        }
    }

    /**
     * The settings of the result windows opened on this result, from which they can be built
     * again; null while no window was opened.
     */
    public Property[] getResultTemplate() {
        // null, rather than an empty array, tells apart a result on which no window was ever
        // opened.
        if (panels == null) {
            return null;
        }
        Property[] template = new Property[panels.size()];
        for (int i = 0; i < template.length; i++) {
            template[i] = panels.get(i).getFinalParameters();
        }
        return template;
    }
    // </editor-fold>

    // <editor-fold desc="EditList">
    @Override
    public ArrayList<Data> getListItem() {
        return data;
    }

    @Override
    public ImPlus[] getImages() {
        ArrayList<ImPlus> images = new ArrayList<>();
        for (Data d : data) {
            ImPlus ip = d != null ? d.getImage() : null;
            if (ip != null && !images.contains(ip)) {
                images.add(ip);
            }
        }
        return images.toArray(new ImPlus[0]);
    }

    @Override
    public FormatTable getFormat() {
        return new FormatTable();
    }

    /**
     * The rows' active state changed: the tables of the sub-results follow.
     */
    @Override
    public void updateChildList() {
        // Every depth is visited, but only sub-results whose model is already built are notified.
        for (Result r : subResults.values()) {
            if (r.model != null) {
                r.model.listUpdated();
            }
            r.updateChildList();
        }
    }

    @Override
    public void addObject(Object object) {
        if (object instanceof Property) {
            add((Property) object);
        }
    }

    @Override
    public void removeObject(ArrayList<Object> selection) {
        boolean changed = false;
        for (Object o : selection) {
            // remove returns false for rows of other results, so those are skipped.
            if (o instanceof Data && data.remove(o)) {
                Data d = (Data) o;
                dataById.remove(d.getId());
                if (d.getParent() != null) {
                    d.getParent().removeChild(d);
                }
                changed = true;
            }
        }
        if (changed) {
            // Indices are renumbered so that each row's index stays its position in data.
            for (int i = 0; i < data.size(); i++) {
                data.get(i).setIndex(i);
            }
            fireChanged();
        }
    }

    /**
     * Clears the computed column values of every row, so formulas are evaluated again.
     */
    @Override
    public void reset() {
        for (Data d : data) {
            if (d != null) {
                d.values = null;
            }
        }
        fireChanged();
    }

    @Override
    public Overlay getImOverlay(ImPlus image, boolean editMode) {
        Overlay overlay = new Overlay();
        for (Data d : data) {
            if (d != null && d.isItemActive() && d.isItemVisible() && d.contains(image)) {
                d.setToOverlay(overlay, editMode);
            }
        }
        return overlay;
    }

    /**
     * Results are not made from settings, so they have no settings panel.
     */
    @Override
    public ParameterPanel getParametersPanel(ParentPanel parent) {
        return null;
    }

    @Override
    public void updateParametersPanel() {
    }
    // </editor-fold>

    @Override
    public String toString() {
        return name;
    }
}
