/*
 * Draws each object's intensity profile as one column of a chart. getDataset takes one pixel row
 * per object from ResultImage_Profil.getProcessors, sorted on column 1, and turns each unmasked,
 * non-NaN pixel into a point whose position along the profile runs from -1 to 1. getChart replaces
 * the inherited renderer with an invisible one carrying a background XYProfileAnnotation, and sets
 * integer axes with the range inverted. minScale and maxScale gather the value range handed to the
 * dataset bounds.
 */
package iu.ducret.MicrobeJ;

import ij.process.ImageProcessor;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;

public class ResultChart_Profile extends ResultChart_XYScalePlot implements Serializable {

	public static String[] FIELDS = { "Profile", " ", "Profiles", "Sorting", "", "", "Grid", "Criteria", "", "", "Lut" };
	public static final int CATEGORY = 4;
	public static String ICON = "Profile_icon";
	/**
	 * Read from RESIZE_MODE, CROP_MODE and ALIGNMENT_MODE at construction; cropMode is passed on
	 * offset by 2.
	 */
	public int resizeMode, cropMode, alignmentMode;
	/**
	 * NaN until the first non-empty group is seen; each getDataset call then widens them with its
	 * own values.
	 */
	public double minScale = Double.NaN, maxScale = Double.NaN;
	
    public ResultChart_Profile(Property property) {
    	this(null, property);
    }
    
    public ResultChart_Profile(Result result, Property property) {
    	super(result, property);
    	resizeMode = property.getI("RESIZE_MODE", 0);
    	cropMode = property.getI("CROP_MODE", 0);
    	alignmentMode = property.getI("ALIGNMENT_MODE", 0);
    }
    
    public ResultChart duplicate() {
		return new ResultChart_Profile(getResult(), getParameters());
	}
    
    public JFreeChart getChart(ResultData data, Object property) {
    	chart = super.getChart(data, property);
    	if (chart != null) {
        	XYPlot plot = chart.getXYPlot();
        	XYScaleSeriesCollection dataset = (XYScaleSeriesCollection) plot.getDataset();
        	plot.setDomainPannable(true);
        	plot.setRangePannable(true);
        	plot.setOrientation(PlotOrientation.VERTICAL);
        	// Lines and shapes are both off, so the points appear only through the background
        	// annotation.
        	XYItemRenderer r = new XYLineAndShapeRenderer(false, false);
    		r.addAnnotation(new XYProfileAnnotation(dataset), Layer.BACKGROUND);
        	plot.setRenderer(r);
        	NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
        	domainAxis.setLabel(sorting.isEmpty() ? "Cells" : "Cells [" + sorting + "]");
        	domainAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        	domainAxis.setLowerBound(0);
    		// The domain runs from 0 to the dataset upper bound rounded up, e.g. 0 to 37 for 36.2.
    		domainAxis.setUpperBound(Math.ceil(dataset.getDomainUpperBound(true)));
    		NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
    		yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    		yAxis.setInverted(true);
    	}
    	return chart;
    }
	
	public void updateSeriesColor(JFreeChart chart) {
	}

	public ResultData getResultData() {
		return resultModel != null ? 
			resultModel.getResultData(yAxis, sorting, "@item", "", groups, filter) : null;
	}
	
	public XYScaleSeriesCollection getDataset(XYScaleSeriesCollection dataset, ResultData data, Object p) {
		if (dataset != null) {
			dataset.removeAllSeries();
		} else {
			dataset = getDataset();
		}
		setCount(0);

		if (data != null) {
			int col = 1, origCol = 2;
			// orig[0] feeds the processors and orig[2] supplies the object attached to each point,
			// indexed like the processors.
			Object[][] orig = data.getSortedO("all", p, col); // values
			ImageProcessor[][] ip = ResultImage_Profil.getProcessors(orig[0], resizeMode, 
					cropMode + 2, Integer.MAX_VALUE, 1, 
					alignmentMode, false);
			for (int i = 0; i < ip.length; i++) {
				XYSeries serie = new XYSeries("Series " + (i + 1), false);
				int n = ip[i].length;
				int width = -1;
				if (n > 0) {
					width = getFirstProcessor(ip[i]).getWidth();
					double minScale = Double.MAX_VALUE, maxScale = 0;
					for (int j = 0; j < n; j++) {
						ImageProcessor proc = ip[i][j];
						Object src = orig[origCol][j];
						if (proc != null) {
							int len = proc.getWidth();
							ImageProcessor mask = proc.getMask();
							for (int k = 0; k < len; k++) {
								// Without a mask every pixel counts, since 255 is above 0.
								if ((mask!=null ? mask.get(k,0) : 255) > 0) {
									double val = proc.getPixelValue(k, 0);
									if (!Double.isNaN(val)) {
										// Maps pixel k onto -1..1 using the width of the first
										// non-null processor; with width 5, k = 0, 2 and 4 give
										// -1, 0 and 1.
										double x = (double) k / (width - 1) * 2 - 1;
										minScale = Math.min(minScale, val);
										maxScale = Math.max(maxScale, val);
										XYZObjectItem item = new XYZObjectItem(j, x, val, src);
										item.setCoord(j, k);
										serie.add(item);
									}
								}
							}
						}
					}
					if (Double.isNaN(this.minScale)) {
						this.minScale = minScale;
					} else {
						this.minScale = Math.min(this.minScale, minScale);
					}
					if (Double.isNaN(this.maxScale)) {
						this.maxScale = maxScale;
					} else {
						this.maxScale = Math.max(this.maxScale, maxScale);
					}
				}
				dataset.addSeries(serie);
			}
			// These are the fields, since the locals are out of scope here.
			dataset.setBounds(minScale, maxScale);
		}
		return dataset;
	}
	
	/**
	 * Returns null when every entry is null.
	 */
	public static ImageProcessor getFirstProcessor(ImageProcessor[] ip) {
		for (ImageProcessor proc: ip) {
			if (proc != null) {
				return proc;
			}
		}
		return null;
	}
	
	/**
	 * Converts the click to a domain value, rounds it up and subtracts 1, so 3.4 becomes 3. It
	 * selects the sources of the matching items in series 0 only, and Ctrl adds them to the
	 * current selection.
	 */
	@Override
	public void chartMouseClicked(ChartMouseEvent event) {
    	MouseEvent trigger = event.getTrigger();
        if (trigger.getClickCount() == 1) {
    		trigger.consume();
        	ResultModel model = getResultModel();
        	if (model != null) {
                JFreeChart chart = event.getChart();
                ChartPanel c = (ChartPanel) event.getTrigger().getComponent();
                Point2D p = c.translateScreenToJava2D(event.getTrigger().getPoint());
                Rectangle2D db = c.getScreenDataArea();
                XYPlot plot = (XYPlot) chart.getPlot();
                double x = Math.ceil(plot.getDomainAxis().java2DToValue(
                		p.getX(), db, plot.getDomainAxisEdge())) - 1;
                XYDataset dataset = plot.getDataset();
    			ArrayList<Object> list = new ArrayList<Object>();
    			if (dataset instanceof XYSeriesCollection) {
        			XYSeriesCollection collection = (XYSeriesCollection) dataset;
        			Object[] X = getDataObjectX(collection.getSeries(0), x);
        			if (X != null)
    					list.addAll(Arrays.<Object>asList(X));
        			model.selectItem(list.toArray(new Object[] {}), trigger.isControlDown());
            	}
    		}
    	}
	}
	
	/**
	 * The x comparison is exact. Returns the sources of the first matching XYObjectItem, or null
	 * when none matches.
	 */
	public static Object[] getDataObjectX(XYSeries serie, double x) {
		for (int i = 0; i < serie.getItemCount(); i++) {
			XYDataItem item = serie.getDataItem(i);
			if (item.getXValue() == x) {
				if (item instanceof XYObjectItem) {
					return ((XYObjectItem) item).getSources();
				}
			}
		}
		return null;
	}
}
