/*
 * Plots x/y points colored by a third z column through the dataset's scale. getDataset gathers the
 * points of each series, tracks the z extent and widens the shared rScale bounds, which it hands
 * to the dataset with setBounds. getChart then swaps in the inner XYZLineAndShapeRenderer, which
 * asks the scale dataset for a paint per item.
 */
package iu.ducret.MicrobeJ;

import java.awt.Paint;
import java.io.Serializable;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class ResultChart_XYZPlot extends ResultChart_XYScalePlot implements Serializable {
	public static String ICON="XYZ_icon";	
	public static String[] FIELDS = {
		"XYZ", "X axis", "Y axis", "Z axis", "Series", "Grid", "Criteria", "", "", "Lut"
	};
	public static String[] CHECKBOXES = {"Shape", "Line"};
	public static boolean[] CHECKBOXES_DEFAULT = {false, true};

	public ResultChart_XYZPlot(Property parameters){
		super(null, parameters);
	}
	
	public ResultChart_XYZPlot(Result result, Property parameters){
		super(result, parameters);
	}
	
	public ResultChart duplicate(){
		return new ResultChart_XYZPlot(getResult(), getParameters());
	}
	
	public JFreeChart getChart(ResultData data, Object threshold){
		chart = super.getChart(data, threshold);
		if (chart != null) {
			// Runs after super.getChart, so this renderer replaces the one the superclass
			// installed; the Line and Shape checkboxes decide what it draws.
			chart.getXYPlot().setRenderer(new XYZLineAndShapeRenderer(isActive("Line"), isActive("Shape"), xyScaleDataset));
		}
		return chart;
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
			// autoSort off keeps insertion order, which the renderer relies on when it reads the
			// previous item.
			XYSeries s = new XYSeries(data.getSeriesHeading(keyS), false);
			Object[] xData = data.getO(0, keyS, threshold);
			Object[] yData = data.getO(1, keyS, threshold);
			Object[] zData = data.getO(2, keyS, threshold);
			Object[] pData = data.getP(keyS, threshold);
			for(int j=0; j<xData.length; j++) {
				// Rows missing x or y are skipped and not counted; a NaN z still adds the point
				// but leaves the z extent unchanged.
				if(xData[j]!=null && yData[j]!=null){
					i++;
					double x = Property.toDouble(xData[j]);
					double y = Property.toDouble(yData[j]);
					double z = Property.toDouble(zData[j]);
					if(!Double.isNaN(z)){
						min = Math.min(min, z);
						max = Math.max(max, z);
					}
					s.add(new XYZObjectItem(x, y, z, pData[j]));
				}
			}
			dataset.addSeries(s);
		}
		// NaN marks an unset bound; once set, bounds only widen. Example: z from 2 to 9 sets 2..9,
		// then later data from 3 to 5 leaves it at 2..9.
		rScale.min = Double.isNaN(rScale.min) ? min : Math.min(rScale.min, min);
		rScale.max = Double.isNaN(rScale.max) ? max : Math.max(rScale.max, max);
		dataset.setBounds(rScale.min, rScale.max);
		setCount(i);
		return dataset;
	}
	
	public class XYZLineAndShapeRenderer extends XYLineAndShapeRenderer{
		XYScaleSeriesCollection dataset;
		final boolean lines;
	
		public XYZLineAndShapeRenderer(boolean linesVisible, boolean shapesVisible, XYScaleSeriesCollection dataset) {
			super(linesVisible, shapesVisible);
			this.dataset = dataset;
			lines = linesVisible;
		}
	
		// colors each item by its z value, averaged with the previous item when lines are drawn
		public Paint getItemPaint(int series, int item) {
			Paint p = null;
			if(dataset!=null){
				XYSeries s = dataset.getSeries(series);
				if(s!=null){
					// Averaging needs lines on and item > 1; neighbouring z values 2 and 4 give
					// the paint for 3.
					XYDataItem prev = lines && item>1 ? s.getDataItem(item-1) : null;
					XYDataItem current = s.getDataItem(item);
					if(current instanceof XYZObjectItem){
						XYZObjectItem currentZ = (XYZObjectItem) current;
						if(prev instanceof XYZObjectItem){
							XYZObjectItem prevZ = (XYZObjectItem) prev;
							p = dataset.getPaint((prevZ.getZValue() + currentZ.getZValue())/2.0);
						}else{
							p = dataset.getPaint(currentZ.getZValue());
						}
					}
				}
			}
			// Falls back to the normal series paint when there is no dataset or series, the item
			// has no z, or the scale returns no paint.
			return p!=null ? p : super.getItemPaint(series, item);
		}
	}
}
