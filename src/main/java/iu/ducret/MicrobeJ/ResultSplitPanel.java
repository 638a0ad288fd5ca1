package iu.ducret.MicrobeJ;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.Icon;
import javax.swing.JSplitPane;

/**
 * A layout cell split in two result panels, side by side (HORIZONTAL_SPLIT) or one above the
 * other (VERTICAL_SPLIT), as SPLIT_TYPE says. The two panels are kept in the settings as
 * LEFT_PANEL and RIGHT_PANEL, so a saved layout is rebuilt with them.
 */
public class ResultSplitPanel extends ResultSubPanel {

    private static final long serialVersionUID = 1L;
    private ResultSubPanel left, right;

    public ResultSplitPanel(Result result, Property prop) {
        // With null settings, getChild finds no keys and both sides become plain panels.
        super(result, prop != null ? prop : new Property());
        left = getChild("LEFT_PANEL");
        right = getChild("RIGHT_PANEL");
    }

    private ResultSubPanel getChild(String key) {
        Property p = parameters.contains(key) ? parameters.getP(key) : null;
        // A missing key gives a plain panel, so a split always has two children.
        ResultSubPanel panel = p != null ? ResultSubPanel.getResultSubPanel(result, p) : new ResultSubPanel(result, null);
        // The back link sends a child's later replacement to replaceSubPanel here.
        panel.setParentResulPanel(this);
        return panel;
    }

    public int getSplitType() {
        // Without SPLIT_TYPE the panels sit side by side.
        return parameters.getI("SPLIT_TYPE", JSplitPane.HORIZONTAL_SPLIT);
    }

    public void setLeftResultPanel(ResultSubPanel panel) {
        left = panel;
        left.setParentResulPanel(this);
        updateOverlayPanel();
    }

    /**
     * The panel beside the given one, or null if it is not one of the two.
     */
    public ResultSubPanel getOtherPanel(ResultSubPanel panel) {
        if (panel == left) {
            return right;
        } else if (panel == right) {
            return left;
        }
        return null;
    }

    /**
     * A child is replaced in place and hands its drawing area to the new panel; any other
     * replacement is the one of a plain panel.
     */
    @Override
    public void replaceSubPanel(ResultSubPanel oldPanel, ResultSubPanel newPanel) {
        // A null panel, the same panel, or a panel that is not a child goes to the plain
        // replacement.
        if (oldPanel != null && newPanel != null && oldPanel != newPanel && (oldPanel == left || oldPanel == right)) {
            if (oldPanel == left) {
                left = newPanel;
            } else {
                right = newPanel;
            }
            newPanel.setParentResulPanel(this);
            newPanel.setParentFrame(getParentFrame());
            // The field is switched first, so the overlay handed over is shown for the new child
            // when updateOverlayPanel runs.
            oldPanel.replaceOverlayPanel(newPanel);
            updateOverlayPanel();
        } else {
            super.replaceSubPanel(oldPanel, newPanel);
        }
    }

    @Override
    public ResultSplitPanel duplicate() {
        return new ResultSplitPanel(result, getFinalParameters());
    }

    @Override
    public Property getFinalParameters() {
        Property p = super.getFinalParameters();
        // Nested under the same keys that getChild reads, so a saved or duplicated split rebuilds
        // both children.
        p.set("LEFT_PANEL", left.getFinalParameters().duplicate());
        p.set("RIGHT_PANEL", right.getFinalParameters().duplicate());
        return p;
    }

    @Override
    public boolean update() {
        // Both are called before combining. Writing left.update() || right.update() would skip the
        // right panel once the left one changed.
        boolean l = left.update();
        boolean r = right.update();
        return l || r;
    }

    @Override
    public Component getComponent() {
        return getPanel();
    }

    /**
     * The two panels in a split pane, each in its own drawing area so that each keeps its menu and
     * accepts drops.
     */
    @Override
    public JPanel getPanel(int w, int h) {
        JSplitPane split = new JSplitPane(getSplitType(), left.getOverlayPanel(), right.getOverlayPanel());
        // Extra space is shared equally between the two sides.
        split.setResizeWeight(0.5);
        split.setBorder(null);
        JPanel panel = new JPanel(new java.awt.BorderLayout());
        panel.add(split, java.awt.BorderLayout.CENTER);
        if (w > 0 && h > 0) {
            panel.setSize(w, h);
        }
        return panel;
    }

    /**
     * Both children and, through them, every panel nested below; with top, this panel too.
     */
    @Override
    public ResultSubPanel[] getSubResultPanels(boolean top) {
        ArrayList<ResultSubPanel> panels = new ArrayList<>();
        if (top) {
            panels.add(this);
        }
        for (ResultSubPanel child : new ResultSubPanel[]{left, right}) {
            panels.add(child);
            // Children are asked with false so that a nested split does not add itself twice.
            panels.addAll(Arrays.asList(child.getSubResultPanels(false)));
        }
        return panels.toArray(new ResultSubPanel[0]);
    }

    @Override
    public String getType() {
        // The type string also names the icon.
        return getSplitType() == JSplitPane.VERTICAL_SPLIT ? "splitPanelV" : "splitPanelH";
    }

    /**
     * The split icons are those of the split menu, whose names are not lower case.
     */
    @Override
    public Icon getIcon() {
        return MJ.getIcon(getType());
    }
}
