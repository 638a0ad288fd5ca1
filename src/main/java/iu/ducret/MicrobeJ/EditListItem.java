package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Overlay;

import java.util.Set;

/**
 * An item of an editable list. It covers activation, visibility, overlays, and selection by point
 * or polygon at a given z, t and resolution.
 */
public interface EditListItem {

    public boolean fit(Criteria criterion);

    public boolean isItemActive();

    /**
     * Set item visible / invisible
     *
     * @param show Show / Hide item
     */
    public void setItemVisible(boolean show);

    public boolean isItemVisible();

    public boolean isChildOf(String objId);

    /**
     * In Data, returns whether there were children to update.
     */
    public boolean setItemActive(boolean active);

    public Set<String> keys();

    public void setValueAt(int id, Object val);

    /**
     * The heading supplies the value when none is stored yet, as in Data.
     */
    public Object getValueAt(int id, Heading headline);

    public ImPlus[] getImages();

    public Overlay getItemOverlay();

    public Overlay setItemToOverlay(Overlay overlay);

    public Overlay setSelectedItemToOverlay(Overlay overlay);

    public boolean contains(ImPlus ip);

    public boolean contains(ImagePlus ip);

    public boolean isItemSelected(int z, int t, int resolution, DoublePolygon polygon);

    public boolean isItemSelected(int z, int t, int resolution, double x, double y);

    /**
     * Set position of item in given list
     *
     * @param index Position in list
     */
    public void setIndex(int index);

    /**
     * Return position of item in list
     *
     * @return Position in list
     */
    public int getIndex();

    public void set(String key, Object object);

    public Object get(String key);

    public Property getProperty();
}
