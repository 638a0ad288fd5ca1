/*
 * Holds a Property record together with display overlays, a cache of column values, and a
 * parent/child tree. getValueAt computes each column value on demand from the Result's headings
 * and caches it in values, and getField looks up a heading by id in the Result's model before
 * falling back to the stored property. The parent is kept as an id and resolved lazily through the
 * parent Result, and the active state spreads down through the children. Children and overlays are
 * transient, so writeObject copies them into serializable arrays and readObject rebuilds them.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Data extends Property implements Serializable, EditListItem {

    protected int index;

    protected boolean visible = true;
    /**
     * Set from the parent through setParentActive; isItemActive needs both this flag and the
     * item's own active flag.
     */
    protected boolean activeParent = true;

    /**
     * Filled only in writeObject from the transient childs list and cleared again in readObject.
     */
    private Data[] tempChilds;
    private transient ArrayList<Data> childs; // child Data

    // rois for display
    private transient ListOfRoi overlay;
    /**
     * Serializable copy of overlay, used only while the object is written or read.
     */
    private Roi[] overlayTemp;
    // rois for display (selected)
    private transient ListOfRoi overlaySelected;
    private Roi[] overlaySelectedTemp;
    protected transient Result result;
    protected transient Object[] data;
    protected transient Heading[] heading;
    /**
     * Per-heading cache indexed by Heading index; a null slot means the value has not been
     * computed yet.
     */
    protected transient Object[] values;
    /**
     * Survives serialization while the parent reference does not, so getParent can find the parent
     * again by this id.
     */
    protected String idParent;
    private transient Data parent;
    private static final long serialVersionUID = 1L;

    public Data() {
        this("", null, true);
    }

    public Data(String id) {
        this(id, null, true);
    }

    public Data(Property property) {
        this("", property, true);
    }

    public Data(String id, Property property, boolean active) {
        super(id, property, active);
    }

    /**
     * Merges the other item's properties, then appends its normal and selected overlays;
     * getOverlay never returns null, so the appends are always called with a list.
     */
    public final void add(Data other, boolean replace) {
        super.add(other, replace);
        if (other != null) {
            addOverlay(other.getOverlay());
            addOverlaySelected(other.getOverlaySelected());
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setResult(Result result) {

        this.result = result;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Makes index valid in values with 20 spare slots, keeping existing entries: index 5 on a null
     * cache gives length 25, and index 30 on length 25 copies to length 50.
     */
    private void setValue(int index) {
        if (values == null) {
            values = new Object[index + 20];
        }
        if (index >= values.length) {
            values = Arrays.copyOf(values, index + 20);
        }
    }

    @Override
    public void setValueAt(int index, Object value) {
        setValue(index);
        values[index] = value;
    }

    @Override
    public Object getValueAt(int index, Heading headline) {
        setValue(index);
        if (values != null) {
            // Null slots are recomputed from the heading on each call, so only non-null results
            // are cached for good.
            if (values[index] == null) {
                values[index] = headline.getValue(result, this);
                // Formula results are also stored under the heading label, so later lookups by
                // that label find the computed value.
                if (headline.containsFormula()) {// save equations
                    set(headline.getLabel(), values[index]);
                }
            }
            return values[index];
        } else {
            return null;
        }
    }

    @Override
    public String getField(String id) {
        // The heading route needs both a value cache and a result; otherwise the stored property
        // string from getS is returned.
        if (values != null && result != null) {
            ResultModel model = result.getModel(false);
            if (model != null) {
                Heading headline = model.getHeading(id);
                if (headline != null) {
                    return toString(getValueAt(headline.getIndex(), headline));
                }
            }
        }
        return getS(id);
    }

    public String getIdParent() {
        return idParent;
    }

    public boolean isChild(String idParent) {
        return this.idParent != null && this.idParent.equals(idParent);
    }

    @Override
    public boolean isChildOf(String objId) {
        // Walks up the resolved ancestors recursively; at the top it compares the stored idParent,
        // so a parent that cannot be resolved still matches by id.
        Data parent = getParent();
        if (parent != null) {
            if (parent.getId().equals(objId)) {
                return true;
            } else {
                return parent.isChildOf(objId);
            }
        } else {
            return isChild(objId);
        }
    }

    public Data getParent() {
        // Cached after the first successful lookup; while the id is empty or the result or parent
        // result is missing it stays null and is retried on the next call.
        if (parent == null) {
            if (idParent != null && !idParent.isEmpty() && result != null) {
                Result parentResult = result.getParent();
                if (parentResult != null) {
                    parent = parentResult.getDataById(idParent);
                }
            }
        }
        return parent;
    }

    public void setParent(Data parent) {
        this.parent = parent;
        this.idParent = parent != null ? parent.getId() : "";
    }

    public void setOverlay(Roi roi) {
        overlay = new ListOfRoi(roi);
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = new ListOfRoi(overlay);
    }

    public void setOverlay(ListOfRoi roiList) {
        this.overlay = roiList.duplicate();
    }

    public void setOverlaySelected(Overlay overlaySelected) {
        this.overlaySelected = new ListOfRoi(overlaySelected);
    }

    public void setOverlaySelected(ListOfRoi roiList) {
        this.overlaySelected = roiList.duplicate();
    }

    public void set(Roi roi) {
        overlay = overlay != null ? overlay : new ListOfRoi();
        if (roi != null) {
            overlay.add(roi);
        }
    }

    public Overlay getOverlay() {
        // An empty Overlay is returned when none is set, so callers can use size() without a null
        // check.
        return overlay != null ? overlay.getOverlay() : new Overlay();
    }

    public void addOverlay(Overlay overlay2Add) {
        // overlay2Add must not be null, because size() is called on it; empty overlays are ignored
        // so no empty list is created.
        if (overlay2Add.size() > 0) {
            if (overlay != null) {
                overlay.add(overlay2Add);
            } else {
                overlay = new ListOfRoi(overlay2Add);
            }
        }
    }

    public Overlay getOverlaySelected() {
        return overlaySelected != null ? overlaySelected.getOverlay() : new Overlay();
    }

    public void addOverlaySelected(Overlay overlay2Add) {
        if (overlay2Add.size() > 0) {
            if (overlaySelected != null) {
                overlaySelected.add(overlay2Add);
            } else {
                overlaySelected = new ListOfRoi(overlay2Add);
            }
        }
    }

    public Overlay getItemOverlay() {
        return getOverlay();
    }

    /**
     * Effective state: an item counts as active only if neither it nor any ancestor (through
     * activeParent) was deactivated.
     */
    public boolean isItemActive() {
        return active && activeParent;
    }

    public void setItemVisible(boolean show) {
        this.visible = show;
    }

    public boolean isItemVisible() {
        return visible;
    }

    /**
     * Pushes the effective state to each child, and each child pushes its own state on to its
     * children, so a deactivation spreads through the whole subtree. Returns true only if this
     * item has at least one child.
     */
    public boolean setItemActive(boolean active) {
        setActive(active);
        return setChildActive(isItemActive());
    }

    public boolean setChildActive(boolean isActive) {
        if (childs != null && childs.size() > 0) {
            for (Data data : childs) {
                if (data != null) {
                    data.setParentActive(isActive);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Re-applies the item's own flag through setItemActive, which carries the recursion down to
     * this item's children.
     */
    public boolean setParentActive(boolean isActive) {
        this.activeParent = isActive;
        return setItemActive(active);
    }

    public boolean isParentActive() {
        return activeParent;
    }

    /**
     * Appends the normal rois to the given overlay and, when selected is true, also the selected
     * rois; it returns the same overlay object it was given.
     */
    public Overlay setToOverlay(Overlay overlay, boolean selected) {
        ListOfRoi.copyOverlay(overlay, getOverlay());
        if (selected) {
            ListOfRoi.copyOverlay(overlay, getOverlaySelected());
        }
        return overlay;
    }

    /**
     * Verify whether given point is on the overlay rois
     *
     * @param x          X coordinate
     * @param y          Y coordinate
     * @param resolution Resolution index
     * @return Is contained
     */
    public boolean contains(double x, double y, int resolution) {
        // The resolution index is shifted by one before it is passed to ListOfRoi, as are z and t
        // in isItemSelected.
        return (overlay != null && overlay.contains(x, y, resolution + 1)) || (overlaySelected != null && overlaySelected.contains(x, y, resolution + 1));
    }

    public boolean isOverlapped(DoublePolygon p, int resolution) {
        return (overlay != null && overlay.overlaps(p, resolution + 1)) || (overlaySelected != null && overlaySelected.overlaps(p, resolution + 1));
    }

    @Override
    public Overlay setItemToOverlay(Overlay overlay) {
        return setToOverlay(overlay, false);
    }

    @Override
    public Overlay setSelectedItemToOverlay(Overlay overlay) {
        // Draws a selected item the same way as an unselected one, because setToOverlay is called
        // with selected false.
        return setItemToOverlay(overlay);
    }

    @Override
    public boolean isItemSelected(int z, int t, int resolution, DoublePolygon p) {
        return (overlay != null && overlay.overlaps(p, z + 1, t + 1, resolution + 1))
                || (overlaySelected != null && overlaySelected.overlaps(p, z + 1, t + 1, resolution + 1));
    }

    @Override
    public boolean isItemSelected(int z, int t, int resolution, double x, double y) {
        return (overlay != null && overlay.contains(x, y, z + 1, t + 1, resolution + 1))
                || (overlaySelected != null && overlaySelected.contains(x, y, z + 1, t + 1, resolution + 1));
    }

    @Override
    public Property getProperty() {
        return this;
    }

    /**
     * Null entries are skipped, and the list is created only when the first non-empty batch
     * arrives. Each added child gets this item as parent, which also sets its idParent.
     */
    public void addChilds(ArrayList<Data> childs) {
        if (childs.size() > 0) {
            if (this.childs == null) {
                this.childs = new ArrayList<>();
            }
            for (Data data : childs) {
                if (data != null) {
                    data.setParent(this);
                    this.childs.add(data);
                }
            }
        }
    }

    public void removeChild(Data data) {
        if (childs != null) {
            childs.remove(data);
        }
    }

    /**
     * The children list and roi lists are transient, so they are turned into arrays before
     * defaultWriteObject writes the fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (childs != null) {
            tempChilds = childs.toArray(new Data[0]);
        }
        overlayTemp = overlay != null ? overlay.toArrayS() : null;
        overlaySelectedTemp = overlaySelected != null ? overlaySelected.toArrayS() : null;
        out.defaultWriteObject();
    }

    /**
     * Rebuilds the transient lists and applies setStroke to the restored rois. The parent
     * reference and result are not restored; getParent can resolve the parent from idParent only
     * after a result is set.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (tempChilds != null) {
            childs = new ArrayList<>(Arrays.asList(tempChilds));
        }
        tempChilds = null;
        if (overlayTemp != null) {
            overlay = new ListOfRoi(overlayTemp);
            overlay.setStroke();
            overlayTemp = null;
        }
        if (overlaySelectedTemp != null) {
            overlaySelected = new ListOfRoi(overlaySelectedTemp);
            overlaySelected.setStroke();
            overlaySelectedTemp = null;
        }
    }
}
