/*
 * Builds histogram charts from column 1 of a ResultData. getDataset bins every series over one
 * shared range and bin count, can add a Gaussian curve per series, and stores each series' source
 * objects in HistoProperty. chartMouseClicked uses those to map a clicked bar back to the items in
 * that bin, so nothing can be selected until a dataset has been built. updateSeriesColor styles
 * renderer 0 (bars), and renderer 1 (curves) when Gaussian is active, by series index.
 * getDataTable reads bar heights back out of each chart's dataset.
 */
package iu.ducret.MicrobeJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ResultChart_Histogram extends ResultChart implements Serializable {

	public final static String RELATIVE = "Normalize";
	
	public static String[] FIELDS = { "Histogram", "", "Data", "", "Series", "Grid", "Criteria", "Legend", "Colors" };
	public static String[] CHECKBOXES = { RELATIVE };
	public static boolean[] CHECKBOXES_DEFAULT = { false };
	public static String[] OPTIONS = { "bin#", "range" };
	public static String[] OPTIONS_DEFAULT = { "10", "auto" };
	public static String ICON = "Histo_icon";
	/**
	 * One entry per series of the last dataset built, in data.series() order, so its index matches
	 * the dataset series index reported by clicks; null until getDataset runs with data.
	 */
	private transient HistoProperty[] property;

	public ResultChart_Histogram(Property property) {
		super(null, property);
	}
	
	public ResultChart_Histogram(Result result, Property property) {
		super(result, property);
	}
	
	public ResultChart duplicate() {
		return new ResultChart_Histogram(result, parameters);
	}
	
	public JFreeChart getChart(ResultData data, Object property) {
		HistogramDataset dataset = getDataset(data, property);
		JFreeChart result = ChartFactory.createHistogram(title, getLabelAxis(1), 
			isRelative() ? "Proportion" : "Frequency", 
			getDataset(data, property), 
			orientation, 
			true, 
			true, 
			false
		);
		// add gaussian fit overlay
		if (isActive("Gaussian") && (dataset instanceof SideBySideHistogramDataset)){
			// The fit curves are added as a second dataset on range axis 0 with a line renderer;
			// FORWARD order draws dataset 0 first, so the curves sit on top of the bars.
			SideBySideHistogramDataset sbDs = (SideBySideHistogramDataset)dataset;
			XYPlot plot = result.getXYPlot();
			plot.setDataset(1, sbDs.fit);
			plot.mapDatasetToRangeAxis(1, 0);
			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
			plot.setRenderer(1, renderer);
			plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		}
		return result;
	}
	
	public void updateSeriesColor(JFreeChart chart) {
		if (chart != null) {
			XYPlot plot = (XYPlot) chart.getXYPlot();
			XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer(0);
			// Solid flat bars. Inactive series are painted fully transparent and hidden from the
			// legend rather than removed, so series indices stay aligned with the dataset.
			renderer.setGradientPaintTransformer(null);
			renderer.setBarPainter(new StandardXYBarPainter());
			renderer.setDrawBarOutline(true);
			for (ColoredLabel series: getSeries()) {
				renderer.setSeriesPaint(series.getIndex(), 
					series.isActive() ? series.getColor() : new Color(0, 0, 0, 0));
				renderer.setSeriesOutlinePaint(series.getIndex(), 
					series.isActive() && (series.getOutline() > 0) && (series.getThickness() > 0) ? 
							XYBarRenderer.DEFAULT_OUTLINE_PAINT : new Color(0, 0, 0, 0));
				renderer.setSeriesVisibleInLegend(series.getIndex(), 
					Boolean.valueOf(series.isActive()));
				if (series.getThickness() > 0) {
					renderer.setSeriesStroke(
						series.getIndex(), 
						series.getBasicStroke()
					);
				}
			}
			if (isActive("Gaussian")) { // gaussian renderer
				// Renderer 1 exists only if getChart added the fit overlay; curves take the series
				// colour, with no markers and no legend entry.
				XYLineAndShapeRenderer renderer2 = (XYLineAndShapeRenderer) plot.getRenderer(1);
				for (ColoredLabel series: getSeries()) {
					Color col = series.getColor();
					renderer2.setSeriesPaint(series.getIndex(), col);
					renderer2.setSeriesShapesFilled(series.getIndex(), false);
					renderer2.setSeriesLinesVisible(series.getIndex(), series.isActive());
					renderer2.setSeriesShapesVisible(series.getIndex(), false);
					renderer2.setSeriesVisibleInLegend(series.getIndex(), Boolean.valueOf(false));
					renderer2.setSeriesStroke(series.getIndex(), new BasicStroke(1.0f));
				}
			}
		}
	}

	public boolean isRelative() {
		return isActive(RELATIVE);
	}
	
	/**
	 * Builds one row per active series per chart from getY. The header comes from the first
	 * histogram dataset found, and the Chart and Series columns appear only when there is more
	 * than one chart or series. Returns null when no chart holds a SideBySideHistogramDataset.
	 */
	public JTable getDataTable() {
		Chart[] c = getCharts();
		ColoredLabel[] s = getSeries();
		int rows = c.length * s.length;
		String[] header = null;
		String[][] data = new String[rows][];
		int row = 0, col = 0;
		boolean hC = c.length > 1, hS = s.length > 1;
		int i, j = 0, k;
		int c0 = col + (hC ? 1 : 0) + (hS ? 1 : 0);
		for (i = 0; i < c.length; i++) {
			if (c[i] != null) {
				Plot p = c[i].getPlot();
				if (p != null) {
					if (p instanceof XYPlot) {
						XYDataset ds = ((XYPlot) p).getDataset();
						if (ds instanceof SideBySideHistogramDataset) {
							SideBySideHistogramDataset d = (SideBySideHistogramDataset) ds;
							int nbBin = d.getBin();
							Range range = d.getRange();
							// Example: range 0 to 10 with 5 bins gives binSize 2 and headers [0;2[
							// through [8;10[, half-open like the bins.
							double binSize = (range.max - range.min) / nbBin;
							if (header == null) {
								header = new String[c0 + nbBin];
								col = 0;
								if (hC) header[col++] = "Chart";
								if (hS) header[col++] = "Series";
								for (j = 0; j < nbBin; j++) {
									double min = range.min + j * binSize;
									header[j + c0] = "[" + MJ.d2s(min) + ";" + MJ.d2s(min + binSize) + "[";
								}
							}
							for (j = 0; j < s.length; j++) {
								if (s[j].isActive()) {
									data[row] = new String[nbBin + 2];
									col = 0;
									if (hC) data[row][col++] = c[i].getGroupTitle();
									if (hS) data[row][col++] = d.getSeriesKey(s[j].getIndex()).toString();
									for (k = 0; k < nbBin; k++) {
										data[row][k + c0] = Property.toString(d.getY(s[j].getIndex(),k));
									}
									row++;
								}
							}
						}
					}
				}
			}
		}
		if (header != null) {
			DefaultTableModel model = new DefaultTableModel();
			model.setDataVector(data, header);
			return new MicrobeJTable(model);
		}
		return null;
	}
	
	public ResultData getResultData() {
		return resultModel != null 
				? resultModel.getResultData(xAxis, yAxis, "", series, groups, filter) 
				: null;
	}

	/**
	 * Range bounds left NaN are replaced by the min and max over all of column 1, so every series
	 * shares the same bin edges. Null values are dropped before counting. A series with no numeric
	 * values is added as an empty array so it keeps its index. The non-null total goes to
	 * setCount.
	 */
	public HistogramDataset getDataset(ResultData data, Object serie) {
		SideBySideHistogramDataset dataset = new SideBySideHistogramDataset();
		dataset.fit = new XYSeriesCollection();
		setCount(0);
		if (data != null) {
			int countTotal = 0;
			property = new HistoProperty[data.seriesCount()];
			Range range = ResultData.getRange(parameters.getS("OPTION_2", "auto"));
			int nbBin = ResultData.getBin(parameters.getS("OPTION_1", "auto"), 10);
			int s = 0, i = 0;
			dataset.setType(isRelative() ? HistogramType.RELATIVE_FREQUENCY :HistogramType.FREQUENCY);
			double[] values = data.getD(1);
			range.min = Double.isNaN(range.min) ? Geometry.min(values): range.min;
			range.max = Double.isNaN(range.max) ? Geometry.max(values): range.max;
			dataset.setBin(nbBin);
			dataset.setRange(range.min, range.max);
			for (Object key: data.series()) {
				double[] v = data.getD(1, key, serie);
				Object[] p = data.getP(key, serie);
				property[s++] = new HistoProperty(p, v, nbBin, range.min, range.max);
				v = Geometry.removeNullValues(v);
				countTotal += v.length;
				String label = data.getSeriesHeading(key);
				dataset.addSeries(label, 
					Result.containsNumericValues(v) ? v : new double[] {}, 
					nbBin, 
					range.min, 
					range.max);
				if (isActive("Gaussian")) { // gaussian fit
					Stat stat = new Stat(v);
					XYSeries gaussData = new XYSeries(label, false);
					// The curve is sampled at nbBin*5+1 evenly spaced points between the series
					// min and max, e.g. 51 points for 10 bins; in frequency mode values are scaled
					// by the series count to match bar heights.
					int N = nbBin * 5;
					double step = (stat.max - stat.min) / N;
					for (i = 0; i <= N; i++) {
						double val = stat.min + i * step;
						gaussData.add(val, isRelative() ? 
								stat.getGaussian(val) : stat.getGaussian(val) * stat.count);
					}
					dataset.fit.addSeries(gaussData);
				}
			}
			setCount(countTotal);
		}
		return dataset;
	}
	
	/**
	 * Copies of one series' source objects and values with the shared bin layout, used to turn a
	 * clicked bar back into objects.
	 */
	private class HistoProperty {
		public Object[] property;
		public double[] value;
		public int nbBin;
		public double min, max, binSize;
		
		public HistoProperty(Object[] p, double[] v, int nbBin, double min, double max) {
			this.property = Arrays.copyOf(p, p.length);
			this.value = Arrays.copyOf(v, v.length);
			this.nbBin = nbBin;
			this.min = min;
			this.max = max;
			this.binSize = (max - min) / nbBin;
		}
		
		/**
		 * Clamps like the histogram: below min goes to bin 0, at or above max to the last bin.
		 * Example: min 0, max 10, 5 bins give binSize 2, so 3 maps to 1, 10 to 4 and -1 to 0.
		 */
		public int getBinIndex(double v) {
			if (v < min) return 0;
			if (v >= max) return nbBin - 1;
			return (int) ((v - min) / binSize);
		}
		
		public Object[] getObjects() {
			return property;
		}

		/**
		 * property and value are parallel arrays; objects whose value is NaN never appear in any
		 * bin.
		 */
		public Object[] getObjects(int bin) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < value.length; i++) {
				if (!Double.isNaN(value[i])) {
					if (getBinIndex(value[i]) == bin) {
						list.add(property[i]);
					}
				}
			}
			return list.toArray(new Object[] {});
		}
	}
	
	/**
	 * A single click on a bar selects that bin's objects. Ctrl adds them to the selection through
	 * selectItem's true flag, Shift selects every object of the series, and a click off any bar
	 * sends an empty selection.
	 */
	public void chartMouseClicked(ChartMouseEvent event) {
		MouseEvent trigger = event.getTrigger();
		if (trigger.getClickCount() == 1) {
			trigger.consume();
			ChartEntity entity = event.getEntity();
			ResultModel model = getResultModel();
			if (model != null) {
				if (entity instanceof XYItemEntity) {
					XYItemEntity item = (XYItemEntity) entity;
					int serie = item.getSeriesIndex();
					int bin = item.getItem();
					if ((property != null) && (serie >= 0) && (serie < property.length)) {
						if (trigger.isControlDown()) {
							model.selectItem(property[serie].getObjects(bin), true);
						} else if (trigger.isShiftDown()) {
							model.selectItem(property[serie].getObjects());
						} else {
							model.selectItem(property[serie].getObjects(bin));	
						}
					}
				} else {
					model.selectItem(new Object[0]);
				}
			}
		}
	}
}
