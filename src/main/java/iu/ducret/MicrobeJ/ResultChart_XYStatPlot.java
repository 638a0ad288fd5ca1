/*
 * Plots one summary value per distinct x for each series, with optional vertical intervals.
 * getDataset groups each series by unique x and, by getStatMode, computes a mean with standard
 * deviation, a count, a percentage of the all-series total at that x, or another Geometry
 * statistic, storing each as an XYObjectIntervalDataItem. getChart fills the dataset and picks an
 * error-bar, line or scatter chart, keeping the built chart across calls unless multiChart is set.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.HashMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYErrorRenderer;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

public class ResultChart_XYStatPlot extends ResultChart_XYScatterPlot implements Serializable {
	/**
	 * Transient, so it is not serialized; after deserialization it is null and getDataset builds a
	 * new collection.
	 */
	public transient XYIntervalSeriesCollection dataset;
	
	public static String ICON="XYStat_icon";	
	public static String[] FIELDS = {
		"XYStat", "X axis", "Y axis", "", "Series", "Grid", "Criteria", "Legend", "Colors",
		"", "Stat",
	};
	public static String[] CHECKBOXES = {"Shape", "Line", "Continuous", "", "", ""};
	public static boolean[] CHECKBOXES_DEFAULT = {true, true, false, false, false, false};

	public ResultChart_XYStatPlot(Property parameters){
		super(null, parameters);
	}
	
	public ResultChart_XYStatPlot(Result result, Property parameters){
		super(result, parameters);
	}

	public ResultChart duplicate(){
		return new ResultChart_XYStatPlot(result, parameters);
	}
	
	public JFreeChart getChart(ResultData data, Object threshold){
		// With multiChart every call gets a fresh collection; otherwise the same collection is
		// emptied and refilled, so an already built chart shows the new data.
		dataset = getDataset(multiChart?null:dataset, data, threshold);
		if(chart==null || multiChart){
			// Only these choices get the XYErrorRenderer; any other stat becomes a line chart when
			// Line is checked, else a scatter chart, with no drawn intervals.
			if("mean\u00B1stdv".equals(getStatName()) || getStatMode()==0 || "*all*".equals(getStatName())) {
				XYErrorRenderer r = new XYErrorRenderer();
				NumberAxis xAxis = new NumberAxis(getLabelXAxis());
				NumberAxis yAxis = new NumberAxis(getLabelYAxis());
				chart = new JFreeChart(title, new XYPlot(dataset, xAxis, yAxis, r));
				ChartUtilities.applyCurrentTheme(chart);
				chart.getXYPlot().setDomainPannable(true);
			}else{
				if(isActive("Line")){
					chart = ChartFactory.createXYLineChart(title, getLabelXAxis(), getLabelYAxis(), dataset, orientation,
						true, true, false);
				}else{
					chart = ChartFactory.createScatterPlot(title, getLabelXAxis(), getLabelYAxis(), dataset, orientation,
						true, true, false);
				}
			}
		}
		return chart;
	}
	
 	public String getLabelXAxis(){
		return getLabelAxis(0);
	}
	public String getLabelYAxis(){
		return getLabelAxis(1);
	}
		
	public XYIntervalSeriesCollection getDataset(XYIntervalSeriesCollection dataset, ResultData data, Object threshold){
		if(dataset!=null){
			dataset.removeAllSeries();
		}else{
			dataset = new XYIntervalSeriesCollection();
		}
		setCount(0);
		if(data==null) return dataset;
		int statMode = getStatMode();
		Object[] series = data.series();
		int i = 0;
		HashMap map = null;
		// totals per x value over all series, used for percentages
		if(statMode==10) {
			map = new HashMap();
			if(xAxis.isEmpty()) {
				Object[] p = data.getP("all", threshold);
				// With no x column every entry is counted under the key "null".
				map.put("null", new Integer(p.length));
			}else {
				Object[] xData = data.getO(0, "all", threshold);
				for(Object x : ResultData.getUniqueObject(xData)) {
					int count = ResultData.getObjectCount(x, xData);
					map.put(x.toString(), count);
				}
			}
		}
		for(Object keyS : series) {
			XYIntervalSeries s = new XYIntervalSeries(data.getSeriesHeading(keyS));
			Object[] xData = data.getO(0, keyS, threshold);
			Object[] yData = data.getO(1, keyS, threshold);
			Object[] pData = data.getP(keyS, threshold);
			for(Object keyX : ResultData.getUniqueObject(xData)) {
				Object[][] v = ResultData.getSubDataObject(keyX, xData, yData, pData);
				double x = Property.toDouble(keyX);
				double y, yStart, yEnd;
				int n = 0;
				switch(statMode){
					// Modes 0, 11 and 12 give mean plus or minus one standard deviation; values 2,
					// 4, 6 give y = 4 with the interval 4-s to 4+s.
					case 0:
					case 11:
					case 12:
						double[] val = Property.toDouble(v[0]);
						y = Geometry.mean(val);
						double std = Geometry.stdev(val);
						yStart = y-std;
						yEnd = y+std;
						n = val.length;
						break;
					case 9:
						y = yStart = yEnd = v[0].length;
						n = v[0].length;
						break;
					// Example: 3 values here out of 12 at this x over all series gives 25. Without
					// a total for the key, t divides itself and the result is 100.
					case 10:
						double t = v[0].length;
						Integer count = map!=null ? (Integer) map.get(keyX.toString()) : null;
						y = yStart = yEnd = t/(double) (count!=null ? count.doubleValue() : t) * 100.0;
						n = v[0].length;
						break;
					default: 
						val = Property.toDouble(v[0]);
						y = Geometry.getStat(statMode, val);
						yStart = yEnd = y;
						n = val.length;
				}
				// The count adds values summarized, not plotted points.
				i+=n;
				// The x interval collapses to x itself; only y carries a spread.
				s.add(new XYObjectIntervalDataItem(x, x, x, y, yStart, yEnd, v[1]), true);
			}
			dataset.addSeries(s);
		}
		setCount(i);
		return dataset;
	}
}
