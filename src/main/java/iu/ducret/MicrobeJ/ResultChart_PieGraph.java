/*
 * Builds multiple pie charts from column 0 of a ResultData, one pie per series, where each
 * distinct value becomes a slice sized by its number of occurrences. getChart keeps reusing the
 * same dataset and chart unless multiChart is set, in which case both are rebuilt on each call.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.io.Serializable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.util.TableOrder;

public class ResultChart_PieGraph extends ResultChart implements Serializable {

	public transient DefaultCategoryDataset dataset;
	public transient JFreeChart chart;
	
	public static String[] FIELDS = { "Pie", "Data", "", "", "Series", "Grid", "Criteria", "Legend", "Colors" };
	public static String[] CHECKBOXES = { "Outline", "Filled" };
	public static boolean[] CHECKBOXES_DEFAULT = { true, true };
	public static String ICON = "Pie_icon";
	
	public ResultChart_PieGraph(Property property) {
		super(null, property);
	}
	
	public ResultChart_PieGraph(Result result, Property property) {
		super(result, property);
	}
	
	public ResultChart duplicate() {
		return new ResultChart_PieGraph(result, parameters);
	}

	public JFreeChart getChart(ResultData data, Object property) {
		dataset = getDataset(multiChart ? null : dataset, data, property);
		if ((chart == null) || multiChart)
			chart = ChartFactory.createMultiplePieChart(title, dataset, TableOrder.BY_COLUMN, true, true, false);
		return chart;
	}
	
	public void updateGraphColor(Chart c) {
		MultiplePiePlot p = (MultiplePiePlot)c.chart.getPlot();
	    PiePlot pp = (PiePlot) p.getPieChart().getPlot();
	    pp.setBackgroundPaint(getColor("BACKGROUND_COLOR", Color.WHITE));
	    pp.setForegroundAlpha(0.6f);
	}
	
	public void updateSeriesColor(JFreeChart chart) {
		if (chart != null) {
			MultiplePiePlot p = (MultiplePiePlot)chart.getPlot();
		    PiePlot pp = (PiePlot) p.getPieChart().getPlot();      
			// Without a legend, slice labels are turned off by removing the label generator.
			if (!isLegendActive()) {
				pp.setLabelGenerator(null);
			}
			for (ColoredLabel series: getSeries()) {
			}
		}
	}

	public ResultData getResultData() {
		return resultModel != null ? resultModel.getResultData(xAxis, yAxis, "", series, groups, filter) : null;
	}
	
	/**
	 * Example: a series headed A with values x, x, y gives slices x=2 and y=1 in pie A. A series
	 * with a single distinct value uses the empty string as its row key. All slice counts are
	 * summed into setCount.
	 */
	public DefaultCategoryDataset getDataset(DefaultCategoryDataset ds, ResultData data, Object property) {
		if (ds != null) {
			ds.clear();
		} else {
			ds = new DefaultCategoryDataset();
		}
		setCount(0);
		if (data != null) {
			int countTotal = 0;
			for (Object key: data.series()) {
				Object[] orig = data.getO(0, key, property); // values
				Object[] keys = ResultData.getUniqueObject(orig);
				for (Object k: keys) {
					countTotal += ResultData.getSubData(k, orig).length;
					ds.setValue(
						ResultData.getSubData(k, orig).length,
						keys.length > 1 ? k.toString() : "",
						data.getSeriesHeading(key));
				}
			}
			setCount(countTotal);
		}
		return ds;
	}
}
