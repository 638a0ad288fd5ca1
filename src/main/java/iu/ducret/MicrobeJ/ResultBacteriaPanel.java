/*
 * A result graph panel with the axis panel hidden. It adds X_AXIS and Y_AXIS parameters for
 * cell-based chart ids, each built from the parent location and an AssociationLocationValue label.
 * Chart ids not listed keep whatever the superclass set.
 */
package iu.ducret.MicrobeJ;

public class ResultBacteriaPanel extends ResultGraphPanel {

    public ResultBacteriaPanel(Result result, boolean setting) {

        super(result, setting, 1);
        setPanelAxisVisible(false);
    }

    @Override
    public Property getParameters() {
        
        // Starts from a fresh Property, so only the superclass values and the entries added below
        // are present.
        return getParameters(new Property());
    }

    @Override
    public Property getParameters(Property p) {
        
        p = super.getParameters(p);
        String id = getChartId();

        if ("XYCellPlot".equals(id)) {

            String structure = "PARENT.location" + "." + AssociationLocationValue.LABELS[2];
            // For XYCellPlot the x axis reads the .y component and the y axis the .x component.
            p.set("X_AXIS", structure + ".y");
            p.set("Y_AXIS", structure + ".x");
            
        } else if ("CellHistogram".equals(id)) {

            String structure = "PARENT.location" + "." + AssociationLocationValue.LABELS[2];
            p.set("Y_AXIS", structure + ".x");
            
        } else if ("XYCellSizePlot".equals(id)) {
            
            String structure = "PARENT.location" + "." + AssociationLocationValue.LABELS[1];
            p.set("X_AXIS", "PARENT.location" + ".length");
            p.set("Y_AXIS", structure + ".x");
            
        } else if ("XYCellPolarPlot".equals(id) || "XYCellDensityPlot".equals(id) || "XYCellHeatMapPlot".equals(id)) {
            
            String structure = "PARENT.location" + "." + AssociationLocationValue.LABELS[3];
            // These three charts take the whole structure as X_AXIS without a component suffix,
            // and Y_AXIS is left unchanged.
            p.set("X_AXIS", structure);
            
        }
        return p;
    }
}
