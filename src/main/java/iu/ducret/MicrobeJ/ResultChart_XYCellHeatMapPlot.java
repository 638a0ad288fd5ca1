/*
 * Heat-map variant of ResultChart_XYCellPolarPlot. It adds a Normalize checkbox, turns only
 * Contour on by default, and passes 2 as the mode argument to the parent constructor.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class ResultChart_XYCellHeatMapPlot extends ResultChart_XYCellPolarPlot implements Serializable {

	public static String[] FIELDS = { "XYCellMap", "Polar Coord", "", "", 
		"", "Grid", "Criteria", "", "", "Lut" };
	public static String[] CHECKBOXES = { "Contour", "Shape", "Line", "Normalize", "", "" };
	public static boolean[] CHECKBOXES_DEFAULT = { true, false, false, false, false, false };
	public static String ICON = "XYMapCell_icon";
	public static final int CATEGORY = 1; 
	
    public ResultChart_XYCellHeatMapPlot(Property property) {
   		this(null, property);
    }
    
    public ResultChart_XYCellHeatMapPlot(Result result, Property property) {
    	super(result, property, 2);
    }

    /**
     * The copy keeps the same result and parameters.
     */
    public ResultChart duplicate() {
		return new ResultChart_XYCellHeatMapPlot(getResult(), getParameters());
	}
}
