package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.util.ArrayList;

/**
 * A list edited in an edit panel through an EditListTableModel: its items, the images they lie
 * on, their overlay and the settings panel they were made with.
 */
public interface EditList {

    public ArrayList<? extends EditListItem> getListItem();

    public ImPlus[] getImages();

    public EditListTableModel getModel();

    public FormatTable getFormat();

    /**
     * Tells the list that the active state of its items changed, so lists built from it follow.
     */
    public void updateChildList();

    public void addObject(Object object);

    /**
     * The objects shown in the selected rows of the table.
     */
    public void removeObject(ArrayList<Object> selection);

    /**
     * Builds the list again from its source with the current settings.
     */
    public void reset();

    public Overlay getImOverlay(ImPlus image, boolean editMode);

    /**
     * EditListPanel passes null for parent.
     */
    public ParameterPanel getParametersPanel(ParentPanel parent);

    public void updateParametersPanel();
}
