package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The Maxima tab: one MaximaPanel per kind of maxima, in tabs, stored as the "maxima" Property
 * array. Every maxima panel is given the list of the panels of the window, the parameter
 * (bacteria) panel first, so that it can use the others as a source or as a parent.
 */
public class MultiMaximaPanel extends JPanel implements ImageChangedListener {

    private final ParentPanel parent;
    private final boolean addAssociation;
    private final ArrayList<MaximaPanel> panels = new ArrayList<>();
    private final JTabbedPane tabs = new JTabbedPane();
    private final JButton addButton, removeButton;
    private ParameterPanel parameterPanel;
    /**
     * on starts true, so the controls are enabled until refreshControls says otherwise.
     */
    private boolean on = true, parentActive, trackingActive, loading;
    /**
     * The image and calibration are kept so that panels added later receive them too.
     */
    private ImPlus image;
    private ImCalibration calibration;

    public MultiMaximaPanel(ParentPanel parent, boolean addAssociation) {
        super(new BorderLayout());
        this.parent = parent;
        this.addAssociation = addAssociation;
        addButton = new JButton("+");
        addButton.setToolTipText("Adds a kind of maxima");
        addButton.addActionListener(e -> {
            addPanel(null);
            // The panel is numbered and titled before it is selected; the selection opens it
            // through the tab listener.
            updateListPanels();
            tabs.setSelectedIndex(panels.size() - 1);
        });
        removeButton = new JButton("-");
        removeButton.setToolTipText("Removes the selected kind of maxima");
        removeButton.addActionListener(e -> removePanel(tabs.getSelectedIndex()));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        buttons.add(addButton);
        buttons.add(removeButton);
        add(buttons, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        tabs.addChangeListener(e -> {
            int i = tabs.getSelectedIndex();
            // panels is always changed before tabs, so while a tab is being added or removed the
            // selected index can fall outside panels.
            if (i >= 0 && i < panels.size()) {
                panels.get(i).open();
            }
        });
        // Starts with one default panel. The list holds a null parameter panel until
        // setParameterPanel is called.
        setParameters(new Property[1]);
    }

    private void addPanel(Property parameters) {
        MaximaPanel panel = new MaximaPanel(parent, addAssociation);
        // A new panel takes the state already given to the others.
        panel.setTrackingActive(trackingActive);
        if (image != null) {
            panel.setImage(image);
        }
        if (calibration != null) {
            panel.setCalibration(calibration);
        }
        panel.setParameters(parameters);
        panels.add(panel);
        // The title is set by updateListPanels once the panel has its index.
        tabs.addTab("", panel);
    }

    /**
     * The first kind of maxima cannot be removed.
     */
    private void removePanel(int index) {
        // Index 0 and -1 (no tab selected) are ignored, so at least one panel always remains.
        if (index > 0 && index < panels.size()) {
            // The panel is closed before it is dropped.
            panels.remove(index).close();
            tabs.removeTabAt(index);
            updateListPanels();
        }
    }

    /**
     * Numbers the panels, names their tabs and hands each of them the list of the panels of the
     * window: the parameter panel, then the maxima panels.
     */
    private void updateListPanels() {
        // With two maxima panels the list is [parameterPanel, first, second], and they get indexes
        // 1 and 2 of 2. The list is filled completely before any panel receives it.
        ParameterPanel[] list = new ParameterPanel[panels.size() + 1];
        list[0] = parameterPanel;
        for (int i = 0; i < panels.size(); i++) {
            panels.get(i).setIndex(i + 1, panels.size());
            list[i + 1] = panels.get(i);
        }
        for (int i = 0; i < panels.size(); i++) {
            panels.get(i).setListPanel(list);
            tabs.setTitleAt(i, panels.get(i).getName());
        }
        // Association depends on the number of panels, which may have changed.
        refreshControls();
    }

    /**
     * The panel of the parent particles (bacteria), first of the list given to the maxima panels.
     */
    public void setParameterPanel(ParameterPanel panel) {
        parameterPanel = panel;
        updateListPanels();
    }

    public void setTrackingActive(boolean active) {
        trackingActive = active;
        for (MaximaPanel panel : panels) {
            panel.setTrackingActive(active);
        }
    }

    public void refreshControls() {
        refreshControls(on, parentActive);
    }

    /**
     * on: maxima detection is switched on; parentActive: the parent particles are detected. A
     * maxima can be associated with them, or with another maxima when there are several.
     */
    public void refreshControls(boolean on, boolean parentActive) {
        this.on = on;
        this.parentActive = parentActive;
        // With a single maxima panel and no parent detection, there is nothing to associate with.
        boolean association = parentActive || panels.size() > 1;
        for (int i = 0; i < panels.size(); i++) {
            panels.get(i).refreshControls(on, association);
            tabs.setTitleAt(i, panels.get(i).getName());
        }
        addButton.setEnabled(on && !loading);
        // Matches removePanel, so the last panel cannot be removed. Nothing can be added or
        // removed while loading.
        removeButton.setEnabled(on && !loading && panels.size() > 1);
    }

    /**
     * The names of the maxima panels, in order.
     */
    public String[] getLabels() {
        String[] labels = new String[panels.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = panels.get(i).getName();
        }
        return labels;
    }

    public void setLoadingState(boolean loading) {
        this.loading = loading;
        for (MaximaPanel panel : panels) {
            panel.setLoadingState(loading);
        }
        refreshControls();
    }

    /**
     * One maxima panel per entry, a null entry giving the default settings; at least one panel.
     */
    public void setParameters(Property[] parameters) {
        // Old panels are closed before they are discarded.
        for (MaximaPanel panel : panels) {
            panel.close();
        }
        panels.clear();
        tabs.removeAll();
        // A null or empty array gives one default panel, never none.
        Property[] ps = (parameters != null && parameters.length > 0) ? parameters : new Property[1];
        for (Property p : ps) {
            addPanel(p);
        }
        updateListPanels();
    }

    public Property[] getParameters() {
        Property[] ps = new Property[panels.size()];
        for (int i = 0; i < ps.length; i++) {
            ps[i] = panels.get(i).getParameters();
        }
        return ps;
    }

    @Override
    public void setImage(ImPlus image) {
        this.image = image;
        for (MaximaPanel panel : panels) {
            panel.setImage(image);
        }
    }

    @Override
    public void setCalibration(ImCalibration calibration) {
        this.calibration = calibration;
        for (MaximaPanel panel : panels) {
            panel.setCalibration(calibration);
        }
    }

    /**
     * The panels are closed but stay in the list.
     */
    public void close() {
        for (MaximaPanel panel : panels) {
            panel.close();
        }
    }
}
