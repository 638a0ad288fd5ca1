/*
 * Plots whole profiles: each row's Z cell holds a float array, with X and Y taken from the .x and
 * .y columns of the same profile. getResultData derives those column names, and getDataset unpacks
 * the arrays point by point, keeping the inherited z coloring.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

import org.jfree.data.xy.XYSeries;

public class ResultChart_XYZProfilePlot extends ResultChart_XYZPlot implements Serializable {
	public static int CATEGORY = 5;
	public static String[] FIELDS = {
		"XYZProfile", "", "", "Z axis", "", "Grid", "Criteria", "Legend", "Colors"
	};
	public static String[] CHECKBOXES = {"Scale", "Shape", "Line", "", "", "", ""};	
	public static boolean[] CHECKBOXES_DEFAULT = {true, false, true, false, false, false, false};
	
	public ResultChart_XYZProfilePlot(Property parameters){
		this(null, parameters);
	}
	
	public ResultChart_XYZProfilePlot(Result result, Property parameters){
		super(result, parameters);
	}
	public ResultChart duplicate(){
		return new ResultChart_XYZProfilePlot(getResult(), getParameters());

	}	
	/**
	 * X and Y are the coordinates of the profile chosen as Z (Medial.x and Medial.y for Medial.ch1).
	 */
	public ResultData getResultData(){
		// Only the last dotted part is dropped: "A.B.c" gives "A.B.x" and "A.B.y"; a name without
		// a dot is used whole.
		String profile = zAxis.contains(".") ? zAxis.substring(0, zAxis.lastIndexOf('.')) : zAxis;
		return resultModel != null ? resultModel.getResultData(profile + ".x", profile + ".y", zAxis, series, groups, filter) : null;
	}
	public XYScaleSeriesCollection getDataset(XYScaleSeriesCollection dataset, ResultData data, Object threshold){
		if(dataset!=null){
			dataset.removeAllSeries();
		}else{
			dataset = getDataset();
		}
		setCount(0);
		if(data==null) return dataset;
		Object[] series = data.series();
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		int i=0;
		for(Object keyS : series) {
			XYSeries s = new XYSeries(data.getSeriesHeading(keyS), false);
			Object[] xData = data.getO(0, keyS, threshold);
			Object[] yData = data.getO(1, keyS, threshold);
			Object[] zData = data.getO(2, keyS, threshold);
			Object[] pData = data.getP(keyS, threshold);
			for(int j=0; j<xData.length; j++) {
				// Rows whose X cell is not a float array are skipped; the Y and Z cells are cast
				// to float arrays and indexed up to the X length.
				if(xData[j] instanceof float[]){
					float[] x = (float[]) xData[j];
					float[] y = (float[]) yData[j];
					float[] z = (float[]) zData[j];
					for(int k=0; k<x.length; k++) {
						// Points with any NaN coordinate are dropped; every kept point of one
						// profile shares its row's pData entry.
						if(!Float.isNaN(x[k]) && !Float.isNaN(y[k]) && !Float.isNaN(z[k])){
							min = Math.min(min, z[k]);
							max = Math.max(max, z[k]);
							s.add(new XYZObjectItem(x[k], y[k], z[k], pData[j]));
						}
					}
					// Counts profiles, not points, even when every point of a profile was dropped.
					i++;
				}
			}
			dataset.addSeries(s);
		}
		rScale.min = Double.isNaN(rScale.min) ? min : Math.min(rScale.min, min);
		rScale.max = Double.isNaN(rScale.max) ? max : Math.max(rScale.max, max);
		dataset.setBounds(rScale.min, rScale.max);
		setCount(i);
		return dataset;
	}
}
