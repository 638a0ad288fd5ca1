/*
 * Lays out the experiment name and comment fields and, in debug mode, a tree summarizing the
 * parent frame's settings. setParameters fills the fields from EXPERIMENT_NAME and
 * EXPERIMENT_COMMENT, and getParameters writes them back into the given Property, with the name
 * trimmed. The tree is filled only when the refresh button is pressed or updateSettingsTree is
 * called.
 */
package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The Experiment tab: the name of the experiment and a free comment. In debug mode it also shows
 * the summary tree of the whole settings of the window.
 */
public class InfoPanel extends JPanel {

    private final MicrobeJFrame parent;
    private final JTextField name;
    private final JTextArea comment;
    /**
     * Null unless the panel was built in debug mode, in which case updateSettingsTree does
     * nothing.
     */
    private JTree settingsTree;

    public InfoPanel(MicrobeJFrame parent) {
        this(parent, false);
    }

    public InfoPanel(MicrobeJFrame parent, boolean debug) {
        super(new BorderLayout());
        this.parent = parent;
        name = new JTextField(30);
        name.setUI(new MicrobeJTextUI());
        comment = new JTextArea(6, 30);
        comment.setLineWrap(true);
        comment.setWrapStyleWord(true);
        JPanel form = new JPanel(new GridBagLayout());
        // One constraints object is reused for every cell, so each later reset of weightx and fill
        // is needed; without it the "Comment:" label would inherit the stretching of the name
        // field.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        c.gridy = 0;
        form.add(new JLabel("Name:"), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(name, c);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        form.add(new JLabel("Comment:"), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.BOTH;
        form.add(new JScrollPane(comment), c);
        add(form, BorderLayout.NORTH);
        if (debug) {
            settingsTree = new JTree(new DefaultMutableTreeNode("Settings"));
            settingsTree.setCellRenderer(new IconNode.Renderer());
            JButton refresh = new JButton(MJ.getIcon("redo"));
            refresh.setToolTipText("Shows the current settings");
            refresh.addActionListener(e -> updateSettingsTree());
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(refresh, BorderLayout.NORTH);
            panel.add(new JScrollPane(settingsTree), BorderLayout.CENTER);
            add(panel, BorderLayout.CENTER);
        }
    }

    /**
     * Rebuilds the summary tree from the settings of the window: the images and each maxima.
     */
    public void updateSettingsTree() {
        if (settingsTree != null) {
            Property p = parent.getParameters();
            DefaultMutableTreeNode root = new IconNode(getExperimentName(), MJ.getIcon("experiment_active"));
            root.add(ImagePanel.getSettingsTreeNode(p));
            // Null entries are skipped, but the node number stays i + 1, so numbering follows the
            // array index: a null at index 1 makes the next node number 3.
            Property[] maxima = p.getArrayP("maxima", new Property[0]);
            for (int i = 0; i < maxima.length; i++) {
                if (maxima[i] != null) {
                    root.add(MaximaPanel.getSettingsTreeNode(i + 1, maxima[i]));
                }
            }
            // Replacing the model rebuilds the whole tree from the new root.
            settingsTree.setModel(new javax.swing.tree.DefaultTreeModel(root));
        }
    }

    public String getExperimentName() {
        return name.getText().trim();
    }

    public void setParameters(Property parameters) {
        // A null Property falls back to an empty one, so both fields are cleared to their empty
        // defaults.
        Property p = parameters != null ? parameters : new Property();
        name.setText(p.getS("EXPERIMENT_NAME", ""));
        comment.setText(p.getS("EXPERIMENT_COMMENT", ""));
    }

    public Property getParameters(Property parameters) {
        // Writes into and returns the Property passed in, so it must not be null.
        parameters.set("EXPERIMENT_NAME", getExperimentName());
        parameters.set("EXPERIMENT_COMMENT", comment.getText());
        return parameters;
    }
}
