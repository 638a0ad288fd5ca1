/*
 * Draws each series as one outline computed from all of its contour shapes, optionally with a
 * transparent band built from two further contour statistics. getDataset turns column 0 of each
 * series into ContourShape objects, reduces them with ContourShape.getContourStat and stores the
 * outline plus any band in an XYPolygonSeries. getChart lets the scatter-plot superclass build the
 * chart, then sets both axes to symmetric ranges about zero.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.io.Serializable;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeriesCollection;

public class ResultChart_XYShapePlot extends ResultChart_XYScatterPlot implements Serializable {
	public static final int CATEGORY = 2;
	public static String ICON="XYShape_icon";
	public static String[] FIELDS = {
		"XYShape", "Shape", "", "", "Series", "Grid", "Criteria", "Legend", "Colors"
	};
	public static String[] CHECKBOXES = {"Shape", "Line", "IQR", "", "", ""};
	/**
	 * Matched to CHECKBOXES by position, so Line and IQR start on and Shape starts off.
	 */
	public static boolean[] CHECKBOXES_DEFAULT = {false, true, true, false, false, false};
	
	public ResultChart_XYShapePlot(Property parameters){
		this(null, parameters);
	}
	
	public ResultChart_XYShapePlot(Result result, Property parameters){
		super(result, parameters);
		addMarker(new PlotMarker(2, 0, 0.0, Color.LIGHT_GRAY));
	}
	
	public ResultChart duplicate(){
		return new ResultChart_XYShapePlot(result, parameters);
	}
	
	public JFreeChart getChart(ResultData data, Object threshold){
		JFreeChart chart = super.getChart(data, threshold);
		if (chart != null) {
			XYPlot plot = chart.getXYPlot();
			// symmetric ranges around the origin, 1.5 times the upper bounds
			XYSeriesCollection collection = (XYSeriesCollection) plot.getDataset();
			// Example: a domain upper bound of 4.2 gives ceil(6.3) = 7, so the x axis spans -7 to
			// 7; y is scaled the same way from its own bound.
			double scaleX = Math.ceil(collection.getDomainUpperBound(true) * 1.5);
			double scaleY = Math.ceil(collection.getRangeUpperBound(true) * 1.5);
			setRangeDataset(plot, new Range(-scaleX, scaleX), new Range(-scaleY, scaleY));
		}
		return chart;
	}

 	public String getLabelXAxis(){
		return "x";
	}
	public String getLabelYAxis(){
		return "y";
	}
	
	public XYSeriesCollection getDataset(XYSeriesCollection dataset, ResultData data, Object threshold){
		if(dataset!=null){
			dataset.removeAllSeries();
		}else{
			dataset = new XYSeriesCollection();
		}
		setCount(0);
		if(data==null) return dataset;
		Object[] series = data.series();
		int count = 0;
		for(Object keyS : series) {
			XYPolygonSeries s = new XYPolygonSeries(data.getSeriesHeading(keyS), false);
			Object[] xData = data.getO(0, keyS, threshold);
			ContourShape[] shape = ContourShape.toContourShape(xData);
			// Totals shapes, not points, over all series; the sum is reported through setCount at
			// the end.
			count+=shape.length;
			// a series without shapes (no Shape column picked yet) stays empty
			if(shape.length==0){
				dataset.addSeries(s);
				continue;
			}
			DoublePolygon polygon = ContourShape.getContourStat(1, shape).getCellPolygon();
			// the first point is added again to close the outline
			for(int i=0; i<=polygon.npoints; i++){
				if(i==polygon.npoints){
					int j=0;
					s.add(new XYObjectItem(polygon.xpoints[j], polygon.ypoints[j], null));
				}else{
					s.add(new XYObjectItem(polygon.xpoints[i], polygon.ypoints[i], null));
				}
			}
			if(isActive("IQR")){
				DoublePolygon upperHalf = ContourShape.getContourStat(6, shape).getCellPolygon();
				DoublePolygon lowerHalf = ContourShape.getContourStat(4, shape).getCellPolygon();
				upperHalf.close();
				lowerHalf.close();
				// Reversing the second outline before appending makes the point list run along the
				// first outline and then back along the second; the band gets MJ.TRANSPARENT fill
				// and no outline color.
				lowerHalf.reverse();
				upperHalf.addPoint(lowerHalf);
				upperHalf.setColor(null);
				upperHalf.setFillColor(MJ.TRANSPARENT);
				s.addPolygon(upperHalf);
			}
			dataset.addSeries(s);
		}
		setCount(count);
		return dataset;
	}
}
