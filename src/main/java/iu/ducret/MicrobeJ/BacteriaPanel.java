package iu.ducret.MicrobeJ;

/**
 * The Bacteria tab: the detection settings of the bacteria, which are those of a maxima panel whose
 * particle type defaults to bacteria. It is the parent panel of the maxima panels, so it is always
 * named "Bacteria", and it is told the names of the maxima detected with it.
 */
public class BacteriaPanel extends MaximaPanel {

    public static final String NAME = "Bacteria";
    public static final int TYPE_BACTERIA = 2;

    public BacteriaPanel(ParentPanel parent, boolean addAssociation) {
        super(parent, addAssociation);
        setName(NAME);
    }

    /**
     * Settings without a particle type are read as bacteria settings.
     */
    @Override
    public void setParameters(Property parameters) {
        // Settings without MODE_DETECTION get the bacteria type (2) before they reach the maxima
        // panel.
        Property p = parameters != null ? parameters.duplicate() : new Property();
        if (!p.contains("MODE_DETECTION")) {
            p.set("MODE_DETECTION", TYPE_BACTERIA);
        }
        super.setParameters(p);
        // The name is set again after the settings so that it stays NAME whatever they hold.
        setName(NAME);
    }

    @Override
    public void udpateName() {
        setName(NAME);
    }

    /**
     * The names of the maxima panels, shown as the maxima measured in the bacteria.
     */
    public void updateMaximaLabels(String[] labels) {
        // An empty list removes the tooltip.
        setToolTipText(labels.length > 0 ? "Maxima: " + String.join(", ", labels) : null);
    }
}
