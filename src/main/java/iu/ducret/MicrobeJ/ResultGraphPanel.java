/*
 * Swing panel that turns user choices (chart type, axes, series, grid, filter, statistic, fit,
 * legend, color and LUT) into a ResultChart drawn in the left scroll pane. Settings travel as a
 * Property. setParameters pushes one into the controls, getParameters reads the controls back into
 * one, and updateGraph compares that against the shown chart's final parameters to decide whether
 * to rebuild. setControls shows or hides each control row from the field labels of the selected
 * ResultChartField. Extra Y-axis names live in the properties list, mirrored in ten text rows that
 * refreshProperties and refreshControl keep in step.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;

/**
 * Listens for size changes of the graph pane, so a resize redraws the chart at the new size. It
 * also acts as DropperListener through the FileDropper installed on that pane, so a dropped file
 * reaches loadFile.
 */
public class ResultGraphPanel extends PanelTree implements ComponentListener, DropperListener {

    /**
     * Source of every chart and of the axis menus. It is set once in the constructor and read by
     * setComboBoxMenu, updateGraph, loadFile and the sub-panel button. updatePanel does nothing
     * while it is null.
     */
    private final Result result;
    /**
     * Chart currently shown, null until the first build or file load. updateGraph reads its final
     * parameters to decide whether a rebuild is needed, and updateGraphPanel asks it for a panel
     * sized to the scroll pane.
     */
    private ResultChart gPanel;
    /**
     * Ten Y-property text fields in the order the layout stacks them. Slot i here, slot i of
     * removeButton and element i of properties all describe the same row.
     */
    private final JTextField textProperty[];
    /**
     * The button in slot i triggers removeProperty(i + 1), because removeProperty takes a 1-based
     * row number.
     */
    private final JButton removeButton[];
    /**
     * Extra Y-axis names besides the yAxis selection, kept to at most ten because only ten rows
     * exist. refreshProperties replaces the list object on each call, so no other code should keep
     * a reference to it.
     */
    private ArrayList<String> properties;
    /**
     * Chart-specific options shown in the lower scroll pane. It reads and writes its own settings
     * in the same Property as this panel, and it receives the same ResultChartField in
     * setControls.
     */
    private ResultGraphOptionPanel optionPanel = new ResultGraphOptionPanel();

    /**
     * Passed to ResultChart.getChartFields to pick the chart types offered. In setComboBoxMenu,
     * value 5 gives profile menus on all three axes and value 4 only on Y; any other value gives
     * object menus. The shorter constructor uses 0.
     */
    final int category;
    private JButton AddProperty;
    private JButton AddProperty1;
    private JButton AddProperty2;
    private JButton AddProperty3;
    private JButton AddProperty4;
    private JButton AddProperty5;
    private JButton AddProperty7;
    private JComboBox colors;
    private JButton displaySubPanel;
    private JTextField filter;
    private JComboBox jFit;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel22;
    private JLabel jLabel23;
    private JLabel jLabel24;
    private JLabel jLabel26;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabelFit;
    private JLabel jLabelStat;
    private JComboBox jLegend;
    private JPanel jPanel4;
    private JPanel jPanel7;
    private JPanel jPanelAxis;
    private JPanel jPanelColor;
    private JPanel jPanelFilter;
    private JPanel jPanelFit;
    private JPanel jPanelGrid;
    private JPanel jPanelLegend;
    private JPanel jPanelLut;
    private JPanel jPanelSeries;
    private JPanel jPanelStat;
    private JPanel jPanelXAxis;
    private JPanel jPanelYAxis;
    private JPanel jPanelZAxis;
    private JScrollPane jScrollGraph;
    private JScrollPane jScrollPane1;
    private JComboBox jStat;
    private JComboBox lut;
    private JTextField property1;
    private JTextField property10;
    private JTextField property2;
    private JTextField property3;
    private JTextField property4;
    private JTextField property5;
    private JTextField property6;
    private JTextField property7;
    private JTextField property8;
    private JTextField property9;
    private JButton removeProperty1;
    private JButton removeProperty10;
    private JButton removeProperty2;
    private JButton removeProperty3;
    private JButton removeProperty4;
    private JButton removeProperty5;
    private JButton removeProperty6;
    private JButton removeProperty7;
    private JButton removeProperty8;
    private JButton removeProperty9;
    private JComboBox series;
    private JComboBox split;
    private JComboBox type;
    private JButton update;
    private JComboBox xAxis;
    private JComboBox yAxis;
    private JComboBox zAxis;

    /**
     * Shortcut for category 0, which offers object menus on every axis.
     */
    public ResultGraphPanel(Result r, boolean active) {
        this(r, active, 0);
    }

    /**
     * setActive runs before anything else, so the updatePanel reached through setParameters
     * already knows whether to draw. result and category are stored before setComboBoxMenu and
     * setParameters, because both read them. textProperty and removeButton are built after
     * initComponents, since the fields they collect are created there. The closing
     * setParameters(null) puts every control on its default value.
     */
    public ResultGraphPanel(Result r, boolean active, int category) {
        setActive(active);
        initComponents();
        result = r;
        this.category = category;
        update.setIcon(MJ.getIcon("test_panel_mini"));
        displaySubPanel.setIcon(MJ.getIcon("sub_panel_mini"));
        properties = new ArrayList<String>();
        type.setRenderer(new JComboBoxIconRenderer());
        type.setFont(new Font("Tahoma", 0, 10));
        type.setUI(new MicrobeJComboBoxUI(20));
        // Replaces the two placeholder strings set in initComponents with the ResultChartField
        // entries for this category; getChartField expects the selection to be one of these.
        type.setModel(new DefaultComboBoxModel(ResultChart.getChartFields(this.category)));
        setComboBoxModel(colors, new DefaultComboBoxModel(ResultChart.COLOR_NAME));
        setComboBoxModel(lut, new DefaultComboBoxModel(ResultChart.getLutTitle()));
        setComboBoxModel(jStat, new DefaultComboBoxModel(Result.STATISTIC_NAME_DEFAULT));
        setComboBoxModel(jFit, new DefaultComboBoxModel(ResultChart_XYFitPlot.FIT_NAME));
        setComboBoxModel(jLegend, new DefaultComboBoxModel(ResultChart.LEGEND_POSITION));
        // Both arrays must follow the same top-to-bottom row order as the layout, because
        // refreshControl fills row i from element i of properties.
        textProperty = new JTextField[]{property1, property2, property3, property4, property5, property6, property7, property8, property9, property10};
        removeButton = new JButton[]{removeProperty1, removeProperty2, removeProperty3, removeProperty4, removeProperty5, removeProperty6, removeProperty7, removeProperty8, removeProperty9, removeProperty10};
        // All ten rows start hidden; refreshControl later shows only as many as properties holds.
        for (JTextField field : textProperty) {
            field.setUI(new MicrobeJTextUI());
            field.setVisible(false);
        }
        for (JButton button : removeButton) {
            button.setUI(new MicrobeJOptionButtonUI());
            button.setVisible(false);
        }
        AddProperty.setUI(new MicrobeJOptionButtonUI());
        AddProperty1.setUI(new MicrobeJOptionButtonUI());
        AddProperty2.setUI(new MicrobeJOptionButtonUI());
        AddProperty3.setUI(new MicrobeJOptionButtonUI());
        AddProperty4.setUI(new MicrobeJOptionButtonUI());
        AddProperty5.setUI(new MicrobeJOptionButtonUI());
        AddProperty7.setUI(new MicrobeJOptionButtonUI());
        colors.setUI(new MicrobeJComboBoxUI());
        lut.setUI(new MicrobeJComboBoxUI());
        jStat.setUI(new MicrobeJComboBoxUI());
        jFit.setUI(new MicrobeJComboBoxUI());
        jLegend.setUI(new MicrobeJComboBoxUI());
        filter.setUI(new MicrobeJTextUI());
        displaySubPanel.setUI(new MicrobeJButtonUI());
        update.setUI(new MicrobeJButtonUI());
        jScrollPane1.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        jScrollPane1.setViewportView(optionPanel);
        // The resize listener lets the chart follow the pane size, and the transfer handler routes
        // dropped files to loadFile.
        jScrollGraph.addComponentListener(this);
        jScrollGraph.setTransferHandler(new FileDropper(this));
        // Needs result set above because the menus come from its model. It also needs the
        // selectors created in initComponents as JComboBoxMenu, because setComboBoxMenu casts
        // them.
        setComboBoxMenu();
        setParameters(null);
    }

    /**
     * Returns the selected chart type, or a new default ResultChartField when the selection is not
     * one (as with the placeholder strings before the constructor replaces the model). Callers
     * therefore never get null.
     */
    public ResultChartField getChartField() {
        Object item = type.getSelectedItem();
        return (item instanceof ResultChartField) ? (ResultChartField) item : new ResultChartField();
    }

    /**
     * ID of the selected chart type. getParameters writes it under CHART, and updateGraph passes
     * it to ResultChart.getResultChart.
     */
    public String getChartId() {

        return getChartField().getID();
    }

    /**
     * Fills the popup menus of the five JComboBoxMenu selectors from the result model. With
     * category 4, for example, X and Z get getObjectMenu while Y gets getProfileMenu; with 5 all
     * three axes get profile menus. Series and grid always use object menus. Each call passes the
     * same "*none*" string that setControls selects to clear a box. updatePanel calls this again
     * so the menus follow the current model.
     */
    public final void setComboBoxMenu() {
        if (category == 5) {
            ((JComboBoxMenu) xAxis).setMenuPopup(result.getModel().getProfileMenu("*none*"));
            ((JComboBoxMenu) yAxis).setMenuPopup(result.getModel().getProfileMenu("*none*"));
            ((JComboBoxMenu) zAxis).setMenuPopup(result.getModel().getProfileMenu("*none*"));
        } else {
            ((JComboBoxMenu) xAxis).setMenuPopup(result.getModel().getObjectMenu("*none*"));
            ((JComboBoxMenu) yAxis).setMenuPopup(category == 4 ? result.getModel().getProfileMenu("*none*") : result.getModel().getObjectMenu("*none*"));
            ((JComboBoxMenu) zAxis).setMenuPopup(result.getModel().getObjectMenu("*none*"));
        }
        ((JComboBoxMenu) series).setMenuPopup(result.getModel().getObjectMenu("*none*"));
        ((JComboBoxMenu) split).setMenuPopup(result.getModel().getObjectMenu("*none*"));
    }

    @Override
    public void updatePanel() {
        if (isActive() && result != null) {
            setComboBoxMenu();
            updateGraph();
            setControls(getChartField());
        }
    }

    /**
     * Rebuilds the chart only when the settings moved. currentParameters is the duplicate of the
     * shown chart's final parameters, or an empty Property when no chart exists; newParameters is
     * what the controls hold now. The panel is redrawn in every case, so pressing update with
     * unchanged settings still refits the chart to the current pane size.
     */
    private void updateGraph() {
        if (isActive()) {
            Property currentParameters = (gPanel != null) ? gPanel.getFinalParameters().duplicate() : new Property();
            Property newParameters = getParameters();
            // Example: with no chart yet the current set is empty and a chart is always built.
            // Changing only the filter text makes the two sets differ, so a chart is built. With
            // unchanged controls the build is skipped and only the redraw runs.
            if (currentParameters.isEmpty() || !currentParameters.equivalent(newParameters)) {
                // When the four-key comparison over MODE, X_AXIS, Y_AXIS and Z_AXIS also reports a
                // difference, ResultChart.removeAxisProperties strips the axis entries from the
                // carried-over set. The new chart then does not start from the old axis settings.
                if (!currentParameters.equivalent(newParameters, new String[]{"MODE", "X_AXIS", "Y_AXIS", "Z_AXIS"})) {
                    ResultChart.removeAxisProperties(currentParameters);
                }
                // getParameters(currentParameters) writes the control values over the carried-over
                // set, so keys the controls never write survive from the previous chart into the
                // new one. The controls are read a second time here, after newParameters was built
                // from them.
                gPanel = ResultChart.getResultChart(getChartId(), result, getParameters(currentParameters));
            }
            updateGraphPanel();
        }
    }

    /**
     * Asks the chart for a panel of the graph pane's current size and makes it the viewport view.
     * A fresh panel is requested on every call, including every resize event.
     */
    private void updateGraphPanel() {
        if (isActive() && gPanel != null) {
            // Before the first layout the pane measures 0 by 0, and the chart is asked for a panel
            // of that size. The resize that follows layout reaches componentResized, which runs
            // this method again with the real size.
            Dimension d = jScrollGraph.getSize();
            JPanel panel = gPanel.getPanel(d.width, d.height);
            jScrollGraph.setViewportView(panel);
        }
    }

    @Override
    public final void setParameters(Property parameters) {
        Property par = (parameters != null) ? parameters : new Property();
        optionPanel.setParameters(par);
        // A missing CHART key yields a ResultChartField built from "*none*".
        String chart = par.getS("CHART", "*none*");
        ResultChartField chartField = new ResultChartField(chart);
        // Runs before the selectors below, so the rows for this chart type already exist.
        // setControls may set hidden axis boxes to "*none*", but the stored values written just
        // after still land in them. The closing updatePanel runs setControls again after the chart
        // is built.
        setControls(chartField);
        // Selecting the type can fire typeActionPerformed, which calls setControls for the item
        // now selected.
        type.setSelectedItem(chartField);
        xAxis.setSelectedItem(getItem(par.getS("X_AXIS", "*none*")));
        yAxis.setSelectedItem(getItem(par.getS("Y_AXIS", "*none*")));
        zAxis.setSelectedItem(getItem(par.getS("Z_AXIS", "*none*")));
        series.setSelectedItem(getItem(par.getS("SERIE", "*none*")));
        split.setSelectedItem(getItem(par.getS("GROUP", "*none*")));
        filter.setText(par.getS("FILTER", ""));
        // COLOR, STAT, FIT and LEGEND_POSITION are stored as list indexes, not names. A stored
        // value must lie inside the list, since JComboBox.setSelectedIndex rejects an index
        // outside it. A missing key selects the first entry.
        colors.setSelectedIndex(par.getI("COLOR", 0));
        // Index 0 is chosen first as a fallback. A non-editable JComboBox ignores setSelectedItem
        // for an item missing from its list, so an unknown stored LUT leaves the first entry
        // selected rather than the previous one.
        lut.setSelectedIndex(0);
        lut.setSelectedItem(getItem(par.getS("SCALE_LUT", "*none*")));
        // A new statistic can decide whether the Y axis applies, through jStatItemStateChanged and
        // refreshControl.
        jStat.setSelectedIndex(par.getI("STAT", 0));
        jFit.setSelectedIndex(par.getI("FIT", 0));
        jLegend.setSelectedIndex(par.getI("LEGEND_POSITION", 0));
        // Rebuilds menus, chart and rows from the values just set; nothing happens while the panel
        // is inactive.
        updatePanel();
    }

    /**
     * Reads the controls into a new, otherwise empty Property.
     */
    public Property getParameters() {
        return getParameters(new Property());
    }

    /**
     * Writes every control value into the given Property and returns that same object, overwriting
     * keys of the same names. Axis, series, grid and LUT selections go through getLabel.
     * Statistic, fit, legend and color are stored as indexes, matching how setParameters reads
     * them back.
     */
    public Property getParameters(Property parameters) {
        parameters.set("CHART", getChartId());
        parameters.set("X_AXIS", getLabel(PanelTree.getComboBoxSelectedItem(xAxis)));
        String axis = getComboBoxSelectedItem(yAxis);
        // Copies any edits from the visible rows into properties first, so typed changes reach the
        // stored Y_AXIS.
        refreshProperties();
        // With extra Y names, Y_AXIS becomes a semicolon-joined set of those names plus the
        // current Y selection. The HashSet drops duplicates but keeps no fixed order. For example,
        // extra names Length and Width with selection Area give the three names joined by two
        // semicolons in hash order, such as "Width;Area;Length". With no extra names Y_AXIS is
        // just the Y selection.
        if (properties.size() >= 1) {
            Set<String> set = new HashSet();
            set.addAll(properties);
            set.add(axis);
            StringBuilder sb = new StringBuilder();
            for (String p : set) {
                sb.append(p);
                sb.append(";");
            }
            String s = sb.toString();
            // Drops the one trailing separator left by the loop. The set always holds at least the
            // Y selection, so the loop runs and the string ends with a semicolon.
            axis = (s.endsWith(";")) ? s.substring(0, s.length() - 1) : s;
        }
        parameters.set("Y_AXIS", axis);
        parameters.set("STAT", jStat.getSelectedIndex());
        parameters.set("FIT", jFit.getSelectedIndex());
        parameters.set("LEGEND_POSITION", jLegend.getSelectedIndex());
        parameters.set("Z_AXIS", getLabel(PanelTree.getComboBoxSelectedItem(zAxis)));
        parameters.set("SERIE", getLabel(PanelTree.getComboBoxSelectedItem(series)));
        parameters.set("GROUP", getLabel(PanelTree.getComboBoxSelectedItem(split)));
        parameters.set("FILTER", filter.getText());
        parameters.set("COLOR", colors.getSelectedIndex());
        parameters.set("SCALE_LUT", getLabel(PanelTree.getComboBoxSelectedItem(lut)));
        // The option panel adds its own settings to the same Property last, after all keys written
        // above.
        optionPanel.getParameters(parameters);
        return parameters;
    }

    /**
     * Shows or hides the X, Y and Z rows as one block; setControls can still hide single rows
     * inside it.
     */
    public void setPanelAxisVisible(boolean vis) {
        jPanelAxis.setVisible(vis);
    }

    @Override
    public void loadFile(String[] filenames) {
        if (filenames != null && filenames.length > 0) {
            Property par = Property.load(filenames[0]);
            // A file without CHART_TYPE passes an empty chart ID to getResultChart.
            gPanel = ResultChart.getResultChart(par.getS("CHART_TYPE", ""), result, par);
            setParameters(par);
        }
    }

    @Override
    public void setStatus(String status) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
        updateGraphPanel();
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    /**
     * Shows, hides, enables and clears control rows from the field labels of the given chart type.
     * setLabel turns a non-empty name into text ending in a colon and an empty one into "", so a
     * label longer than 1 means the chart uses that field. For example, "Series" becomes "Series:"
     * of length 7 and the row shows, while "" hides it.
     */
    private void setControls(ResultChartField chartField) {
        setLabel(jLabel1, chartField.getFieldLabel(1));      // X axis
        setLabel(jLabel2, chartField.getFieldLabel(2));     // Y axis
        setLabel(jLabel7, chartField.getFieldLabel(3)); // Z axis 
        setLabel(jLabel3, chartField.getFieldLabel(4)); // Series
        setLabel(jLabel8, chartField.getFieldLabel(5));   // Grid
        setLabel(jLabel26, chartField.getFieldLabel(6));       // Filter
        setLabel(jLabel24, chartField.getFieldLabel(7));       // Legend
        setLabel(jLabel22, chartField.getFieldLabel(8));       // Color
        setLabel(jLabel23, chartField.getFieldLabel(9));       // Lut
        setLabel(jLabelStat, chartField.getFieldLabel(10));           // Y Axis Statistic
        setLabel(jLabelFit, chartField.getFieldLabel(11));            // Fit

        // Stat, fit and legend rows are only shown or hidden; their selections are left as they
        // were.
        jPanelStat.setVisible(jLabelStat.getText().length() > 1);
        jPanelFit.setVisible(jLabelFit.getText().length() > 1);
        jPanelLegend.setVisible(jLabel24.getText().length() > 1);

        series.setEnabled(jLabel3.getText().length() > 1);

        // A hidden series or grid selector is also reset to "*none*", so getParameters reads the
        // cleared value rather than an earlier choice.
        if (jLabel3.getText().length() > 1) {
            series.setEnabled(true);
            jPanelSeries.setVisible(true);
        } else {
            series.setEnabled(false);
            series.setSelectedItem("*none*");
            jPanelSeries.setVisible(false);
        }
        if (jLabel8.getText().length() > 1) {
            split.setEnabled(true);
            jPanelGrid.setVisible(true);
        } else {
            split.setEnabled(false);
            split.setSelectedItem("*none*");
            jPanelGrid.setVisible(false);
        }
        // Colors is only disabled and hidden; its index stays selected and still reaches the COLOR
        // key.
        if (jLabel22.getText().length() > 1) {
            colors.setEnabled(true);
            jPanelColor.setVisible(true);
        } else {
            colors.setEnabled(false);
            jPanelColor.setVisible(false);
        }

        // The LUT and filter rows keep their values when hidden.
        lut.setEnabled(jLabel23.getText().length() > 1);
        jPanelLut.setVisible(jLabel23.getText().length() > 1);

        jPanelFilter.setVisible(jLabel26.getText().length() > 1);

        // Like series and grid, an X or Z axis the chart does not use is reset to "*none*" once
        // its row is hidden.
        if (jLabel1.getText().length() > 1) {
            xAxis.setEnabled(true);
            jPanelXAxis.setVisible(true);
        } else {
            jPanelXAxis.setVisible(false);
            xAxis.setEnabled(false);
            xAxis.setSelectedItem("*none*");
        }
        // statistics 9 and 10 do not use a Y axis
        if (jLabel2.getText().length() > 1 && !(jPanelStat.isVisible() && (jStat.getSelectedIndex() == 9 || jStat.getSelectedIndex() == 10))) {
            yAxis.setEnabled(true);
            jPanelYAxis.setVisible(true);
        } else {
            yAxis.setEnabled(false);
            jPanelYAxis.setVisible(false);
            // Hiding the Y row also empties properties, so a chart type or statistic without a Y
            // axis drops every extra Y name. refreshControl then shows no rows.
            properties.clear();
            yAxis.setSelectedItem("*none*");
        }

        if (jLabel7.getText().length() > 1) {
            zAxis.setEnabled(true);
            jPanelZAxis.setVisible(true);
        } else {
            zAxis.setEnabled(false);
            jPanelZAxis.setVisible(false);
            zAxis.setSelectedItem("*none*");
        }

        // The main add button follows the Y selector. The four side buttons beside Z, series, grid
        // and X are always disabled.
        AddProperty.setEnabled(yAxis.isEnabled());
        AddProperty1.setEnabled(false);
        AddProperty2.setEnabled(false);
        AddProperty3.setEnabled(false);
        AddProperty4.setEnabled(false);
        // The option panel adapts to the same chart type, then refreshControl redraws the Y rows
        // and the series state.
        optionPanel.setControls(chartField);
        refreshControl();
    }

    /**
     * Redraws the Y property rows from properties and settles series and Y enablement. When Y is
     * on and holds extra names, the series selector is disabled and cleared, so multiple Y values
     * and a series are never set together. Every row is hidden first, then rows 1 to size are
     * shown with their names; properties [Area, Length] shows rows 1 and 2 and leaves eight
     * hidden.
     */
    public void refreshControl() {
        boolean multiple = yAxis.isEnabled() && properties.size() > 0;
        if (multiple) {
            series.setEnabled(false);
            series.setSelectedItem("*none*");
        } else {
            series.setEnabled(jLabel3.getText().length() > 1);
        }

        for (int i = 0; i < textProperty.length; i++) {
            textProperty[i].setVisible(false);
            removeButton[i].setVisible(false);
        }

        // Re-derives Y enablement with the same test as setControls, so a statistic change alone
        // can switch the Y selector on or off. The Y row's visibility is not changed here.
        yAxis.setEnabled(jLabel2.getText().length() > 1 && !(jPanelStat.isVisible() && (jStat.getSelectedIndex() == 9 || jStat.getSelectedIndex() == 10)));
        if (yAxis.isEnabled()) {
            // textProperty[i] is indexed up to the list size, which the ten-name limit on the add
            // button keeps in range.
            String p[] = properties.toArray(new String[0]);
            for (int i = 0; i < p.length; i++) {
                textProperty[i].setVisible(true);
                textProperty[i].setText(p[i]);
                removeButton[i].setVisible(true);
            }
            // The limit of ten matches the ten text rows, so properties never outgrows them.
            AddProperty.setEnabled(properties.size() < 10);
        }
    }

    /**
     * Adds the current Y selection as an extra Y name. Edits in the visible rows are saved first
     * so the redraw does not lose them. "*none*" and names already listed are skipped, so pressing
     * add twice with Area selected leaves a single Area row.
     */
    public void addProperty() {
        refreshProperties();
        String p = PanelTree.getComboBoxSelectedItem(yAxis);
        if (!"*none*".equals(p) && !properties.contains(p)) {
            properties.add(PanelTree.getComboBoxSelectedItem(yAxis));
            refreshControl();
        }
    }

    /**
     * Removes the row with the given 1-based number, as passed by the ten remove handlers. Current
     * edits are saved first, then the list shrinks and the rows are redrawn. With [Area, Length,
     * Width], removeProperty(2) leaves [Area, Width] in rows 1 and 2.
     */
    public void removeProperty(int index) {
        refreshProperties();
        properties.remove(index - 1);
        refreshControl();
    }

    /**
     * Rebuilds properties from the first size text fields, so text typed into a row replaces the
     * name it showed. size is read before the list is replaced and must be at most ten. With three
     * names, fields 1 to 3 are read and fields 4 to 10 are ignored.
     */
    public void refreshProperties() {
        int size = properties.size();
        properties = new ArrayList();
        for (int i = 0; i < size; i++) {
            properties.add(textProperty[i].getText());
        }
    }

    /**
     * Sets a row label to the field name plus a colon, or to "" for an empty name; setControls
     * relies on this when it tests for a length above 1. A null label is skipped, but s must not
     * be null.
     */
    public static void setLabel(JLabel label, String s) {
        if (label != null) {
            label.setText((s.length() > 0) ? s + ":" : "");
        }
    }

    /**
     * Creates and lays out all controls with GroupLayout: the graph pane fills the left, and a
     * bordered control block sits above the option scroll pane on the right. The axis, series and
     * grid selectors are made as JComboBoxMenu, which setComboBoxMenu needs for its casts. Each
     * listener forwards to a handler method at the end of the class.
     */
    private void initComponents() {

        jPanel4 = new JPanel();
        type = new JComboBox();
        jLabel4 = new JLabel();
        update = new JButton();
        displaySubPanel = new JButton();
        jPanelAxis = new JPanel();
        jPanelZAxis = new JPanel();
        jLabel7 = new JLabel();
        zAxis = new JComboBoxMenu();
        AddProperty1 = new JButton();
        jPanelYAxis = new JPanel();
        jLabel2 = new JLabel();
        jPanel7 = new JPanel();
        yAxis = new JComboBoxMenu();
        property1 = new JTextField();
        removeProperty1 = new JButton();
        AddProperty = new JButton();
        property2 = new JTextField();
        property3 = new JTextField();
        property4 = new JTextField();
        property5 = new JTextField();
        property6 = new JTextField();
        property7 = new JTextField();
        property8 = new JTextField();
        property9 = new JTextField();
        property10 = new JTextField();
        removeProperty2 = new JButton();
        removeProperty3 = new JButton();
        removeProperty4 = new JButton();
        removeProperty5 = new JButton();
        removeProperty6 = new JButton();
        removeProperty7 = new JButton();
        removeProperty8 = new JButton();
        removeProperty9 = new JButton();
        removeProperty10 = new JButton();
        jPanelXAxis = new JPanel();
        jLabel1 = new JLabel();
        xAxis = new JComboBoxMenu();
        AddProperty4 = new JButton();
        jPanelStat = new JPanel();
        jLabelStat = new JLabel();
        jStat = new JComboBox();
        AddProperty5 = new JButton();
        jPanelLut = new JPanel();
        jLabel23 = new JLabel();
        lut = new JComboBox();
        jPanelColor = new JPanel();
        jLabel22 = new JLabel();
        colors = new JComboBox();
        jPanelFilter = new JPanel();
        jLabel26 = new JLabel();
        filter = new JTextField();
        jPanelGrid = new JPanel();
        jLabel8 = new JLabel();
        split = new JComboBoxMenu();
        AddProperty3 = new JButton();
        jPanelSeries = new JPanel();
        jLabel3 = new JLabel();
        series = new JComboBoxMenu();
        AddProperty2 = new JButton();
        jPanelFit = new JPanel();
        jLabelFit = new JLabel();
        jFit = new JComboBox();
        AddProperty7 = new JButton();
        jPanelLegend = new JPanel();
        jLabel24 = new JLabel();
        jLegend = new JComboBox();
        jScrollGraph = new JScrollPane();
        jScrollPane1 = new JScrollPane();

        jPanel4.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        type.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        // Placeholder entries only; the constructor swaps in the ResultChartField list for the
        // category.
        type.setModel(new DefaultComboBoxModel(new String[]{"XY scatter", "XY line"}));
        // Both an item listener and an action listener are attached. Only the action handler has a
        // body, and it refreshes the rows when the chart type changes.
        type.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                typeItemStateChanged(evt);
            }
        });
        type.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                typeActionPerformed(evt);
            }
        });

        jLabel4.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabel4.setText("Plot:");

        update.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateActionPerformed(evt);
            }
        });

        displaySubPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                displaySubPanelActionPerformed(evt);
            }
        });

        jPanelAxis.setOpaque(false);

        jLabel7.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabel7.setText("Z axis:");

        zAxis.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        zAxis.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                zAxisItemStateChanged(evt);
            }
        });
        zAxis.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                zAxisActionPerformed(evt);
            }
        });

        AddProperty1.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        AddProperty1.setMargin(new Insets(0, 0, 0, 0));
        AddProperty1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                AddProperty1ActionPerformed(evt);
            }
        });

        GroupLayout jPanelZAxisLayout = new GroupLayout(jPanelZAxis);
        jPanelZAxis.setLayout(jPanelZAxisLayout);
        // Z row: a 50-pixel label, a 147-pixel selector and a 12-pixel side button. The other
        // option rows repeat these widths, so the selectors line up in one column.
        jPanelZAxisLayout.setHorizontalGroup(
            jPanelZAxisLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelZAxisLayout.createSequentialGroup()
                .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(zAxis, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(AddProperty1, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanelZAxisLayout.setVerticalGroup(
            jPanelZAxisLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelZAxisLayout.createSequentialGroup()
                .addGroup(jPanelZAxisLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(zAxis, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(AddProperty1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        jLabel2.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabel2.setText("Y axis:");

        jPanel7.setOpaque(false);

        yAxis.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        yAxis.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                yAxisActionPerformed(evt);
            }
        });

        property1.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        property1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                property1ActionPerformed(evt);
            }
        });

        removeProperty1.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        removeProperty1.setText("-");
        removeProperty1.setMargin(new Insets(0, 0, 0, 0));
        removeProperty1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeProperty1ActionPerformed(evt);
            }
        });

        AddProperty.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        AddProperty.setText("+");
        AddProperty.setMargin(new Insets(0, 0, 0, 0));
        AddProperty.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                AddPropertyActionPerformed(evt);
            }
        });

        property2.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        property2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                property2ActionPerformed(evt);
            }
        });

        property3.setFont(new Font("Tahoma", 0, 10)); // NOI18N

        property4.setFont(new Font("Tahoma", 0, 10)); // NOI18N

        property5.setFont(new Font("Tahoma", 0, 10)); // NOI18N

        property6.setFont(new Font("Tahoma", 0, 10)); // NOI18N

        property7.setFont(new Font("Tahoma", 0, 10)); // NOI18N

        property8.setFont(new Font("Tahoma", 0, 10)); // NOI18N

        property9.setFont(new Font("Tahoma", 0, 10)); // NOI18N

        property10.setFont(new Font("Tahoma", 0, 10)); // NOI18N

        removeProperty2.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        removeProperty2.setText("-");
        removeProperty2.setMargin(new Insets(0, 0, 0, 0));
        removeProperty2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeProperty2ActionPerformed(evt);
            }
        });

        removeProperty3.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        removeProperty3.setText("-");
        removeProperty3.setMargin(new Insets(0, 0, 0, 0));
        removeProperty3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeProperty3ActionPerformed(evt);
            }
        });

        removeProperty4.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        removeProperty4.setText("-");
        removeProperty4.setMargin(new Insets(0, 0, 0, 0));
        removeProperty4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeProperty4ActionPerformed(evt);
            }
        });

        removeProperty5.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        removeProperty5.setText("-");
        removeProperty5.setMargin(new Insets(0, 0, 0, 0));
        removeProperty5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeProperty5ActionPerformed(evt);
            }
        });

        removeProperty6.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        removeProperty6.setText("-");
        removeProperty6.setMargin(new Insets(0, 0, 0, 0));
        removeProperty6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeProperty6ActionPerformed(evt);
            }
        });

        removeProperty7.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        removeProperty7.setText("-");
        removeProperty7.setMargin(new Insets(0, 0, 0, 0));
        removeProperty7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeProperty7ActionPerformed(evt);
            }
        });

        removeProperty8.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        removeProperty8.setText("-");
        removeProperty8.setMargin(new Insets(0, 0, 0, 0));
        removeProperty8.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeProperty8ActionPerformed(evt);
            }
        });

        removeProperty9.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        removeProperty9.setText("-");
        removeProperty9.setMargin(new Insets(0, 0, 0, 0));
        removeProperty9.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeProperty9ActionPerformed(evt);
            }
        });

        removeProperty10.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        removeProperty10.setText("-");
        removeProperty10.setMargin(new Insets(0, 0, 0, 0));
        removeProperty10.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeProperty10ActionPerformed(evt);
            }
        });

        // Stacks the ten property rows above the Y selector and add button; each row is a
        // 147-pixel text field with a 12-pixel remove button beside it. GroupLayout by default
        // leaves no room for invisible components, so hidden rows collapse and the block grows by
        // one row per name shown.
        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel7Layout.createSequentialGroup()
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(property1, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addComponent(yAxis, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property8, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property7, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property10, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property9, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property3, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property4, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property5, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property6, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property2, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(AddProperty, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty10, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty9, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty8, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty7, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty6, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty5, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty4, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty3, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty2, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty1, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0))
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(removeProperty1, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property1, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(removeProperty2, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property2, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(removeProperty3, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property3, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(removeProperty4, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property4, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(removeProperty5, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property5, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(removeProperty6, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property6, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(removeProperty7, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(property7, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(property8, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty8, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(property9, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty9, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(property10, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(removeProperty10, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(AddProperty, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(yAxis, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                )
        );

        // The Y label is aligned to the top of the block, so it sits beside the first visible row
        // while extra rows push the selector down.
        GroupLayout jPanelYAxisLayout = new GroupLayout(jPanelYAxis);
        jPanelYAxis.setLayout(jPanelYAxisLayout);
        jPanelYAxisLayout.setHorizontalGroup(
            jPanelYAxisLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanelYAxisLayout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        jPanelYAxisLayout.setVerticalGroup(
            jPanelYAxisLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelYAxisLayout.createSequentialGroup()
                .addGroup(jPanelYAxisLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        jLabel1.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabel1.setText("X axis:");

        xAxis.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        xAxis.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                xAxisActionPerformed(evt);
            }
        });

        AddProperty4.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        AddProperty4.setMargin(new Insets(0, 0, 0, 0));
        AddProperty4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                AddProperty4ActionPerformed(evt);
            }
        });

        GroupLayout jPanelXAxisLayout = new GroupLayout(jPanelXAxis);
        jPanelXAxis.setLayout(jPanelXAxisLayout);
        jPanelXAxisLayout.setHorizontalGroup(
            jPanelXAxisLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelXAxisLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(xAxis, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(AddProperty4, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        jPanelXAxisLayout.setVerticalGroup(
            jPanelXAxisLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelXAxisLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelXAxisLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(AddProperty4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(xAxis, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        // X, Y and Z rows stacked in that order; setPanelAxisVisible hides the whole block.
        GroupLayout jPanelAxisLayout = new GroupLayout(jPanelAxis);
        jPanelAxis.setLayout(jPanelAxisLayout);
        jPanelAxisLayout.setHorizontalGroup(
            jPanelAxisLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelAxisLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelAxisLayout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(jPanelZAxis, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelYAxis, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelXAxis, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            )
        );
        jPanelAxisLayout.setVerticalGroup(
            jPanelAxisLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelAxisLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jPanelXAxis, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelYAxis, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelZAxis, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        jLabelStat.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabelStat.setText("Stat:");

        jStat.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jStat.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jStatItemStateChanged(evt);
            }
        });
        jStat.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jStatActionPerformed(evt);
            }
        });

        AddProperty5.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        AddProperty5.setMargin(new Insets(0, 0, 0, 0));
        AddProperty5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                AddProperty5ActionPerformed(evt);
            }
        });

        GroupLayout jPanelStatLayout = new GroupLayout(jPanelStat);
        jPanelStat.setLayout(jPanelStatLayout);
        jPanelStatLayout.setHorizontalGroup(
            jPanelStatLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelStatLayout.createSequentialGroup()
                .addComponent(jLabelStat, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(jStat, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(AddProperty5, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE))
        );
        jPanelStatLayout.setVerticalGroup(
            jPanelStatLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelStatLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelStatLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(AddProperty5, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jStat, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelStat, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        jLabel23.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabel23.setForeground(new Color(102, 102, 102));
        jLabel23.setText("LUT:");

        lut.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        lut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                lutActionPerformed(evt);
            }
        });

        GroupLayout jPanelLutLayout = new GroupLayout(jPanelLut);
        jPanelLut.setLayout(jPanelLutLayout);
        jPanelLutLayout.setHorizontalGroup(
            jPanelLutLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelLutLayout.createSequentialGroup()
                .addComponent(jLabel23, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lut, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelLutLayout.setVerticalGroup(
            jPanelLutLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelLutLayout.createSequentialGroup()
                .addGroup(jPanelLutLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(lut, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel23, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        jLabel22.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabel22.setForeground(new Color(102, 102, 102));
        jLabel22.setText("Colors:");

        colors.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        colors.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                colorsActionPerformed(evt);
            }
        });

        GroupLayout jPanelColorLayout = new GroupLayout(jPanelColor);
        jPanelColor.setLayout(jPanelColorLayout);
        jPanelColorLayout.setHorizontalGroup(
            jPanelColorLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelColorLayout.createSequentialGroup()
                .addComponent(jLabel22, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(colors, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
        jPanelColorLayout.setVerticalGroup(
            jPanelColorLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelColorLayout.createSequentialGroup()
                .addGroup(jPanelColorLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(colors, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel22, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        jLabel26.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabel26.setForeground(new Color(102, 102, 102));
        jLabel26.setText("Filter :");

        filter.setFont(new Font("Tahoma", 0, 10)); // NOI18N

        GroupLayout jPanelFilterLayout = new GroupLayout(jPanelFilter);
        jPanelFilter.setLayout(jPanelFilterLayout);
        jPanelFilterLayout.setHorizontalGroup(
            jPanelFilterLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelFilterLayout.createSequentialGroup()
                .addComponent(jLabel26, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(filter))
        );
        jPanelFilterLayout.setVerticalGroup(
            jPanelFilterLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelFilterLayout.createSequentialGroup()
                .addGroup(jPanelFilterLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(filter, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel26, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        jLabel8.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabel8.setText("Grid:");

        split.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        split.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                splitActionPerformed(evt);
            }
        });

        AddProperty3.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        AddProperty3.setMargin(new Insets(0, 0, 0, 0));
        AddProperty3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                AddProperty3ActionPerformed(evt);
            }
        });

        GroupLayout jPanelGridLayout = new GroupLayout(jPanelGrid);
        jPanelGrid.setLayout(jPanelGridLayout);
        jPanelGridLayout.setHorizontalGroup(
            jPanelGridLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelGridLayout.createSequentialGroup()
                .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(split, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(AddProperty3, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE))
        );
        jPanelGridLayout.setVerticalGroup(
            jPanelGridLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelGridLayout.createSequentialGroup()
                .addGroup(jPanelGridLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(split, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(AddProperty3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        jLabel3.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabel3.setText("Series:");

        series.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        series.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                seriesActionPerformed(evt);
            }
        });

        AddProperty2.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        AddProperty2.setMargin(new Insets(0, 0, 0, 0));
        AddProperty2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                AddProperty2ActionPerformed(evt);
            }
        });

        GroupLayout jPanelSeriesLayout = new GroupLayout(jPanelSeries);
        jPanelSeries.setLayout(jPanelSeriesLayout);
        jPanelSeriesLayout.setHorizontalGroup(
            jPanelSeriesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelSeriesLayout.createSequentialGroup()
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(series, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(AddProperty2, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanelSeriesLayout.setVerticalGroup(
            jPanelSeriesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelSeriesLayout.createSequentialGroup()
                .addGroup(jPanelSeriesLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(series, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(AddProperty2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        jLabelFit.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabelFit.setText("Fit:");

        jFit.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jFit.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jFitItemStateChanged(evt);
            }
        });
        jFit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jFitActionPerformed(evt);
            }
        });

        AddProperty7.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        AddProperty7.setMargin(new Insets(0, 0, 0, 0));
        AddProperty7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                AddProperty7ActionPerformed(evt);
            }
        });

        GroupLayout jPanelFitLayout = new GroupLayout(jPanelFit);
        jPanelFit.setLayout(jPanelFitLayout);
        jPanelFitLayout.setHorizontalGroup(
            jPanelFitLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelFitLayout.createSequentialGroup()
                .addComponent(jLabelFit, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(jFit, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(AddProperty7, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE))
        );
        jPanelFitLayout.setVerticalGroup(
            jPanelFitLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelFitLayout.createSequentialGroup()
                .addGroup(jPanelFitLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelFit, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jFit, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(AddProperty7, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        jLabel24.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLabel24.setForeground(new Color(102, 102, 102));
        jLabel24.setText("Legend:");

        jLegend.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jLegend.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jLegendActionPerformed(evt);
            }
        });

        GroupLayout jPanelLegendLayout = new GroupLayout(jPanelLegend);
        jPanelLegend.setLayout(jPanelLegendLayout);
        jPanelLegendLayout.setHorizontalGroup(
            jPanelLegendLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelLegendLayout.createSequentialGroup()
                .addComponent(jLabel24, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jLegend, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelLegendLayout.setVerticalGroup(
            jPanelLegendLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelLegendLayout.createSequentialGroup()
                .addGroup(jPanelLegendLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLegend, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel24, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2))
        );

        // Control block: the chart type row with update and sub-panel buttons on top, then fit,
        // stat, axes, series, grid, filter, legend, color and LUT rows. Hidden rows take no space,
        // so setControls only has to toggle visibility; the remaining rows close up on their own.
        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(jPanelLegend, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelColor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelFit, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelSeries, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelFilter, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                        .addGap(4, 4, 4)
                        .addComponent(type, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(update, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(displaySubPanel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jPanelStat, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelGrid, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelAxis, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelLut, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(5, 5, 5))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(displaySubPanel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(update, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(type, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addComponent(jPanelFit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelStat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelAxis, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelSeries, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelGrid, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelFilter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelLegend, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanelLut, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5))
        );

        jScrollGraph.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
        jScrollGraph.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                jScrollGraphMouseDragged(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
        // The option pane scrolls only vertically and is fixed at 225 pixels wide, so the option
        // panel has to fit that width.
        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // Main layout: the graph pane takes the spare width, starting at 494 pixels. The right
        // column holds the control block over the option pane, and the option pane takes the spare
        // height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jScrollGraph, GroupLayout.DEFAULT_SIZE, 494, Short.MAX_VALUE)
                .addGap(2, 2, 2)
                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 225, GroupLayout.PREFERRED_SIZE))
            )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE))
                    .addComponent(jScrollGraph))
                .addGap(0, 0, 0))
        );
    }

private void xAxisActionPerformed(ActionEvent evt) {//GEN-FIRST:event_xAxisActionPerformed
}//GEN-LAST:event_xAxisActionPerformed

private void seriesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_seriesActionPerformed
}//GEN-LAST:event_seriesActionPerformed

/**
 * Choosing another chart type changes which rows show at once; the chart itself is not rebuilt
 * here.
 */
private void typeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_typeActionPerformed
    ResultChartField chartField = getChartField();
    setControls(chartField);
}//GEN-LAST:event_typeActionPerformed

    private void zAxisItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_zAxisItemStateChanged
    }//GEN-LAST:event_zAxisItemStateChanged

    private void zAxisActionPerformed(ActionEvent evt) {//GEN-FIRST:event_zAxisActionPerformed
    }//GEN-LAST:event_zAxisActionPerformed

    /**
     * Rebuilds the chart if the settings changed, redraws it, then replaces the icon set in the
     * constructor.
     */
    private void updateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_updateActionPerformed
        updateGraph();
        update.setIcon(MJ.getIcon("refresh_small"));
    }//GEN-LAST:event_updateActionPerformed

    private void splitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_splitActionPerformed
    }//GEN-LAST:event_splitActionPerformed

    /**
     * Brings the chart up to date first, then hands a duplicate of it to the result through
     * addPanel. Nothing is added when no chart exists.
     */
    private void displaySubPanelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_displaySubPanelActionPerformed
        updateGraph();
        if (gPanel != null) {
            result.addPanel(gPanel.duplicate());
        }
    }//GEN-LAST:event_displaySubPanelActionPerformed

    private void colorsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_colorsActionPerformed
    }//GEN-LAST:event_colorsActionPerformed

    private void jScrollGraphMouseDragged(MouseEvent evt) {//GEN-FIRST:event_jScrollGraphMouseDragged
    }//GEN-LAST:event_jScrollGraphMouseDragged

    private void yAxisActionPerformed(ActionEvent evt) {//GEN-FIRST:event_yAxisActionPerformed
    // A new Y selection can change the series state, so the rows and enablement are redrawn.
    refreshControl();
    }//GEN-LAST:event_yAxisActionPerformed

    private void property1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_property1ActionPerformed
    }//GEN-LAST:event_property1ActionPerformed

    private void removeProperty1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeProperty1ActionPerformed
        // Each remove handler passes its own 1-based row number.
        removeProperty(1);
    }//GEN-LAST:event_removeProperty1ActionPerformed

    private void AddPropertyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_AddPropertyActionPerformed
        // Adds the current Y selection as an extra row.
        addProperty();
    }//GEN-LAST:event_AddPropertyActionPerformed

    private void property2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_property2ActionPerformed
    }//GEN-LAST:event_property2ActionPerformed

    private void removeProperty2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeProperty2ActionPerformed
        removeProperty(2);
    }//GEN-LAST:event_removeProperty2ActionPerformed

    private void removeProperty3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeProperty3ActionPerformed
        removeProperty(3);
    }//GEN-LAST:event_removeProperty3ActionPerformed

    private void removeProperty4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeProperty4ActionPerformed
        removeProperty(4);
    }//GEN-LAST:event_removeProperty4ActionPerformed

    private void removeProperty5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeProperty5ActionPerformed
        removeProperty(5);
    }//GEN-LAST:event_removeProperty5ActionPerformed

    private void removeProperty6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeProperty6ActionPerformed
        removeProperty(6);
    }//GEN-LAST:event_removeProperty6ActionPerformed

    private void removeProperty7ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeProperty7ActionPerformed
        removeProperty(7);
    }//GEN-LAST:event_removeProperty7ActionPerformed

    private void removeProperty8ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeProperty8ActionPerformed
        removeProperty(8);
    }//GEN-LAST:event_removeProperty8ActionPerformed

    private void removeProperty9ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeProperty9ActionPerformed
        removeProperty(9);
    }//GEN-LAST:event_removeProperty9ActionPerformed

    private void removeProperty10ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeProperty10ActionPerformed
        removeProperty(10);
    }//GEN-LAST:event_removeProperty10ActionPerformed

    private void AddProperty1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_AddProperty1ActionPerformed
    }//GEN-LAST:event_AddProperty1ActionPerformed

    private void AddProperty2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_AddProperty2ActionPerformed
    }//GEN-LAST:event_AddProperty2ActionPerformed

    private void AddProperty3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_AddProperty3ActionPerformed
    }//GEN-LAST:event_AddProperty3ActionPerformed

    private void AddProperty4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_AddProperty4ActionPerformed
    }//GEN-LAST:event_AddProperty4ActionPerformed

    private void lutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_lutActionPerformed
    }//GEN-LAST:event_lutActionPerformed

    private void AddProperty5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_AddProperty5ActionPerformed
    }//GEN-LAST:event_AddProperty5ActionPerformed

    private void jStatActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jStatActionPerformed
    }//GEN-LAST:event_jStatActionPerformed

    private void jStatItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jStatItemStateChanged
         // The statistic decides whether the Y axis applies, so every selection change redraws the
         // Y rows. A change fires this for both the deselected and the selected item, and
         // refreshControl reads the current index each time.
         refreshControl();
    }//GEN-LAST:event_jStatItemStateChanged

    private void typeItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_typeItemStateChanged
    }//GEN-LAST:event_typeItemStateChanged

    private void jFitItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jFitItemStateChanged
    }//GEN-LAST:event_jFitItemStateChanged

    private void jFitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jFitActionPerformed
    }//GEN-LAST:event_jFitActionPerformed

    private void AddProperty7ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_AddProperty7ActionPerformed
    }//GEN-LAST:event_AddProperty7ActionPerformed

    private void jLegendActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jLegendActionPerformed
    }//GEN-LAST:event_jLegendActionPerformed
}
