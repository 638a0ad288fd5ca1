package iu.ducret.MicrobeJ;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;

/**
 * One chart of a ResultChart: the JFreeChart built for one group of the data (the whole data
 * when there is no grid), with the title of that group.
 */
public class Chart {

    public final JFreeChart chart;
    private final String groupTitle;

    public Chart(JFreeChart chart, String groupTitle) {
        this.chart = chart;
        this.groupTitle = groupTitle;
    }

    public Plot getPlot() {
        // chart may be null, and then there is no plot.
        return chart != null ? chart.getPlot() : null;
    }

    public String getGroupTitle() {
        return groupTitle;
    }
}
