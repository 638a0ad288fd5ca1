package iu.ducret.MicrobeJ;

import javax.swing.Icon;

/**
 * An entry of a combo box shown with an icon beside its label (see JComboBoxIconRenderer).
 */
public interface JComboBoxIconItem {

    /**
     * The renderer shows this as the cell icon and getLabel as its text.
     */
    public Icon getIcon();

    public String getLabel();
}
