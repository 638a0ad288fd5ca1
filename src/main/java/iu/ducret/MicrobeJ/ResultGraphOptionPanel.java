/*
 * Keeps a fixed grid of fifteen check-box rows above fifteen label and text-field rows, all hidden
 * until setControls gives them labels from a ResultChartField. setParameters loads stored values
 * and the stored chart id. setControls then resets the values to the chart's defaults only when
 * its id differs from that stored id. getParameters writes back the visible rows only, so
 * setParameters before setControls keeps saved values for the same chart.
 */
package iu.ducret.MicrobeJ;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The chart options of a ResultGraphPanel: the check boxes (CHECKBOXES) and the text options
 * (OPTIONS) that the selected chart type declares, under ResultChart's keys; only the rows with a label are shown, and changing the chart
 * type resets the rows to the type's defaults.
 */
public class ResultGraphOptionPanel extends JPanel {

    /**
     * Row i is stored under the 1-based keys of i + 1, so row 0 maps to getCheckBoxKey(1) and
     * getOptionKey(1).
     */
    public static final int NB_FIELD = 15;
    private final JCheckBox[] checkBoxes = new JCheckBox[NB_FIELD];
    private final JLabel[] optionLabels = new JLabel[NB_FIELD];
    private final JTextField[] options = new JTextField[NB_FIELD];
    /**
     * Null means no chart's defaults are loaded yet, so the next setControls applies defaults
     * whatever the chart.
     */
    private String chartId;

    public ResultGraphOptionPanel() {
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 2, 1, 2);
        c.anchor = GridBagConstraints.WEST;
        for (int i = 0; i < NB_FIELD; i++) {
            checkBoxes[i] = new JCheckBox();
            checkBoxes[i].setVisible(false);
            c.gridx = 0;
            c.gridy = i;
            c.gridwidth = 2;
            add(checkBoxes[i], c);
        }
        for (int i = 0; i < NB_FIELD; i++) {
            optionLabels[i] = new JLabel();
            options[i] = new JTextField(8);
            optionLabels[i].setVisible(false);
            options[i].setVisible(false);
            // Option rows start below the check boxes; option 0 sits at grid row 15, under the
            // last check box at row 14.
            c.gridy = NB_FIELD + i;
            c.gridwidth = 1;
            c.gridx = 0;
            add(optionLabels[i], c);
            c.gridx = 1;
            add(options[i], c);
        }
    }

    /**
     * Shows the rows of the chart type; a new type gets its default values.
     */
    public void setControls(ResultChartField chartField) {
        // With the same id the user's current selections and texts are left untouched and only
        // labels and visibility change.
        boolean newChart = chartId == null || !chartId.equals(chartField.getID());
        chartId = chartField.getID();
        for (int i = 0; i < NB_FIELD; i++) {
            String label = chartField.getDisplayLabel(i);
            checkBoxes[i].setText(label);
            // Labels and values from chartField must be non-null; an empty label hides the row.
            checkBoxes[i].setVisible(!label.isEmpty());
            if (newChart) {
                // Only the exact string "1" selects the box; any other default leaves it cleared.
                checkBoxes[i].setSelected("1".equals(chartField.getDisplayValue(i)));
            }
            String option = chartField.getOptionLabel(i);
            optionLabels[i].setText(option.isEmpty() ? "" : option + ":");
            optionLabels[i].setVisible(!option.isEmpty());
            options[i].setVisible(!option.isEmpty());
            if (newChart) {
                String value = chartField.getOptionValue(i);
                options[i].setText(value.isEmpty() ? "auto" : value);
            }
        }
        // Row visibility changed, so the layout must be recomputed.
        revalidate();
    }

    public void setParameters(Property parameters) {
        Property p = parameters != null ? parameters : new Property();
        // Without a CHART entry chartId stays null, and the next setControls overwrites the values
        // loaded below with defaults.
        chartId = p.contains("CHART") ? p.getS("CHART") : null;
        for (int i = 0; i < NB_FIELD; i++) {
            // A missing check-box key keeps the box's current state, while a missing option key
            // sets the text to "auto".
            checkBoxes[i].setSelected(p.getB(ResultChart.getCheckBoxKey(i + 1), checkBoxes[i].isSelected()));
            options[i].setText(p.getS(ResultChart.getOptionKey(i + 1), "auto"));
        }
    }

    /**
     * Writes the shown rows; hidden rows are not written.
     */
    public Property getParameters(Property parameters) {
        for (int i = 0; i < NB_FIELD; i++) {
            // Hidden rows leave whatever the given Property already holds for their keys;
            // parameters must be non-null and is changed in place.
            if (checkBoxes[i].isVisible()) {
                parameters.set(ResultChart.getCheckBoxKey(i + 1), checkBoxes[i].isSelected());
            }
            if (options[i].isVisible()) {
                parameters.set(ResultChart.getOptionKey(i + 1), options[i].getText().trim());
            }
        }
        return parameters;
    }
}
