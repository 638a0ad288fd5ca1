/*
 * Keeps a tabbed list of CategoryPanels whose order matches the Property array read and written by
 * setParameters and getParameters. The panels list and the tab list must keep the same indexes, so
 * every add or remove changes both. The auto-text values, main colour and enabled state are stored
 * in fields so that panels added later by the "+" button start with the same settings.
 */
package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The type classifications of a maxima: one CategoryPanel per classification, each stored as one
 * Property of the TYPES array. The first one also shows the main (boundary) colour in its first
 * row.
 */
public class MultiTypePanel extends JPanel {

    private final ParameterPanel parent;
    private final ArrayList<CategoryPanel> panels = new ArrayList<>();
    private final JTabbedPane tabs = new JTabbedPane();
    private final JButton addButton, removeButton;
    private ArrayList<String> autoText;
    private Color mainColor = Color.cyan;
    private boolean enabled = true;

    public MultiTypePanel(ParameterPanel parent) {
        super(new BorderLayout());
        this.parent = parent;
        addButton = new JButton("+");
        addButton.setToolTipText("Adds a classification");
        addButton.addActionListener(e -> {
            addPanel(null);
            // addPanel appends the new panel, so its tab index is size minus one.
            tabs.setSelectedIndex(panels.size() - 1);
        });
        removeButton = new JButton("-");
        removeButton.setToolTipText("Removes the selected classification");
        removeButton.addActionListener(e -> removePanel(tabs.getSelectedIndex()));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        buttons.add(addButton);
        buttons.add(removeButton);
        add(buttons, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        // Starts with one empty classification.
        setParameters(new Property[1]);
    }

    private void addPanel(Property p) {
        // Only the panel created while the list is empty gets true as its last argument.
        CategoryPanel panel = new CategoryPanel(parent, "TYPE", "TITLE", panels.isEmpty());
        // A given Property is duplicated before the panel uses it; a null one becomes a new empty
        // Property.
        Property q = p != null ? p.duplicate() : new Property();
        // A colour already stored under COLOR_BOUNDARY is kept; only a missing one takes the
        // current main colour.
        if (!q.contains("COLOR_BOUNDARY")) {
            q.set("COLOR_BOUNDARY", mainColor);
        }
        panel.setParameters(q);
        if (autoText != null) {
            panel.setAutoTextField(autoText);
        }
        panel.refreshControls(enabled);
        panels.add(panel);
        tabs.addTab("Type " + panels.size(), panel);
        // Runs again so the remove button becomes enabled once there are two panels.
        refreshControls(enabled);
    }

    /**
     * The first classification cannot be removed.
     */
    private void removePanel(int index) {
        // Rejects index 0 and also -1, which getSelectedIndex returns when no tab is selected.
        if (index > 0 && index < panels.size()) {
            panels.remove(index);
            tabs.removeTabAt(index);
            // Renumbers the tabs after a removal; for example, removing the second of three tabs
            // turns "Type 3" into "Type 2".
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.setTitleAt(i, "Type " + (i + 1));
            }
            refreshControls(enabled);
        }
    }

    /**
     * One classification per entry; a null entry gives an empty one, and at least one is kept.
     */
    public void setParameters(Property[] parameters) {
        panels.clear();
        tabs.removeAll();
        // A null or empty array becomes a one-element null array, giving one empty classification.
        Property[] ps = (parameters != null && parameters.length > 0) ? parameters : new Property[1];
        for (Property p : ps) {
            addPanel(p);
        }
    }

    public Property[] getParameters() {
        Property[] ps = new Property[panels.size()];
        for (int i = 0; i < ps.length; i++) {
            ps[i] = panels.get(i).getParameters();
        }
        return ps;
    }

    public void setMainColor(Color color) {
        // Stored as the default for panels added later, but only the first panel is updated now.
        mainColor = color;
        if (!panels.isEmpty()) {
            panels.get(0).setMainColor(color);
        }
    }

    public void setAutoTextField(ArrayList<String> values) {
        autoText = values;
        for (CategoryPanel panel : panels) {
            panel.setAutoTextField(values);
        }
    }

    public void refreshControls(boolean enabled) {
        this.enabled = enabled;
        for (CategoryPanel panel : panels) {
            panel.refreshControls(enabled);
        }
        addButton.setEnabled(enabled);
        // Needs more than one panel, because the first panel cannot be removed.
        removeButton.setEnabled(enabled && panels.size() > 1);
    }
}
