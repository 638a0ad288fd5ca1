/*
 * Bar chart type built from ResultData. Each series becomes a dataset row, each distinct x value
 * becomes a column, and the bar height is the first y value at that x; in Relative mode it is
 * divided by the size of the "all" data. The public static FIELDS, CHECKBOXES, CHECKBOXES_DEFAULT
 * and ICON are read by reflection to describe the chart type. getChart refills the dataset,
 * updateSeriesColor styles bars from the checkboxes, and property records which objects each bar
 * came from so a click can select them through the ResultModel.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

public class ResultChart_BarGraph extends ResultChart implements Serializable {

    transient public DefaultCategoryDataset dataset;
    transient public JFreeChart chart;
    public static String[] FIELDS = new String[] {"Bar", "X axis", "Y axis", "", "Series", "Grid", "Criteria", "Legend"};
    public static String[] CHECKBOXES = new String[] {"Outline", "Filled", "Relative", "Stacked"};
    /**
     * Matches CHECKBOXES position by position: only Filled starts checked.
     */
    public static boolean[] CHECKBOXES_DEFAULT = new boolean[] {false, true, false, false};
    public static String ICON = "Bar_icon";
    /**
     * Rebuilt on every getDataset call; maps series heading to bar label to the objects behind
     * that bar.
     */
    transient public CategoryProperty property;

    public ResultChart_BarGraph(Property parameters) {
        super(null, parameters);
    }

    public ResultChart_BarGraph(Result result, Property parameters) {
        super(result, parameters);
    }

    public boolean isRelative() {
        return isActive("Relative");
    }

    @Override
    public ResultChart duplicate() {
        return new ResultChart_BarGraph(this.result, this.parameters);
    }

    @Override
    public JFreeChart getChart(ResultData data, Object group) {
        // In multiChart mode each call gets a new dataset and a new chart; otherwise the dataset
        // is cleared and refilled in place, and an existing chart, which draws from it, is kept.
        this.dataset = getDataset(this.multiChart ? null : this.dataset, data, group);
        if (this.chart == null || this.multiChart) {
            if (isActive("Stacked")) {
                this.chart = ChartFactory.createStackedBarChart(this.title, getLabelXAxis(), getLabelYAxis(), this.dataset, this.orientation, true, true, false);
            } else {
                this.chart = ChartFactory.createBarChart(this.title, getLabelXAxis(), getLabelYAxis(), this.dataset, this.orientation, true, true, false);
            }
        }
        return this.chart;
    }

    public String getLabelXAxis() {
        return getLabelAxis(0);
    }

    public String getLabelYAxis() {
        // In Relative mode "Relative Proportion" replaces the y field's label.
        return getLabelAxis(isRelative() ? "Relative Proportion" : getLabelAxis(1));
    }

    @Override
    public void updateSeriesColor(JFreeChart chart) {
        if (chart != null) {
            // Both chart factory methods used here produce a category plot whose renderer is a
            // BarRenderer, so this cast holds.
            BarRenderer layer = (BarRenderer) chart.getCategoryPlot().getRenderer();
            layer.setGradientPaintTransformer(null);
            // No gradient transformer plus StandardBarPainter gives flat single-colour bars.
            layer.setBarPainter(new StandardBarPainter());
            layer.setDrawBarOutline(isActive("Outline"));

            for (ColoredLabel cl : getSeries()) {
                // Fill only when Filled is on and the series is active; a black outline only when
                // Outline is on and the series is active; anything else is transparent.
                layer.setSeriesPaint(cl.getIndex(), this.isActive("Filled") && cl.isActive() ? cl.getColor() : MJ.TRANSPARENT);
                layer.setSeriesOutlinePaint(cl.getIndex(), this.isActive("Outline") && cl.isActive() ? Color.BLACK : MJ.TRANSPARENT);
                layer.setSeriesOutlineStroke(cl.getIndex(), cl.getBasicStroke());
            }
        }
    }

    @Override
    public ResultData getResultData() {
        return this.resultModel != null
            ? this.resultModel.getResultData(this.xAxis, this.yAxis, this.zAxis, this.series, this.groups, this.filter)
            : null;
    }

    public DefaultCategoryDataset getDataset(DefaultCategoryDataset ldataset, ResultData data, Object group) {
        // Reusing the passed dataset keeps any chart already bound to it in step.
        if (ldataset != null) {
            this.dataset = ldataset;
            this.dataset.clear();
        } else {
            this.dataset = new DefaultCategoryDataset();
        }
        // Reset first so that null data reports a count of 0.
        setCount(0);
        if (data != null) {
            int n = 0;
            // all is only fetched in relative mode and its size scales each bar.
            final Object[] all = isRelative() ? data.getO(0, "all", group) : new Object[0];

            this.property = new CategoryProperty();
            for (Object s : data.series()) {

                String seriesHeading = data.getSeriesHeading(s);
                UniqueProperty uniqueProperty = new UniqueProperty();

                final Object[] xObjects = data.getO(0, s, group);
                final Object[] yObjects = data.getO(1, s, group);
                final Object[] pObjects = data.getP(s, group);

                // Each distinct x value becomes one column key.
                Object[] unique = ResultData.getUniqueObject(xObjects);
                for (Object u : unique) {
                    Object[][] subData = ResultData.getSubDataObject(u, xObjects, yObjects, pObjects);
                    Object[] subY = subData[0];
                    // n adds up the matching y values, so the count is the number of rows behind
                    // the bars, not the number of bars.
                    n += subY.length;
                    // With a single distinct x, the column key is "" and every series shares that
                    // one column.
                    String label = unique.length > 1 ? data.getLabelHeading(u) : "";

                    // Stored under the same label as the column key so a click can find these
                    // objects.
                    uniqueProperty.add(label, subData[1]);
                    // Only the first y value is plotted, and an empty subset gives NaN. In
                    // Relative mode a y of 50 with 200 "all" entries plots 0.25.
                    double value = subY.length > 0 ? Property.toDouble(subY[0]) : Double.NaN;
                    this.dataset.setValue(isRelative() ? value / all.length : value, seriesHeading, label);
                }
                this.property.put(seriesHeading, uniqueProperty);
            }
            setCount(n);
        }
        return this.dataset;
    }

    /**
     * Maps bar label to copies of the objects behind that bar.
     */
    public class UniqueProperty extends HashMap<String, Object[]> {

        public void add(String label, Object[] objects) {
            put(label, Arrays.copyOf(objects, objects.length));
        }

        public Object[] getObjects(String label) {
            Object[] objects = get(label);
            // Unknown labels give an empty array, so click handlers never receive null.
            return objects != null ? objects : new Object[0];
        }

        /**
         * Joins the objects of every label in the HashMap's iteration order.
         */
        public Object[] getObjects() {
            ArrayList array = new ArrayList();
            for (Object[] objects : values()) {
                array.addAll(Arrays.asList(objects));
            }
            return array.toArray(new Object[0]);
        }
    }

    /**
     * Maps series heading to its UniqueProperty; an unknown series gives an empty array.
     */
    public class CategoryProperty extends HashMap<String, UniqueProperty> {

        public Object[] getObjects(String series, String label) {
            UniqueProperty property = get(series);
            if (property != null) {
                return property.getObjects(label);
            }
            return new Object[0];
        }

        public Object[] getObjects(String series) {
            UniqueProperty property = get(series);
            if (property != null) {
                return property.getObjects();
            }
            return new Object[0];
        }
    }

    @Override
    public void chartMouseClicked(ChartMouseEvent event) {
        MouseEvent trigger = event.getTrigger();
        // Only single clicks are handled, and they are consumed.
        if (trigger.getClickCount() == 1) {
            trigger.consume();
            ResultModel resultModel = getResultModel();
            if (resultModel != null) {
                ChartEntity entity = event.getEntity();
                if (entity instanceof CategoryItemEntity) {
                    CategoryItemEntity cie = (CategoryItemEntity) entity;
                    // Row and column keys are the series heading and label set in getDataset, so
                    // they match the keys in property.
                    final String s = cie.getRowKey().toString();
                    final String l = cie.getColumnKey().toString();
                    if (this.property != null) {
                        // With Ctrl the bar's objects are passed with the extra flag true; with
                        // Shift every object in the series, across all its bars, is selected; a
                        // plain click selects only the clicked bar's objects.
                        if (trigger.isControlDown()) {
                            resultModel.selectItem(this.property.getObjects(s, l), true);
                        } else if (trigger.isShiftDown()) {
                            resultModel.selectItem(this.property.getObjects(s));
                        } else {
                            resultModel.selectItem(this.property.getObjects(s, l));
                        }
                    }
                }
            }
        }
    }
}
