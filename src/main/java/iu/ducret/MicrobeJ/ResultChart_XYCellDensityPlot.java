/*
 * Density variant of ResultChart_XYCellPolarPlot. It only declares its menu fields,
 * Contour/Shape/Line checkboxes with Contour and Shape on by default, and its icon, and passes 1
 * as the mode argument to the parent constructor.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class ResultChart_XYCellDensityPlot extends ResultChart_XYCellPolarPlot implements Serializable {

	public static String[] FIELDS = { "XYDensityCell", "Polar Coord", "", "", 
		"", "Grid", "Criteria", "", "", "Lut" };
	public static String[] CHECKBOXES = { "Contour", "Shape", "Line",  "", "", "" }; 
	public static boolean[] CHECKBOXES_DEFAULT = { true, true, false, false, false, false };
	public static String ICON = "XYPolarDensityCell_icon";
	public static final int CATEGORY = 1;
	
    public ResultChart_XYCellDensityPlot(Property property) {
   		this(null, property);
    }
    
    public ResultChart_XYCellDensityPlot(Result result, Property property) {
    	super(result, property, 1);
    }

    /**
     * The copy keeps the same result and parameters.
     */
    public ResultChart duplicate() {
		return new ResultChart_XYCellDensityPlot(getResult(), getParameters());
	}
}
